// Stand-in for Google Sign-In: the signed-in account, here always the one local user.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * The id token is a plain fixed string, not a signed token that a server could verify as Google
 * Sign-In's tokens can be.
 */
public class GoogleSignInAccount {

    static final GoogleSignInAccount LOCAL_ACCOUNT = new GoogleSignInAccount(
            "local-google-user-1", "local-google-id-token", "Local Player", "Local", "Player", "local.player@example.com");

    private final String id;
    private final String idToken;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final String email;

    private GoogleSignInAccount(String id, String idToken, String displayName, String givenName, String familyName, String email) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The local user has no photo.
     */
    public Uri getPhotoUrl() {
        return null;
    }
}
