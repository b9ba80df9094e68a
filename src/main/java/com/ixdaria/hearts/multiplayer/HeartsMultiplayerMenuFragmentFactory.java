/*
 * Returns the Hearts options fragment class whenever the shared multiplayer menu asks which game
 * options screen to use.
 */
package com.ixdaria.hearts.multiplayer;

import com.ixdaria.multiplayer.ui.MultiplayerGameOptionsPreferenceFragment;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragmentFactory;

public class HeartsMultiplayerMenuFragmentFactory extends MultiplayerMenuFragmentFactory {

    @Override
    public Class<? extends MultiplayerGameOptionsPreferenceFragment> getGameOptionsClass() {
        return HeartsMultiplayerGameOptionsPreferenceFragment.class;
    }

}
