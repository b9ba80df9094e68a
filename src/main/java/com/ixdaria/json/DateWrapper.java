package com.ixdaria.json;

import java.util.Date;

/**
 * Carries a Date through JsonArchiver and JsonUnarchiver. The JSON proxy is the time in
 * milliseconds since the epoch.
 */
public class DateWrapper implements JsonSerializable {
    private Date date;

    public DateWrapper() {
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Object toJsonProxy() {
        return date.getTime();
    }

    /**
     * Parsed JSON gives an Integer or a Long depending on the size of the value.
     */
    @Override
    public void initializeWithJsonProxy(Object jsonObject) {
        date = new Date(((Number)jsonObject).longValue());
    }
}
