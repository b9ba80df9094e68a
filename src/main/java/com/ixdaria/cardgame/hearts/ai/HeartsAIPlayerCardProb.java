package com.ixdaria.cardgame.hearts.ai;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.PlayerHand;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Estimates where each unseen card lies. Rows are card ids. Columns are players 0-3 in
 * hand.getPlayers() order, plus a dummy column 4. A row sums to the chance the card is still held,
 * and a column sums to that player's expected card count. The normalize methods keep column totals
 * fixed while single cards change.
 */
public class HeartsAIPlayerCardProb {
    // Stores the probabilities that a given card belongs in each player's hand, indexed by
    // [cardId][player]. A fifth "player" column is reserved as a dummy/helper value.

    double probsMatrix[][] = new double [52][5];

    /**
     * Rows for cards outside heartsDeck stay at zero. Each deck card starts at 0.25 per real
     * player, so a 52-card deck gives every real column a total of 13.
     */
    public HeartsAIPlayerCardProb() {

        // At the start, every card in the deck has a probability of 25% for each of the 4 players.

        for (int cardId=0; cardId<52; cardId++) {
            for (int p=0; p<5; p++) {
                probsMatrix[cardId][p] = 0;
            }
        }

        for (Card card : HeartsUtils.heartsDeck()) {
            int cardId = heartsCardId(card);
            for (int p=0; p<4; p++) {
                probsMatrix[cardId][p] = 1.0/4.0;
            }

            // set the 5th, "dummy" player to 0.0 since dummy player has no chance of being dealt a card
            probsMatrix[cardId][4] = 0.0;
        }
    }

    // NOTE: this is very simple since the IDs map directly
    public int heartsCardId(Card card) {
        // Card ids index the 52-row matrix directly, so they must lie in 0..51.
        return card.getId();
    }

    public int cardId(Card card) {
        return heartsCardId(card);
    }

    public void computeIntialProbsForHand(final HeartsHand hand, final Player player) {
        // pid must be a seat in hand.getPlayers(), because -1 would index the matrix out of bounds
        // in the decrease step.
        int pid = hand.getPlayers().indexOf(player);

        PlayerHand playerHand = hand.getHandForPlayer(player);

        // Column totals are taken before step 1 so the normalization after it can restore each
        // player's expected card count.
        double [] totalVals = new double[5];
        populatePlayerTotalValues(totalVals);

        // Step 1: Set probabilities based on the received, given and initial cards.

        for (final Card card : HeartsUtils.heartsDeck()) {

            // Factor 0 clears every other column, dummy included, and the row rescale gives the
            // card's whole row total to one player, e.g. 0.25 becomes 1.0. The final else zeroes
            // only pid's share and spreads it over the rest, e.g. 0.25 each becomes 0 for pid and
            // 1/3 for the other three.
            if (playerHand.getReceivedCards() != null && playerHand.getReceivedCards().contains(card)) {
                // we know we received this card (i.e. it was passed to us). Set the probability to 0 for every other player
                nonNormalizeIncreaseProbForCard(card, pid, 0.0);

            } else if (playerHand.getGivenCards() != null && playerHand.getGivenCards().contains(card)) {
                // we know this card was given to the exchange player. Set the probability to 0 for every other player
                nonNormalizeIncreaseProbForCard(card, hand.getPlayers().indexOf(hand.exchangePlayerForPlayer(player)), 0.0);

            } else if (playerHand.getInitialCards().contains(card)) {
                // we know this card is in our hand. Set the probability to 0 for every other player
                nonNormalizeIncreaseProbForCard(card, pid, 0.0);

            } else {
                // For the rest of the cards, rule out that the card is in this player's hand.
                nonNormalizeDecreaseProbForCard(card, pid, 0.0);
            }
        }
        // With an empty skip set every card is rescaled, so each column returns to its total from
        // before step 1.
        normalizePlayersWithTotalValues(totalVals, new HashSet<Integer>());

        // Step 2: reduce the probability of a player still having a card if they played a different suit
        // Note: we check all completed tricks as well as the current trick (if any)

        for (Trick trick : hand.getCompletedTricks()) {
            // Cards are taken in play order from the lead player, so the n-th card belongs to seat
            // (lead + n) modulo the player count.
            int currentPlayer = 0;
            // The first card fixes the led suit. A player who played off suit holds none of it, so
            // factor 0 removes their share of that whole suit.
            Suit suit = trick.getCards().get(0).getSuit();

            int lead = hand.getPlayers().indexOf(trick.getLeadPlayer());
            for (Card card : trick.getCards()) {
                Player playedOrder = hand.getPlayers().get((lead + currentPlayer) % hand.getPlayers().size());

                int pi = hand.getPlayers().indexOf(playedOrder);

                playCard(card, pi);

                if (card.getSuit() != suit) {
                    decreaseProbForSuit(suit, pi, 0.0);
                }

                currentPlayer += 1;
            }
        }

        Trick trick = hand.getCurrentTrick();
        // The current trick can be empty, so it is checked before its first card is read.
        if (trick.getCards().size() > 0) {
            int currentPlayer = 0;
            Suit suit = trick.getCards().get(0).getSuit();

            int lead = hand.getPlayers().indexOf(trick.getLeadPlayer());
            for (Card card : trick.getCards()) {
                Player playedOrder = hand.getPlayers().get((lead + currentPlayer) % hand.getPlayers().size());

                int pi = hand.getPlayers().indexOf(playedOrder);

                playCard(card, pi);

                if (card.getSuit() != suit) {
                    decreaseProbForSuit(suit, pi, 0.0);
                }

                currentPlayer += 1;
            }
        }
    }

