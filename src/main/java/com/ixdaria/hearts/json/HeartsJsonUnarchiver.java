/*
 * Sets an object factory on construction so saved Hearts games can be restored with the UI human
 * player. The identifier "HeartsUIHumanPlayer" builds that player, and every other identifier goes
 * to the Hearts factory's own createObject.
 */
package com.ixdaria.hearts.json;

import com.ixdaria.cardgame.hearts.HeartsKeyedObjectFactory;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;
import com.ixdaria.json.JsonUnarchiver;

public class HeartsJsonUnarchiver extends JsonUnarchiver {

    /**
     * Uses a Hearts object factory that can also create the Android UI human player.
     */
    public HeartsJsonUnarchiver() {
        setObjectFactory(new HeartsKeyedObjectFactory() {
            @SuppressWarnings("unchecked")
            public <T> T createObject(String identifier) {
                // The match is exact and case-sensitive, and a null identifier throws here before
                // reaching the base factory.
                if (identifier.equals("HeartsUIHumanPlayer")) {
                    return (T)new HeartsUIHumanPlayer();
                }
                return super.createObject(identifier);
            }

        });
    }

}
