package com.ixdaria.multiplayer.ui;

import static com.ixdaria.hearts.SinglePlayerTestSupport.awaitingMe;
import static com.ixdaria.hearts.SinglePlayerTestSupport.button;
import static com.ixdaria.hearts.SinglePlayerTestSupport.game;
import static com.ixdaria.hearts.SinglePlayerTestSupport.hand;
import static com.ixdaria.hearts.SinglePlayerTestSupport.me;
import static com.ixdaria.hearts.SinglePlayerTestSupport.myCards;
import static com.ixdaria.hearts.SinglePlayerTestSupport.state;
import static com.ixdaria.hearts.SinglePlayerTestSupport.waitFor;
import static com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport.bringMainActivityToFront;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galroren.json.JsonObject;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.ScreenControlsTestSupport;
import com.ixdaria.hearts.SinglePlayerTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTest;
import com.ixdaria.hearts.multiplayer.MultiplayerAppTestSupport;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerResultInfo;
import com.ixdaria.multiplayer.ui.tablelist.TableListMenuFragment;
import com.ixdaria.multiplayer.ui.tablelist.TableListPlayerButton;
import com.ixdaria.multiplayer.ui.tablelist.TableListView;
import com.ixdaria.stubs.servers.StandInPlayer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A casual game from the running app against the stand-in servers: Play Casual Game, a room, its
 * table list, a new table (or a free seat of a listed table), the table's options overlay, the
 * game on the game server, its end and back to the table list. A second player (StandInPlayer,
 * its own connection) makes the table someone else's too; it leaves the game, so the AI plays its
 * seat.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CasualTableGameTest extends MultiplayerAppTest {
    private static final long TimeLimitMillis = 20000;

    private ActivityController<HeartsMainActivity> main;
    private StandInPlayer other;

    @After
    public void tearDown() {
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void playsACasualGameAtANewTableAndReturnsToTheTableList() throws Exception {
        ActivityController<MultiplayerMenuActivity> menu = openTableList();
        assertEquals("Lounge", menu.get().getSupportActionBar().getTitle().toString());

        // New Table: the Hearts options; the smallest losing score.
        menu.get().findViewById(R.id.actionNewTable).performClick();
        menu = MultiplayerAppTestSupport.followStartedActivity(menu, MultiplayerMenuActivity.class);
        assertEquals(CreateTableMenuFragment.class.getName(), MultiplayerAppTestSupport.menuFragmentClass(menu));
        ((View) textView(menu.get(), "Losing Score").getParent().getParent()).performClick();
        HeartsAppTestSupport.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        HeartsAppTestSupport.run(500);
        assertNotNull(textView(menu.get(), "50 Points"));
        menu.get().findViewById(R.id.actionCreateTable).performClick();

        // The table, alone: no start yet.
        bringMainActivityToFront(main, menu);
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        HeartsMainActivity activity = main.get();
        waitFor(activity, "the table's options", () -> state.getCurrentTable() != null
                && textView(activity, "Lounge #" + state.getCurrentTable().getDisplayId()) != null, TimeLimitMillis);
        assertNotNull(textView(activity, "50 Points"));
        assertEquals("Empty", ((Button) activity.findViewById(R.id.buttonPlayerLeft)).getText().toString());
        assertFalse(activity.findViewById(R.id.buttonStartGame).isShown());

        // A friend comes to the table and is ready; so is the player.
        other = new StandInPlayer(servers, "Other One").leaveGamesToTheAi().goOnline();
        other.send("join table", new JsonObject().put("tableUuid", state.getCurrentTable().getUuid()));
        other.send("ready to start", new JsonObject().put("readyToStart", "true"));
        waitFor(activity, "the friend at the table", () -> button(activity, "Ready to Play ✓") != null, TimeLimitMillis);
        assertEquals("✓ Other One", ((Button) activity.findViewById(R.id.buttonPlayerLeft)).getText().toString());
        // The overlay's controls lie beside the game screen's Table and Chat buttons; the table's
        // name and rules show whole, clear of the banner ad and the controls.
        assertEquals(List.of(), ScreenControlsTestSupport.faults(activity, tableTexts(activity)));
        button(activity, "Ready to Play ✓").performClick();

        // The game server's game: the player at the bottom, the AI in the other seats.
        waitFor(activity, "the game", () -> game() != null && hand() != null && myCards().size() == 13, TimeLimitMillis);
        HeartsGame game = game();
        assertTrue(game.isMultiplayer());
        assertEquals(PlayerPosition.South, me().getPosition());
        for (Player player : game.getPlayers()) {
            assertTrue(player == me() || player.isAi());
        }
        // The options overlay is gone; in the game, Table opens it with Close below the Scores
        // button, clear of the banner ad, the table's name and rules too, and Close closes it.
        assertNull(activity.findViewById(R.id.buttonStartGame));
        activity.findViewById(R.id.buttonMultiplayerGameOptions).performClick();
        waitFor(activity, "the overlay's Close", () -> button(activity, "Close") != null, TimeLimitMillis);
        HeartsAppTestSupport.run(1000);
        assertEquals(List.of(), ScreenControlsTestSupport.faults(activity, tableTexts(activity)));
        button(activity, "Close").performClick();
        // The chat, too, keeps its controls clear of the banner ad and the corner buttons.
        activity.findViewById(R.id.buttonChat).performClick();
        HeartsAppTestSupport.run(1000);
        assertEquals(List.of(), ScreenControlsTestSupport.faults(activity));
        activity.findViewById(R.id.buttonChat).performClick();

        int hands = 0;
        int turnSteps = 0;
        long deadline = System.currentTimeMillis() + 150000;
        while (button(activity, "Leave Game") == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no end of the game in time: " + state(activity));
            }
            HeartsAppTestSupport.run(100);
            Button continueButton = button(activity, "Continue");
            if (continueButton != null) {
                hands++;
                if (hands == 1) {
                    // The game status the app sent after the hand, as the room server tells others.
                    int highest = game.getScoreHistory().get(0).values().stream().max(Integer::compare).get();
                    assertEquals(Math.min(highest, 50) + "/50", gameStatus());
                }
                continueButton.performClick();
            } else if (awaitingMe() && hand().getCurrentStage().intValue() <= HeartsHandGameplayStage.ExchangeCardsWaitStage.intValue()) {
                List<Card> cards = myCards().subList(0, 3);
                for (Card card : cards) {
                    SinglePlayerTestSupport.tapWhenSelectable(activity, card, 5000);
                }
                SinglePlayerTestSupport.pass(activity);
                waitFor(activity, "the exchange", () -> !myCards().containsAll(cards), 30000);
            } else if (awaitingMe() && !me().getPlayableCards().isEmpty()) {
                // As a player who looks before tapping: once the cards have settled.
                if (turnSteps++ >= 3) {
                    SinglePlayerTestSupport.tap(activity, me().getPlayableCards().get(0));
                }
            } else {
                turnSteps = 0;
            }
        }

        // The server's result agrees with the app's game; a casual game changes no rating.
        assertTrue(game.isGameOver());
        assertEquals(game.getScoreHistory().size(), hands);
        List<PlayerResultInfo> results = state.getPlayerResults();
        assertEquals(4, results.size());
        for (PlayerResultInfo result : results) {
            assertEquals(game.playerDidWin(game.playerWithPosition(result.getPlayerInfo().getPosition())), result.isWonGame());
            assertEquals(0, result.getRatingChange());
        }
        assertEquals(game.playerDidWin(me()) ? "Congratulations!" : "Try Again",
                ((TextView) activity.findViewById(com.ixdaria.cardgame.ui.R.id.textViewTitle)).getText().toString());

        // Leave: back to the room's table list, the room kept.
        button(activity, "Leave Game").performClick();
        menu = MultiplayerAppTestSupport.followStartedActivity(main, MultiplayerMenuActivity.class);
        assertEquals(TableListMenuFragment.class.getName(), MultiplayerAppTestSupport.menuFragmentClass(menu));
        assertNull(state.getCurrentTable());
        assertNull(state.getGame());
        assertEquals("Lounge", state.getCurrentRoom().getName());
    }

    @Test
    public void listsTheRoomsTablesAsTheyComeChangeAndGoAndJoinsAFreeSeat() throws Exception {
        ActivityController<MultiplayerMenuActivity> menu = openTableList();
        TableListView[] list = {menu.get().findViewById(R.id.tableListView)};
        assertEquals(0, list[0].getChildCount());

        // Another player opens a public table in the room: a row fades in, its seat taken.
        other = new StandInPlayer(servers, "Other One").goOnline().enterLounge();
        other.send("create table", new JsonObject().put("publicGame", true).put("options", new JsonObject()
                .put("losingScore", 100).put("jackOfDiamonds", 1).put("passCards", 1).put("queenSpadesBreaks", 0).put("shootersChoice", 0)));
        waitFor(menu.get(), "the new table's row", () -> list[0].getChildCount() == 1 && list[0].getChildAt(0).getAlpha() == 1, TimeLimitMillis);
        View row = list[0].getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.textViewTableNumber)).getText().toString().matches("#\\d+"));
        assertEquals("100 Points, Jack of Diamonds", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals("Join, Join, Other One, Join", seats(row));
        assertFalse(seat(row, PlayerPosition.South).isEnabled());

        // The player changes seats: the row follows.
        other.send("move to table position", new JsonObject().put("position", "North"));
        waitFor(menu.get(), "the row's update", () -> seats(row).equals("Other One, Join, Join, Join"), TimeLimitMillis);
        assertEquals(1, list[0].getChildCount());

        // A free seat taken from the list: the table, with the other player to the right.
        seat(row, PlayerPosition.East).performClick();
        bringMainActivityToFront(main, menu);
        MultiplayerState state = DependencyInjector.getObjectWithGlobalId("MultiplayerState");
        HeartsMainActivity activity = main.get();
        waitFor(activity, "the table's options", () -> activity.findViewById(R.id.buttonPlayerRight) != null
                && "Other One".contentEquals(((Button) activity.findViewById(R.id.buttonPlayerRight)).getText()), TimeLimitMillis);
        assertEquals(PlayerPosition.East, state.getCurrentTable().getSelfPlayer().getPosition());
        assertNotNull(button(activity, "Ready to Play ✓"));

        // Leave Table: back to the list, where the table is open again.
        button(activity, "Leave Table").performClick();
        menu = MultiplayerAppTestSupport.followStartedActivity(main, MultiplayerMenuActivity.class);
        assertEquals(TableListMenuFragment.class.getName(), MultiplayerAppTestSupport.menuFragmentClass(menu));
        list[0] = menu.get().findViewById(R.id.tableListView);
        waitFor(menu.get(), "the table in the list", () -> list[0].getChildCount() == 1 && seats(list[0].getChildAt(0)).equals("Other One, Join, Join, Join"), TimeLimitMillis);

        // The other player leaves too, and the table is gone: its row fades out and is removed.
        other.send("leave table", new JsonObject());
        View lastRow = list[0].getChildAt(0);
        waitFor(menu.get(), "the row removed", () -> list[0].getChildCount() == 0, TimeLimitMillis);
        // Faded out to nothing before it went.
        assertEquals(0, lastRow.getAlpha(), 0);
    }

    private static TableListPlayerButton seat(View row, PlayerPosition position) {
        return (TableListPlayerButton) ((android.view.ViewGroup) row.findViewById(R.id.playerButtonContainer)).getChildAt(position.ordinal());
    }

    /**
     * The seat buttons' texts, North, East, South, West.
     */
    private static String seats(View row) {
        StringBuilder texts = new StringBuilder();
        for (PlayerPosition position : PlayerPosition.values()) {
            texts.append(texts.length() > 0 ? ", " : "").append(seat(row, position).getText());
        }
        return texts.toString();
    }

    /**
     * Starts the app, signs in, Play Casual Game, the Lounge: its table list.
     */
    private ActivityController<MultiplayerMenuActivity> openTableList() throws InterruptedException {
        main = HeartsAppTestSupport.startMainActivity();
        ActivityController<MultiplayerMenuActivity> menu = MultiplayerAppTestSupport.enterMultiplayerMenu(main);
        menu = MultiplayerAppTestSupport.openMenu(menu, R.id.fragmentRooms);
        assertEquals(JoinRoomMenuFragment.class.getName(), MultiplayerAppTestSupport.menuFragmentClass(menu));
        Activity rooms = menu.get();
        waitFor(rooms, "the rooms", () -> button(rooms, "Lounge") != null, TimeLimitMillis);
        button(rooms, "Lounge").performClick();
        menu = MultiplayerAppTestSupport.followStartedActivity(menu, MultiplayerMenuActivity.class);
        assertEquals(TableListMenuFragment.class.getName(), MultiplayerAppTestSupport.menuFragmentClass(menu));
        return menu;
    }

    /**
     * The app's game status as the room server reports it to the other player.
     */
    private String gameStatus() throws Exception {
        String userId = Integer.toString(DependencyInjector.<AccountService>getObjectWithGlobalId("AccountService").getCurrentUserId());
        other.send("get player statuses", new JsonObject().put("type", "playerStatuses"), userId.getBytes(StandardCharsets.UTF_8));
        GameMessage reply = other.await("send data");
        while (!"playerStatuses".equals(reply.getParameterJson().optString("type", null))) {
            reply = other.await("send data");
        }
        return new JsonObject(new String(reply.getPayload(), StandardCharsets.UTF_8)).getJsonObject(userId).optString("gameStatus", null);
    }

    private static TextView[] tableTexts(Activity activity) {
        return new TextView[] {activity.findViewById(R.id.textViewTableName), activity.findViewById(R.id.textViewTableOptions)};
    }

    private static TextView textView(Activity activity, String text) {
        for (View view : SinglePlayerTestSupport.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return (TextView) view;
            }
        }
        return null;
    }
}
