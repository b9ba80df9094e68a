/*
 * Plugs the Hearts object set into the card game application by handing object creation to
 * HeartsObjectFactory.
 */
package com.ixdaria.hearts;

import com.ixdaria.cardgame.ui.CardGameApplication;

public class HeartsApplication extends CardGameApplication {
    @Override
    protected void createCardGameObjects() {
        HeartsObjectFactory.createObjects();
    }
}
