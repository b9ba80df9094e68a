/*
 * Holds helper values for the hearts AI: a lead suit and its cards, a list of heart cards, a
 * jack-of-diamonds flag, and a four-slot array of totals. It also builds a card comparator. The
 * fields are package-visible and also exposed through getters and setters. totalProbs has no
 * setter, so callers fill the returned array in place.
 */
package com.ixdaria.cardgame.hearts.ai;

import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsUtils;

import java.util.Comparator;
import java.util.List;

public class HeartsAIPlayerHelperVals {
    /**
     * Has four slots, all zero at construction. getTotalProbs returns this same array, so writes
     * through it change this object.
     */
    double totalProbs[] = new double[4];
    Suit leadSuit;
    List<Card> leadSuitCards;
    List<Card> heartSuitCards;
    boolean jackOfDiamonds;


    public HeartsAIPlayerHelperVals() {
    }

    /**
     * The hand argument is unused. Equal cards compare 0. The result is 1 when
     * HeartsUtils.cardBeatsCard(c1, c2) holds, and -1 for any other pair.
     */
    public Comparator<Card> HeartsCardComparator(final HeartsHand hand) {
        Comparator<Card> heartsCardComparator = new Comparator<Card>() {
            @Override
            public int compare(Card c1, Card c2) {
                if (c1.equals(c2)) {
                    return 0;
                } else if (HeartsUtils.cardBeatsCard(c1, c2)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        return heartsCardComparator;
    }

    public Suit getLeadSuit() {
        return leadSuit;
    }

    public void setLeadSuit(Suit leadSuit) {
        this.leadSuit = leadSuit;
    }

    public List<Card> getLeadSuitCards() {
        return leadSuitCards;
    }

    public void setLeadSuitCards(List<Card> leadSuitCards) {
        this.leadSuitCards = leadSuitCards;
    }

    public double[] getTotalProbs() {
        return totalProbs;
    }

    public List<Card> getHeartSuitCards() {
        return heartSuitCards;
    }

    public void setHeartSuitCards(List<Card> heartSuitCards) {
        this.heartSuitCards = heartSuitCards;
    }

    public boolean isJackOfDiamonds() {
        return jackOfDiamonds;
    }

    public void setJackOfDiamonds(boolean jackOfDiamonds) {
        this.jackOfDiamonds = jackOfDiamonds;
    }
}
