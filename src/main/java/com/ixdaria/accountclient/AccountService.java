/*
 * Client for an account web API. Each public operation builds a parameter map and passes it to
 * makeRequest. makeRequest adds app, device, protocol and login fields, chooses the URL and HTTP
 * method, and sends an AccountRequest whose completion goes to a success or an error handler.
 * Login, linking and profile updates write the returned user into the injected key-value store,
 * which the getters, localStateIsValid and resetDevice then read or clear. Most failure paths
 * record an analytics error and an "Error" event. A login has to complete before device tokens are
 * sent, because sendDeviceToken needs loggedIn and a stored user id.
 */
package com.ixdaria.accountclient;

import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.hash.Md5Hasher;
import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AccountRequestDelegate because makeRequest passes this object as each
 * AccountRequest's delegate, so request outcomes also reach requestDidLoad and requestDidFail.
 */
public class AccountService implements AccountRequestDelegate {

    /**
     * Called by makeRequest with the response map, only when the request completed without an
     * error.
     */
    public interface RequestSuccessHandler {
        public void onSuccess(Map<String, Object> result);
    }

    /**
     * Called by makeRequest with the request's error, after the failure has already been tracked
     * in analytics.
     */
    public interface RequestErrorHandler {
        public void onError(Throwable e);
    }

    /**
     * onSuccess reports whether the server created the user. onWarning is called just before the
     * confirm dialog opens for a server login warning. After onWarning comes either onSuccess or
     * onFailure(Cancelled), depending on the user's choice.
     */
    public interface LoginUserCompletionHandler {
        public void onSuccess(boolean newUser);
        public void onFailure(AccountLoginError errorType);
        public void onWarning();
    }

    /**
     * onFailure's string is ready to show to the user: either the server's linkServiceAccountError
     * text or a sentence built here that names the service.
     */
    public interface LinkServiceAccountCompletionHandler {
        public void onSuccess();
        public void onFailure(String error);
    }

    /**
     * onSuccess receives the user as read back from the key-value store, after setLocalUserData
     * has saved the server's response.
     */
    public interface UpdateUsernameCompletionHandler {
        public void onSuccess(User user);
        // only one of these will be provided
        public void onFailure(Throwable error, String displayNameError); // always check for non-null instead of checking both
    }

    /**
     * Used by updateUserProperty callers. tryUpdateAvatar wraps the caller's handler in one of
     * these so it can update the store first.
     */
    public interface UpdateUserPropertyCompletionHandler {
        public void onSuccess();
        public void onFailure(Throwable error);
    }

    /**
     * onSuccess receives the same UserRating object that is kept in currentUserRating.
     */
    public interface RequestCurrentUserRatingCompletionHandler {
        public void onSuccess(UserRating userRating);
        public void onFailure();
    }

    /**
     * onSuccess receives the whole response map, which may be the cached copy from a request made
     * less than a minute earlier.
     */
    public interface RequestUserRatingReportCompletionHandler {
        public void onSuccess(Map<String, Object> report);
        public void onFailure();
    }

    /**
     * onSuccess receives the response's value entry, which is null when the response has no such
     * entry.
     */
    public interface ReadUserKeyValueTextCompletionHandler {
        public void onSuccess(String value);
        public void onFailure();
    }

    public interface CheckUsernameCompletionHandler {
        public void onComplete(Throwable error, boolean available);
    }

    /**
     * Maps three known service keys to fixed labels; any other key is returned with its first
     * letter upper-cased, so "email" becomes "Email". serviceName must not be null, because equals
     * is called on it.
     */
    public static String displayNameForServiceName(String serviceName) {
        if (serviceName.equals("gamecenter")) {
            return "Game Center";
        }
        else if (serviceName.equals("facebook")) {
            return "Facebook";
        }
        else if (serviceName.equals("google")) {
            return "Google";
        }

        return StringUtils.capitalize(serviceName);
    }

    /**
     * Request and response traffic is logged at debug level through this logger, and failed URLs
     * at error level.
     */
    private static final Logger logger = LoggerFactory.getLogger("AccountService");

    /**
     * Store key for a flag that says the friendNotificationsShown count still has to be sent. It
     * is kept in the key-value store rather than a field, so a pending send outlasts this object.
     */
    private static final String AccountServiceFriendNotificationsShownNeedsUpdateKey = "ASAccountServiceFriendNotificationsShownNeedsUpdate";

    /**
     * Sent as deviceType on every request built by makeRequest.
     */
    private String deviceType;
    private String appGroupName;
    private String appUniqueId;
    /**
     * Sent as appVersion on every request; apiClientVersion comes from AndroidUtils instead.
     */
    private String appVersion;
    /**
     * Sent as osVersion on every request.
     */
    private String osVersion;

    /**
     * This field and the four below are filled through DependencyInjector, using the field names
     * given in the constructor's injection requests.
     */
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private AppKeyValueStore keyValueStore;

    private AppConfig appConfig;
    private AccountUIDelegate accountUIDelegate;

    /**
     * The last getUserRatingReport response and the time it arrived. Together they form the
     * one-minute cache in requestUserRatingReport, and resetDevice clears both.
     */
    private Map<String, Object> cachedUserRatingReport;
    private Date cachedUserRatingReportDate;

    // in-memory cache of the authentication token held in the key-value store
    private String cachedUserAuthenticationToken;

    /**
     * Set true only at the end of a completed login and false only by resetDevice. It is held in
     * memory, so a new instance starts with false even when the store still holds a user.
     */
    private boolean loggedIn;

    /**
     * Set by requestCurrentUserRating and cleared by resetDevice; null until the first successful
     * rating request.
     */
    private UserRating currentUserRating;

    /**
     * Lowest AccountServiceVersion value in the store that localStateIsValid accepts.
     */
    private static final int ACCOUNT_SERVICE_VERSION = 5;

