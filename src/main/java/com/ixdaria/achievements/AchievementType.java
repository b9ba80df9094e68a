/*
 * Achievement categories with the integer codes 1 to 4 for IntEnumerable.
 * achievementTypeForIntValue scans the values and returns null for any other code.
 */
package com.ixdaria.achievements;

import com.ixdaria.json.IntEnumerable;

public enum AchievementType implements IntEnumerable {
	Elite(1), Mastery(2), Extra(3), Misc(4);
	
	private final int intValue;
	
	public static AchievementType achievementTypeForIntValue(int intValue) {
		for (AchievementType type : AchievementType.values()) {
			if (intValue == type.intValue()) {
				return type;
			}
		}
		
		return null;
	}
	
	AchievementType(int intValue) {
		this.intValue = intValue;
	}
	
	public int intValue() {
		return intValue;
	}
}
