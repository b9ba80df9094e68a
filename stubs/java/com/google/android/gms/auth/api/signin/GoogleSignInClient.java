// Stand-in for Google Sign-In: silent sign-in succeeds at once with the local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * An intent for a sign-in screen; no activity answers it here. Its result, whatever it is,
     * gives the local account through GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(GoogleSignInAccount.LOCAL_ACCOUNT);
    }
}
