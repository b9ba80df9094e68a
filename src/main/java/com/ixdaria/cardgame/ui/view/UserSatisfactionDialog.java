/*
 * Shows a four-choice satisfaction prompt and routes the answer to an in-app store review request,
 * a thank-you note or a feedback-email offer. The constructor pulls its collaborators in by name,
 * registers default texts under the "UserSatisfactionSurvey" config key and wires each button to
 * rated with a value from 4 down to 1. show() reads the merged config into the labels and fields
 * just before displaying. rated() stores the answer and a per-version history, reports analytics,
 * chooses the follow-up from the old and new ratings and then dismisses.
 */
package com.ixdaria.cardgame.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.MapMergers;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.util.Appirater;
import com.ixdaria.dependencies.DependencyInjector;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.galroren.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSatisfactionDialog extends GameDialog {
    /**
     * Holds only the most recent rating, 1 to 4, read back as the old rating on the next answer.
     */
    private static final String UserSatisfactionRatingKey = "UserSatisfaction.Value";
    /**
     * Holds a map from app version string to the rating given in that version.
     */
    private static final String UserSatisfactionHistoryKey = "UserSatisfaction.History";

    private String feedbackRequestMessage;
    private String appStoreRatingRequestMessage;
    private String feedbackLabelText;
    private String feedbackThankYouMessage;
    private Map improvementSuggestions;
    private List<String> improvementSuggestionsShuffledKeys;

    private AppKeyValueStore appKeyValueStore;
    private Analytics analytics;
    private AppConfig appConfig;
    /**
     * The lowest rating that leads to a store review request rather than a feedback offer; it
     * starts at 4 and config can change it in show().
     */
    private int appStoreRatingRequestMinValue;
    private Activity activity;

    private TextView titleTextView;
    private GameButton loveItButton;
    private GameButton likeItButton;
    private GameButton itsOkayButton;
    private GameButton hateItButton;

    public UserSatisfactionDialog(Activity activity) {
        super(activity);

        this.activity = activity;

        // The named fields must be set by these requests before registerDefaultValue below, which
        // dereferences appConfig right away.
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");

        HashMap defaults = new HashMap() {{
            put("Title", "What do you think of $APP_NAME?");
            put("ButtonTitles", new HashMap() {{
                put(4, "Love it!");
                put(3, "Like it");
                put(2, "It's okay");
                put(1, "Hate it!");
            }});
            put("AppStoreRatingRequestMinValue", 4);
            put("AppStoreRatingRequestMessage", "We're happy you're enjoying our game!\n\n5-star reviews encourage us to keep improving - will you please add one?");
            put("FeedbackLabelText", "We're always trying to improve.\nWhat would make you happier?");
            put("FeedbackRequestMessage", "We'd love to know how we can improve. Will you please send us some quick feedback?");
            put("FeedbackThankYouMessage", "We're always trying to improve. Thanks for your feedback!");
            put("FeedbackFormUrl", "https://config.example/server-configs/production/Content/UserSatisfactionSurvey/Content.html");
        }};

        // Defaults are registered rather than applied here, so show() later reads them merged with
        // whatever config supplies under the same key.
        appConfig.registerDefaultValue("UserSatisfactionSurvey", defaults);

        appStoreRatingRequestMinValue = 4;

        setContentView(R.layout.user_satisfaction_dialog);

        titleTextView = (TextView) findViewById(R.id.textViewTitle);

        // Each button passes a fixed value, so the value-to-label mapping must match the
        // ButtonTitles keys and the store rating range.
        loveItButton = (GameButton) findViewById(R.id.buttonLoveIt);
        loveItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rated(4);
            }
        });
        likeItButton = (GameButton) findViewById(R.id.buttonLikeIt);
        likeItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rated(3);
            }
        });
        itsOkayButton = (GameButton) findViewById(R.id.buttonItsOkay);
        itsOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rated(2);
            }
        });
        hateItButton = (GameButton) findViewById(R.id.buttonHateIt);
        hateItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rated(1);
            }
        });

        // Backing out without choosing is reported to Appirater the same way as a low rating.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Appirater.declineToRate();
            }
        });
    }

    @Override
    public void show() {
        // Without the config key, the dialog keeps the labels from the layout and the fields set
        // in the constructor.
        if (appConfig.hasKey("UserSatisfactionSurvey")) {
            Map map = (Map)appConfig.getMap("UserSatisfactionSurvey", MapMergers.AllInclusiveMapMerger);

            // $APP_NAME in the configured title is replaced with the app_name string resource
            // before display.
            if (map.containsKey("Title")) {
                String text = map.get("Title").toString();

                text = StringUtil.replaceAllSafely(text, "$APP_NAME", getContext().getString(R.string.app_name));

                titleTextView.setText(text);
            }

            // Titles are looked up by Integer keys 4 down to 1, the same keys the defaults use.
            if (map.containsKey("ButtonTitles")) {
                Map buttonTitles = (Map) map.get("ButtonTitles");

                loveItButton.setText((String) buttonTitles.get(4));
                likeItButton.setText((String) buttonTitles.get(3));
                itsOkayButton.setText((String) buttonTitles.get(2));
                hateItButton.setText((String) buttonTitles.get(1));
            }

            // A configured value overrides the constructor's 4; for example, 3 lets a "Like it"
            // answer also lead to the review request.
            if (map.containsKey("AppStoreRatingRequestMinValue")) {
                appStoreRatingRequestMinValue = (Integer) map.get("AppStoreRatingRequestMinValue");
            }

            if (map.containsKey("AppStoreRatingRequestMinValue")) {
                appStoreRatingRequestMinValue = (Integer) map.get("AppStoreRatingRequestMinValue");
            }

            if (map.containsKey("AppStoreRatingRequestMessage")) {
                appStoreRatingRequestMessage = (String) map.get("AppStoreRatingRequestMessage");
            }

            if (map.containsKey("FeedbackLabelText")) {
                feedbackLabelText = (String) map.get("FeedbackLabelText");
            }

            if (map.containsKey("FeedbackRequestMessage")) {
                feedbackRequestMessage = (String) map.get("FeedbackRequestMessage");
            }

            if (map.containsKey("FeedbackThankYouMessage")) {
                feedbackThankYouMessage = (String) map.get("FeedbackThankYouMessage");
            }

            // The keys are copied and shuffled on each show, so their order differs between
            // showings.
            if (map.containsKey("ImprovementSuggestions")) {
                improvementSuggestions = (Map) map.get("ImprovementSuggestions");
                improvementSuggestionsShuffledKeys = new ArrayList(improvementSuggestions.keySet());
                Collections.shuffle(improvementSuggestionsShuffledKeys);
            }
        }

        super.show();
    }

    private void rated(final int value) {
        // Read before the new value overwrites it; zero or less is treated below as no earlier
        // rating.
        final int oldValue = appKeyValueStore.getInt(UserSatisfactionRatingKey);

        appKeyValueStore.setInt(UserSatisfactionRatingKey, value);

        // A missing history starts as an empty map; answering twice in the same app version
        // overwrites that version's entry.
        Map history = (Map) appKeyValueStore.getObject(UserSatisfactionHistoryKey);

        if (history == null) {
            history = new HashMap();
        }

        history.put(AndroidUtils.getAppVersion().toString(), value);

        appKeyValueStore.setObject(UserSatisfactionHistoryKey, history);


        // Stays true unless the rating went down, so a first answer or an equal or higher one can
        // still lead to the review request.
        boolean askForAppStoreRating = true;

        analytics.trackEvent("UserSatisfaction/Rated", new HashMap<String, Object>() {{
            put("Rating", Integer.toString(value));
            put("OldRating", Integer.toString(oldValue));
        }});

        AppsFlyerAnalytics.trackEvent("af_rate", new HashMap<String, Object>() {{
            put("af_rating_value", value);
        }});

        // Example: an old 3 and a new 4 logs RatingImproved with Change "1"; an old 4 and a new 2
        // logs RatingWorsened with Change "-2" and blocks the review request.
        if (oldValue > 0) {
            if (oldValue < value) {
                analytics.trackEvent("UserSatisfaction/RatingImproved", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                    put("OldRating", Integer.toString(oldValue));
                    put("Change", Integer.toString(value - oldValue));
                }});
            } else if (value < oldValue) {
                analytics.trackEvent("UserSatisfaction/RatingWorsened", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                    put("OldRating", Integer.toString(oldValue));
                    put("Change", Integer.toString(value - oldValue));
                }});

                askForAppStoreRating = false;
            } else {
                analytics.trackEvent("UserSatisfaction/RatingStayedTheSame", new HashMap<String, Object>() {{
                    put("Rating", Integer.toString(value));
                }});
            }
        }

        // With the default threshold of 4, a "Love it!" answer from a first-time or non-worsening
        // user asks for a review. Any lower answer gets the feedback offer.
        if (value >= appStoreRatingRequestMinValue) {
            if (askForAppStoreRating) {
                askForAppStoreRating();
            } else {
                // Reached only when the threshold was lowered by config and the rating still
                // dropped, for example from 4 to 3 with a threshold of 3.
                thankUserForTheirFeedback();
                Appirater.declineToRate();
            }
        } else {
            Appirater.declineToRate();
            askForFeedback();
        }

        // The follow-up alert or review flow is started first; dismissing this dialog does not
        // close it.
        dismiss();
    }

    private void askForAppStoreRating() {
        // Appirater is told the app was rated before the flow is even requested, so it counts as
        // rated whether or not the flow succeeds.
        Appirater.appWasRated();

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // If the request fails, nothing is shown and no event is tracked; the completion
                // event below fires once the launched flow ends.
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            analytics.trackEvent("UserSatisfaction/InAppReviewFlowCompleted", null);
                        }
                    });
                }
            }
        });
    }

    private void thankUserForTheirFeedback() {
        final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
        alert.setTitle("Thank You!");
        alert.setMessage(feedbackThankYouMessage);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Only the positive button does anything: it opens the solicited-feedback email; "Not Now" and
     * dismissing just close the alert.
     */
    private void askForFeedback() {
        final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
        alert.setMessage(feedbackRequestMessage);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EmailDispatcher dispatcher = EmailDispatcher.solicitedFeedbackEmailDispatcher();

                dispatcher.showFromContext(getContext());
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Setters whose names match the fields requested by the constructor.
     */
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
