/*
 * Carries per-game settings, the AI level and the game speed, with defaults of Hard and 1.0. They
 * can be built from a loosely typed map, round-tripped through a Coder, or exported as JSON.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.galroren.json.JsonObject;

import java.util.Map;

public class CardGameOptions implements Codable {

    protected AiLevel aiLevel = AiLevel.Hard;
    protected float gameSpeed = 1.0f;

    /**
     * Any Number counts as true when its long value is non-zero, so 2.5 gives true but 0.5
     * truncates to 0 and gives false; anything else yields def.
     */
    protected static boolean booleanValue(Object o, boolean def) {
        if (o != null && o instanceof Number) {
            return ((Number)o).longValue() != 0;
        } else {
            return def;
        }
    }

    protected static int intValue(Object o, int def) {
        if (o != null && o instanceof Number) {
            return ((Number)o).intValue();
        } else {
            return def;
        }
    }

    public CardGameOptions() {
    }

    /**
     * Only "aiLevel" is read from the map. A non-number, or a number that matches no
     * AiLevel.intValue(), leaves the default of Hard.
     */
    public CardGameOptions(Map<String, Object> o) {

        this();

        if (o.containsKey("aiLevel") && o.get("aiLevel") instanceof Number) {
            int intLevel = ((Number)o.get("aiLevel")).intValue();

            for (AiLevel level : AiLevel.values()) {
                if (level.intValue() == intLevel) {
                    this.aiLevel = level;
                    break;
                }
            }
        }
    }

    public AiLevel getAiLevel() {
        return this.aiLevel;
    }

    public void setAiLevel(AiLevel l) {
        this.aiLevel = l;
    }

    public float getGameSpeed() {
        return this.gameSpeed;
    }

    public void setGameSpeed(float s) {
        this.gameSpeed = s;
    }

    public void initializeWithCoder(Coder decoder) {
        this.gameSpeed = decoder.decodeFloat("gameSpeed");
        this.aiLevel = decoder.decodeEnum("aiLevel", AiLevel.class);
    }

    public void encodeWithCoder(Coder encoder) {
        encoder.encodeFloat("gameSpeed", this.gameSpeed);
        encoder.encodeEnum("aiLevel", this.aiLevel);
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        // The JSON keys differ from the coder keys: the speed goes under "speed" here, not
        // "gameSpeed".
        root.put("aiLevel", this.aiLevel);
        root.put("speed", this.gameSpeed);

        return root;
    }
}
