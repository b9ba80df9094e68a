/*
 * Base for AI move choosers bound to one player. The difficulty level defaults to Hard, and each
 * engine gets its own weights object. Only the player goes through the Coder, so level and weights
 * are not part of the coded state. Subclasses implement chooseBestActionInGame.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

import java.util.List;

public abstract class CardGameAIEngine<GameType extends CardGame<?,?>> implements Codable {
    protected Player player;
    protected AiLevel aiLevel = AiLevel.Hard;
    protected CardGameAIEngineWeights weights = new CardGameAIEngineWeights();

    public CardGameAIEngine() {
    }

    public void initializeWithCoder(Coder coder) {
        this.player = (Player) coder.decodeObject("player");
    }

    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("player", this.player);
    }

    public Player getPlayer() {
        return this.player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setAiLevel(AiLevel aiLevel) {
        this.aiLevel = aiLevel;
    }

    public CardGameAIEngineWeights getWeights() {
        return this.weights;
    }

    public abstract Action chooseBestActionInGame(GameType game, List<Action> validActions);

}
