/*
 * Runs a paged on-boarding tour whose pages come from a JSON file downloaded from the client
 * config location. The download fills tourConfig, and each call to next(), whether from the
 * download callback or the Next button, advances pageIndex, renders that page as an HTML string
 * into the WebView, and dismisses the dialog once past the last page. If the download fails, the
 * dialog is hidden and an error is tracked.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An on-boarding tour for multiplayer users
 *
 */
public class MultiplayerTourDialog extends GameDialog {

	private static final Logger logger = LoggerFactory.getLogger("MultiplayerTourDialog");

	protected NetworkUtils networkUtils;
	protected Analytics analytics;

	protected Map<String, Object> tourConfig;
	protected int pageIndex;

	public MultiplayerTourDialog(Context context) {
		super(context);

		setContentView(R.layout.tour_dialog);

		// Starts before the first page so that the first next() call lands on page 0.
		pageIndex = -1;

		// networkUtils is used right after this, so the download relies on injection having set it
		// by then.
		DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
		DependencyInjector.requestInjection(this, "Analytics", "analytics");

		String url = AndroidUtils.getClientConfigUrl("multiplayer", "tour2.json");
		networkUtils.downloadJsonDictionaryFromUrl(url, new NetworkUtils.JsonCompletionHandler() {
			@Override
			public void onFailure(String s, Throwable throwable) {
				logger.error("ERROR Unable to load tour.");
				hide();
				analytics.trackError("MultiplayerTour/FailedToLoad");
			}

			@Override
			public void onSuccess(Map<String, Object> stringObjectMap) {
				tourConfig = stringObjectMap;
				next();
			}
		});

		// Dismiss the dialog gracefully if the WebView's render process goes away.
		final WebView webView = (WebView)findViewById(R.id.webViewTour);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Only a crash of this dialog's own WebView is handled; returning true reports it
				// as dealt with, while false for any other view leaves the default handling in
				// place.
				if (view == webView) {
					dismiss();

					AndroidUtils.trackAnalyticsForOnRenderProcessGone("MultiplayerTour", detail);
					return true;
				}
				return false;
			}
		});

		GameButton next = (GameButton)findViewById(R.id.buttonNext);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	protected void next() {
		pageIndex++;

		List<Map<String, Object>> tourContent;
		// Until the download succeeds, tourConfig is null, so a Next tap at that point sees an
		// empty list and dismisses the dialog.
		if (tourConfig == null) {
			tourContent = new ArrayList<Map<String, Object>>();
		} else {
			tourContent = (List<Map<String, Object>>)tourConfig.get("tour");
		}
		if (pageIndex >= tourContent.size()) {
			dismiss();
			return;
		}

		// On the last page the label changes to Done, because the next tap closes the dialog; with
		// three pages this happens at pageIndex 2.
		if (pageIndex == tourContent.size() - 1) {
			GameButton next = (GameButton)findViewById(R.id.buttonNext);
			next.setText("Done");
		}

		Map<String, Object> content = tourContent.get(pageIndex);

		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><style>" +
			"html {" +
				"color: #fff;" +
				"font-family:Tahoma, sans-serif;" +
				"padding:0 5px;" +
				"margin:0;" +
				"font-size:14px;" +
			"} " +
			"h1 {" +
				"font-size:14px;" +
				"font-weight:bold;" +
				"color:#eee;" +
				"padding:0;" +
				"margin:0;" +	
				"margin-bottom:0.5em;" +
			"} " +
			"p {" +
				"padding:0;" +
				"margin:0;" +	
			"}" +
			"</style></head><body>");

		sb.append("<h1>");
		// append(Object) writes the value as text, so a missing title or imageUrl shows up as null
		// in the page.
		sb.append(content.get("title"));
		sb.append("</h1>");

		sb.append("<p><img src='");
		sb.append(content.get("imageUrl"));
		sb.append("' align='right' style='padding:5px;margin:0 0 0 10px;width: 135px;height:135px;border:solid 1px #fff;'/>");
		// The text field must be a String and uses bracket markers for simple formatting, so
		// "(b)Tip(/b)(br)Go" becomes "<b>Tip</b><br>Go".
		sb.append(((String)(content.get("text"))).replace("(i)", "<i>").replace("(/i)", "</i>").replace("(b)", "<b>").replace("(/b)", "</b>").replace("(br)", "<br>"));
		sb.append("</p>");

		// On first page, let's preload them all in a non-displayed container.
		if (pageIndex == 0) {
			sb.append("<div style='display: none;'>");
			for (Map<String, Object> cont : tourContent) {
				sb.append("<img src='");
				sb.append(cont.get("imageUrl"));
				sb.append("'/>");
			}
			sb.append("</div>");
		}
		
		sb.append("</body></html>");

		logger.debug("content={}, html={}", content, sb);
		final WebView webView = (WebView)findViewById(R.id.webViewTour);
		// A transparent background lets the dialog's own background show behind the white text set
		// in the style block.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}

	public void setNetworkUtils(NetworkUtils networkUtils) {
		this.networkUtils = networkUtils;
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}
}
