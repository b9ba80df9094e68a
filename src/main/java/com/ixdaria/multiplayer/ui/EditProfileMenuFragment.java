/*
 * Shows the player's profile editor: display name, avatar image and linked Facebook and Google
 * accounts. Editing the name sets needsSave, and trySave writes it either on pause or from the
 * save button. When online with an account the name goes through the account service. Otherwise it
 * is stored in the key-value store and flagged for a later sync. The usingForInitialAccountSetup
 * flag, read from the arguments, changes the save button, the info text, the up button and back
 * handling, and decides when the navigation controller is told that setup is complete.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.model.ServiceAccount;
import com.ixdaria.accountclient.model.User;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.util.ReachabilityChecker;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerLoginController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;
import com.galroren.exception.ExceptionHandler;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.io.InputStream;
import java.util.HashMap;

public class EditProfileMenuFragment extends MultiplayerMenuFragment {
    private AccountService accountService;
    private ReachabilityChecker reachabilityChecker;
    private MultiplayerLoginController multiplayerLoginController;
    private MultiplayerNavController multiplayerNavController;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private AppKeyValueStore appKeyValueStore;
    private ExceptionHandler exceptionHandler;
    /**
     * Created in the constructor rather than injected; the same instance is handed to the avatar
     * picker and asked for the current avatar when the UI refreshes.
     */
    private MultiplayerAvatarSelectionUIDelegate avatarSelectionUIDelegate;

    /**
     * Set only by initializeWithArguments; false means the screen is a normal profile edit rather
     * than first-time setup.
     */
    private boolean usingForInitialAccountSetup = false;
    /**
     * Set by the name field's text watcher and cleared at the end of every trySave, so at most one
     * save is attempted per batch of edits.
     */
    private boolean needsSave = false;

    /**
     * The public setters below accept the same collaborators named in these requests; the login
     * controller is requested by class rather than by name.
     */
    public EditProfileMenuFragment() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "ReachabilityChecker", "reachabilityChecker");
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, MultiplayerLoginController.class);

        this.avatarSelectionUIDelegate = new MultiplayerAvatarSelectionUIDelegate();
    }

    @Override
    public void initializeWithArguments(Bundle arguments) {
        super.initializeWithArguments(arguments);

        // Bundle.getBoolean falls back to false when the key is absent, so a missing argument
        // means normal editing.
        this.usingForInitialAccountSetup = arguments.getBoolean("usingForInitialAccountSetup", false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the community-policy item for
        // logged-in users.
        setHasOptionsMenu(true);

        Button buttonSave = (Button)view.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets a successful save also complete initial setup via the
                // navigation controller.
                trySave(true);
            }
        });

        // Outside initial setup there is no explicit save; onPause calls trySave(false) instead.
        if (!this.usingForInitialAccountSetup) {
            buttonSave.setVisibility(View.GONE);
        }

        final EditText displayNameEditText = (EditText) view.findViewById(R.id.editTextDisplayName);
        displayNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    // Clears any earlier validation message as soon as the user returns to the
                    // field.
                    resetDisplayNameMessageText();
                }
            }
        });

        displayNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change marks the name dirty, including the programmatic setText in
                // updateUIWithLatestPlayerInfo. As a result, each resume leaves needsSave true and
                // the next trySave sends the loaded name again.
                needsSave = true;

                resetDisplayNameMessageText();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching anywhere on the root view hides the soft keyboard opened for the name
                // field.
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(displayNameEditText.getWindowToken(), 0);

                // Returning false leaves the touch unconsumed, so other views still receive it.
                return false;
            }
        });

        TextView textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
        // Three cases: setup text first, then the logged-in edit text, and otherwise the short
        // offline text without the policy reminder.
        if (this.usingForInitialAccountSetup) {
            textViewInfo.setText("Set your public player image and name. Please, ensure your profile adheres to Example Studio's Community Policy.");
        } else if (this.multiplayerLoginController.isLoggedIn()) {
            textViewInfo.setText("Edit your player image and name. Please, ensure your profile adheres to Example Studio's Community Policy.");
        } else {
            textViewInfo.setText("Edit your player image and name.");
        }

        final ImageView imageViewPlayer = (ImageView) view.findViewById(R.id.imageViewPlayer);
        imageViewPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("delegate", avatarSelectionUIDelegate);

                    // Inside the multiplayer menu activity the picker opens through the fragment
                    // factory. In any other host the activity class is loaded by name, and the
                    // same delegate travels as an intent extra.
                    if (getActivity() instanceof MultiplayerMenuActivity) {
                        showMenuActivity(fragmentFactory.getAvatarSelectionClass(), bundle);
                    } else {
                        Intent intent = new Intent(getActivity(), Class.forName("com.ixdaria.cardgame.ui.options.AvatarSelectionActivity"));
                        intent.putExtra("delegate", avatarSelectionUIDelegate);

                        getActivity().startActivity(intent);
                    }
                } catch (ClassNotFoundException e) {
                    // A missing picker class is rethrown unchecked, so the click crashes instead
                    // of failing silently.
                    throw new RuntimeException(e);
                }
            }
        });

        // Linking services needs a reachable account. Without one the whole service section is
        // hidden, and onViewCreated skips updateServices under the same condition.
        if (this.isOnlineWithAccount()) {
            setupLinkServiceButton("facebook", (Button)view.findViewById(R.id.buttonFacebook));
            setupLinkServiceButton("google", (Button)view.findViewById(R.id.buttonGoogle));
        } else {
            view.findViewById(R.id.layoutServiceAccounts).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the name and avatar on every resume, so changes made in the avatar picker show
        // up when it returns here.
        this.updateUIWithLatestPlayerInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing false means pausing saves a pending name but never completes initial setup.
        this.trySave(false);
    }

    /**
     * Initial setup counts as online whatever the login or network state. Otherwise both login and
     * reachability are required: logged in with no internet gives false, so the name comes from
     * local storage.
     */
    private boolean isOnlineWithAccount() {
        return this.usingForInitialAccountSetup || (this.multiplayerLoginController.isLoggedIn() && this.reachabilityChecker.isInternetReachable());
    }

    private void updateUIWithLatestPlayerInfo() {
        String displayName;
        if (this.isOnlineWithAccount()) {
            displayName = this.accountService.getCurrentUserDisplayName();
        } else {
            displayName = this.appKeyValueStore.getString("ASHumanNameKey");
        }

        // Null from either source becomes an empty field instead of failing in setText.
        if (displayName == null) {
            displayName = "";
        }

        final EditText displayNameEditText = (EditText)this.getView().findViewById(R.id.editTextDisplayName);
        displayNameEditText.setText(displayName);

        final ImageView playerImageView = (ImageView)this.getView().findViewById(R.id.imageViewPlayer);

        final String avatarImageName = this.avatarSelectionUIDelegate.currentAvatarSelection();
        // An empty or null selection means a custom image. It is fetched asynchronously and
        // applied only when the tuple's first item is true; otherwise the current image stays.
        if ((avatarImageName == null) || (avatarImageName.length() == 0)) {
            this.avatarSelectionUIDelegate.customImageWithCallback(new Function<Tuple<Boolean, Drawable>>() {
                @Override
                public void run(Tuple<Boolean, Drawable> param) {
                    if (param.getItem1()) {
                        playerImageView.setImageDrawable(param.getItem2());
                    }
                }
            });
        } else {
            // A named avatar is read from the app assets: for example "knight" loads
            // libCardGameUI/images/avatars/knight.png.
            String path = "libCardGameUI/images/avatars/" + avatarImageName + ".png";
            // Try-with-resources closes the asset stream. Any failure, such as a missing file,
            // goes to the exception handler and leaves the image unchanged.
            try (InputStream is = playerImageView.getContext().getAssets().open(path)) {
                Drawable d = Drawable.createFromStream(is, null);

                playerImageView.setImageDrawable(d);
            } catch (Exception e) {
                this.exceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.isOnlineWithAccount()) {
            this.updateServices();
        }

        // Starts with an empty message in the default colour, undoing any error styling left by a
        // failed save.
        this.resetDisplayNameMessageText();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only logged-in players get the options menu holding the community-policy action.
        if (multiplayerLoginController.isLoggedIn()) {
            inflater.inflate(R.menu.edit_profile, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.actionCommunityPolicy) {
            this.multiplayerUIDelegate.showCommunityPolicy();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.edit_profile_fragment;
    }

    @Override
    public String getTitle() {
        return "Edit Profile";
    }

    @Override
    public boolean displayUpButton() {
        // Hides the up button during initial setup, so the user leaves through save or back, both
        // of which complete setup.
        return !this.usingForInitialAccountSetup;
    }

    protected void setupLinkServiceButton(final String serviceName, final Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Linking runs through the login controller. On success the service rows are
                // redrawn from the refreshed user.
                multiplayerLoginController.linkServiceAccount(serviceName, new MultiplayerLoginController.LinkServiceAccountCompletionHandler() {
                    @Override
                    public void onCompleted(boolean success, String errorMessage) {
                        if (success) {
                            updateServices();
                        } else {
                            // The failure title uses the service's display name. The message is
                            // the controller's own text when given, or else a generic sentence
                            // naming the service.
                            String title = String.format("Error Adding %s", AccountService.displayNameForServiceName(serviceName));
                            String message;

                            if (errorMessage == null) {
                                message = String.format("There was an error adding your %s account to your profile.", AccountService.displayNameForServiceName(serviceName));
                            } else {
                                message = errorMessage;
                            }

                            multiplayerUIDelegate.displayAlert(title, message);
                        }
                    }
                });
            }
        });
    }

    protected void updateServices() {
        // Expects a current user; each service row is rebuilt from that user's linked accounts.
        final User user = this.accountService.getCurrentUser();

        Button buttonFacebook = (Button) this.getView().findViewById(R.id.buttonFacebook);
        TextView textViewFacebookLabel = (TextView) this.getView().findViewById(R.id.textViewLabelFacebook);
        TextView textViewFacebookServiceUserNameLabel = (TextView) this.getView().findViewById(R.id.textViewLabelFacebookServiceUserName);

        Button buttonGoogle = (Button) this.getView().findViewById(R.id.buttonGoogle);
        TextView textViewGoogleLabel = (TextView) this.getView().findViewById(R.id.textViewLabelGoogle);
        TextView textViewGoogleServiceUserNameLabel = (TextView) this.getView().findViewById(R.id.textViewLabelGoogleServiceUserName);

        ServiceAccount facebookServiceAccount = user.getServiceAccountForService("facebook");
        // A linked account hides the link button and shows its label with the account's name. An
        // unlinked one shows the button and hides both labels, so the two states never appear
        // together.
        if (facebookServiceAccount != null) {
            buttonFacebook.setVisibility(View.GONE);

            textViewFacebookLabel.setVisibility(View.VISIBLE);
            textViewFacebookServiceUserNameLabel.setVisibility(View.VISIBLE);
            textViewFacebookServiceUserNameLabel.setText(facebookServiceAccount.getName());
        } else {
            buttonFacebook.setVisibility(View.VISIBLE);

            textViewFacebookLabel.setVisibility(View.GONE);
            textViewFacebookServiceUserNameLabel.setVisibility(View.GONE);
        }

        ServiceAccount googleServiceAccount = user.getServiceAccountForService("google");
        if (googleServiceAccount != null) {
            buttonGoogle.setVisibility(View.GONE);

            textViewGoogleLabel.setVisibility(View.VISIBLE);
            textViewGoogleServiceUserNameLabel.setVisibility(View.VISIBLE);
            textViewGoogleServiceUserNameLabel.setText(googleServiceAccount.getName());
        } else {
            buttonGoogle.setVisibility(View.VISIBLE);

            textViewGoogleLabel.setVisibility(View.GONE);
            textViewGoogleServiceUserNameLabel.setVisibility(View.GONE);
        }
    }

    protected void resetDisplayNameMessageText() {
        TextView textView = (TextView) this.getView().findViewById(R.id.textViewDisplayName);
        textView.setText("");
        // Restores white because a failed save during setup recolours this view with the error
        // colour.
        textView.setTextColor(Color.WHITE);
    }

    protected void trySave(boolean redirectIfNecessary) {
        EditText editTextDisplayName = (EditText)this.getView().findViewById(R.id.editTextDisplayName);
        final TextView textViewDisplayName = (TextView)this.getView().findViewById(R.id.textViewDisplayName);

        // Read once before the request so that the callback compares and stores the same text that
        // was sent.
        String name = editTextDisplayName.getText().toString();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Completes setup only on the first-time flow and only when the caller asked for
                // it: the save button passes true, onPause passes false.
                if ((usingForInitialAccountSetup) && redirectIfNecessary) {
                    multiplayerNavController.setupCompleted();
                }
            }
        };

        // Without pending edits nothing is written, but the runnable still runs, so pressing save
        // with no changes still completes setup.
        if (this.needsSave) {
            if (this.isOnlineWithAccount()) {
                this.accountService.tryUpdateUsername(name, new AccountService.UpdateUsernameCompletionHandler() {
                    @Override
                    public void onSuccess(final User user) {
                        // Setup completes only after the server accepts the name; on failure the
                        // user stays on the screen.
                        runnable.run();

                        // The analytics event fires only when the accepted name differs from the
                        // locally stored one. The stored copy is then overwritten to match.
                        if (!name.equals(appKeyValueStore.getString("ASHumanNameKey"))) {
                            AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{
                                put("af_content_type", "human_name");
                            }});
                        }

                        appKeyValueStore.setString("ASHumanNameKey", name);
                    }

                    @Override
                    public void onFailure(final Throwable error, final String message) {
                        // A failure without a message is not reported. With a message, setup shows
                        // it inline in the error colour and normal editing shows an alert.
                        if (message != null) {
                            if (usingForInitialAccountSetup) {
                                textViewDisplayName.setText(message);
                                textViewDisplayName.setTextColor(EditProfileMenuFragment.this.getResources().getColor(R.color.multiplayer_setup_error));
                            } else {
                                multiplayerUIDelegate.displayAlert("Edit Profile", String.format("Your player name was not changed:\n\n%s", message));
                            }
                        }
                    }
                });

            } else {
                // Offline, the name is accepted locally at once, so the runnable runs before
                // anything reaches the server.
                runnable.run();

                if (!name.equals(this.appKeyValueStore.getString("ASHumanNameKey"))) {
                    AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{
                        put("af_content_type", "human_name");
                    }});
                }

                this.appKeyValueStore.setString("ASHumanNameKey", name);
                // Marks the locally stored name as not yet sent to the account service.
                this.appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", true);
            }
        } else {
            runnable.run();
        }

        // Cleared right after the request is issued, not when it finishes. A rejected online save
        // is therefore not retried on the next pause unless the name is edited again.
        this.needsSave = false;
    }

    public void setAccountService(final AccountService accountService) {
        this.accountService = accountService;
    }

    public void setReachabilityChecker(final ReachabilityChecker reachabilityChecker) {
        this.reachabilityChecker = reachabilityChecker;
    }

    public void setMultiplayerLoginController(final MultiplayerLoginController multiplayerLoginController) {
        this.multiplayerLoginController = multiplayerLoginController;
    }

    public void setMultiplayerNavController(final MultiplayerNavController multiplayerNavController){
        this.multiplayerNavController = multiplayerNavController;
    }

    public void setMultiplayerUIDelegate(final MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setAppKeyValueStore(final AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setExceptionHandler(final ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public boolean onUpPressed() {
        return super.onUpPressed();
    }

    @Override
    public boolean onBackPressed() {
        // During setup, back completes setup and reports the event handled without calling trySave
        // itself; other cases fall through to the base behaviour.
        if (this.usingForInitialAccountSetup) {
            multiplayerNavController.setupCompleted();

            return true;
        }

        return super.onBackPressed();
    }
}
