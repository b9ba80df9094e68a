package com.ixdaria.cardgame.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A HeartsGame at a table of four players A, B, C and D (seats 0 to 3) that only record what the
 * game asks of them, so a test plays each action itself. Deals queued with deal() are handed out
 * by player, whoever deals; once the queue is empty, decks are shuffled with a fixed seed. A deals
 * first to A, so the first hand's players are in seat order.
 */
final class ScriptedTable {

    static final class RecordingPlayer extends Player {
        /** The actions last offered; null once the test has answered them. */
        List<Action> requested;

        RecordingPlayer(String name) {
            setName(name);
        }

        @Override
        public void makePlayInGame(CardGame<?, ?> game, List<Action> actions) {
            this.requested = actions;
        }
    }

    final RecordingPlayer a = new RecordingPlayer("A");
    final RecordingPlayer b = new RecordingPlayer("B");
    final RecordingPlayer c = new RecordingPlayer("C");
    final RecordingPlayer d = new RecordingPlayer("D");
    final List<RecordingPlayer> players = Arrays.asList(a, b, c, d);
    final HeartsGame game;

    private final Deque<Map<Player, List<Card>>> deals = new ArrayDeque<>();
    private final Random random = new Random(20240601L);

    ScriptedTable(HeartsGameOptions options) {
        game = new HeartsGame(new ArrayList<Player>(players), options);
        game.setDealer(d);
        game.setCardGameDelegate(g -> ((HeartsGame) g).startNewHandWithShuffledDeck(nextDeck()));
    }

    /** Queues one deal: the four strings are A's, B's, C's and D's cards, e.g. "2C TD QS AH". */
    ScriptedTable deal(String aCards, String bCards, String cCards, String dCards) {
        Map<Player, List<Card>> deal = new HashMap<>();
        deal.put(a, cards(aCards));
        deal.put(b, cards(bCards));
        deal.put(c, cards(cCards));
        deal.put(d, cards(dCards));

        Set<Card> all = new HashSet<>();
        for (List<Card> hand : deal.values()) {
            assertEquals("a hand of the deal has not 13 cards", 13, hand.size());
            all.addAll(hand);
        }
        assertEquals("the deal is not the 52 cards", new HashSet<>(HeartsUtils.heartsDeck()), all);

        deals.add(deal);
        return this;
    }

    private List<Card> nextDeck() {
        Map<Player, List<Card>> deal = deals.poll();
        if (deal == null) {
            List<Card> deck = HeartsUtils.heartsDeck();
            Collections.shuffle(deck, random);
            return deck;
        }

        // The hand deals from the seat after the dealer, 13 cards each.
        int dealerIndex = game.getPlayers().indexOf(game.getDealer());
        List<Card> deck = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            deck.addAll(deal.get(game.getPlayers().get((dealerIndex + 1 + i) % 4)));
        }
        return deck;
    }

    static List<Card> cards(String cards) {
        List<Card> list = new ArrayList<>();
        for (String card : cards.trim().split("\\s+")) {
            list.add(new Card(card));
        }
        return list;
    }

    static Set<Card> cardSet(String cards) {
        return new HashSet<>(cards(cards));
    }

    HeartsHand hand() {
        return game.getCurrentHand();
    }

    RecordingPlayer current() {
        return (RecordingPlayer) hand().getCurrentPlayer();
    }

    List<Card> cardsOf(Player player) {
        return hand().getHandForPlayer(player).getCards();
    }

    /** The cards the current player is offered. */
    Set<Card> offered() {
        RecordingPlayer player = current();
        assertNotNull(player.getName() + " was asked for nothing", player.requested);

        Set<Card> offered = new HashSet<>();
        for (Action action : player.requested) {
            offered.add(((PlayCardAction) action).getCard());
        }
        return offered;
    }

    /** The current player plays the card, which must be one of those offered. */
    void play(String card) {
        RecordingPlayer player = current();
        Card wanted = new Card(card);

        if (!offered().contains(wanted)) {
            fail(player.getName() + " was not offered " + card + " but " + offered());
        }

        answer(player, new PlayCardAction(wanted));
    }

    /** Each player in turn plays one card, starting with whoever leads. */
    void playTrick(String... cards) {
        for (String card : cards) {
            play(card);
        }
    }

    /** The player passes the three cards, answering the exchange request it was given. */
    void exchange(RecordingPlayer player, List<Card> cards) {
        assertNotNull(player.getName() + " was not asked to pass", player.requested);
        HeartsExchangeAction action = (HeartsExchangeAction) player.requested.get(0);
        action.setC1(cards.get(0));
        action.setC2(cards.get(1));
        action.setC3(cards.get(2));
        answer(player, action);
    }

    void answer(RecordingPlayer player, Action action) {
        player.requested = null;
        game.playAction(action);
    }

    /**
     * Answers one pending request: the first offered card, the first three cards held, or the
     * shooter's choice of adding to the opponents. Returns false when nobody was asked anything.
     */
    boolean step() {
        for (RecordingPlayer player : players) {
            if (player.requested == null) {
                continue;
            }

            Action action = player.requested.get(0);
            if (action instanceof HeartsExchangeAction) {
                exchange(player, new ArrayList<>(cardsOf(player).subList(0, 3)));
            } else if (action instanceof ShootersChoiceAction) {
                ((ShootersChoiceAction) action).setChoice(ShootersChoiceOption.AddToOpponents);
                answer(player, action);
            } else {
                answer(player, action);
            }
            return true;
        }
        return false;
    }

    /** Plays the current hand to its end with step(). */
    void playOutHand() {
        HeartsHand hand = hand();
        while (!hand.handOver()) {
            if (!step()) {
                fail("the hand stopped in " + hand.getCurrentStage() + " without asking anyone to act");
            }
        }
    }
}
