/*
 * Creates an empty instance of a card-game class from its string key, using each class's
 * no-argument constructor. Any other key yields null, and the cast to the caller's T is unchecked,
 * so a mismatched type fails only where the result is used.
 */
package com.ixdaria.cardgame;

import com.galroren.factory.KeyedObjectFactory;

public class CardGameKeyedObjectFactory implements KeyedObjectFactory {

    public <T> T createObject(String key) {
        if (key.equals("Card")) {
            return (T)new Card();
        } else if (key.equals("CardGameAsynchronousAIPlayer")) {
            return (T)new CardGameAsynchronousAIPlayer();
        } else if (key.equals("PlayerHand")) {
            return (T)new PlayerHand();
        } else if (key.equals("Trick")) {
            return (T)new Trick();
        } else if (key.equals("PlayCardAction")) {
            return (T)new PlayCardAction();
        }

        return null;
    }
}
