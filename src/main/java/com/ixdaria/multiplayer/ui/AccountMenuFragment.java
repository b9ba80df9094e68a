/*
 * Account menu screen with buttons for tokens, rating, profile editing, logout and account
 * deletion; each button opens another menu screen or runs a local action. Its collaborators are
 * not created here but requested from DependencyInjector in the constructor, and the public
 * setters accept the same values, so they must be in place before onViewCreated and onResume run.
 * Deletion asks for confirmation first and clears the stored consent flag. A successful server
 * result reuses logout, while a failure shows an alert instead.
 */
package com.ixdaria.multiplayer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.accountclient.TokenService;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.location.GeoLocationService;
import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.android.view.GameMenuButtonFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

public class AccountMenuFragment extends MultiplayerMenuFragment {


    /**
     * These fields are protected, so subclasses see the same collaborators; each stays null until
     * injection supplies it.
     */
    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerLoginController multiplayerLoginController;
    protected NotificationCenter notificationCenter;
    protected MultiplayerUiDelegate<?> multiplayerUIDelegate;
    protected AppKeyValueStore appKeyValueStore;
    protected GeoLocationService geoLocationService;
    protected TokenService tokenService;


    public AccountMenuFragment() {

        // Most requests pair a registry key with the field name to fill; the last two request by
        // class only, which covers multiplayerLoginController and geoLocationService.
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "TokenService", "tokenService");
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);
        DependencyInjector.requestInjection(this, GeoLocationService.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.account_fragment;
    }

    @Override
    public String getTitle() {
        return "Account";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Each button is a child fragment found by id and configured here; a click opens the
        // screen class supplied by fragmentFactory, with no extra arguments.
        GameMenuButtonFragment tokensFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentTokens);
        tokensFragment.setTitle("Tokens");
        tokensFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountMenuFragment.this.showMenuActivity(fragmentFactory.getAddTokensClass(), null);
            }
        });

        GameMenuButtonFragment ratingFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentRating);
        ratingFragment.setTitle("Your Rating");
        ratingFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountMenuFragment.this.showMenuActivity(fragmentFactory.getRatingClass(), null);
            }
        });

        GameMenuButtonFragment editProfileFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentEditProfile);
        editProfileFragment.setTitle("Edit Profile");
        editProfileFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountMenuFragment.this.showMenuActivity(fragmentFactory.getEditProfileClass(), null);
            }
        });

        GameMenuButtonFragment logoutFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentLogout);
        logoutFragment.setTitle("Logout");
        // Logout and Delete Account act in place rather than opening another screen, and they are
        // shown without the navigation arrow.
        logoutFragment.setHasArrow(false);
        logoutFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountMenuFragment.this.logout();
            }
        });

        GameMenuButtonFragment deleteAccountFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentDeleteAccount);
        deleteAccountFragment.setTitle("Delete Account");
        deleteAccountFragment.setHasArrow(false);
        deleteAccountFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountMenuFragment.this.deleteAccount();
            }
        });

        // The revocation text is made visible only for European Economic Area users; for others it
        // keeps whatever visibility the layout gives it.
        if (geoLocationService.isEuropeanEconomicAreaUser()) {
            view.<TextView>findViewById(R.id.textViewGDPRRevoke).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the tokens button follows the latest server token data: hidden
        // entirely (GONE, taking no space) when tokens are unlimited, shown otherwise.
        GameMenuButtonFragment tokensFragment = (GameMenuButtonFragment)findChildFragmentById(R.id.fragmentTokens);
        View tokenView = tokensFragment.getView();

        if (tokenService.getServerTokenData().isUnlimitedTokens()) {
            tokenView.setVisibility(View.GONE);
        }
        else {
            tokenView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The login controller is logged out before the multiplayer connection is dropped; both
     * deletion paths end here on success.
     */
    protected void logout() {

        multiplayerLoginController.logout();

        multiplayerController.disconnectMultiplayer();
    }

    protected void deleteAccount() {

        // Builds a confirmation dialog; nothing is deleted unless the positive button is pressed.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Delete Account");
        alert.setMessage("Are you sure you want to delete your account for all Bright Pixel Games multiplayer games?");
        alert.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The consent flag is cleared before the server call and is not restored if
                // deletion fails, so the stored consent is off either way.
                appKeyValueStore.setBoolean("GDPRAccountConsentKey", false);

                multiplayerLoginController.deleteUser(new SuccessCompletionHandler() {
                    @Override
                    public void onCompleted(boolean success) {

                        // A successful deletion logs out and disconnects through logout; otherwise
                        // the user sees an error alert and no logout happens.
                        if (success) {
                            logout();
                        }
                        else {

                            multiplayerUIDelegate.displayAlert("Account Deletion Failed", "Sorry, there was an error deleting your account. Please notify us at support@games.example of this error.");
                        }
                    }
                });
            }
        });
        // Cancel needs no work; the dialog dismisses itself and no state has changed.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Abort...
            }
        });
        alert.create().show();
    }

    /**
     * Handles a completion notification carrying a success entry in its user info; a missing entry
     * counts as failure, so only an explicit true logs out.
     */
    public void deleteUserCompleted(Notification notification) {

        boolean success = notification.getUserInfoKey("success") != null && (Boolean)notification.getUserInfoKey("success");

        if (success) {

            logout();
        }
        else {

            multiplayerUIDelegate.displayAlert("Account Deletion Failed", "Sorry, there was an error deleting your account. Please notify us at help@mail.example of this error.");
        }
    }

    /**
     * These setters accept the collaborators one by one, each replacing the current field value.
     */
    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerLoginController(MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setGeoLocationService(GeoLocationService geoLocationService) {
        this.geoLocationService = geoLocationService;
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }
}
