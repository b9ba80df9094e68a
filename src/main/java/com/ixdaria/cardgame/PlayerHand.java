/*
 * Tracks one player's cards through a hand: the cards currently held, the starting set, and
 * separate lists of given and received cards. Every field is coded by name, so a saved hand
 * restores all five. The getters return the stored lists themselves, so a caller that modifies a
 * returned list changes the hand directly.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

public class PlayerHand implements Codable {

    private Player player;

    private List<Card> cards;

    private List<Card> initialCards;
    private List<Card> givenCards;
    private List<Card> receivedCards;

    /**
     * All four lists start empty rather than null, so cards can be added to a fresh hand before
     * any setter or decoding runs; the player stays null until it is set.
     */
    public PlayerHand() {
        this.initialCards = new ArrayList<Card>();
        this.givenCards = new ArrayList<Card>();
        this.receivedCards = new ArrayList<Card>();
        this.cards = new ArrayList<Card>();
    }

    /**
     * Decoding replaces the lists built by the constructor with the decoded ones.
     */
    public void initializeWithCoder(Coder decoder) {
        this.player = (Player)decoder.decodeObject("player");
        this.cards = (List<Card>)decoder.decodeObject("cards");
        this.initialCards = (List<Card>)decoder.decodeObject("initialCards");
        this.givenCards = (List<Card>)decoder.decodeObject("givenCards");
        this.receivedCards = (List<Card>)decoder.decodeObject("receivedCards");
    }

    public void encodeWithCoder(Coder encoder) {
        encoder.encodeObject("player", this.player);
        encoder.encodeObject("cards", this.cards);
        encoder.encodeObject("initialCards", this.initialCards);
        encoder.encodeObject("givenCards", this.givenCards);
        encoder.encodeObject("receivedCards", this.receivedCards);
    }

    public List<Card> getInitialCards() {
        return this.initialCards;
    }
    public void setInitialCards(List<Card> initialCards) {
        this.initialCards = initialCards;
    }

    public List<Card> getGivenCards() {
        return this.givenCards;
    }
    public void setGivenCards(List<Card> cards) {
        this.givenCards = cards;
    }

    public List<Card> getReceivedCards() {
        return this.receivedCards;
    }
    public void setReceivedCards(List<Card> cards) {
        this.receivedCards = cards;
    }

    public List<Card> getCards() {
        return this.cards;
    }
    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public Player getPlayer() {
        return this.player;
    }
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public String toString() {
        return String.format("Hand(player=%s, cards=%s)", this.player, this.cards);
    }
}
