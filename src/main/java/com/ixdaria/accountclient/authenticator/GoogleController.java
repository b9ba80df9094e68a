/*
 * Drives sign-in through GoogleApiClientManager and adapts it to the shared authenticator
 * interface. Sign-in results do not come back from the calls made here but as notifications, which
 * the constructor subscribes to. Each notification marks sign-in as finished and dispatches to
 * loginSucceeded or loginFailed, which resolve at most one parked reAuthenticate handler and one
 * parked authenticate handler, then clear them. The Google user id saved during authenticate is
 * what reAuthenticate compares the current account against, so a reset between the two makes
 * reauthentication fail.
 */
package com.ixdaria.accountclient.authenticator;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.google.GoogleTokenCallback;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galroren.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class that handles login and session interaction with Google
 *
 * Usage:
 *      - registers itself with the ServiceAuthenticatorManager under the service name "google"
 *      - sign-in results arrive via the Notification Center
 *
 *      - requires notificationCenter value
 */

public class GoogleController implements ServiceAuthenticator {
    private static final Logger logger = LoggerFactory.getLogger("GoogleController");

    private Context context;
    private Activity currentActivity;
    private AppKeyValueStore keyValueStore;
    private NotificationCenter notificationCenter;
    private GoogleApiClientManager googleApiClientManager;
    private AuthenticateCompletionHandler authenticateCompletionHandler;
    private ReAuthenticateCompletionHandler reAuthenticateCompletionHandler;
    private ExceptionHandler exceptionHandler;
    private Analytics analytics;
    /**
     * Set true by the first sign-in notification and never set back; until then reAuthenticate
     * only parks its handler.
     */
    private boolean googleSignInCompleted = false;

    /**
     * Key-value store key that holds the signed-in Google user id.
     */
    private static final String UserIdKey = "GoogleControllerUserId";

    public GoogleController() {
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, GoogleApiClientManager.class);
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.registerObject(this, "GoogleController");

        // notificationCenter is used right after injection is requested, so injection must have
        // filled it by this point or the call throws NullPointerException.
        notificationCenter.addObserver(this, "signInDidFail", "GoogleApiClientSignInDidFailNotification");
        notificationCenter.addObserver(this, "signInDidSucceed", "GoogleApiClientDidSignInNotification");

        // Asks the shared sign-in options builder for profile data, which reAuthenticate later
        // reads as names and photo URL.
        googleApiClientManager.getSignInOptionsBuilder().requestProfile();

