/*
 * Declares the ten Hearts achievement ids as string constants, added to those in AchievementIds.
 * HeartsAchievementManager uses each id twice: once to set up the achievement and once to bind its
 * observer.
 */
package com.ixdaria.hearts.achievements;

import com.ixdaria.achievements.AchievementIds;

public class HeartsAchievementIds extends AchievementIds
{
    public static final String Perfection = "perfection";
    public static final String MoonShooter = "moonshooter";
    public static final String Untouchable = "untouchable";
    public static final String Heartbreaker = "heartbreaker";
    public static final String AceHater = "acehater";
    public static final String Ouch = "ouch";
    public static final String ChaseTheLady = "chasethelady";
    public static final String Betrayal = "betrayal";
    public static final String Jacked = "jacked";
    public static final String Smackdown = "smackdown";
}
