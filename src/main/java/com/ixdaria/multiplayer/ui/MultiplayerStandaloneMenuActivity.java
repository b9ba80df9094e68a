/*
 * Declares a menu activity that inherits MultiplayerMenuActivity unchanged.
 */
package com.ixdaria.multiplayer.ui;

public class MultiplayerStandaloneMenuActivity extends MultiplayerMenuActivity {
}
