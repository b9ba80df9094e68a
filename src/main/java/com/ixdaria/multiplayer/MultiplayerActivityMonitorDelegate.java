/*
 * Lets a host show or hide a player's boot button and report whether it awaits a human player.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.Player;

public interface MultiplayerActivityMonitorDelegate {
	void hideBootButtonForPlayer(Player player);
	void showBootButtonForPlayer(Player player);
	
	boolean isAwaitingHumanPlayer();
}
