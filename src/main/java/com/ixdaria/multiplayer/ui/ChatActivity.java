/*
 * Lets chat UI code ask its host activity to hide the chat.
 */
package com.ixdaria.multiplayer.ui;

public interface ChatActivity {

    void hideChat();

}
