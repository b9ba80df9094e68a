/*
 * Callback with no arguments or result, used to signal that some work has finished.
 */
package com.ixdaria.android.util;

public interface CompletionHandler {
	public void onCompleted();
}
