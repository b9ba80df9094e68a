/*
 * Abstract base activity that shows app-supplied HTML in a WebView and exposes itself to the
 * page's scripts as the "Activity" object. onCreate configures the WebView, then fetchHtml obtains
 * the page from a cached file or a bundled asset. formatHtml fills in placeholders, and the result
 * is loaded against an asset base URL. Subclasses name the cached file and default asset and may
 * override getBaseUrl, formatHtml, fetchHtml, pageDidLoad, shouldOverrideDefaultUrlLoading and
 * navigateToSectionOnMainThread. The @JavascriptInterface methods let the page show alerts, open
 * email, share, record an opt-out and open another help section.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.FileUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.api.ApiClient;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.codec.GzipBase58StringEncoder;
import com.galroren.exception.ExceptionHandler;
import com.galroren.json.JsonObject;
import com.galroren.util.StringUtil;
import com.galroren.util.Tuple;
import com.galroren.util.UrlUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebContentActivity extends AstarActivity {
    /**
     * Intent extra whose value replaces $INITIAL_ID in the page.
     */
    public static final String InitialIdExtrasKey = "InitialIdExtrasKey";
    /**
     * Intent extra whose value, when present, becomes the action bar title after the page load
     * starts.
     */
    public static final String TitleExtrasKey = "TitleExtrasKey";

    private static final Logger logger = LoggerFactory.getLogger("WebContentActivity");

    protected WebView webView;

    private ApiClient apiClient;
    private AssetHelper assetHelper;
    private DebugDataHelper debugDataHelper;
    protected ExceptionHandler exceptionHandler;
    protected AppKeyValueStore keyValueStore;

    private GzipBase58StringEncoder gzipBase58StringEncoder;

    private Analytics analytics;

    /**
     * Stays null when the intent carries no extras or no initial-id extra, and formatHtml then
     * leaves $INITIAL_ID in the page.
     */
    private String initialId;
    private Tuple<String, String> lastTransition;

    /**
     * Collaborators are requested at construction, so they are present by the time onCreate uses
     * them.
     */
    public WebContentActivity() {
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "KeyValueStore", "keyValueStore");
        DependencyInjector.requestInjection(this, ApiClient.class);

        DependencyInjector.requestInjection(this, AssetHelper.class);
        DependencyInjector.requestInjection(this, DebugDataHelper.class);

        gzipBase58StringEncoder = new GzipBase58StringEncoder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            initialId = getIntent().getExtras().getString(InitialIdExtrasKey);
        }

        setupActionBar();

        setContentView(R.layout.activity_web_content);

        webView = (WebView) findViewById(R.id.webView);

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logger.error("WebView Error: code={}, desc={}, url={}", errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                logger.error("WebView Error: handler={}, error={}", handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebContentActivity.this.shouldOverrideDefaultUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebContentActivity.this.pageDidLoad();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Only a crash of this activity's own WebView is handled: the activity finishes
                // and the crash is tracked. Returning true tells the WebView the app dealt with
                // it, while other views fall through to false.
                if (view == webView) {
                    WebContentActivity.this.finish();

                    AndroidUtils.trackAnalyticsForOnRenderProcessGone(WebContentActivity.this.getClass().getSimpleName(), detail);

                    return true;
                }

                return false;
            }
        };

        // The methods are looked up by reflection, so a settings class without them throws here.
        // The error is reported and the remaining setup still runs.
        try {
            // Keep scripts in webViews from reading "file://..." URLs or other origins.
            Method setAllowUniversalAccessFromFileURLs = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
            Method setAllowFileAccessFromFileURLs = webView.getSettings().getClass().getMethod("setAllowFileAccessFromFileURLs", boolean.class);

            setAllowUniversalAccessFromFileURLs.invoke(webView.getSettings(), false);
            setAllowFileAccessFromFileURLs.invoke(webView.getSettings(), false);
        } catch (Throwable t) {
            exceptionHandler.handleException(t);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSansSerifFontFamily("Roboto");
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());

        // Every @JavascriptInterface method below becomes callable from the page's scripts as
        // Activity.methodName.
        webView.addJavascriptInterface(this, "Activity");

        webView.setBackgroundColor(0xFFFFFF);

        // Render the web view in software.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The handler runs synchronously inside fetchHtml, so the WebView is fully configured when
        // it is called. Any exception during formatting or loading, including one caused by null
        // html from a failed fetch, ends in the error alert instead.
        fetchHtml(new FetchHtmlCompletionHandler() {
            @Override
            public void onComplete(boolean success, String html) {
                try {
                    html = formatHtml(html);

                    // Loading with the asset base URL lets relative links and resources in the
                    // HTML resolve inside the bundled asset folder.
                    webView.loadDataWithBaseURL(getBaseUrl(), html, "text/html", "UTF-8", null);

                    analytics.cacheEvent("Pageview", new HashMap<String, Object>() {{ put("Page", WebContentActivity.this.getClass().getSimpleName()); }});
                } catch (Throwable t) {
                    exceptionHandler.handleException(t);

                    showAlert("Error", "Sorry, the page failed to load.\n\nPlease try again later.");

                    setTitle("Error");

                    analytics.cacheEvent("WebContent.PageLoadError", null);
                }
            }
        });

        if (getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString(TitleExtrasKey);

            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    /**
     * Relative paths in the loaded HTML resolve against this folder; subclasses may return another
     * base.
     */
    protected String getBaseUrl() {
        // The returned value ends with "/".
        return "file:///android_asset/libCardGameUI/";
    }

    // Methods called from JS in the HTML page need the @JavascriptInterface annotation.
    @JavascriptInterface
    public void showAlert(final String title, final String message) {
        // The check runs on the calling thread before anything is posted, so no dialog is created
        // for an activity that is finishing.
        if (isFinishing()) {
            analytics.trackError("WebContentActivity/AttemptToShowDialogForDisposedActivity");
            return;
        }

        // WebView calls interface methods on a background thread, so the dialog must be built on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(WebContentActivity.this).create();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }

    @JavascriptInterface
    public void sendFeedbackEmail() {
        EmailDispatcher dispatcher = EmailDispatcher.feedbackEmailDispatcher();

        dispatcher.showFromContext(this);
    }

    @JavascriptInterface
    public void reportProblemEmail() {
        EmailDispatcher dispatcher = EmailDispatcher.supportEmailDispatcher();

        dispatcher.showFromContext(this);
    }

    @JavascriptInterface
    public void sendSupportEmail(final String emailSubject, final String emailBody, final String emailAddress) {
        EmailDispatcher dispatcher = new EmailDispatcher(emailSubject, emailBody, emailAddress);

        dispatcher.showFromContext(this);
    }

    @JavascriptInterface
    public void tellAFriend(final String serviceName, final String title, final String url) {
        String shareUrl = null;

        // Only the two recognised service names produce a share URL, with title and url encoded as
        // query parameters; any other name leaves shareUrl null.
        if (serviceName.equals("facebook")) {
            shareUrl = String.format("https://m.facebook.com/sharer.php?%s", UrlUtil.buildParameterString(new HashMap<String, String>() {{
                put("u", url);
                put("t", title);
            }}));
        } else if (serviceName.equals("twitter")) {
            shareUrl = String.format("https://twitter.com/intent/tweet?%s", UrlUtil.buildParameterString(new HashMap<String, String>() {{
                put("source", "webclient");
                put("text", title + " " + url);
            }}));
        }

        // The notification is posted for every call, even when no share page is opened.
        notificationCenter.postNotification("AchievementNotificationGenericAchievementAction", new HashMap<String, Object>() {{
            put("action", "ShareViaFacebookOrTwitter");
            put("service", serviceName);
        }});

        if (shareUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
        }
    }

    @JavascriptInterface
    public void ccpaOptOut() {
        // Records the opt-out as a boolean under its key and tracks the event; nothing else in
        // this class reads the flag.
        keyValueStore.setBoolean("CCPAOptOutKey", true);

        analytics.trackEvent("CCPAOptOutFromHelpLink", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public void navigateToSection(final String id, final String title) {
        // Hops to the UI thread because starting an activity from the script-callback thread is
        // not done here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigateToSectionOnMainThread(id, title);
            }
        });
    }

    protected void navigateToSectionOnMainThread(final String id, final String title) {
        // The new HelpActivity reads both extras in its own onCreate: the id fills $INITIAL_ID and
        // the title sets its action bar.
        Intent intent = new Intent(WebContentActivity.this, HelpActivity.class);

        intent.putExtra(InitialIdExtrasKey, id);
        intent.putExtra(TitleExtrasKey, title);

        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button finishes the activity, yet true is returned for every item, so no
        // menu item falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * The default false lets the WebView follow every link itself; subclasses return true for URLs
     * they handle.
     */
    protected boolean shouldOverrideDefaultUrlLoading(WebView view, String url) {
        return false;
    }

    protected String formatHtml(String html) {
        String version = AndroidUtils.getAppVersion().toString();

        if (AndroidUtils.isDebugBuild()) {
            version += " (debug)";
        }

        // $APP_VERSION_CODE must be replaced before $APP_VERSION. Otherwise the shorter token
        // would match its prefix, and with version "2.1" the page would show "2.1_CODE".
        html = StringUtil.replaceAllSafely(html, "$APP_VERSION_CODE", Integer.toString(AndroidUtils.getAppVersionCode()));
        html = StringUtil.replaceAllSafely(html, "$APP_VERSION", version);
        html = StringUtil.replaceAllSafely(html, "$APP_NAME", AndroidUtils.getAppName());

        // Without an initial id, the $INITIAL_ID placeholder stays in the page as written.
        if (initialId != null) {
            html = StringUtil.replaceAllSafely(html, "$INITIAL_ID", initialId);
        }

        // The debug data goes into the page as a gzip and Base58 encoded JSON string. If
        // collecting or encoding it fails, the error is reported, $DEBUG_DATA stays unreplaced and
        // the page still loads.
        try {
            JsonObject debugData = debugDataHelper.getAllDebugData();

            html = StringUtil.replaceAllSafely(html, "$DEBUG_DATA", gzipBase58StringEncoder.encode(debugData.toString()));
        } catch (Throwable t) {
            exceptionHandler.handleException(t);

        }

        return html;
    }

    protected abstract String getCachedContentFileName();
    protected abstract String getDefaultContentAssetPath();

    /**
     * Tries the cached content file first and falls back to the bundled default asset. If both
     * fail, the handler gets false with null html.
     */
    protected void fetchHtml(final FetchHtmlCompletionHandler handler) {
        try {
            String html = FileUtils.readFileToString(getCachedContentFileName(), this);

            // A null read, like an exception, falls through to the asset; the handler is called
            // only once either way.
            if (html != null) {
                handler.onComplete(true, html);

                return;
            }
        } catch (Throwable t) {
            exceptionHandler.handleException(t);

        }

        try {
            // The asset bytes are decoded with the platform default charset.
            handler.onComplete(true, new String(assetHelper.getAssetBytes(getDefaultContentAssetPath())));
        } catch (Throwable t) {
            exceptionHandler.handleException(t);

            handler.onComplete(false, null);
        }
    }

    /**
     * Hook run after each page finishes loading in the WebView; it does nothing by default.
     */
    protected void pageDidLoad() {
    }

    protected interface FetchHtmlCompletionHandler {
        void onComplete(boolean success, String html);
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setAssetHelper(AssetHelper assetHelper) {
        this.assetHelper = assetHelper;
    }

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
}
