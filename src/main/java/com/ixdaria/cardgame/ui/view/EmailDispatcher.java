/*
 * Builds a pre-addressed email for feedback or support and hands it to the user's mail app with
 * debug attachments. Each of the three static factories reads a recipient and a default body from
 * AppConfig, after first registering fallback values. The constructor then requests injection of
 * the collaborators. showFromContext writes a JSON debug report, and the recent chat if there is
 * any, as files in the cache directory. It attaches them by content URI to an ACTION_SEND_MULTIPLE
 * intent that is steered toward email apps.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.contentprovider.CachedFileProvider;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ChatController;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;
import com.galroren.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance carries one message: subject, body and recipient are fixed at construction. The
 * injected collaborators supply the debug and chat text at send time.
 */
public class EmailDispatcher {
    private AppConfig appConfig;
    private ExceptionHandler exceptionHandler;
    private DebugDataHelper debugDataHelper;
    private Analytics analytics;
    private AppKeyValueStore keyValueStore;
    private ChatController chatController;
    private SubscriptionManager subscriptionManager;

    private String subject;
    private String messageBody;
    private String recipient;
    
    /**
     * AppConfig keys for the recipients. The solicited, unsolicited and support paths each read
     * their own key.
     */
    private static final String SolicitedFeedbackEmailAddressKey = "SolicitedFeedbackEmailAddress";
    private static final String UnsolicitedFeedbackEmailAddressKey = "UnsolicitedFeedbackEmailAddress";
    private static final String SupportEmailAddressKey = "SupportEmailAddress";
    
    /**
     * AppConfig keys for the default body text, registered with an empty default.
     */
    private static final String SolicitedFeedbackMessageTextKey = "SolicitedFeedbackMessageText";
    private static final String UnsolicitedFeedbackMessageTextKey = "UnsolicitedFeedbackMessageText";
    private static final String SupportMessageTextKey = "SupportMessageText";
    
