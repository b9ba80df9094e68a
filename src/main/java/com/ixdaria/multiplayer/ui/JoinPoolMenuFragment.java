/*
 * Lists the matchmaking pools the player can join, with a rating row above them. Pools arrive in
 * two ways: onResume asks the controller to browse and reads the current list, and the
 * notification center calls poolsDidUpdate with later lists. Both paths replace the pool list and
 * redraw through PoolListAdapter. Choosing a row joins that pool's options and opens the waiting
 * screen.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.GameMenuButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class JoinPoolMenuFragment extends MultiplayerMenuFragment {
    /**
     * App-config key that shows player counts on pool rows; it defaults to false, which is
     * registered in the constructor.
     */
    protected static final String MultiplayerShowPoolPlayerCountAppConfigKey = "MultiplayerShowPoolPlayerCount";

    protected AccountService accountService;
    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected MultiplayerDelegate multiplayerDelegate;
    protected NotificationCenter notificationCenter;
    protected AppConfig appConfig;

    protected UserRating userRating;

    /**
     * Replaced with a fresh copy on every update and read by the adapter at position minus one.
     */
    protected List<MatchmakingPoolInfo> pools;
    protected PoolListAdapter listAdapter;

    public JoinPoolMenuFragment() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");

        // Relies on the injection request above having already filled notificationCenter. The
        // string names the public poolsDidUpdate method below, and onDestroy removes this
        // registration.
        this.notificationCenter.addObserver(this, "poolsDidUpdate", "MultiplayerPoolsUpdatedNotification");

        // Registering the default means getBoolean on this key yields false unless the config sets
        // it.
        this.appConfig.registerDefaultValue(MultiplayerShowPoolPlayerCountAppConfigKey, false);

        this.pools = new ArrayList<MatchmakingPoolInfo>();
        this.listAdapter = new PoolListAdapter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.join_pool_fragment;
    }

    @Override
    public String getTitle() {
        return "Select Game Options";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts an asynchronous rating request; the cached rating read on the next line fills the
        // row until that request succeeds.
        this.refreshRating();

        this.userRating = this.accountService.getCurrentUserRating();
        this.multiplayerController.browsePools();

        // Shows the pools already known right away instead of waiting for the browse request to
        // post a notification.
        this.processUpdatedPools(this.multiplayerState.getCurrentPools());
    }

    @Override
    public void onDestroy() {
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView)view.findViewById(R.id.listViewPools);
        listView.setAdapter(this.listAdapter);
    }

    public void refreshRating() {
        this.accountService.requestCurrentUserRating(new AccountService.RequestCurrentUserRatingCompletionHandler() {
            @Override
            public void onSuccess(final UserRating userRating) {
                JoinPoolMenuFragment.this.userRating = userRating;

                // Redraws the list so the rating row shows the new value. A failed request leaves
                // the earlier rating in place.
                listAdapter.ratingUpdated();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    public void showRating() {
        this.showMenuActivity(fragmentFactory.getRatingClass(), null);
    }

    public void poolsDidUpdate(final Notification notification) {
        // The user-info value is cast unchecked to a pool list; a value of another type fails
        // later when the rows read it.
        this.processUpdatedPools((List<MatchmakingPoolInfo>) notification.getUserInfoKey("MultiplayerPoolsUpdatedArrayKey"));
    }

    protected void selectPool(final MatchmakingPoolInfo pool) {
        // The join request is sent even when the fragment is detached; only the move to the
        // waiting screen needs an activity.
        this.multiplayerController.joinPool(pool.getOptions());

        if (getActivity() != null) {
            this.showMenuActivity(this.fragmentFactory.getPoolWaitingClass(), null);
        }
    }

    protected void processUpdatedPools(final List<MatchmakingPoolInfo> pools) {
        // Copying isolates the adapter from later changes to the caller's list. A null list throws
        // here.
        this.pools = new ArrayList<MatchmakingPoolInfo>(pools);

        this.listAdapter.poolsUpdated();
    }

    public void setAccountService(final AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerController(final MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(final MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setMultiplayerDelegate(final MultiplayerDelegate multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    public void setNotificationCenter(final NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppConfig(final AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Row 0 is the rating button and rows 1 onwards are pools. Two view types keep recycled rows
     * of one layout from being handed to the other.
     */
    public class PoolListAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.join_pool_rating_button, null);
                }

                View layoutRatingContainer = convertView.findViewById(R.id.layoutRatingContainer);
                // Opens the rating screen; the listener set further down replaces this one with an
                // equivalent call.
                layoutRatingContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showRating();
                    }
                });

                TextView textViewRating = (TextView) convertView.findViewById(R.id.textViewRating);

                // No rating yet shows a bare "Rating", an unrated player sees "Unrated", and
                // otherwise the numeric value follows.
                if (userRating == null) {
                    textViewRating.setText("Rating");
                } else if (userRating.isUnrated()) {
                    textViewRating.setText("Rating: Unrated");
                } else {
                    textViewRating.setText("Rating: " + userRating.getRating());
                }

                layoutRatingContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMenuActivity(fragmentFactory.getRatingClass(), null);
                    }
                });
            } else {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.game_menu_button_fragment, null);
                }

                // Offset by one for the rating row: position 2 shows pools.get(1).
                final MatchmakingPoolInfo pool = pools.get(position - 1);

                GameMenuButton gameMenuButton = (GameMenuButton) convertView.findViewById(R.id.gameMenuButton);
                gameMenuButton.setArrow(true);

                // The button label is the text form of the game options that the delegate builds
                // from the pool's raw options.
                gameMenuButton.setText(multiplayerDelegate.createGameOptions(pool.getOptions()).toString());
                gameMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPool(pool);
                    }
                });

                TextView textViewRightLabel = (TextView) convertView.findViewById(R.id.textViewRightLabel);

                if (appConfig.getBoolean(MultiplayerShowPoolPlayerCountAppConfigKey)) {
                    // Chooses the plural suffix from the count: 1 gives "1 Total Player", 4 gives
                    // "4 Total Players".
                    textViewRightLabel.setText(String.format("%d Total Player%s", pool.getPlayers(), (pool.getPlayers() == 1)? "" : "s"));
                } else {
                    // Cleared explicitly so a recycled row does not keep a count from an earlier
                    // pool.
                    textViewRightLabel.setText("");
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // One more than the pool count for the rating row, so an empty pool list still shows
            // that row.
            return pools.size() + 1;
        }

        @Override
        public Object getItem(int item) {
            // Rows are never looked up through the adapter; each row's own click listener carries
            // its pool.
            return null;
        }

        @Override
        public long getItemId(int item) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return ((position == 0)? 0 : 1);
        }

        public void ratingUpdated() {
            this.notifyDataSetChanged();
        }

        public void poolsUpdated() {
            this.notifyDataSetChanged();
        }
    }
}
