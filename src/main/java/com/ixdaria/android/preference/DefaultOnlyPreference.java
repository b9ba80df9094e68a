package com.ixdaria.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A Preference concrete implementation that persists its default value (as a String instance) only
 * when no value has been saved for the key yet. If the preference has already been saved, its
 * existing value will remain.
 */
public class DefaultOnlyPreference extends Preference {

    public DefaultOnlyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultOnlyPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default attribute is read as a String. If it is absent, null comes back and
        // onSetInitialValue persists nothing.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // If the preferences have already been saved, keep their current value. Otherwise, save the default value
        // that's given to us.
        String persistedString = getPersistedString(null);
        // An existing saved value always wins, even if it differs from the default. A null default
        // leaves the key unset.
        if (persistedString == null && defaultValue != null) {
            persistString((String) defaultValue);
        }
    }
}