    public double probForCard(Card card, int pid) {
        int cardId = heartsCardId(card);
        return probForCardId(cardId, pid);
    }

    public double probForCardId(int cardId, int pid) {
        double prob = probsMatrix[cardId][pid];
        // Column rescaling can push entries above 1.0, or below 0.0 with a negative target, so
        // readers always get a value in [0, 1].
        if (prob < 0.0) {
            return 0.0;
        } else if (prob > 1.0) {
            return 1.0;
        }
        return prob;
    }

    // Marks the card as played: the probability of it being in any other player's hand is set to 0,
    // and then the given player's probability is cleared as well.

    public void playCard(Card card, int pid) {
        // Factor 0 moves the card's row entirely to pid while the other columns keep their totals.
        // pid's entry is then zeroed, so the card counts for nobody. E.g. pid's column totals 13
        // with this card at 0.25: the card rises to 1.0, the other cards shrink to 12, and zeroing
        // leaves 12, one card fewer in hand.
        increaseProbForCard(card, pid, 0.0);
        int cardId = heartsCardId(card);
        probsMatrix[cardId][pid] = 0.0;
    }


    // Scales the probability that the card is in pid's hand by an extra factor and renormalizes
    public void decreaseProbForCard(Card card, int pid, double factor) {
        double [] totalVals = new double[5];
        populatePlayerTotalValues(totalVals);

        // The card itself is skipped in renormalization, so it keeps its new value and the other
        // cards in each column absorb the change.
        nonNormalizeDecreaseProbForCard(card, pid, factor);

        normalizePlayersWithTotalValues(totalVals, Collections.singleton(heartsCardId(card)));
    }

    public void decreaseProbForSuit(Suit suit, int pid, double factor) {

        double [] totalVals = new double[5];
        populatePlayerTotalValues(totalVals);

        // Every card of the suit is skipped so their new values stay put, and the remaining suits
        // in each column absorb the difference.
        Set<Integer> cardIdsToSkipNormalization = new HashSet();
        for (Card card : HeartsUtils.cardsWithSuit(suit)) {
            nonNormalizeDecreaseProbForCard(card, pid, factor);
            cardIdsToSkipNormalization.add(heartsCardId(card));
        }

        normalizePlayersWithTotalValues(totalVals, cardIdsToSkipNormalization);
    }

    public void nonNormalizeDecreaseProbForCard(Card card, int pid, double factor) {
        // scales the probability of the card being in 1 particular player's hand by factor and rescales
        // the card's probabilities among all players so that the card's total stays the same.

        double totalVal = totalValueForCard(card);

        // With factor 0, a card whose whole row sat in pid ends up all zero. The row rescale then
        // leaves it at zero instead of dividing by zero.
        probsMatrix[heartsCardId(card)][pid] *= factor;

        normalizeCardWithTotalValue(card, totalVal);
    }

