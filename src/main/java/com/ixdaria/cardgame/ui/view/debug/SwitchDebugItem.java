/*
 * A debug menu entry that toggles on and off and reports its current state.
 */
package com.ixdaria.cardgame.ui.view.debug;

public interface SwitchDebugItem extends DebugItem {
    boolean isEnabled();
    void onChanged(boolean enabled);
}
