/*
 * Celebrates a completed VIP purchase: the first resume plays a fanfare and a confetti burst, then
 * a panel shows either the linked profile or a prompt to set one up. The panel is refreshed on
 * each resume and whenever the account-login-finished notification arrives. Refreshes are dropped
 * while the screen is paused. When a user id exists but login or VIP status is not yet confirmed,
 * the refresh on resume waits a short delay so a pending login can finish. The setup button closes
 * the screen and starts a login-only multiplayer connection, and an alert reports whether the
 * membership is now tied to the profile.
 */
package com.ixdaria.cardgame.ui.vip;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.ServiceAccount;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ColorUtils;
import com.ixdaria.android.SafeArea;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.util.LayoutUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.Rotation;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The services it relies on are requested from DependencyInjector in the constructor, and each has
 * a public setter; they must be set before onCreate and onResume dereference them.
 */
public class VIPPurchaseCompletedActivity extends AstarActivity {
    private static final Logger logger = LoggerFactory.getLogger("VIPPurchaseCompletedActivity");

    private AccountService accountService;
    private MultiplayerLoginController multiplayerLoginController;
    private MultiplayerConnectionController multiplayerConnectionController;
    private UserImageService userImageService;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;

    /**
     * Set on the first onResume so that the fanfare and confetti play once per instance, not again
     * each time the user returns to the screen.
     */
    private boolean animationShown;
    /**
     * True only between onResume and onPause; showProfileInfoOrSetup checks it so that a delayed
     * refresh or a login notification arriving while paused does not touch the views.
     */
    private boolean activityActive;
    private Sound fanfareSound;

