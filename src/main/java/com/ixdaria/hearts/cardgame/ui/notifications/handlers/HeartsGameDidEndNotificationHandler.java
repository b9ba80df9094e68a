/*
 * Sends one GameEnded analytics event when a Hearts game ends, recording whether the local player
 * won, the single or multiplayer context, and the score gap to the winner.
 */
package com.ixdaria.hearts.cardgame.ui.notifications.handlers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.notifications.handlers.GameDidEndNotificationHandler;

import java.util.HashMap;

public class HeartsGameDidEndNotificationHandler extends GameDidEndNotificationHandler<HeartsGame> {

    @Override
    protected void trackGameResult(HeartsGame game) {
        // The gap is the first winning player's score minus the local player's score, bucketed by
        // groupingForValue with a step of 10 rather than sent raw; only entry 0 of
        // winningPlayers() is read.
        final String winningScoreDiffString = AndroidUtils.groupingForValue(game.scoreForPlayer((Player)game.winningPlayers().get(0)) - game.scoreForPlayer(this.localPlayer), 10);
        this.analytics.trackEvent("Gameplay/GameEnded", new HashMap<String, Object>() {{
            put("PlayerWon", game.playerDidWin(HeartsGameDidEndNotificationHandler.this.localPlayer) ? "Yes" : "No");
            put("Context", game.isMultiplayer() ? "Multiplayer" : "Singleplayer");
            put("ScoreDifferenceBetweenWinner", winningScoreDiffString);
        }});
    }
}
