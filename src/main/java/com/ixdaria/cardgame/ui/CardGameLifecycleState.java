/*
 * The two phases the card game UI can be in: menus or gameplay.
 */
package com.ixdaria.cardgame.ui;

public enum CardGameLifecycleState {
    MENU,
    GAMEPLAY
}
