/*
 * Color schemes; each name lowercased prefixes GameButton's drawable names.
 */
package com.ixdaria.cardgame.ui.view;

public enum GameButtonStyle {
    Blue,
    Black,
    White
}
