/*
 * ExceptionHandler that records each handled exception as a non-fatal Crashlytics event, but only
 * while AndroidUtils reports Crashlytics as active; otherwise the exception is dropped.
 */
package com.ixdaria.android.util;

import com.ixdaria.android.AndroidUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galroren.exception.ExceptionHandler;

public class CrashlyticsExceptionHandler implements ExceptionHandler {
	public CrashlyticsExceptionHandler() {
		
	}

	@Override
	public void handleException(Throwable inThrowable) {
		if (AndroidUtils.isCrashlyticsActive()) {
			FirebaseCrashlytics.getInstance().recordException(inThrowable);
		}
	}
}
