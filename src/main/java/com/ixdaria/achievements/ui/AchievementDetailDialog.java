/*
 * Shows one achievement's title, image and an HTML description in a dialog built entirely during
 * construction. The constructor stores the achievement and requests the display delegate before
 * calling setupContent, which reads both. setupContent sets the layout first, then fills the
 * title, loads the page from getDescriptionHtml into the WebView, wires the close button and has
 * the delegate add the image. The page is a fixed template filled with a text size resource, the
 * description, an award-highlighted earned-date line and the progress text.
 */
package com.ixdaria.achievements.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.html.HtmlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that displays details of a single achievement, drawn from achievement
 * data object and display delegate. Content includes a title, an image for the
 * achievement and an HTML description with the earned date line and progress text.
 */
public class AchievementDetailDialog extends GameDialog {

	public AchievementDetailDialog(Context context, Achievement achievement) {
		super(context);

		this.achievement = achievement;
		DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
		
		this.setupContent();
	}
	
	/**
	 * Use data for {@link Achievement} object to configure contents of dialog.
	 */
	protected void setupContent() {
		
		this.setContentView(R.layout.achievement_detail_dialog);
		
		// Set title
		TextView label = (TextView)this.findViewById(R.id.achievement_detail_title);
		label.setText(achievementDisplayDelegate.getTitleForAchievementId(this.achievement.getKey()));
		
		// Set body text
		WebView achievementDetailsWebView = ((WebView)findViewById(R.id.achievement_detail_webview));

		final WebView webview = achievementDetailsWebView;
		WebViewClient viewClient = new WebViewClient() {
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Only this dialog's own WebView is handled: losing its renderer closes the dialog
				// and reports the event, and returning true tells the WebView the app has dealt
				// with it. Any other view returns false.
				if (view == webview) {
					dismiss();
					AndroidUtils.trackAnalyticsForOnRenderProcessGone("AchievementDetailDialog", detail);
					return true;
				}
				return false;
			}
		};

		achievementDetailsWebView.setWebViewClient(viewClient);

		String detailsText = getDescriptionHtml();
		achievementDetailsWebView.getSettings().setJavaScriptEnabled(true);
		achievementDetailsWebView.setBackgroundColor(Color.TRANSPARENT);
		achievementDetailsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		// With a null base URL the page must be self-contained; its styles are inline in the
		// template.
		achievementDetailsWebView.loadDataWithBaseURL(null, detailsText, "text/html", "utf-8", null);
				
		// Set button response to close window.
		FrameLayout closeButton = ((FrameLayout)findViewById(R.id.achievement_detail_close_button));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				AchievementDetailDialog.this.dismiss();
			}
		});

		// Set achievement image. Must be done after the layout is set.
		ViewGroup imageContainer = (ViewGroup)this.findViewById(R.id.achievement_detail_image_container);
		this.achievementDisplayDelegate.createAchievementImageView(this.achievement, imageContainer.getContext(), imageContainer, false);
	}

	/**
	 * Gather achievement details and merge with HTML template.
	 */
	protected String getDescriptionHtml() {
		// Highlight award names in the date earned line.
		String dateEarnedString = this.achievementDisplayDelegate.getEarnedDateLineForAchievement(achievement);
		// A null or empty date line skips highlighting and ends up as an empty string in the page.
		if (dateEarnedString != null && dateEarnedString.length() > 0) {
			Map<String, String> tokenNameToHtmlValue = new HashMap<>();;
			// Each award word maps to a span whose class matches a style rule in the template, so
			// gold, silver and bronze appear bold in their own colors.
			tokenNameToHtmlValue.put("gold", "<span class='award gold'>___</span>");
			tokenNameToHtmlValue.put("silver", "<span class='award silver'>___</span>");
			tokenNameToHtmlValue.put("bronze", "<span class='award bronze'>___</span>");
			dateEarnedString = HtmlUtil.wrapTextWithTags(dateEarnedString, tokenNameToHtmlValue, true);
		}

		String achievementProgressText = achievement.getProgressText() != null ? achievement.getProgressText() : "";

		String htmlTemplate = "<!DOCTYPE html><html><head><title> </title><style type='text/css'>body{color:white; font-family:Helvetica; font-size: %s;} " +
				".award {font-weight: bold;} .bronze{color: #CC6500} .silver{color: #555} .gold{color: #C2A300}</style></head><body>%s<br/><br/>%s %s</body></html>";

		// Four %s slots, in order: font size, description, date line and progress text. The last
		// two are separated by a space, and either may be empty.
		String text = String.format(htmlTemplate,
				getContext().getResources().getString(R.string.achievement_detail_description_html_text_size),
				achievementDisplayDelegate.getDescriptionForAchievementId(this.achievement.getKey()),
				dateEarnedString != null ? dateEarnedString : "",
				achievementProgressText);

		return text;
	}

	public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
		this.achievementDisplayDelegate = achievementDisplayDelegate;
	}

	AchievementDisplayDelegate achievementDisplayDelegate;
	Achievement achievement;
	
}
