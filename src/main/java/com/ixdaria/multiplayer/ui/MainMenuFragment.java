/*
 * Drives the multiplayer home menu. It shows the player's tokens, total player counts for casual
 * rooms and rated pools, a profile header above the friend list, and buttons into the other
 * multiplayer screens. The constructor injects services and subscribes to room, pool, token and
 * profile notifications. Each handler stores a label or refreshes a view only when a view exists,
 * and onViewCreated reapplies the stored labels. onResume shows a one-time tour and requests
 * notification permission, then asks the controller and token service for fresh data. Two static
 * flags keep the new-token notice and the permission request from repeating across instances.
 */
package com.ixdaria.multiplayer.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.TokenService;
import com.ixdaria.accountclient.model.UserTokenData;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.google.FirebaseCloudMessagingUtil;
import com.ixdaria.android.view.GameMenuButtonFragment;
import com.ixdaria.android.view.PieProgressView;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MessageFactory;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.multiplayer.state.MatchmakingPoolInfo;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragment;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuFragment extends MultiplayerMenuFragment {
    /**
     * AndroidX requires activity-result launchers to be registered before the fragment is created,
     * hence the field initializer. The callback discards the grant result.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());

    private static final String TokenMaxRegenCountAppConfigKey = "TokenMaxRegenCount";

    private String roomsLabel;
    private String poolsLabel;
    /**
     * Static so it persists across instances. The new-token notice shows at most once until
     * exitMultiplayer resets it.
     */
    private static boolean NewTokenNotificationShown;
    /**
     * Set only in registerForRemoteNotifications and never reset, so the permission request runs
     * at most once per process.
     */
    private static boolean hasRegisteredForRemoteNotifications;

    private NotificationCenter notificationCenter;
    private ServerConnection roomServerConnection;
    private MessageFactory messageFactory;
    private MultiplayerController<?> multiplayerController;
    private AccountService accountService;
    private UserImageService userImageService;
    private TokenService tokenService;
    private AppConfig appConfig;
    private AppKeyValueStore keyValueStore;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private FirebaseCloudMessagingUtil firebaseCloudMessagingUtil;

    private TextView playerTextView;
    private ImageView playerImageView;

    public MainMenuFragment() {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
        DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "FirebaseCloudMessagingUtil", "firebaseCloudMessagingUtil");

        notificationCenter.addObserver(this, "foundBrowseGamesInfo", "MultiplayerRoomsUpdatedNotification");
        notificationCenter.addObserver(this, "poolsDidUpdate", "MultiplayerPoolsUpdatedNotification");
        notificationCenter.addObserver(this, "updateTokens", "TokenDataDidUpdateNotification");
        notificationCenter.addObserver(this, "updatePlayerImage", "UserAvatarDidUpdate");
        notificationCenter.addObserver(this, "updatePlayerName", "UserDisplayNameDidUpdate");

        // Registers 10 as the fallback value for the token regeneration limit key.
        appConfig.registerDefaultValue(TokenMaxRegenCountAppConfigKey, 10);
    }

    public void foundBrowseGamesInfo( Notification notification ) {
        List<RoomInfo> rooms = (List<RoomInfo>)notification.getUserInfoKey("MultiplayerRoomsUpdatedArrayKey");

        // Sums players over all rooms. Rooms with 2 and 3 players give "5 Players", one player
        // gives "1 Player", and an empty list gives "0 Players".
        int playerCount = 0;
        for( RoomInfo r : rooms ) {
            playerCount += r.getPlayerCount();
        }

        roomsLabel = String.format("%d Player%s", playerCount, playerCount == 1 ? "" : "s");

        updateItems();
    }

    public void poolsDidUpdate( Notification notification ) {
        List<MatchmakingPoolInfo> pools = (List<MatchmakingPoolInfo>)notification.getUserInfoKey("MultiplayerPoolsUpdatedArrayKey");

        // Same summing and pluralisation as for rooms, using each pool's player count.
        int playerCount = 0;
        for( MatchmakingPoolInfo p : pools ) {
            playerCount += p.getPlayers();
        }

        poolsLabel = String.format("%d Player%s", playerCount, playerCount == 1 ? "" : "s");

        updateItems();
    }

    /**
     * Labels stay null until the first notification arrives. Without a view the labels are only
     * stored, and onViewCreated applies them later.
     */
    private void updateItems() {
        if( getView() != null ) {
            GameMenuButtonFragment fragment = (GameMenuButtonFragment) findChildFragmentById(R.id.fragmentRooms);
            fragment.setRightLabel(roomsLabel);

            fragment = (GameMenuButtonFragment) findChildFragmentById(R.id.fragmentPools);
            fragment.setRightLabel(poolsLabel);
        }
    }

    public void updateTokens( Notification notification ) {
        updateTokens();
    }

    protected void updateTokens() {
        if( getView() == null ) {
            return;
        }

        // The add-tokens button is hidden for unlimited tokens. The pie shows progress toward the
        // next token.
        UserTokenData tokenData = tokenService.getServerTokenData();

        TextView textView = (TextView)getView().findViewById(R.id.textViewToken);
        textView.setText(tokenData.getUserReadableTokenText());

        int visibility = tokenData.isUnlimitedTokens() ? View.INVISIBLE : View.VISIBLE;
        getView().findViewById(R.id.buttonAddTokens).setVisibility(visibility);

        PieProgressView pieProgressView = getView().findViewById(R.id.progressToken);
        pieProgressView.setProgress(tokenData.getNextTokenProgress());

        // The stored count is overwritten on every call. The difference therefore measures the
        // change since the previous refresh, even across app sessions.
        int previousTokenCount = keyValueStore.getInt("MenuAvailableTokens");
        keyValueStore.setInt("MenuAvailableTokens", tokenData.getAvailableTokens());

        int tokenDiff = tokenData.getAvailableTokens() - previousTokenCount;
        // A notice appears only for a gain, once per multiplayer visit, and never for unlimited
        // tokens. For example, 3 stored and 5 now gives "You have 2 new tokens!".
        if( !NewTokenNotificationShown && tokenDiff > 0 && !tokenData.isUnlimitedTokens()) {
            textView = (TextView)getView().findViewById(R.id.textViewTokenNotification);
            if( tokenDiff == 1 ) {
                textView.setText("You have 1 new token!");
            } else {
                textView.setText(String.format("You have %s new tokens!", tokenDiff));
            }

            // Fades in over 500 ms, stays visible until 2000 ms, then fades out over 500 ms.
            // setFillAfter(true) keeps the label transparent afterwards.
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);

            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);

            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new LinearInterpolator());
            set.setFillAfter(true);
            set.addAnimation(fadeIn);
            set.addAnimation(fadeOut);

            textView.setAnimation(set);

            NewTokenNotificationShown = true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_menu_fragment;
    }

    @Override
    public String getTitle() {
        return "Multiplayer";
    }

    @Override
    public boolean onBackPressed() {
        exitMultiplayer();
        return false;
    }

    @Override
    public boolean onUpPressed() {
        exitMultiplayer();
        return false;
    }

    /**
     * Disconnects from multiplayer and resets the static flag, so the next visit can show a
     * new-token notice again.
     */
    private void exitMultiplayer() {
        multiplayerController.disconnectMultiplayer();
        NewTokenNotificationShown = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PieProgressView pieProgressView = view.findViewById(R.id.progressToken);
        // Opaque green in ARGB form.
        pieProgressView.setPieColor(0xFF00FF00);

        GameMenuButtonFragment fragment = (GameMenuButtonFragment) findChildFragmentById(R.id.fragmentRooms);
        fragment.setTitle("Play Casual Game");
        fragment.setLeftLabel("Join Friends and Others");
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // JoinRoomMenuFragment reads this "mode" argument in initializeWithArguments and
                // fails without it.
                args.putString("mode", JoinRoomMenuFragment.Mode.Browse.name());

                showMenuActivity(fragmentFactory.getJoinRoomClass(), args);
            }
        });

        fragment = (GameMenuButtonFragment) findChildFragmentById(R.id.fragmentPools);
        fragment.setTitle("Play Rated Game");
        fragment.setLeftLabel("Auto-Matched Games");
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                showMenuActivity(fragmentFactory.getJoinPoolClass(), args);
            }
        });

        fragment = (GameMenuButtonFragment) findChildFragmentById(R.id.fragmentAccount);
        fragment.setTitle("Account");
        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuActivity(fragmentFactory.getAccountClass(), null);
            }
        });

        view.findViewById(R.id.buttonAddTokens).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuActivity(fragmentFactory.getAddTokensClass(), null);
            }
        });

        // Applies any room and pool labels that arrived before the view existed.
        updateItems();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Grab the join friend fragment. We need to inject a header row into
        // the player friend status list.
        JoinFriendMenuFragment fragment = (JoinFriendMenuFragment)findChildFragmentById(R.id.fragmentJoinFriend);
        // onStart can run many times on one list, so the header-count check prevents adding the
        // profile header twice. The player views are only assigned here, so they remain null until
        // the header exists.
        if( fragment.getFriendStatusListView().getHeaderViewsCount() == 0 ) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Passing the list as parent with attachToRoot false gives the header correct layout
            // params without attaching it twice.
            ViewGroup headerView = (ViewGroup)inflater.inflate(R.layout.profile_container, fragment.getFriendStatusListView(), false);
            headerView.findViewById(R.id.layoutProfileContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenuActivity(fragmentFactory.getEditProfileClass(), null);
                }
            });

            playerTextView = (TextView)headerView.findViewById(R.id.textViewPlayer);
            playerImageView = (ImageView)headerView.findViewById(R.id.imageViewPlayer);

            fragment.getFriendStatusListView().addHeaderView(headerView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tour is marked finished as soon as it is shown, not on dismissal. The permission
        // request waits until the dialog is dismissed, so the two never overlap.
        if( keyValueStore.getInt("MultiplayerTourFinished") < 1 ) {
            MultiplayerTourDialog dialog = new MultiplayerTourDialog(getActivity());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    registerForRemoteNotifications();
                }
            });
            dialog.show();

            keyValueStore.setInt("MultiplayerTourFinished", 1);
        } else {
            registerForRemoteNotifications();
        }

        firebaseCloudMessagingUtil.registerForGoogleCloudMessaging();

        // Tokens are drawn from local data only once loaded, and a server refresh is then
        // requested in every case.
        if( tokenService.isTokensLoaded() ) {
            updateTokens();
        }
        tokenService.updateTokensFromServer();

        multiplayerController.browseRooms();
        multiplayerController.browsePools();

        // Called with null because these handlers ignore their notification. They do nothing until
        // the profile header from onStart exists.
        updatePlayerImage(null);
        updatePlayerName(null);
    }

    protected void registerForRemoteNotifications() {
        if( !hasRegisteredForRemoteNotifications ) {
            // The flag is set before the check, so even a request left unanswered is not repeated.
            hasRegisteredForRemoteNotifications = true;

            // Ask for permission to notify
            boolean granted = true;
            // Below API 33, or without a context, no runtime request is made and granted stays
            // true. The analytics value records whether a request was launched, not the user's
            // answer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && getContext() != null) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    granted = false;
                }
            }

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("Granted", granted);
            analytics.trackEvent("PostNotificationsPermission", parameters);
        }
    }

    public void updatePlayerImage( Notification notification ) {
        // Skips loading while the header is missing or another menu is active.
        if( playerImageView != null && isActiveMenuFragment() ) {
            userImageService.loadImage(accountService.getCurrentUserId(),false, playerImageView);
        }
    }

    public void updatePlayerName( Notification notification ) {
        if( playerTextView != null && isActiveMenuFragment() ) {
            playerTextView.setText(accountService.getCurrentUserDisplayName());
        }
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

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setMultiplayerUIDelegate( MultiplayerUiDelegate<?> multiplayerUIDelegate ) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setFirebaseCloudMessagingUtil(FirebaseCloudMessagingUtil firebaseCloudMessagingUtil) {
        this.firebaseCloudMessagingUtil = firebaseCloudMessagingUtil;
    }

    @Override
    public void onDestroy() {
        // Removes every observer registration made in the constructor before teardown.
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
