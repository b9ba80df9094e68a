/*
 * An Action that carries the single Card to play, coded under "card" after the base Action's
 * fields.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Coder;

public class PlayCardAction extends Action {

    private Card card;

    public PlayCardAction(Card card) {
        this.card = card;
    }

    /**
     * The no-argument form that CardGameKeyedObjectFactory uses; the card is then filled in by
     * setCard or by decoding.
     */
    public PlayCardAction() {
    }

    public Card getCard() {
        return this.card;
    }

    public void setCard(Card c) {
        this.card = c;
    }

    @Override
    public String toString() {
        return "PlayCard(" + this.card + ")";
    }

    @Override
    public void initializeWithCoder(Coder decoder) {
        super.initializeWithCoder(decoder);

        this.card = (Card) decoder.decodeObject("card");
    }

    @Override
    public void encodeWithCoder(Coder encoder) {
        super.encodeWithCoder(encoder);

        encoder.encodeObject("card", this.card);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PlayCardAction) {
            // Equality rests only on the card. This action's card must be non-null, or the call
            // throws NullPointerException.
            return this.getCard().equals(((PlayCardAction)obj).getCard());
        }

        return false;
    }
}
