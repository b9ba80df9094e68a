package com.ixdaria.hearts.multiplayer;

import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsKeyedObjectFactory;
import com.ixdaria.cardgame.hearts.ai.HeartsAIEngine;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.cardgame.ui.HeartsUIHumanPlayer;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.multiplayer.BaseMultiplayerDelegate;

import java.util.Map;
import java.util.Set;

/**
 * Tells the multiplayer library how to create Hearts players, game options and
 * serializers, and how to report game status.
 */
public class HeartsMultiplayerDelegate extends BaseMultiplayerDelegate<HeartsGame, HeartsGameOptions> {

    Player localPlayer;

    /**
     * Requests injection of the local player into this object.
     */
    public HeartsMultiplayerDelegate() {
        // The field name given here must stay in step with the localPlayer field and its setter
        // below.
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
    }

    /**
     * Adds the Hearts option names to the set returned by the base class and returns that same
     * set.
     */
    public Set<String> getClientSupportedOptions() {
        Set<String> supportedOptions = super.getClientSupportedOptions();
        supportedOptions.addAll(HeartsGameOptions.clientSupportedOptions());
        return supportedOptions;
    }

    public HeartsGameOptions createGameOptions(Map<String, Object> dict) {
        return new HeartsGameOptions(dict);
    }

    public Player createLocalPlayer() {
        return new HeartsUIHumanPlayer();
    }

    public Player createNetworkedPlayer(boolean isAI) {
        // Networked players are asynchronous AI players; the flag decides whether
        // the AI actually plays or the player is driven by remote data.
        HeartsAIEngine aiEngine = new HeartsAIEngine();
        CardGameAsynchronousAIPlayer aiPlayer = new CardGameAsynchronousAIPlayer(aiEngine);
        aiPlayer.setNetworked(true);
        aiPlayer.setAi(isAI);
        return aiPlayer;
    }

    public String getGameStatus(HeartsGame game) {
        int highestScore = 0;
        for (Player p : game.getPlayers()) {
            // Starts from 0, so the status never shows a score below zero.
            highestScore = Math.max(highestScore, game.scoreForPlayer(p));
        }
        int losingScore = game.getOptions().getLosingScore().intValue();
        // The shown score is capped at the losing score. With a losing score of 100, a highest
        // score of 112 gives "100/100" and 47 gives "47/100".
        return String.format("%d/%d", Math.min(highestScore, losingScore), losingScore);
    }

    public JsonSerializer createGameSerializer() {
        JsonSerializer serializer = new JsonSerializer();
        // Uses the plain Hearts factory; the mapping for the UI human player exists only in
        // HeartsJsonUnarchiver.
        serializer.setObjectFactory(new HeartsKeyedObjectFactory());
        serializer.setJsonUnarchiverDelegate(this);
        return serializer;
    }

    public void setLocalPlayer(Player localPlayer) {
        this.localPlayer = localPlayer;
    }

}
