package com.ixdaria.multiplayer.ui;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.preference.IntListPreference;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.Map;

/**
 * Abstract class that defines the options for a MultiplayerGame
 */
public abstract class MultiplayerGameOptionsPreferenceFragment extends PreferenceFragmentCompat {
    protected AppKeyValueStore keyValueStore;

    private static final String PublicGameKey = "Multiplayer:PublicGameKey";

    public MultiplayerGameOptionsPreferenceFragment() {
        // Injection is requested here, so keyValueStore is filled later through setKeyValueStore
        // and is not ready inside the constructor.
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
    }

    /**
     * Returns a map where the Key is the option identifier and the Value is the value of the option
     * selected by the player during setup.
     *
     * @return a map describing how the game should be configured based on the user's selection.
     */
    public abstract Map<String, Object> getSelectedGameOptions();

    /**
     * Returns true if the user has requested to play a public game.
     * @return true if the user wants to play a public game
     */
    public boolean isPublicGameSelected() {
        // Only a stored value of exactly 1 counts as a public game. Any other stored int means it
        // is not selected.
        return keyValueStore.getInt(PublicGameKey) == 1;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The value must be non-null or this throws. Int values from IntListPreference become
        // their decimal text, so 3 is matched as "3".
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // This returns -1 when no entry value matches, and the summary is then cleared to
            // null.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                        index >= 0
                        ? listPreference.getEntries()[index]
                        : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the preference keep the new value. Returning false would reject the
        // change.
        return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     */
     protected static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        Object value;
        // IntListPreference keeps an int in SharedPreferences, and reading that key with getString
        // would throw ClassCastException. An unset key reads as 0, and as "" for other preference
        // types.
        if (preference instanceof IntListPreference) {
            value = PreferenceManager
               .getDefaultSharedPreferences(preference.getContext())
               .getInt(preference.getKey(), 0);
        }
        else {
            value = PreferenceManager
                 .getDefaultSharedPreferences(preference.getContext())
                 .getString(preference.getKey(), "");
        }

        // Calling the listener directly makes the summary show the stored value before the user
        // changes anything.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }
}