    /**
     * The collaborators are only requested here. generateDebugText and showFromContext need the
     * key-value store, debug data helper, chat controller, subscription manager and exception
     * handler to be set before they run.
     */
    public EmailDispatcher(String subject, String messageBody, String recipient) {
        this.subject = subject;
        this.messageBody = messageBody;
        this.recipient = recipient;
        
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, DebugDataHelper.class);
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, "ChatController", "chatController");
        DependencyInjector.requestInjection(this, "SubscriptionManager", "subscriptionManager");
    }
    
    /**
     * Registers the fallback recipients and empty message texts on the shared AppConfig and
     * returns it. Each factory calls this before reading, so a key with no configured value still
     * yields a fallback.
     */
    private static AppConfig registerDefaults() {
        AppConfig appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");
        
        appConfig.registerDefaultValue(SolicitedFeedbackEmailAddressKey, "feedback@company.example");
        appConfig.registerDefaultValue(UnsolicitedFeedbackEmailAddressKey, "support@company.example");
        appConfig.registerDefaultValue(SupportEmailAddressKey, "support@company.example");
        
        appConfig.registerDefaultValue(SolicitedFeedbackMessageTextKey, "");
        appConfig.registerDefaultValue(UnsolicitedFeedbackMessageTextKey, "");
        appConfig.registerDefaultValue(SupportMessageTextKey, "");
        
        return appConfig;
    }
    
    /**
     * Writes the attachments, then starts the email activity. Any Throwable along the way, such as
     * a file write failure or no activity to handle the intent, goes to the exception handler
     * instead of reaching the caller.
     */
    public void showFromContext(Context context) {
        try {
            List<String> attachmentFilesNames = new ArrayList<String>();

            {
                String attachmentFileName = "debugInfo.txt";

                // The debug text is parsed as a JSON object and re-serialized with an indent of 2,
                // so the attached file is pretty-printed.
                createCachedDebugText(context, attachmentFileName, new JsonObject(generateDebugText()).toString(2));

                attachmentFilesNames.add(attachmentFileName);
            }

            {
                String attachmentFileName = "chatMessages.txt";
                List<String> messages = chatController.getRecentMessages();

                // The chat file is written and attached only when there is at least one message.
                // With no messages, only debugInfo.txt goes out.
                if (messages.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    // Each message is written on its own line.
                    for (String m : messages) {
                        sb.append(m);
                        sb.append("\n");
                    }

                    createCachedDebugText(context, attachmentFileName, sb.toString());

                    attachmentFilesNames.add(attachmentFileName);
                }
            }

            // The names listed here must match the cache files just written, because
            // getSendEmailIntent builds content URIs from these names alone.
            context.startActivity(EmailDispatcher.getSendEmailIntent(context, recipient, subject, messageBody, attachmentFilesNames));
        } catch (Throwable t) {
            exceptionHandler.handleException(t);
        }
    }

    /**
     * Fills a JSON-like template by replacing each $MACRO with a device, app or user identifier,
     * then inserts the debug data. Unavailable identifiers become empty strings, so each
     * placeholder is still replaced.
     */
    public String generateDebugText() {
        String v = AndroidUtils.getAppVersion().toString();
        // Debug builds get " (debug)" appended to the version string, so reports from test builds
        // can be told apart.
        if (AndroidUtils.isDebugBuild()) {
            v += " (debug)";
        }

        int userId = keyValueStore.getInt("UserID");
        // Zero or a negative stored ID counts as no multiplayer user, so for example 0 becomes "".
        String userIdString = userId > 0 ? Integer.toString(userId) : "";

        String crashlyticsUserId = keyValueStore.getString("FirebaseCrashlyticsUserIdKey");
        if (crashlyticsUserId == null) {
            crashlyticsUserId = "";
        }

        String ironSourceUserId = keyValueStore.getString("IronSourceUserId");
        if (ironSourceUserId == null) {
            ironSourceUserId = "";
        }

        String rawDebugLogWithMacros = "{'AppPlatform': '$APP_PLATFORM', 'AppName': '$APP_NAME', 'AppGroupName': '$APP_GROUP_NAME', 'AppUniqueID': '$APP_UNIQUE_ID', 'AppVersion': '$APP_VERSION', 'AndroidDeviceType': '$DEVICE_TYPE', 'AndroidDeviceUniqueID': '$DEVICE_UNIQUE_ID', 'OSVersion': '$OS_VERSION', 'DebugData': $DEBUG_DATA, 'MultiplayerUserID': '$MULTIPLAYER_USER_ID', 'SoomlaId': '$SOOMLA_USER_ID', 'CrashlyticsUserID': '$CRASHLYTICS_USER_ID', 'RevenueCatUserID': '$REVENUE_CAT_USER_ID', 'IronSourceUserID': '$IRON_SOURCE_USER_ID'}";
        String debugLog = StringUtil.replaceAllSafely(rawDebugLogWithMacros, "$APP_PLATFORM", "android");
        debugLog = StringUtil.replaceAllSafely(debugLog, "$APP_GROUP_NAME", AndroidUtils.getAppGroupName());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$APP_UNIQUE_ID", AndroidUtils.getAppUniqueId());
        // $APP_VERSION_CODE has to be replaced before $APP_VERSION, which is its prefix. Done the
        // other way round, $APP_VERSION would match inside it and leave "_CODE" behind.
        debugLog = StringUtil.replaceAllSafely(debugLog, "$APP_VERSION_CODE", Integer.toString(AndroidUtils.getAppVersionCode()));
        debugLog = StringUtil.replaceAllSafely(debugLog, "$APP_VERSION", v);
        debugLog = StringUtil.replaceAllSafely(debugLog, "$APP_NAME", AndroidUtils.getAppName());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$DEVICE_UNIQUE_ID", AndroidUtils.getDeviceUuid());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$DEVICE_TYPE", AndroidUtils.getDeviceType());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$OS_VERSION", Build.VERSION.RELEASE);
        debugLog = StringUtil.replaceAllSafely(debugLog, "$MULTIPLAYER_USER_ID", userIdString);

        // The SOOMLA field is filled with the device UUID, the same value as $DEVICE_UNIQUE_ID.
        debugLog = StringUtil.replaceAllSafely(debugLog, "$SOOMLA_USER_ID", AndroidUtils.getDeviceUuid());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$CRASHLYTICS_USER_ID", crashlyticsUserId);
        debugLog = StringUtil.replaceAllSafely(debugLog, "$REVENUE_CAT_USER_ID", subscriptionManager.getAppUserId());
        debugLog = StringUtil.replaceAllSafely(debugLog, "$IRON_SOURCE_USER_ID", ironSourceUserId);

        // Debug data is inserted unquoted, as raw JSON
        try {
            // If getting the debug data throws, the exception is reported and the text is returned
            // with $DEBUG_DATA still in place.
            debugLog = debugLog.replace("$DEBUG_DATA", debugDataHelper.getAllDebugData().toString());
        } catch (Throwable t) {
            exceptionHandler.handleException(t);
        }

        return debugLog;
    }
    
    /**
     * Builds a send intent with one recipient, a subject, a body and one content URI for each
     * attachment name. A mailto selector limits the choice to email apps. If no app handles that,
     * the selector is dropped and a mail MIME type is used instead.
     */
    private static Intent getSendEmailIntent(Context context, String email, String subject, String message, List<String> attachmentFileNames) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // The initial capacity is only a hint, and the list grows to hold every attachment.
        ArrayList<Uri> uris = new ArrayList<Uri>(1);
        for (String fileName : attachmentFileNames) {
            // Each URI points at the cached file provider's authority plus the bare file name, so
            // the file must sit directly in the cache directory under that name.
            uris.add(Uri.parse("content://" + CachedFileProvider.getAuthority(context) + "/" + fileName));
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // The type is cleared so that the mailto selector alone decides which apps can resolve the
        // intent.
        intent.setType(null);

        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
        emailSelectorIntent.setData(Uri.parse("mailto:?to=some@email.com"));
        intent.setSelector(emailSelectorIntent);

        // Without a resolvable mailto handler, the selector is removed and "message/rfc5322" is
        // set, so any app that accepts that MIME type can take the intent.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setSelector(null);
            intent.setType("message/rfc5322");
        }

        return intent;
    }

    /**
     * Writes the message as UTF-8 text to the named file in the app cache directory. createNewFile
     * does nothing if the file exists, and FileOutputStream then truncates it, so each call
     * replaces the earlier contents.
     */
    private static void createCachedDebugText(Context context, String fileName, String message) throws IOException {
        File cachedFileLocation = new File(context.getCacheDir() + File.separator + fileName);
        cachedFileLocation.createNewFile();
        // The false argument makes the file readable by everyone, not only the owner.
        cachedFileLocation.setReadable(true, false);

        FileOutputStream fOut = new FileOutputStream(cachedFileLocation);
        OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF8");
        PrintWriter pWriter = new PrintWriter(osw);
        // println adds a line separator after the message.
        pWriter.println(message);
        pWriter.flush();
        // Closing the PrintWriter also closes the writer and file stream beneath it.
        pWriter.close();
    }
    
    /**
     * Unsolicited feedback path, with a subject of the form "Feedback for <app name> Android,
     * v<version>" and the unsolicited recipient and body keys.
     */
    public static EmailDispatcher feedbackEmailDispatcher() {
        AppConfig appConfig = EmailDispatcher.registerDefaults();
        String subject = "Feedback for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String email = appConfig.getString(UnsolicitedFeedbackEmailAddressKey);
        String defaultMessage = appConfig.getString(UnsolicitedFeedbackMessageTextKey);
        
        return new EmailDispatcher(subject, defaultMessage, email);
    }
    
    /**
     * Same subject as the unsolicited feedback path, but it reads the solicited recipient and body
     * keys.
     */
    public static EmailDispatcher solicitedFeedbackEmailDispatcher() {
        AppConfig appConfig = EmailDispatcher.registerDefaults();
        String subject = "Feedback for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String email = appConfig.getString(SolicitedFeedbackEmailAddressKey);
        String defaultMessage = appConfig.getString(SolicitedFeedbackMessageTextKey);
        
        return new EmailDispatcher(subject, defaultMessage, email);
    }
    
    /**
     * Support path, whose subject starts with "Support for" and which reads the support recipient
     * and body keys.
     */
    public static EmailDispatcher supportEmailDispatcher() {
        AppConfig appConfig = EmailDispatcher.registerDefaults();
        String subject = "Support for " + AndroidUtils.getAppName() + " Android, v" + AndroidUtils.getAppVersion();
        String email = appConfig.getString(SupportEmailAddressKey);
        String defaultMessage = appConfig.getString(SupportMessageTextKey);
        
        return new EmailDispatcher(subject, defaultMessage, email);
    }

    /**
     * Injection entry point. The helper supplies the $DEBUG_DATA JSON.
     */
    public void setDebugDataHelper(DebugDataHelper debugDataHelper) {
        this.debugDataHelper = debugDataHelper;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setKeyValueStore(AppKeyValueStore keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public void setChatController(ChatController chatController) {
        this.chatController = chatController;
    }

    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
}
