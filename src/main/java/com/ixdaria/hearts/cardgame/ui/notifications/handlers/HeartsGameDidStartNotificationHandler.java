/*
 * Caches two analytics events when a Hearts game starts, one with the rule options and one with
 * the display options (autoplay and speed). Both events carry the same Context and Matchmaking
 * entries. Every value is read into a final local first, because the anonymous HashMap subclasses
 * fill themselves in initializer blocks, and those blocks can only capture effectively final
 * variables.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidStartNotificationHandler;

import java.util.HashMap;

public class HeartsGameDidStartNotificationHandler extends GameDidStartNotificationHandler<HeartsGame> {

    @Override
    protected void trackGameOptionsUsed(HeartsGame game) {
        final int difficulty = game.getOptions().getAiLevel().intValue();
        final boolean autoplay = this.appKeyValueStore.getBoolean("ASAutoplayKey");
        // Speed is multiplied by ten and truncated by the int cast, so 1.5 is reported as "15" and
        // 0.75 as "7".
        final int gamespeed = (int)(10 * game.getOptions().getGameSpeed());
        final boolean jackOfDiamonds = game.getOptions().isJackOfDiamonds();
        final boolean shootersChoice = game.getOptions().isShootersChoice();
        final boolean passCards = game.getOptions().isPassCards();
        final boolean queenOfSpadesBreaks = game.getOptions().isQueenSpadesBreaks();

        HashMap<String, Object> gameplayOptions = new HashMap<String, Object>() {{
            put("Difficulty", Integer.toString(difficulty));
            put("JackOfDiamonds", Boolean.toString(jackOfDiamonds));
            put("ShootersChoice", Boolean.toString(shootersChoice));
            put("PassCards", Boolean.toString(passCards));
            put("QueenOfSpadesBreaks", Boolean.toString(queenOfSpadesBreaks));
            put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            // Matchmaking can only be "true" in multiplayer; in single-player the &&
            // short-circuits, and multiplayerState is not consulted.
            put("Matchmaking", Boolean.toString(game.isMultiplayer() && HeartsGameDidStartNotificationHandler.this.multiplayerState.isMatchmaking()));
        }};
        this.analytics.cacheEvent("Options/GameStartedWithGameplayOptions", gameplayOptions);

        HashMap<String, Object> displayOptions = new HashMap<String, Object>() {{
            put("Autoplay", Boolean.toString(autoplay));
            put("Speed", Integer.toString(gamespeed));
            put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            put("Matchmaking", Boolean.toString(game.isMultiplayer() && HeartsGameDidStartNotificationHandler.this.multiplayerState.isMatchmaking()));
        }};
        this.analytics.cacheEvent("Options/GameStartedWithDisplayOptions", displayOptions);
    }
}
