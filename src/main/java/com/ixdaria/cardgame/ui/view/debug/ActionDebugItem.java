/*
 * A debug menu entry that runs an action when activated.
 */
package com.ixdaria.cardgame.ui.view.debug;

public interface ActionDebugItem extends DebugItem {
    void onActivate();
}
