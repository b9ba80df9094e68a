/*
 * Passes touch events on to a list of card-playing handlers. A Down turns forwarding on, and a
 * play notification turns it off until the next Down. Up is always forwarded, so handlers can
 * finish their gesture.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.util.List;

public class PrimaryCardPlayingTouchEventHandler<CardGameType extends CardGame<?,?>> extends CardPlayingTouchEventHandler<CardGameType> {

	private boolean canPlayCard;
	private List<TouchEventHandler> cardPlayingTouchEventHandlers;
	
	/**
	 * The implicit super() runs first, so notificationCenter is injected before it is used here.
	 */
	public PrimaryCardPlayingTouchEventHandler() {
		
		DependencyInjector.requestInjection(this, "CardPlayingTouchEventHandlers", "cardPlayingTouchEventHandlers");
		
		this.notificationCenter.addObserver(this, "handleUICardPlayed", "HumanPlayerDidPlayCardFromTouchEvent");
	}

	@Override
	protected boolean onTouchEventInternal(final TouchEvent touchEvent) {
		if (touchEvent.getType() == TouchEventType.Down) {
			this.canPlayCard = true;
		}
				
		boolean result = false;
		
		if (this.canPlayCard || touchEvent.getType() == TouchEventType.Up) {
			// Every handler sees the event, even after an earlier one returns true; the result is
			// true if any of them did.
			for (final TouchEventHandler th : cardPlayingTouchEventHandlers) {
				if (th.onTouchEvent(touchEvent)) {
					result = true;
				}
			}
		}
		
		if (touchEvent.getType() == TouchEventType.Up) {
			this.canPlayCard = false;
		}
				
		return result;
	}
	
	public void handleUICardPlayed(final Notification notification) {
		this.canPlayCard = false;
	}
	
	public void setCardPlayingTouchEventHandlers(final List<TouchEventHandler> cardPlayingTouchEventHandlers) {
		this.cardPlayingTouchEventHandlers = cardPlayingTouchEventHandlers;
	}
}
