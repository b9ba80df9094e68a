/*
 * Hooks told when a reveal message fragment appears and when it ends.
 */
package com.ixdaria.cardgame.ui.reveal;

public interface RevealMessageCallback {
    void onPresented(RevealMessageFragment fragment);
    void onFinished(RevealMessageFragment fragment);
}
