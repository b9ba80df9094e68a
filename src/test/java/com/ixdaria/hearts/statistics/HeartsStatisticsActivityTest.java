/*
 * Plays a single-player game to its end from the running app's main menu, then opens the
 * statistics screen through the Stats button and reads its list. The speed, losing score and
 * passing settings are written to the app's key-value store, and autoplay is forced on. The
 * expected finishing place comes from the final scores. The rows are then checked, and Reset is
 * tested once cancelled and once confirmed. tearDown turns autoplay off again, closes whichever
 * activities were opened and resets DependencyInjector.
 */
package com.ixdaria.hearts.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The statistics screen as the main menu's Stats button opens it, after a single-player game
 * played to its end from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartsStatisticsActivityTest {
    /**
     * Kept in fields so tearDown can close them; statisticsController stays null if the test stops
     * before the screen opens.
     */
    private ActivityController<HeartsMainActivity> mainController;
    private ActivityController<HeartsStatisticsActivity> statisticsController;

    @After
    public void tearDown() {
        // ForceAutoplay is a static flag, so it is turned off again to keep it from carrying into
        // other tests.
        CardGameDebugConstants.ForceAutoplay = false;
        if (statisticsController != null) {
            statisticsController.close();
        }
        mainController.close();
        DependencyInjector.reset();
    }

    @Test
    public void aPlayedGameFillsTheRowsAndResetClearsThemOnceConfirmed() throws Exception {
        mainController = HeartsAppTestSupport.startMainActivity();
        HeartsMainActivity main = mainController.get();

        // a short game: fast, to 50 points, no passing; the app's autoplay plays the human's cards
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // These settings are written before the Single Player tap, so the new game is started with
        // them already stored.
        keyValueStore.setInt("ASGameSpeedKey", 100);
        keyValueStore.setInt("ASLosingScoreKey", 50);
        keyValueStore.setBoolean("ASPassCardsKey", false);
        CardGameDebugConstants.ForceAutoplay = true;

        main.findViewById(R.id.buttonSinglePlayer).performClick();
        // each hand's score screen is continued, until the game end dialog shows
        assertTrue(HeartsAppTestSupport.runUntil(() -> {
            // Each hand's continue button is tapped when shown. The wait ends once the
            // stop-playing button exists, which marks the game end dialog, with a limit of 400000
            // ms.
            View continueButton = main.findViewById(R.id.continueButton);
            if (continueButton != null && continueButton.isShown()) {
                continueButton.performClick();
            }
            return main.findViewById(R.id.buttonStopPlaying) != null;
        }, 400_000));
        HeartsGame game = DependencyInjector.getObjectWithGlobalId("Game");
        Player me = DependencyInjector.getObjectWithGlobalId("LocalPlayer");
        // One score-history entry per hand played; with 52 cards over four players, each hand has
        // 13 tricks, which gives the expected Tricks/Total.
        int hands = game.getScoreHistory().size();
        // Only strictly lower scores count, so the local player never counts itself and a tie for
        // lowest still gives 1st. For example, with scores of 30 for the local player and 20, 40
        // and 55 for the others, one player is below, which gives "2nd".
        int playersBelowMe = 0;
        for (Player player : game.getPlayers()) {
            if (game.scoreForPlayer(player) < game.scoreForPlayer(me)) {
                playersBelowMe++;
            }
        }
        String place = new String[] {"1st", "2nd", "3rd", "4th"}[playersBelowMe];

        main.findViewById(R.id.buttonStopPlaying).performClick();
        // Gives the app a second to leave the game before Stats is tapped.
        HeartsAppTestSupport.run(1000);
        main.findViewById(R.id.buttonStats).performClick();
        // The tap only records the started intent, so the statistics activity is built from that
        // intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HeartsStatisticsActivity.class.getName(), intent.getComponent().getClassName());
        statisticsController = Robolectric.buildActivity(HeartsStatisticsActivity.class, intent).setup();
        HeartsStatisticsActivity statistics = statisticsController.get();

        Map<String, String[]> rows = rows(statistics);
        // After a played game the time-played cell shows a value, not the "---" it shows once
        // stats are cleared.
        assertNotEquals("---", timePlayed(statistics));
        // The second value column is the multiplayer one, which stays 0 because only a
        // single-player game was played.
        assertRow(rows, "Games/" + place, "1", "0");
        assertRow(rows, "Games/Total", "1", "0");
        assertRow(rows, "Hands/Total", Integer.toString(hands), "0");
        assertRow(rows, "Tricks/Total", Integer.toString(13 * hands), "0");
        // Only the multiplayer moon-shot count is checked, since an autoplayed single-player game
        // might shoot the moon.
        assertEquals("0", rows.get("Miscellaneous/Moon Shots")[1]);

        // Reset asks first: cancelled, the rows stay; confirmed, they are cleared
        shadowOf(statistics).clickMenuItem(R.id.action_reset);
        // The negative button cancels the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HeartsAppTestSupport.run(100);
        // The rows are read again from fresh views, so a cancelled reset is seen to leave them
        // unchanged.
        assertRow(rows(statistics), "Games/Total", "1", "0");

        shadowOf(statistics).clickMenuItem(R.id.action_reset);
        android.app.AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // The confirming button is found by its position and its label is checked before it is
        // tapped.
        assertEquals("Reset Stats", confirmation.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HeartsAppTestSupport.run(100);
        // The earlier map holds old texts, so the rows are read again after the reset.
        rows = rows(statistics);
        assertEquals("---", timePlayed(statistics));
        assertRow(rows, "Games/Total", "0", "0");
        assertRow(rows, "Tricks/Total", "0", "0");
    }

    /**
     * The row key is the message of each assert, so a failure names the row; a missing row fails
     * before its values are read.
     */
    private static void assertRow(Map<String, String[]> rows, String row, String singlePlayer, String multiplayer) {
        assertNotNull(row, rows.get(row));
        assertEquals(row, singlePlayer, rows.get(row)[0]);
        assertEquals(row, multiplayer, rows.get(row)[1]);
    }

    private static String timePlayed(HeartsStatisticsActivity statistics) {
        ListView list = statistics.findViewById(R.id.statisticsListView);
        // The adapter's first position is the row holding the time-played text.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timePlayedTextView)).getText().toString();
    }

    /**
     * The list's value rows as it shows them, keyed "section/title" (footnote marks left off):
     * {single-player value, multiplayer value}.
     */
    private static Map<String, String[]> rows(HeartsStatisticsActivity statistics) {
        ListView list = statistics.findViewById(R.id.statisticsListView);
        ListAdapter adapter = list.getAdapter();
        Map<String, String[]> rows = new HashMap<>();
        String section = null;
        // Each position's view is built fresh, with no view to reuse. A section header sets the
        // section for the value rows after it, and rows with neither text view are skipped.
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, list);
            TextView sectionTitle = row.findViewById(R.id.sectionTitleTextView);
            TextView title = row.findViewById(R.id.statTitleTextView);
            if (sectionTitle != null) {
                section = sectionTitle.getText().toString();
            } else if (title != null) {
                // A trailing space and digits are removed, so a title shown as "Moon Shots 2" is
                // stored under "Moon Shots".
                String name = title.getText().toString().replaceAll(" \\d+$", "");
                rows.put(section + "/" + name, new String[] {
                        ((TextView) row.findViewById(R.id.singlePlayerValueTextView)).getText().toString(),
                        ((TextView) row.findViewById(R.id.multiplayerValueTextView)).getText().toString()});
            }
        }
        return rows;
    }
}
