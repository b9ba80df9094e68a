/*
 * Base preference row that shows either the signed-in user's profile (name, image and linked
 * service account) or a login prompt, with login and logout buttons. Every constructor calls
 * setupDependencyInjection, which fills the shared service fields and subscribes to account and
 * avatar notifications. onBindViewHolder keeps the bound holder, and every redraw goes through
 * updateView, which does nothing until a holder exists. Subclasses change what counts as logged in
 * by overriding isLoggedIn, and add their own wiring by overriding updateView().
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.ServiceAccount;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.subscription.SubscriptionManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.List;

/**
 * This class implements a Preference that displays info about the logged in user.
 */
public abstract class VIPPreference extends Preference {
   /**
    * These fields are filled during construction by setupDependencyInjection, and the subclasses
    * read them in their own overrides.
    */
   protected AccountService accountService;
   protected Analytics analytics;
   protected MultiplayerConnectionController multiplayerConnectionController;
   protected MultiplayerLoginController multiplayerLoginController;
   protected NotificationCenter notificationCenter;
   protected SubscriptionManager subscriptionManager;
   protected UserImageService userImageService;

   /**
    * Null until the first onBindViewHolder, so notifications that arrive before binding cause no
    * redraw.
    */
   protected PreferenceViewHolder holder;

   public VIPPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);

      setupDependencyInjection();
   }

   public VIPPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);

      setupDependencyInjection();
   }

   public VIPPreference(Context context, AttributeSet attrs) {
      super(context, attrs);

      setupDependencyInjection();
   }

   public VIPPreference(Context context) {
      super(context);

      setupDependencyInjection();
   }

   /**
    * Called from every constructor, so subclass overrides run before the subclass's own
    * constructor body.
    */
   protected void setupDependencyInjection() {
      DependencyInjector.requestInjection(this, AccountService.class);
      DependencyInjector.requestInjection(this, MultiplayerLoginController.class);
      DependencyInjector.requestInjection(this, MultiplayerConnectionController.class);
      DependencyInjector.requestInjection(this, SubscriptionManager.class);
      DependencyInjector.requestInjection(this, UserImageService.class);
      // These two are requested by name and field name rather than by class.
      DependencyInjector.requestInjection(this, "Analytics", "analytics");
      DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

      // notificationCenter must already be injected above before these calls. The method names
      // passed here match accountDidUpdate and avatarDidUpdate below.
      notificationCenter.addObserver(this, "accountDidUpdate", "AccountLoginFinishedNotification");
      notificationCenter.addObserver(this, "accountDidUpdate", "AccountDidLogoutNotification");
      notificationCenter.addObserver(this, "accountDidUpdate", "CurrentUserDidUpdateNotification");
      notificationCenter.addObserver(this, "avatarDidUpdate", "UserAvatarDidUpdate");
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      super.onBindViewHolder(holder);

      // The holder is stored first because updateView reads it and returns early while it is null.
      this.holder = holder;
      updateView();
   }

   // NotificationObserver

   public void accountDidUpdate(Notification notification) {
      // Goes through the overridable updateView(), so subclass wiring is also refreshed.
      updateView();
   }

   public void avatarDidUpdate(Notification notification) {
      // Calls the two-argument form directly, so subclass updateView() overrides do not run. The
      // image is loaded with the reload flag set to false.
      updateView(false);
   }

   protected void updateView() {
      // Subclasses hook this no-argument form. It passes true as the reload flag to loadImage.
      updateView(true);
   }

   protected void updateView(boolean reloadImage) {
      if (holder == null) {
         return;
      }

      ViewGroup layoutProfileInfo = (ViewGroup) holder.findViewById(R.id.layoutProfileInfo);
      ViewGroup layoutLogin = (ViewGroup) holder.findViewById(R.id.layoutLogin);

      // A virtual call, so a subclass can require more than a signed-in account, such as a
      // subscription.
      if (isLoggedIn()) {
         // We have a logged in user, so show the profile.

         layoutProfileInfo.setVisibility(View.VISIBLE);
         layoutLogin.setVisibility(View.GONE);

         User user = accountService.getCurrentUser();
         // A logged-in state with no current user still shows the profile layout, but its name and
         // image are left as they were.
         if (user != null) {
            // Update profile image and name.
            TextView textViewProfileName = (TextView) holder.findViewById(R.id.textViewProfileName);
            textViewProfileName.setText(user.getDisplayName());

            ImageView imageView = (ImageView) holder.findViewById(R.id.imageViewProfile);
            userImageService.loadImage(user.getUserId(), reloadImage, imageView);

            // Now display the Service login
            List<String> authenticators = accountService.getAuthenticatorsForCurrentUser();
            // Only the first authenticator is shown: with ["a", "b"], only service "a" is looked
            // up. If no service account or name is found, the service text keeps its earlier
            // value.
            if (authenticators != null && authenticators.size() > 0) {
               String serviceName = authenticators.get(0);
               ServiceAccount serviceAccount = user.getServiceAccountForService(serviceName);
               String serviceUsername = serviceAccount != null ? serviceAccount.getName() : null;
               if (serviceUsername != null) {
                  TextView textViewProfileService = (TextView) holder.findViewById(R.id.textViewProfileService);
                  // Produces "<display name of service>: <username>".
                  textViewProfileService.setText(String.format("%s: %s", AccountService.displayNameForServiceName(serviceName), serviceUsername));
               }
            }
         }
      } else {
         // No logged in user, so show the login button
         layoutProfileInfo.setVisibility(View.GONE);
         layoutLogin.setVisibility(View.VISIBLE);
      }

      // Both button listeners are set on every refresh, whichever layout is visible, so the
      // buttons work after either state change.
      holder.findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            setupProfile();
         }
      });

      Button logoutButton = (Button) holder.findViewById(R.id.buttonLogout);
      logoutButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            logout();
         }
      });
   }

   protected boolean isLoggedIn() {
      // An account id of zero or below counts as logged out, even if the multiplayer controller
      // reports a login.
      return accountService.getCurrentUserId() > 0 && multiplayerLoginController.isLoggedIn();
   }

   protected void setupProfile() {
      // Starts the multiplayer connection in login-only mode. The login outcome then comes back
      // through the account notifications registered above.
      multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly);
   }

   protected void logout() {
      multiplayerLoginController.logout();
   }

   // Dependency Injection setters

   public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
      this.subscriptionManager = subscriptionManager;
   }

   public void setAccountService(AccountService accountService) {
      this.accountService = accountService;
   }

   public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
      this.multiplayerLoginController = multiplayerLoginController;
   };

   public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
      this.multiplayerConnectionController = multiplayerConnectionController;
   };

   public void setUserImageService(UserImageService userImageService) {
      this.userImageService = userImageService;
   }

   public void setAnalytics(Analytics analytics) {
      this.analytics = analytics;
   }

   public void setNotificationCenter(NotificationCenter notificationCenter) {
      this.notificationCenter = notificationCenter;
   }
}
