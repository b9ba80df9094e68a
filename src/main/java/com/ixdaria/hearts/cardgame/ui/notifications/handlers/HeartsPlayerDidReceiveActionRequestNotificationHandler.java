/*
 * Decides how the local human player answers a Hearts action request. A pending Shooter's Choice
 * action opens a dialog. Under autoplay a card is played for the player, and otherwise the hand is
 * unlocked so the player can pick a playable card. Each branch registers an afterFinished callback
 * that tells gameNotificationProcessor the current notification is done, so the processor moves on
 * only after the queued UI work completes.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.notifications.handlers.PlayerDidReceiveActionRequestNotificationHandler;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.cardgame.ui.view.GameplayDialogLifecycleManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;
import com.ixdaria.hearts.view.ShootersChoiceDialog;
import com.galroren.util.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsPlayerDidReceiveActionRequestNotificationHandler extends PlayerDidReceiveActionRequestNotificationHandler<HeartsGame, HeartsHand> {

    private static final Logger logger = LoggerFactory.getLogger("HeartsPlayerDidReceiveActionRequestNotificationHandler");

    private MainActivity mainActivity;
    private GameplayDialogLifecycleManager<HeartsGame> shootersChoiceDialogLifecycleManager;

    public HeartsPlayerDidReceiveActionRequestNotificationHandler() {
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        // The factory reads mainActivity only when create() runs, not here, so setMainActivity
        // must have been called before a dialog is first created.
        this.shootersChoiceDialogLifecycleManager = new GameplayDialogLifecycleManager<HeartsGame>(new Factory<GameplayDialog<HeartsGame>>() {
            @Override
            public GameplayDialog<HeartsGame> create() {
                return new ShootersChoiceDialog(HeartsPlayerDidReceiveActionRequestNotificationHandler.this.mainActivity);
            }
        });
    }

    @Override
    public float delayBeforeAutoplay() {
        return 1.0f;
    }

    @Override
    protected void handleLocalPlayerRequest(final FinishableSet finishables, Player player, HeartsGame game, HeartsHand hand) {
        HeartsUIHumanPlayer humanPlayer = (HeartsUIHumanPlayer)player;

        // Pending actions take priority over card play. Only the first action is checked for
        // Shooter's Choice; any other action type opens no UI and just finishes the notification.
        if (humanPlayer.getAvailableActions().size() > 0) {
            if (humanPlayer.getAvailableActions().get(0) instanceof ShootersChoiceAction) {
                this.handController.setAutoplaying(hand, false);

                this.shootersChoiceDialogLifecycleManager.showDialog();
            }

            finishables.afterFinished(new Runnable() {
                @Override
                public void run() {
                    HeartsPlayerDidReceiveActionRequestNotificationHandler.this.gameNotificationProcessor.finishedHandlingCurrentNotification(HeartsPlayerDidReceiveActionRequestNotificationHandler.this);
                }
            });
        } else {
            boolean autoplaying = this.handController.isAutoplaying();

            // The debug ForceAutoplay flag autoplays even when the controller is not autoplaying,
            // but only with at least one playable card; with none, control falls through to the
            // manual branch.
            if ((CardGameDebugConstants.ForceAutoplay || autoplaying) && humanPlayer.getPlayableCards().size() > 0) {
                finishables.afterFinished(new Runnable() {
                    @Override
                    public void run() {
                        HeartsPlayerDidReceiveActionRequestNotificationHandler.this.gameNotificationProcessor.finishedHandlingCurrentNotification(HeartsPlayerDidReceiveActionRequestNotificationHandler.this);
                    }
                });

                humanPlayer.makeAutoplay();
            } else {
                this.handController.setCardPlayingAllowed(true);

                finishables.add(this.handController.hideUnplayableCards(humanPlayer));

                finishables.afterFinished(new Runnable() {
                    @Override
                    public void run() {
                        // Playability is refreshed inside a scene transaction only after
                        // hideUnplayableCards has finished, and only then is the notification
                        // released.
                        HeartsPlayerDidReceiveActionRequestNotificationHandler.this.scene.runInTransaction(new Runnable() {
                            @Override
                            public void run() {
                                HeartsPlayerDidReceiveActionRequestNotificationHandler.this.handController.setHumanCardsPlayability();
                            }
                        });

                        HeartsPlayerDidReceiveActionRequestNotificationHandler.this.gameNotificationProcessor.finishedHandlingCurrentNotification(HeartsPlayerDidReceiveActionRequestNotificationHandler.this);
                    }
                });
            }
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
