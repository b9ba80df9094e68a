package com.ixdaria.cardgame.ui.viewcontrollers;

import com.ixdaria.cardgame.CardGameHand;

/**
 * Base of the view-based autoplay banner; the scene-based AutoplayMessageController took its place.
 * A game gives the banner's text for the hand that is being autoplayed.
 */
public abstract class AutoplayMessageViewController {

    protected abstract String getAutoplayText(CardGameHand hand);
}
