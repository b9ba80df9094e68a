/*
 * Restores the table when a saved game is continued. It rebuilds the hand's scene graph, lets the
 * deck controller restore the saved game and fans out the local player's cards. It then restores
 * card playability and selection and refreshes the score displays. Two separate finishable sets
 * are used: the fan-out set resumes play with game.continueGame once the cards are laid out, while
 * the animations set, which subclasses fill in performAppSpecificActions, signals the notification
 * processor.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.DeckController;
import com.ixdaria.cardgame.ui.scenecontrollers.ScoreDisplayController;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the SavedGameDidContinueNotification.
 * Override this class to customize how continuing a saved game is handled.
 *
 */
public abstract class SavedGameDidContinueNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        final FinishableSet animations = new FinishableSet();
        final CardGameType game = (CardGameType) n.getObject();
        // gameDidStart is an empty hook here, run before any scene work so that subclasses can act
        // first.
        gameDidStart();

        handController.initializeSceneGraph();
        ((DeckController)deckController).continueSavedGame(game);

        final FinishableSet fanOutPlayerCardsFinishable = new FinishableSet();
        fanOutPlayerCardsFinishable.setName("fanOutPlayerCardsFinishableSet");
        fanOutPlayerCardsFinishable.afterFinished(new Runnable() {
            @Override
            public void run() {
                // Play resumes only after the local player's cards have been fanned out.
                game.continueGame();
            }
        });
        fanOutPlayerCardsFinishable.add(handController.fanOutLocalPlayerCards(game.getCurrentHand()));
        fanOutPlayerCardsFinishable.runIfEmpty();

        // Playability and selectability are set right after the fan-out starts, without waiting
        // for it to finish.
        handController.setHumanCardsPlayability();
        handController.makeCardsSelectable();

        // The subclass may add its own finishables to animations, and the completion callback
        // below waits on them.
        performAppSpecificActions(n, animations);

        scoreDisplayController.showHandScores();
        scoreDisplayController.showGameScores();
        ((ScoreDisplayController)scoreDisplayController).updateGameScoreForGame(game);
        scoreDisplayController.updateTricksWonCountsForHand(game.getCurrentHand());

        cardGameLifecycleManager.showGameButtons(game.isMultiplayer());

        // The callback is attached only after the subclass has filled the set, and runIfEmpty
        // comes last.
        animations.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(SavedGameDidContinueNotificationHandler.this);
            }
        });

        animations.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "SavedGameDidContinueNotification";
    }

    protected abstract void performAppSpecificActions(Notification n, FinishableSet animations);

    protected void gameDidStart() {

    }

}
