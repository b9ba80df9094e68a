/*
 * Shows the profile row for signed-in users who hold a VIP subscription, reusing the base row's
 * profile and login handling. Without the subscription the base class treats the user as logged
 * out and shows the login layout. Each refresh also wires the manage-subscription text to open the
 * store's subscriptions page.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.cardgame.ui.R;

/**
 * This class implements a Preference used in the Options dialog for VIP subscribed users.
 */
public class VIPMemberPreference extends VIPPreference {
   public VIPMemberPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   public VIPMemberPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public VIPMemberPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public VIPMemberPreference(Context context) {
      super(context);
   }

   @Override
   protected boolean isLoggedIn() {
      // Both checks must pass, so a signed-in account without a VIP subscription gets the login
      // layout from the base updateView.
      return super.isLoggedIn() && accountService.getCurrentUserHasVIPSubscription();
   }

   @Override
   protected void updateView() {
      super.updateView();

      // The base method has its own null check, but this one is still needed because the lookup
      // below would otherwise run with no holder.
      if (holder == null) {
         return;
      }

      TextView textViewManageSubscriptions = (TextView) holder.findViewById(R.id.textViewManageSubscription);
      textViewManageSubscriptions.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            manageSubscription();
         }
      });
   }

   protected void manageSubscription() {
      // The view intent is handed to the platform to resolve, usually by a browser or the store
      // app.
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
      getContext().startActivity(browserIntent);
   }
}