        ServiceAuthenticatorManager.registerAuthenticator("google", this);
    }

    public void signInDidSucceed(final Notification notification) {
        googleSignInCompleted = true;
        loginSucceeded();
    }

    public void signInDidFail(final Notification notification) {
        googleSignInCompleted = true;
        // A missing user-info value counts as not cancelled.
        Boolean cancelledByUser = (Boolean)notification.getUserInfoKey("GoogleApiClientSignInCancelledUserInfoKey");
        loginFailed(cancelledByUser != null && cancelledByUser);
    }

    private void loginFailed(boolean cancelledByUser) {
        // A parked reAuthenticate is rerun now that sign-in has finished. With the flag set, it
        // runs its checks and reports through the handler, and the handler is cleared afterwards.
        if (reAuthenticateCompletionHandler != null) {
            reAuthenticate(reAuthenticateCompletionHandler);
            reAuthenticateCompletionHandler = null;
        }

        if (authenticateCompletionHandler != null) {
            // Fails the pending authenticate, using the cancel flag from the notification.
            authenticateCompletionHandler.onFailure(cancelledByUser, new Exception("Sorry, Google login failed. Please try again soon."));
            authenticateCompletionHandler = null;
        }
    }

    private void loginSucceeded() {
        if (reAuthenticateCompletionHandler != null) {
            // The handler is detached before the call, so the rerun reAuthenticate starts with no
            // parked handler.
            final ReAuthenticateCompletionHandler pendingHandler = reAuthenticateCompletionHandler;
            reAuthenticateCompletionHandler = null;
            // Runs before the authenticate branch below, so it compares the account against the id
            // stored before this sign-in. authenticate has just removed that id, so a reauth
            // parked during a fresh authenticate fails.
            reAuthenticate(pendingHandler);
        }

        if (authenticateCompletionHandler != null) {
            // The account id is saved only when the manager reports being signed in; success is
            // reported either way.
            if (googleApiClientManager.isSignedIn()) {
                final GoogleSignInAccount googleSignInAccount = googleApiClientManager.getSignInAccount();
                String userId = googleSignInAccount.getId();
                keyValueStore.setString(UserIdKey, userId);
            }
            authenticateCompletionHandler.onSuccess();
            authenticateCompletionHandler = null;
        }
    }

    public boolean isSupported() {
        // Needs both an injected client manager and Play Services support; otherwise authenticate
        // fails at once.
        return googleApiClientManager != null && AndroidUtils.isGooglePlayServicesSupported();
    }

    @Override
    public void reAuthenticate(final ReAuthenticateCompletionHandler completionHandler) {
        if (!googleSignInCompleted) {
            // Only one handler is parked; a second call before sign-in finishes replaces it, and
            // the first is never answered.
            reAuthenticateCompletionHandler = completionHandler;

        } else {
            if (googleApiClientManager.isSignedIn()) {
                // are we already logged in?
                boolean validReauth = false;

                String previousUserId = getUserId();

                final GoogleSignInAccount googleSignInAccount = googleApiClientManager.getSignInAccount();
                // Valid only when an id was stored and matches the current account. For example,
                // stored 123 with account 123 succeeds, while stored 123 with account 456, or
                // nothing stored, takes the failure path below.
                if (previousUserId != null && googleSignInAccount != null && previousUserId.equals(googleSignInAccount.getId())) {
                    ServiceAccountProperties properties = new ServiceAccountProperties();
                    properties.setServiceUserId(previousUserId);

                    String displayName;
                    if (googleSignInAccount.getDisplayName() != null) {
                        displayName = googleSignInAccount.getDisplayName();
                    } else {
                        // Anonymous fills in when the account has no display name.
                        displayName = "Anonymous";
                    }
                    properties.setServiceUserName(displayName);

                    // Default to setDisplayName to first name + initial of last name
                    if (googleSignInAccount.getGivenName() != null && googleSignInAccount.getFamilyName() != null
                            && googleSignInAccount.getFamilyName().length() > 0) {

                        // The default display name is the given name plus the first letter of the
                        // family name, e.g. Sam and Reed give "Sam R"; otherwise it falls back to
                        // the service user name set above.
                        properties.setDefaultDisplayName(String.format("%s %s",
                                googleSignInAccount.getGivenName(), googleSignInAccount.getFamilyName().substring(0, 1)));
                    } else {
                        properties.setDefaultDisplayName(properties.getServiceUserName());
                    }

                    properties.setEmail(googleSignInAccount.getEmail());

                    if (googleSignInAccount.getPhotoUrl() != null) {
                        properties.setImageURL(googleSignInAccount.getPhotoUrl().toString());
                    }

                    if (completionHandler != null) {
                        completionHandler.onSuccess(properties);
                    }

                    validReauth = true;
                }

                // Failure is reported first; the analytics calls run even when the handler is
                // null.
                if (!validReauth) {
                    if (completionHandler != null) {
                        completionHandler.onFailure(new Exception("The Google user has changed since last login."));
                    }
                    analytics.trackError("GoogleController/ChangedUserIdForReauth");

                    Map<String, Object> errorAttributes = new HashMap<>();
                    errorAttributes.put("Source", "GoogleController");
                    errorAttributes.put("Type", "ChangedUserIdForReauth");
                    errorAttributes.put("ErrorId", "jdbwi39");

                    analytics.trackEvent("Error", errorAttributes);
                }
            }
            else {
                // Not being signed in at all is reported without analytics.
                if (completionHandler != null) {
                    completionHandler.onFailure(new Exception("You need to login with Google before you can continue."));
                }
            }
        }
    }

    @Override
    public void authenticate(final AuthenticateCompletionHandler authenticateCompletionHandler) {
        // The stored id is removed first, even when the device turns out not to be supported.
        resetAuthenticator();

        if (isSupported()) {
            this.authenticateCompletionHandler = authenticateCompletionHandler;

            // An existing session completes at once, synchronously, through loginSucceeded, which
            // stores the current account id; otherwise the result arrives later as a notification.
            if (googleApiClientManager.isSignedIn()) {
                loginSucceeded();
            }
            else {
                googleApiClientManager.signIn(currentActivity);
            }

        } else {
            analytics.trackError("GoogleController/GooglePlayServicesNotSupported");

            Map<String, Object> errorAttributes = new HashMap<>();
            errorAttributes.put("Source", "GoogleController");
            errorAttributes.put("Type", "GooglePlayServicesNotSupported");
            errorAttributes.put("ErrorId", "ncnsu2ld");

            analytics.trackEvent("Error", errorAttributes);

            // The unsupported case never parks the handler, so only this direct call answers it.
            if (authenticateCompletionHandler != null) {
                authenticateCompletionHandler.onFailure(false, new Exception("Sorry, Google login failed. Please, update Google Play Services to the latest version."));
            }
        }
    }

    @Override
    public void resetAuthenticator() {
        logout();
    }

    private void logout() {
        // Only the stored id is cleared. The manager's sign-in state is left alone, so the next
        // authenticate goes straight to loginSucceeded if the manager still reports being signed
        // in.
        keyValueStore.removeKey(UserIdKey);
    }

    public String getUserId() {
        return keyValueStore.getString(UserIdKey);
    }

    @Override
    public void requestServerServiceAuthenticationParameters(final AuthenticationParametersCompletionHandler authenticationParametersCompletionHandler) {
        // Throws on any thread other than the main one, before the handler is touched.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("requestServerServiceAuthenticationParameters should be called on the main thread.");
        }

        googleApiClientManager.requestToken(new GoogleTokenCallback() {
            @Override
            public void onSuccess(final String token) {
                Map<String, String> authParameters = new HashMap<>();
                // The server receives the token under the key googleAuthToken.
                authParameters.put("googleAuthToken", token);

                authenticationParametersCompletionHandler.onSuccess(authParameters);
            }

            @Override
            public void onFailure() {
                RuntimeException googleLoginException = new RuntimeException("Failed to get Google auth token");
                // The failure goes to the exception handler as well as to the caller; the callback
                // gives no reason, so the message is generic.
                exceptionHandler.handleException(googleLoginException);
                authenticationParametersCompletionHandler.onFailure(googleLoginException);
            }
        });
    }

    @Override
    public void loadFriends(LoadFriendsSuccessHandler loadFriendsSuccessHandler) {

    }

    public void setCurrentActivity(final Activity activity) {
        currentActivity = activity;
    }

    public void setGoogleApiClientManager(GoogleApiClientManager googleApiClientManager) {
        this.googleApiClientManager = googleApiClientManager;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setNotificationCenter (NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setExceptionHandler (final ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAnalytics(final Analytics analytics) {
        this.analytics = analytics;
    }

    public void setContext(final Context context) {
        this.context = context;
    }
}
