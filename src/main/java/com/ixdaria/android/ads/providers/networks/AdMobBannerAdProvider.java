/*
 * Wraps a single AdMob banner view behind the banner provider interface.
 * buildAndStartAutorefreshingAdView creates, configures and starts loading the view on the first
 * call and keeps it in the adView field. Later calls return that same view until onAdDisposed
 * destroys it and clears the field. Load outcomes go to the request delegate and, on success, to
 * the injected AdTracker, while click and close events go to the optional banner delegate. Pause
 * and resume are forwarded to the held view and do nothing when no view exists.
 */
package com.ixdaria.android.ads.providers.networks;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.AdTracker;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.BannerAdRequestDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.providers.BannerAdProvider;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobBannerAdProvider implements BannerAdProvider {
	
	private static final Logger logger = LoggerFactory.getLogger("AdMobBannerAdProvider");
	
	private BannerAdRequestDelegate bannerAdRequestDelegate;
	private BannerAdDelegate bannerAdDelegate;
	
	private AdView adView;
	
	private AdTracker adTracker;
	
	private AdMobAdProviderUtils adMobAdProviderUtils;
	
	public AdMobBannerAdProvider(BannerAdRequestDelegate bannerAdRequestDelegate, BannerAdDelegate bannerAdDelegate) {
		this.bannerAdRequestDelegate = bannerAdRequestDelegate;
		this.bannerAdDelegate = bannerAdDelegate;
		
		DependencyInjector.requestInjection(this, AdTracker.class);
		DependencyInjector.requestInjection(this, AdMobAdProviderUtils.class);
	}
	
	public View buildAndStartAutorefreshingAdView(Activity activity, BannerAdConfiguration bannerAdConfiguration) {
		// Because of this guard on the field, a second call issues no new request and the existing
		// view keeps refreshing.
		if (adView == null) {
			MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
					.build());
			adView = new AdView(activity);
			// A TestAdUnitId debug property overrides the unit id that would otherwise be picked
			// from resources.
			if (bannerAdConfiguration.getDebugProperties().containsKey("TestAdUnitId")) {
				String testAdUnitId = (String) bannerAdConfiguration.getDebugProperties().get("TestAdUnitId");
				logger.info("Using test ad unit id: {}", testAdUnitId);
				adView.setAdUnitId(testAdUnitId);
			} else {
				adView.setAdUnitId(getPublisherId(activity.getResources(), bannerAdConfiguration));
			}
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					bannerAdRequestDelegate.onBannerAdLoaded();
					// Network info is read from the view's current response at load time, so it
					// describes the ad that just loaded.
					adTracker.adDidLoadForMediator("admob", "admob", "banner", adMobAdProviderUtils.getNetworkInfoMap(adView.getResponseInfo()));
				}
				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					logger.info("Ad failed to load: {}", error);
					bannerAdRequestDelegate.onBannerAdFailedToLoad();
				}
				@Override
				public void onAdClicked() {
					 // bannerAdDelegate may be null, so click and close events are forwarded only
					 // when it is set.
					 if (bannerAdDelegate != null) {
						 bannerAdDelegate.bannerAdWillBecomeActive();
					 }
				}
				@Override
				public void onAdClosed() {
					if (bannerAdDelegate != null) {
						bannerAdDelegate.bannerAdFinished();
					}
				}
				@Override
				public void onAdOpened() {
				}
			});
			// Screens that can fit 728x90 get a leaderboard, and all others get a 320x50 banner.
			// getPublisherId checks the same condition, so the unit id always matches the size.
			if (AdManagementUtil.screenCanAccommodate728x90()) {
				adView.setAdSize(AdSize.LEADERBOARD);
			} else {
				adView.setAdSize(AdSize.BANNER);
			}
			AdRequest.Builder requestBuilder = new AdRequest.Builder();
			AdManagementUtil.getSharedInstance().applyAdMobNetworkExtrasBundle(requestBuilder);
			AdRequest adRequest = requestBuilder.build();
			adView.loadAd(adRequest);
		}
		return adView;
	}
	
	public void pauseAdRefreshes() {
		logger.debug("pauseAdRefreshes");
		if (adView != null) {
			adView.pause();
		}
	}
	
	public void resumeAdRefreshes() {
		logger.debug("resumeAdRefreshes");
		if (adView != null) {
			adView.resume();
		}
	}
	
	public void onAdDisposed(View adView) {
		// Only the view this provider built is torn down. The listener is removed before destroy
		// so no further callbacks reach the delegates, and clearing the field lets the next build
		// create a fresh view.
		if (adView == this.adView) {
			this.adView.setAdListener(null);
			this.adView.destroy();
			this.adView = null;
		}
	}
	
	private String getPublisherId(Resources resources, BannerAdConfiguration bannerAdConfiguration) {
		if (AdManagementUtil.screenCanAccommodate728x90()) {
			return resources.getString(R.string.publisher_id_admob_tablet_728x90);
		} else {
			return resources.getString(R.string.publisher_id_admob_phone_320x50);
		}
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
