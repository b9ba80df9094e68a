/*
 * Runs multiplayer login as a chain of asynchronous steps: app config refresh, service
 * re-authentication, a request for server authentication parameters, then account login. Only one
 * attempt is current, held in loginAttempt. Starting another attempt, logging out or timing out
 * sets the old attempt's cancelled flag, so its late callbacks return without acting.
 * completeLoginAttempt delivers a result to the handler and clears the attempt. Auto login replays
 * the authenticator last used for the current user. It is triggered by the first config update
 * after launch and by later activity starts, and lastAutoLoginAttemptDate throttles it. Profile
 * sync and logout read and reset flags in the key-value store.
 */
package com.ixdaria.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.accountclient.AccountLoginError;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.authenticator.ServiceAccountProperties;
import com.ixdaria.accountclient.authenticator.ServiceAuthenticator;
import com.ixdaria.accountclient.authenticator.ServiceAuthenticatorManager;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerLoginController {
    /**
     * Receives the final outcome of an attempt. userCreated is true only when account login
     * succeeds and the account service reports a new user. error is null for Success and
     * CancelledByAnotherAttempt, and for a server-side Cancelled reason.
     */
    public interface LoginCompletionHandler {
        void onCompleted(MultiplayerLoginStatus status, boolean userCreated, Throwable error);
    }
    /**
     * errorMessage is null on success and when the user cancels service authentication; otherwise
     * it carries the failure text.
     */
    public interface LinkServiceAccountCompletionHandler {
        void onCompleted(boolean success, String errorMessage);
    }
    /**
     * Lets linkServiceAccount run the same linking step whether the parameter request succeeds or
     * fails.
     */
    private interface LinkServiceAccountBlock {
        void run(Map<String, String> authenticationParameters);
    }
    /**
     * Per-attempt state captured by every callback in the chain, so each callback can tell whether
     * its attempt was superseded. createUserIfNeeded is set to true only by the interactive
     * login(String, handler) path; auto login leaves it false.
     */
    private static class MultiplayerLoginAttempt {
        boolean cancelled = false;
        String authenticationServiceName;
        MultiplayerLoginController.LoginCompletionHandler completionHandler;
        boolean createUserIfNeeded = false;
    }
    private AccountService accountService;
    private FriendService friendService;
    private Analytics analytics;
    private NotificationCenter notificationCenter;
    private AppKeyValueStore appKeyValueStore;
    private AppConfig appConfig;
    /**
     * Non-null only while a timeout is pending; each start creates a fresh Handler on the main
     * looper.
     */
    private Handler loginAttemptTimer;
    /**
     * The single attempt whose handler still awaits a result, or null when none is pending.
     */
    private MultiplayerLoginAttempt loginAttempt;
    /**
     * Stays false until the first mainActivityDidStart, so the launch-time activity start never
     * triggers auto login; at launch, auto login is left to the config update.
     */
    private boolean appLaunchCompleted;
    /**
     * Set on account login success and cleared by logout; it drives both isLoggedIn and the skip
     * window in autoLoginIfNeeded.
     */
    private Date lastSuccessfulLoginDate;
    /**
     * Set at construction and on every autoLoginIfNeeded(handler) call; the minimum-retry throttle
     * in mainActivityDidStart measures from it.
     */
    private Date lastAutoLoginAttemptDate;
    private AstarActivity mainActivity;

    /**
     * Config keys with defaults registered in the constructor: timeout 30 s, background auto login
     * on, skip window 3 × 3600 = 10800 s, minimum retry 600 s, and login validity 86400 s.
     */
    private final static String MultiplayerLoginTimeoutSecondsKey = "MultiplayerLoginTimeoutSeconds";
    private final static String MultiplayerAutoLoginInBackgroundKey = "MultiplayerAutoLoginInBackground";
    private final static String MultiplayerAutoLoginExpiresSecondsKey = "MultiplayerAutoLoginExpiresSeconds";
    private final static String MultiplayerAutoLoginMinRetrySecondsKey = "MultiplayerAutoLoginMinRetrySeconds";
    private final static String MultiplayerAutoLoginInvalidSecondsKey = "MultiplayerAutoLoginInvalidSeconds";

    private final static Logger logger = LoggerFactory.getLogger("MultiplayerLoginController");

    /**
     * The lines after the injection requests dereference appConfig and notificationCenter, so they
     * rely on those fields being filled by the time the requests return.
     */
    public MultiplayerLoginController() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "FriendService", "friendService");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        this.appConfig.registerDefaultValue(MultiplayerLoginTimeoutSecondsKey, 30);
        this.appConfig.registerDefaultValue(MultiplayerAutoLoginInBackgroundKey, true);
        this.appConfig.registerDefaultValue(MultiplayerAutoLoginExpiresSecondsKey, 3 * 3600);
        this.appConfig.registerDefaultValue(MultiplayerAutoLoginMinRetrySecondsKey, 600);
        this.appConfig.registerDefaultValue(MultiplayerAutoLoginInvalidSecondsKey, 86400);

        // The handler removes this observer on its first call, so only the first config update
        // after construction can start auto login.
        this.notificationCenter.addObserver(this, "appConfigUpdatedAfterLaunch", "AppConfigDidUpdateNotification");

        // Starting the throttle clock here stops an activity restart within the minimum retry
        // period of creation from auto-logging in.
        this.lastAutoLoginAttemptDate = new Date();
    }

    /**
     * Runs once, after the first config update, and starts auto login only if background auto
     * login is enabled in the refreshed config.
     */
    public void appConfigUpdatedAfterLaunch(Notification notification) {
        this.notificationCenter.removeObserver(this, "AppConfigDidUpdateNotification");

        if (this.appConfig.getBoolean(MultiplayerAutoLoginInBackgroundKey)) {
            this.autoLoginIfNeeded();
        }
    }

    /**
     * The first call only marks launch as complete. On later calls, with the default 600 s, a
     * restart 5 minutes after the last auto-login attempt does nothing, while one 11 minutes after
     * it calls autoLoginIfNeeded.
     */
    public void mainActivityDidStart(Notification notification) {
        if (this.appLaunchCompleted && this.appConfig.getBoolean(MultiplayerAutoLoginInBackgroundKey)) {
            // Multiplying by 1000L makes the millisecond product a long rather than an int.
            if (new Date().getTime() - this.lastAutoLoginAttemptDate.getTime() > this.appConfig.getInteger(MultiplayerAutoLoginMinRetrySecondsKey) * 1000L) {
                autoLoginIfNeeded();
            }
        }

        this.appLaunchCompleted = true;
    }

    /**
     * True while the last success is younger than the validity window (24 h by default). This is
     * separate from the 3 h expiry, which only decides whether auto login contacts the server
     * again.
     */
    public boolean isLoggedIn() {
        return this.lastSuccessfulLoginDate != null && new Date().getTime() - this.lastSuccessfulLoginDate.getTime() < this.appConfig.getInteger(MultiplayerAutoLoginInvalidSecondsKey) * 1000L;
    }

    public void autoLoginIfNeeded() {
        logger.debug("MLC: Perform auto login");

        this.autoLoginIfNeeded(new LoginCompletionHandler() {
            @Override
            public void onCompleted(MultiplayerLoginStatus status, boolean userCreated, Throwable error) {
                logger.debug("MLC: Auto login completed with status: {}, user created: {}, error: {}", status, userCreated, error);
            }
        });
    }

    /**
     * With the default 3 h window, a login made 2 h ago makes this report Success immediately,
     * with userCreated false, after a profile sync and without touching loginAttempt. A login made
     * 4 h ago, or none at all, falls through to autoLogin.
     */
    public void autoLoginIfNeeded(LoginCompletionHandler completionHandler) {
        this.lastAutoLoginAttemptDate = new Date();

        if (this.lastSuccessfulLoginDate != null && (new Date().getTime() - this.lastSuccessfulLoginDate.getTime() < this.appConfig.getInteger(MultiplayerAutoLoginExpiresSecondsKey) * 1000L)) {
            this.syncPlayerProfileToServerIfNeeded();

            completionHandler.onCompleted(MultiplayerLoginStatus.Success, false, null);
        } else {
            this.autoLogin(completionHandler);
        }
    }

    /**
     * Needs a positive current user id and at least one remembered authenticator. Any pending
     * attempt is first cancelled, and its handler receives CancelledByAnotherAttempt. The failure
     * branch calls the handler directly, leaving loginAttempt unchanged.
     */
    public void autoLogin(LoginCompletionHandler completionHandler) {
        List<String> lastAuthenticationServices = this.accountService.getAuthenticatorsForCurrentUser();

        if (this.accountService.getCurrentUserId() > 0 && lastAuthenticationServices.size() != 0) {
            this.cancelLoginAttempt();

            // Uses "facebook" whenever it appears among the remembered authenticators, otherwise
            // the first entry; for example, ["google", "facebook"] yields "facebook".
            String firstAuthService = lastAuthenticationServices.get(0);
            if (lastAuthenticationServices.contains("facebook")) {
                firstAuthService = "facebook";
            }

            MultiplayerLoginController.MultiplayerLoginAttempt currentLoginAttempt = new MultiplayerLoginAttempt();
            currentLoginAttempt.completionHandler = completionHandler;
            currentLoginAttempt.authenticationServiceName = firstAuthService;

            this.loginAttempt = currentLoginAttempt;
            this.login(currentLoginAttempt);
        } else {
            MultiplayerLoginControllerError error = new MultiplayerLoginControllerError("Login Failed", "You could not be automatically logged in to your A-Star profile because you have not previously logged in.");
            completionHandler.onCompleted(MultiplayerLoginStatus.LoginError, false, error);
        }
    }

    /**
     * The timer starts before the config refresh, so the whole chain from refresh to account login
     * must finish within the timeout.
     */
    private void login(final MultiplayerLoginAttempt currentLoginAttempt) {
        this.startLoginAttemptTimer();

        this.refreshAppConfigForLoginAttempt(currentLoginAttempt);
    }

    private void refreshAppConfigForLoginAttempt(final MultiplayerLoginAttempt currentLoginAttempt) {
        logger.debug("MLC: refreshAppConfigForLoginAttempt");

        this.appConfig.refreshIfNeeded(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {
                // Every callback in the chain returns here once its attempt has been cancelled, so
                // a superseded attempt never advances or reports twice.
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                if (success) {
                    logger.debug("MLC: Successfully refreshed ASAppConfig");

                    MultiplayerLoginController.this.reAuthenticateService(currentLoginAttempt);
                } else {
                    logger.warn("MLC: Failed refreshing ASAppConfig");

                    // A failed refresh is tracked as an analytics error event and ends the attempt
                    // with ConnectionError.
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("Source", "MultiplayerLoginController");
                    attributes.put("Type", "FailedClientConfigRefresh");

                    MultiplayerLoginController.this.analytics.trackEvent("Error", attributes);

                    MultiplayerLoginControllerError error = new MultiplayerLoginControllerError("Unable to Connect", "Your device can't connect to our servers right now. Try multiplayer again later, when you have a better network connection.");
                    MultiplayerLoginController.this.completeLoginAttempt(MultiplayerLoginStatus.ConnectionError, false, error);
                }
            }
        });
    }

    private void reAuthenticateService(final MultiplayerLoginAttempt currentLoginAttempt) {
        logger.debug("MLC: reAuthenticateService");

        // If no authenticator exists for the service name, the attempt ends with LoginError after
        // an analytics event that records the name.
        ServiceAuthenticator serviceAuthenticator = ServiceAuthenticatorManager.getAuthenticatorForService(currentLoginAttempt.authenticationServiceName);
        if (serviceAuthenticator != null) {
            serviceAuthenticator.reAuthenticate(new ServiceAuthenticator.ReAuthenticateCompletionHandler() {
                @Override
                public void onSuccess(ServiceAccountProperties serviceAccountProperties) {
                    if (currentLoginAttempt.cancelled) {
                        return;
                    }

                    logger.debug("MLC: Success re-authenticate");

                    MultiplayerLoginController.this.requestAuthenticationParameters(currentLoginAttempt, serviceAccountProperties);
                }

                @Override
                public void onFailure(Throwable error) {
                    if (currentLoginAttempt.cancelled) {
                        return;
                    }

                    logger.warn("MLC: Fail re-authenticate");

                    MultiplayerLoginController.this.completeLoginAttempt(MultiplayerLoginStatus.ServiceAccountError, false, error);
                }
            });
        } else {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("Source", "MultiplayerLoginController");
            attributes.put("Type", "InvalidServiceAuthenticator");
            attributes.put("Name", currentLoginAttempt.authenticationServiceName);

            this.analytics.trackEvent("Error", attributes);

            MultiplayerLoginControllerError error = new MultiplayerLoginControllerError("Unable to Connect", "There was an unexpected error logging in. Please, try again.");
            this.completeLoginAttempt(MultiplayerLoginStatus.LoginError, false, error);
        }
    }

    /**
     * Failure to obtain server parameters does not end the attempt: login proceeds with an empty
     * parameter map.
     */
    private void requestAuthenticationParameters(final MultiplayerLoginAttempt currentLoginAttempt, final ServiceAccountProperties serviceAccountProperties) {
        logger.debug("MLC: requestAuthenticationParameters");

        ServiceAuthenticatorManager.getAuthenticatorForService(currentLoginAttempt.authenticationServiceName).requestServerServiceAuthenticationParameters(new ServiceAuthenticator.AuthenticationParametersCompletionHandler() {
            @Override
            public void onSuccess(Map<String, String> authenticationParameters) {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                logger.debug("MLC: Success request service authentication parameters");

                MultiplayerLoginController.this.loginUser(currentLoginAttempt, serviceAccountProperties, authenticationParameters);
            }

            @Override
            public void onFailure(Throwable error) {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                logger.warn("MLC: Fail request service authentication parameters");

                MultiplayerLoginController.this.loginUser(currentLoginAttempt, serviceAccountProperties, new HashMap<String, String>());
            }
        });
    }

    /**
     * Passes the attempt's createUserIfNeeded flag, so only interactive logins may create an
     * account.
     */
    private void loginUser(final MultiplayerLoginAttempt currentLoginAttempt, final ServiceAccountProperties serviceAccountProperties, Map<String, String> authenticationParameters) {
        logger.debug("MLC: loginUser");

        this.accountService.loginUser(currentLoginAttempt.authenticationServiceName, serviceAccountProperties, currentLoginAttempt.createUserIfNeeded, authenticationParameters, new AccountService.LoginUserCompletionHandler() {
            @Override
            public void onSuccess(boolean createdNewUser) {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                logger.debug("MLC: Success login user");

                // The profile sync runs before friend loading and before the result is reported.
                MultiplayerLoginController.this.syncPlayerProfileToServerIfNeeded();

                // Friend loading is fire-and-forget. It is not checked against cancellation, its
                // update result is ignored, and completion does not wait for it.
                ServiceAuthenticatorManager.getAuthenticatorForService(currentLoginAttempt.authenticationServiceName).loadFriends(new ServiceAuthenticator.LoadFriendsSuccessHandler() {
                    @Override
                    public void onSuccess(List<String> friendIds) {
                        MultiplayerLoginController.this.friendService.updateServiceFriends(currentLoginAttempt.authenticationServiceName, friendIds, new SuccessCompletionHandler() {
                            @Override
                            public void onCompleted(boolean success) {

                            }
                        });
                    }
                });

                // The timestamp is set before completing, so the handler already sees isLoggedIn()
                // return true.
                MultiplayerLoginController.this.lastSuccessfulLoginDate = new Date();

                MultiplayerLoginController.this.completeLoginAttempt(MultiplayerLoginStatus.Success, createdNewUser, null);
            }

            @Override
            public void onWarning() {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                MultiplayerLoginController.this.cancelLoginAttemptTimer();
            }

            @Override
            public void onFailure(AccountLoginError reason) {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                logger.warn("MLC: Fail login user");

                MultiplayerLoginControllerError error;
                MultiplayerLoginStatus status;
                // Maps account failures to statuses: a missing user or a server error gives
                // LoginError, a connection failure gives ConnectionError, Cancelled gives
                // CancelledByUser with no error, and any other reason gives LoginError with a
                // generic message.
                switch (reason) {
                    case UserDoesNotExist:
                        error = new MultiplayerLoginControllerError("Login Failed", "Your account does not yet exist. Please, setup an A-Star profile to login.");
                        status = MultiplayerLoginStatus.LoginError;
                        break;
                    case Connection:
                        error = new MultiplayerLoginControllerError("Connection Error", "An error occurred connecting to our servers. Please, try again later.");
                        status = MultiplayerLoginStatus.ConnectionError;
                        break;
                    case Server:
                        error = new MultiplayerLoginControllerError("Login Failed", "An error occurred logging in to your A-Star profile.");
                        status = MultiplayerLoginStatus.LoginError;
                        break;
                    case Cancelled:
                        error = null;
                        status = MultiplayerLoginStatus.CancelledByUser;
                        break;
                    default:
                        error = new MultiplayerLoginControllerError("Unknown Error", "An unknown error occurred.");
                        status = MultiplayerLoginStatus.LoginError;
                        break;
                }

                MultiplayerLoginController.this.completeLoginAttempt(status, false, error);
            }
        });
    }

    /**
     * Logs out first, which cancels any pending attempt (reporting CancelledByAnotherAttempt) and
     * resets every authenticator. The timer starts only after authenticate succeeds, so the
     * interactive authentication step has no time limit.
     */
    public void login(String authenticationServiceName, LoginCompletionHandler completionHandler) {
        this.logout();

        final MultiplayerLoginAttempt currentLoginAttempt = new MultiplayerLoginAttempt();
        currentLoginAttempt.completionHandler = completionHandler;
        currentLoginAttempt.authenticationServiceName = authenticationServiceName;
        currentLoginAttempt.createUserIfNeeded = true;

        this.loginAttempt = currentLoginAttempt;

        ServiceAuthenticatorManager.getAuthenticatorForService(authenticationServiceName).authenticate(new ServiceAuthenticator.AuthenticateCompletionHandler() {
            @Override
            public void onSuccess() {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                MultiplayerLoginController.this.login(currentLoginAttempt);
            }

            @Override
            public void onFailure(boolean cancelled, Throwable error) {
                if (currentLoginAttempt.cancelled) {
                    return;
                }

                // The authenticator's cancelled flag separates a user cancel (CancelledByUser)
                // from a service failure (ServiceAccountError).
                if (cancelled) {
                    MultiplayerLoginController.this.completeLoginAttempt(MultiplayerLoginStatus.CancelledByUser, false, error);
                } else {
                    MultiplayerLoginController.this.completeLoginAttempt(MultiplayerLoginStatus.ServiceAccountError, false, error);
                }
            }
        });
    }

    /**
     * Clears the login date before cancelling the attempt, then resets the device, every
     * authenticator and the friend cache. It also clears the profile-sync flag, so a pending local
     * profile change is not pushed later.
     */
    public void logout() {
        logger.debug("MLC: logout");

        this.lastSuccessfulLoginDate = null;

        this.cancelLoginAttempt();
        this.accountService.resetDevice();

        for (ServiceAuthenticator serviceAuthenticator : ServiceAuthenticatorManager.getAllAuthenticators()) {
            serviceAuthenticator.resetAuthenticator();
        }

        this.friendService.clearCache();

        this.appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", false);
    }

    /**
     * Logs out only when deletion succeeds; the handler is optional and always receives the
     * deletion result.
     */
    public void deleteUser(final SuccessCompletionHandler completionHandler) {
        this.accountService.deleteCurrentUserAccount(new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    MultiplayerLoginController.this.logout();
                }

                if (completionHandler != null) {
                    completionHandler.onCompleted(success);
                }
            }
        });
    }

    /**
     * Runs apart from loginAttempt: it has no timer and no cancellation checks, so a login started
     * meanwhile does not stop it. The chain is authenticate, then reAuthenticate, then parameters
     * (an empty map on failure), then the account service link.
     */
    public void linkServiceAccount(final String serviceName, final LinkServiceAccountCompletionHandler completionHandler) {
        final ServiceAuthenticator serviceAuthenticator = ServiceAuthenticatorManager.getAuthenticatorForService(serviceName);
        serviceAuthenticator.authenticate(new ServiceAuthenticator.AuthenticateCompletionHandler() {
            @Override
            public void onSuccess() {
                serviceAuthenticator.reAuthenticate(new ServiceAuthenticator.ReAuthenticateCompletionHandler() {
                    @Override
                    public void onSuccess(final ServiceAccountProperties serviceAccountProperties) {
                        final LinkServiceAccountBlock doLinkServiceAccount = new LinkServiceAccountBlock() {
                            @Override
                            public void run(Map<String, String> authenticationParameters) {
                                MultiplayerLoginController.this.accountService.linkServiceAccount(serviceName, serviceAccountProperties, authenticationParameters, new AccountService.LinkServiceAccountCompletionHandler() {
                                    @Override
                                    public void onSuccess() {
                                        completionHandler.onCompleted(true, null);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        completionHandler.onCompleted(false, error);
                                    }
                                });
                            }
                        };

                        serviceAuthenticator.requestServerServiceAuthenticationParameters(new ServiceAuthenticator.AuthenticationParametersCompletionHandler() {
                            @Override
                            public void onSuccess(Map<String, String> parameters) {
                                doLinkServiceAccount.run(parameters);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                doLinkServiceAccount.run(new HashMap<String, String>());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        completionHandler.onCompleted(false, error.getMessage());
                    }
                });


            }

            @Override
            public void onFailure(boolean cancelled, Throwable error) {
                // A user cancel reports failure with a null message; other failures pass the
                // error's message.
                if (cancelled) {
                    completionHandler.onCompleted(false, null);
                } else {
                    completionHandler.onCompleted(false, error.getMessage());
                }
            }
        });
    }

    /**
     * Any earlier timer is removed first, so only one timeout is ever pending. The delay is the
     * configured seconds × 1000, which is 30000 ms with the default value.
     */
    private void startLoginAttemptTimer() {
        this.cancelLoginAttemptTimer();

        this.loginAttemptTimer = new Handler(Looper.getMainLooper());
        this.loginAttemptTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                MultiplayerLoginController.this.loginAttemptTimedOut();
            }
        }, this.appConfig.getInteger(MultiplayerLoginTimeoutSecondsKey) * 1000);
    }

    private void cancelLoginAttemptTimer() {
        if (this.loginAttemptTimer != null) {
            // Removing all callbacks is enough, because this Handler instance only ever carries
            // the one timeout runnable.
            this.loginAttemptTimer.removeCallbacksAndMessages(null);
            this.loginAttemptTimer = null;
        }
    }

    /**
     * Marks the attempt cancelled so its in-flight callbacks stop, then reports
     * CancelledByAnotherAttempt. With no attempt pending, this only stops the timer.
     */
    private void cancelLoginAttempt() {
        if (this.loginAttempt != null) {
            this.loginAttempt.cancelled = true;
        }

        this.completeLoginAttempt(MultiplayerLoginStatus.CancelledByAnotherAttempt, false, null);
    }

    /**
     * Follows the same pattern as cancellation but reports ConnectionError with a message to the
     * user.
     */
    private void loginAttemptTimedOut() {
        if (this.loginAttempt != null) {
            this.loginAttempt.cancelled = true;
        }


        MultiplayerLoginControllerError error = new MultiplayerLoginControllerError("Connection Error", "The connection to our servers could not be completed. Please, try again later.");
        this.completeLoginAttempt(MultiplayerLoginStatus.ConnectionError, false, error);
    }

    /**
     * Reports at most once per attempt, because loginAttempt is cleared before the handler runs.
     * Later calls find null and only stop the timer.
     */
    private void completeLoginAttempt(MultiplayerLoginStatus status, boolean createdNewUser, Throwable error) {
        // The timer is stopped first, so a timeout cannot fire for an attempt that has already
        // been reported.
        this.cancelLoginAttemptTimer();
        MultiplayerLoginAttempt finishedAttempt = this.loginAttempt;
        // Clearing the field before calling the handler lets a handler start a new login without
        // the new attempt being wiped here.
        this.loginAttempt = null;
        if (finishedAttempt != null) {
            if (finishedAttempt.completionHandler != null) {
                finishedAttempt.completionHandler.onCompleted(status, createdNewUser, error);
            }
        }
    }

    /**
     * Syncs in one of two directions. When the flag is set, the stored name (only if non-empty)
     * and avatar (even if null) are pushed to the server, and the flag is cleared without waiting
     * for the result. Otherwise the server's current name and avatar are copied into the store.
     */
    public void syncPlayerProfileToServerIfNeeded() {
        if (this.appKeyValueStore.getBoolean("ASProfileNeedsToBeSyncedKey")) {
            String humanName = this.appKeyValueStore.getString("ASHumanNameKey");
            String avatarName = this.appKeyValueStore.getString("ASAvatarNameKey");

            if (humanName != null && humanName.length() > 0) {
                this.accountService.tryUpdateUsername(humanName, null);
            }

            this.accountService.tryUpdateAvatar(avatarName, null);

            this.appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", false);
        } else {
            this.appKeyValueStore.setString("ASHumanNameKey", this.accountService.getCurrentUserDisplayName());
            this.appKeyValueStore.setString("ASAvatarNameKey", this.accountService.getCurrentUserAvatar());
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setFriendService(FriendService friendService) {
        this.friendService = friendService;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    /**
     * Moves the ActivityDidStartNotification observation to the new activity, removing the old one
     * first so mainActivityDidStart is not called for both. notificationCenter must already be
     * set.
     */
    public void setMainActivity(AstarActivity mainActivity) {
       if (this.mainActivity != null) {
           this.notificationCenter.removeObserver(this, "ActivityDidStartNotification", this.mainActivity);
       }

       this.mainActivity = mainActivity;

       if (mainActivity != null) {
            this.notificationCenter.addObserver(this, "mainActivityDidStart", "ActivityDidStartNotification", mainActivity);
       }
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }
}
