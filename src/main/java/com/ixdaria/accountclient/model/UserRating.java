/*
 * Parses a rating entry from a property map: an optional user id, a display name, a numeric rating
 * and a day-precision date. A missing "rating" key marks the entry unrated instead of failing.
 */
package com.ixdaria.accountclient.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserRating {
    private long userId;

    private String displayName;
    private int rating;
    private Date date;
    private boolean unrated;

    public UserRating() {

    }

    /**
     * Builds one rating per map, keeping input order.
     */
    public static List<UserRating> createUserRatingsWithPropertiesList(List<Map<String, Object>> mapList) {
        List<UserRating> ratings = new ArrayList<>();
        for (Map<String, Object> properties : mapList) {
            ratings.add(new UserRating(properties));
        }
        return ratings;
    }

    public UserRating(Map<String, Object> properties) {
        this();

        // An absent userId leaves 0.
        if (properties.containsKey("userId")) {
            userId = ((Number)properties.get("userId")).longValue();
        }
        displayName = (String)properties.get("displayName");
        // unrated and rating are set together here. When the key is absent, rating keeps 0, so a 0
        // rating is meaningful only when isUnrated is false.
        unrated = !properties.containsKey("rating");
        if (!unrated) {
            rating = ((Number) properties.get("rating")).intValue();
        }

        // The pattern reads a four-digit year, a month and a day separated by hyphens. The result
        // is midnight of that day in the JVM's default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (properties.containsKey("date")) {
            try {
                date = format.parse((String) properties.get("date"));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isUnrated() {
        return unrated;
    }

    public void setUnrated(boolean unrated) {
        this.unrated = unrated;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
