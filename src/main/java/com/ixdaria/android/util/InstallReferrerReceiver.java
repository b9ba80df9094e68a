/*
 * Receives an install-referrer broadcast and forwards the same context and intent to every
 * receiver in the list registered with the dependency injector under
 * InstallRefererReceiversListName. When no list is registered, the broadcast is ignored; otherwise
 * receivers run in list order on the calling thread.
 */
package com.ixdaria.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdaria.dependencies.DependencyInjector;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger("InstallReferrerReceiver");
	
	public static final String InstallRefererReceiversListName = "InstallRefererReceievers";
	
	@Override
	public void onReceive(Context inContext, Intent inIntent) {
		@SuppressWarnings("unchecked")
		List<BroadcastReceiver> installReferrerReceivers = (List<BroadcastReceiver>)DependencyInjector.getObjectWithGlobalId(InstallRefererReceiversListName);
		
		if (installReferrerReceivers != null) {
			for (Object receiver : installReferrerReceivers) {
				logger.debug("Sending data to install receiver: {}", receiver);
				
				((BroadcastReceiver)receiver).onReceive(inContext, inIntent);
			}
		}
	}
}
