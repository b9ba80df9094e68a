/*
 * Builds an AchievementDatabase whose local achievements are given levels and progress, hands it a
 * persister that returns fetched copies, loads, and checks which copy of each achievement survives
 * and what is saved back. The collaborators are registered with DependencyInjector before the
 * database and AchievementManager are built, and tearDown resets the injector so these
 * registrations do not reach other tests. The three achievements cover one case each: a higher
 * level, more progress on the same level, and a tie.
 */
package com.ixdaria.achievements;

import static org.junit.Assert.assertEquals;

import com.ixdaria.achievements.persistence.AchievementPersister;
import com.ixdaria.achievements.persistence.AchievementPersisterDelegate;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.SequentialNotifyingNotificationCenter;
import com.galroren.util.TimeSource;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Achievements fetched by a persister are merged into the database's own: the higher level wins,
 * then the higher progress, and a tie keeps the local one.
 */
public class AchievementMergerTest {
	@After
	public void tearDown() {
		DependencyInjector.reset();
	}

	@Test
	public void theFurtherAlongAchievementIsKept() {
		// Every time the code under test reads is fixed at 0.
		DependencyInjector.registerObject((TimeSource) () -> 0L, "TimeSource");
		DependencyInjector.registerObject(new NoAnalytics(), "Analytics");
		// The constructor registers the center with DependencyInjector as "NotificationCenter", so
		// the instance needs no variable.
		new SequentialNotifyingNotificationCenter();
		new AchievementMerger();
		AchievementDatabase database = AchievementDatabase.create();
		// Registered before AchievementManager is constructed.
		DependencyInjector.registerObject(database, "AchievementDatabase");
		new AchievementManager();

		set(database.getAchievementForId("champion"), AchievementLevel.Silver, 0.2);
		set(database.getAchievementForId("trickster"), AchievementLevel.Bronze, 0.5);
		set(database.getAchievementForId("skilled"), AchievementLevel.Bronze, 0.4);

		AchievementData fetched = new AchievementData();
		// Fetched champion is Bronze 0.9 against local Silver 0.2: the level decides, so local
		// Silver 0.2 must remain.
		fetched.getAchievementsById().put("champion", achievement("champion", AchievementLevel.Bronze, 0.9));
		// Both copies are Bronze; the fetched 0.7 beats the local 0.5, and its TricksTaken of 170
		// should come with it.
		Achievement trickster = achievement("trickster", AchievementLevel.Bronze, 0.7);
		trickster.getUserData().put("TricksTaken", 170L);
		fetched.getAchievementsById().put("trickster", trickster);
		Achievement skilled = achievement("skilled", AchievementLevel.Bronze, 0.4);
		// Both copies are Bronze 0.4; the "fetched" progress text marks which copy survived, since
		// the local one has none.
		skilled.setProgressText("fetched");
		fetched.getAchievementsById().put("skilled", skilled);

		RemotePersister remote = new RemotePersister(fetched);
		// Added before loadAchievements so that its fetch is part of the load.
		database.addAchievementPersister(remote);
		database.loadAchievements();

		// A higher level beats more progress.
		assertEquals(AchievementLevel.Silver, database.getAchievementForId("champion").getLevel());
		// A delta of 0.0 demands exact equality, which holds because the values are copied, not
		// computed.
		assertEquals(0.2, database.getAchievementForId("champion").getProgress(), 0.0);
		// On the same level, more progress wins, with its user data.
		assertEquals(0.7, database.getAchievementForId("trickster").getProgress(), 0.0);
		// 170L boxes to a Long; a stored Integer 170 would not be equal.
		assertEquals(170L, database.getAchievementForId("trickster").getUserData().get("TricksTaken"));
		// A tie keeps the local one.
		assertEquals(null, database.getAchievementForId("skilled").getProgressText());
		// The merged data is saved back to the persister it came from.
		assertEquals(0.7, remote.saved.getAchievementsById().get("trickster").getProgress(), 0.0);
	}

	private static void set(Achievement achievement, AchievementLevel level, double progress) {
		achievement.setLevel(level);
		achievement.setProgress(progress);
	}

	private static Achievement achievement(String key, AchievementLevel level, double progress) {
		Achievement achievement = new Achievement();
		achievement.setKey(key);
		achievement.setType(AchievementType.Mastery);
		set(achievement, level, progress);
		return achievement;
	}

	/** Delivers the given data as if read from the account server, and keeps what is saved. */
	private static class RemotePersister implements AchievementPersister {
		final AchievementData data;
		AchievementPersisterDelegate delegate;
		AchievementData saved;

		RemotePersister(AchievementData data) {
			this.data = data;
		}

		public void readAchievementDataAndNotifyDelegate() {
			delegate.didFetchAchievementData(this, data);
		}

		public void persistAchievementData(AchievementData data) {
			// Only the last saved data is kept.
			saved = data;
		}

		public void resetAchievementData() {}

		public void setDelegate(AchievementPersisterDelegate delegate) {
			this.delegate = delegate;
		}
	}

	/**
	 * Every method does nothing, so tracking calls have no effect.
	 */
	private static class NoAnalytics implements Analytics {
		public void trackEvent(String name, Map<String, Object> params) {}
		public void cacheEvent(String name, Map<String, Object> params) {}
		public void trackError(String errorId, Map<String, Object> details) {}
		public void trackError(String errorId) {}
		public void setUserProperty(String name, String value) {}
	}
}
