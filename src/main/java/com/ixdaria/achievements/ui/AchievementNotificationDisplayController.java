/*
 * Turns a batch of achievements into reveal messages, one per achievement, each carrying the
 * delegate's title and a square image view built on the main activity's context. The controller
 * registers itself with the injector under its own name and requests the reveal manager, the
 * delegate and the main activity. The Finishable returned by each showMessage call is added to one
 * FinishableSet that goes back to the caller; an empty list gives an empty set.
 */
package com.ixdaria.achievements.ui;

import android.view.View;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.R;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealMessageOptions;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

public class AchievementNotificationDisplayController {

    public AchievementNotificationDisplayController() {
        DependencyInjector.registerObject(this, "AchievementNotificationDisplayController");
        DependencyInjector.requestInjection(this, "RevealMessageManager", "revealMessageManager");
        DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        // One sound instance is built here and passed with every message.
        achievementNotificationSound = new Sound(R.raw.achievement);
    }

    public Finishable displayNotificationsForAchievements(List<Achievement> achievements) {
        FinishableSet finishables = new FinishableSet();
        finishables.setName("AchievementNotificationDisplayController.displayNotificationsForAchievements");
        for (Achievement achievement : achievements) {
            String message = achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey());
            View contentView = achievementDisplayDelegate.createAchievementImageView(achievement, mainActivity, null, true);

            RevealMessageOptions options = new RevealMessageOptions();
            // Width is requested from the delegate per achievement, using its type and level.
            options.setCustomViewWidth(achievementDisplayDelegate.imageWidthForNotification(achievement.getType(), achievement.getLevel()));
            options.setAnimationLength(1000);
            options.setLingerTime(1500);
            options.setMessageYCenterPositionRelative(0.7f);
            options.setCustomSound(achievementNotificationSound);

            // No listener is passed; completion is tracked only through the returned Finishable.
            Finishable finished = revealMessageManager.showMessage(message, contentView, options, null);
            finishables.add(finished);
        }

        return finishables;
    }

    public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
        this.achievementDisplayDelegate = achievementDisplayDelegate;
    }

    public void setRevealMessageManager(RevealMessageManager revealMessageManager) {
        this.revealMessageManager = revealMessageManager;
    }

    public void setMainActivity(AstarActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    RevealMessageManager revealMessageManager;
    AchievementDisplayDelegate achievementDisplayDelegate;
    AstarActivity mainActivity;
    Sound achievementNotificationSound;

}
