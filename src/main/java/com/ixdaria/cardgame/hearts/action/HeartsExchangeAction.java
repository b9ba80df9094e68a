/*
 * Holds the player and the three passed cards of a Hearts exchange, and moves them through a Coder
 * under the keys "player", "c1", "c2" and "c3". The base Action's fields are coded before this
 * class's own fields.
 */
package com.ixdaria.cardgame.hearts.action;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.coding.Coder;

/**
 * The three cards a player passes at the start of a hand. A request carries only the player; the
 * answer also names the cards.
 */
public class HeartsExchangeAction extends Action {
    private Player player;
    private Card c1;
    private Card c2;
    private Card c3;

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Card getC1() {
        return c1;
    }

    public void setC1(Card c1) {
        this.c1 = c1;
    }

    public Card getC2() {
        return c2;
    }

    public void setC2(Card c2) {
        this.c2 = c2;
    }

    public Card getC3() {
        return c3;
    }

    public void setC3(Card c3) {
        this.c3 = c3;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        // The base Action's fields are decoded first, mirroring the order in encodeWithCoder.
        super.initializeWithCoder(coder);

        // These keys must match the ones encodeWithCoder writes; renaming a key on one side only
        // leaves that field unread.
        player = coder.decodeObject("player");
        c1 = coder.decodeObject("c1");
        c2 = coder.decodeObject("c2");
        c3 = coder.decodeObject("c3");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeObject("player", player);
        coder.encodeObject("c1", c1);
        coder.encodeObject("c2", c2);
        coder.encodeObject("c3", c3);
    }

    @Override
    public String toString() {
        // The cards print in slot order, so an unset slot shows as null.
        return "HeartsExchangeAction(" + player + ": " + c1 + ", " + c2 + ", " + c3 + ")";
    }
}
