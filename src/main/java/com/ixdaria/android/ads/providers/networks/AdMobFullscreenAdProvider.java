/*
 * Loads and shows AdMob interstitials behind the fullscreen provider interface.
 * requestFullscreenAd discards any held ad and starts an asynchronous load. The load callback
 * stores the result in interstitialAd, notifies the request delegate, attaches display callbacks
 * and reports network info to AdTracker. showFullscreenAd expects a successful load first: it
 * shows the held ad, or, if none is held, records a non-fatal report and signals dismissal.
 * Display outcomes, including a failure to show, reach the caller through the fullscreen delegate
 * as either will-show or was-dismissed.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobFullscreenAdProvider implements FullscreenAdProvider {
	
	private static final Logger logger = LoggerFactory.getLogger("AdMobFullscreenAdProvider");
	
	private FullscreenAdRequestDelegate fullscreenAdRequestDelegate;
	private FullscreenAdDelegate fullscreenAdDelegate;
	
	private InterstitialAd interstitialAd;
	
	private AdTracker adTracker;
	
	private AdMobAdProviderUtils adMobAdProviderUtils;
	
	public AdMobFullscreenAdProvider(FullscreenAdRequestDelegate fullscreenAdRequestDelegate,
	                                 FullscreenAdDelegate fullscreenAdDelegate) {
		this.fullscreenAdRequestDelegate = fullscreenAdRequestDelegate;
		this.fullscreenAdDelegate = fullscreenAdDelegate;
		
		DependencyInjector.requestInjection(this, AdTracker.class);
		DependencyInjector.requestInjection(this, AdMobAdProviderUtils.class);
	}
	
	public void requestFullscreenAd(FullscreenAdConfiguration fullscreenAdConfiguration, Activity activity) {
		// Clearing the field first means that a show call made while this load is pending takes
		// the no-ad path instead of reusing an older ad.
		interstitialAd = null;
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
				.build());
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		AdManagementUtil.getSharedInstance().applyAdMobNetworkExtrasBundle(requestBuilder);
		AdRequest adRequest = requestBuilder.build();
		String publisherId;
		// A TestAdUnitId debug property replaces the unit id chosen from resources by screen size.
		if (fullscreenAdConfiguration.getDebugProperties().containsKey("TestAdUnitId")) {
			String testAdUnitId = (String) fullscreenAdConfiguration.getDebugProperties().get("TestAdUnitId");
			publisherId = testAdUnitId;
			logger.info("Using test ad unit id: {}", testAdUnitId);
		} else {
			publisherId = getPublisherId(activity.getResources());
		}
		InterstitialAd.load(activity, publisherId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd loadedInterstitialAd) {
				// The ad is stored before the request delegate is notified, so a show triggered
				// from onFullscreenAdLoaded finds it.
				interstitialAd = loadedInterstitialAd;
				fullscreenAdRequestDelegate.onFullscreenAdLoaded();
				loadedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						logger.info("Ad failed to show: {}", adError);
						// A show failure is reported as a dismissal, so the caller ends up in the
						// same state as after a normal close.
						fullscreenAdDelegate.fullscreenAdWasDismissed();
					}
					@Override
					public void onAdShowedFullScreenContent() {
						fullscreenAdDelegate.fullscreenAdWillShow();
					}
					@Override
					public void onAdDismissedFullScreenContent() {
						fullscreenAdDelegate.fullscreenAdWasDismissed();
					}
					@Override
					public void onAdClicked() { }
					@Override
					public void onAdImpression() { }
				});
				adTracker.adDidLoadForMediator("admob", "admob", "fullscreen", adMobAdProviderUtils.getNetworkInfoMap(loadedInterstitialAd.getResponseInfo()));
			}
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				logger.info("Ad failed to load: {}", error);
				fullscreenAdRequestDelegate.onFullscreenAdFailedToLoad();
			}
		});
	}
	
	public void showFullscreenAd(Activity host) {
		if (interstitialAd != null) {
			interstitialAd.show(host);
		} else {
			// The missing ad is recorded as a non-fatal exception only when Crashlytics is active.
			// Dismissal is then signalled, just as it is when a shown ad closes.
			if (AndroidUtils.isCrashlyticsActive()) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.recordException(new RuntimeException("Attempt to show fullscreen ad when none loaded."));
			}
			if (fullscreenAdDelegate != null) {
				fullscreenAdDelegate.fullscreenAdWasDismissed();
			}
		}
	}
	
	private String getPublisherId(Resources resources) {
		// Uses the same screen check as the banner provider: screens that fit 728x90 use the
		// tablet unit, and all others use the phone unit.
		if (AdManagementUtil.screenCanAccommodate728x90()) {
			return resources.getString(R.string.publisher_id_admob_tablet_fullscreen_static);
		} else {
			return resources.getString(R.string.publisher_id_admob_phone_fullscreen_static);
		}
	}
	
	/**
	 * Produces text such as FullscreenAdProvider(admob, 1a2b3c), where the hex hash code tells
	 * instances apart.
	 */
	public String toString() {
		return String.format("FullscreenAdProvider(admob, %s)", Integer.toHexString(hashCode()));
	}
	
	// used by DependencyInjector.
	@SuppressWarnings("unused")
	public void setAdTracker(AdTracker adTracker) {
		this.adTracker = adTracker;
	}
	
	// used by DependencyInjector.
	@SuppressWarnings("unused")
	public void setAdMobAdProviderUtils(AdMobAdProviderUtils adMobAdProviderUtils) {
		this.adMobAdProviderUtils = adMobAdProviderUtils;
	}
	
}
