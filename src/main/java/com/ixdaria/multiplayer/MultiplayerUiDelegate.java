/*
 * Declares the callbacks the multiplayer layer uses to drive an app's screens: alerts and confirm
 * dialogs, modal progress, table and pool transitions, push-notification handling, chat and
 * navigation. The type parameter lets startNewGame receive the app's own CardGame subtype. It
 * extends AccountUIDelegate, redeclares that interface's six-argument confirm dialog and adds an
 * overload with a modal flag.
 */
package com.ixdaria.multiplayer;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.ixdaria.accountclient.AccountUIDelegate;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.multiplayer.state.PlayerInfo;

import java.util.List;
import java.util.Map;

public interface MultiplayerUiDelegate<CardGameType extends CardGame> extends AccountUIDelegate {
	
	// UI implementations for the core multiplayer functionality: loading UI, alerts
	// and switching screens. Apps provide the specific UI details for these events.
	
	Activity getMainActivity();
	
	// Alerts
	// The variants with a boolean take a "modal" flag.
	void displayAlert(String title, String message);
	void displayAlert(String title, String message, boolean modal);
	void displayAlert(String title, String message, Runnable action);
	void displayAlert(String title, String message, Runnable action, boolean modal);
	@Override
	void displayConfirmDialog(String title, String message, String okTitle, final Runnable yesAction, final String cancelTitle, final  Runnable noAction);
	void displayConfirmDialog(String title, String message, String okTitle, final Runnable yesAction, final String cancelTitle, final  Runnable noAction, boolean modal);

	void joinMultiplayerTable();
	void leaveMultiplayerTable();

	/**
	 * Takes the options map to rejoin a matchmaking pool with after leaving the table.
	 */
	void leaveMultiplayerTableAndRejoinPool(Map<String, Object> optionsToRejoinPoolWith);

	void leaveMultiplayerTableFromUI();
	void displayModalProgress(String string);
	
	void playersJoinedGame(List<PlayerInfo> allPlayers);
	boolean isAppInBackground();

	void handleExternalPushNotificationUserInfo(Map<String, Object> userInfo);
	void handlePushNotificationUserInfo(Map<String, Object> userInfo);
	void hideModalProgress();
	void showInviteFriends();
	void showCommunityPolicy();
	void receivedChatMessage(ChatMessage m);
	void startNewGame(CardGameType game);
	void showAppInAppStore();
	Drawable getRandomAvatarImage();
	void navigateMultiplayerToMainMenu();
	void enterMultiplayer();
	void exitMultiplayer();
	void playerDisconnected(Player player);
	void displayDialog(MultiplayerDialogType dialogType);
	void hideMultiplayerGameOptions();
	void terminateMultiplayerConnections();
	void showAddTokens();
}
