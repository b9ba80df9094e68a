/*
 * Records a remote player's game action and asks the delegate to play pending remote actions, then
 * hides that player's boot button. Both steps are skipped when no game exists, so such actions are
 * dropped rather than saved.
 */
package com.ixdaria.multiplayer.handler;

import com.ixdaria.cardgame.Player;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.GameMessage;

public class GameActionMessageHandler extends MessageHandler {

    public GameActionMessageHandler() {}

    @Override
    public void handle(GameMessage message) {
        // This handler is not a background one, so the dispatcher runs it only while an activity
        // is current.
        if (multiplayerState.getGame() != null) {
            // Queue the action and let the delegate play pending remote actions.
            multiplayerState.getRemoteGameActions().add(message);

            multiplayerDelegate.playRemoteActions();
        }

        // remove boot button for player
        PlayerPosition playerPosition = messageUtils.getPlayerPositionFromMessage(message);
        if (playerPosition != null && multiplayerState.getGame() != null) {
            Player player = multiplayerState.getGame().playerWithPosition(playerPosition);
            if (player != null) {
                multiplayerActivityController.hideBootButtonForPlayer(player);
            }
        }
    }
}
