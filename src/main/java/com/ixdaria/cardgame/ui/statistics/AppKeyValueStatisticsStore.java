/*
 * Persists statistics as one map stored under a single key in the app key-value store. The map is
 * loaded lazily on the first read or write and written back whole after every change. Each stat is
 * keyed by its name and a Single or Multi mode. When the `DEBUG` and `SCREENSHOTS` system
 * properties are both "true", reads come from a bundled JSON resource instead.
 */
package com.ixdaria.cardgame.ui.statistics;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.statistics.BaseStatisticsStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.json.JsonObject;
import com.galroren.util.StreamUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class AppKeyValueStatisticsStore extends BaseStatisticsStore {
    private static final String StatisticsMapKey = "StatisticsMapKey";

    private AppKeyValueStore appKeyValueStore;
    /**
     * Null until first accessed. After that it caches every stat for the lifetime of the object.
     */
    private Map<String, Number> statsMap;

    public AppKeyValueStatisticsStore() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
    }

    private void readStatsMapIfNeeded() {
        if (this.statsMap == null) {
            // An unchecked cast, which relies on the stored object being a map of `Number` values.
            this.statsMap = (Map<String, Number>) this.appKeyValueStore.getObject(StatisticsMapKey);

            if (this.statsMap == null) {
                this.statsMap = new HashMap<String, Number>();
            }
        }
    }

    private void saveStatsMap() {
        this.appKeyValueStore.setObject(StatisticsMapKey, this.statsMap);
    }

    protected String getStatsKey(String statName, boolean multi) {
        // For example, `getStatsKey("wins", true)` produces "StatisticsStore:wins:Multi".
        String statsKey = String.format("StatisticsStore:%s:%s", statName, multi ? "Multi" : "Single");

        return statsKey;
    }

    @Override
    public long getStatValue(String statName, boolean multi) {
        readStatsMapIfNeeded();

        Number stat = this.statsMap.get(getStatsKey(statName, multi));

        if ("true".equals(System.getProperty("DEBUG")) && "true".equals(System.getProperty("SCREENSHOTS"))) {
            // Replaces the stored value entirely. Entries missing from the screenshot data read as
            // 0, not null.
            stat = getScreenshotStatValue(statName, multi);
        }

        if (stat == null) {
            // A stat that was never set reads as zero.
            stat = 0l;
        }

        return stat.longValue();
    }

    @Override
    public void setStatValue(String statName, boolean multi, long value) {
        readStatsMapIfNeeded();

        // The long autoboxes to `Long`, and the whole map is saved again after each write.
        this.statsMap.put(getStatsKey(statName, multi), value);
        saveStatsMap();
    }

    @Override
    public void resetStats() {
        // Replaces the cache without reading the old map, so the persisted map becomes empty.
        this.statsMap = new HashMap<String, Number>();

        saveStatsMap();
    }

    /**
     * Reads the resource on every call and walks the app group name, then "single" or "multi",
     * then the stat name. A missing level at any point yields 0.
     */
    private long getScreenshotStatValue(String statName, boolean multi) {
        InputStream is = AppKeyValueStatisticsStore.class.getResourceAsStream("StatisticsScreenshotData.json");
        String jsonString = StreamUtil.convertStreamToString(is, "UTF-8");

        JsonObject dataObject = new JsonObject(jsonString);

        if (dataObject.has(AndroidUtils.getAppGroupName())) {
            dataObject = dataObject.getJsonObject(AndroidUtils.getAppGroupName());

            String multiKey = "single";

            if (multi) {
                multiKey = "multi";
            }

            if (dataObject.has(multiKey)) {
                dataObject = dataObject.getJsonObject(multiKey);

                if (dataObject.has(statName)) {
                    return dataObject.getLong(statName);
                }
            }
        }

        return 0;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
