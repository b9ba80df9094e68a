/*
 * Runs a four-seat Hearts game partway, saves it with JsonArchiver, loads it with
 * HeartsJsonUnarchiver, checks the copy against the original, then plays the copy to its end. The
 * copies are new objects, so players are matched by their index in getPlayers(). Each reference
 * inside the loaded game (dealer, trick winners, the AI engine's player, the hand's game) must
 * point at a loaded object. The step helper drives both the original and the copy, making one
 * pending play per call or failing the test.
 */
package com.ixdaria.hearts.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.HeartsLosingScore;
import com.ixdaria.cardgame.hearts.ShootersChoiceOption;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;
import com.ixdaria.json.JsonArchiver;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Saving a game in progress and loading it back the way the app does: JsonArchiver writes it,
 * HeartsJsonUnarchiver reads it, and the loaded game plays on to its end.
 */
public class HeartsJsonUnarchiverTest {

    @Test
    public void gameInProgressSurvivesTheArchiveAndPlaysOn() {
        // Registered before any player or game is constructed, so it is in place from the first
        // construction on.
        DependencyInjector.registerObject(new SequentialNotifyingNotificationCenter(), "NotificationCenter");

        // The app's table: three AI players and the human at South.
        List<Player> players = new ArrayList<>();
        // West, North and East are added in this order and the human last, so seats 0 to 2 are AI
        // players and seat 3 is South; the cast of seat 0 to CardGameAsynchronousAIPlayer further
        // down relies on this.
        PlayerPosition[] positions = { PlayerPosition.West, PlayerPosition.North, PlayerPosition.East };
        for (PlayerPosition position : positions) {
            // Each AI player gets its own HeartsAIEngine, whose getPlayer() back-reference is
            // checked after loading.
            Player ai = new CardGameAsynchronousAIPlayer(new HeartsAIEngine());
            ai.setName("AI " + position);
            ai.setPosition(position);
            players.add(ai);
        }
        HeartsUIHumanPlayer human = new HeartsUIHumanPlayer();
        human.setName("Human");
        human.setPosition(PlayerPosition.South);
        players.add(human);

        HeartsGameOptions options = new HeartsGameOptions();
        // A 50-point game keeps the run after loading short; the final check expects the highest
        // score to be at least 50.
        options.setLosingScore(HeartsLosingScore.Score50);
        options.setJackOfDiamonds(true);
        HeartsGame game = new HeartsGame(players, options);
        game.startGame();

        // Play past the first hand, to the middle of a trick with hearts broken and tricks to go.
        while (!(game.getScoreHistory().size() >= 1
                && game.getCurrentHand().isHeartsOpen()
                && game.getCurrentHand().getCompletedTricks().size() >= 1
                && game.getCurrentHand().getCompletedTricks().size() < 12
                && game.getCurrentHand().getCurrentTrick().getCards().size() == 2)) {
            // The loop stops only when at least one hand is scored, hearts are open, 1 to 11
            // tricks are complete and the current trick holds exactly two cards, so the saved hand
            // has played tricks, a partial trick and tricks still to come.
            assertFalse("the game ended before the state to save", game.isGameOver());
            step(game);
        }

        JsonArchiver archiver = new JsonArchiver();
        // encodeRootObject writes the whole game graph, and toString returns it as JSON text.
        archiver.encodeRootObject(game);
        String json = archiver.toString();

        HeartsJsonUnarchiver unarchiver = new HeartsJsonUnarchiver();
        // parseJson must run before decodeRootObject, which builds the game from the parsed text.
        unarchiver.parseJson(json);
        HeartsGame loaded = unarchiver.decodeRootObject();

        // Seats, names and kinds of player.
        assertEquals(4, loaded.getPlayers().size());
        for (int i = 0; i < 4; i++) {
            Player original = game.getPlayers().get(i);
            Player copy = loaded.getPlayers().get(i);
            // Each loaded player must be a distinct object of the same class, with the same name,
            // seat, AI flag and score; each game's scoreForPlayer is given that game's own player.
            assertNotSame(original, copy);
            assertEquals(original.getClass(), copy.getClass());
            assertEquals(original.getName(), copy.getName());
            assertEquals(original.getPosition(), copy.getPosition());
            assertEquals(original.isAi(), copy.isAi());
            assertEquals(game.scoreForPlayer(original), loaded.scoreForPlayer(copy));
        }
        // The original dealer's index picks the expected loaded player, and assertSame requires
        // the loaded dealer to be that very object, not just an equal copy.
        assertSame(loaded.getPlayers().get(game.getPlayers().indexOf(game.getDealer())), loaded.getDealer());
        CardGameAsynchronousAIPlayer loadedAi = (CardGameAsynchronousAIPlayer) loaded.getPlayers().get(0);
        // Seat 0 is the West AI player; its engine must refer back to the loaded player, not to
        // the original.
        assertSame(loadedAi, loadedAi.getAiEngine().getPlayer());

        // Options and score history, whose keys are still Integer seats.
        assertEquals(HeartsLosingScore.Score50, loaded.getOptions().getLosingScore());
        assertTrue(loaded.getOptions().isJackOfDiamonds());
        // isPassCards was never set on the options above, so the expected true is the value the
        // original options had without a setter call.
        assertTrue(loaded.getOptions().isPassCards());
        assertEquals(game.getScoreHistory(), loaded.getScoreHistory());
        // JSON object keys are text, so each decoded seat key's runtime class is checked directly.
        for (Map<Integer, Integer> scores : loaded.getScoreHistory()) {
            for (Object seat : scores.keySet()) {
                assertEquals(Integer.class, seat.getClass());
            }
        }

        // The hand in progress: stage, direction, turn, cards held and played, trick winners.
        HeartsHand hand = game.getCurrentHand();
        HeartsHand loadedHand = loaded.getCurrentHand();
        assertSame(loaded, loadedHand.getGame());
        // The save was made in the middle of a trick, so the loaded hand must still be in its
        // card-playing stage.
        assertEquals(HeartsHandGameplayStage.PlayCardsStage, loadedHand.getCurrentStage());
        assertEquals(hand.getDirection(), loadedHand.getDirection());
        assertTrue(loadedHand.isHeartsOpen());
        assertEquals(hand.getTurn(), loadedHand.getTurn());
        assertEquals(hand.getTrickFirstPlayer(), loadedHand.getTrickFirstPlayer());
        // Players from two games are never equal objects, so both lists are turned into seat
        // indices before comparing their order.
        assertEquals(seatsOf(game, hand.getPlayers()), seatsOf(loaded, loadedHand.getPlayers()));
        for (Player copy : loadedHand.getPlayers()) {
            // Each loaded player is mapped back to the original player at the same seat index.
            Player original = game.getPlayers().get(loaded.getPlayers().indexOf(copy));
            assertEquals(hand.getHandForPlayer(original).getCards(), loadedHand.getHandForPlayer(copy).getCards());
            assertEquals(hand.getHandForPlayer(original).getReceivedCards(), loadedHand.getHandForPlayer(copy).getReceivedCards());
        }
        assertEquals(hand.getCurrentTrick().getCards(), loadedHand.getCurrentTrick().getCards());
        assertEquals(hand.getCompletedTricks().size(), loadedHand.getCompletedTricks().size());
        for (int i = 0; i < hand.getCompletedTricks().size(); i++) {
            Trick trick = hand.getCompletedTricks().get(i);
            Trick loadedTrick = loadedHand.getCompletedTricks().get(i);
            assertEquals(trick.getCards(), loadedTrick.getCards());
            // As with the dealer, each trick winner must resolve to the loaded player object at
            // the original winner's seat.
            assertSame(loaded.getPlayers().get(game.getPlayers().indexOf(trick.getWinner())), loadedTrick.getWinner());
        }
        for (Player copy : loaded.getPlayers()) {
            Player original = game.getPlayers().get(loaded.getPlayers().indexOf(copy));
            assertEquals(hand.cardPointsForPlayer(original), loadedHand.cardPointsForPlayer(copy));
        }

        // Continued, the loaded game asks the player whose turn it is and plays on to the end.
        loaded.continueGame();
        // Stored so the run can be shown to score at least one more hand after loading.
        int handsBefore = loaded.getScoreHistory().size();
        int steps = 0;
        while (!loaded.isGameOver()) {
            step(loaded);
            // The pre-increment makes the test fail on the 10000th step if the game has not ended
            // by then.
            assertTrue("the loaded game does not end", ++steps < 10000);
        }
        assertTrue(loaded.getScoreHistory().size() > handsBefore);
        Map<Integer, Integer> last = loaded.getScoreHistory().get(loaded.getScoreHistory().size() - 1);
        int highest = Integer.MIN_VALUE;
        for (int seat = 0; seat < 4; seat++) {
            // The last history entry must match each seat's score, so each entry holds running
            // totals; the int seat is boxed to Integer for the lookup.
            assertEquals(last.get(seat).intValue(), loaded.scoreForPlayer(loaded.getPlayers().get(seat)));
            highest = Math.max(highest, last.get(seat));
        }
        assertTrue(highest >= 50);
        assertFalse(loaded.winningPlayers().isEmpty());
    }

