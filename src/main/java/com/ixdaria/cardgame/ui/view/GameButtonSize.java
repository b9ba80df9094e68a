/*
 * Button sizes; GameButton adds a suffix for Small and Large.
 */
package com.ixdaria.cardgame.ui.view;

public enum GameButtonSize {
    Small,
    Medium,
    Large
}
