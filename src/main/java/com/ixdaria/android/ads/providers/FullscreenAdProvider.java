/*
 * Contract for a fullscreen ad source: request an ad for a given configuration, then show it in an
 * activity.
 */
package com.ixdaria.android.ads.providers;

import android.app.Activity;

import com.ixdaria.android.ads.FullscreenAdConfiguration;

public interface FullscreenAdProvider {
	
	void requestFullscreenAd(FullscreenAdConfiguration fullscreenAdConfiguration, Activity activity);
	
	void showFullscreenAd(Activity activity);
	
}
