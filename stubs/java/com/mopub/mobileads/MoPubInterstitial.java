// Stand-in for MoPub's MoPubInterstitial (a discontinued SDK): every load succeeds; showing reports
// the ad shown, then dismissed, on the main looper, so the game goes on. Its view is in the private
// field mInterstitialView, which the game reads by reflection.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    private final MoPubView mInterstitialView;

    private InterstitialAdListener interstitialAdListener;

    private boolean destroyed = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mInterstitialView = new MoPubView(activity);
        mInterstitialView.setAdUnitId(adUnitId);
    }

    public void setInterstitialAdListener(InterstitialAdListener value) {
        interstitialAdListener = value;
    }

    public void setKeywords(String keywords) {
        mInterstitialView.setKeywords(keywords);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        mInterstitialView.destroy();
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
