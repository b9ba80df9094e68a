/*
 * Builds the multiplayer options screen from an XML preference resource and reads the saved
 * choices back from the key-value store into a map keyed by game option name.
 */
package com.ixdaria.hearts.multiplayer;

import android.os.Bundle;

import com.ixdaria.hearts.R;
import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsPreferenceFragment;

import java.util.HashMap;
import java.util.Map;

public class HeartsMultiplayerGameOptionsPreferenceFragment extends MultiplayerGameOptionsPreferenceFragment {

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.multiplayer_game_options);
        // Only the public-game and losing-score preferences show their current value as a summary;
        // the four boolean options are not bound.
        bindPreferenceSummaryToValue(findPreference("Multiplayer:PublicGameKey"));
        bindPreferenceSummaryToValue(findPreference("Multiplayer:LosingScoreKey"));
    }

    /**
     * Builds the game options from the values currently stored by the options UI.
     * Boolean options are stored as 1 or 0.
     *
     * @return A mapping of game option names to values.
     */
    public Map<String, Object> getSelectedGameOptions() {
        Map<String, Object> options = new HashMap<String, Object>();
        // The losing score goes in as the int read from the store, while each checkbox below is
        // turned into 1 or 0.
        options.put("losingScore", this.keyValueStore.getInt("Multiplayer:LosingScoreKey"));
        // For example, a checked Jack of Diamonds box puts jackOfDiamonds=1 in the map, and an
        // unchecked one puts 0.
        options.put("jackOfDiamonds", this.keyValueStore.getBoolean("Multiplayer:JackOfDiamondsKey") ? 1 : 0);
        options.put("passCards", this.keyValueStore.getBoolean("Multiplayer:PassCardsKey") ? 1 : 0);
        options.put("queenSpadesBreaks", this.keyValueStore.getBoolean("Multiplayer:QueenSpadesBreaksKey") ? 1 : 0);
        options.put("shootersChoice", this.keyValueStore.getBoolean("Multiplayer:ShootersChoiceKey") ? 1 : 0);
        return options;
    }

}
