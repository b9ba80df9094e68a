package com.ixdaria.android.util;

/**
 * Completion handler which passes back success/failure.
 */
public interface SuccessCompletionHandler
{
	/**
	 * Called when the task is complete with 'success' indicating the task's success or failure.
	 */
	public void onCompleted(boolean success);
}
