/*
 * Shows the user's friends with their multiplayer status and refreshes them in two steps:
 * refreshFriendsList asks FriendService for the friend list, then sends a get-friend-statuses
 * message over the room server connection. The reply comes back as a
 * FoundFriendStatusesNotification, which foundFriends handles. foundFriends pairs each stored
 * FriendInfo with that friend's entry in the notification data, sorts the statuses and hands them
 * to the adapter that the subclass supplies through createFriendStatusAdapter. The refreshing flag
 * is shared by these steps so that only one refresh runs at a time. All dependencies are injected
 * in the constructor, before they are used.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MessageFactory;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.multiplayer.ui.MultiplayerFriendController;
import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragment;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FriendMenuFragment extends MultiplayerMenuFragment {

    /**
     * Stops overlapping refreshes. foundFriends, onResume and a failed friend load clear it, so a
     * refresh whose status request is not sent leaves it set until the next onResume.
     */
    private boolean refreshing = false;

    // External dependencies.
    protected NotificationCenter notificationCenter;
    protected ServerConnection roomServerConnection;
    protected MessageFactory messageFactory;
    protected FriendService friendService;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected MultiplayerFriendController multiplayerFriendController;

    // State.
    protected List<FriendInfo> friendInfos;
    /**
     * Sorted list built by the last foundFriends call. The same list object is passed to the
     * adapter's setStatuses, so removing an entry here and notifying the adapter changes what the
     * adapter holds.
     */
    protected List<MultiplayerFriendStatus> friendStatuses;

    // UI objects.
    protected MultiplayerFriendStatusAdapter friendStatusAdapter;

    /**
     * The injection requests must come first because the observer registration below uses
     * notificationCenter. The adapter is created last through the abstract factory, and Java runs
     * that subclass override before the subclass constructor body and its field initializers.
     */
    public FriendMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "FriendService", "friendService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerFriendController", "multiplayerFriendController");

        // These strings match the public handler methods foundFriends and tableJoinFailed below,
        // so renaming either method means updating its string here.
        notificationCenter.addObserver(this, "foundFriends", "FoundFriendStatusesNotification");
        notificationCenter.addObserver(this, "tableJoinFailed", "MultiplayerTableJoinFailedNotification");

        friendStatusAdapter = createFriendStatusAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.join_friend, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The refresh action is consumed here, and any other item falls through to the superclass.
        if (item.getItemId() == R.id.actionRefresh) {
            refreshFriendsList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the status reply. The flag is cleared before the guard, so a reply unblocks the next
     * refresh even when this screen is not active or no friend list is stored.
     */
    public void foundFriends(Notification notification) {

        refreshing = false;

        if (isActiveMenuFragment() && friendInfos != null) {
            Map<String, Object> extraData = notification.getUserData();

            List<MultiplayerFriendStatus> statuses = new ArrayList<>();
            for(FriendInfo friendInfo : friendInfos) {
                // Friend data is keyed by the decimal user id, so user 42 is looked up under "42".
                // A friend missing from the reply still gets a status, built with null data, so
                // the result always has one entry per stored friend.
                String friendUserId = Long.toString(friendInfo.getUserId());
                Map<String, Object> friendData = (Map<String, Object>) extraData.get(friendUserId);

                MultiplayerFriendStatus status = new MultiplayerFriendStatus(friendInfo, friendData);
                statuses.add(status);
            }

            sortFriendStatuses(statuses);
            friendStatuses = statuses;
            friendStatusAdapter.setStatuses(statuses);
        }
    }

    /**
     * Hook for subclasses. By default the statuses are put in the natural order of
     * MultiplayerFriendStatus, in place.
     */
    protected void sortFriendStatuses(List<MultiplayerFriendStatus> statuses) {
        Collections.sort(statuses);
    }

    public void tableJoinFailed(Notification notification) {
        // If we failed to join a table, we should refresh the friend list.
        if (isActiveMenuFragment()) {
            refreshFriendsList();
        }
    }

    /**
     * A call made while a refresh is in progress does nothing. For example, friends with ids 7 and
     * 42 produce one status request for [7, 42], and the reply is then handled by foundFriends.
     */
    public void refreshFriendsList() {

        if (!refreshing) {
            refreshing = true;

            friendService.refreshFriends(new FriendService.FriendCompletionHandler() {
                @Override
                public void onComplete(boolean success, List<FriendInfo> friendInfos) {
                    if (success) {
                        // Stored before the request is sent, so that foundFriends can pair the
                        // reply with this list.
                        FriendMenuFragment.this.friendInfos = friendInfos;

                        if (isActiveMenuFragment()) {
                            List<Long> playerUserIds = new ArrayList<>();
                            for(FriendInfo friendInfo : friendInfos) {
                                playerUserIds.add(friendInfo.getUserId());
                            }

                            GameMessage message = messageFactory.createGetFriendStatusesMessage(playerUserIds);
                            roomServerConnection.sendMessage(message);
                        }
                    } else {
                        // No status reply will follow, so allow the next refresh to start.
                        refreshing = false;
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first so that coming back to the screen always starts a new request, even if an
        // earlier refresh never got its reply.
        refreshing = false;
        refreshFriendsList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call Android does not call onCreateOptionsMenu for this fragment, and the
        // refresh action would not appear.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listViewFriendStatus = (ListView)view.findViewById(R.id.listViewFriendStatus);
        // The adapter was created in the constructor and may already hold statuses, which the list
        // then shows at once.
        listViewFriendStatus.setAdapter(friendStatusAdapter);
    }

    public void sendFriendRequests() {
        multiplayerFriendController.sendFriendRequests(this);
    }

    /**
     * getView() returns null when the fragment has no view, so this is usable only between
     * onCreateView and the destruction of the view.
     */
    public ListView getFriendStatusListView() {
        return (ListView)getView().findViewById(R.id.listViewFriendStatus);
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setRoomServerConnection(ServerConnection roomServerConnection) {
        this.roomServerConnection = roomServerConnection;
    }

    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerFriendController(MultiplayerFriendController multiplayerFriendController) {
        this.multiplayerFriendController = multiplayerFriendController;
    }

    /**
     * Called from the base constructor, so the implementation must not rely on state that the
     * subclass constructor sets up.
     */
    protected abstract MultiplayerFriendStatusAdapter createFriendStatusAdapter();

    /**
     * Supplies the row builders (send-request row, no-friends row, friend row) that subclasses
     * combine in getCount, getItemViewType and getView. Rows handle their own clicks, so getItem
     * and getItemId carry no data.
     */
    protected abstract class MultiplayerFriendStatusAdapter extends BaseAdapter {
        protected List<MultiplayerFriendStatus> statuses;
        protected UserImageService userImageService;
        protected MultiplayerController<?> multiplayerController;

        public MultiplayerFriendStatusAdapter() {
            super();

            DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
            DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        }

        protected View getSendFriendRequestView(View view, ViewGroup parent) {

            // A view is inflated only when none is recycled. A recycled view keeps its button
            // listener, which relies on the subclass view types keeping each layout separate.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.send_friend_request, parent, false);

                Button sendFriendRequestsButton = (Button)view.findViewById(R.id.sendFriendRequestsButton);
                sendFriendRequestsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFriendRequests();
                    }
                });
            }

            return view;
        }

        protected View getNoFriendsView(View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.no_friends, parent, false);
            }

            return view;
        }

        protected View getFriendStatusView(int position, View view, ViewGroup parent) {

            MultiplayerFriendStatus status = statuses.get(position);
            return getFriendStatusView(status, view, parent);
        }

        protected View getFriendStatusView(final MultiplayerFriendStatus status, View view, ViewGroup parent) {

            // A recycled view may show another friend, so every field, the visibilities and the
            // join listener are set again on each bind.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.multiplayer_friend_status, parent, false);
            }

            ImageView imageViewPlayer = (ImageView)view.findViewById(R.id.imageViewPlayer);
            userImageService.loadImage(status.getFriendInfo().getUserId(), true, imageViewPlayer);

            TextView textViewPlayerName = (TextView)view.findViewById(R.id.textViewPlayerName);
            textViewPlayerName.setText(status.getName());

            TextView textViewPlayerStatus = (TextView)view.findViewById(R.id.textViewPlayerStatus);
            textViewPlayerStatus.setText(status.getStatus());

            TextView textViewPlayerInfo = (TextView)view.findViewById(R.id.textViewPlayerInfo);
            textViewPlayerInfo.setText(status.getFriendInfo().getServiceUserName());

            TextView textViewOffline = (TextView)view.findViewById(R.id.textViewOffline);
            textViewOffline.setVisibility(status.isOnline() ? View.GONE : View.VISIBLE);

            GameButton buttonJoinPlayer = (GameButton)view.findViewById(R.id.buttonJoinPlayer);
            // INVISIBLE rather than GONE keeps the button's space, so rows with and without a join
            // button line up.
            buttonJoinPlayer.setVisibility(status.isJoinable() ? View.VISIBLE : View.INVISIBLE);

            buttonJoinPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the room and table ids carried by this row's status, and the room is
                    // joined before the table.
                    multiplayerController.joinRoom(status.getRoomUniqueId());
                    multiplayerController.joinTable(status.getTableUuid());
                }
            });

            return view;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Keeps the given list itself, not a copy, and makes the list view query the count and
         * rows again.
         */
        public void setStatuses(List<MultiplayerFriendStatus> statuses) {
            this.statuses = statuses;
            notifyDataSetChanged();
        }

        public void setUserImageService(UserImageService userImageService) {
            this.userImageService = userImageService;
        }

        public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
            this.multiplayerController = multiplayerController;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in the constructor, so no notification reaches the fragment
        // after it is destroyed.
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
