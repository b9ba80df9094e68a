/*
 * Downloads the help page from the URL given by AndroidUtils whenever the app config updates, and
 * saves it as help2.html through FileUtils. The constructor injects its four dependencies before
 * subscribing, because the subscription needs notificationCenter. Download failures and write
 * failures both go to the injected exception handler, so neither reaches the caller.
 */
package com.ixdaria.cardgame.ui.util;

import android.content.Context;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpContentPrefetcher {

    private static final Logger logger = LoggerFactory.getLogger("HelpContentPrefetcher");

    private Context context;

    private ExceptionHandler exceptionHandler;

    private NetworkUtils networkUtils;

    private NotificationCenter notificationCenter;

    public HelpContentPrefetcher() {
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // Each config update starts a fresh download, and each one overwrites the same file.
        notificationCenter.addObserver(this, "prefetchHelpContent", "AppConfigDidUpdateNotification");
    }

    public void prefetchHelpContent(Notification notification) {
        logger.debug("Pre-fetching Help content from {}...", AndroidUtils.getHelpContentUrl());
        networkUtils.downloadUtf8StringFromUrl(AndroidUtils.getHelpContentUrl(), new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onSuccess(final String helpContent) {
                // The logged size counts bytes in the platform default charset, not characters.
                logger.debug("Pre-fetching Help content: downloaded {} bytes", helpContent.getBytes().length);

                // Write the downloaded content to disk off the calling thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Throwable is caught so that any failure on this bare thread goes to the
                        // handler instead of ending as an uncaught exception.
                        try {
                            FileUtils.writeStringToFile(helpContent, "help2.html", context);
                        } catch (Throwable e) {
                            exceptionHandler.handleException(e);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(String content, Throwable exception) {
                // The partial content passed in is dropped and only the exception is reported.
                exceptionHandler.handleException(exception);
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
