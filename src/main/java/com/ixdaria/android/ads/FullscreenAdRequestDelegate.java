/*
 * Callbacks reporting whether a fullscreen ad load succeeded or failed.
 */
package com.ixdaria.android.ads;

public interface FullscreenAdRequestDelegate {

	void onFullscreenAdLoaded();
	void onFullscreenAdFailedToLoad();

}
