/*
 * Runs one test ad, banner or fullscreen, chosen by the TestAdUnitMetadata in the launching
 * intent, and shows the ad tracker's debug output. onCreate loads a debug ads config, sets the
 * title and clears old debug data. It wires the share and refresh buttons, then, by ad type,
 * registers a provider override in AppConfig and registers this activity and a logging delegate
 * with the DependencyInjector before wiring the test button to the matching controller. refreshLog
 * and share both read the "AdTracker" object from DebugDataHelper, while clearData empties all
 * debug data so each test shows only its own entries.
 */
package com.ixdaria.android.ads.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.DebugDataHelper;
import com.ixdaria.android.ads.BannerAdConfiguration;
import com.ixdaria.android.ads.BannerAdDelegate;
import com.ixdaria.android.ads.FullscreenAdConfiguration;
import com.ixdaria.android.ads.FullscreenAdDelegate;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.TestAdUnitMetadata;
import com.ixdaria.android.ads.controllers.BannerAdController;
import com.ixdaria.android.ads.controllers.FullscreenAdController;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.config.TestAppConfigUtils;
import com.ixdaria.android.util.RawResourceReader;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.util.Function;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdTesterActivity extends AstarActivity {

	private static final Logger logger = LoggerFactory.getLogger("AdTesterActivity");

	/**
	 * Set only in the banner branch of onCreate and stays null for fullscreen tests, which is why
	 * onStop checks it before shutdown.
	 */
	private BannerAdController bannerAdController;

	/**
	 * Must be assigned in onCreate before the first clearData call, since clearData and refreshLog
	 * write to it.
	 */
	private TextView debugTextView = null;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Load ad configuration from the bundled debug resource

		String adConfigString = RawResourceReader.readTextFileFromRawResource(getApplicationContext(), R.raw.debug_ad_config);

		// Stored under "AdsV3", the same key that the per-branch registerDebugValue calls below
		// override with the tested provider.
		TestAppConfigUtils.loadConfig("AdsV3", adConfigString);

		// Put under the "metadata" key by AdTesterSelectionActivity and read at once for the title
		// and for choosing the branch below.
		TestAdUnitMetadata metadata = (TestAdUnitMetadata) getIntent().getSerializableExtra("metadata");
		
		setContentView(R.layout.activity_ad_tester);
		
		Button testButton = findViewById(R.id.ad_tester_test_button);
		Button shareButton = findViewById(R.id.ad_tester_share_button);
		final Button refreshButton = findViewById(R.id.ad_tester_refresh_debug_button);
		this.debugTextView = findViewById(R.id.debugTextView);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(metadata.providerName + " - " + metadata.publisherName + " - " + metadata.adType.toString());

		// Load ad unit metadata from the bundled debug resource

		RawResourceReader.readTextFileFromRawResource((Context) DependencyInjector.getObjectWithGlobalId("AndroidContext"), R.raw.debug_ad_unit_metadata);

		final AppConfig appConfig = (AppConfig) DependencyInjector.getObjectWithGlobalId("AppConfig");

		// Empties debug data left from earlier runs so the first refresh shows only this session's
		// tracker entries.
		this.clearData();
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshLog();
			}
		});

		//Specific logic for each ad_type

		if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Leaderboard) || (metadata.adType == TestAdUnitMetadata.AdUnitType.LegacyLeaderboard)) {
			// Registers {"Banner": {"Provider": lowercased provider name}} as a debug value under
			// "AdsV3"; the nested maps use anonymous HashMap subclasses filled in their
			// initializers.
			appConfig.registerDebugValue("AdsV3", new HashMap<String, Object>() {{
				put("Banner", new HashMap<String, Object>() {{
					put("Provider", metadata.providerName.toLowerCase());
				}});
			}});

			final BannerAdConfiguration config = new BannerAdConfiguration();

			// The match is exact and case-sensitive, so only a publisher named exactly "MRAID"
			// sets the debug flag.
			if (metadata.publisherName.equals("MRAID")) {
				config.getDebugProperties().put("MRAID", true);
			}

			bannerAdController = new BannerAdController();
			bannerAdController.setBannerAdConfiguration(config);

			// This activity and the delegate are registered under fixed global ids before the test
			// button can call showBannerAd.
			DependencyInjector.registerObject(this, "BannerAdActivity");

			DependencyInjector.registerObject(new BannerAdDelegate() {
				@Override
				public void bannerAdWillBecomeActive() {
					logger.debug("bannerAdWillBecomeActive");
				}

				@Override
				public void bannerAdFinished() {
					logger.debug("bannerAdFinished");
				}
			}, "BannerAdDelegate");

			// Each press clears debug data, reveals the refresh button and shows a banner again.
			testButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearData();
					refreshButton.setVisibility(View.VISIBLE);
					bannerAdController.showBannerAd();
				}
			});

		} else if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Fullscreen) || (metadata.adType == TestAdUnitMetadata.AdUnitType.LegacyFullscreen)) {

			appConfig.registerDebugValue("AdsV3", new HashMap<String, Object>() {{
				put("Fullscreen", new HashMap<String, Object>() {{
					put("Provider", metadata.providerName.toLowerCase());
				}});
			}});

			FullscreenAdConfiguration config = new FullscreenAdConfiguration();

			final FullscreenAdController fullscreenAdController = new FullscreenAdController();
			fullscreenAdController.setFullscreenAdConfiguration(config);

			DependencyInjector.registerObject(this, "FullscreenAdActivity");
			DependencyInjector.registerObject(new FullscreenAdDelegate() {

				@Override
				public void fullscreenAdWillShow() {
					logger.debug("fullscreenAdWillShow");
				}

				@Override
				public void fullscreenAdWasDismissed() {
					logger.debug("fullscreenAdWasDismissed");
				}

			}, "FullscreenAdDelegate");

			// RequestType depends on whether the app group name equals one fixed value, and the
			// other fixed fields describe the request context.
			final HashMap adRequestParams = new HashMap<String, Object>() {{
				put("RequestType", AndroidUtils.getAppGroupName().equals("euchre") ? "EndOfGame" : "EndOfTrick");
				put("Multiplayer", false);
				put("TricksLeft", 3);
				put("AdContext", "AdTester");
			}};

			testButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearData();

					// The button text is the toggle state: "Test" (in any case) starts a request
					// and switches to "Stop", while any other text only refreshes the log and
					// resets the text to "Test".
					if (testButton.getText().toString().equalsIgnoreCase("Test")) {

						testButton.setText("Stop");

						// Showing is tried only after a successful request, and a failed request
						// cancels the pending ad and resets the button.
						fullscreenAdController.requestFullscreenAd(adRequestParams, new Function<Boolean>() {
							@Override
							public void run(Boolean requestSucceeded) {

								if (requestSucceeded) {

									final HashMap tryShowParams = new HashMap<String, Object>() {{
										put("AdContext", "AdTester");
									}};

									// The first callback reports whether an ad was shown, and the
									// Runnable runs on dismissal. When nothing is shown, the
									// button stays at "Stop", so the next press only refreshes and
									// resets it.
									fullscreenAdController.tryShowFullscreenAd(tryShowParams, new Function<Boolean>() {
										@Override
										public void run(Boolean shown) {
											refreshLog();

											if (!shown) {
												// The millisecond clock modulo 10000 keeps the last
												// four digits, e.g. 1700000123456 gives 3456, so
												// repeated toasts can be told apart.
												Toast.makeText(getApplicationContext(), "No ad available at " + (System.currentTimeMillis() % 10000), Toast.LENGTH_SHORT).show();
											}
										}
									}, new Runnable() {
										@Override
										public void run() {
											refreshLog();

											Toast.makeText(getApplicationContext(), "Dismissed", Toast.LENGTH_SHORT).show();

											testButton.setText("Test");
										}
									});
								} else {
									refreshLog();

									fullscreenAdController.cancelFullscreenAd();

									Toast.makeText(getApplicationContext(), "No ad available at " + (System.currentTimeMillis() % 10000), Toast.LENGTH_SHORT).show();

									testButton.setText("Test");
								}
							}
						});
					} else {

						refreshLog();

						testButton.setText("Test");
					}
				}
			});

		}

    }

	/**
	 * Renders only the "AdTracker" object of all debug data as tabbed text. Any Throwable, such as
	 * one from a missing object, is logged and leaves the view empty.
	 */
	void refreshLog() {
		logger.debug("Refreshing log...");

		DebugDataHelper debugDataHelper = (DebugDataHelper) DependencyInjector.getObjectWithClass(DebugDataHelper.class);

		String content = "";

		try {
			content = debugDataHelper.getAllDebugData().getJsonObject("AdTracker").toTabbedString();
		} catch (Throwable t) {
			logger.debug("Exception", t);
		}

		debugTextView.setText(content);
    }

	/**
	 * Removes all debug data, not only the ad tracker entries, and blanks the view to match.
	 */
	void clearData() {
		logger.debug("Clearing log...");

		DebugDataHelper debugDataHelper = (DebugDataHelper) DependencyInjector.getObjectWithClass(DebugDataHelper.class);
		debugDataHelper.removeAllDebugData();

		debugTextView.setText("");
	}

	/**
	 * Extracts the same text as refreshLog and hands it as plain text to the system share chooser.
	 * The text is empty if extraction threw.
	 */
	void share() {
		logger.debug("Sharing...");

		DebugDataHelper debugDataHelper = (DebugDataHelper) DependencyInjector.getObjectWithClass(DebugDataHelper.class);

		String content = "";

		try {
			content = debugDataHelper.getAllDebugData().getJsonObject("AdTracker").toTabbedString();
		} catch (Throwable t) {
			logger.debug("Exception", t);
		}

		logger.debug("Sharing...\n" + content);

		ShareCompat.IntentBuilder.from(this).setText(content).setType("text/plain")
				.setChooserTitle("Share Debug Text")
				.startChooser();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Null when the activity was opened for a fullscreen test, since no banner controller is
		// made then.
		if (bannerAdController != null) {
			bannerAdController.shutdown();
		}

	}
}
