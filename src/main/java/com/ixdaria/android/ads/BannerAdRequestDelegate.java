/*
 * Callbacks reporting whether a banner ad load succeeded or failed.
 */
package com.ixdaria.android.ads;

public interface BannerAdRequestDelegate {

	void onBannerAdLoaded();
	void onBannerAdFailedToLoad();

}
