/*
 * Shows the help page, which is loaded from the cached "help2.html" or from an asset path that
 * depends on the app group. Once the page loads, it calls page JavaScript with the device's
 * country and region, and it tells the page about a stored CCPA opt-out. Every link is opened
 * outside the WebView through an ACTION_VIEW intent. When debug config is available, an invisible
 * action-bar item opens DebugActivity after five taps within five seconds.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

public class HelpActivity extends WebContentActivity {

    public static final String CommunityPolicyPageId = "community-policy-7705e49088";
    /**
     * The same title is used to add the item and to recognise it when it is selected.
     */
    private static String DEBUG_MENU_TITLE = "DebugMenu";

    private GeoLocationService geoLocationService;

    private int debugTapCount = 0;
    private long debugTapStartMillis = 0;

    public HelpActivity() {
        super();

        // The GeoLocationService is delivered through setGeoLocationService.
        DependencyInjector.requestInjection(this, GeoLocationService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The transparent icon, shown at all times, makes a tappable area that can't be seen.
        if (DebugConfig.isAvailable()) {
            MenuItem item = menu.add(DEBUG_MENU_TITLE);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.transparent);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle() != null) {
            if (item.getTitle().equals(DEBUG_MENU_TITLE)) {
                long time = System.currentTimeMillis();

                // A sequence starts with the first tap and lasts 5000 ms: taps at 0, 1, 2, 3 and 4
                // s reach a count of 5, but a tap at 6 s starts over at 1.
                if (debugTapStartMillis == 0 || time - debugTapStartMillis > 5000) {
                    //Fresh start
                    debugTapStartMillis = time;
                    debugTapCount = 1;
                } else {
                    //continuing tap sequence
                    debugTapCount++;
                }

                // Checking for exactly 5 opens DebugActivity once per sequence; any further taps
                // inside the same window push the count past 5.
                if (debugTapCount == 5) {
                    Intent debugActivity = new Intent(this, DebugActivity.class);
                    startActivity(debugActivity);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getCachedContentFileName() {
        return "help2.html";
    }

    @Override
    protected String getDefaultContentAssetPath() {
        // The path depends on the app group, for example libCardGameUI/html/<group>/help2.html.
        return String.format("libCardGameUI/html/%s/help2.html", AndroidUtils.getAppGroupName());
    }

    @Override
    protected void pageDidLoad() {
        super.pageDidLoad();

        // Country code and region are placed inside single-quoted JavaScript string arguments to
        // the page's showRegionalSections function.
        webView.evaluateJavascript(String.format("showRegionalSections('%s', '%s')", geoLocationService.getCountryCode(), geoLocationService.getRegion()), null);

        //Tell the page if the CCPA opt-out has been set
        if (keyValueStore.getBoolean("CCPAOptOutKey", false)) {
            // This is called only when the stored flag is true; an absent key counts as false.
            webView.evaluateJavascript("ccpaDidOptOut()", null);
        }
    }

    @Override
    protected boolean shouldOverrideDefaultUrlLoading(WebView view, String url) {
        // Every URL is handed to an external viewer, and returning true keeps the WebView from
        // loading it itself.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(intent);
        return true;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }
}
