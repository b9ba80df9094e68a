/*
 * Callbacks for a banner becoming active and for its finishing.
 */
package com.ixdaria.android.ads;

public interface BannerAdDelegate {

	void bannerAdWillBecomeActive();
	void bannerAdFinished();

}