    /**
     * Maps each player to its seat index in the given game; a player not in that game maps to -1.
     */
    private static List<Integer> seatsOf(HeartsGame game, List<Player> players) {
        List<Integer> seats = new ArrayList<>();
        for (Player player : players) {
            seats.add(game.getPlayers().indexOf(player));
        }
        return seats;
    }

    /**
     * Makes one pending play: an AI player's own choice, or for the human the first card it may
     * play, the first three cards it holds to pass, or adding to the opponents after a moon shot.
     */
    private static void step(HeartsGame game) {
        // Players are scanned in seat order, and the first one with something pending acts, so at
        // most one play is made per call.
        for (Player player : game.getPlayers()) {
            if (player instanceof CardGameAsynchronousAIPlayer) {
                CardGameAsynchronousAIPlayer ai = (CardGameAsynchronousAIPlayer) player;
                // Only an AI player that is waiting to play is asked to play.
                if (ai.isAwaitingPlay()) {
                    ai.makeAsynchronousPlay();
                    return;
                }
            } else {
                HeartsUIHumanPlayer human = (HeartsUIHumanPlayer) player;
                // The lists are cleared before playing, because the game may ask again at once.
                if (!human.getAvailableActions().isEmpty()) {
                    // Only the first offered action is taken.
                    Action action = human.getAvailableActions().get(0);
                    human.getAvailableActions().clear();
                    human.getPlayableCards().clear();
                    if (action instanceof HeartsExchangeAction) {
                        // The cards are read before playAction, so the three passed are the first
                        // three in the order the hand holds them.
                        List<Card> held = game.getCurrentHand().getHandForPlayer(human).getCards();
                        HeartsExchangeAction exchange = (HeartsExchangeAction) action;
                        exchange.setC1(held.get(0));
                        exchange.setC2(held.get(1));
                        exchange.setC3(held.get(2));
                    } else {
                        ((ShootersChoiceAction) action).setChoice(ShootersChoiceOption.AddToOpponents);
                    }
                    game.playAction(action);
                    return;
                }
                // With no action pending, the human plays the first card listed as playable.
                if (!human.getPlayableCards().isEmpty()) {
                    Card card = human.getPlayableCards().get(0);
                    human.getPlayableCards().clear();
                    game.playAction(new PlayCardAction(card));
                    return;
                }
            }
        }
        // Reached when no player had anything pending, which would leave the game stuck.
        fail("nobody was asked to act in " + game.getCurrentHand().getCurrentStage());
    }
}
