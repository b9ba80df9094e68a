/*
 * Keeps the in-memory achievement data and mirrors it to every registered persister.
 * loadAchievements asks each persister to read its copy, and each persister is set up to report
 * back through didFetchAchievementData, which merges what it found into the current data. Updates
 * go to memory first and are written out by save, which hands the whole data object to each
 * persister in registration order; reset empties memory and each persister.
 */
package com.ixdaria.achievements;

import com.ixdaria.achievements.persistence.AchievementPersister;
import com.ixdaria.achievements.persistence.AchievementPersisterDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AchievementDatabase implements AchievementPersisterDelegate {
    private static final Logger logger = LoggerFactory.getLogger("AchievementDatabase");

    private AchievementData achievementData;
    private List<AchievementPersister> achievementPersisters;
    private AchievementMerger achievementMerger;
    private NotificationCenter notificationCenter;

    public static AchievementDatabase create() {
        return new AchievementDatabase();
    }

    public AchievementDatabase() {
        // The merger and the notification center are supplied by injection, or by the setters
        // below.
        DependencyInjector.requestInjection(this, "AchievementMerger", "achievementMerger");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        this.achievementData = new AchievementData();
        this.achievementPersisters = new ArrayList<AchievementPersister>();
    }

    public void addAchievementPersister(AchievementPersister achievementPersister) {
        achievementPersisters.add(achievementPersister);

        // Makes this database the persister's delegate, which is how fetched data reaches
        // didFetchAchievementData.
        achievementPersister.setDelegate(this);
    }

    public void loadAchievements() {
        for (AchievementPersister achievementPersister : achievementPersisters) {
            achievementPersister.readAchievementDataAndNotifyDelegate();
        }
    }

    public Set<String> getAchievementIdsForType(AchievementType achievementType) {
        // Null for a type that has never had an achievement added.
        return achievementData.getAchievementIdsByType().get(achievementType);
    }

    public Achievement getAchievementForId(String achievementId) {
        return achievementData.getAchievementsById().get(achievementId);
    }

    public void updateAchievement(Achievement achievement) {
        updateAchievement(achievement, true);
    }

    /**
     * Replaces any achievement stored under the same key and files the key under its type,
     * creating that type's set on first use; because it is a set, a repeated key is harmless. With
     * shouldSave false, the caller must call save later.
     */
    protected void updateAchievement(Achievement achievement, boolean shouldSave) {
        achievementData.getAchievementsById().put(achievement.getKey(), achievement);

        Map<AchievementType, Set<String>> achievementIdsByType = achievementData.getAchievementIdsByType();

        if (achievementIdsByType.get(achievement.getType()) == null) {
            achievementIdsByType.put(achievement.getType(), new HashSet<String>());
        }

        achievementIdsByType.get(achievement.getType()).add(achievement.getKey());

        if (shouldSave) {
            save();
        }
    }

    public void save() {
        for (AchievementPersister achievementPersister : achievementPersisters) {
            achievementPersister.persistAchievementData(achievementData);
        }
    }

    public void reset() {
        // Memory is replaced before the persisters reset, so later reads see no achievements until
        // new ones are added.
        this.achievementData = new AchievementData();

        for (AchievementPersister achievementPersister : achievementPersisters) {
            achievementPersister.resetAchievementData();
        }
    }

    public void didFetchAchievementData(AchievementPersister achievementPersister, AchievementData achievementData) {
        logger.debug("didFetchAchievementData from: {}\ndata: {}", achievementPersister.getClass().getSimpleName(), achievementData);

        // Each fetched achievement either goes through the merger against the one already held,
        // where a true result marks a change, or is added unsaved when none is held. One save and
        // one AchievementNotificationDatabaseMerged post follow only if something changed, so a
        // fetch that matches memory writes nothing.
        boolean mergedAnyAchievements = false;
        for (Achievement achievement : achievementData.getAchievementsById().values()) {
            Achievement oldAchievement = getAchievementForId(achievement.getKey());
            if (oldAchievement != null) {
                if (achievementMerger.mergeAchievements(achievement, oldAchievement)) {
                    mergedAnyAchievements = true;
                }
            } else {
                updateAchievement(achievement, false);
                mergedAnyAchievements = true;
            }
        }

        if (mergedAnyAchievements) {
            save();

            notificationCenter.postNotification("AchievementNotificationDatabaseMerged", this, null);
        }
    }

    public void setAchievementMerger(AchievementMerger achievementMerger) {
        this.achievementMerger = achievementMerger;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
}
