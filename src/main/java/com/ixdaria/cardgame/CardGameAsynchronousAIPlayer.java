/*
 * AI player that does not act when asked. makePlayInGame only stores the game and allowed actions.
 * The move comes later, through makeAsynchronousPlay, where the engine chooses, or through
 * playAction, where the caller supplies the action. Both clear the stored state before calling
 * game.playAction, so if that call requests this player's next move at once, the new request is
 * kept. A networked player never chooses through its engine.
 */
package com.ixdaria.cardgame;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardGameAsynchronousAIPlayer extends CardGameAIPlayer {
    private static final Logger logger = LoggerFactory.getLogger("CardGameAsynchronousAIPlayer");

    private CardGame<?,?> gameToActUpon;
    private List<? extends Action> availableActions;
    private boolean networked;

    public CardGameAsynchronousAIPlayer(CardGameAIEngine<?> aiEngine) {
        super(aiEngine);
    }

    public CardGameAsynchronousAIPlayer() {
    }

    public void makePlayInGame(CardGame<?,?> game, List<Action> availableActions) {
        this.gameToActUpon = game;
        this.availableActions = availableActions;
    }

    public Action makeAsynchronousPlay() {
        // Returns null without choosing when networked or when no play is pending.
        if (this.networked) {
            return null;
        }

        if ((this.gameToActUpon == null) || (this.availableActions == null)) {
            return null;
        }

        Action bestAction = this.aiEngine.chooseBestActionInGame(this.gameToActUpon, this.availableActions);

        CardGame<?,?> game = this.gameToActUpon;
        this.gameToActUpon = null;
        this.availableActions = null;

        game.playAction(bestAction);

        return bestAction;
    }

    public void playAction(Action action) {
        if ((this.gameToActUpon == null) || (this.availableActions == null)) {
            // Nothing is played when no move is pending; the error is only logged.
            logger.error("tried to play action when player is not awaiting play");
            return;
        }

        CardGame<?,?> game = this.gameToActUpon;
        this.gameToActUpon = null;
        this.availableActions = null;

        game.playAction(action);
    }

    public boolean isAwaitingPlay() {
        return (this.gameToActUpon != null);
    }

    public List<? extends Action> getAvailableActions() {
        return this.availableActions;
    }

    public boolean isNetworked() {
        return this.networked;
    }

    public void setNetworked(boolean networked) {
        this.networked = networked;
    }
}
