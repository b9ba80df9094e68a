package com.ixdaria.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class for testing whether a hosts can be reached.
 *
 * Uses the ConnectivityManager to determine whether the device has any means of contacting the internet.
 * Uses a background thread to perform DNS lookups for hosts to determine whether they can be resolved.
 */
public class ReachabilityChecker
{
	/**
	 * Android app Context used to access the ConnectivityManager.
	 */
	Context context;

	/**
	 * ExceptionHandler used to log & report exceptions.
	 */
	ExceptionHandler exceptionHandler;


	/**
	 * Simple constructor. Uses DependencyInjector to register & get dependencies.
	 */
	public ReachabilityChecker()
	{
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

		// Registered so other code can look this instance up as "ReachabilityChecker".
		DependencyInjector.registerObject(this, "ReachabilityChecker");
	}


	/**
	 * Determine whether the device can reach the internet.
	 *
	 * @return true if the device can reach the internet, otherwise false.
	 */
	public boolean isInternetReachable()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo n = cm.getActiveNetworkInfo();

		// n will be null if there are no active networks
		return((n != null) && n.isConnected());
	}

	/**
	 * Determine whether the device's active network is a connected Wi-Fi network.
	 *
	 * @return true if connected through Wi-Fi, otherwise false.
	 */
	public boolean isWifiConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo n = cm.getActiveNetworkInfo();

		return((n != null) && n.isConnected() && (n.getType() == ConnectivityManager.TYPE_WIFI));
	}


	/**
	 * Check whether a remote host is 'reachable'.
	 *
	 * If the device cannot access the internet (as indicated by {@link #isInternetReachable()}),
	 * this method stops & calls the completion handler. Otherwise it uses a background thread
	 * to determine whether the specified host can be resolved. 'Resolvable' is considered to
	 * be 'reachable', 'unresolvable' is considered to be 'not reachable'.
	 *
	 * @param hostName Hostname to check.
	 * @param completionHandler Handler that will be called with the results of the check.
	 */
	public void checkReachabilityOfHost(final String hostName, final SuccessCompletionHandler completionHandler)
	{
		// When offline, the handler runs synchronously on the caller's thread. When online, it is
		// always called later on the main thread.
		if(!isInternetReachable())
		{
			// If we can't access the internet, stop now and say the host isn't reachable.
			completionHandler.onCompleted(false);
		}
		else
		{
			// getByName blocks on a DNS lookup, and Android forbids network work on the main
			// thread, so each check gets its own thread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Kick off DNS lookup
						InetAddress.getByName(hostName);

						// Posting to the main looper means the handler can touch UI state
						// directly.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								// If the lookup returns then the host is resolvable, treat this as 'reachable'.
								completionHandler.onCompleted(true);
							}
						});
					}
					catch(final UnknownHostException e)
					{
						// Only a failed lookup reports false. Any other exception ends the thread
						// without calling the handler.
						exceptionHandler.handleException(e);

						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								// The host could not be resolved, treat this as 'not reachable'.
								completionHandler.onCompleted(false);
							}
						});
					}
				}
			}).start();
		}
	}


	/**
	 * Set the app context.
	 *
	 * @param context The app Context.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Set the ExceptionHandler used to log & report exceptions.
	 *
	 * @param exceptionHandler The ExceptionHandler.
	 */
	public void setExceptionHandler(ExceptionHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
	}
}
