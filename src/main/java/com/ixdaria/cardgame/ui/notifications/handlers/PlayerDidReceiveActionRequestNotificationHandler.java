/*
 * Handles a request for a player to act. Before the scene transaction, it decides whether the hand
 * may autoplay, and it starts the move early for an asynchronous AI player. Inside the
 * transaction, it switches the hand controller's autoplay state, adds the right delays and then
 * lets handlePlayerRequest choose the response. The autoplay decision is kept in isAutoplayable
 * between the two steps, so the pre step must run first. Subclasses supply
 * handleLocalPlayerRequest for the local human player and may lengthen the wait through
 * delayBeforeAutoplay.
 */
package com.ixdaria.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.notification.Notification;

import java.util.HashMap;

/**
 * This class performs the actions associated with handling the PlayerDidReceiveActionRequestNotification.
 * Override this class to customize how this event is handled.
 *
 */
public abstract class PlayerDidReceiveActionRequestNotificationHandler<CardGameType extends CardGame<?, ?>, CardGameHandType extends CardGameHand> extends GameNotificationHandler<CardGameType> {

    /**
     * Result of the last pre-transaction step, read by the next inside step; it starts false and
     * is overwritten for every notification.
     */
    boolean isAutoplayable = false;
    /**
     * Source of the autoplay setting, read under the key ASAutoplayKey; set through
     * setAppKeyValueStore by the injection requested in the constructor.
     */
    private AppKeyValueStore appKeyValueStore;
    /**
     * Told when an asynchronous AI player in a multiplayer game is waiting on the UI.
     */
    private MultiplayerDelegate<?, ?> multiplayerDelegate;

    public PlayerDidReceiveActionRequestNotificationHandler() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");
    }

    @Override
    protected void handleInternalPreSceneTransaction(Notification n) {
        super.handleInternalPreSceneTransaction(n);

        CardGameType game = (CardGameType) n.getObject();
        CardGameHandType hand = (CardGameHandType) n.getUserData().get(CardGameNotifications.UserInfoHandKey);

        final boolean isAutoplayAllowedBySettingsOption = appKeyValueStore.getBoolean("ASAutoplayKey");

        // The hand is given the raw setting, while the handler's own flag also requires a
        // single-player game and a hand that reports itself autoplayable; for example, with the
        // setting on in a multiplayer game, the hand allows autoplay but isAutoplayable is false.
        hand.setAllowsAutoplay(isAutoplayAllowedBySettingsOption);
        boolean handAllowsAutoplay = isAutoplayAllowedBySettingsOption && !game.isMultiplayer() && hand.isAutoplayable();
        isAutoplayable = handAllowsAutoplay;

        Player p = (Player) n.getUserData().get(CardGameNotifications.UserInfoPlayerKey);

        // An asynchronous AI player starts its move here, before the scene work, and in
        // multiplayer the delegate is also told that this player is waiting on the UI.
        if (p instanceof CardGameAsynchronousAIPlayer) {
            ((CardGameAsynchronousAIPlayer)p).makeAsynchronousPlay();

            if (game.isMultiplayer()) {
                multiplayerDelegate.playerIsAwaitingPlayInUI(p);
            }
        }
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification n) {
        CardGameType game = (CardGameType) n.getObject();
        final CardGameHandType hand = (CardGameHandType) n.getUserData().get(CardGameNotifications.UserInfoHandKey);
        Player p = (Player) n.getUserData().get(CardGameNotifications.UserInfoPlayerKey);

        final FinishableSet animations = new FinishableSet();
        animations.setName("PlayerDidReceiveActionRequestNotificationHandler.handleInternalInsideSceneTransaction");
        // Autoplay is just being switched on only when it is allowed and the controller is not yet
        // autoplaying; only then are the extra autoplay delay and the activation event added, so
        // they are not repeated on later requests while autoplay stays on.
        if (isAutoplayable && !handController.isAutoplaying()) {
            animations.add(AndroidTimedFinishable.withTime(delayBeforeAutoplay()));

            // Tricks left to autoplay are the total minus those completed; for a 13-trick hand
            // with 9 completed, this gives 4.
            final int tricksAutoplaying = hand.getTotalTricksCount() - hand.getCompletedTricks().size();
            analytics.cacheEvent("Gameplay/AutoplayActivated", new HashMap<String, Object>() {{
                put("TricksPlayedViaAutoplay", String.valueOf(tricksAutoplaying));
            }});
        }

        // This runs after the check above, so that check sees the autoplay state from before this
        // request.
        handController.setAutoplaying(hand, isAutoplayable);

        if (!handController.isAutoplaying()) {
            // The usual short pause is one of 0.3, 0.2 or 0.1, picked by GameSpeedUtil from the
            // game speed option, and it is skipped while autoplaying.
            animations.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(game.getOptions().getGameSpeed(), 0.3f, 0.2f, 0.1f)));
        }

        handlePlayerRequest(animations, p, game, hand);
        // handlePlayerRequest may add to the set or attach a callback to it, so runIfEmpty comes
        // after that call.
        animations.runIfEmpty();
    }

    @Override
    public String getHandledNotificationName() {
        return "PlayerDidReceiveActionRequestNotification";
    }

    /**
     * Handles the local human player's turn; the base class attaches no completion callback in
     * that case, so this method decides when the notification is finished.
     */
    protected abstract void handleLocalPlayerRequest(FinishableSet animations, Player p, CardGameType game, CardGameHandType hand);

    protected void handlePlayerRequest(FinishableSet animations, Player p, CardGameType game, CardGameHandType hand) {
        // Any player other than a CardGameUIHumanPlayer gets nothing modal; the processor is
        // released once the queued delays finish.
        if (p instanceof CardGameUIHumanPlayer) {
            handleLocalPlayerRequest(animations, p, game, hand);
        } else {
            // If it's not the local player's turn, we don't need to show anything modal.
            animations.afterFinished(new Runnable() {
                @Override
                public void run() {
                    gameNotificationProcessor.finishedHandlingCurrentNotification(PlayerDidReceiveActionRequestNotificationHandler.this);
                }
            });
        }
    }

    @Override
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        // Receives the store from the injection requested in the constructor; it must be set
        // before the first pre-transaction step reads the autoplay setting.
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerDelegate(MultiplayerDelegate<?, ?> multiplayerDelegate) {
        this.multiplayerDelegate = multiplayerDelegate;
    }

    /**
     * Override this so you can allow your players a little extra time before autoplay starts.
     * Default is 0.0f (seconds).
     * @return the delay in seconds before autoplay starts
     */
    public float delayBeforeAutoplay() {
        return 0.0f;
    }

}
