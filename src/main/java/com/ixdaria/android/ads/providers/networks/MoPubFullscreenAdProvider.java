/*
 * Loads and shows a MoPub interstitial, reporting load results to the request delegate and show
 * and dismiss events to the ad delegate. requestFullscreenAd picks an ad unit id, replaces any
 * earlier interstitial, builds the fixed keywords, then asks the keyword controller for extra
 * keywords and loads only once its callback runs. Because the provider registers itself as the
 * interstitial's listener, the MoPub callbacks below are what drive both delegates.
 * showFullscreenAd uses the interstitial created by the last request, so a request must come
 * first.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.FullscreenAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.FullscreenAdProvider;
import com.ixdaria.android.config.DebugConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoPubFullscreenAdProvider implements FullscreenAdProvider, MoPubInterstitial.InterstitialAdListener {

	private static final Logger logger = LoggerFactory.getLogger(MoPubFullscreenAdProvider.class.getSimpleName());

	private MoPubInterstitial interstitialAd;

	private String permanentKeywords;

	private FullscreenAdRequestDelegate fullscreenAdRequestDelegate;
	private FullscreenAdDelegate fullscreenAdDelegate;
	private AmazonKeywordController amazonKeywordController;
	private ExceptionHandler exceptionHandler;
	
	public MoPubFullscreenAdProvider(FullscreenAdRequestDelegate fullscreenAdRequestDelegate, FullscreenAdDelegate fullscreenAdDelegate) {
		super();

		// The third argument names the field the injector fills; the setters at the end of the
		// class match these names.
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
		DependencyInjector.requestInjection(this, AmazonKeywordController.FULLSCREEN, "amazonKeywordController");
		
		this.fullscreenAdRequestDelegate = fullscreenAdRequestDelegate;
		this.fullscreenAdDelegate = fullscreenAdDelegate;
	}

	public void requestFullscreenAd(FullscreenAdConfiguration adConfiguration, Activity activity) {
		final String publisherId = getPublisherId(activity.getResources(), adConfiguration);

		// The previous interstitial is destroyed before it is replaced, so each provider holds at
		// most one live interstitial.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		interstitialAd = new MoPubInterstitial(activity, publisherId);
		interstitialAd.setInterstitialAdListener(this);

		// Comma-separated key:value pairs, rebuilt on each request so a change in the
		// personalized-ads setting takes effect on the next load.
		this.permanentKeywords = String.format("astar_app:%s,astar_version:%s,astar_platform:android,fan_4_27_2:true,admob_volume:true,personalized:%s", AndroidUtils.getAppGroupName(), AndroidUtils.getAppVersion(), AdManagementUtil.getSharedInstance().allowsPersonalizedAds() ? "true" : "false");

		if (amazonKeywordController != null) {
			// Loading waits for the keyword callback so the request carries the combined keywords;
			// updateKeywords must run before load for that.
			amazonKeywordController.requestKeywords(new Runnable() {
				@Override
				public void run() {
					updateKeywords();
					logger.debug("MoPub - requesting fullscreen ad for unit '{}'", publisherId);
					interstitialAd.load();
				}
			});
		} else {
			// Without a controller, setKeywords is never called, so the ad loads with no keywords;
			// the null is reported but the request still goes ahead.
			interstitialAd.load();
			exceptionHandler.handleException(new RuntimeException("amazonKeywordController is null"));
		}
	}

	/**
	 * Merges the two keyword sets: with permanent "a:1" and controller "b:2" the result is
	 * "a:1,b:2"; with only one set present that one is used, and with neither an empty string. It
	 * needs both the controller and the interstitial to be set.
	 */
	public void updateKeywords() {
		if ((permanentKeywords != null) && (amazonKeywordController.getCurrentKeywords() != null)) {
			interstitialAd.setKeywords(String.format("%s,%s", permanentKeywords, amazonKeywordController.getCurrentKeywords()));
		} else {
			if (permanentKeywords != null) {
				interstitialAd.setKeywords(permanentKeywords);
			} else if (amazonKeywordController.getCurrentKeywords() != null) {
				interstitialAd.setKeywords(amazonKeywordController.getCurrentKeywords());
			} else {
				interstitialAd.setKeywords("");
			}
		}
	}

	public void showFullscreenAd(Activity activity) {
		interstitialAd.show();
	}

	public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
		fullscreenAdRequestDelegate.onFullscreenAdLoaded();
		
		if (amazonKeywordController != null) {
			// The controller inspects the loaded interstitial only after the delegate has been
			// told the ad is ready.
			amazonKeywordController.checkForAmazonFullscreenMetadata(interstitial);
		}
	}

	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		fullscreenAdRequestDelegate.onFullscreenAdFailedToLoad();
	}

	public void onInterstitialShown(MoPubInterstitial interstitial) {
		fullscreenAdDelegate.fullscreenAdWillShow();
	}

	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		
	}

	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// The dismissed interstitial is destroyed while the interstitialAd field still points to
		// it, so another request is needed before the next show.
		interstitial.destroy();
		fullscreenAdDelegate.fullscreenAdWasDismissed();
	}

	/**
	 * With debug config available and a "MoPub-PublisherIds" entry present, that entry must be a
	 * map holding "Tablet" and "Phone" maps, each with a "FullscreenStatic" id; otherwise the id
	 * comes from string resources.
	 */
	private String getPublisherId(Resources res, FullscreenAdConfiguration adConfiguration) {
		if (DebugConfig.isAvailable()) {
			Map debugProperties = adConfiguration.getDebugProperties();

			if (debugProperties.containsKey("MoPub-PublisherIds")) {
				Map publisherIds = (Map)debugProperties.get("MoPub-PublisherIds");

				// A screen that fits a 728x90 banner counts as a tablet and gets the tablet unit.
				if (AdManagementUtil.screenCanAccommodate728x90()) {
					return (String)((Map)publisherIds.get("Tablet")).get("FullscreenStatic");
				}

				return (String)((Map)publisherIds.get("Phone")).get("FullscreenStatic");
			}
		}
		
		if (AdManagementUtil.screenCanAccommodate728x90()) {
			return res.getString(R.string.publisher_id_mopub_tablet_fullscreen_static);
		}

		return res.getString(R.string.publisher_id_mopub_phone_fullscreen_static);
	}

	@Override
	public String toString() {
		// The hex hash code tells provider instances apart in logs.
		return String.format("FullscreenAdProvider(mopub, %s)", Integer.toHexString(hashCode()));
	}
	
	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}
	
	public void setAmazonKeywordController(AmazonKeywordController amazonKeywordController) {
		this.amazonKeywordController = amazonKeywordController;
	}
}
