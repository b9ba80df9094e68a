/*
 * Game-specific hooks the multiplayer controller relies on: creating local and networked players,
 * starting games and hands from remote data, replaying remote actions, giving a status string,
 * building options and a serializer, and listing the table option keys this client supports. The
 * controller hides any table whose options fall outside that set.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDelegate;
import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.cardgame.Player;
import com.ixdaria.json.JsonSerializer;

import java.util.Map;
import java.util.Set;

public interface MultiplayerDelegate<CardGameType extends CardGame, CardGameOptionsType extends CardGameOptions> extends CardGameDelegate {
    Player createLocalPlayer();
    Player createNetworkedPlayer(final boolean ai);

    void startNewHandWithRemoteDeck();
    void startNewGame(CardGameType game);
    void playRemoteActions();

    String getGameStatus(final CardGameType game);

    CardGameOptionsType createGameOptions(final Map<String, Object> options);

    JsonSerializer createGameSerializer();

    Set<String> getClientSupportedOptions();

    void playerIsAwaitingPlayInUI(Player localPlayer);
}
