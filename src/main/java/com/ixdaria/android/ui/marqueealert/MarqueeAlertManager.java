/*
 * Queues marquee alerts so that one shows on the main activity at a time. Each alert's completion
 * callback drops it from the active list and shows the next pending one in arrival order.
 * setMainActivity subscribes to the main activity's pause and resume notifications, which switch
 * paused. Pausing ends active alerts and drops queued ones, and while paused showMessage only
 * plays the sound.
 */
package com.ixdaria.android.ui.marqueealert;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class MarqueeAlertManager {

    NotificationCenter notificationCenter;
    AstarActivity mainActivity;
    boolean paused = false;

    /**
     * Pending holds alerts not yet shown, in arrival order; active holds shown alerts whose
     * callback hasn't run yet.
     */
    List<MarqueeAlertFragment>  pendingMessageFragments;
    List<MarqueeAlertFragment>  activeMessageFragments;

    public MarqueeAlertManager() {
        DependencyInjector.registerObject(this, "MarqueeAlertManager");

        pendingMessageFragments = new ArrayList<>();
        activeMessageFragments = new ArrayList<>();

        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
    }

    public void showMessage(CharSequence message, Sound sound) {

        // While paused, only play the sound and show no alert.
        if (paused) {
            if (sound != null) {
                sound.play();
            }
            return;
        }

        final MarqueeAlertFragment frag = new MarqueeAlertFragment();

        frag.setMessage(message);
        frag.setSound(sound);

        frag.setCallback(new CompletionHandler() {
            @Override
            public void onCompleted() {

                // Remove and show next alert fragment
                activeMessageFragments.remove(frag);
                showNextAlert();
            }
        });

        pendingMessageFragments.add(frag);

        // If there was no active alert fragment, immediately show.
        if (activeMessageFragments.size() == 0) {
            // Otherwise the new alert waits until the active one's callback calls showNextAlert.
            showNextAlert();
        }
    }

    protected void showNextAlert() {

        if (pendingMessageFragments.size() > 0 && !paused) {

            final MarqueeAlertFragment nextFrag = pendingMessageFragments.remove(0);

            activeMessageFragments.add(nextFrag);

            // fromActivity is set at show time, so the alert uses whatever main activity is
            // current then.
            nextFrag.setFromActivity(mainActivity);
            nextFrag.showMarqueeAlert();
        }
    }

    public void mainActivityDidPause(Notification notification) {
        paused = true;

        // Terminate active fragments and drop pending ones.
        for (MarqueeAlertFragment frag : new ArrayList<>(activeMessageFragments)) {
            frag.terminate();
        }
        activeMessageFragments.clear();
        pendingMessageFragments.clear();

    }

    public void mainActivityDidResume(Notification notification) {
        paused = false;

        // Post to the main looper and show the next alert if none is active.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Runs on a later main-loop turn and checks paused again, in case the activity paused
        // before then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!paused) {

                    if (activeMessageFragments.size() == 0) {
                        showNextAlert();
                    }
                }
            }
        }, 0L);
    }

    /**
     * Moves the pause and resume subscriptions from the old activity to the new one; the observer
     * names given are the handler method names in this class. notificationCenter must be set
     * before a non-null activity is passed.
     */
    public void setMainActivity(AstarActivity mainActivity) {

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
}
