/*
 * Playing card pairing a Suit and a Rank, with string forms, a numeric id used as its hash code,
 * and an ordering by rank then suit. The string constructor parses through the Rank and Suit
 * lookup helpers. initializeWithJsonProxy instead matches the first character against each rank's
 * string value and the second against the first letter of each suit's enum name, which is the form
 * toJsonProxy writes.
 */
package com.ixdaria.cardgame;

import com.ixdaria.json.JsonSerializable;

import java.io.Serializable;

public class Card implements Comparable<Card>, JsonSerializable, Serializable {
    private Suit suit;
    private Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    /**
     * The default card has Suit.None, which getId maps to -1.
     */
    public Card() {
        this.suit = Suit.None;
        this.rank = Rank.Ace;
    }

    /**
     * Reads only the first two characters, rank then suit letter; a string shorter than two
     * characters throws.
     */
    public Card(String cardStr) {
        this.rank = Rank.rankForString(cardStr.substring(0,1));
        this.suit = Suit.suitForLetter(cardStr.substring(1,2));
    }

    public boolean equals(Object object) {
        boolean retval = false;

        if (object == null) {
            return false;
        } else if (object instanceof Card) {
            Card card = (Card)object;

            if ((card.getSuit() == this.suit) && (card.getRank() == this.rank)) {
                retval = true;
            }
        }

        return retval;
    }

    public Suit getSuit() {
        return this.suit;
    }

    public Rank getRank() {
        return this.rank;
    }

    public String getSuitLetterString() {
        return this.suit.letterString();
    }

    public String getSuitSymbol() {
        switch (this.suit) {
            case Hearts:
                return "♥";
            case Spades:
                return "♠";
            case Diamonds:
                return "♦";
            case Clubs:
                return "♣";
            default:
                return "?";
        }
    }

    public String getRankString() {
        return this.rank.stringValue();
    }

    /**
     * Rank values decide first; equal ranks fall back to Suit declaration order.
     */
    public int compareTo(Card otherCard) {
        if (otherCard.getRank().intValue() > this.rank.intValue()) {
            return -1;
        } else if (otherCard.getRank().intValue() < this.rank.intValue()) {
            return 1;
        } else if (otherCard.getSuit().ordinal() > this.suit.ordinal()) {
            return -1;
        } else if (otherCard.getSuit().ordinal() < this.suit.ordinal()) {
            return 1;
        } else {
            return 0;
        }
    }

    public Object toJsonProxy() {
        return this.getRankString() + this.suit.toString().substring(0,1);
    }

    /**
     * A field that matches no rank or suit keeps its previous value.
     */
    public void initializeWithJsonProxy(Object object) {
        String cardStr = (String)object;
        Rank[] ranks = Rank.values();

        for (Rank rank : ranks) {
            if (cardStr.substring(0,1).equals(rank.stringValue())) {
                this.rank = rank;
                break;
            }
        }

        Suit[] suits = Suit.values();

        for (Suit suit : suits) {
            if (cardStr.substring(1,2).equals(suit.toString().substring(0,1))) {
                this.suit = suit;
                break;
            }
        }
    }

    @Override
    public String toString() {
        return this.rank.stringValue() + this.suit.letterString();
    }

    /**
     * Equal suit and rank give equal ids, and every Suit.None card shares -1.
     */
    public int hashCode() {
        return this.getId();
    }

    public int getId() {
        if (this.suit == Suit.None) {
            return -1;
        }

        // Ids run 13 per suit with the rank value offset by 2; suit value 1 and rank value 14 give
        // 1*13 + 12 = 25.
        return (this.suit.intValue() * 13) + (this.rank.intValue() - 2);
    }

    public SuitColor getColor() {
        return this.suit.getColor();
    }

    public String getLogDescription() {
        return String.format("%s%s", this.getRankString(), this.getSuitLetterString());
    }
}
