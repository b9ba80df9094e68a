/*
 * Exception carrying a short title alongside its message, used for user-facing login failure text.
 */
package com.ixdaria.multiplayer;

public class MultiplayerLoginControllerError extends Exception {
    String title;

    public MultiplayerLoginControllerError(String title, String message) {
        super(message);

        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }
}
