/*
 * Holds one achievement's state (key, type, level, progress, progress text, earned date and
 * free-form user data) and moves it through a Coder by field name. Decoding reads the same names
 * that encoding writes and, when no earned Date comes back, falls back to a formatted date string.
 * clone gives a copy whose date and user data are independent of the original, and isCompleted
 * defines when an achievement counts as finished.
 */
package com.ixdaria.achievements;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.rits.cloning.Cloner;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Achievement implements Codable, Cloneable {
    /**
     * One Cloner shared by every instance, used only to deep-copy userData in clone.
     */
    private static final Cloner sharedCloner = new Cloner();
    /**
     * Date pattern for the textual earned date, shared by all instances.
     */
    private static final DateFormat encodingDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private AchievementLevel level;
    private String key;
    private Map<String, Object> userData;
    private String progressText;
    private double progress;
    private Date dateEarned;
    private AchievementType type;

    public Achievement() {
        // Starts with an empty map rather than null; decoding or setUserData may later replace it.
        this.userData = new HashMap<String, Object>();
    }

    public void encodeWithCoder(Coder encoder) {
        String formattedDate = null;

        if (dateEarned != null) {
            formattedDate = encodingDateFormatter.format(dateEarned);
        }

        encoder.encodeObject("key", key);
        encoder.encodeEnum("type", type);
        encoder.encodeObject("userData", userData);
        encoder.encodeEnum("level", level);
        encoder.encodeObject("dateEarned", dateEarned);
        encoder.encodeDouble("progress", progress);
        encoder.encodeObject("progressText", progressText);
    }

    public void initializeWithCoder(Coder decoder) {
        this.key = (String)decoder.decodeObject("key");
        this.type = decoder.decodeEnum("type", AchievementType.class);
        this.userData = (Map)decoder.decodeObject("userData");
        this.level = decoder.decodeEnum("level", AchievementLevel.class);
        this.dateEarned = (Date)decoder.decodeObject("dateEarned");
        this.progress = decoder.decodeDouble("progress");
        this.progressText = (String)decoder.decodeObject("progressText");

        // When no Date object was decoded, the earned date is read from the formattedDateEarned
        // string with the shared pattern; a missing string leaves it null.
        if (dateEarned == null) {
            String formattedDate = (String)decoder.decodeObject("formattedDateEarned");

            try {
                this.dateEarned = formattedDate == null ? null : encodingDateFormatter.parse(formattedDate);
            } catch (ParseException e) {
                ExceptionHandler exceptionHandler = (ExceptionHandler)DependencyInjector.getObjectWithGlobalId("ExceptionHandler");
                exceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Builds a fresh instance field by field: the Date is copied by its time value and userData is
     * deep-cloned, while the key, the text and the enums are immutable and shared.
     */
    public Achievement clone() {
        Achievement clone = new Achievement();
        clone.setDateEarned(dateEarned == null ? null : new Date(dateEarned.getTime()));
        clone.setKey(key);
        clone.setLevel(level);
        clone.setProgress(progress);
        clone.setProgressText(progressText);
        clone.setType(type);
        clone.setUserData((Map<String, Object>)sharedCloner.deepClone(userData));

        return clone;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AchievementType getType() {
        return type;
    }

    public void setType(AchievementType type) {
        this.type = type;
    }

    public Map<String, Object> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, Object> userData) {
        this.userData = userData;
    }

    public AchievementLevel getLevel() {
        return level;
    }

    public void setLevel(AchievementLevel level) {
        this.level = level;
    }

    public Date getDateEarned() {
        return dateEarned;
    }

    public void setDateEarned(Date dateEarned) {
        this.dateEarned = dateEarned;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public String toString() {
        return String.format("key:%s,level:%s,progress:%f", key, level, progress);
    }

    /**
     * Finished when progress reaches 1.0 or the level is Gold or above; for example, progress 0.4
     * at Gold counts, while progress 0.9 at Silver does not. The level must be set, since its
     * ordinal is read.
     */
    public boolean isCompleted() {
        return (getProgress() >= 1.0 || getLevel().ordinal() >= AchievementLevel.Gold.ordinal());
    }
}