    public VIPPurchaseCompletedActivity() {
        animationShown = false;
        activityActive = false;

        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        // The login controller is requested by class, while the other services are requested by a
        // name and a field name.
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");

        // Built once per instance and played only on the first resume.
        fanfareSound = new Sound(R.raw.orchestral_victory_fanfare);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        VIPUtils.setVIPTitle(getSupportActionBar(), "VIP Membership");

        setContentView(R.layout.activity_vip_purchase_complete);

        // Registers this instance so that the notification triggers accountLoginFinished, which
        // refreshes the profile panel.
        notificationCenter.addObserver(this, "accountLoginFinished", "AccountLoginFinishedNotification");

        Button buttonContinue = findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Later and Continue both just close the screen and take no account action.
        Button buttonLater = findViewById(R.id.buttonLater);
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button buttonSetupProfile = findViewById(R.id.buttonSetupProfile);
        buttonSetupProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen closes before the connection starts, so the callback cannot use this
                // screen's views and reports through multiplayerUIDelegate alerts instead.
                finish();

                multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly, new CompletionHandler() {
                    @Override
                    public void onCompleted() {
                        if (accountService.getCurrentUserHasVIPSubscription()) {
                            // With a display name of Ace the text becomes your A-Star Profile
                            // "Ace"; with no display name the quoted part is omitted.
                            String messageDetails = accountService.getCurrentUserDisplayName() != null ? "your A-Star Profile \"" + accountService.getCurrentUserDisplayName() + "\"" : "your A-Star Profile";

                            multiplayerUIDelegate.displayAlert(null, "Your VIP membership is now associated with " + messageDetails + ".\n\nYou can log in to this profile in other apps and devices to access your VIP benefits.");
                        } else {
                            multiplayerUIDelegate.displayAlert(null, "Your VIP membership is active on this device, but we couldn't confirm it with our server for this A-Star Profile. We'll try again the next time you log in. If this continues, please contact support.");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void applyInsets(SafeArea safeArea) {
        super.applyInsets(safeArea);

        // Null-checked so that insets arriving when the root view cannot be found are skipped
        // rather than failing.
        View vipPurchaseCompleteRootView = findViewById(R.id.vipPurchaseCompleteRootView);
        if (vipPurchaseCompleteRootView != null) {
            LayoutUtils.applyPaddingIfChanged(vipPurchaseCompleteRootView, safeArea.getInsetsPx());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the home item closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        activityActive = true;

        // The flag is set before playing so that later resumes skip the whole block.
        if (!animationShown) {
            animationShown = true;

            fanfareSound.play();

            KonfettiView konfettiView = findViewById(R.id.konfettiView);

            // The emitter runs for 6 seconds at 50 pieces per second, giving about 300 pieces in
            // total.
            final EmitterConfig emitterConfig = new Emitter(6L, TimeUnit.SECONDS).perSecond(50);
            // Pieces start anywhere along the top edge, from relative x 0 to 1 at y 0, with angle
            // 90 and a 45-degree spread. Each piece uses one of five sizes and five colors and the
            // confetti drawable as its shape, and lives 2000 ms with fade-out.
            konfettiView.start(
                    new Party(
                        90, // angle
                        45, // spread
                        3.0f, // speed
                        4.0f, // max speed
                        1f,
                        Arrays.asList(
                                // sizes
                                new Size(8, 400.0f, 0.0f),
                                new Size(11, 400.0f, 0.0f),
                                new Size(14, 400.0f, 0.0f),
                                new Size(17, 400.0f, 0.0f),
                                new Size(20, 400.0f, 0.0f)
                        ),
                        Arrays.asList(
                                // colors
                                ColorUtils.getAndroidColor(new float[] {0.95f, 0.4f, 0.27f}),
                                ColorUtils.getAndroidColor(new float[] {1.0f, 0.78f, 0.36f}),
                                ColorUtils.getAndroidColor(new float[] {0.48f, 0.78f, 0.64f}),
                                ColorUtils.getAndroidColor(new float[] {0.3f, 0.76f, 0.85f}),
                                ColorUtils.getAndroidColor(new float[] {0.58f, 0.39f, 0.55f})
                        ),
                        Arrays.asList(
                                // shapes
                                new Shape.DrawableShape(getResources().getDrawable(R.drawable.confetti, null), true)
                        ),
                        2000L, // lifetime ms
                        true, // fade out?

                        new Position.Relative(0.0, 0.0).between(new Position.Relative(1.0, 0.0)), // position
                        0, // delay ms

                        new Rotation(true, 1.0f, 0.5f, 4.0f, 0.0f), // rotation

                        emitterConfig // emitter config
                )
            );
        }

        // Ensure user display name, etc., updates if needed
        if (accountService.getCurrentUserId() > 0 && (!multiplayerLoginController.isLoggedIn() || !accountService.getCurrentUserHasVIPSubscription())) {
            // The user id exists, but login or VIP is not yet confirmed, so the refresh waits 5.0
            // before running. A login notification can refresh sooner, and if the screen is paused
            // by then, the activityActive check drops the call.
            AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                @Override
                public void run() {
                    showProfileInfoOrSetup();
                }
            }, 5.0f);
        } else {
            // Runs at once when there is no user at all, or when the user is already logged in
            // with VIP, since no pending change is expected.
            showProfileInfoOrSetup();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared here so that callbacks arriving after the pause are ignored until the next
        // onResume.
        activityActive = false;
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();

        VIPUtils.showVIPBadgeInActionBar(getSupportActionBar());
    }

    /**
     * Called through the notification registered in onCreate, which may arrive while paused, so it
     * relies on the active check in showProfileInfoOrSetup.
     */
    public void accountLoginFinished(Notification notification) {
        showProfileInfoOrSetup();
    }

    /**
     * Shows exactly one of the two layouts, choosing the profile layout only when a user id
     * exists, the login controller reports logged in, and the account has VIP.
     */
    private void showProfileInfoOrSetup() {
        if (!activityActive) {
            return;
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The spinner is hidden on the first refresh and is never shown again by this class.
        progressBar.setVisibility(View.GONE);

        View layoutSetupProfile = findViewById(R.id.layoutSetupProfile);
        View layoutProfileInfo = findViewById(R.id.layoutProfileInfo);

        if (accountService.getCurrentUserId() > 0 && multiplayerLoginController.isLoggedIn() && accountService.getCurrentUserHasVIPSubscription()) {
            User user = accountService.getCurrentUser();
            // If no user object is returned, the profile layout is still shown, but its name,
            // image and service text are not filled in.
            if (user != null) {
                TextView profileNameTextView = findViewById(R.id.textViewProfileName);
                profileNameTextView.setText(user.getDisplayName());

                ImageView profileImageView = findViewById(R.id.imageViewProfile);
                userImageService.loadImage(user.getUserId(), true, profileImageView);

                List<String> authenticatorNames = accountService.getAuthenticatorsForCurrentUser();
                // Only the first authenticator is used; an empty or null list leaves the service
                // line as it is.
                if (authenticatorNames != null && authenticatorNames.size() > 0) {
                    // Show only the first authenticator
                    String authenticatorName = authenticatorNames.get(0);

                    String accountName = null;

                    ServiceAccount serviceAccount = user.getServiceAccountForService(authenticatorName);
                    if (serviceAccount != null) {
                        accountName = serviceAccount.getName();
                    }

                    // When the user has no account for that service, or the account has no name,
                    // the service line is left unchanged.
                    if (accountName != null) {
                        TextView profileServiceTextView = findViewById(R.id.textViewProfileService);
                        // Produces text such as the service's display name, then a colon, then the
                        // account name.
                        profileServiceTextView.setText(AccountService.displayNameForServiceName(authenticatorName) + ": " + accountName);
                    }
                }
            }

            layoutSetupProfile.setVisibility(View.GONE);
            layoutProfileInfo.setVisibility(View.VISIBLE);
        } else {
            TextView textViewSetupProfile = findViewById(R.id.textViewSetupProfile);
            Button buttonSetupProfile = findViewById(R.id.buttonSetupProfile);

            // A user id exists but login or VIP failed, so the wording switches to a retry;
            // without a user id, it asks the user to set up a profile.
            if (accountService.getCurrentUserId() > 0) {
                textViewSetupProfile.setText("We couldn't link your VIP membership to your A-Star Profile yet.");
                buttonSetupProfile.setText("Retry");
            } else {
                textViewSetupProfile.setText("Please set up your A-Star Profile to have access to your VIP benefits everywhere.");
                buttonSetupProfile.setText("Set Up A-Star Profile");
            }

            layoutSetupProfile.setVisibility(View.VISIBLE);
            layoutProfileInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Setters used to fill in the injected services.
     */
    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
