/*
 * Hosts the card game's rendering surface and the overlays drawn over it: the menu, chat, score
 * and multiplayer-options fragments, plus four overlay buttons. Collaborators are injected by name
 * or class, and the same instance is registered as the activity, the ad delegate and the gameplay
 * container. Overlay state lives in plain booleans and the `visibleFragments` tag set. These are
 * written in `onSaveInstanceState`, read back in `onCreate`, and then re-applied to the buttons
 * and fragments before the menu or a resumed game is chosen. `showFragment` and `hideFragment`
 * share `visibleFragments` and `fragmentHideAnimations`, so a hide that is still fading out can be
 * reversed by a show. The `FirstFrameRendered` notification, observed from `onCreate`, dismisses
 * the loading screen and resumes any saved game.
 */
package com.ixdaria.cardgame.ui;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.achievements.ui.AchievementActivity;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.GameplayViewContainer;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.cardgame.ui.statistics.StatisticsActivity;
import com.ixdaria.cardgame.ui.util.Appirater;
import com.ixdaria.cardgame.ui.view.CompanyInfoActivity;
import com.ixdaria.cardgame.ui.view.HelpActivity;
import com.ixdaria.cardgame.ui.view.LoadingView;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.MobileStormSurfaceView;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.ui.ChatActivity;
import com.ixdaria.multiplayer.ui.ChatFragment;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsFragment;
import com.ixdaria.notification.Notification;
import com.ironsource.mediationsdk.IronSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance plays every role in its interface list, so the menu, the ad controllers, chat and
 * the gameplay code all reach this same activity.
 */
public class MainActivity extends AstarActivity implements GameplayViewContainer, MenuFragment.MenuFragmentInteractionListener, BannerAdDelegate, FullscreenAdDelegate, ChatActivity {
    private static final Logger logger = LoggerFactory.getLogger("MainActivity");

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so each key must stay
     * the same in both places. VisibleFragmentsKey holds the serialized tag set; the others hold
     * booleans.
     */
    private static final String MenuVisibleKey = "MenuVisible";
    private static final String LoadingScreenDisplayedKey = "LoadingScreenDisplayed";
    private static final String HomeButtonVisibleKey = "HomeButtonVisibleKey";
    private static final String ScoreButtonVisibleKey = "ScoreButtonVisibleKey";
    private static final String ChatButtonVisibleKey = "ChatButtonVisibleKey";
    private static final String MultiplayerGameOptionsButtonVisibleKey = "MultiplayerGameOptionsButtonVisibleKey";
    private static final String PlayingSinglePlayerGameKey = "PlayingSinglePlayerGameKey";
    private static final String VisibleFragmentsKey = "VisibleFragmentsKey";

    private AppConfig appConfig;
    private CardGameLifecycleManager<?> cardGameLifecycleManager;
    private Analytics analytics;
    /**
     * Set from outside through setPlayingSinglePlayerGame and kept across recreation. In
     * firstFrameRendered it triggers resumeGame only when no multiplayer game can be resumed.
     */
    private boolean playingSinglePlayerGame;
    private AppKeyValueStore appKeyValueStore;
    private BannerAdController bannerAdController;
    private FullscreenAdController fullscreenAdController;
    private AdHelper adHelper;
    private MultiplayerConnectionController multiplayerConnectionController;
    /**
     * True between onResume and onPause; read through isMainActivityShowing.
     */
    private boolean mainActivityShowing;
    /**
     * Becomes true after onDestroy; from then on showFragment updates its bookkeeping but runs no
     * fragment transactions.
     */
    private boolean mainActivityDestroyed;
    private MobileStormSurfaceView surfaceView;
    private MultiplayerActivityResultHandler multiplayerActivityResultHandler;
    private ChatController chatController;
    private MultiplayerState multiplayerState;

