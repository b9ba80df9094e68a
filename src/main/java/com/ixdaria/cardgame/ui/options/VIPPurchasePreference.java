/*
 * Shows the offer row for users who can buy a VIP subscription, building on the base profile and
 * login row. On each refresh it links the features text and the learn-more button to
 * VIPPurchaseActivity. It also asks SubscriptionManager for a free-trial length to adjust the
 * wording, and wires a restore-purchases button. While a restore runs, the row dims its restore
 * controls and shows a spinner until RestorePurchasesHelper reports back. The activity given
 * through setActivity is the one passed to the helper, and it stays null until that setter is
 * called.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.vip.VIPPurchaseActivity;

/**
 * This class implements a Preference used in the Options dialog to learn about and purchase a VIP subscription.
 */
public class VIPPurchasePreference extends VIPPreference {
   /**
    * Null unless setActivity has been called. restorePurchases passes it on as is.
    */
   private Activity activity;
   private RestorePurchasesHelper restorePurchasesHelper;

   public VIPPurchasePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   public VIPPurchasePreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public VIPPurchasePreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public VIPPurchasePreference(Context context) {
      super(context);
   }

   @Override
   protected void setupDependencyInjection() {
      super.setupDependencyInjection();

      // This runs from inside the superclass constructor. The value sticks only because the field
      // has no initializer, since an initializer would run afterwards and overwrite it.
      restorePurchasesHelper = new RestorePurchasesHelper();
   }

   @Override
   protected void updateView() {
      // The base refresh already checks the subscription-aware login state before the purchase
      // wiring below is added.
      super.updateView();

      if (holder == null) {
         return;
      }

      TextView textViewVIPFeatures = (TextView) holder.findViewById(R.id.textViewVIPFeatures);
      textViewVIPFeatures.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            vipLearnMore();
         }
      });

      Button buttonLearnMore = (Button) holder.findViewById(R.id.buttonLearnMore);
      buttonLearnMore.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            vipLearnMore();
         }
      });

      final TextView freeTrialTextView = (TextView) holder.findViewById(R.id.textViewFreeTrial);
      // The trial length is requested again on every refresh. When no trial is offered, nothing is
      // changed, so the views keep their layout defaults or earlier text.
      subscriptionManager.getVIPFreeTrialPeriod(new SubscriptionManager.GetFreeTrialPeriodCompletionHandler() {
         @Override
         public void onFreeTrialAvailable(int numberOfDays) {
            // For example, 7 days shows "Includes 7-day free trial!" and relabels the button "TRY
            // IT FOR FREE". Zero or fewer days leaves both views unchanged.
            if (numberOfDays > 0) {
               freeTrialTextView.setVisibility(View.VISIBLE);
               freeTrialTextView.setText("Includes " + numberOfDays + "-day free trial!");
               buttonLearnMore.setText("TRY IT FOR FREE");
            }
         }

         @Override
         public void onFreeTrialNotAvailable() {
         }
      });

      ImageButton restorePurchasesButton = (ImageButton) holder.findViewById(R.id.imageButtonRestorePurchases);
      restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            restorePurchases();
         }
      });
   }

   /**
    * Only reached from the click listener set in updateView, so the holder is already bound here.
    * Each view is still null-checked because the layout may not contain it.
    */
   protected void restorePurchases() {
      final ProgressBar restorePurchasesProgressBar = (ProgressBar) holder.findViewById(R.id.progressBarRestorePurchases);
      final ImageButton restorePurchasesButton = (ImageButton) holder.findViewById(R.id.imageButtonRestorePurchases);
      final ViewGroup restorePurchasesTextViewsContainer = (ViewGroup) holder.findViewById(R.id.layoutRestorePurchasesTextViewsContainer);

      // The spinner appears and the button and texts drop to half opacity while the restore is in
      // progress.
      if (restorePurchasesProgressBar != null) restorePurchasesProgressBar.setVisibility(View.VISIBLE);
      if (restorePurchasesButton != null) restorePurchasesButton.setAlpha(0.5f);
      if (restorePurchasesTextViewsContainer != null) restorePurchasesTextViewsContainer.setAlpha(0.5f);

      // Captures the views found at click time, so exactly those instances are reset when the
      // helper calls back.
      Runnable restoreCompleted = new Runnable() {
         @Override
         public void run() {
            if (restorePurchasesProgressBar != null) restorePurchasesProgressBar.setVisibility(View.GONE);
            if (restorePurchasesButton != null) restorePurchasesButton.setAlpha(1.0f);
            if (restorePurchasesTextViewsContainer != null)restorePurchasesTextViewsContainer.setAlpha(1.0f);
         }
      };
      // The spinner and alpha are restored whatever the result.
      restorePurchasesHelper.restorePurchases(activity, result -> {
         restoreCompleted.run();
      });
   }

   protected void vipLearnMore() {
      // Launched from the preference's context with no extra intent flags.
      Intent intent = new Intent(getContext(), VIPPurchaseActivity.class);
      getContext().startActivity(intent);
   }

   // Dependency Injection setters

   public void setActivity(Activity activity) {
      this.activity = activity;
   }
}