    /**
     * The injection requests come first because the constructor's last line calls
     * notificationCenter, which has to be filled by then. The instance also registers itself with
     * DependencyInjector under the name AccountService.
     */
    public AccountService(String deviceType, String unusedArgument, String appGroupName, String appUniqueId, String appVersion, String osVersion) {

        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "AccountUIDelegate", "accountUIDelegate");

        DependencyInjector.registerObject(this, "AccountService");

        this.deviceType = deviceType;

        this.appGroupName = appGroupName;
        this.appUniqueId = appUniqueId;
        this.appVersion = appVersion;

        this.osVersion = osVersion;

        // Names the handler method as a string, so that string has to stay identical to
        // firebaseCloudMessagingDidRegister.
        this.notificationCenter.addObserver(this, "firebaseCloudMessagingDidRegister", "FirebaseCloudMessagingDidRegisterNotification");
    }

    /**
     * Also sent as deviceUniqueId on every request.
     */
    public String getAccountDeviceUuid() {
        return AndroidUtils.getDeviceUuid();
    }

    /**
     * Read from AppConfig on every call; makeRequest combines it with the port to build each URL.
     */
    public String getAccountApiHost() {
        return this.appConfig.getString("AccountApiHost");
    }
    
    /**
     * Read on every call. Port 443 switches makeRequest to https and drops the port from the URL.
     */
    public int getAccountApiPort() {
        return this.appConfig.getInteger("AccountApiPort");
    }

    /**
     * Takes the registration id from the notification's user info and hands it to
     * registeredForPushNotifications. That method stores the id as unconfirmed and sends it only
     * if a user is logged in.
     */
    public void firebaseCloudMessagingDidRegister(Notification notification) {

        String registrationId = (String)notification.getUserInfoKey("FirebaseCloudMessagingRegistrationIdUserInfoKey");

        this.registeredForPushNotifications(registrationId);
    }

    /**
     * Shared sender for every API call. It copies the caller's parameters, adds the common fields,
     * builds the URL, picks GET or POST, and starts the request. Either handler may be null, and
     * then that outcome is only logged or tracked.
     */
    public void makeRequest(String path,
                            Map<String, Object> parameters,
                            RequestSuccessHandler successHandler,
                            RequestErrorHandler errorHandler) {

        // The caller's map is copied, so the fields added below never change the map the caller
        // passed in.
        Map<String, Object> fullParameters = new HashMap<>();
        fullParameters.putAll(parameters);

        // The common fields are put after the caller's entries, so they replace any caller entry
        // with the same key.
        fullParameters.put("appPlatform", "android");
        fullParameters.put("appGroupName", AndroidUtils.getAppGroupName());
        fullParameters.put("appUniqueId", AndroidUtils.getAppUniqueId());
        fullParameters.put("appVersion", this.appVersion);
        fullParameters.put("deviceUniqueId", this.getAccountDeviceUuid());
        fullParameters.put("deviceType", this.deviceType);
        fullParameters.put("osVersion", this.osVersion);
        fullParameters.put("apiClientType", AndroidUtils.getAppGroupName());
        fullParameters.put("apiClientVersion", AndroidUtils.getAppVersion().toString());
        // Sent as the decimal string of protocolVersion(), which is currently "13".
        fullParameters.put("protocolVersion", Integer.toString(protocolVersion()));

        // The token goes out only when one is cached or stored, so requests made before any login
        // carry no userAuthenticationToken.
        String userAuthenticationToken = this.getCurrentUserAuthenticationToken();
        if (userAuthenticationToken != null) {
            fullParameters.put("userAuthenticationToken", userAuthenticationToken);
        }

        // getCurrentUserId returns -1 when no positive id is stored, so userId is sent only for a
        // stored user. When it is sent, it replaces any caller-supplied userId; for
        // updateUserProperty both values come from getCurrentUserIdString, so they match.
        if (this.getCurrentUserId() > 0) {
            fullParameters.put("userId", this.getCurrentUserIdString());
        }

        String prefix;
        String portString;

        if (this.getAccountApiPort() == 443) {
            prefix = "https://";
            portString = "";
        }
        else {
            portString = String.format(":%d", this.getAccountApiPort());
            prefix = "http://";
        }

        String url = prefix + String.format("%s%s/%s", getAccountApiHost(), portString, path);
        // Only the two paths below are sent as POST, compared without regard to case; every other
        // path uses GET.
        String httpMethod = "GET";
        if (path.equalsIgnoreCase("api/saveUserKeyValueText") ||
            path.equalsIgnoreCase("api/submitAbuseReport")) {

            httpMethod = "POST";
        }

        // Passing this as the delegate sends load and failure callbacks to requestDidLoad and
        // requestDidFail, alongside the completion handler set below.
        AccountRequest request = new AccountRequest(fullParameters,
                                                    httpMethod,
                                                    this,
                                                    url);

        request.setCompletionHandler(new AccountRequestCompletionHandler() {
                                        @Override
                                        public void onCompleted(AccountRequest request, Map<String, Object> result, Throwable error) {

                                            // Logs the caller's original parameters, not
                                            // fullParameters, so the added token and device fields
                                            // do not appear in this line.
                                            logger.debug("Response: path={}, params={}, result={}", path, parameters, result);

                                            // The error path tracks the failure under the request
                                            // path before calling the error handler, so analytics
                                            // records failures even for callers that pass no
                                            // handler.
                                            if (error != null) {
                                                analytics.trackError("AccountService/RequestFailed/" + path);

                                                Map<String, Object> errorMap = new HashMap<>();
                                                errorMap.put("Source", "AccountService");
                                                errorMap.put("Type", "RequestFailed");
                                                // Null path and message values are replaced with
                                                // text, so the event map gets no null values from
                                                // these two fields.
                                                errorMap.put("RequestPath", path == null ? "null" : path);
                                                errorMap.put("ErrorDescription", (error.getMessage() != null ? error.getMessage() : ""));

                                                analytics.trackEvent("Error", errorMap);

                                                if (errorHandler != null) {
                                                    errorHandler.onError(error);
                                                }
                                            }
                                            else {
                                                // A completed request with no error always goes
                                                // here, whatever the result map contains; each
                                                // caller checks the map for error fields itself.
                                                if (successHandler != null) {
                                                    successHandler.onSuccess(result);
                                                }
                                            }
                                        }
                                    }
        );

        logger.debug("Request: path={}, params={}", path, parameters);

        // The completion handler is attached before connect, so it is in place when the request
        // starts.
        request.connect();
    }

    /**
     * Logs in through an external service account and can create the user if needed. On success it
     * saves the user, records the authenticator, notifies observers, and sends any pending device
     * token. A server login warning first asks the user through accountUIDelegate.
     */
    public void loginUser(final String serviceName,
                          final ServiceAccountProperties serviceAccountProperties,
                          final boolean createUserIfNeeded,
                          final Map<String, String> serviceAuthentication,
                          final LoginUserCompletionHandler completionHandler) {

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("serviceName", serviceName);
        // serviceUserId and serviceUserName are put even when null, unlike email and imageURL,
        // which are left out when null.
        parameters.put("serviceUserId", serviceAccountProperties.getServiceUserId());
        parameters.put("serviceUserName", serviceAccountProperties.getServiceUserName());

        if (serviceAccountProperties.getEmail() != null) {
            parameters.put("email", serviceAccountProperties.getEmail());
        }

        if (serviceAccountProperties.getImageURL() != null) {
            parameters.put("imageURL", serviceAccountProperties.getImageURL());
        }

        // Boolean flags are sent as the strings "true" and "false", because every parameter ends
        // up as text in the request.
        parameters.put("createUserIfNeeded", (createUserIfNeeded ? "true" : "false"));
        parameters.put("newUserDisplayName", serviceAccountProperties.getDefaultDisplayName());

        // The service's authentication map is sent as one JSON text parameter, built through
        // JsonObject, and only when the caller supplies it.
        if (serviceAuthentication != null) {
            JsonObject serviceAuthenticationJson = new JsonObject(serviceAuthentication);
            parameters.put("serviceAuthenticationJson", serviceAuthenticationJson.toString());
        }

        this.makeRequest("api/loginUser",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // A missing or false userExists entry fails the login before any
                                 // local state changes. This covers a server refusal when
                                 // createUserIfNeeded is false.
                                 if (!result.containsKey("userExists") || !((Boolean)result.get("userExists"))) {

                                     logger.warn("Attempt to login with user that does not exist");

                                     completionHandler.onFailure(AccountLoginError.UserDoesNotExist);
                                     return;
                                 }

                                 // The steps run in this order for a reason. setLocalUserData
                                 // stores UserID and the token, and loggedIn is set, before
                                 // sendDeviceToken runs, because sendDeviceToken returns early
                                 // without both.
                                 final Runnable completeLoginRunnable = new Runnable() {
                                     @Override
                                     public void run() {

                                         loggedIn = true;

                                         // Writes the user, id, names, avatar and, when present,
                                         // the authentication token into the store, and posts
                                         // CurrentUserDidUpdateNotification.
                                         setLocalUserData((Map<String, Object>) result.get("user"));

                                         // Records serviceName in the stored authenticator list,
                                         // which localStateIsValid needs to be non-empty and
                                         // resetDevice uses to clear per-service keys.
                                         addAuthenticatorForCurrentUser(serviceName);

                                         // The response must hold newUser as a Boolean, because
                                         // this cast unboxes it into a primitive.
                                         boolean isNewUser = (boolean) result.get("newUser");

                                         // The caller hears of success before the login-finished
                                         // notification is posted and before the device token and
                                         // friend-notification requests go out.
                                         completionHandler.onSuccess(isNewUser);

                                         // The notification's user info carries the new-user flag
                                         // and the service name under UserInfoNewUser and
                                         // UserInfoAuthenticator.
                                         notificationCenter.postNotification("AccountLoginFinishedNotification", new HashMap<String, Object>() {
                                             {
                                                 put("UserInfoNewUser", isNewUser);
                                                 put("UserInfoAuthenticator", serviceName);
                                             }
                                         });

                                         // Sends a device token that arrived while logged out,
                                         // since sendDeviceToken skips the send until loggedIn and
                                         // a stored user id are both present.
                                         sendDeviceToken();

                                         // Sets the friend-notifications flag in the store and
                                         // sends the current count.
                                         updateFriendNotificationsShown();
                                     }
                                 };

                                 // The warning dialog appears only when the caller allowed user
                                 // creation and the server sent loginWarning. In every other case
                                 // the login completes at once.
                                 if (createUserIfNeeded && result.containsKey("loginWarning")) {
                                     completionHandler.onWarning();

                                     // Nothing is saved until the user answers. Cancel reports
                                     // Cancelled and keeps the device logged out; Continue runs
                                     // the same completion steps as a login with no warning.
                                     accountUIDelegate.displayConfirmDialog("Continue with Login?",
                                                                            (String) result.get("loginWarning"),
                                                                            "Cancel Login",
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // The caller's failure handler runs before the
                                                                                    // choice is recorded in analytics.
                                                                                    completionHandler.onFailure(AccountLoginError.Cancelled);

                                                                                    Map<String, Object> eventProperties = new HashMap<>();
                                                                                    eventProperties.put("Result", "Cancel");
                                                                                    analytics.trackEvent("AccountService/LoginWarning", eventProperties);
                                                                                }
                                                                            },
                                                                            "Continue",
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Runs the full login completion first, then records
                                                                                    // the choice in analytics.
                                                                                    completeLoginRunnable.run();

                                                                                    Map<String, Object> eventProperties = new HashMap<>();
                                                                                    eventProperties.put("Result", "Continue");
                                                                                    analytics.trackEvent("AccountService/LoginWarning", eventProperties);
                                                                                }
                                                                            }
                                     );
                                 }
                                 else {
                                     completeLoginRunnable.run();
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {
                                 // A transport or server error goes to analytics with the service
                                 // name and a hash of the service user id, never the raw id.
                                 analytics.trackError("AccountService/LoginUserFailed/12he8h");

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "LoginUserFailed");
                                 eventProperties.put("ServiceName", serviceName == null ? "null" : serviceName);
                                 // Md5Hasher hashes the service user id; the text "null" is used
                                 // when there is no id.
                                 eventProperties.put("ServiceUserIdHash", (serviceAccountProperties.getServiceUserId() != null ?
                                                                                (new Md5Hasher()).hash(serviceAccountProperties.getServiceUserId()) :
                                                                                "null"));
                                 eventProperties.put("ErrorId", "12he8h");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));

                                 analytics.trackEvent("Error", eventProperties);

                                 // An AccountError is reported to the caller as a Server error;
                                 // any other throwable, such as a connection failure, is reported
                                 // as Connection.
                                 completionHandler.onFailure(e instanceof AccountError ? AccountLoginError.Server : AccountLoginError.Connection);
                             }
                         }
        );
    }

    /**
     * Links another service account to the logged-in user. Unlike loginUser, it sends no email,
     * image or creation fields and never shows a dialog.
     */
    public void linkServiceAccount(final String serviceName,
                                   final ServiceAccountProperties serviceAccountProperties,
                                   Map<String, String> serviceAuthentication,
                                   final LinkServiceAccountCompletionHandler completionHandler) {

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("serviceName", serviceName);
        parameters.put("serviceUserId", serviceAccountProperties.getServiceUserId());
        parameters.put("serviceUserName", serviceAccountProperties.getServiceUserName());

        if (serviceAuthentication != null) {
            JsonObject serviceAuthenticationJson = new JsonObject(serviceAuthentication);
            parameters.put("serviceAuthenticationJson", serviceAuthenticationJson.toString());
        }

        this.makeRequest("api/linkServiceAccount",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // The response has three outcomes: a server error message is
                                 // passed through, a response without a user gets a generic
                                 // message, and only a response with a user updates the local
                                 // state.
                                 if (result.containsKey("linkServiceAccountError")) {
                                     completionHandler.onFailure((String)result.get("linkServiceAccountError"));
                                 }
                                 else if (! result.containsKey("user")) {

                                     logger.error("Unknown error attempting to link service account");

                                     completionHandler.onFailure(String.format("A server error occurred attempting to link the %s login to your account.",
                                                                               displayNameForServiceName(serviceName)));
                                 }
                                 else {

                                     // The server returns the updated user, which replaces the
                                     // stored copy and may bring a new token.
                                     setLocalUserData((Map<String, Object>) result.get("user"));

                                     addAuthenticatorForCurrentUser(serviceName);

                                     completionHandler.onSuccess();
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 analytics.trackError("AccountService/LinkServiceAccountFailed/ndid89");

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "LinkServiceAccountFailed");
                                 eventProperties.put("ServiceName", serviceName == null ? "null" : serviceName);
                                 eventProperties.put("ServiceUserIdHash", (serviceAccountProperties.getServiceUserId() != null ?
                                                                                (new Md5Hasher()).hash(serviceAccountProperties.getServiceUserId()) :
                                                                                "null"));
                                 eventProperties.put("ErrorId", "ndid89");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackEvent("Error", eventProperties);

                                 // On a transport or server error the caller always gets this
                                 // generic sentence, not the error's own message, which goes only
                                 // to analytics.
                                 completionHandler.onFailure(String.format("An unknown error occurred attempting to link the %s login to your account.",
                                                                           displayNameForServiceName(serviceName)));
                             }
                         }
        );
    }

    /**
     * Returns the stored list of linked service names, or a new empty list when none is stored, so
     * callers never get null from this method.
     */
    public List<String> getAuthenticatorsForCurrentUser() {

        List<String> result = (List<String>)keyValueStore.getObject("AccountAuthenticators");
        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * True only when serviceName is in the stored authenticator list; the comparison uses the
     * list's contains.
     */
    public boolean currentUserHasAuthenticatorForServiceName(String serviceName) {
        return getAuthenticatorsForCurrentUser().contains(serviceName);
    }

    public void setAuthenticatorsForCurrentUser(List<String> authenticators) {
        keyValueStore.setObject("AccountAuthenticators", authenticators);
    }

    /**
     * Works on a copy of the stored list and writes it back only when the name is new, so the list
     * never holds duplicates added through this method.
     */
    public void addAuthenticatorForCurrentUser(String authenticator) {

        List<String> authenticators = new ArrayList<>(getAuthenticatorsForCurrentUser());

        if (! authenticators.contains(authenticator)) {
            authenticators.add(authenticator);

            setAuthenticatorsForCurrentUser(authenticators);
        }
    }

    /**
     * Writes back only when the name was present. Since add keeps names unique, removing the first
     * match leaves none behind.
     */
    public void removeAuthenticatorForCurrentUser(String authenticator) {

        List<String> authenticators = new ArrayList<>(getAuthenticatorsForCurrentUser());

        if (authenticators.contains(authenticator)) {
            authenticators.remove(authenticator);

            setAuthenticatorsForCurrentUser(authenticators);
        }
    }

    /**
     * The User object that setLocalUserData stores; null after resetDevice.
     */
    public User getCurrentUser() {
        return (User)keyValueStore.getObject("CurrentUser");
    }

    public String getCurrentUsername() {
        return keyValueStore.getString("Username");
    }

    public String getCurrentUserDisplayName() {
        return keyValueStore.getString("UserDisplayName");
    }

    public String getCurrentUserAvatar() {
        return keyValueStore.getString("UserAvatar");
    }

    /**
     * Gives "-1" when no user id is stored, since getCurrentUserId maps missing and non-positive
     * ids to -1.
     */
    public String getCurrentUserIdString() {
        return Integer.toString(this.getCurrentUserId());
    }

    /**
     * Any stored value of 0 or below is returned as -1, so callers test for a user with "> 0".
     */
    public int getCurrentUserId() {
        int userId = keyValueStore.getInt("UserID");
        if (userId > 0) {
            return userId;
        }

        return -1;
    }

    /**
     * Whether the server's account data for the stored user says the user has a VIP subscription.
     * False with no stored user.
     */
    public boolean getCurrentUserHasVIPSubscription() {
        User user = getCurrentUser();
        return user != null && user.hasVIPSubscription();
    }

    /**
     * Reads the store only while the cached value is null. If the store also yields null, the next
     * call reads the store again. setLocalUserData and resetDevice keep the cache and the store in
     * step.
     */
    public String getCurrentUserAuthenticationToken() {

        if (this.cachedUserAuthenticationToken == null) {
            this.cachedUserAuthenticationToken = keyValueStore.getString("UserAuthenticationToken");
        }

        return this.cachedUserAuthenticationToken;
    }

    public UserRating getCurrentUserRating() {
        return currentUserRating;
    }

    /**
     * True only when every check below passes. For example, a stored version of 4 fails against
     * ACCOUNT_SERVICE_VERSION 5, while 5 or higher passes. The store must also hold a positive
     * UserID, a Username, a UserDisplayName and at least one authenticator.
     */
    public boolean localStateIsValid() {

        int accountServiceVersion = keyValueStore.getInt("AccountServiceVersion");
        if (accountServiceVersion == 0) {
            logger.debug("Local state is invalid because no AccountServiceVersion value is stored.");
            return false;
        }
        else if (accountServiceVersion < ACCOUNT_SERVICE_VERSION) {
            logger.debug("Local state is invalid because AccountServiceVersion value is less than the current value {}.", ACCOUNT_SERVICE_VERSION);
            return false;
        }

        if (keyValueStore.getInt("UserID") < 1) {
            logger.debug("Local state is invalid because no UserID value is stored.");
            return false;
        }

        if (keyValueStore.getString("Username") == null) {
            logger.debug("Local state is invalid because no 'Username' value is stored.");
            return false;
        }

        if (keyValueStore.getString("UserDisplayName") == null) {
            logger.debug("Local state is invalid because no 'UserDisplayName' value is stored.");
            return false;
        }

        if (this.getAuthenticatorsForCurrentUser() == null || this.getAuthenticatorsForCurrentUser().size() == 0) {
            logger.debug("Local state is invalid because no 'AccountAuthenticators' value is stored.");
            return false;
        }

        return true;
    }

    /**
     * Asks the server to delete the current user and clears local state only when the response
     * confirms it. The handler may be null.
     */
    public void deleteCurrentUserAccount(final SuccessCompletionHandler completionHandler) {

        // The id is captured before the request is sent, so the error event reports the id the
        // delete was made for.
        final int userId = this.getCurrentUserId();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", this.getCurrentUserIdString());

        this.makeRequest("api/deleteUser",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // Success needs a success entry that is true; a response without
                                 // it is treated as a failure and leaves local state untouched.
                                 final boolean success = result.containsKey("success") && ((Boolean)result.get("success"));

                                 if (success) {
                                     // The local account state is cleared before the caller's
                                     // handler runs, so the handler already sees a logged-out
                                     // device.
                                     resetDevice();
                                 }

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(success);
                                 }
                             }
                         },
                         new RequestErrorHandler() {

                             public void onError(Throwable e) {

                                 analytics.trackError("AccountService/DeleteUser/kwodkwl");

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "DeleteUserFailed");
                                 eventProperties.put("ErrorId", "kwodkwl");
                                 eventProperties.put("UserId", Integer.toString(userId));
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackEvent("Error", eventProperties);

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(false);
                                 }
                             }
                         }
        );
    }

    /**
     * Saves the server's user map into the store and posts CurrentUserDidUpdateNotification. The
     * map must hold a numeric id, because it is unboxed on the first line.
     */
    public void setLocalUserData(final Map<String, Object> data) {

        // The full map is kept inside the User object, so fields such as the VIP subscription come
        // from the same response as the separate keys written below.
        User user = new User(((Number)data.get("id")).intValue(), data);
        this.keyValueStore.setObject("CurrentUser", user);

        final Number userId = (Number)data.get("id");
        final String username = (String)data.get("username");
        final String userDisplayName = (String)data.get("displayName");
        // A user map without properties is treated as empty, so userAvatar becomes null and that
        // null is what gets stored under UserAvatar.
        Map<String, Object> properties = (Map<String, Object>)data.get("properties");
        if (properties == null) {
            properties = new HashMap<>();
        }

        final String userAvatar = (String)properties.get("avatar");

        keyValueStore.setInt("UserID", userId.intValue());
        keyValueStore.setString("Username", username);
        keyValueStore.setString("UserDisplayName", userDisplayName);
        keyValueStore.setString("UserAvatar", userAvatar);

        // The token is replaced only when this response carries one. Responses without a token,
        // such as a display-name update, keep the existing token.
        if (data.containsKey("userAuthenticationToken")) {
            this.cachedUserAuthenticationToken = (String)data.get("userAuthenticationToken");
            this.keyValueStore.setString("UserAuthenticationToken", this.cachedUserAuthenticationToken);
        }

        // Observers get the new User under CurrentUserKey, with this service as the sender.
        final Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("CurrentUserKey", user);
        this.notificationCenter.postNotification("CurrentUserDidUpdateNotification", this, userInfo);
    }

    /**
     * Marks the friend-notifications count as pending in the store before trying to send it, so a
     * failed send leaves the flag set.
     */
    public void updateFriendNotificationsShown() {

        keyValueStore.setBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey, true);

        this.updateFriendNotificationsShownIfNeeded();
    }

    private void updateFriendNotificationsShownIfNeeded() {

        // Sends only while the flag is set; a success clears it, and an error keeps it.
        if (keyValueStore.getBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey)) {

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("propertyName", "friendNotificationsShown");
            // The count is read from the ASAccountFriendNotificationsShownKey store entry and sent
            // as decimal text under the property name friendNotificationsShown.
            parameters.put("value", Integer.toString(this.keyValueStore.getInt("ASAccountFriendNotificationsShownKey")));

            this.makeRequest("api/addDeviceAppProperty",
                             parameters,
                             new RequestSuccessHandler() {
                                 public void onSuccess(final Map<String, Object> result) {

                                     keyValueStore.setBoolean(AccountServiceFriendNotificationsShownNeedsUpdateKey, false);
                                 }
                             },
                             new RequestErrorHandler() {
                                 public void onError(Throwable e) {

                                     analytics.trackError("AccountService/UpdateFriendNotificationsShownFailed/dn20dma8");

                                     Map<String, Object> eventProperties = new HashMap<>();
                                     eventProperties.put("Source", "AccountService");
                                     eventProperties.put("Type", "UpdateFriendNotificationsShownFailed");
                                     eventProperties.put("ErrorId", "dn20dma8");
                                     eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                     analytics.trackEvent("Error", eventProperties);
                                 }
                             }
            );
        }
    }

    /**
     * Stores the token as unconfirmed first, so it is kept even when the send below is skipped
     * because no user is logged in.
     */
    public void registeredForPushNotifications(String deviceToken) {

        keyValueStore.setString("UnconfirmedDeviceToken", deviceToken);

        this.sendDeviceToken();
    }

    /**
     * Sends the unconfirmed device token as the firebaseDeviceToken device property. loginUser
     * calls this again after a login, so a token received while logged out is sent then.
     */
    protected void sendDeviceToken() {

        final String deviceTokenString = keyValueStore.getString("UnconfirmedDeviceToken");

        // All three conditions are needed: a completed login in this instance, a stored positive
        // user id, and a pending token.
        if (this.loggedIn && this.getCurrentUserId() > 0 && deviceTokenString != null) {

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("propertyName", "firebaseDeviceToken");
            parameters.put("value", deviceTokenString);

            this.makeRequest("api/addDeviceAppProperty",
                             parameters,
                             new RequestSuccessHandler() {
                                 public void onSuccess(final Map<String, Object> result) {

                                     // The token moves from unconfirmed to DeviceToken only after
                                     // the server accepts it. A failed send leaves it unconfirmed
                                     // for the next call.
                                     keyValueStore.setString("DeviceToken", deviceTokenString);
                                     keyValueStore.removeKey("UnconfirmedDeviceToken");
                                 }
                             },
                             new RequestErrorHandler() {
                                 public void onError(Throwable e) {

                                     analytics.trackError("AccountService/AddDeviceAppPropertyFailed/6337ujd");

                                     Map<String, Object> eventProperties = new HashMap<>();
                                     eventProperties.put("Source", "AccountService");
                                     eventProperties.put("Type", "AddDeviceAppPropertyFailed");
                                     eventProperties.put("ErrorId", "6337ujd");
                                     eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                     analytics.trackEvent("Error", eventProperties);
                                 }
                             }
            );
        }
        else if (deviceTokenString != null) {
            // A token is pending but no login is active, so it stays stored for the next attempt.
            logger.debug("Could not send device token: {}", getCurrentUserId());
        }
    }

    /**
     * Returns the device to a logged-out state by clearing the login flag, the stored user and
     * account keys, the token and the rating caches. It then posts AccountDidLogoutNotification.
     */
    public void resetDevice() {

        this.loggedIn = false;

        // Per-service keys are removed before AccountAuthenticators, because this loop reads that
        // list to know which suffixes to clear.
        for (String authenticator : this.getAuthenticatorsForCurrentUser()) {
            keyValueStore.removeKey("AccountProperties_" + authenticator);

            keyValueStore.removeKey("RegisteredFriendsById_" + authenticator);
            keyValueStore.removeKey("NewRegisteredFriendsById_" + authenticator);

            keyValueStore.removeKey("AllFriendsById_" + authenticator);
        }

        keyValueStore.removeKey("CurrentUser");

        keyValueStore.removeKey("UserID");
        keyValueStore.removeKey("UserName");
        keyValueStore.removeKey("Username");
        keyValueStore.removeKey("UserDisplayName");
        keyValueStore.removeKey("UserAvatar");

        keyValueStore.removeKey("AccountProperties");
        keyValueStore.removeKey("AccountApps");
        keyValueStore.removeKey("AccountAppsDeviceId");
        keyValueStore.removeKey("AccountDeviceIDs");

        keyValueStore.removeKey("AccountAuthenticators");

        keyValueStore.removeKey("DeviceToken");

        // The stored token and its in-memory cache are both cleared; otherwise
        // getCurrentUserAuthenticationToken would keep returning the old cached value.
        keyValueStore.removeKey("UserAuthenticationToken");
        this.cachedUserAuthenticationToken = null;

        this.cachedUserRatingReport = null;
        this.cachedUserRatingReportDate = null;
        this.currentUserRating = null;

        // Observers are told only after every key and cache is cleared, so they see the logged-out
        // state.
        this.notificationCenter.postNotification("AccountDidLogoutNotification", this, null);
    }

    /**
     * Asks the server to change the display name. A displayName of null sends only the id.
     */
    public void tryUpdateUsername(final String displayName,
                                  final UpdateUsernameCompletionHandler completionHandler) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", this.getCurrentUserIdString());

        if (displayName != null) {
            parameters.put("displayName", displayName);
        }

        this.makeRequest("api/updateUser",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // A displayNameError in a completed response is a rejection, not
                                 // a transport error, so onFailure gets a null throwable and the
                                 // server's message.
                                 final String displayNameError = (String)result.get("displayNameError");

                                 if (displayNameError != null) {
                                     if (completionHandler != null) {
                                         completionHandler.onFailure(null, displayNameError);
                                     }
                                 }
                                 else {

                                     // The server's returned user replaces the stored one, so
                                     // onSuccess and later getters see the name as the server
                                     // saved it.
                                     setLocalUserData((Map<String, Object>) result.get("user"));

                                     if (completionHandler != null) {
                                         completionHandler.onSuccess(getCurrentUser());
                                     }

                                     // Posted after the caller's handler has run.
                                     notificationCenter.postNotification("UserDisplayNameDidUpdate", null);
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {
                                 if (completionHandler != null) {
                                     // Transport and server errors reach the caller as the
                                     // throwable with a null displayNameError, before the failure
                                     // is recorded in analytics.
                                     completionHandler.onFailure(e, null);
                                 }

                                 analytics.trackError("AccountService/UpdateUserFailed/92jdef");

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "UpdateUserFailed");
                                 eventProperties.put("ErrorId", "92jdef");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Sets or clears the avatar through updateUserProperty, then mirrors the change in the store's
     * UserAvatar entry, but only after the server succeeds.
     */
    public void tryUpdateAvatar(final String avatar, final UpdateUserPropertyCompletionHandler completionHandler) {
        this.updateUserProperty("avatar",
                                avatar,
                                new UpdateUserPropertyCompletionHandler() {
                                    public void onSuccess() {

                                        // A null avatar means the property was removed on the
                                        // server, so the local key is removed too instead of
                                        // storing null.
                                        if (avatar != null) {
                                            keyValueStore.setString("UserAvatar", avatar);
                                        }
                                        else {
                                            keyValueStore.removeKey("UserAvatar");
                                        }

                                        if (completionHandler != null) {
                                            completionHandler.onSuccess();
                                        }

                                        // Posted after the store and the caller's handler are
                                        // updated.
                                        notificationCenter.postNotification("UserAvatarDidUpdate", null);
                                    }

                                    public void onFailure(Throwable e) {

                                        if (completionHandler != null) {
                                            completionHandler.onFailure(e);
                                        }
                                    }
                                }
        );
    }

    /**
     * Sets a user property when value is non-null and removes it when value is null, each through
     * its own endpoint. The handler may be null.
     */
    protected void updateUserProperty(final String propertyName,
                                      final String value,
                                      final UpdateUserPropertyCompletionHandler completionHandler) {

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", this.getCurrentUserIdString());
        parameters.put("propertyName", propertyName);

        // The null check picks the endpoint: addUserProperty with a value, or removeUserProperty
        // with only the name.
        if (value != null) {

            parameters.put("value", value);

            this.makeRequest("api/addUserProperty",
                             parameters,
                             new RequestSuccessHandler() {
                                 public void onSuccess(final Map<String, Object> result) {

                                     if (completionHandler != null) {
                                         completionHandler.onSuccess();
                                     }
                                 }
                             },
                             new RequestErrorHandler() {
                                 public void onError(Throwable e) {

                                     if (completionHandler != null) {
                                         completionHandler.onFailure(e);
                                     }

                                     Map<String, Object> eventProperties = new HashMap<>();
                                     eventProperties.put("Source", "AccountService");
                                     eventProperties.put("Type", "UpdateUserPropertyFailed");
                                     eventProperties.put("ErrorId", "ndf82mdwi");
                                     eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                     analytics.trackEvent("Error", eventProperties);

                                     analytics.trackError("AccountService/UpdateUserPropertyFailed/ndf82mdwi");
                                 }
                             }
            );
        }
        else {

            this.makeRequest("api/removeUserProperty",
                             parameters,
                             new RequestSuccessHandler() {
                                 public void onSuccess(final Map<String, Object> result) {

                                     if (completionHandler != null) {
                                         completionHandler.onSuccess();
                                     }
                                 }
                             },
                             new RequestErrorHandler() {
                                 public void onError(Throwable e) {

                                     if (completionHandler != null) {
                                         completionHandler.onFailure(e);
                                     }

                                     Map<String, Object> eventProperties = new HashMap<>();
                                     eventProperties.put("Source", "AccountService");
                                     eventProperties.put("Type", "RemoveUserPropertyFailed");
                                     eventProperties.put("ErrorId", "x8w94kdsw");
                                     eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                     analytics.trackEvent("Error", eventProperties);

                                     analytics.trackError("AccountService/RemoveUserPropertyFailed/x8w94kdsw");
                                 }
                             }
            );
        }
    }

    /**
     * Fetches the user's rating with no extra parameters; makeRequest adds the user id and token.
     */
    public void requestCurrentUserRating(final RequestCurrentUserRatingCompletionHandler completionHandler) {
        this.makeRequest("api/getUserRating",
                         new HashMap<String, Object>(),
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // The response must hold a userRating map. The result is kept in
                                 // currentUserRating, and the same object is given to the handler.
                                 currentUserRating = new UserRating((Map<String, Object>) result.get("userRating"));

                                 if (completionHandler != null) {
                                     completionHandler.onSuccess(currentUserRating);
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 if (completionHandler != null) {
                                     completionHandler.onFailure();
                                 }

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "GetUserRatingFailed");
                                 // The user id is added here as an Integer, not as the string form
                                 // used in request parameters.
                                 eventProperties.put("UserId", getCurrentUserId());
                                 eventProperties.put("ErrorId", "nei298dj");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));

                                 analytics.trackError("AccountService/GetUserRatingFailed/nei298dj");
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Returns the rating report from memory when it was fetched less than a minute ago, and
     * otherwise fetches and caches a fresh one.
     */
    public void requestUserRatingReport(final RequestUserRatingReportCompletionHandler completionHandler) {

        // The stored time minus the current time is above -60000 only while the cached report is
        // under 60 seconds old. Stored at 1000 ms and checked at 50000 ms gives -49000, a cache
        // hit; checked at 62000 ms it gives -61000, so the report is fetched again.
        if (this.cachedUserRatingReport != null && this.cachedUserRatingReportDate != null &&
                (this.cachedUserRatingReportDate.getTime() - (new Date()).getTime()) > -60000 ) {

            if (completionHandler != null) {
                completionHandler.onSuccess(this.cachedUserRatingReport);
            }

            return;
        }

        this.makeRequest("api/getUserRatingReport",
                         new HashMap<String, Object>(),
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // The whole response map is cached, and the fetch time is taken
                                 // when the response arrives.
                                 cachedUserRatingReport = result;
                                 cachedUserRatingReportDate = new Date();

                                 if (completionHandler != null) {
                                     completionHandler.onSuccess(result);
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 if (completionHandler != null) {
                                     completionHandler.onFailure();
                                 }

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "GetUserRatingReportFailed");
                                 eventProperties.put("UserId", getCurrentUserId());
                                 eventProperties.put("ErrorId", "ndiw8dj");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackError("AccountService/GetUserRatingReportFailed/ndiw8dj");
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Reports another user for abuse. makeRequest sends this path as POST, and the optional text
     * fields are left out when null.
     */
    public void submitAbuseReport(long reportedUserId,
                                  String abuseTypeName,
                                  String additionalInfo,
                                  String chatTranscript,
                                  final SuccessCompletionHandler completionHandler) {

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", this.getCurrentUserIdString());
        // The reported user's id is sent as decimal text built from a long, so ids beyond the int
        // range are kept intact.
        parameters.put("reportedUserId", Long.toString(reportedUserId));
        parameters.put("abuseTypeName", abuseTypeName);

        if (additionalInfo != null) {
            parameters.put("additionalInfo", additionalInfo);
        }

        if (chatTranscript != null) {
            parameters.put("chatTranscript", chatTranscript);
        }

        this.makeRequest("api/submitAbuseReport",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(true);
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(false);
                                 }

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "SubmitAbuseReportFailed");
                                 eventProperties.put("ErrorId", "nviuze9d");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackError("AccountService/SubmitAbuseReportFailed/nviuze9d");
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Saves a text value under a key for the user; makeRequest sends this path as POST. The
     * handler receives true or false and may be null.
     */
    public void saveUserKeyValueText(final String key,
                                     final String value,
                                     final SuccessCompletionHandler completionHandler) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);
        parameters.put("value", value);

        this.makeRequest("api/saveUserKeyValueText",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(true);
                                 }
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 if (completionHandler != null) {
                                     completionHandler.onCompleted(false);
                                 }

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "SaveUserKeyValueTextFailed");
                                 eventProperties.put("Key", key);
                                 eventProperties.put("ErrorId", "bdjbk238");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackError("AccountService/SaveUserKeyValueTextFailed/bdjbk238");
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Reads the text saved under key. completionHandler is called without a null check, so callers
     * must pass one.
     */
    public void readUserKeyValueText(final String key,
                                     final ReadUserKeyValueTextCompletionHandler completionHandler) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("key", key);

        this.makeRequest("api/readUserKeyValueText",
                         parameters,
                         new RequestSuccessHandler() {
                             public void onSuccess(final Map<String, Object> result) {

                                 // A response without a value entry gives the handler null; it is
                                 // not treated as a failure.
                                 completionHandler.onSuccess((String)result.get("value"));
                             }
                         },
                         new RequestErrorHandler() {
                             public void onError(Throwable e) {

                                 completionHandler.onFailure();

                                 Map<String, Object> eventProperties = new HashMap<>();
                                 eventProperties.put("Source", "AccountService");
                                 eventProperties.put("Type", "ReadUserKeyValueTextFailed");
                                 eventProperties.put("Key", key);
                                 eventProperties.put("ErrorId", "nfnp2x9");
                                 eventProperties.put("ErrorDescription", (e.getMessage() != null ? e.getMessage() : ""));
                                 analytics.trackError("AccountService/ReadUserKeyValueTextFailed/nfnp2x9");
                                 analytics.trackEvent("Error", eventProperties);
                             }
                         }
        );
    }

    /**
     * Sent as protocolVersion with every request.
     */
    public static int protocolVersion() {
        return 13;
    }

    /**
     * Has no work to do, since each request's outcome is handled through the completion handler
     * set in makeRequest.
     */
    public void requestDidLoad(AccountRequest request, Map<String, Object> result) {
    }

    /**
     * Logs the failed URL with the error. Reporting to analytics and to the caller happens in
     * makeRequest's completion handler.
     */
    public void requestDidFail(AccountRequest request, Throwable error) {
        if (error != null) {
            logger.error("AccountService: Failed request for URL: " + request.getUrl(), error);
        }
    }

    /**
     * Reflects only a login completed in this instance; localStateIsValid is what checks the
     * stored account data.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Setters for the injected collaborators. notificationCenter must be set before the
     * constructor's last line runs.
     */
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAccountUIDelegate(AccountUIDelegate accountUIDelegate) {
        this.accountUIDelegate = accountUIDelegate;
    }
}
