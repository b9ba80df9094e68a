package com.ixdaria.android.ads.providers;

import android.app.Activity;
import android.view.View;

import com.ixdaria.android.ads.BannerAdConfiguration;

/**
 * Each implementation handles one banner view at a time, built and torn down through these calls.
 */
public interface BannerAdProvider {
	
	/**
	 * Refreshes continue until pauseAdRefreshes or onAdDisposed is called.
	 */
	View buildAndStartAutorefreshingAdView(Activity activity, BannerAdConfiguration bannerAdConfiguration);
	
	void pauseAdRefreshes();
	
	void resumeAdRefreshes();
	
	// if the provider has any resources associated with the ad instance, must dispose of them.
	void onAdDisposed(View adView);
	
}
