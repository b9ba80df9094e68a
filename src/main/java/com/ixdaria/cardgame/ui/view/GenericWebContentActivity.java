/*
 * Shows web content handed in through intent extras, either as inline text or as a URL to
 * download, on top of the WebContentActivity base class. onCreate copies the extras into fields
 * before the base onCreate runs, and the overridden hooks fetchHtml and getBaseUrl then read those
 * fields. Inline content is used first, then a download through the injected NetworkUtils, and
 * otherwise the completion handler is told the fetch failed. formatHtml reads a short page title
 * from the HTML and applies it to the activity on the UI thread. The cache-file and default-asset
 * hooks throw, because this activity has no stored copy of its content.
 */
package com.ixdaria.cardgame.ui.view;

import android.os.Bundle;

import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows content passed to the activity through intent extras, either directly or
 * as a URL to download it from. If that content is HTML, we parse it for the
 * &lt;title/&gt; to set as the Activity title.
 */
public class GenericWebContentActivity extends WebContentActivity {

    /**
     * Extra keys; each one is optional, and a missing extra leaves its field null.
     */
    public static final String EXTRAS_WEBCONTENT = "EXTRAS_WEBCONTENT";
    public static final String EXTRAS_CONTENT_URL = "EXTRAS_CONTENT_URL";
    public static final String EXTRAS_BASEURL = "EXTRAS_BASEURL";

    /**
     * The captured title may contain only ASCII letters, digits and whitespace: "<title>Card
     * Rules</title>" gives "Card Rules", while "<title>Rules: Hearts</title>" does not match at
     * all, so the activity title stays as it was.
     */
    private static final Pattern HtmlTitlePattern = Pattern.compile("<title>([a-zA-Z0-9\\s]*)</title>");

    private String content;
    private String contentUrl;
    private String baseUrl;

    /**
     * Only non-null extras are copied, so an absent key leaves its field at null rather than
     * overwriting it.
     */
    private void checkForPassedInContentTemplate() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String c = extras.getString(EXTRAS_WEBCONTENT);
            if (c != null) {
                this.content = c;
            }

            String u = extras.getString(EXTRAS_CONTENT_URL);
            if (u != null) {
                this.contentUrl = u;
            }

            String baseUrl = extras.getString(EXTRAS_BASEURL);
            if (baseUrl != null) {
                this.baseUrl = baseUrl;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the fields are already set when any base-class hook reads
        // them.
        checkForPassedInContentTemplate();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected String formatHtml(String s) {
        try {
            Matcher m = HtmlTitlePattern.matcher(s);

            if (m.find()) {
                final String title = m.group(1);

                // The length limit applies to the untrimmed group, so surrounding whitespace
                // counts toward the 30 characters.
                if (title != null && title.length() < 30) {
                    // Posting to the UI thread changes the title there no matter which thread runs
                    // formatHtml.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTitle(title.trim());
                        }
                    });
                }
            }
        } catch (Throwable t) {
            // A failure while reading the title is reported, and the HTML is still passed to
            // super.formatHtml below.
            exceptionHandler.handleException(t);
        }

        return super.formatHtml(s);
    }

    @Override
    protected String getCachedContentFileName() {
        // Not supported, because content here comes only from the intent extras.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getDefaultContentAssetPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void fetchHtml(final FetchHtmlCompletionHandler completionHandler) {
        // When both extras are given, the inline content wins and the URL is never fetched.
        if (content != null) {
            completionHandler.onComplete(true, content);
        } else if (contentUrl != null) {
            // NetworkUtils is looked up from the DependencyInjector by its global id on each
            // fetch.
            NetworkUtils networkUtils = (NetworkUtils) DependencyInjector.getObjectWithGlobalId("NetworkUtils");

            networkUtils.downloadUtf8StringFromUrl(contentUrl, new NetworkUtils.Utf8CompletionHandler() {
                @Override
                public void onSuccess(String result) {
                    completionHandler.onComplete(true, result);
                }

                @Override
                public void onFailure(String failureReason, Throwable e) {
                    // The error is reported first, then the base class gets a failed result with
                    // null HTML.
                    exceptionHandler.handleException(e);
                    completionHandler.onComplete(false, null);
                }
            });
        } else {
            // Neither content nor URL was passed, so the fetch fails immediately.
            completionHandler.onComplete(false, null);
        }
    }

    @Override
    protected String getBaseUrl() {
        // A passed-in base URL overrides the base class's default.
        return baseUrl == null ? super.getBaseUrl() : baseUrl;
    }
}
