/*
 * Turns opened friend-invite links into accepted friend requests, and lets the player share a
 * newly generated invite link. The constructor registers for URL-open and config-update
 * notifications and registers default config values. Opened URLs queue in pendingURLsToCheck and
 * are checked only after the first config update has arrived. Each URL is matched against the
 * configured hosts and paths, the player is logged in, and the query is accepted as a request id.
 * An alert reports the result, and its callback starts the check of the next queued URL.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Intent;
import android.net.Uri;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplayerFriendController {

	private static final Logger logger = LoggerFactory.getLogger("MultiplayerFriendController");
	/**
	 * Template read by sendFriendRequests; its text may contain the placeholders :freeAppName,
	 * :appGroupName and :friendRequestURLString.
	 */
	protected static final String SendFriendRequestTextAppConfigKey = "SendFriendRequestText";

	private static final String MultiplayerFriendURLHostsAppConfigKey = "MultiplayerFriendURLHosts";
	private static final String MultiplayerFriendURLPathsAppConfigKey = "MultiplayerFriendURLPaths";
	private AppConfig appConfig;
	private FriendService friendService;
	private Analytics analytics;
	private MultiplayerUiDelegate<?> multiplayerUIDelegate;
	private MultiplayerConnectionController multiplayerConnectionController;
	private NotificationCenter notificationCenter;
	/**
	 * False until the first config update notification; while false, opened URLs only accumulate
	 * in pendingURLsToCheck. Nothing sets it back to false.
	 */
	private boolean appConfigUpdated;
	private List<Uri> pendingURLsToCheck;

	public MultiplayerFriendController() {
		// The injection requests must come before the observer and default-value calls below,
		// which use notificationCenter and appConfig.
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "Analytics", "analytics");
		DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
		DependencyInjector.requestInjection(this, "FriendService", "friendService");
		DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
		DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

		notificationCenter.addObserver(this, "appDidOpenURL", "AppDidOpenURLNotification");
		notificationCenter.addObserver(this, "appConfigDidUpdate", "AppConfigDidUpdateNotification");

		appConfigUpdated = false;
		pendingURLsToCheck = new ArrayList<Uri>();

		// checkURL compares entries against the lowercased URL host, so entries only match if
		// written in lowercase.
		appConfig.registerDefaultValue(MultiplayerFriendURLHostsAppConfigKey, Arrays.asList(
                "invite.example",
                "loadtest.invite.example",
				"friends.gamehost.example",
				"support-api.gamehost.example",
				"support-api-loadtest.gamehost.example",
				"accountapi.gamehost.example",
				"accountapi-loadtest.gamehost.example"
		));

		// A path must equal the URL path exactly, leading slash included; the first entry is built
		// from the app group name.
		appConfig.registerDefaultValue(MultiplayerFriendURLPathsAppConfigKey, Arrays.asList(
				"/" + AndroidUtils.getAppGroupName(),
				"/acceptFriendRequest"
		));

		appConfig.registerDefaultValue(SendFriendRequestTextAppConfigKey, "Hey! Please, become my friend in :freeAppName so we can play :appGroupName games together. You can install the app and accept my friend request here: \n:friendRequestURLString");
	}

	@SuppressWarnings("unused")		// called via notification
	public void appDidOpenURL(Notification notification) {
		final Uri url = (Uri) notification.getUserInfoKey("AppDidOpenURLUserInfoKey");

		if (url != null) {
			pendingURLsToCheck.add(url);
			checkPendingURLs();
		}
	}

	@SuppressWarnings("unused")		// called via notification
	public void appConfigDidUpdate(Notification notification) {
		appConfigUpdated = true;
		checkPendingURLs();
	}

	private void checkPendingURLs() {
		// Each call removes and checks one URL, and its completion handler calls back here for the
		// next. A URL added by appDidOpenURL also starts a check right away, even if another check
		// is still running.
		if (appConfigUpdated && (pendingURLsToCheck.size() > 0)) {
			// pop the first value out of the list.

			final Uri primaryURL = pendingURLsToCheck.remove(0);

			checkURL(primaryURL, new SuccessCompletionHandler() {
				@Override
				public void onCompleted(boolean success) {
					// run the next url
					checkPendingURLs();
				}
			});
		}
	}

	private void checkURL(final Uri url, final SuccessCompletionHandler completionHandler) {
		// Unchecked casts: both values are expected to be string lists, as the constructor
		// registers them.
		final List<String> urlHosts = (List<String>) appConfig.getObject(MultiplayerFriendURLHostsAppConfigKey);
		final List<String> urlPaths = (List<String>) appConfig.getObject(MultiplayerFriendURLPathsAppConfigKey);

		if (logger.isDebugEnabled()) {
			logger.debug("MultiplayerFriendController check url: {} host: {} path: {} appConfigURLHosts: {} appConfigURLPaths: {}",
					url, url.getHost(), url.getPath(), urlHosts, urlPaths);
		}

		// The host is lowercased before lookup but the path is not, so a URL with an uppercase
		// host and path /acceptFriendRequest matches, while /AcceptFriendRequest does not.
		if (url.getHost() != null &&
				url.getPath() != null &&
				urlHosts.contains(url.getHost().toLowerCase()) &&
				urlPaths.contains(url.getPath())
                ) {
			// The whole raw query is the request id: for ?abc123 the id is abc123. A missing or
			// empty query falls through to report failure.
			final String friendRequestId = url.getQuery();
			if (friendRequestId != null && friendRequestId.length() > 0) {
				// A login-only connection gives an account session before accepting; the accept
				// call runs only once the connection handler fires.
				multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly, new CompletionHandler() {
					@Override
					public void onCompleted() {
						friendService.acceptFriendRequest(friendRequestId, new FriendService.AcceptFriendRequestCompletionHandler() {
							@Override
							public void onSuccess(FriendInfo friendInfo) {
								// Example: "You are now friends with Ann. (ServiceX: ann42)", with
								// the service shown by its display name rather than its internal
								// name.
								String message = String.format("You are now friends with %s. (%s: %s)", friendInfo.getDisplayName(), AccountService.displayNameForServiceName(friendInfo.getServiceName()), friendInfo.getServiceUserName());
								multiplayerUIDelegate.displayAlert("Friend Added", message, new Runnable() {
									@Override
									public void run() {
										// The queue advances only when the alert invokes this
										// callback.
										completionHandler.onCompleted(true);
									}
								});

								// An anonymous HashMap subclass whose initializer block adds the
								// registration method as the only entry.
								AppsFlyerAnalytics.trackEvent("af_complete_registration", new HashMap<String, Object>(){{
									put("af_registration_method", "friend_invite");
								}});
							}

							@Override
							public void onError(String errorMessage) {
								multiplayerUIDelegate.displayAlert("Friend Error", errorMessage, new Runnable() {
									@Override
									public void run() {
										completionHandler.onCompleted(false);
									}
								});
							}
						});
					}
				});

				// Return so the failure call below is not made as well; completion now comes only
				// from the asynchronous callbacks.
				return;
			}
		}

		// Reached for an unlisted host or path, a null host or path, or an empty query. It still
		// reports failure so that the queue moves on.
		completionHandler.onCompleted(false);
	}

	/**
	 * Records an analytics event with this class name as its source and asks the friend service
	 * for a new invite URL. On success it opens the system share chooser with the filled-in
	 * message.
	 */
	public void sendFriendRequests(final MultiplayerMenuFragment multiplayerMenuFragment) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Source", this.getClass().getSimpleName());
		analytics.trackEvent("Multiplayer/SendFriendRequest", map);

		friendService.generateFriendRequest(new FriendService.GenerateFriendRequestCompletionHandler() {
			@Override
			public void onComplete(boolean success, String friendRequestURLString) {
				// If the fragment is no longer the active menu when the service answers, the
				// result is dropped, errors included.
				if (multiplayerMenuFragment.isActiveMenuFragment()) {
					if (success) {
						String messageTemplate = appConfig.getString(SendFriendRequestTextAppConfigKey);
						// replaceEachRepeatedly keeps substituting until nothing changes, so a
						// replaced value that contains a placeholder is replaced too. Example:
						// with group name cards, :appGroupName becomes Cards.
						String message = StringUtils.replaceEachRepeatedly(messageTemplate,
								new String[] { ":freeAppName", ":appGroupName", ":friendRequestURLString" },
								new String[] { AndroidUtils.getAppName(), StringUtils.capitalize(AndroidUtils.getAppGroupName()), friendRequestURLString } );

						AppsFlyerAnalytics.trackEvent("af_invite", null);

						// ACTION_SEND with type text/plain lets the player choose any app that
						// accepts shared plain text.
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						sendIntent.setType("text/plain");
						multiplayerMenuFragment.startActivity(sendIntent);
					} else {
						multiplayerUIDelegate.displayAlert("Network Error", "A connection error occurred attempting to generate the friend request.");
					}
				}
			}
		});
	}

	/**
	 * These setters replace dependencies after construction; the observers and default values
	 * registered in the constructor are not redone.
	 */
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void setFriendService(FriendService friendService) {
		this.friendService = friendService;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
		this.multiplayerUIDelegate = multiplayerUIDelegate;
	}

	public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
		this.multiplayerConnectionController = multiplayerConnectionController;
	}

	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
}
