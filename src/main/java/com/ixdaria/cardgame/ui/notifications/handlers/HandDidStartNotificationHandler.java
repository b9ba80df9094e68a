/*
 * When a hand starts, the pre-transaction step saves a single-player game and queues any earned
 * achievements. Inside the scene transaction, the handler rebuilds the hand's scene graph. It then
 * waits for the dealer chip move, the achievements and a short pause before telling the
 * notification processor it is done. The pre step stores the achievement finishable in a field and
 * the inside step consumes it, so both must run in that order for the same notification.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the HandDidStartNotification.
 * Override this class to customize how this event is handled.
 *
 */
public class HandDidStartNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    /**
     * Set through setCardGameLifecycleManager by the injection requested in the constructor, and
     * used here only to save games that are not multiplayer.
     */
    private CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;
    /**
     * Written by the pre-transaction step and read by the next inside step; it carries the
     * achievement display from one step to the other.
     */
    private Finishable achievementFinishable;

    public HandDidStartNotificationHandler() {
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification n) {
        super.handleInternalPreSceneTransaction(n);

        final CardGameType game = (CardGameType) n.getObject();
        if (game.isMultiplayer() == false) {
            cardGameLifecycleManager.saveGame(game);
        }

        achievementFinishable = showAchievementsEarnedForNotification(n);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification n) {
        final CardGameType game = (CardGameType) n.getObject();
        CardGameHand currentHand = game.getCurrentHand();
        handController.initializeSceneGraph();

        // All the waits for this step go into one set, whose after-finished callback releases the
        // processor to handle the next notification.
        final FinishableSet dealAnimationsFinishable = new FinishableSet();
        dealAnimationsFinishable.setName("HandDidStartNotificationHandler.handleInternalInsideSceneTransaction");
        dealAnimationsFinishable.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(HandDidStartNotificationHandler.this);
            }
        });

        // The dealer chip controller may be absent, in which case no chip animation is waited on.
        if (dealerChipController != null) {
            dealAnimationsFinishable.add(dealerChipController.moveDealerChipToPositionOfDealer(currentHand));
        }

        // Achievements join the same set, so the handler does not report itself done until their
        // display has been waited on too.
        dealAnimationsFinishable.add(achievementFinishable);

        // Add delay AFTER move
        dealAnimationsFinishable.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));

        // runIfEmpty is called only after every possible member has been added, so the set is
        // checked once it is complete.
        dealAnimationsFinishable.runIfEmpty();
        // With null and false, the score display shows no current player at the start of the hand.
        scoreDisplayController.updateCurrentTurn(null, false);
    }

    @Override
    public String getHandledNotificationName() {
        return "HandDidStartNotification";
    }

    @Override
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

}
