/*
 * Hearts options screen built on the shared OptionsActivity. It supplies its own main preference
 * fragment, which shows the current losing score and tap-to-play choice as summaries. It also
 * extends the preference-change callback so that switching the tap-to-play option swaps which
 * card-playing touch handler sits in the list registered with DependencyInjector under
 * "CardPlayingTouchEventHandlers".
 */
package com.ixdaria.hearts.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixdaria.cardgame.ui.input.DoubleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SingleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

public class HeartsOptionsActivity extends OptionsActivity {    
    /**
     * Adds no Hearts-specific defaults; it only forwards to the shared registration.
     */
    public static void registerDefaultValues(Context context) {
        OptionsActivity.registerDefaultValues(context);
    }
 
    @Override
    protected PreferenceFragmentCompat createMainPreferenceFragment() {
        return new HeartsMainFragment();
    }
    
    @Override
    protected void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        
        // Both handlers and the list are fetched by global id on every change, so all three must
        // already be registered with DependencyInjector before this option can change.
        if (key.equals("ASTapToPlayOptionKey")) {
            SingleTapCardPlayingTouchEventHandler tapCardPlayer = (SingleTapCardPlayingTouchEventHandler) DependencyInjector.getObjectWithGlobalId(SingleTapCardPlayingTouchEventHandler.class.getSimpleName());
            DoubleTapCardPlayingTouchEventHandler doubleTapCardPlayer = (DoubleTapCardPlayingTouchEventHandler) DependencyInjector.getObjectWithGlobalId(DoubleTapCardPlayingTouchEventHandler.class.getSimpleName());
            List touchHandlers = (List) DependencyInjector.getObjectWithGlobalId("CardPlayingTouchEventHandlers");
            
            // 0 = double tap to play, 1 = single tap to play
            int playMethod = sharedPreferences.getInt(key, 0);
            // Removing the other handler before adding keeps the two tap modes from being active
            // together; a stored value other than 0 or 1 leaves the list as it was.
            if (playMethod == 0) {
                touchHandlers.remove(tapCardPlayer);
                touchHandlers.add(doubleTapCardPlayer);
            } else if (playMethod == 1) {
                touchHandlers.remove(doubleTapCardPlayer);
                touchHandlers.add(tapCardPlayer);
            }
        }
    }
    
    public static class HeartsMainFragment extends OptionsActivity.MainFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both keys must match preference entries loaded by the base fragment's onCreate,
            // which runs first so that findPreference can see them.
            Preference losingScorePreference = findPreference("ASLosingScoreKey");
            bindPreferenceSummaryToValue(losingScorePreference);
            
            Preference tapToPlayPreference = findPreference("ASTapToPlayOptionKey");
            bindPreferenceSummaryToValue(tapToPlayPreference);
        }
    }
}
