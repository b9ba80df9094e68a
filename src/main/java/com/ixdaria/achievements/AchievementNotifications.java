/*
 * String constants for notification names and for keys into a notification's userInfo map. Each
 * constant's value is the same as its field name, so matching on the constant and matching on that
 * literal string give the same result.
 */
package com.ixdaria.achievements;

public class AchievementNotifications {
	
	/**
	 * MountaineerAchievementObserver matches this name to recompute its Mastery score.
	 */
	public static final String AchievementNotificationProgressUpdated = "AchievementNotificationProgressUpdated";
	
	public static final String AchievementNotificationGenericAchievementAction = "AchievementNotificationGenericAchievementAction";
	
	public static final String AchievementNotificationRefreshRequested = "AchievementNotificationRefreshRequested";
	
	public static final String AchievementNotificationDatabaseMerged = "AchievementNotificationDatabaseMerged";
	
	// Keys for userInfo
	public static final String UserInfoAchievementKey = "UserInfoAchievementKey";
	public static final String UserInfoUpdatedAchievementsArrayKey = "UserInfoUpdatedAchievementsArrayKey";
	public static final String UserInfoCompletedAchievementsArrayKey = "UserInfoCompletedAchievementsArrayKey";
	public static final String UserInfoCompletedTierKey = "UserInfoCompletedTierKey";
	public static final String UserInfoSourceNotificationKey = "UserInfoSourceNotificationKey";
	public static final String UserInfoCompletedTierAchievementsArrayKey = "UserInfoCompletedTierAchievementsArrayKey";
}