    /**
     * Taken from the layout in each onCreate and nulled by hideLoadingView, so a non-null value
     * means the loading screen has not been dismissed in this instance.
     */
    private LoadingView loadingView;
    /**
     * True between showMenu and hideMenu; firstFrameRendered uses it to decide whether to run the
     * rating prompt and tilt the table to the menu angle.
     */
    private boolean menuVisible;
    /**
     * Records that the loading screen was already dismissed, so a recreated activity hides it at
     * once in onCreate instead of waiting for the first frame.
     */
    private boolean loadingScreenDisplayed;
    
    /**
     * Injected once and reused by every showMenu call, so showFragment often receives a fragment
     * that is already attached.
     */
    protected MenuFragment menuFragment;

    /**
     * Each button is paired with a visibility flag because its alpha and enabled state are set in
     * code; the flags are saved and re-applied in onCreate.
     */
    private Button homeButton;
    private boolean homeButtonVisible;
    private Button scoreButton;
    private boolean scoreButtonVisible;
    private Button chatButton;
    private boolean chatButtonVisible;
    private Button multiplayerGameOptionsButton;
    private boolean multiplayerGameOptionsButtonVisible;

    // Visible fragments are tracked by their tags, since several of them can be
    // visible at once.
    public HashSet<String> visibleFragments;
    /**
     * Fade-out animators still running, keyed by fragment tag. showFragment cancels one to bring
     * its fragment back, and the hide listener removes the entry when the fade ends or is
     * cancelled.
     */
    public Map<String, ViewPropertyAnimator> fragmentHideAnimations;

    public MainActivity() {
        super();
        logger.trace("MainActivity.constructor");

        // The same object is registered under each role name, so lookups for the banner or
        // fullscreen ad activity, the ad delegates and the gameplay container all return this
        // activity.
        DependencyInjector.registerObject(this, "MainActivity");
        DependencyInjector.registerObject(this, "BannerAdActivity"); // Just use the same instance.
        DependencyInjector.registerObject(this, "BannerAdDelegate"); // Just use the same instance.
        DependencyInjector.registerObject(this, "FullscreenAdActivity");
        DependencyInjector.registerObject(this, "FullscreenAdDelegate");
        DependencyInjector.registerObject(this, "GameplayViewContainer");

        // The property names line up with the setters in the Injected dependencies section, for
        // example "appKeyValueStore" with setAppKeyValueStore, even where the registered name
        // differs.
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "BannerAdController", "bannerAdController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MenuFragment", "menuFragment");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");

