/*
 * Drives a single game invitation, parsed from a notification's user data, from prompt to finish.
 * The constructor reads the user, room and table ids from the nested "invite" map and registers
 * for connection and table-join notifications. handleInvitation asks the user with a confirm
 * dialog, while acceptInvitation skips the prompt. Accepting joins at once when already connected
 * to the room server; otherwise it starts a connection and waits up to 60 seconds for it. The
 * completion handler runs on decline, on a missing alert, on connect timeout, or when a join
 * notification names this invitation's table.
 */
package com.ixdaria.multiplayer.ui.invite;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a remote notification about a game invite and presents appropriate UI to the user.
 */
public class MultiplayerInvitedToGameHandler
{
    private final static Logger logger = LoggerFactory.getLogger("MultiplayerInvitedToGameHandler");

    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private MultiplayerController<?> multiplayerController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerConnectionController multiplayerConnectionController;
    /**
     * Kept whole so handleInvitation can later read "aps" and getInvitationDate can read the
     * creation date.
     */
    private Map<String, Object> userInfo;
    private int invitationUserId;
    private String invitationRoomUniqueId;
    private String invitationTableUuid;

    /**
     * True only between starting a connection and either connecting or timing out;
     * connectedToServer joins only while it is set, so a connection that arrives otherwise never
     * triggers a join.
     */
    private boolean waitingToConnect;
    /**
     * Main-looper Handler holding the pending 60-second timeout; null when no timeout is pending.
     */
    private Handler connectTimeoutTimer;
    /**
     * Set by the owner; when it is null, completion happens silently.
     */
    private CompletionHandler completionHandler;

    @SuppressWarnings("unchecked")
    public MultiplayerInvitedToGameHandler(Map<String, Object> userInfo)
    {
        super();

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        this.userInfo = userInfo;
        // The payload must hold a map under "invite"; a missing "uid" throws NullPointerException
        // on unboxing, while a missing "rid" or "tid" just leaves the field null.
        Map<String, Object> invite = (Map<String, Object>)userInfo.get("invite");
        invitationUserId = ((Number)invite.get("uid")).intValue();
        invitationRoomUniqueId = (String)invite.get("rid");
        invitationTableUuid = (String)invite.get("tid");

        // Success and failure both go to tableJoinAttemptCompleted, which tells them apart only by
        // the table uuid in the notification.
        notificationCenter.addObserver(this, "tableJoinAttemptCompleted", "MultiplayerCurrentTableUpdatedNotification");
        notificationCenter.addObserver(this, "tableJoinAttemptCompleted", "MultiplayerTableJoinFailedNotification");

        notificationCenter.addObserver(this, "connectedToServer", "ConnectedToServerNotification");
    }

    @SuppressWarnings("unchecked")
    public void handleInvitation()
    {
        Map<String, Object> aps = (Map<String, Object>)userInfo.get("aps");
        String alertMessage = aps == null ? null : (String)aps.get("alert");
        // Without an "aps" alert no dialog is shown and handling completes at once.
        if (alertMessage != null)
        {
            // For example, the alert "You are invited." becomes "You are invited. Would you like
            // to join?".
            String message = alertMessage + " Would you like to join?";
            // The Runnables run when the user taps: "Ignore" declines and completes, "Join" goes
            // down the same path as acceptInvitation.
            multiplayerUIDelegate.displayConfirmDialog("Game Invitation", message, "Ignore", new Runnable()
            {
                @Override
                public void run()
                {
                    declinedGameInvitation();
                }
            }, "Join", new Runnable()
            {
                @Override
                public void run()
                {
                    acceptInvitation();
                }
            });
        }
        else
        {
            logger.error("No base message for notification: {}", userInfo);
            handlingCompleted();
        }
    }

    /**
     * Public so a caller can accept without the dialog; it records the analytics event and then
     * connects or joins.
     */
    public void acceptInvitation()
    {
        analytics.trackEvent("Social/GameInvitations/InvitationAccepted", new HashMap<String, Object>());
        acceptedGameInvitation();
    }

    public void declinedGameInvitation()
    {
        analytics.trackEvent("Social/GameInvitations/InvitationDeclined", new HashMap<String, Object>());
        handlingCompleted();
    }

    private void handlingCompleted()
    {
        if (completionHandler != null)
        {
            completionHandler.onCompleted();
        }
    }

    private void acceptedGameInvitation()
    {
        if (!multiplayerConnectionController.isConnectedToRoomServer())
        {
            waitingToConnect = true;
            // Posting to the main looper makes the timeout run on the UI thread whatever thread
            // accepted the invitation.
            connectTimeoutTimer = new Handler(Looper.getMainLooper());
            connectTimeoutTimer.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    connectTimeout();
                }
            }, 60000);

            // When the connection succeeds, ConnectedToServerNotification reaches
            // connectedToServer, which cancels the timeout and joins.
            multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.GameInvite);
        }
        else
        {
            joinGame();
        }
    }


    /**
     * The timeout clears the waiting flag, so a later connection does not join. It then calls
     * the completion handler.
     */
    private void connectTimeout()
    {
        waitingToConnect = false;

        invalidateConnectTimeoutTimer();
        handlingCompleted();
    }

    private void invalidateConnectTimeoutTimer()
    {
        if (connectTimeoutTimer != null)
        {
            connectTimeoutTimer.removeCallbacksAndMessages(null);
            connectTimeoutTimer = null;
        }
    }

    public void connectedToServer(Notification notification)
    {
        // The timeout is cancelled on every connection notification, even when this handler was
        // not waiting.
        invalidateConnectTimeoutTimer();
        if (waitingToConnect)
        {
            waitingToConnect = false;
            joinGame();
        }
    }

    private void joinGame()
    {
        // The progress shown here is hidden in tableJoinAttemptCompleted.
        multiplayerUIDelegate.displayModalProgress("Joining Game");

        // The room is joined before the table the invitation names.
        multiplayerController.joinRoom(invitationRoomUniqueId);
        multiplayerController.joinTable(invitationTableUuid);
    }

    public void tableJoinAttemptCompleted(Notification notification)
    {
        // Progress is hidden on every table update or join failure, including ones for other
        // tables.
        multiplayerUIDelegate.hideModalProgress();

        String joinedTableUuid = (String)notification.getUserInfoKey("MultiplayerTableUuidUserInfoKey");
        // Handling completes only when both uuids are present and equal; any other notification
        // leaves the handler waiting.
        if (joinedTableUuid != null && invitationTableUuid != null && joinedTableUuid.equals(invitationTableUuid))
        {
            handlingCompleted();
        }
    }

    // The invitation date which is used to check if this was a recent push notification or a push
    // notification that has been sitting in queue for a long time.
    public Date getInvitationDate()
    {
        // A missing creation date counts as now, so the elapsed time is about zero and the
        // invitation is never treated as expired.
        Date date = (Date)userInfo.get("PushNotificationCreationDateKey");
        if (date == null)
        {
            date = new Date();
        }

        return date;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) { this.notificationCenter = notificationCenter; }
    public void setAnalytics(Analytics analytics) { this.analytics = analytics; }
    public void setMultiplayerController(MultiplayerController<?> multiplayerController) { this.multiplayerController = multiplayerController; }
    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) { this.multiplayerUIDelegate = multiplayerUIDelegate; }
    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) { this.multiplayerConnectionController = multiplayerConnectionController; }
    public void setCompletionHandler(CompletionHandler completionHandler) { this.completionHandler = completionHandler; }
}
