/*
 * Manages Google sign-in and reports the outcome through NotificationCenter. The constructor
 * builds options that request email and an ID token for the client id in app metadata, and it
 * listens for ActivityGotResult. buildClientIfNeeded creates the client once from those options
 * and starts a sign-in right away. signIn(Activity) either opens the interactive sign-in screen
 * from the given activity or signs in silently when no activity is given. Both paths post a
 * did-sign-in or a sign-in-did-fail notification. The cached signInAccount decides isSignedIn, and
 * requestToken falls back on it.
 */
package com.ixdaria.android.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.android.view.AstarPreferenceActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleApiClientManager 
{
	private final static Logger logger = LoggerFactory.getLogger("GoogleApiClientManager");

    public static final String GoogleApiClientDidSignInNotification = "GoogleApiClientDidSignInNotification";
	public static final String GoogleApiClientSignInDidFailNotification = "GoogleApiClientSignInDidFailNotification";
    public static final String GoogleApiClientSignInCancelledUserInfoKey = "GoogleApiClientSignInCancelledUserInfoKey";

	/**
	 * Holds the activity only while an interactive sign-in may be pending; it is cleared when that
	 * activity stops.
	 */
	Activity loginActivity;
    Context context;

    NotificationCenter notificationCenter;
    GoogleSignInOptions.Builder signInOptionsBuilder;
    GoogleSignInClient client;
    GoogleSignInAccount signInAccount;

    /**
     * Request code passed to startActivityForResult; handleActivityResult ignores any result
     * carrying a different code.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 1002;
	
	public GoogleApiClientManager()
	{
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		// Activity results reach this object only through this notification; the method name
		// string must match activityGotResult below.
		notificationCenter.addObserver(this, "activityGotResult", "ActivityGotResult", null);

		String webClientId = AndroidUtils.getAppMetadata().getString("com.ixdaria.google.authentication.ClientId");

        // The builder stays open for changes via getSignInOptionsBuilder until buildClientIfNeeded
        // turns it into the client.
        signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(webClientId);
	}

	public void buildClientIfNeeded()
    {
        // The client is built only once, so options changed afterwards have no effect; if no login
        // activity is set at this point, the following signIn is silent.
        if (client == null)
        {
            client = GoogleSignIn.getClient(context, signInOptionsBuilder.build());
            signIn();
        }
    }
	
	protected void setLoginActivity(Activity activity)
	{
		// The old activity's stop observer is removed first, so that activity stopping later
		// cannot clear a newer login activity.
		if (this.loginActivity != null)
		{
			notificationCenter.removeObserver(this, "ActivityDidStopNotification", this.loginActivity);
		}

		this.loginActivity = activity;
		
		if (this.loginActivity != null)
		{
			notificationCenter.addObserver(this, "activityDidStop", "ActivityDidStopNotification", this.loginActivity);
		}
	}	
	
	/**
	 * Once the login activity stops it is cleared, so a later internal signIn, such as from
	 * buildClientIfNeeded, takes the silent path.
	 */
	public void activityDidStop(Notification notification)
	{
		setLoginActivity(null);
	}

	public void activityGotResult(Notification notification)
	{
		// The user data map must hold requestCode and resultCode as Integer values and the Intent
		// under the key intent; a null code fails on unboxing.
		handleActivityResult((Integer)notification.getUserData().get("requestCode"), (Integer)notification.getUserData().get("resultCode"), (Intent)notification.getUserData().get("intent"));
    }

	public void signIn(Activity loginActivity)
	{
		// A null activity is allowed and selects silent sign-in; any other activity must extend
		// one of the two base classes, or a RuntimeException is thrown before anything changes.
		if (loginActivity != null && (! (loginActivity instanceof AstarActivity) && ! (loginActivity instanceof AstarPreferenceActivity)))
		{
			throw new RuntimeException("login activity must inherit from AstarActivity or AstarPreferenceActivity");
		}
		
		// A call made while already signed in does nothing: the login activity stays unchanged and
		// no notification is posted.
		if (! isSignedIn())
		{			
			setLoginActivity(loginActivity);
			signIn();
		}		
	}

    private void signIn()
    {
		// There are 2 modes of signing in with Google that we care about here:
		// 1) Silent sign in
		// 2) Interactive sign in through a login activity

		// Don't provide a loginActivity for that silent sign in use case.

    	if (loginActivity != null)
    	{
    		// The outcome is handled in handleActivityResult once an ActivityGotResult
    		// notification carrying REQUEST_GOOGLE_SIGN_IN arrives.
    		Intent signInIntent = client.getSignInIntent();
    		loginActivity.startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    	}
    	else
    	{
            client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
		    {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task)
			    {
                    try
				    {
                        signInAccount = task.getResult(ApiException.class);
                        logger.debug("Completed silent sign in");

				        notificationCenter.postNotification(GoogleApiClientManager.GoogleApiClientDidSignInNotification, GoogleApiClientManager.this, null);
                    }
				    catch (ApiException e)
				    {
                        logger.debug("Error during attempted silent sign in: {}", e.getStatusCode());

						Map<String, Object> info = new HashMap<String, Object>();
						// The flag is true only for status 12501, so observers can tell that code
						// apart from other failures; for example, status 7 gives false.
						info.put(GoogleApiClientSignInCancelledUserInfoKey, e.getStatusCode() == 12501);

						notificationCenter.postNotification(GoogleApiClientManager.GoogleApiClientSignInDidFailNotification, GoogleApiClientManager.this, info);
                    }
			    }
		    });
    	}
    }

    /**
     * Unlike signIn, this tries a silent sign-in and answers through the callback rather than
     * through notifications; if the attempt fails, it falls back to the cached account's ID token,
     * which may come from an earlier sign-in.
     */
    public void requestToken(final GoogleTokenCallback callback)
    {
        client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task)
            {
                try
                {
                    signInAccount = task.getResult(ApiException.class);
                    logger.debug("Completed silent sign in for token");

                    callback.onSuccess(signInAccount.getIdToken());
                }
                catch (ApiException e)
                {
                    // Try to use the cached in memory token, if we have one

                    if (signInAccount != null)
                    {
                        callback.onSuccess(signInAccount.getIdToken());
                        logger.debug("Error during attempted silent sign in for token (use cached token): {}", e.getStatus());
                    }
                    else
                    {
                        callback.onFailure();
                        logger.debug("Error during attempted silent sign in for token (no token): {}", e.getStatus());
                    }
                }
            }
        });
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == REQUEST_GOOGLE_SIGN_IN)
    	{
    		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

    		try
    		{
    			this.signInAccount = task.getResult(ApiException.class);

				this.notificationCenter.postNotification(GoogleApiClientManager.GoogleApiClientDidSignInNotification, this, null);
    		}
    		catch (ApiException e)
    		{
				logger.error("Error during attempted sign in: {}", e.getStatusCode());

				Map<String, Object> info = new HashMap<String, Object>();
				info.put(GoogleApiClientSignInCancelledUserInfoKey, e.getStatusCode() == 12501);

				this.notificationCenter.postNotification(GoogleApiClientManager.GoogleApiClientSignInDidFailNotification, this, info);
    		}
    	}
    }
    
    public boolean isSignedIn()
    {
    	return this.signInAccount != null;
    }

    public GoogleSignInOptions.Builder getSignInOptionsBuilder()
    {
        // Once the client exists its options are fixed, so changes made through the builder would
        // be lost; a RuntimeException refuses access instead.
        if (client != null)
        {
            throw new RuntimeException("Do not access builder after client has been created");
        }

        return signInOptionsBuilder;
    }
    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter)
	{
		this.notificationCenter = notificationCenter;
	}
}
