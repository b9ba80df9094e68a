/*
 * Keeps achievement data in a per-user key-value entry of the account service, reading it back to
 * the delegate and writing pending changes only while the account is logged in. Requests only set
 * flags, and performNeededReadAndPersist acts on them when login finishes, after a successful
 * read, or when the main activity stops. A pending read goes out before a pending write, and
 * writes wait until the last read has succeeded. Activity start and stop re-read the entry once
 * the configured interval has passed.
 */
package com.ixdaria.achievements.persistence;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.achievements.AchievementData;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountServiceAchievementPersister extends BaseAchievementPersister {

    private static final String AchievementsKey = "achievements";
    private static final Logger logger = LoggerFactory.getLogger("AccountServiceAchievementPersister");

    private static final String RereadAchievementsUserKeySecondsKey = "RereadAchievementsUserKeySeconds";

    private AppConfig appConfig;
    private NotificationCenter notificationCenter;
    private ExceptionHandler exceptionHandler;
    private Analytics analytics;
    private AstarActivity mainActivity;
    private AccountService accountService;

    /**
     * Only the newest data passed to persistAchievementData is kept; earlier unsent data is
     * replaced, not queued.
     */
    private boolean needsPersist = false;
    private AchievementData persistData = null;

    private boolean needsRead = false;
    /**
     * False from the moment a read is requested until its reply succeeds; a failed read leaves it
     * false, holding back every save until a later read succeeds.
     */
    private boolean readCompleted = true;

    /**
     * Milliseconds since the epoch of the last read request, set when the request is made rather
     * than when it answers, so a read still in flight also delays the next timed reload.
     */
    private long lastAchievementLoadedTime = 0;

    public AccountServiceAchievementPersister() {

        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");

        // Needs appConfig already injected; sets a default of 120 seconds between timed re-reads
        // for when the config holds no other value.
        appConfig.registerDefaultValue(RereadAchievementsUserKeySecondsKey, 120);

        // A read or save requested while logged out is started by this observer once login
        // finishes.
        notificationCenter.addObserver(this, "accountLoginFinished", "AccountLoginFinishedNotification");
    }

    public void accountLoginFinished(Notification notification) {
        logger.debug("accountLoginFinished");

        performNeededReadAndPersist();
    }

    @Override
    public void readAchievementDataAndNotifyDelegate() {

        this.lastAchievementLoadedTime = System.currentTimeMillis();

        this.needsRead = true;
        this.readCompleted = false;

        this.performNeededReadAndPersist();
    }

    @Override
    public void persistAchievementData(AchievementData achievementData) {
        // Nothing is sent here; the save goes out on the next call to performNeededReadAndPersist.
        this.needsPersist = true;
        this.persistData = achievementData;
    }

    @Override
    public void resetAchievementData() {
    }

    /**
     * Starts at most one request per call, and none when logged out. With both flags set the read
     * wins, and the save follows from the read's success callback, so the delegate gets the stored
     * data before it is overwritten.
     */
    protected void performNeededReadAndPersist() {
        if (accountService.isLoggedIn()) {
            if (needsRead) {
                this.readAchievementUserKey();
            } else if (needsPersist && readCompleted) {
                this.saveAchievementUserKey();
            }
        }
    }

    protected void saveAchievementUserKey() {
        logger.debug("saveAchievementUserKey");

        // Flag and data are cleared before the asynchronous call, so a failed save is only logged
        // and tracked, and goes out again only if persistAchievementData is called again.
        this.needsPersist = false;
        String text = this.jsonForAchievementData(this.persistData).toString();
        this.persistData = null;

        accountService.saveUserKeyValueText(AchievementsKey, text, new SuccessCompletionHandler() {
            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    logger.debug("Saved achievements user key");
                } else {
                    logger.warn("Error saving achievements user key");

                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("Source", "AccountServiceAchievementPersister");
                    parameters.put("Type", "SaveAchievementUserKeyError");
                    analytics.trackEvent("Error", parameters);
                }
            }
        });
    }

    protected void readAchievementUserKey() {
        this.lastAchievementLoadedTime = System.currentTimeMillis();

        this.needsRead = false;

        accountService.readUserKeyValueText(AchievementsKey, new AccountService.ReadUserKeyValueTextCompletionHandler() {
            @Override
            public void onSuccess(String text) {
                try {
                    // Set before decoding, so even if decoding throws below, later calls can still
                    // send a pending save.
                    readCompleted = true;

                    if (text != null) {
                        AchievementData lastSavedData = achievementDataForJson(text);

                        // A decoded null or a missing delegate drops the data without notice.
                        if ((lastSavedData != null) && (delegate != null)) {
                            delegate.didFetchAchievementData(AccountServiceAchievementPersister.this, lastSavedData);
                        }
                    } else {
                        logger.info("Null value returned for achievements user key");
                    }

                    // Sends a save requested while the read was in flight, or a read requested
                    // meanwhile.
                    performNeededReadAndPersist();
                } catch (Throwable t) {
                    logger.error("Could not decode achievement text from account service user key.");
                    exceptionHandler.handleException(t);
                }
            }

            @Override
            public void onFailure() {
                logger.warn("Error reading achievements user key");

                Map<String, Object> parameters = new HashMap<>();
                parameters.put("Source", "AccountServiceAchievementPersister");
                parameters.put("Type", "ReadAchievementUserKeyError");
                analytics.trackEvent("Error", parameters);
            }
        });
    }

    public void mainActivityDidStop(Notification notification) {
        this.reloadAchievementsIfNeeded();

        // If a timed read was just started, readCompleted is false and a pending save waits for
        // that read to return.
        performNeededReadAndPersist();
    }

    public void mainActivityDidStart(Notification notification) {
        this.reloadAchievementsIfNeeded();
    }

    protected void reloadAchievementsIfNeeded() {
        // With the default 120 and a last load at 1,000,000 ms, a read starts only once the clock
        // passes 1,120,000 ms; the long multiplier keeps large settings from overflowing int.
        if (System.currentTimeMillis() > (this.lastAchievementLoadedTime + (appConfig.getInteger(RereadAchievementsUserKeySecondsKey) * 1000L))) {
            this.readAchievementDataAndNotifyDelegate();
        }
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMainActivity(AstarActivity mainActivity) {
        // Observers on the previous activity are removed first, so stop and start events come only
        // from the current one; notificationCenter must already be set.
        if (this.mainActivity != null) {
            notificationCenter.removeObserver(this, "ActivityDidStopNotification", this.mainActivity);
            notificationCenter.removeObserver(this, "ActivityDidStartNotification", this.mainActivity);
        }

        this.mainActivity = mainActivity;

        if (this.mainActivity != null) {
            notificationCenter.addObserver(this, "mainActivityDidStop", "ActivityDidStopNotification", this.mainActivity);
            notificationCenter.addObserver(this, "mainActivityDidStart", "ActivityDidStartNotification", this.mainActivity);
        }
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }
}
