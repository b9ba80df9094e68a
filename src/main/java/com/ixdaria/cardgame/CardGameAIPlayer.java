/*
 * Player whose moves come from an AI engine: makePlayInGame asks the engine for the best action
 * and plays it in the game right away. Building with an engine links the engine back to this
 * player. The engine is saved and restored through the Coder along with the Player state.
 * generateAiName picks a random name from a fixed list that no other player uses.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Coder;
import com.galroren.util.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardGameAIPlayer extends Player {

    protected CardGameAIEngine aiEngine;

    public CardGameAIPlayer(CardGameAIEngine<?> aiEngine) {
        this();

        this.aiEngine = aiEngine;
        // Links the engine back to the player it chooses moves for.
        aiEngine.setPlayer(this);
    }

    public CardGameAIPlayer() {
        this.setAi(true);
    }

    public static List<String> aiNames() {
        return Arrays.asList("Watson", "Shark", "Queenpin", "Scott", "Maria", "Deuce");
    }

    public static String generateAiName(Player player, List<Player> players) {
        List<String> allAiNames = new ArrayList<String>(CardGameAIPlayer.aiNames());
        String foundName = null;

        while ((foundName == null) && (allAiNames.size() > 0)) {
            int index = RandomUtil.randomInt() % allAiNames.size();

            String name = allAiNames.get(index);
            // Removing the picked name means each name is tried at most once, so the loop ends
            // after at most six picks.
            allAiNames.remove(index);

            String multiplayerName = CardGameAIPlayer.multiplayerAiNameWithBase(name);
            boolean sameNameFound = false;

            for (Player otherPlayer : players) {
                if (otherPlayer.equals(player)) {
                    // The player being named is skipped, so its own current name does not count as
                    // taken.
                    continue;
                }

                if (otherPlayer.getName() == null) {
                    continue;
                }

                // multiplayerAiNameWithBase returns the base unchanged, so both tests compare the
                // same string.
                if (otherPlayer.getName().equals(name) || otherPlayer.getName().equals(multiplayerName)) {
                    sameNameFound = true;
                    break;
                }
            }

            if (!sameNameFound) {
                foundName = name;
            }
        }

        if (foundName == null) {
            // When every listed name is taken, the name of the player's position is used instead.
            foundName = player.getPosition().name();
        }

        return foundName;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        this.aiEngine = (CardGameAIEngine) coder.decodeObject("aiEngine");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeObject("aiEngine", aiEngine);
    }

    @Override
    public void makePlayInGame(CardGame<?,?> game, List<Action> availableActions) {
        Action bestAction = this.aiEngine.chooseBestActionInGame(game, availableActions);
        game.playAction(bestAction);
    }

    public CardGameAIEngine<?> getAiEngine() {
        return this.aiEngine;
    }

    public static String multiplayerAiNameWithBase(String baseName) {
        return baseName;
    }
}
