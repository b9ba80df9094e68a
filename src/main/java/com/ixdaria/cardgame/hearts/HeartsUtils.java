/*
 * Static Hearts rules shared by the hand. They build a deck and the cards of one suit, give each
 * card its point value, and decide whether one card beats another within a suit.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.Suit;

import java.util.ArrayList;
import java.util.List;

public class HeartsUtils {
    /**
     * Adds one card for every Rank in every Suit except None, in enum order with no shuffle.
     */
    static public List<Card> heartsDeck() {
        List<Card> deck = new ArrayList<>(52);
        for (Suit suit : Suit.values()) {
            if (suit == Suit.None) continue;

            for (Rank rank : Rank.values()) {

                deck.add(new Card(suit, rank));
            }
        }

        return deck;
    }

    /**
     * Unlike heartsDeck, this does not check for Suit.None.
     */
    static public List<Card> cardsWithSuit(Suit s) {
        List<Card> suitCards = new ArrayList<>(13);
        for (Rank rank : Rank.values()) {
            suitCards.add(new Card(s, rank));
        }
        return suitCards;
    }

    /**
     * Every heart scores 1 and the queen of spades 13. Every other card, including the jack of
     * diamonds, scores 0 here, because its bonus is applied separately in pointsForPlayer.
     */
    static public int pointsForCard(Card c) {
        if (c.getSuit() == Suit.Hearts)
            return 1;
        else if (c.getSuit() == Suit.Spades && c.getRank() == Rank.Queen) {
            return 13;
        }

        return 0;
    }

    /**
     * A card only beats another of the same suit with a higher rank intValue. Cards of different
     * suits never beat each other, in either order.
     */
    static public boolean cardBeatsCard(Card c, Card c2) {
        if (c.getSuit() == c2.getSuit() &&
                c.getRank().intValue() > c2.getRank().intValue()) {
            return true;
        }

        return false;
    }
}
