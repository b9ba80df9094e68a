/*
 * Drives login through the Facebook SDK and turns the signed-in session into account data for the
 * shared authenticator interface. The constructor wires dependencies, binds one SDK login callback
 * to its own CallbackManager and registers itself in ServiceAuthenticatorManager under "facebook".
 * authenticate starts the SDK login flow and parks its handler in a field. The result comes back
 * only when the host forwards onActivityResult; the callback then answers that handler and clears
 * it. reAuthenticate and requestServerServiceAuthenticationParameters read the SDK's current
 * access token instead, so they need an earlier successful login.
 */
package com.ixdaria.accountclient.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.util.JsonHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.NotificationCenter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galroren.exception.ExceptionHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class that handles login and session interaction with Facebook
 *
 * Usage:
 *      - registers itself with the ServiceAuthenticatorManager under the service name "facebook"
 *      - forward your Activity's onActivityResult to onActivityResult
 *
 *      - requires context value
 *      - requires currentActivity value
 *      - requires notificationCenter value
 */

public class FacebookController implements ServiceAuthenticator {
    private static final Logger logger = LoggerFactory.getLogger("FacebookController");

    private Activity currentActivity;
    private Context context;
    private AppKeyValueStore keyValueStore;
    private NotificationCenter notificationCenter;
    private Analytics analytics;
    private ExceptionHandler exceptionHandler;
    private List<String> permissions;
    /**
     * Created once per controller and bound to the login callback in setupLoginCallback;
     * onActivityResult must reach this same instance or the callback never fires.
     */
    private CallbackManager callbackManager;
    /**
     * Handler for the login in progress. Only one is held, so a second authenticate call before
     * the first finishes replaces it and the first handler is never called; it is cleared after
     * any outcome is delivered.
     */
    private AuthenticateCompletionHandler authenticateCompletionHandler;

    public FacebookController() {
        // Each request names a registered object and the field to fill through the matching setter
        // below; the controller itself is then registered as FacebookController.
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.registerObject(this, "FacebookController");

        // Set the initial permissions to request from the user while logging in
        permissions = Arrays.asList("email");

        // The callback manager must exist before setupLoginCallback binds to it, hence this order.
        callbackManager = CallbackManager.Factory.create();
        setupLoginCallback();

        // A later registration under the same name replaces this one in the manager.
        ServiceAuthenticatorManager.registerAuthenticator("facebook", this);

        // Support LDU and personalised ads
        if (AndroidUtils.isRestrictedStateOptOutUser()) {
            // Passes the single option LDU and the two numeric arguments as they stand, only for
            // users the utility reports as opted out.
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
        }

        // Automatic app-event logging and advertiser ID collection are switched on only when
        // personalised ads are allowed; nothing here switches them off otherwise.
        if (AndroidUtils.allowsPersonalizedAds()) {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }

    /**
     * Enables auto-init and fully initializes the SDK; authenticate and reAuthenticate both call
     * this on every entry, before touching AccessToken or LoginManager.
     */
    private void initializeSdk() {
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
    }

    /** Call this on your Activity's onActivityResult in order for the Facebook SDK to work */
    public boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // Returns whether the callback manager handled the result; the activity argument is not
        // used.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void resetAuthenticator() {
        // Logging out also removes the stored user id, so after a reset getUserGraphId has nothing
        // stored to return.
        logout();
    }

    /** Provides the stored facebook user Id */
    public String getUserGraphId() {
        // Set only by a successful reAuthenticate; authenticate never stores it, and any reset or
        // new authenticate removes it.
        return keyValueStore.getString("FBUserID");
    }

