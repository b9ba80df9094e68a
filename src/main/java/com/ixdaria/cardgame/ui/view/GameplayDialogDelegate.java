/*
 * Lets an owner learn when a gameplay dialog has been closed.
 */
package com.ixdaria.cardgame.ui.view;

import com.ixdaria.cardgame.CardGame;

public interface GameplayDialogDelegate<CardGameType extends CardGame<?, ?>> {
    public void onGameplayDialogClosed(GameplayDialog<CardGameType> dialog);
}
