/*
 * Lets an object receive the shared MultiplayerController through a setter.
 */
package com.ixdaria.multiplayer;

public interface MultiplayerControllerAware {
    public void setMultiplayerController(MultiplayerController multiplayerController);
}
