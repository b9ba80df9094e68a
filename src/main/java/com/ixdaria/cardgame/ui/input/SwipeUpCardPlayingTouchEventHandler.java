/*
 * Handles a swipe up that starts on a card by playing that card with CardPlayType.FromHand. A
 * swipe on no card, or on a card outside a non-empty playable list, returns false so the event is
 * not consumed.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;

public class SwipeUpCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>>  extends CardPlayingTouchEventHandler<CardGameType> {
    public SwipeUpCardPlayingTouchEventHandler() {
        handledTouchEventTypes.add(TouchEventType.SwipeUp);
    }

    @Override
    protected boolean onTouchEventInternal(TouchEvent event) {
        GraphicsCard selectedCard = graphicsCardFromMotionEvent(event.getMotionEvent1());

        if (selectedCard != null) {
            // if cards are playable, make sure it's one of the playable cards.
            if (localPlayer.getPlayableCards().size() > 0 && !localPlayer.getPlayableCards().contains(selectedCard.getCard())) {
                return false;
            }

            handlePlayOfCard(game, selectedCard.getCard(), CardPlayType.FromHand);

            return true;
        }

        return false;
    }
}