        // These two are requested by class rather than by name; their setters are setAdHelper and
        // setFullscreenAdController.
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);

        // Subscribes adsWereRemoved, which takes the Notification, to the AdsWereDeactivated
        // notification for the life of this instance.
        notificationCenter.addObserver(this, "adsWereRemoved", "AdsWereDeactivated");

        // Both collections must exist before anything calls showFragment or hideFragment. onCreate
        // may later replace visibleFragments with a restored copy.
        fragmentHideAnimations = new HashMap<>();
        visibleFragments = new HashSet<>();

        menuVisible = false;
        loadingScreenDisplayed = false;
        // Every overlay button starts hidden, so a fresh launch with no saved state hides all four
        // in onCreate.
        homeButtonVisible = scoreButtonVisible = chatButtonVisible = multiplayerGameOptionsButtonVisible = false;
        mainActivityDestroyed = false;
    }

    @Override
    protected boolean isFullscreenActivity() { return true; }

    @Override
    protected boolean usesBackgroundGradient() { return false; }

    /**
     * Handler for the FirstFrameRendered notification registered in onCreate. It touches views, so
     * it throws a RuntimeException on any thread other than the main looper's. The order is:
     * dismiss the loading screen, run the menu tasks, then resume at most one game.
     */
    public void firstFrameRendered(Notification notification) {
        logger.trace("First frame rendered.");
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new RuntimeException("Attempt to do UI stuff on non-UI thread.");
        }

        // Non-null only if the loading screen is still up in this instance. After a recreation
        // where it was already dismissed, onCreate has nulled the field, so this block is skipped.
        if (loadingView != null) {
            hideLoadingView();
            loadingScreenDisplayed = true;
        }

        // Rendering has started, so the startup tasks can run now.
        if (menuVisible) {
            Appirater.appLaunched(this);
            cardGameLifecycleManager.tiltToMenuAngle();
        }

        // A resumable multiplayer game takes priority. The single-player resume runs only when
        // there is none and playingSinglePlayerGame is set.
        if (cardGameLifecycleManager.canResumeMultiplayerGame())
            cardGameLifecycleManager.resumeMultiplayerGame();
        else if (playingSinglePlayerGame)
            cardGameLifecycleManager.resumeGame();
    }

    /**
     * Nulling the field makes repeated calls harmless: only the first one hides the view.
     */
    protected void hideLoadingView() {
        if (loadingView != null) {
            loadingView.hide();
            loadingView = null;
        }
    }

    /**
     * Sets the flag before showing the fragment so firstFrameRendered sees the menu as visible. It
     * logs a page view and cancels any pending fullscreen ad. The controller is null after
     * adsWereRemoved, which is why it is checked.
     */
    public void showMenu() {
        menuVisible = true;
        showFragment("MenuFragment", menuFragment, R.id.menuFragmentContainer);
        // An anonymous HashMap subclass whose initializer block puts the single Page entry.
        analytics.trackEvent("Pageview", new HashMap<String, Object>() {{
            put("Page", "MainMenu");
        }});

        if (fullscreenAdController != null)
            fullscreenAdController.cancelFullscreenAd();
    }

    /**
     * Clears the flag and fades the menu out through hideFragment; the injected menuFragment
     * instance is kept for the next showMenu.
     */
    public void hideMenu() {
        menuVisible = false;
        hideFragment("MenuFragment");
    }

    public void showMultiplayerGameOptions(boolean animated) {
        // A new fragment is created on each call; showFragment removes any earlier fragment still
        // registered under the same tag.
        showFragment("MultiplayerGameOptionsFragment", new MultiplayerGameOptionsFragment(), R.id.multiplayerGameOptionsFragmentContainer);
    }

    public void hideMultiplayerGameOptions() {
        hideFragment("MultiplayerGameOptionsFragment");
    }

    /**
     * Click handler of the chat button. Visibility is judged from visibleFragments, so chat that
     * is still fading out counts as hidden and will be shown again.
     */
    public void toggleChat() {
        if (isChatVisible())
            hideChat();
        else
            showChat();
    }

    public boolean isChatVisible() {
        return visibleFragments.contains("ChatFragment");
    }

    /**
     * Builds a fresh ChatFragment each time and asks it to animate in before it is added. The
     * button image is refreshed afterwards, once the tag is in visibleFragments, so it shows the
     * close image.
     */
    public void showChat() {
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.animateIn();

        showFragment("ChatFragment", chatFragment, R.id.chatFragmentContainer);

        updateChatButtonImage();
    }

    /**
     * Shows the close image while chat is visible. Otherwise it shows the normal or disabled
     * image, depending on chatController.isChatEnabled.
     */
    protected void updateChatButtonImage() {
        if (visibleFragments.contains("ChatFragment")) {
            chatButton.setBackgroundResource(R.drawable.chat_close);
        } else {
            chatButton.setBackgroundResource(chatController.isChatEnabled() ? R.drawable.chat_button : R.drawable.chat_disabled);
        }
    }

    @Override
    public void hideChat() {
        // The attached fragment is looked up by tag so it can run its own out animation before
        // hideFragment fades and removes it; it is null if chat was never shown.
        ChatFragment chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag("ChatFragment");
        if (chatFragment != null)
            chatFragment.animateOut();
        hideFragment("ChatFragment");

        // Runs after hideFragment has removed the tag, so the button switches back from the close
        // image.
        updateChatButtonImage();
    }

    /**
     * The base class has no score screen. Subclasses that call showScores must override this,
     * since showScores calls it on every show.
     */
    public CardGameScoreFragment createScoreFragment() {
        throw new RuntimeException("Override in apps that have a score fragment");
    }

    public boolean isScoresVisible() {
        return visibleFragments.contains("ScoreFragment");
    }

    public void showScores() {
        // Like chat, each show creates a new fragment; an older fragment under the ScoreFragment
        // tag is removed by showFragment.
        showFragment("ScoreFragment", createScoreFragment(), R.id.scoreFragmentContainer);
    }

    public void hideScores() {
        hideFragment("ScoreFragment");
    }

    /**
     * Adds the tag to visibleFragments before anything else, so a fade-out listener still pending
     * from hideFragment sees the fragment as wanted and does not remove it. The fragment is then
     * added, or faded back in if it is already attached.
     */
    protected void showFragment(String name, final Fragment fragment, int container) {
        visibleFragments.add(name);
        // Cancelling fires onAnimationCancel, whose removeFragment drops the map entry. It leaves
        // the fragment in place because the tag was just added to visibleFragments.
        if (fragmentHideAnimations.get(name) != null) {
            fragmentHideAnimations.get(name).cancel();
            fragmentHideAnimations.remove(name);
        }

        // hideFragment disabled this view at the start of its fade; re-enable it when the same
        // attached instance is shown again.
        View fragmentUI = fragment.getView();
        if (fragmentUI != null)
            fragmentUI.setEnabled(true);

        // Once the activity is destroyed, fragment transactions are skipped and only the
        // bookkeeping above takes effect.
        if (!mainActivityDestroyed) {
            FragmentManager fm = getSupportFragmentManager();
            // Remove any other fragment registered under the same tag.
            Fragment existingFragment = fm.findFragmentByTag(name);
            if (existingFragment != null && existingFragment != fragment) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(existingFragment);
                transaction.commitAllowingStateLoss();
            }

            // A null activity means the fragment is not attached yet. It is added with fade
            // animations, and executePendingTransactions makes the add happen before this method
            // returns. commitAllowingStateLoss lets this run even after state has been saved.
            if (fragment.getActivity() == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                transaction.add(container, fragment, name);
                transaction.commitAllowingStateLoss();
                fm.executePendingTransactions();
            } else if (fragmentUI != null) {
                // For an already attached fragment, fade back to full opacity. Clearing the
                // listener on the view's shared animator stops the old hide listener from removing
                // the fragment when this fade-in ends.
                fragmentUI.animate()
                        .alpha(1.f)
                        .setListener(null);
            }
        }
    }

    protected void hideFragment(final String name) {
        // The tag is dropped even if no fragment exists, so visibility queries report hidden
        // immediately, and a pending fade-out will remove its fragment when it finishes.
        visibleFragments.remove(name);

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(name);
        if (fragment == null)
            return;

        View fragmentUI = fragment.getView();

        // Only fragments attached to this activity are hidden here.
        if (this == fragment.getActivity()) {
            // If the fragment's view exists, disable it and fade it out, then remove the
            // fragment once the fade-out is complete. Otherwise remove it immediately.
            if (fragmentUI != null) {
                // Disabled at once so the view cannot be used while it fades out.
                fragmentUI.setEnabled(false);
                // view.animate() returns the view's own ViewPropertyAnimator. Storing it lets
                // showFragment cancel this fade, and both the end and cancel callbacks go through
                // removeFragment.
                ViewPropertyAnimator hideAnimation = fragmentUI.animate()
                        .alpha(0.f)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeFragment();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                removeFragment();
                            }

                            // Runs after a fade ends or is cancelled. It always clears the map
                            // entry, but removes the fragment only if it is still attached here
                            // and its tag was not shown again meanwhile.
                            public void removeFragment() {
                                fragmentHideAnimations.remove(name);

                                // A fragment may be hidden and then shown again before the animation ends,
                                // so only remove it if it is still waiting to be hidden.
                                if (MainActivity.this == fragment.getActivity() && !visibleFragments.contains(name)) {
                                    FragmentTransaction transaction = fm.beginTransaction();
                                    transaction.remove(fragment);
                                    transaction.commitAllowingStateLoss();
                                    fm.executePendingTransactions();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                // Recorded after the listener is set so showFragment can find and cancel this fade
                // by tag.
                fragmentHideAnimations.put(name, hideAnimation);
            } else {
                // With no view there is nothing to fade, so the fragment is removed synchronously
                // before the method returns.
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }
    }

    /* ---------------------------------------------------------------------------
     * Show/Hide Buttons
     * ---------------------------------------------------------------------------*/
    public void hideHomeButton(boolean animated) { homeButtonVisible = false; hideButton(homeButton, animated); }
    public void showHomeButton(boolean animated) { homeButtonVisible = true; showButton(homeButton, animated); }

    public void hideScoreButton(boolean animated) { scoreButtonVisible = false; hideButton(scoreButton, animated); }
    public void showScoreButton(boolean animated) { scoreButtonVisible = true; showButton(scoreButton, animated); }

    public void hideChatButton(boolean animated) { chatButtonVisible = false; hideButton(chatButton, animated); }
    public void showChatButton(boolean animated) { chatButtonVisible = true; updateChatButtonImage(); showButton(chatButton, animated); }

    public void hideMultiplayerGameOptionsButton(boolean animated) { multiplayerGameOptionsButtonVisible = false; hideButton(multiplayerGameOptionsButton, animated); }
    public void showMultiplayerGameOptionsButton(boolean animated) { multiplayerGameOptionsButtonVisible = true; showButton(multiplayerGameOptionsButton, animated); }

    /**
     * A hidden button is disabled and unclickable, so at alpha 0 it no longer takes taps. The fade
     * is animated only when asked; otherwise alpha is set directly.
     */
    protected void hideButton(Button button, boolean animated) {
        button.setEnabled(false);
        button.setClickable(false);
        if (animated)
            button.animate().alpha(0.f).start();
        else
            button.setAlpha(0.f);
    }

    /**
     * Mirror of hideButton: the button is enabled and clickable before it fades in, so it responds
     * during the fade.
     */
    protected void showButton(Button button, boolean animated) {
        button.setEnabled(true);
        button.setClickable(true);
        if (animated)
            button.animate().alpha(1.f).start();
        else
            button.setAlpha(1.f);
    }

    /* ---------------------------------------------------------------------------
     * MenuFragment.MenuFragmentInteractionListener methods
     * ---------------------------------------------------------------------------*/
    @Override
    public void onSinglePlayerButtonPressed() {
        // Starting a single-player game is left entirely to the lifecycle manager.
        cardGameLifecycleManager.onSinglePlayerButtonPressed();
    }

    @Override
    public void onMultiplayerButtonPressed() {
        // Multiplayer is only available for these app groups.
        if (!new HashSet<String>() {{
            add("euchre");
            add("hearts");
            add("spades");
        }}.contains(AndroidUtils.getAppGroupName())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Multiplayer Coming Soon!");
            builder.setMessage("We're testing the multiplayer system now and will make it available as soon as we're sure it's running smoothly.");
            // The listener does nothing; pressing the button only dismisses the dialog.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // Reached only for the listed app groups; it opens the multiplayer connection in menu
        // mode.
        multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.MultiplayerMenu);
    }

    @Override
    public void onOptionsButtonPressed() {
        // Each of these menu buttons starts a separate activity, which sends this one through
        // onPause and pauses the game surface.
        startActivity(new Intent(this, OptionsActivity.class));
    }

    @Override
    public void onAchievementsButtonPressed() {
        startActivity(new Intent(this, AchievementActivity.class));
    }

    @Override
    public void onStatisticsButtonPressed() {
        startActivity(new Intent(this, StatisticsActivity.class));
    }

    @Override
    public void onHelpButtonPressed() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    public void onCompanyInfoButtonPressed() {
        startActivity(new Intent(this, CompanyInfoActivity.class));
    }

    // Not part of the interface, but an OnClickListener for the view
    public void onHomeButtonPressed() {
        // The home button follows the same rule as the back key in onKeyDown: it acts only when
        // the lifecycle manager wants to handle back.
        if (cardGameLifecycleManager.shouldHandleBackButton())
            cardGameLifecycleManager.handleBackButton();
    }

    // Not part of the interface, but an OnClickListener for the view
    public void onScoreButtonPressed() {
        // Scores are shown through the lifecycle manager rather than by calling showScores here.
        cardGameLifecycleManager.showScores(false);
    }

    /* ---------------------------------------------------------------------------
     * Activity overrides
     * ---------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order is: ad SDK setup, layout, view lookups and click wiring, the first-frame
        // observer, state restore, re-applying button state, the menu, a multiplayer rejoin,
        // cleanup, and finally the launch intent.
        super.onCreate(savedInstanceState);

        AdManagementUtil.initializeAdSdks();

        logger.trace("MainActivity.onCreate: savedInstanceState={}", savedInstanceState);

        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.main_layout);
        surfaceView = (MobileStormSurfaceView)findViewById(R.id.mobileStormSurfaceView);
        loadingView = (LoadingView)findViewById(R.id.loadingScreen);

        homeButton = (Button)findViewById(R.id.homebutton);
        homeButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onHomeButtonPressed(); }});

        scoreButton = (Button)findViewById(R.id.buttonScore);
        scoreButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onScoreButtonPressed(); }});

        chatButton = (Button)findViewById(R.id.buttonChat);
        chatButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleChat(); }});

        multiplayerGameOptionsButton = (Button)findViewById(R.id.buttonMultiplayerGameOptions);
        multiplayerGameOptionsButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showMultiplayerGameOptions(false); }});

        // Routes FirstFrameRendered to firstFrameRendered, which dismisses the loading view found
        // just above and resumes play.
        notificationCenter.addObserver(this, "firstFrameRendered", "FirstFrameRendered");

        if (savedInstanceState != null) {
            // Restores the flags exactly as onSaveInstanceState wrote them; a missing boolean key
            // reads as false.
            menuVisible = savedInstanceState.getBoolean(MenuVisibleKey);
            loadingScreenDisplayed = savedInstanceState.getBoolean(LoadingScreenDisplayedKey);
            homeButtonVisible = savedInstanceState.getBoolean(HomeButtonVisibleKey);
            scoreButtonVisible = savedInstanceState.getBoolean(ScoreButtonVisibleKey);
            chatButtonVisible = savedInstanceState.getBoolean(ChatButtonVisibleKey);
            multiplayerGameOptionsButtonVisible = savedInstanceState.getBoolean(MultiplayerGameOptionsButtonVisibleKey);
            playingSinglePlayerGame = savedInstanceState.getBoolean(PlayingSinglePlayerGameKey);

            // The restored set is copied into a new HashSet; without the key, the empty set from
            // the constructor stays in use.
            if (savedInstanceState.containsKey(VisibleFragmentsKey))
                visibleFragments = new HashSet<String>((Set<String>)savedInstanceState.getSerializable(VisibleFragmentsKey));

            // A saved single-player game is resumed only if the lifecycle manager can still resume
            // it. Otherwise the menu is shown and every button flag and the game flag are reset,
            // so the code below hides all four buttons.
            if (playingSinglePlayerGame && cardGameLifecycleManager.canResumeGame()) {
                hideMenu();
            } else {
                showMenu();
                homeButtonVisible = false;
                scoreButtonVisible = false;
                chatButtonVisible = false;
                multiplayerGameOptionsButtonVisible = false;
                playingSinglePlayerGame = false;
            }

            // The previous instance already dismissed the loading screen, so it is hidden now
            // instead of waiting for the first frame.
            if (loadingScreenDisplayed) {
                hideLoadingView();
            }
        }

        // Re-applies each saved flag without animation; on a fresh start every flag is false and
        // every button is hidden.
        if (homeButtonVisible)
            showHomeButton(false);
        else
            hideHomeButton(false);

        if (scoreButtonVisible)
            showScoreButton(false);
        else
            hideScoreButton(false);

        if (chatButtonVisible)
            showChatButton(false);
        else {
            // hideChat also removes a ChatFragment that the system may have re-attached from saved
            // state.
            hideChatButton(false);
            // In case the fragment auto-restored from being visible.
            hideChat();
        }

        if (multiplayerGameOptionsButtonVisible)
            showMultiplayerGameOptionsButton(false);
        else {
            hideMultiplayerGameOptionsButton(false);
            // Likewise.
            hideMultiplayerGameOptions();
        }

        // A fresh start always opens on the menu; the restore path above has already chosen
        // between showing and hiding it.
        if (savedInstanceState == null) {
            showMenu();
        }

        // A current table or game in the shared multiplayer state means this activity should
        // reconnect its view to that table.
        if (multiplayerState.getCurrentTable() != null || multiplayerState.getGame() != null)
            cardGameLifecycleManager.joinMultiplayerTable();

        // Get rid of a leftover multiplayer progress view if it exists.
        FragmentManager fm = getSupportFragmentManager();
        // A progress fragment under this tag can be restored by the system after recreation, so it
        // is removed here.
        Fragment multiplayerModal = fm.findFragmentByTag("MultiplayerModalProgress");
        if (multiplayerModal != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(multiplayerModal);
            transaction.commitAllowingStateLoss();
        }

        // The launching intent goes through the same path as later ones delivered to onNewIntent.
        onReceivedIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to this existing instance are handled the same way as the launching
        // intent in onCreate.
        onReceivedIntent(intent);
    }

    protected void onReceivedIntent(Intent intent) {
        // Only intents that carry a data Uri are forwarded. The Uri is posted under
        // AppDidOpenURLUserInfoKey with this activity as sender; others are ignored.
        Uri url = intent.getData();
        if (url != null) {
            // Post the opened URL to whoever is listening.
            Map<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put("AppDidOpenURLUserInfoKey", url);
            notificationCenter.postNotification("AppDidOpenURLNotification", this, userInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From now on showFragment skips its fragment transactions.
        mainActivityDestroyed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag, the rendering surface and the IronSource SDK are paused together; onResume
        // undoes each step.
        mainActivityShowing = false;
        surfaceView.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Marks the activity as showing for isMainActivityShowing, then resumes the surface and
        // the IronSource SDK.
        mainActivityShowing = true;
        surfaceView.onResume();
        IronSource.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Post a notification when the stored app version differs from the running one.
        String lastAppVersion = appKeyValueStore.getString("LastAppVersion");
        if (lastAppVersion != null && !lastAppVersion.equals(AndroidUtils.getAppVersion().toString())) {
            appKeyValueStore.setString("LastAppVersion", AndroidUtils.getAppVersion().toString());
            notificationCenter.postNotification("FirstLaunchOfNewAppVersion", null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        logger.trace("MainActivity.onSaveInstanceState");
        // Each flag goes under the key onCreate reads back. The tag set is stored as a
        // Serializable HashSet and copied on restore.
        savedInstanceState.putBoolean(MenuVisibleKey, menuVisible);
        savedInstanceState.putBoolean(LoadingScreenDisplayedKey, loadingScreenDisplayed);
        savedInstanceState.putBoolean(HomeButtonVisibleKey, homeButtonVisible);
        savedInstanceState.putBoolean(ScoreButtonVisibleKey, scoreButtonVisible);
        savedInstanceState.putBoolean(ChatButtonVisibleKey, chatButtonVisible);
        savedInstanceState.putBoolean(MultiplayerGameOptionsButtonVisibleKey, multiplayerGameOptionsButtonVisible);
        savedInstanceState.putBoolean(PlayingSinglePlayerGameKey, playingSinglePlayerGame);
        savedInstanceState.putSerializable(VisibleFragmentsKey, visibleFragments);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the lifecycle manager handle the back button when it wants to.
        if (keyCode == KeyEvent.KEYCODE_BACK && cardGameLifecycleManager.shouldHandleBackButton())
            return cardGameLifecycleManager.handleBackButton();
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Forwards the request code and the permission and grant arrays under three keys, so any
        // observer can react without being this activity's callback.
        notificationCenter.postNotification("ActivityGotPermissionsRequestResult", this, new HashMap<String, Object>() {{
            put("requestCode", requestCode);
            put("permissions", permissions);
            put("grantResults", grantResults);
        }});
    }

    /* ---------------------------------------------------------------------------
     * BannerAdDelegate, FullscreenAdDelegate methods
     * ---------------------------------------------------------------------------*/

    @Override
    public void bannerAdFinished() { }

    @Override
    public void bannerAdWillBecomeActive() { }

    @Override
    public void fullscreenAdWillShow() {
        // Only logged; no game state changes here.
        logger.trace("fullscreenAdWillShow");
    }

    private void continueGameAfterFullscreenAd() {
    }

    @Override
    public void fullscreenAdWasDismissed() {
        // Delegates to continueGameAfterFullscreenAd when the ad closes.
        continueGameAfterFullscreenAd();
    }

    /* ---------------------------------------------------------------------------
     * Ad management methods
     * ---------------------------------------------------------------------------*/

    public void adsWereRemoved(Notification notification) {
        // Handler for AdsWereDeactivated. The banner is hidden, cancelled and shut down before its
        // reference is dropped. After this, the null checks in showMenu and here skip the ad
        // calls.
        if (bannerAdController != null) {
            bannerAdController.hideBannerAd(true, null);
            bannerAdController.cancelBannerAds();
            bannerAdController.shutdown();
            bannerAdController = null;
        }

        if (fullscreenAdController != null) {
            fullscreenAdController.cancelFullscreenAd();
            fullscreenAdController = null;
        }

        // Registering null under both names leaves no ad controller for later lookups.
        DependencyInjector.registerObject(null, "BannerAdController");
        DependencyInjector.registerObject(null, "FullscreenAdController");
    }


    /* ---------------------------------------------------------------------------
     * GameplayViewContainer methods
     * ---------------------------------------------------------------------------*/
    public boolean isMainActivityShowing() { return mainActivityShowing; }

    @Override
    public CoordinatorLayout getGameplayFrameLayout() {
        // The gameplay container from main_layout; it can only be found after onCreate has set the
        // content view.
        CoordinatorLayout layout = (CoordinatorLayout)findViewById(R.id.gameplayContentContainer);
        return layout;
    }

    /* ---------------------------------------------------------------------------
     * Injected dependencies
     * ---------------------------------------------------------------------------*/
    public void setAppConfig(AppConfig appConfig) { this.appConfig = appConfig; }
    public void setCardGameLifecycleManager(CardGameLifecycleManager<?> cardGameLifecycleManager) { this.cardGameLifecycleManager = cardGameLifecycleManager; }
    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) { this.multiplayerConnectionController = multiplayerConnectionController; }
    public void setAdHelper(AdHelper adHelper) { this.adHelper = adHelper; }
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) { this.appKeyValueStore = appKeyValueStore; }
    public void setAnalytics(Analytics analytics) { this.analytics = analytics; }
    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) { this.multiplayerActivityResultHandler = multiplayerActivityResultHandler; }
    public void setChatController(ChatController chatController) { this.chatController = chatController; }
    public void setMenuFragment(MenuFragment menuFragment) { this.menuFragment = menuFragment; }
    public void setBannerAdController(BannerAdController bannerAdController) { this.bannerAdController = bannerAdController; }
    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) { this.fullscreenAdController = fullscreenAdController; }
    public void setMultiplayerState(MultiplayerState multiplayerState) { this.multiplayerState = multiplayerState; }
    /**
     * Changes which game firstFrameRendered resumes and what onSaveInstanceState stores.
     */
    public void setPlayingSinglePlayerGame(boolean playingSinglePlayerGame) { this.playingSinglePlayerGame = playingSinglePlayerGame; }

    /* ---------------------------------------------------------------------------
     * Public methods
     * ---------------------------------------------------------------------------*/
    public boolean isMainActivityDestroyed() { return mainActivityDestroyed; }
    /**
     * Delegates to the surface's rendering state. surfaceView is assigned in onCreate, so this
     * must not be called earlier.
     */
    public boolean isReadyForGameplay() { return surfaceView.isRenderingActive(); }
}
