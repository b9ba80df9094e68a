/*
 * Supplies the Hearts-specific order, titles and descriptions of achievements to the shared
 * achievement display. A data map is loaded once at construction, and the title and description
 * lookups read from it. Any id missing from that map falls through to the shared superclass. Types
 * other than the three listed get no ordered ids.
 */
package com.ixdaria.hearts.achievements.ui;

import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.ui.SharedAchievementDisplayDelegate;
import com.ixdaria.hearts.achievements.HeartsAchievementUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeartsAchievementDisplayDelegate extends SharedAchievementDisplayDelegate {
    /**
     * Keyed by achievement id; each value is read as a map holding "title" and "description"
     * strings.
     */
    Map<String, Object> heartsAchievementData;

    public HeartsAchievementDisplayDelegate() {
        heartsAchievementData = HeartsAchievementUtil.getHeartsAchievementData();
    }

    @Override
    public List<String> getOrderedAchievementIdsForType(AchievementType type) {
        // Each list fixes the display order for its type; Arrays.asList gives a fixed-size list,
        // so callers cannot add or remove ids.
        if (type == AchievementType.Elite) {
            return Arrays.asList("grandmaster", "unstoppable", "professional",
                    "perfection", "mountaineer");
        }
        else if (type==AchievementType.Mastery) {
            return Arrays.asList("trickster", "champion", "worldchampion",
                    "skilled", "obsessed", "moonshooter", "untouchable");
        }
        else if ( type == AchievementType.Extra) {
            return Arrays.asList("warmingup", "connected", "nightowl",
                    "socializer", "dedicated", "heartbreaker", "acehater",
                    "chasethelady", "smackdown", "ouch", "betrayal", "jacked");
        }
        else {
            // Any other type, including null, yields an empty immutable list rather than null.
            return Collections.emptyList();
        }
    }

    @Override
    public String getTitleForAchievementId(String achievementId) {
        if (heartsAchievementData.containsKey(achievementId)) {
            // Only the key's presence is checked, so an id in the map returns its entry's "title"
            // even if that entry has no title, without asking the superclass.
            return (String)((Map)heartsAchievementData.get(achievementId)).get("title");
        }
        else {
            return super.getTitleForAchievementId(achievementId);
        }
    }

    @Override
    public String getDescriptionForAchievementId(String achievementId) {
        if (heartsAchievementData.containsKey(achievementId)) {
            return (String)((Map)heartsAchievementData.get(achievementId)).get("description");
        }
        else {
            return super.getDescriptionForAchievementId(achievementId);
        }
    }
}
