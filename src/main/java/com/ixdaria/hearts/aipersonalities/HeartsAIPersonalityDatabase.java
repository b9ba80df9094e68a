/*
 * Supplies the Hearts versions of the hooks the base personality database calls: building
 * personalities from AIPlayers.json entries, creating custom and decoded personalities, and
 * pairing a personality with an AI engine as a player. Every personality it creates is a
 * HeartsAIPersonality.
 */
package com.ixdaria.hearts.aipersonalities;

import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonality;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityDatabase;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityPlayer;
import com.ixdaria.cardgame.ui.aipersonalities.AIPersonalityType;

public class HeartsAIPersonalityDatabase extends AIPersonalityDatabase {
    @Override
    protected AIPersonality makePersonalityFromEntry(AIPlayerJsonEntry entry) {
        AIPersonalityType type = AIPersonalityType.fromName(entry.personality);
        // An unrecognised personality name fails loudly, quoting the bad name, rather than
        // producing a personality with a null type.
        if (type == null) {
            throw new IllegalStateException(
                    "Unknown AIPersonalityType name in AIPlayers.json: '" + entry.personality + "'");
        }
        // The cast truncates the JSON skill value, so 2.7 is looked up as level 2.
        AiLevel skill = AiLevel.fromIntValue((int) entry.skill);
        HeartsAIPersonality personality =
                new HeartsAIPersonality(entry.name, entry.avatar, type, skill);
        // defaultPosition is optional in the entry; when it is absent, no default position is set
        // here.
        if (entry.defaultPosition != null) {
            personality.setDefaultPosition(
                    RelativePlayerPosition.fromIntValue(entry.defaultPosition));
        }
        return personality;
    }

    @Override
    public boolean topPlayerIsHumanPartner() {
        // Hearts has no partnerships, so the top seat is never the human's partner.
        return false;
    }

    @Override
    public AIPersonality customAIPersonality(RelativePlayerPosition position) {
        // Custom players take their name, avatar and skill from the base class's lookups for that
        // seat, with personality type None.
        AiLevel skillLevel = skillLevel(position);
        return new HeartsAIPersonality(customAIName(position), customAIAvatarName(position),
                                       AIPersonalityType.None, skillLevel);
    }

    @Override
    protected AIPersonality personalityFromEncodedString(String encodedString) {
        return HeartsAIPersonality.fromEncodedString(encodedString);
    }

    @Override
    protected AIPersonalityPlayer createPersonalityPlayer(CardGameAIEngine<?> aiEngine,
                                                          AIPersonality personality) {
        return new AIPersonalityPlayer(aiEngine, personality);
    }
}
