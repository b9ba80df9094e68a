/*
 * UI-side state of the local human player: the game it is seated in, whether its name is drawn on
 * the table, and the actions and cards it may or may not play. showNameOnTable is the only field
 * this class adds to encoding, saved under its own key. Subclasses supply autoplay and the highest
 * playable card.
 */
package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.List;

public abstract class CardGameUIHumanPlayer<CardGameType extends CardGame<?, ?>> extends Player {

    protected CardGameType currentGame;

    /**
     * Defaults to true and keeps that value when a decoded coder lacks the key.
     */
    protected boolean showNameOnTable = true;

    protected List<Action> availableActions = new ArrayList<>();
    protected List<Card> playableCards = new ArrayList<>();
    protected List<Card> unplayableCards = new ArrayList<>();

    public CardGameUIHumanPlayer() {
        super();
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        // Only overwrites the default when the key is present, so data without it still loads.
        if (coder.containsKey("showNameOnTable")) {
            this.showNameOnTable = coder.decodeBoolean("showNameOnTable");
        }
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeBoolean("showNameOnTable", this.showNameOnTable);
    }

    public CardGameType getCurrentGame() {
        return this.currentGame;
    }

    public void setCurrentGame(CardGameType currentGame) {
        this.currentGame = currentGame;
    }

    public abstract void makeAutoplay();
    public abstract Card getHighestPlayableCard();

    /**
     * Returns the stored list itself, so callers see and can change the same list; the setters
     * likewise keep the reference they are given.
     */
    public List<Card> getPlayableCards() {
        return this.playableCards;
    }

    public void setPlayableCards(List<Card> playableCards) {
        this.playableCards = playableCards;
    }

    public List<Card> getUnplayableCards() {
        return this.unplayableCards;
    }

    public void setUnplayableCards(List<Card> unplayableCards) {
        this.unplayableCards = unplayableCards;
    }

    public List<Action> getAvailableActions() {
        return this.availableActions;
    }

    public void setAvailableActions(List<Action> availableActions) {
        this.availableActions = availableActions;
    }

    public boolean isShowNameOnTable() {
        return this.showNameOnTable;
    }

    public void setShowNameOnTable(boolean showNameOnTable) {
        this.showNameOnTable = showNameOnTable;
    }
}
