package com.ixdaria.cardgame.ui;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;

/**
 * Per-game hooks for decorating the table.
 */
public interface CardGameUIDelegate<CardGameType extends CardGame<?, ?>> {

    // For any scene overlay/decoration that can be placed in the middle of the table
    SceneObject getTableCenterDesignOverlay();

    // Scale for the above overlay
    float getTableCenterDesignScale();
}
