/*
 * A debug menu entry that is identified by its title.
 */
package com.ixdaria.cardgame.ui.view.debug;

public interface DebugItem {
    String getTitle();
}
