package com.ixdaria.cardgame.ui.reveal;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of pending reveal messages. Allows reveal messages to be displayed contiguously
 * without two being on the screen at once.
 */
public class RevealMessageManager {

    /**
     * Pending is first-in, first-out. Active holds the shown fragment until its onFinished
     * callback removes it.
     */
    List<RevealMessageFragment> pendingMessageFragments;
    List<RevealMessageFragment> activeMessageFragments;
    NotificationCenter notificationCenter;
    AstarActivity mainActivity;
    boolean paused;

    public RevealMessageManager() {
        // Registered so other objects can receive this manager by injection.
        DependencyInjector.registerObject(this, "RevealMessageManager");

        pendingMessageFragments = new ArrayList<RevealMessageFragment>();
        activeMessageFragments = new ArrayList<RevealMessageFragment>();

        paused = false;

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
    }

    /**
     * Show the specified text with the specified options, as some point.
     *
     * @param message - main text to show
     * @param customView - additional optional custom view to show
     * @param options - text show options
     * @param callback - optional callback for presentation and completion
     * @return a Finishable that will give you a callback when the reveal is complete (even if it happens much later)
     */
    public Finishable showMessage(String message, View customView, RevealMessageOptions options, RevealMessageCallback callback) {
        RevealMessageFragment fragment = new RevealMessageFragment();
        fragment.setOptions(options);
        fragment.setMessage(message);
        fragment.setCustomView(customView);
        RevealMessageManagerCallback managerCallback = new RevealMessageManagerCallback();
        managerCallback.setNestedCallback(callback);
        // The wrapper updates the queue on completion and forwards both events to the caller's
        // optional callback.
        fragment.setCallback(managerCallback);

        pendingMessageFragments.add(fragment);
        // If a message is already active, this one waits; the active message's onFinished reveals
        // it.
        if (activeMessageFragments.size() == 0) {
            // If no message is showing right now, go ahead and show this one
            revealNextMessage();
        }

        return fragment.getFinishable();
    }

    /**
     * Show the next fragment in the queue
     */
    protected void revealNextMessage() {
        // While paused, messages stay queued. mainActivityDidResume starts them again.
        if (pendingMessageFragments.size() > 0 && !paused) {
            RevealMessageFragment fragment = pendingMessageFragments.remove(0);
            activeMessageFragments.add(fragment);

            fragment.setFromActivity(mainActivity);
            fragment.showRevealMessage();
        }
    }

    /**
     * Handler for main activity pause
     *
     * @param note unused notification object
     */
    public void mainActivityDidPause(Notification note) {
        // Set before terminating, so the revealNextMessage call from each onFinished does nothing
        // while paused.
        paused = true;

        // Terminate any active messages; iterate a copy since finishing removes them from the list
        for (RevealMessageFragment fragment : new ArrayList<RevealMessageFragment>(activeMessageFragments)) {
            fragment.terminate();
        }
    }

    /**
     * Handler for main activity resume. Reveals the next pending message if none is active
     *
     * @param note unused notification object
     */
    public void mainActivityDidResume(Notification note) {
        paused = false;

        // Defer to the next main loop pass so transitions can settle
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs after the current main-thread message even with zero delay. paused and active are
        // checked again because a pause can arrive in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && activeMessageFragments.size() == 0) {
                    revealNextMessage();
                }
            }
        }, 0);
    }

    public void setMainActivity(AstarActivity mainActivity) {
        // Observers on the old activity are removed first, so its pause and resume events no
        // longer reach this manager.
        if (this.mainActivity != null) {
            notificationCenter.removeObserver(this, "ActivityDidPauseNotification", this.mainActivity);
            notificationCenter.removeObserver(this, "ActivityDidResumeNotification", this.mainActivity);
        }

        this.mainActivity = mainActivity;

        if (mainActivity != null) {
            notificationCenter.addObserver(this, "mainActivityDidPause", "ActivityDidPauseNotification", mainActivity);
            notificationCenter.addObserver(this, "mainActivityDidResume", "ActivityDidResumeNotification", this.mainActivity);
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    protected class RevealMessageManagerCallback implements RevealMessageCallback {

        RevealMessageCallback nestedCallback;

        @Override
        public void onPresented(RevealMessageFragment fragment) {
            if (nestedCallback != null) {
                nestedCallback.onPresented(fragment);
            }
        }

        @Override
        public void onFinished(RevealMessageFragment fragment) {
            // Removed before the nested callback runs, so it already sees no active message.
            activeMessageFragments.remove(fragment);
            if (nestedCallback != null) {
                nestedCallback.onFinished(fragment);
            }

            revealNextMessage();
        }

        public void setNestedCallback(RevealMessageCallback nestedCallback) {
            this.nestedCallback = nestedCallback;
        }
    }
}
