package com.ixdaria.hearts.achievements;

import com.galroren.json.JsonObject;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The Hearts achievements' data (titles, descriptions, tiers and values by achievement id), read
 * the way AchievementUtil reads the shared data.
 */
public class HeartsAchievementUtil
{
    static Map<String, Object> heartsAchievementData;

    /**
     * Lazily loads and caches HeartsAchievementData.json from this class's package. A missing
     * resource or read failure is rethrown as RuntimeException.
     */
    public static Map<String, Object> getHeartsAchievementData()
    {
        if (heartsAchievementData == null)
        {
            String jsonString = null;
            InputStream is = HeartsAchievementUtil.class.getResourceAsStream("HeartsAchievementData.json");

            try
            {
                jsonString = IOUtils.toString(is, "UTF-8");
                is.close();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

            heartsAchievementData = new JsonObject(jsonString).toMap();
        }

        return heartsAchievementData;
    }
}
