/*
 * Starts the real main activity under Robolectric and checks how a single-player game is saved and
 * resumed. restartApp copies what happens when the process ends: it saves the activity's state,
 * resets the injector, runs the application's onCreate again and builds a new activity from the
 * bundle, so a game seen afterwards is a new object. The tests use SinglePlayerTestSupport helpers
 * such as game, hand, myCards and waitFor, and answer dialogs through ShadowAlertDialog. tearDown
 * destroys the activity and resets the injector so nothing carries into the next test.
 */
package com.ixdaria.hearts.cardgame.ui;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.dealToMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.game;
import static com.ixdaria.hearts.SinglePlayerTestSupport.hand;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.pressSinglePlayer;
import static com.ixdaria.hearts.SinglePlayerTestSupport.setFastGame;
import static com.ixdaria.hearts.SinglePlayerTestSupport.store;
import static com.ixdaria.hearts.SinglePlayerTestSupport.tapWhenSelectable;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Saving and resuming a single-player game: the game saved as it is played comes back after the
 * app is restarted; a game in progress is continued or replaced from the menu; a saved game that
 * can't be used gives way to a new game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class HeartsGameLifecycleManagerTest {

    /**
     * Name of the saved game in the app's files directory; both the existence check and
     * writeSavedGame use it.
     */
    private static final String SavedGameFile = "gameInProgress.json";

    private ActivityController<HeartsMainActivity> controller;

    @After
    public void tearDown() {
        // The controller is null when a test fails before the activity is started.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DependencyInjector.reset();
    }

    private HeartsMainActivity activity() {
        return controller.get();
    }

    private boolean menuShown() {
        // The menu counts as shown only when the single-player button exists and is visible.
        View button = activity().findViewById(com.ixdaria.cardgame.ui.R.id.buttonSinglePlayer);
        return button != null && button.isShown();
    }

    /**
     * As after the system ended the process: the app's objects are made anew (its files and
     * settings stay), and the activity is recreated from the state it saved.
     */
    private void restartApp() {
        Bundle state = new Bundle();
        // The bundle is filled between stop and destroy, in lifecycle order, so it holds the state
        // the activity had when it stopped.
        controller.pause().stop().saveInstanceState(state).destroy();
        DependencyInjector.reset();
        // After the reset, onCreate makes the app's objects anew; files and stored settings
        // written earlier stay in place for the new activity.
        RuntimeEnvironment.getApplication().onCreate();
        controller = Robolectric.buildActivity(HeartsMainActivity.class).setup(state);
    }

    private void pressDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Cleared before the click so that a dialog opened by the click is the next one
        // getLatestAlertDialog finds, rather than this one again.
        ShadowAlertDialog.reset();
        dialog.getButton(which).performClick();
    }

    @Test
    public void resumesTheSavedGameWhenTheAppIsRestarted() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        // With passing off, the hand goes straight to trick play, so the dealt two of clubs can be
        // tapped at once.
        store().setBoolean(HeartsGameKeys.ASPassCardsKey, false);
        pressSinglePlayer(activity());
        dealToMe("2C 5C 9C KC 3D 8D QD 4S 7S JS 2H 6H AH");
        tapWhenSelectable(activity(), new Card("2C"), 60000);
        // The first trick played, the human's turn again: the game is saved as it goes.
        waitFor(activity(), "the human's next turn", () -> awaitingMe() && hand().getCompletedTricks().size() >= 1, 60000);
        HeartsGame before = game();
        List<Card> cards = myCards();
        int tricks = hand().getCompletedTricks().size();
        // The save must be on disk before the restart, or the resume below could not come from it.
        assertTrue(activity().getFileStreamPath(SavedGameFile).exists());

        restartApp();

        // Resumed from the saved game, without the menu.
        waitFor(activity(), "the resumed game", () -> game() != null && awaitingMe(), 60000);
        // A different object with the same cards and trick count shows that the game was rebuilt
        // from the saved file.
        assertNotSame(before, game());
        assertEquals(cards, myCards());
        assertEquals(tricks, hand().getCompletedTricks().size());
        assertEquals(HeartsHandGameplayStage.PlayCardsStage, hand().getCurrentStage());
        assertFalse(menuShown());

        // And it plays on.
        Card card = me().getPlayableCards().get(0);
        tapWhenSelectable(activity(), card, 5000);
        waitFor(activity(), "the card played", () -> !myCards().contains(card), 5000);
    }

    @Test
    public void continuesOrReplacesTheGameInProgressFromTheMenu() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        setFastGame();
        pressSinglePlayer(activity());
        waitFor(activity(), "the human's turn", () -> awaitingMe(), 60000);
        HeartsGame game = game();
        List<Card> cards = myCards();

        // Home leaves the game in progress and goes back to the menu.
        activity().findViewById(com.ixdaria.cardgame.ui.R.id.homebutton).performClick();
        waitFor(activity(), "the menu", this::menuShown, 5000);

        // Continue: the same game, where it was.
        pressSinglePlayer(activity());
        // Positive is Continue: the same game object comes back, with the same cards.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity(), "the game continued", () -> !menuShown() && awaitingMe(), 10000);
        assertSame(game, game());
        assertEquals(cards, myCards());

        activity().findViewById(com.ixdaria.cardgame.ui.R.id.homebutton).performClick();
        waitFor(activity(), "the menu", this::menuShown, 5000);

        // New Game: a new game replaces it.
        pressSinglePlayer(activity());
        // Negative is New Game: a different object with an empty score history.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(activity(), "a new game", () -> game() != game && game().getCurrentHand() != null && awaitingMe(), 60000);
        assertTrue(game().getScoreHistory().isEmpty());
        assertFalse(menuShown());
    }

    @Test
    public void startsANewGameWhenTheSavedGameCannotBeResumed() throws Exception {
        controller = HeartsAppTestSupport.startMainActivity();
        // The running app's version string, used below to make the saved game count as this app's.
        String version = AndroidUtils.getAppVersion().toString();

        // Saved by another version of the app: not offered, a new game starts.
        writeSavedGame("{}");
        // A saved game marked "0.9" is ignored without a dialog; this case needs the running app's
        // version to be something other than "0.9".
        store().setString("SavedGameVersionKey", "0.9");
        pressSinglePlayer(activity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(activity(), "a new game", () -> game() != null && game().getCurrentHand() != null, 10000);

        // Saved by this version but unreadable: offered, then an apology and a new game.
        activity().findViewById(com.ixdaria.cardgame.ui.R.id.homebutton).performClick();
        waitFor(activity(), "the menu", this::menuShown, 5000);
        // The restart gives a fresh activity, so the corrupt file and the current version mark are
        // what it finds next.
        restartApp();
        // Truncated JSON, missing its closing brace, under the current version mark: the game is
        // offered but cannot be read.
        writeSavedGame("{\"not\": \"a game\"");
        store().setString("SavedGameVersionKey", version);
        waitFor(activity(), "the menu", this::menuShown, 10000);
        pressSinglePlayer(activity());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Lets 100 ms of the app run so the error dialog can open after the failed load.
        HeartsAppTestSupport.run(100);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("Error", String.valueOf(Shadows.shadowOf(error).getTitle()));
        // Dismissing the error gives way to a new game.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity(), "a new game", () -> game() != null && game().getCurrentHand() != null, 10000);
    }

    private void writeSavedGame(String json) throws Exception {
        File file = activity().getFileStreamPath(SavedGameFile);
        // Overwrites any saved game already there; try-with-resources closes the stream even if
        // the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
