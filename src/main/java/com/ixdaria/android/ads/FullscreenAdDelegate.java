/*
 * Callbacks for a fullscreen ad about to show and after it is dismissed.
 */
package com.ixdaria.android.ads;

public interface FullscreenAdDelegate {

	void fullscreenAdWillShow();
	void fullscreenAdWasDismissed();

}
