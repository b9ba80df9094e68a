/*
 * Handles the end of a trick in three steps. Before the scene transaction, it lets an asynchronous
 * AI player who is to act next start its move, and it queues earned achievements. Inside the
 * transaction, it updates trick counts and resets the cards-played counter. It then waits on the
 * achievements in some cases, a speed-based pause and the animation that gives the trick to its
 * winner before telling the notification processor it is done. After the transaction, when
 * advertising is active, it requests a fullscreen ad tagged as end of game or end of trick. The
 * achievement finishable passes from the pre step to the inside step through a field.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.galroren.util.Function;

import java.util.HashMap;

/**
 * This class performs the actions associated with handling the TrickDidEndNotification.
 * Override this class to customize how trick end events are handled.
 *
 */
public class TrickDidEndNotificationHandler<CardGameType extends CardGame<?, ?>> extends GameNotificationHandler<CardGameType> {

    private Finishable achievementFinishable;
    /**
     * Both ad fields are set through their setters by the injections requested in the constructor,
     * and they are read only in the post-transaction step.
     */
    private FullscreenAdController fullscreenAdController;
    private AdHelper adHelper;

    public TrickDidEndNotificationHandler() {
        DependencyInjector.requestInjection(this, AdHelper.class);
        DependencyInjector.requestInjection(this, FullscreenAdController.class);
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification n) {
        super.handleInternalPreSceneTransaction(n);

        CardGameHand hand = (CardGameHand) n.getUserInfoKey(CardGameNotifications.UserInfoHandKey);
        // The hand's current player is the one to act next; an asynchronous AI player starts its
        // move now, before the scene work for this trick.
        if (hand.getCurrentPlayer() instanceof CardGameAsynchronousAIPlayer) {
            ((CardGameAsynchronousAIPlayer)hand.getCurrentPlayer()).makeAsynchronousPlay();
        }

        achievementFinishable = showAchievementsEarnedForNotification(n);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        CardGameType game = (CardGameType) n.getObject();
        Player p = (Player) n.getUserInfoKey(CardGameNotifications.UserInfoTrickWinnerKey);
        CardGameHand hand = (CardGameHand) n.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        scoreDisplayController.updateTricksWonCountsForHand(hand);
        // The count of cards played in the current trick goes back to 0 now that the trick has
        // ended.
        handController.setCardsPlayedInCurrentTrick(0);

        final FinishableSet animations = new FinishableSet();
        animations.setName("TrickDidEndNotificationHandler.handleInternalInsideSceneTransaction");

        // Achievements are waited on only when the hand is over or the current trick's lead player
        // is not localPlayer; otherwise this sequence finishes without them.
        if (hand.handOver() || !hand.getCurrentTrick().getLeadPlayer().equals(localPlayer)) {
            animations.add(achievementFinishable);
        }

        // Unlike the turn handlers, this pause is added even while autoplaying.
        animations.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));

        // The autoplay flag is passed to the trick controller together with the winner and the
        // hand, so the controller can shape the animation that gives the cards away.
        Finishable giveTricksAnimation = trickController.giveTricksToTrickWinner(p, hand, handController.isAutoplaying());
        animations.add(giveTricksAnimation);

        animations.afterFinished(new Runnable() {
            @Override
            public void run() {
                gameNotificationProcessor.finishedHandlingCurrentNotification(TrickDidEndNotificationHandler.this);
            }
        });
    }

    @Override
    protected void handleInternalPostSceneTransaction(final Notification n) {
        super.handleInternalPostSceneTransaction(n);

        if (adHelper.isAdvertisingActive()) {
            // The tricks-left count is read from the notification's user data as an Integer and
            // unboxed.
            int tricksLeftInHand = (Integer)n.getUserData().get(CardGameNotifications.UserInfoTricksLeftInHandKey);

            HashMap<String, Object> info = new HashMap<String, Object>();

            // An ad request is an end-of-game request only when no tricks are left and the game is
            // over; for example, with 0 tricks left in a game that goes on, the request is
            // EndOfTrick with context EndOfHand and TricksLeft 0.
            if (tricksLeftInHand == 0 && game.isGameOver()) {
                info.put("RequestType", "EndOfGame");
                info.put("AdContext", "EndOfGame");
                info.put("Multiplayer", game.isMultiplayer());
            } else {
                info.put("AdContext", "EndOfHand");
                info.put("RequestType", "EndOfTrick");
                info.put("TricksLeft", tricksLeftInHand);
                info.put("Multiplayer", game.isMultiplayer());
            }

            // The result passed to the callback is ignored.
            fullscreenAdController.requestFullscreenAd(info, new Function<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        }
    }

    @Override
    public String getHandledNotificationName() {
        return "TrickDidEndNotification";
    }

    public void setFullscreenAdController(FullscreenAdController fullscreenAdController) {
        this.fullscreenAdController = fullscreenAdController;
    }

    public void setAdHelper(AdHelper adHelper) {
        this.adHelper = adHelper;
    }
}
