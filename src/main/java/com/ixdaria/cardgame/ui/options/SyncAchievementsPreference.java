/*
 * Shows whether achievements are synced to an account and offers a button that starts a login.
 * Every constructor runs initPreference, which asks DependencyInjector for the notification
 * center, account service and connection controller, labels the button and subscribes
 * accountLoginFinished to login notifications. addObserver runs right after the injection
 * requests, so it relies on notificationCenter already being set. Binding the row attaches the
 * click handler that starts a login-only connection. Both binding and the login notification
 * refresh the summary and button visibility through updateSyncAchievementsStatus.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

/**
 * Preference item whose sole purpose is to display information about syncing achievements
 * and also to offer users a way to manually sync
 */
public class SyncAchievementsPreference extends ButtonPreference {

    /**
     * Each field has a setter at the end of the class whose name matches the third argument passed
     * to requestInjection.
     */
    private NotificationCenter notificationCenter;
    private AccountService accountService;
    private MultiplayerConnectionController multiplayerConnectionController;

    public SyncAchievementsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference(context);
    }

    public SyncAchievementsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context);
    }

    public SyncAchievementsPreference(Context context) {
        super(context);
        initPreference(context);
    }

    private void initPreference(Context context) {
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        setButtonText("Sync Achievements");

        // The observer method is named by string, so renaming accountLoginFinished without
        // changing this argument would stop the login updates.
        notificationCenter.addObserver(this, "accountLoginFinished", "AccountLoginFinishedNotification", null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The listener goes on after super.onBindViewHolder, so it lands on the button of the row
        // being bound; each rebind replaces it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly);
            }
        });

        // Refreshing here lets a newly bound row show the current login state, because an earlier
        // refresh may have run while button was still null.
        updateSyncAchievementsStatus();
    }

    public void accountLoginFinished(Notification note) {
        updateSyncAchievementsStatus();
    }

    public void updateSyncAchievementsStatus() {
        // When logged in, the summary names the synced profile and the button is hidden. When
        // logged out, the summary asks for a login and the button is shown again.
        if (accountService.isLoggedIn()) {
            setSummary("Your achievements are being synced to other Android devices through your A-Star profile (" +
                    accountService.getCurrentUserDisplayName() + ").");
            // The summary is still updated when there is no bound button yet; only the visibility
            // change is skipped.
            if (button != null) {
                // INVISIBLE rather than GONE keeps the button's space, so the row keeps its size
                // when login state changes.
                button.setVisibility(View.INVISIBLE);
            }
        } else {
            setSummary("Log in to an A-Star Profile to sync your achievements with your other devices.");
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
