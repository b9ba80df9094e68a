/*
 * Runs every achievement's observer against incoming notifications and records the results. The
 * constructor builds one observer per achievement key, loads the database, creates any missing
 * achievement records and drops observers whose achievement is already finished, then subscribes
 * to the achievement notifications. Game and action notifications pass through
 * achievementsEarnedFromNotification, which starts a batch of result lists, and then
 * handleNotification, which lets each remaining observer update its achievement. It sorts the
 * changes into completed, tier-completed or updated, reports them to analytics, posts a progress
 * notification and saves once. Observers are removed as their achievements finish.
 */
package com.ixdaria.achievements;

import com.ixdaria.achievements.observer.AchievementObserver;
import com.ixdaria.achievements.observer.ChampionAchievementObserver;
import com.ixdaria.achievements.observer.ConnectedAchievementObserver;
import com.ixdaria.achievements.observer.DedicatedAchievementObserver;
import com.ixdaria.achievements.observer.GrandmasterAchievementObserver;
import com.ixdaria.achievements.observer.MountaineerAchievementObserver;
import com.ixdaria.achievements.observer.NightOwlAchievementObserver;
import com.ixdaria.achievements.observer.ObsessedAchievementObserver;
import com.ixdaria.achievements.observer.ProfessionalAchievementObserver;
import com.ixdaria.achievements.observer.SkilledAchievementObserver;
import com.ixdaria.achievements.observer.SocializerAchievementObserver;
import com.ixdaria.achievements.observer.TricksterAchievementObserver;
import com.ixdaria.achievements.observer.UnstoppableAchievementObserver;
import com.ixdaria.achievements.observer.WarmingUpAchievementObserver;
import com.ixdaria.achievements.observer.WorldChampionAchievementObserver;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.json.JsonObject;
import com.galroren.util.StreamUtil;
import com.galroren.util.TimeSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AchievementManager {
    private CardGame watchedGame;
    NotificationCenter notificationCenter;
    AchievementDatabase achievementDatabase;
    Map<String, AchievementObserver> achievementObserversByAchievementId;
    /**
     * Result lists for the notification being handled, replaced at the start of each
     * achievementsEarnedFromNotification call and read by handleNotification.
     */
    Map<String, Object> achievementsBatch;
    Analytics analytics;
    TimeSource timeSource;

    public AchievementManager() {
        // The calls below use the database and the notification center at once, so injection must
        // have filled these fields by the time requestInjection returns.
        DependencyInjector.registerObject(this, "AchievementManager");
        DependencyInjector.requestInjection(this, "AchievementDatabase", "achievementDatabase");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "TimeSource", "timeSource");

        achievementObserversByAchievementId = new HashMap<String, AchievementObserver>();

        // Observers come first, and setupAchievements runs before pruning, because pruning looks
        // up each observed key in the database and reads its completion, which needs a record for
        // every key.
        setupAchievementObservers();

        achievementDatabase.loadAchievements();

        setupAchievements();

        pruneCompletedAchievementsObservers();

        // Progress notifications go straight to handleNotification, so they add to the batch
        // already in progress rather than starting a new one.
        notificationCenter.addObserver(this, "handleNotification", "AchievementNotificationProgressUpdated");
        notificationCenter.addObserver(this, "achievementsEarnedFromNotification", "AchievementNotificationGenericAchievementAction");
        notificationCenter.addObserver(this, "achievementsEarnedFromNotification", "AchievementNotificationRefreshRequested");
        notificationCenter.addObserver(this, "achievementDatabaseWasMerged", "AchievementNotificationDatabaseMerged");
    }

    /**
     * Mastery achievements are worth up to 6 points each, scoring 1 for Bronze, 1+2=3 for Silver
     * and 1+2+3=6 for Gold; other types score 1 when progress reaches 1.0. For example, Mastery
     * achievements at Gold and Bronze give (6+1)/12 ≈ 0.58, and five Extra achievements with two
     * finished give 2/5 = 0.4.
     */
    public double calculateUserScoreForAchievementType(AchievementType achievementType) {
        double userScore = 0.0;
        double maxPoints = 0.0;

        Set<String> achievementIds = achievementDatabase.getAchievementIdsForType(achievementType);

        for (String achievementId : achievementIds) {
            Achievement achievement = achievementDatabase.getAchievementForId(achievementId);

            if (achievementType == AchievementType.Mastery) {
                maxPoints += 6;

                for (int i=1; i<=achievement.getLevel().ordinal(); i++) {
                    userScore += i;
                }
            } else {
                maxPoints += 1;

                userScore += achievement.getProgress() >= 1.0 ? 1.0 : 0.0;
            }
        }

        return userScore / maxPoints;
    }

    public void watchGame(CardGame cardGame) {
        if (watchedGame != null) {
            // Drops this manager's registrations for the previous game object before registering
            // for the new one.
            notificationCenter.removeObserver(this, null, watchedGame);
        }

        watchedGame = cardGame;

        notificationCenter.addObserver(this, "achievementsEarnedFromNotification", null, watchedGame);
    }

    public void achievementDatabaseWasMerged(Notification notification) {
        // A merge may bring in finished achievements, so their observers are dropped.
        pruneCompletedAchievementsObservers();
    }

    public Map<String, Object> achievementsEarnedFromNotification(Notification notification) {
        // Each call starts a new batch keyed by fixed names: the source notification, plus empty
        // completed, tier-completed and updated lists that handleNotification fills. The filled
        // batch is returned to the caller.
        achievementsBatch = new HashMap<String, Object>();
        achievementsBatch.put("UserInfoSourceNotificationKey", notification);
        achievementsBatch.put("UserInfoCompletedAchievementsArrayKey", new ArrayList<Achievement>());
        achievementsBatch.put("UserInfoCompletedTierAchievementsArrayKey", new ArrayList<Achievement>());
        achievementsBatch.put("UserInfoUpdatedAchievementsArrayKey", new ArrayList<Achievement>());

        handleNotification(notification);

        return achievementsBatch;
    }

    public boolean refreshAchievement(Achievement achievement) {
        AchievementObserver achievementObserver = achievementObserversByAchievementId.get(achievement.getKey());

        // Only an achievement that still has an observer and is not yet finished is rechecked,
        // using a synthetic refresh notification. The result says whether the observer changed it;
        // nothing is saved or posted here.
        if (achievementObserver != null && !achievement.isCompleted()) {
            Notification notification = new Notification();
            notification.setName("AchievementNotificationRefreshRequested");
            return achievementObserver.updateAchievement(achievement, notification);
        }

        return false;
    }

    public void handleNotification(Notification notification) {
        // Appends to the lists of the current batch, so achievementsEarnedFromNotification must
        // have started a batch first.
        List<Achievement> completedAchievements = (List)achievementsBatch.get("UserInfoCompletedAchievementsArrayKey");
        List<Achievement> completedTierAchievements = (List)achievementsBatch.get("UserInfoCompletedTierAchievementsArrayKey");
        List<Achievement> updatedAchievements = (List)achievementsBatch.get("UserInfoUpdatedAchievementsArrayKey");

        boolean shouldSave = false;
        boolean shouldPrune = false;

        // Loops over a copy of the keys, so changes to the observer map while this loop runs
        // cannot disturb the iteration.
        for (String achievementId : new HashSet<String>(achievementObserversByAchievementId.keySet())) {
            Achievement achievement =  achievementDatabase.getAchievementForId(achievementId);
            // The level before the observer runs, compared afterwards to detect a newly reached
            // tier.
            AchievementLevel level = achievement.getLevel();

            boolean updated = false;

            // A progress notification is not fed back to the observer of the achievement it
            // carries, so an achievement's own update cannot retrigger itself; other observers
            // still see it.
            if (notification.getName().equals("AchievementNotificationProgressUpdated") &&
                achievementId.equals(((Achievement)notification.getObject()).getKey()))
            {
                updated = false;
            } else {
                AchievementObserver observer = achievementObserversByAchievementId.get(achievementId);

                if (observer != null) {
                    updated = observer.updateAchievement(achievement, notification);
                }
            }

            if (updated) {
                shouldSave = true;

                Map<String, Object> userInfo = new HashMap<String, Object>();
                userInfo.put("UserInfoAchievementKey", achievement);

                // Progress of 1.0 or more counts as fully finished and takes precedence over a
                // tier rise: the progress text is cleared, the earned date is stamped and the
                // observer is pruned after the loop.
                if (achievement.getProgress() >= 1.0) {
                    completedAchievements.add(achievement);

                    userInfo.put("UserInfoCompletedKey", true);
                    achievement.setProgressText(null);
                    achievement.setDateEarned(new Date(timeSource.getCurrentTime()));

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("AchievementId", achievement.getKey());

                    analytics.cacheEvent("Achievements/v2/AchievementCompleted", data);

                    AppsFlyerAnalytics.trackEvent("af_achievement_unlocked", new HashMap<String, Object>() {{
                        put("af_achievement_id", achievement.getKey());
                    }});

                    shouldPrune = true;
                } else if (achievement.getLevel().ordinal() > level.ordinal()) {
                    completedTierAchievements.add(achievement);

                    userInfo.put("UserInfoCompletedTierKey", true);
                    achievement.setDateEarned(new Date(timeSource.getCurrentTime()));

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("AchievementId", achievement.getKey());
                    data.put("Tier", achievement.getLevel());

                    analytics.cacheEvent("Achievements/v2/AchievementTierCompleted", data);

                    AppsFlyerAnalytics.trackEvent("af_achievement_unlocked", new HashMap<String, Object>() {{
                        put("af_achievement_id", achievement.getKey());
                    }});
                } else {
                    updatedAchievements.add(achievement);
                }

                // Stored without saving; one save after the loop covers every change in this pass.
                achievementDatabase.updateAchievement(achievement, false);

                // The userInfo flags tell listeners whether this change finished the achievement
                // or a tier.
                notificationCenter.postNotification("AchievementNotificationProgressUpdated", achievement, userInfo);
            }
        }

        if (shouldSave) {
            achievementDatabase.save();
        }

        if (shouldPrune) {
            // Pruning waits until the loop ends, and runs only when something was finished in this
            // pass.
            pruneCompletedAchievementsObservers();
        }
    }

    public void pruneCompletedAchievementsObservers() {
        // Keys are gathered first and removed afterwards, since removing from a HashMap while
        // looping over its key set would fail.
        List<String> completedAchievementIds = new ArrayList<String>();

        for (String achievementId : achievementObserversByAchievementId.keySet()) {
            Achievement achievement =  achievementDatabase.getAchievementForId(achievementId);

            if (achievement.isCompleted()) {
                completedAchievementIds.add(achievementId);
            }
        }

        for (String achievementId : completedAchievementIds) {
            achievementObserversByAchievementId.remove(achievementId);
        }
    }

	/**
	 * Ensures a record exists for each of the fourteen keys, filed under its type; records already
	 * loaded keep their stored state.
	 */
	public void setupAchievements() {
        setupSingleAchievement(AchievementIds.Grandmaster, AchievementType.Elite);
        setupSingleAchievement(AchievementIds.Unstoppable, AchievementType.Elite);
        setupSingleAchievement(AchievementIds.Professional, AchievementType.Elite);
        setupSingleAchievement(AchievementIds.Mountaineer, AchievementType.Elite);
        
        setupSingleAchievement(AchievementIds.Trickster, AchievementType.Mastery);
        setupSingleAchievement(AchievementIds.Champion, AchievementType.Mastery);
        setupSingleAchievement(AchievementIds.WorldChampion, AchievementType.Mastery);
        setupSingleAchievement(AchievementIds.Obsessed, AchievementType.Mastery);
        setupSingleAchievement(AchievementIds.Skilled, AchievementType.Mastery);
        
        setupSingleAchievement(AchievementIds.WarmingUp, AchievementType.Extra);
        setupSingleAchievement(AchievementIds.Connected, AchievementType.Extra);
        setupSingleAchievement(AchievementIds.NightOwl, AchievementType.Extra);
        setupSingleAchievement(AchievementIds.Socializer, AchievementType.Extra);
        setupSingleAchievement(AchievementIds.Dedicated, AchievementType.Extra);
	}

    protected void setupSingleAchievement(String achievementId, AchievementType achievementType) {
        Achievement achievement = achievementDatabase.getAchievementForId(achievementId);

        // Only missing achievements are created, as Unearned with progress 0, and each is saved at
        // once.
        if (achievement == null) {
            achievement = new Achievement();
            achievement.setKey(achievementId);
            achievement.setType(achievementType);
            achievement.setLevel(AchievementLevel.Unearned);
            achievement.setProgress(0.0);

            achievementDatabase.updateAchievement(achievement);
        }

        // Screenshot data applies only when both the DEBUG and SCREENSHOTS system properties are
        // "true". The bundled JSON resource is keyed by app group name and then by achievement
        // key, and may override progress and level.
        if ("true".equals(System.getProperty("DEBUG")) && "true".equals(System.getProperty("SCREENSHOTS"))) {
            String jsonString = StreamUtil.convertStreamToString(AchievementManager.class.getResourceAsStream("AchievementScreenshotData.json"), "UTF-8");
            JsonObject jsonObject = new JsonObject(jsonString);

            if (jsonObject.has(AndroidUtils.getAppGroupName())) {
                JsonObject appJsonObject = jsonObject.getJsonObject(AndroidUtils.getAppGroupName());

                if (appJsonObject.has(achievementId)) {
                    JsonObject data = appJsonObject.getJsonObject(achievementId);

                    if (data.has("progress")) {
                        achievement.setProgress(data.getDouble("progress"));
                    }

                    if (data.has("level")) {
                        int levelValue = data.getInt("level");
                        // The level number indexes the enum values, so it must be 0 to 3.
                        achievement.setLevel(AchievementLevel.values()[levelValue]);
                    }

                    achievementDatabase.updateAchievement(achievement);
                }
            }
        }
    }

	/**
	 * Registering replaces any observer already held for a key, so calling this again restores
	 * observers that were pruned.
	 */
	public void setupAchievementObservers() {
		setupSingleAchievementObserver(new GrandmasterAchievementObserver(), AchievementIds.Grandmaster);
		setupSingleAchievementObserver(new ProfessionalAchievementObserver(), AchievementIds.Professional);
		setupSingleAchievementObserver(new MountaineerAchievementObserver(), AchievementIds.Mountaineer);
		setupSingleAchievementObserver(new UnstoppableAchievementObserver(), AchievementIds.Unstoppable);

		setupSingleAchievementObserver(new TricksterAchievementObserver(), AchievementIds.Trickster);
		setupSingleAchievementObserver(new ChampionAchievementObserver(), AchievementIds.Champion);
		setupSingleAchievementObserver(new WorldChampionAchievementObserver(), AchievementIds.WorldChampion);
		setupSingleAchievementObserver(new ObsessedAchievementObserver(), AchievementIds.Obsessed);
		setupSingleAchievementObserver(new SkilledAchievementObserver(), AchievementIds.Skilled);

		setupSingleAchievementObserver(new WarmingUpAchievementObserver(), AchievementIds.WarmingUp);
		setupSingleAchievementObserver(new DedicatedAchievementObserver(), AchievementIds.Dedicated);
		setupSingleAchievementObserver(new ConnectedAchievementObserver(), AchievementIds.Connected);
		setupSingleAchievementObserver(new NightOwlAchievementObserver(), AchievementIds.NightOwl);
		setupSingleAchievementObserver(new SocializerAchievementObserver(), AchievementIds.Socializer);
	}
	
	public void setupSingleAchievementObserver(AchievementObserver achievementObserver, String achievementId) {
		achievementObserversByAchievementId.put(achievementId, achievementObserver);
	}
	
	/**
	 * Clears stored and persisted data, recreates the fourteen records as Unearned and restores
	 * every observer, including pruned ones.
	 */
	public void resetAllAchievements() {
		achievementDatabase.reset();
		
		setupAchievements();
		
		setupAchievementObservers();
	}
	
	public void setAchievementDatabase(AchievementDatabase achievementDatabase) {
		this.achievementDatabase = achievementDatabase;
	}
	
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }
}
