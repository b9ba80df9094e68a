// Stand-in for MoPub's MoPubView (a discontinued SDK): a plain view that, once loaded, shows a
// placeholder (a solid colour with the word "Ad"); every load succeeds, with the callback on the
// main looper. There is no auto-refresh. getAdViewController is private, as the game reaches it by
// reflection.
package com.mopub.mobileads;

import android.content.Context;

import com.ixdaria.stubs.ads.PlaceholderAdView;

public class MoPubView extends PlaceholderAdView {
    private final AdViewController adViewController = new AdViewController();

    private String adUnitId;

    private String keywords;

    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String value) {
        adUnitId = value;
    }

    public void setBannerAdListener(BannerAdListener value) {
        bannerAdListener = value;
    }

    public void setKeywords(String value) {
        keywords = value;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        loadPlaceholder(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyPlaceholder();
        bannerAdListener = null;
    }

    private AdViewController getAdViewController() {
        return adViewController;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
