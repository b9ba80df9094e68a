/*
 * Receives requestToken's outcome: an ID token on success, or failure.
 */
package com.ixdaria.android.google;

public interface GoogleTokenCallback
{
    public void onSuccess(String token);

    public void onFailure();
}
