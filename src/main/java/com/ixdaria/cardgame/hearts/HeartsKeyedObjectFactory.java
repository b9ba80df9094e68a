/*
 * Builds empty Hearts objects from their class-name keys so that decoding can then fill them in.
 * Any name not matched here falls through to the general card-game factory. The key
 * HeartsUIHumanPlayer produces a plain Player.
 */
package com.ixdaria.cardgame.hearts;

import com.ixdaria.cardgame.CardGameKeyedObjectFactory;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;

public class HeartsKeyedObjectFactory extends CardGameKeyedObjectFactory {
    @Override
    public <T> T createObject(String className) {
        // Names are compared exactly, so a key with different case reaches the superclass.
        if (className.equals("HeartsGame"))
            return (T) new HeartsGame();
        else if (className.equals("HeartsHand"))
            return (T) new HeartsHand();
        else if (className.equals("HeartsAIEngine"))
            return (T) new HeartsAIEngine();
        else if (className.equals("HeartsGameOptions"))
            return (T) new HeartsGameOptions();
        else if (className.equals("HeartsUIHumanPlayer"))
            return (T) new Player();
        else if (className.equals("HeartsExchangeAction"))
            return (T) new HeartsExchangeAction();
        else if (className.equals("ShootersChoiceAction"))
            return (T)new ShootersChoiceAction();

        return super.createObject(className);
    }
}
