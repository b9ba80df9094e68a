/*
 * Builds the achievement subsystem's shared objects. The merger registers itself with the
 * DependencyInjector inside its constructor, so constructing it and dropping the reference is
 * enough.
 */
package com.ixdaria.achievements;

import com.ixdaria.achievements.persistence.AccountServiceAchievementPersister;
import com.ixdaria.achievements.persistence.LocalAchievementPersister;
import com.ixdaria.achievements.ui.AchievementNotificationDisplayController;
import com.ixdaria.dependencies.DependencyInjector;

public class AchievementObjectFactory {
	public static void createObjects() {
		new AchievementMerger();
		
		AchievementDatabase db = AchievementDatabase.create();
		
		// The database is registered before its persisters are attached.
		DependencyInjector.registerObject(db, "AchievementDatabase");
		
		db.addAchievementPersister(new LocalAchievementPersister());
		db.addAchievementPersister(new AccountServiceAchievementPersister());
		
		new AchievementNotificationDisplayController();
	}
}
