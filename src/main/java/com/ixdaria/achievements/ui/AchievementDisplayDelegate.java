package com.ixdaria.achievements.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;

import java.util.List;

/**
 * Provides for application-specific implementation of achievement display. How
 * achievement data objects of various types are mapped to images and descriptive
 * text are all configured in an object that implements this interface.
 */
public interface AchievementDisplayDelegate {
	
	// Text and image paths
	public String getTitleForAchievementId(String achievementId);
    /**
     * Path of the achievement's own image, which is drawn over the base image.
     */
    public String getImageAssetPathForAchievementId(String achievementId);
	/**
	 * Background image chosen by type and earned level, drawn beneath the achievement's own image.
	 */
	public String getBaseImageAssetPath(AchievementType achievementType, AchievementLevel achievementLevel);
    /**
     * May return null or empty. The detail dialog then skips award highlighting.
     */
    public String getEarnedDateLineForAchievement(Achievement achievement);
    public String getDescriptionForAchievementId(String achievementId);

    // Returns achievement ids sorted in a user-friendly order for display.
    public List<String> getOrderedAchievementIdsForType(AchievementType achievementType);

	/**
     * Creates the image view for an achievement, used in the detail dialog and in
     * notifications; the width used for notifications comes from imageWidthForNotification.
     */
    public View createAchievementImageView(Achievement achievement, Context context, ViewGroup parent, boolean forceSquare);
    /**
     * Passed to the reveal message as its custom view width.
     */
    public int imageWidthForNotification(AchievementType achievementType, AchievementLevel achievementLevel);

    /**
     * Returns nothing, so any ordering is applied to the given list.
     */
    public void sortEarnedAchievementsForDisplay(List<Achievement> achievements);
	
}