    public void increaseProbForCard(Card card, int pid, double factor) {
        double [] totalVals = new double[5];
        populatePlayerTotalValues(totalVals);

        nonNormalizeIncreaseProbForCard(card, pid, factor);

        normalizePlayersWithTotalValues(totalVals, Collections.singleton(heartsCardId(card)));
    }

    public void nonNormalizeIncreaseProbForCard(Card card, int pid, double factor) {
        // scales the probability of the card being in every other player's hand by factor and rescales
        // the card's probabilities so that the card's total stays the same.

        double totalVal = totalValueForCard(card);

        // scale the values of all other players by factor
        for (int p=0; p<5; p++) {
            // The dummy column is scaled too. If pid's own entry is zero, factor 0 empties the row
            // and it stays empty.
            if (p != pid) {
                probsMatrix[heartsCardId(card)][p] *= factor;
            }
        }

        normalizeCardWithTotalValue(card, totalVal);
    }

    // MARK: - Normalization methods

    public double totalValueForPlayer(int pid) {
        double total = 0.0;
        for (int cardId=0; cardId<52; cardId++) {
            total += probsMatrix[cardId][pid];
        }
        return total;
    }

    public double totalValueForPlayer(int pid, boolean[] skip) {
        double total = 0.0;
        for (int cardId=0; cardId<52; cardId++) {
            if (!skip[cardId])
                total += probsMatrix[cardId][pid];
        }
        return total;
    }

    /**
     * Unlike the boolean[] overload, this one sums only the listed cards, not the unlisted ones.
     */
    public double totalValueForPlayer(int pid, Set<Integer> skip) {
        double total = 0.0;
        for (int cardId : skip) {
            total += probsMatrix[cardId][pid];
        }
        return total;
    }

    public void populatePlayerTotalValues(double[] totalVals) {
        for (int p=0; p<5; p++) {
            totalVals[p] = totalValueForPlayer(p);
        }
    }

    /**
     * Scales only the unskipped entries so they sum to totalVal. A column whose unskipped entries
     * sum to zero, such as the dummy column, is left unchanged. A negative totalVal makes those
     * entries negative.
     */
    public void normalizePlayerWithTotalValue(int pid, double totalVal, boolean[] cardIdsToSkipNormalization) {
        double currentTotal = totalValueForPlayer(pid, cardIdsToSkipNormalization);
        if (currentTotal > 0) {
            double multFact = totalVal / currentTotal;
            for (int cardId=0; cardId<52; cardId++) {
                if (!cardIdsToSkipNormalization[cardId]) {
                    probsMatrix[cardId][pid] *= multFact;
                }
            }
        }
    }

    public void normalizePlayersWithTotalValues(double[] totalVals, Set<Integer> cardIdsToSkipNormalization) {

        boolean[] skipVals = new boolean[52];

        for (Integer cardId : cardIdsToSkipNormalization) {
            skipVals[cardId] = true;
        }

        for (int p=0; p<5; p++) {
            // The target is the earlier column total minus the current value of the skipped cards,
            // so after scaling the whole column again equals its earlier total.
            double totalVal = totalVals[p] - totalValueForPlayer(p, cardIdsToSkipNormalization);

            normalizePlayerWithTotalValue(p, totalVal, skipVals);
        }
    }

    public double totalValueForCard(Card card) {
        int cardId = heartsCardId(card);

        double total = 0.0;
        for (int p=0; p<5; p++) {
            total += probsMatrix[cardId][p];
        }
        return total;
    }

    public void normalizeCardWithTotalValue(Card card, double totalVal) {
        double currentTotal = totalValueForCard(card);
        // A row that sums to zero is left as is rather than divided by zero.
        if (currentTotal > 0.0) {
            int cardId = heartsCardId(card);
            double multFact = totalVal / currentTotal;
            for (int p=0; p<5; p++) {
                probsMatrix[cardId][p] *= multFact;
            }
        }
    }
}
