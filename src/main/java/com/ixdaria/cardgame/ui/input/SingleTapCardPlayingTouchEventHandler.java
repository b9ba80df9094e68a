/*
 * Plays the card under a single tap, with CardPlayType.Any. The touch point is resolved to a
 * GraphicsCard; a tap on no card, or on a card outside a non-empty playable list, returns false so
 * the tap is not consumed.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;

public class SingleTapCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {
    public SingleTapCardPlayingTouchEventHandler() {
        handledTouchEventTypes.add(TouchEventType.SingleTapUp);

        // Registers this handler with the dependency injector, so it can be supplied to objects
        // that request it.
        DependencyInjector.registerObject(this);
    }

    @Override
    public boolean onTouchEventInternal(TouchEvent touchEvent) {
        GraphicsCard selectedCard = graphicsCardFromMotionEvent(touchEvent.getMotionEvent1());

        if (selectedCard != null) {
            // if cards are playable, make sure it's one of the playable cards.
            if (localPlayer.getPlayableCards().size() > 0 && !localPlayer.getPlayableCards().contains(selectedCard.getCard())) {
                return false;
            }

            handlePlayOfCard(game, selectedCard.getCard(), CardPlayType.Any);

            return true;
        }

        return false;
    }
}
