/*
 * Dialogs the multiplayer UI delegate can be asked to show; the controller asks for OutOfTokens
 * after a failed join.
 */
package com.ixdaria.multiplayer;

public enum MultiplayerDialogType {
    Login,
    OutOfTokens,
    GDPRConsent
}
