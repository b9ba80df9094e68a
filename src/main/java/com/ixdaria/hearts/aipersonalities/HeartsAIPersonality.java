/*
 * Hearts AI personality that adds nothing beyond the base AIPersonality fields; the static factory
 * rebuilds one from an encoded string by letting the base class decode the name, avatar, type and
 * skill level.
 */
package com.ixdaria.hearts.aipersonalities;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityType;

public class HeartsAIPersonality extends AIPersonality {
    public HeartsAIPersonality() {
    }

    public HeartsAIPersonality(String name, String avatarName, AIPersonalityType personalityType, AiLevel skillLevel) {
        super(name, avatarName, personalityType, skillLevel);
    }

    public static HeartsAIPersonality fromEncodedString(String encoded) {
        DecodedBaseFields fields = decodeBaseFields(encoded);
        // A failed decode is passed on to the caller as null instead of building a personality.
        if (fields == null)
            return null;

        return new HeartsAIPersonality(fields.name, fields.avatarName, fields.type, fields.skillLevel);
    }
}
