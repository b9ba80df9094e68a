/*
 * Plays a double-tapped card, offering it as either FromHand or ToHand, and registers itself with
 * the dependency injector.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;

public class DoubleTapCardPlayingTouchEventHandler<CardGameType extends CardGame<?,?>> extends CardPlayingTouchEventHandler<CardGameType> {

	public DoubleTapCardPlayingTouchEventHandler() {
		super();
		
		this.handledTouchEventTypes.add(TouchEventType.DoubleTap);
		
		DependencyInjector.registerObject(this);
	}

	@Override
	public boolean onTouchEventInternal(final TouchEvent touchEvent) {
		final GraphicsCard gcard = graphicsCardFromMotionEvent(touchEvent.getMotionEvent1());
		
		if (gcard != null) {
			// An empty playable list lets any tapped card through to the helper; otherwise the
			// card must be in the list. True is returned even if the helper rejects the play.
			if (this.localPlayer.getPlayableCards().size() > 0 && !this.localPlayer.getPlayableCards().contains(gcard.getCard())) {
				return false;
			} else {
				handlePlayOfCard(this.game, gcard.getCard(), CardPlayType.Any);
				return true;
			}
		}
		
		return false;
	}
}
