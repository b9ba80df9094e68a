/*
 * Fourteen achievement keys, stored as each Achievement's key, in three groups that
 * AchievementManager.setupAchievements files as Elite, Mastery and Extra.
 */
package com.ixdaria.achievements;

public class AchievementIds {
	/**
	 * Changing a value leaves any achievement already stored under the old key unused.
	 */
	public static final String Grandmaster = "grandmaster";
	public static final String Unstoppable = "unstoppable";
	public static final String Professional = "professional";
	public static final String Mountaineer = "mountaineer";

	public static final String Trickster = "trickster";
	public static final String Champion = "champion";
	public static final String WorldChampion = "worldchampion";
	public static final String Obsessed = "obsessed";
	public static final String Skilled = "skilled";

	public static final String WarmingUp = "warmingup";
	public static final String Connected = "connected";
	public static final String NightOwl = "nightowl";
	public static final String Socializer = "socializer";
	public static final String Dedicated = "dedicated";
}
