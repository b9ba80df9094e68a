/*
 * Shows the company information page through the shared web-content base, which is given the
 * bundled default asset and the cache file name. It also sends "external:" links out to another
 * app instead of loading them.
 */
package com.ixdaria.cardgame.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

public class CompanyInfoActivity extends WebContentActivity {
    @Override
    protected String getDefaultContentAssetPath() {
        return "libCardGameUI/html/company_info.html";
    }
    
    @Override
    protected String getCachedContentFileName() {
        return "company_info.html";
    }
    
    @Override
    protected boolean shouldOverrideDefaultUrlLoading(WebView view, String url) {
        // An "external:" link has the prefix removed and opens with ACTION_VIEW. Returning true
        // means the web view does not load it.
        if (url != null && url.startsWith("external:")) {
            String externalUrl = url.substring("external:".length());

            Context viewContext = view.getContext();
            viewContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl)));

            return true;
        }

        return false;
    }
}
