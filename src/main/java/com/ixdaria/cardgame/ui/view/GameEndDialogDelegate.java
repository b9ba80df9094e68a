/*
 * Receives the end dialog's choices; forced is true only when the countdown expires.
 */
package com.ixdaria.cardgame.ui.view;

public interface GameEndDialogDelegate {
    public void gameEndDialogDidSelectPlayAgain(GameEndDialog gameEndDialog);
    public void gameEndDialogDidSelectStopPlaying(GameEndDialog gameEndDialog, boolean forced);
}
