/*
 * Tests reporting another seated player's abuse through the report dialog. Each test first puts a
 * second player at the table and keeps it in `other`. openReport then finds that player's seat
 * button and picks the report item from its popup menu. After the dialog is filled and sent,
 * awaitReport polls the account store's kept abuse reports until one names that player, and the
 * test checks the report's fields. The first test works at a table with chat and checks the
 * transcript and the thank-you alert; the second works in a matched game, where no Chat type
 * exists and Other needs text.
 */
package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.HeartsAppTestSupport.run;
import static com.ixdaria.hearts.HeartsAppTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galroren.json.JsonObject;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.multiplayer.ChatController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.stubs.servers.StandInPlayer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Reporting another player's abuse from the seat's menu in the game options overlay: the report
 * goes to the account API (api/submitAbuseReport), which the stand-in keeps.
 */
public class MultiplayerAbuseReportDialogTest extends MultiplayerAppTest {
    /**
     * Each test assigns it before its first step that can fail on the report; tearDown skips it
     * while null and closes it otherwise.
     */
    StandInPlayer other;

    @After
    public void tearDown() {
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void reportsAPlayerAtTheTableWithTheChat() throws Exception {
        ActivityController<HeartsMainActivity> table = ChatFragmentTest.atNewTable();
        other = ChatFragmentTest.seatAnotherPlayer("Bob");
        // The test waits until ChatController holds exactly this one message before opening the
        // dialog, so the report's chatTranscript can be checked for it.
        other.send("chat", new JsonObject().put("message", "You all stink").put("uniqueId", "bob-1"));
        ChatController chat = DependencyInjector.getObjectWithGlobalId("ChatController");
        assertTrue(runUntil(() -> chat.getMessages().size() == 1, 60000));

        MultiplayerAbuseReportDialog dialog = openReport(table, "Bob");
        assertEquals("Bob", ((TextView)dialog.findViewById(R.id.textViewReportedPlayerName)).getText().toString());
        // At this table, which has chat, the Chat abuse type is shown; the matched-game test
        // expects no such button at all.
        assertTrue(dialog.findViewById(R.id.radioButtonChat).isShown());
        ((EditText)dialog.findViewById(R.id.editTextAdditionalInfo)).setText("Rude all game");
        dialog.findViewById(R.id.buttonSendReport).performClick();
        // Sending closes the dialog at once; the report reaches the account store later, so it is
        // polled for.
        assertFalse(dialog.isShowing());

        Map<String, String> report = awaitReport(other);
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        // Both ids are compared as decimal strings because the stored report is a Map of strings;
        // userId is the reporter, reportedUserId the other player.
        assertEquals(Long.toString(state.getCurrentTable().getSelfPlayer().getUserId()), report.get("userId"));
        assertEquals(Long.toString(other.userId), report.get("reportedUserId"));
        assertEquals("Chat", report.get("abuseTypeName"));
        assertEquals("Rude all game", report.get("additionalInfo"));
        // Transcript lines read "name (userId): message", for example "Bob (42): You all stink"
        // for user 42; the whole transcript is the failure message.
        assertTrue(report.get("chatTranscript"), report.get("chatTranscript").contains("Bob (" + other.userId + "): You all stink"));
        // Polled, since the thank-you alert shows some time after the send rather than at once.
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000));
        assertEquals("Thank you for reporting abuse!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aMatchedGameOffersNoChatReportAndOtherNeedsText() throws Exception {
        other = new StandInPlayer(servers, "Carol").goOnline();
        ActivityController<HeartsMainActivity> game = ChatFragmentTest.atMatchedTable(other);
        // In the game (Carol never came to the game server: her seat went to the AI), the table's
        // overlay opened again.
        run(1000);
        // The game options overlay is opened again so the seat buttons that openReport looks for
        // are on screen.
        game.get().findViewById(R.id.buttonMultiplayerGameOptions).performClick();
        run(1000);

        MultiplayerAbuseReportDialog dialog = openReport(game, "Carol");
        // A matched game offers no Chat type, so its radio button is absent, not just hidden.
        assertNull(dialog.findViewById(R.id.radioButtonChat));
        // Player name is preselected and Send starts enabled with no additional text.
        assertTrue(((RadioButton)dialog.findViewById(R.id.radioButtonPlayerName)).isChecked());
        View send = dialog.findViewById(R.id.buttonSendReport);
        assertTrue(send.isEnabled());
        TextView otherType = null;
        android.view.ViewGroup types = dialog.findViewById(R.id.segmentedGroupAbuseType);
        // The Other type is found by its label; if no child matched, otherType stays null and the
        // click below throws.
        for (int i = 0; i < types.getChildCount(); i++) {
            if ("Other".contentEquals(((TextView)types.getChildAt(i)).getText())) {
                otherType = (TextView)types.getChildAt(i);
            }
        }
        otherType.performClick();
        // Choosing Other disables Send until additional info is typed.
        assertFalse(send.isEnabled());
        ((EditText)dialog.findViewById(R.id.editTextAdditionalInfo)).setText("Stalled every turn");
        assertTrue(send.isEnabled());
        send.performClick();

        Map<String, String> report = awaitReport(other);
        assertEquals("Other", report.get("abuseTypeName"));
        assertEquals("Stalled every turn", report.get("additionalInfo"));
    }

    /**
     * The seat's button in the game options overlay → its menu → Report Abuse (name).
     */
    private static MultiplayerAbuseReportDialog openReport(ActivityController<HeartsMainActivity> table, String name) throws InterruptedException {
        // Every seat is checked and the last whose text contains the name wins; assertNotNull
        // fails the test if none does.
        View seat = null;
        for (int id : new int[] { R.id.buttonPlayerLeft, R.id.buttonPlayerTop, R.id.buttonPlayerRight }) {
            if (((TextView)table.get().findViewById(id)).getText().toString().contains(name)) {
                seat = table.get().findViewById(id);
            }
        }
        assertNotNull("the seat of " + name, seat);
        seat.performClick();
        // The seat click shows a PopupMenu; its item titled "Report Abuse (name)" is clicked by
        // calling the menu's click listener directly.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem report = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals("Report Abuse (" + name + ")")) {
                report = menu.getMenu().getItem(i);
            }
        }
        assertNotNull(report);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(report);
        // Gives the dialog time to open before it is checked as the latest dialog.
        run(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MultiplayerAbuseReportDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (MultiplayerAbuseReportDialog)ShadowDialog.getLatestDialog();
    }

    private static Map<String, String> awaitReport(StandInPlayer reported) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a lambda may only capture
        // effectively final locals.
        Map<String, String>[] report = new Map[1];
        assertTrue(runUntil(() -> {
            // Each poll rescans every kept report; the last one for this user is returned, and the
            // wait gives up after 60 seconds.
            for (Map<String, String> r : servers.getAccounts().getAbuseReports()) {
                if (r.get("reportedUserId").equals(Long.toString(reported.userId))) {
                    report[0] = r;
                }
            }
            return report[0] != null;
        }, 60000));
        return report[0];
    }
}
