package com.ixdaria.android.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A ListPreference concrete implementation that casts internal values to ints.
 * This means that all values of EntryValues must be able to be validly parsed as
 * Integer values, or crashes may result when serializing or deserializing values.
 * <p>
 * All default values must also be parseable into Integer values.
 */
public class IntListPreference extends ListPreference {
    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    @Override
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        }
        // A value that is not an integer, such as "abc", makes Integer.valueOf throw. A null value
        // writes nothing and returns false.
        return persistInt(Integer.valueOf(value));
    }

    @Override
    protected String getPersistedString(String defaultVal) {
        // The value is stored as an int, so it is read back as a decimal string, e.g. 5 becomes
        // "5". A missing key returns defaultVal unparsed.
        if (getSharedPreferences().contains(getKey())) {
            return String.valueOf(getPersistedInt(0));
        }
        return defaultVal;
    }
}
