/*
 * Handles the notification named HeartsWasBrokenNotification. It breaks glass in the break-hearts
 * scene when the ASHeartBreakKey preference is true, then releases the notification at once. The
 * scene controller is injected through its setter after construction.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.notifications.GameNotificationHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.scenecontrollers.BreakHeartsSceneController;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartsWasBrokenNotificationHandler extends GameNotificationHandler<HeartsGame> {

    private static final Logger logger = LoggerFactory.getLogger("HeartsWasBrokenNotificationHandler");

    private BreakHeartsSceneController breakHeartsSceneController;

    public HeartsWasBrokenNotificationHandler() {
        DependencyInjector.requestInjection(this, BreakHeartsSceneController.class);
    }

    @Override
    protected void handleInternalInsideSceneTransaction(Notification notification) {
        logger.debug("Hearts Broken");

        if (this.appKeyValueStore.getBoolean("ASHeartBreakKey")) {
            this.breakHeartsSceneController.breakGlass();
        }

        // The notification is released even when the effect is turned off, and right after
        // breakGlass returns rather than when any effect ends, so later notifications are not held
        // up.
        this.gameNotificationProcessor.finishedHandlingCurrentNotification(this);
    }

    @Override
    public String getHandledNotificationName() {
        return "HeartsWasBrokenNotification";
    }

    public void setBreakHeartsSceneController(BreakHeartsSceneController breakHeartsSceneController) {
        this.breakHeartsSceneController = breakHeartsSceneController;
    }
}
