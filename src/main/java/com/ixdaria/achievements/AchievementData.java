/*
 * Stores achievements by key plus an index of keys by AchievementType, and converts that index to
 * a coder-friendly form and back. Encoding turns each type into its int value and each key set
 * into a list; decoding maps the ints back to types and the lists back to sets.
 */
package com.ixdaria.achievements;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementData implements Codable {
	/**
	 * Key to achievement; AchievementDatabase changes this map in place through the getter.
	 */
	Map<String, Achievement> achievementsById;
	/**
	 * Index of keys per type, kept in step with achievementsById by
	 * AchievementDatabase.updateAchievement.
	 */
	Map<AchievementType, Set<String>> achievementIdsByType;
	
	public AchievementData() {
		achievementsById = new HashMap<String, Achievement>();
		achievementIdsByType = new HashMap<AchievementType, Set<String>>();
	}
	
	public void encodeWithCoder(Coder encoder) {
        Map<Integer, Collection<String>> encodableAchievementIdsByType = new HashMap<Integer, Collection<String>>();

        for (Map.Entry<AchievementType, Set<String>> entry : achievementIdsByType.entrySet()) {
            encodableAchievementIdsByType.put(entry.getKey().intValue(), new ArrayList<String>(entry.getValue()));
        }

        encoder.encodeObject("achievementsById", achievementsById);
        encoder.encodeObject("encodableAchievementIdsByType", encodableAchievementIdsByType);
	}
	
	public void initializeWithCoder(Coder decoder) {
        achievementsById = (Map)decoder.decodeObject("achievementsById");

        // Keys come back as Number and are narrowed with intValue, so any numeric key type the
        // decoder yields works; the loop below expects this entry to be present.
        Map<Number, Collection<String>> encodableAchievementIdsByType = (Map)decoder.decodeObject("encodableAchievementIdsByType");
        this.achievementIdsByType = new HashMap<AchievementType, Set<String>>();

        for (Map.Entry<Number, Collection<String>> entry : encodableAchievementIdsByType.entrySet()) {
            achievementIdsByType.put(AchievementType.achievementTypeForIntValue(entry.getKey().intValue()), new HashSet<String>(entry.getValue()));
        }
	}
		
	public Map<String, Achievement> getAchievementsById() {
		return achievementsById;
	}
	
	public void setAchievementsById(Map<String, Achievement> achievementsById) {
		this.achievementsById = achievementsById;
	}
	
	public Map<AchievementType, Set<String>> getAchievementIdsByType() {
		return achievementIdsByType;
	}
	
	public void setAchievementIdsByType(Map<AchievementType, Set<String>> achievementIdsByType) {
		this.achievementIdsByType = achievementIdsByType;
	}
	
	public String toString() {
		return achievementsById.toString();
	}
}
