package com.ixdaria.hearts.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.multiplayer.ui.EditProfileMenuFragment;
import com.ixdaria.multiplayer.ui.MainMenuFragment;
import com.ixdaria.multiplayer.ui.MultiplayerMenuActivity;
import com.ixdaria.multiplayer.ui.MultiplayerTourDialog;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.multiplayer.ui.login.MultiplayerLoginDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Multiplayer from the running app: the stand-in servers run (started by the test class, a
 * MultiplayerAppTest, before the application is created, since it asks for its config at once),
 * the player signs in from the main menu's Multiplayer button, and the activities the app starts
 * are followed as a device's task would: the one on top is paused and stopped, the started one
 * created and resumed.
 */
public final class MultiplayerAppTestSupport {

    private static final long TimeLimitMillis = 20000;
    /** From a pool's waiting screen, the match and the players' coming to the game server. */
    private static final long MainActivityTimeLimitMillis = 90000;

    private MultiplayerAppTestSupport() {
    }

    /**
     * Multiplayer → the login dialog → Google (the sign-in stand-in's account) → the account API's
     * login and the room server's acceptance → the multiplayer menu.
     */
    public static ActivityController<MultiplayerMenuActivity> signInWithGoogle(ActivityController<HeartsMainActivity> main) throws InterruptedException {
        // A device has an Android id (the account requests' deviceUniqueId); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c3e8a2b7d4e19");
        main.get().findViewById(com.ixdaria.cardgame.ui.R.id.buttonMultiplayer).performClick();
        assertTrue("the login dialog", HeartsAppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MultiplayerLoginDialog
                && ShadowDialog.getLatestDialog().isShowing(), TimeLimitMillis));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGoogle).performClick();
        return followStartedActivity(main, MultiplayerMenuActivity.class);
    }

    /**
     * Signs in (a new user saves the profile set-up the app shows first) and returns the
     * multiplayer menu (MainMenuFragment) with the first visit's tour dialog closed.
     */
    public static ActivityController<MultiplayerMenuActivity> enterMultiplayerMenu(ActivityController<HeartsMainActivity> main) throws InterruptedException {
        ActivityController<MultiplayerMenuActivity> menu = signInWithGoogle(main);
        HeartsAppTestSupport.run(500);
        if (menuFragmentClass(menu).equals(EditProfileMenuFragment.class.getName())) {
            menu.get().findViewById(R.id.buttonSave).performClick();
            menu = followStartedActivity(menu, MultiplayerMenuActivity.class);
        }
        assertEquals(MainMenuFragment.class.getName(), menuFragmentClass(menu));
        HeartsAppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MultiplayerTourDialog, 3000);
        for (int page = 0; page < 10 && ShadowDialog.getLatestDialog() instanceof MultiplayerTourDialog && ShadowDialog.getLatestDialog().isShowing(); page++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonNext).performClick();
            HeartsAppTestSupport.run(200);
        }
        return menu;
    }

    /**
     * The class name of the menu fragment that a multiplayer menu activity hosts.
     */
    public static String menuFragmentClass(ActivityController<? extends MultiplayerMenuActivity> menu) {
        return menu.get().getIntent().getStringExtra("com.ixdaria.multiplayer.ui.MenuFragmentClass");
    }

    /**
     * Waits for the app to start an activity of the given class, then makes it the top one.
     */
    public static <T extends Activity> ActivityController<T> followStartedActivity(ActivityController<? extends Activity> current, Class<T> activityClass)
            throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue("an activity started: " + activityClass.getSimpleName(), HeartsAppTestSupport.runUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(current.get()).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        }, TimeLimitMillis));
        if (!current.get().isFinishing()) {
            current.pause().stop();
        }
        ActivityController<T> next = Robolectric.buildActivity(activityClass, started[0]).setup();
        assertNotNull(next.get());
        return next;
    }

    /**
     * Waits for the app to bring its main activity (launch mode singleTop) back to the front with a
     * new intent, as it does for a table, and follows it as a device's task would: the activity on
     * top pauses, the main activity gets the intent and resumes, and the given activities above it
     * stop and go.
     */
    public static void bringMainActivityToFront(ActivityController<HeartsMainActivity> main, ActivityController<?>... above)
            throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue("the main activity brought to the front", HeartsAppTestSupport.runUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(HeartsMainActivity.class.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        }, MainActivityTimeLimitMillis));
        for (ActivityController<?> controller : above) {
            if (lifecycleState(controller) == Lifecycle.State.RESUMED) {
                controller.pause();
            }
        }
        main.newIntent(started[0]).restart().resume();
        for (ActivityController<?> controller : above) {
            close(controller);
        }
    }

    /**
     * Pauses, stops and destroys an activity, as far as it has not been.
     */
    public static void close(ActivityController<?> controller) {
        Lifecycle.State current = lifecycleState(controller);
        if (current == Lifecycle.State.RESUMED) {
            controller.pause();
        }
        if (current.isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        controller.destroy();
    }

    private static Lifecycle.State lifecycleState(ActivityController<?> controller) {
        return ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
    }

    /**
     * Taps the menu button in the given child fragment of a multiplayer menu and follows the menu
     * it opens.
     */
    public static ActivityController<MultiplayerMenuActivity> openMenu(ActivityController<? extends MultiplayerMenuActivity> menu, int buttonFragmentId)
            throws InterruptedException {
        clickMenuButton(menu, buttonFragmentId);
        return followStartedActivity(menu, MultiplayerMenuActivity.class);
    }

    /**
     * Taps the menu button in the given child fragment of a multiplayer menu.
     */
    public static void clickMenuButton(ActivityController<? extends MultiplayerMenuActivity> menu, int buttonFragmentId) {
        menu.get().findViewById(buttonFragmentId).findViewById(com.ixdaria.android.R.id.gameMenuButton).performClick();
    }

    /**
     * The text of the activity's text view with that id, or null when it has none.
     */
    public static String text(ActivityController<? extends Activity> activity, int id) {
        TextView view = activity.get().findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
