/*
 * Creates one instance of each multiplayer UI controller and service and keeps no reference to any
 * of them, so any lasting effect comes from what their constructors do.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.multiplayer.ui.invite.MultiplayerInvitationController;

/**
 * Bootstrap the objects
 *
 */
public class MultiplayerUIObjectFactory {

	public static void createObjects() {
		new MultiplayerConnectionController();
		new UserImageService();
		new MultiplayerNavController();

	    new MultiplayerInvitationController();
		new MultiplayerActivityController();
		new MultiplayerActivityResultHandler();
		new MultiplayerFriendController();

		new CardGamePlayerImageService();
	}
}
