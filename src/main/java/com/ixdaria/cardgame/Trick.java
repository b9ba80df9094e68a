/*
 * One trick: the cards in the order they were played, the player who led, and the winner once it
 * is set. Seats are not stored. getCardForPlayer recovers a player's card from that player's
 * offset after the leader in the hand's active-player list.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

public class Trick implements Codable {

    private Player leadPlayer;
    private Player winner;

    private List<Card> cards;

    public Trick() {
        this.cards = new ArrayList<Card>();
    }

    public void initializeWithCoder(Coder decoder) {
        this.cards = (List<Card>)decoder.decodeObject("cards");
        this.leadPlayer = (Player)decoder.decodeObject("leadPlayer");
        this.winner = (Player)decoder.decodeObject("winner");
    }

    public void encodeWithCoder(Coder encoder) {
        encoder.encodeObject("cards", this.cards);
        encoder.encodeObject("leadPlayer", this.leadPlayer);
        encoder.encodeObject("winner", this.winner);
    }

    public Card getCardForPlayer(Player player, CardGameHand<?, ?> hand) {
        // Cards are stored in play order starting with the lead, so the card index is the seating
        // offset from the leader. With 4 players, the leader at 2 and the player at 1, (1-2+4)%4 =
        // 3, the fourth card. An empty player list divides by zero.
        int trickIdx = (hand.getActivePlayers().indexOf(player) - hand.getActivePlayers().indexOf(this.leadPlayer) + hand.getActivePlayers().size()) % hand.getActivePlayers().size();

        // A null result means fewer cards have been played than the player's offset needs.
        if (trickIdx < this.cards.size()) {
            return this.cards.get(trickIdx);
        }

        return null;
    }

    public void addCard(Card c) {
        this.cards.add(c);
    }

    public List<Card> getCards() {
        return this.cards;
    }
    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public Player getLeadPlayer() {
        return this.leadPlayer;
    }
    public void setLeadPlayer(Player p) {
        this.leadPlayer = p;
    }

    public Player getWinner() {
        return this.winner;
    }
    public void setWinner(Player winner) {
        this.winner = winner;
    }
}
