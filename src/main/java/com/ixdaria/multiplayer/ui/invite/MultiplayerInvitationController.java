package com.ixdaria.multiplayer.ui.invite;

import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multiplayer invitation controller class which handles incoming remote notifications
 * (push notifications) by sending those to the appropriate handler to allow the user to accept
 * or ignore the received game invitation.
 */
public class MultiplayerInvitationController
{
    private final static Logger logger = LoggerFactory.getLogger("MultiplayerInvitationController");

    private final static String MultiplayerInvitationTimeoutKey = "MultiplayerInvitationTimeoutKey";

    private AppConfig appConfig;
    private NotificationCenter notificationCenter;
    private MultiplayerState multiplayerState;

    private MultiplayerInvitedToGameHandler currentHandler;
    private List<MultiplayerInvitedToGameHandler> queuedInvitationHandlers;

    /**
     * Main constructor for MultiplayerInvitationController.
     */
    public MultiplayerInvitationController()
    {
        // These fields are used later in this constructor, so injection must fill them here,
        // before the defaults and observers are registered.
        DependencyInjector.requestInjection(this, "AppConfig", "AppConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");

        // Timeout is in seconds. It is multiplied by 1000 before comparing with elapsed
        // milliseconds, so the default 300 allows 300000 ms.
        appConfig.registerDefaultValue(MultiplayerInvitationTimeoutKey, 300);
        // Both notification names go to the same method. Only the name decides whether the
        // invitation is accepted at once or queued.
        notificationCenter.addObserver(this, "handleRemoteNotification", "RemoteNotification");
        notificationCenter.addObserver(this, "handleRemoteNotification", "ExternalRemoteNotification");

        this.queuedInvitationHandlers = new ArrayList<>();

        DependencyInjector.registerObject(this, "MultiplayerInvitationController");
    }

    // External remote notifications are accepted right away. Other invitations are queued and
    // the user is prompted for them one at a time, most recent first. Queued invitations are
    // dropped while a game is in progress or a table join is pending.

    /**
     * Handle a remote notification from either the server or the operating system.
     * @param notification Multiplayer notification received.
     */
    public void handleRemoteNotification(Notification notification)
    {
        Map<String, Object> userInfo = notification.getUserData();
        // Notifications without an "invite" entry are ignored.
        if (userInfo.containsKey("invite"))
        {
            final MultiplayerInvitedToGameHandler handler = new MultiplayerInvitedToGameHandler(userInfo);
            handler.setCompletionHandler(new CompletionHandler()
            {
                @Override
                public void onCompleted()
                {
                    handlerCompleted(handler);
                }
            });

            if (notification.getName().equals("ExternalRemoteNotification"))
            {
                // External invitations skip the queue, the game-state check and the expiry check,
                // and are accepted without a prompt.
                currentHandler = handler;
                handler.acceptInvitation();
            }
            else
            {
                queuedInvitationHandlers.add(handler);
                handleNextInvitation();
            }
        }
    }

    private void handleNextInvitation()
    {
        // Only one invitation is handled at a time. Others wait in the list until the completion
        // handler clears the current one.
        if (currentHandler == null)
        {
            // Any pending join, table or game discards the whole queue, including the invitation
            // just added.
            if (multiplayerState.getAwaitingJoinTableUuid() != null || multiplayerState.getCurrentTable() != null ||
                multiplayerState.getGame() != null)
            {
                // We are already in a multiplayer game or waiting to join one.
                queuedInvitationHandlers.clear();
            }
            else
            {
                if (queuedInvitationHandlers.size() > 0)
                {
                    // The newest invitation is taken from the end of the list, so the most
                    // recently received one is prompted first.
                    currentHandler = queuedInvitationHandlers.get(queuedInvitationHandlers.size() - 1);
                    queuedInvitationHandlers.remove(queuedInvitationHandlers.size() - 1);
                    // With a timeout of 300, a 360000 ms old invitation is skipped. An invitation
                    // with no creation date counts as current, so it is never skipped.
                    int timeoutSeconds = appConfig.getInteger(MultiplayerInvitationTimeoutKey);
                    long millisecondsElapsed = System.currentTimeMillis() - currentHandler.getInvitationDate().getTime();

                    // Check the date of the invitation and only allow it if it not expired.
                    if (millisecondsElapsed < timeoutSeconds * 1000)
                    {
                        currentHandler.handleInvitation();
                    }
                    else
                    {
                        // An expired invitation goes through the normal completion path. That
                        // clears it and recurses to the next queued one. Each pass removes one
                        // entry, so the recursion ends when the list is empty.
                        handlerCompleted(currentHandler);
                    }
                }
            }
        }
    }

    private void handlerCompleted(MultiplayerInvitedToGameHandler handler)
    {
        // A mismatch is only logged. The current handler is cleared and the queue advances either
        // way.
        if (handler != currentHandler)
        {
            logger.error("Error handler mismatch");
        }

        currentHandler = null;
        handleNextInvitation();
    }

    public void setAppConfig(AppConfig appConfig) { this.appConfig = appConfig; }
    public void setNotificationCenter(NotificationCenter notificationCenter) { this.notificationCenter = notificationCenter; }
    public void setMultiplayerState(MultiplayerState multiplayerState) { this.multiplayerState = multiplayerState; }
}