    @Override
    public void reAuthenticate(final ReAuthenticateCompletionHandler completionHandler) {
        initializeSdk();
        // No current token means there is no session to read, so the controller is reset before
        // the failure is reported; a null handler just skips the report.
        if (AccessToken.getCurrentAccessToken() == null) {
            // No user session
            resetAuthenticator();
            if (completionHandler != null) {
                Exception error = new Exception("You need to login with Facebook before you can continue.");
                completionHandler.onFailure(error);
            }

        } else {
            Bundle params = new Bundle();
            // Asks the Graph me endpoint for just these fields; the success branch below reads id,
            // name, first_name, last_name and email from the reply.
            params.putString("fields", "id,email,name,first_name,last_name");
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me",
                    params, null);
            logger.debug("FacebookController: send me request");
            request.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {

                    logger.debug("FacebookController: me request response {}", response);
                    if (response.getError() != null) {
                        // Clearing the SDK token makes later reAuthenticate and server parameter
                        // requests fail until the user logs in again.
                        AccessToken.setCurrentAccessToken(null);
                        logger.error("Error for Facebook request: " + response.getError().toString());
                        // The error is reported twice: as a tracked error with its text, and as a
                        // generic Error event carrying source, type, id and description
                        // attributes.
                        Map<String, Object> params = new HashMap<>();
                        params.put("error", response.getError().toString());
                        analytics.trackError("FacebookController/MeRequestFailed", params);

                        Map<String, Object> errorAttributes = new HashMap<>();
                        errorAttributes.put("Source", "FacebookController");
                        errorAttributes.put("Type", "MeRequestFailed");
                        errorAttributes.put("ErrorId", "62edddee");
                        errorAttributes.put("ErrorDescription", response.getError().toString());

                        analytics.trackEvent("Error", errorAttributes);

                        if (completionHandler != null) {
                            Exception error = new Exception("Sorry, Facebook login failed. Please try again soon.");
                            completionHandler.onFailure(error);
                        }

                    } else {

                        Map<String, Object> responseParams;
                        try {
                            // Malformed JSON is rethrown unchecked from inside the callback, so in
                            // that case the completion handler gets neither success nor failure.
                            responseParams = JsonHelper.toMap(response.getJSONObject());
                        }
                        catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        String userId = (String) responseParams.get("id");
                        // Stored before the handler runs, so getUserGraphId returns this id from
                        // then on.
                        keyValueStore.setString("FBUserID", userId);

                        ServiceAccountProperties serviceAccountProperties = new ServiceAccountProperties();
                        serviceAccountProperties.setServiceUserId(userId);
                        serviceAccountProperties.setServiceUserName((String) responseParams.get("name"));

                        // The default display name is the first name plus the first letter of the
                        // last name, e.g. first_name Sam and last_name Reed give "Sam R". An empty
                        // last name falls through to the full name, and with no name key at all
                        // the result is Anonymous.
                        if (responseParams.containsKey("first_name") && responseParams.containsKey("last_name") && ((String) responseParams.get("last_name")).length() > 0) {
                            serviceAccountProperties.setDefaultDisplayName(String.format("%s %s", responseParams.get("first_name"), ((String) responseParams.get("last_name")).substring(0, 1)));
                        }
                        else if (responseParams.containsKey("name")) {
                            serviceAccountProperties.setDefaultDisplayName((String) responseParams.get("name"));
                        }
                        else {
                            serviceAccountProperties.setDefaultDisplayName("Anonymous");
                        }

                        // A missing email key leaves the email null.
                        serviceAccountProperties.setEmail((String) responseParams.get("email"));

                        if (completionHandler != null) {
                            completionHandler.onSuccess(serviceAccountProperties);
                        }
                    }
                }
            });
            // Sends the request asynchronously; every handler call above happens later, from the
            // SDK callback.
            GraphRequest.executeBatchAsync(request);
        }
    }

    private void logout() {
        // Ends the SDK login session, then drops the stored user id.
        LoginManager.getInstance().logOut();
        resetDevice();
    }

    private void resetDevice() {
        keyValueStore.removeKey("FBUserID");
    }

    @Override
    public void authenticate(final AuthenticateCompletionHandler authenticateCompletionHandler) {
        initializeSdk();

        // Kept for the login callback, which delivers and clears it once the SDK reports success,
        // cancel or error.
        this.authenticateCompletionHandler = authenticateCompletionHandler;

        // Starting from a logged-out state makes each authenticate a fresh login instead of
        // reusing an old session.
        resetAuthenticator();

        // Start time that the success callback reads to log how long the login took; the callback
        // removes the key afterwards.
        keyValueStore.setLong("FacebookAuthTime", System.currentTimeMillis());

        LoginManager instance = LoginManager.getInstance();
        // Uses the native Facebook app when it can and falls back to another login method
        // otherwise.
        instance.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // Needs currentActivity to have been injected; the outcome returns through
        // onActivityResult into the callback registered in setupLoginCallback.
        instance.logInWithReadPermissions(currentActivity, permissions);
    }

    private void setupLoginCallback() {
        // Registered once, from the constructor. Every outcome reads the shared handler field, so
        // only the most recent authenticate caller hears back, and events with no pending handler
        // are ignored.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        long facebookAuthTime = keyValueStore.getLong("FacebookAuthTime");
                        keyValueStore.removeKey("FacebookAuthTime");
                        // The elapsed time is the difference between two System.currentTimeMillis
                        // readings, e.g. a start of 1000 and a now of 4500 give 3500.
                        long timeTaken = System.currentTimeMillis() - facebookAuthTime;

                        logger.debug("Facebook authentication completed in {} seconds", timeTaken);

                        if (authenticateCompletionHandler != null) {
                            // Success carries no account data here; account details come from
                            // reAuthenticate, which reads the token this login leaves behind.
                            authenticateCompletionHandler.onSuccess();
                            authenticateCompletionHandler = null;
                        }
                    }

                    @Override
                    public void onCancel() {
                        logger.debug("Facebook login cancelled");
                        if (authenticateCompletionHandler != null) {
                            // Cancellation is reported with cancelledByUser true and no error.
                            authenticateCompletionHandler.onFailure(true, null);
                            authenticateCompletionHandler = null;
                        }
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        // The token is cleared so that no half-finished session survives for
                        // reAuthenticate or server parameter requests.
                        AccessToken.setCurrentAccessToken(null);
                        // Something went very wrong
                        logger.error("Facebook session error", exception);
                        exceptionHandler.handleException(exception);

                        analytics.trackError("FacebookController/StateChangeError");

                        Map<String, Object> errorAttributes = new HashMap<>();
                        errorAttributes.put("Source", "FacebookController");
                        errorAttributes.put("Type", "StateChangeError");
                        errorAttributes.put("ErrorId", "9671tfgdh");

                        analytics.trackEvent("Error", errorAttributes);

                        if (authenticateCompletionHandler != null) {
                            Exception error = new Exception("Sorry, Facebook login failed. Please try again soon.");
                            // Reported as not cancelled by the user, with a generic message
                            // instead of the SDK exception.
                            authenticateCompletionHandler.onFailure(false, error);
                            authenticateCompletionHandler = null;
                        }
                    }
                });
    }

    @Override
    public void requestServerServiceAuthenticationParameters(final AuthenticationParametersCompletionHandler authenticationParametersCompletionHandler) {
        // Unlike authenticate and reAuthenticate, this does not call initializeSdk before reading
        // the token.
        String accessToken = (AccessToken.getCurrentAccessToken() != null) ?
                AccessToken.getCurrentAccessToken().getToken() :
                null;

        if (accessToken == null) {
            logger.error("Could not get access token for facebook login");

            Map<String, Object> errorAttributes = new HashMap<>();
            errorAttributes.put("Source", "FacebookController");
            errorAttributes.put("Type", "NoAccessToken");
            errorAttributes.put("ErrorId", "3ea21021");

            analytics.trackEvent("Error", errorAttributes);

            RuntimeException fbLoginException = new RuntimeException("Could not get access token for facebook login");
            // The handler is used without a null check, so callers must pass one; exactly one of
            // onFailure or onSuccess runs, synchronously.
            authenticationParametersCompletionHandler.onFailure(fbLoginException);
        }
        else {

            Map<String, String> authParameters = new HashMap<>();
            // The server receives the raw token under the key accessToken.
            authParameters.put("accessToken", accessToken);

            authenticationParametersCompletionHandler.onSuccess(authParameters);
        }
    }

    @Override
    public void loadFriends(LoadFriendsSuccessHandler loadFriendsSuccessHandler) {

    }

    public void setCurrentActivity(final Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    public void setAnalytics(final Analytics analytics) {
        this.analytics = analytics;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setExceptionHandler(final ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
