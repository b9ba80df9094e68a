/*
 * Handles the end of a Hearts hand. If a player shot the moon, it queues a revealed message with a
 * moon image. Two seconds later, on the main looper, it resets the per-hand scores; that reset
 * runs apart from the returned Finishable. shouldCleanupHandBase lets the base cleanup run only
 * for hands with no completed tricks, and cleanup then asks the lifecycle manager to show scores.
 * The reveal message manager is injected by name through its setter after construction.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import android.content.Context;
import android.widget.ImageView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.notifications.handlers.HandDidEndNotificationHandler;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealMessageOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.R;
import com.ixdaria.notification.Notification;

import org.apache.commons.lang3.StringUtils;

public class HeartsHandDidEndNotificationHandler extends HandDidEndNotificationHandler<HeartsGame> {

    private RevealMessageManager revealMessageManager;

    public HeartsHandDidEndNotificationHandler() {
        DependencyInjector.requestInjection(this, "RevealMessageManager", "revealMessageManager");
    }

    @Override
    public Finishable performAppSpecificActions(Notification notification) {
        final FinishableSet finishables = new FinishableSet();
        finishables.setName("HeartsHandDidEndNotificationHandler.performAppSpecificActions");

        // The hand comes from the notification's user info, and the cast assumes the sender stored
        // a HeartsHand under that key.
        HeartsHand hand = (HeartsHand)notification.getUserInfoKey(CardGameNotifications.UserInfoHandKey);

        if (hand.didShootMoon()) {
            finishables.add(showMoonShotNotice(hand));
        }

        // The reset is scheduled on a timer instead of being added to finishables, so the returned
        // Finishable can complete before or after the scores are reset.
        AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
            @Override
            public void run() {
                HeartsHandDidEndNotificationHandler.this.scoreDisplayController.resetHandScores(HeartsHandDidEndNotificationHandler.this.game);
            }
        }, 2.0f);

        return finishables;
    }

    @Override
    public boolean shouldCleanupHandBase(CardGameHand hand) {
        // Only hands without any completed tricks use the base cleanup.
        return ((HeartsHand)hand).getCompletedTricks().size() == 0;
    }

    private Finishable showMoonShotNotice(HeartsHand hand) {
        final FinishableSet finishables = new FinishableSet();
        finishables.setName("HeartsHandDidEndNotificationHandler.showMoonShotNotice");

        Player moonShotPlayer = hand.moonShootPlayer();
        // Names longer than 20 characters are cut by StringUtils.abbreviate to 17 characters plus
        // "..."; the local player always appears as "You", giving "You shot the moon!".
        String message = String.format("%s shot the moon!", StringUtils.abbreviate(moonShotPlayer.equals(this.localPlayer) ? "You" : moonShotPlayer.getName(), 20));

        // The activity is fetched by global id on every call and cast to Context so it can build
        // the ImageView.
        final Context activity = (Context)DependencyInjector.getObjectWithGlobalId("MainActivity");
        final ImageView view = new ImageView(activity);
        view.setImageResource(R.drawable.moon);
        view.setMinimumHeight(100);

        final RevealMessageOptions options = new RevealMessageOptions();
        options.setCustomViewWidth(220);
        options.setAnimationLength(1000L);
        options.setLingerTime(1500L);
        options.setMessageYCenterPositionRelative(0.7f);

        finishables.add(this.revealMessageManager.showMessage(message, view, options, null));

        return finishables;
    }

    @Override
    public void cleanup() {
        super.cleanup();

        this.cardGameLifecycleManager.showScores(true);
    }

    public void setRevealMessageManager(RevealMessageManager revealMessageManager) {
        this.revealMessageManager = revealMessageManager;
    }
}
