/*
 * After a player acts, the pre-transaction step saves a single-player game and queues earned
 * achievements, and the inside step animates the action. A PlayCardAction is shown through the
 * hand controller's playCard after card playing is turned off; any other action goes to the
 * subclass through handleNonPlayCardAction. The action animation, the achievements and, unless
 * autoplaying, a short speed-based pause form one set. That set's callback tells the notification
 * processor this notification is done. The achievement finishable is stored by the pre step and
 * read by the inside step, so they must run in that order.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

/**
 * This class performs the actions associated with handling the PlayerDidTakeActionNotification.
 * Override this class to customize how this event is handled.
 *
 */
public abstract class PlayerDidTakeActionNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private CardGameLifecycleManager<CardGameType> cardGameLifecycleManager;
    private Finishable achievementFinishable;

    public PlayerDidTakeActionNotificationHandler() {
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification n) {
        super.handleInternalPreSceneTransaction(n);

        CardGameType game = (CardGameType) n.getObject();
        if (game.isMultiplayer() == false) {
            cardGameLifecycleManager.saveGame(game);
        }

        achievementFinishable = showAchievementsEarnedForNotification(n);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(final Notification n) {
        final CardGameType game = (CardGameType) n.getObject();
        final Player p = (Player) n.getUserData().get(CardGameNotifications.UserInfoPlayerKey);
        final Action action = (Action) n.getUserData().get(CardGameNotifications.UserInfoPlayerActionKey);

        final FinishableSet animationSequence = new FinishableSet();
        animationSequence.setName("PlayerDidTakeActionNotificationHandler.handleInternalInsideSceneTransaction");

        if (action instanceof PlayCardAction) {
            // Card playing is turned off before the card animation starts, so no further card can
            // be chosen while this play is shown.
            handController.setCardPlayingAllowed(false);

            // handController is cast to HandController to reach playCard, so it must be of that
            // type whenever a PlayCardAction arrives.
            Finishable playCardAnimation = ((HandController)handController).playCard(game, (PlayCardAction) action, p);
            animationSequence.add(playCardAnimation);
        } else {
            animationSequence.add(handleNonPlayCardAction(n, game, p, action));
        }

        animationSequence.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerDidTakeActionNotificationHandler.this);
            }
        });

        // Achievements are added after the action animation, so their display is part of the same
        // wait.
        animationSequence.add(achievementFinishable);

        // The pause is skipped while autoplaying, so autoplayed plays follow one another with no
        // added delay.
        if (!handController.isAutoplaying()) {
            animationSequence.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }

        animationSequence.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerDidTakeActionNotification";
    }

    /**
     * Returns the animation for any action that is not a PlayCardAction; it is added to the set as
     * returned.
     */
    protected abstract Finishable handleNonPlayCardAction(Notification n, CardGameType game, Player p, Action action);

    @Override
    public void setCardGameLifecycleManager(CardGameLifecycleManager<CardGameType> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

}
