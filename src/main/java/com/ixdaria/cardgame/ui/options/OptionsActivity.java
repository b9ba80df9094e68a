/*
 * Runs the game's settings screen: an activity hosting preference fragments whose collaborators
 * are requested from the dependency injector in their constructors and stored through the public
 * setters. MainFragment shows the top-level options with icons for card face, card back and
 * avatars, and refreshes them when their keys change in the default shared preferences. Keys it
 * does not handle itself are forwarded to the activity's onSharedPreferenceChanged. NamesFragment
 * edits AI names and avatars, and taps on its avatar rows are caught by onPreferenceStartFragment
 * to open AvatarSelectionActivity. Both fragments cast getActivity() to OptionsActivity to build
 * icons, so they must be hosted by this activity or a subclass.
 */
package com.ixdaria.cardgame.ui.options;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixdaria.accountclient.AccountKeys;
import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.android.analytics.AppsFlyerAnalytics;
import com.ixdaria.android.google.GoogleApiClientManager;
import com.ixdaria.android.preference.IntListPreference;
import com.ixdaria.android.view.AstarPreferenceActivity;
import com.ixdaria.android.view.ViewUtils;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Rank;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.Suit;
import com.ixdaria.cardgame.ui.CardTextureManager;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.cardgame.ui.avatars.AIAvatarSelectionUIDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.notification.NotificationCenter;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class OptionsActivity extends AstarPreferenceActivity {
    private MultiplayerActivityResultHandler multiplayerActivityResultHandler;
    private GoogleApiClientManager googleApiClientManager;
    private AccountService accountService;

    protected MainActivity mainActivity;

    /**
     * Each request pairs a dependency with a field here, either by class or by a registered name
     * and field name; the setters at the end of the class are the only writers shown, so these
     * fields stay null until injection runs.
     */
    public OptionsActivity() {
        DependencyInjector.requestInjection(this, MainActivity.class);
        DependencyInjector.requestInjection(this, "GoogleApiClientManager", "googleApiClientManager");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
    }

    /**
     * Copies the defaults declared in both preference XML resources into the default shared
     * preferences; with readAgain true the files are re-read, but values the user already stored
     * are not overwritten.
     */
    public static void registerDefaultValues(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.options, true);
        PreferenceManager.setDefaultValues(context, R.xml.options_names, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home arrow acts as back: on a sub-screen such as the AI names page, the
        // back stack holds one entry and is popped to return to the main options; with an empty
        // stack the activity finishes.
        if (id == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
            else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the keys MainFragment's listener does not consume itself; only the
     * friend-notification setting triggers any work here.
     */
    protected void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("ASAccountFriendNotificationsShownKey")) {
            accountService.updateFriendNotificationsShown();

            // The stored int is used as an ordinal into values(), so it must lie between 0 and
            // values().length - 1; when nothing is stored, Never's intValue() is the fallback
            // index.
            AccountKeys.FriendNotificationsShown factor = AccountKeys.FriendNotificationsShown.values()[preferences.getInt("ASAccountFriendNotificationsShownKey", AccountKeys.FriendNotificationsShown.Never.intValue())];
            if (factor.equals(AccountKeys.FriendNotificationsShown.Always)) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                // versions no check or dialog happens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // The dialog only informs and offers a shortcut; it does not request the
                        // permission, so choosing Always still succeeds if the user cancels.
                        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                        alertDialog.setTitle("Notifications Disabled");
                        alertDialog.setMessage(String.format("This option will not work correctly because notifications are turned off. Please, enable notifications for %s in the Settings app.", AndroidUtils.getAppName()));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A "package" URI with this app's package name makes the
                                // details-settings intent open this app's own settings page.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        // Cancel has no work to do; the dialog dismisses itself after any button.
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Accepts every fragment name.
     */
    protected boolean isValidFragment(String fragmentName) {
        return true;
    }

    /**
     * The main options screen.
     */
    public static class MainFragment extends PreferenceFragmentCompat {
        /**
         * Kept in a field so onDestroy can unregister the same instance; SharedPreferences holds
         * listeners only weakly, so this reference also keeps the listener alive.
         */
        protected SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

        private AdHelper adHelper;
        private CardTextureManager cardTextureManager;
        private AssetHelper assetHelper;
        private CardGamePlayerImageService cardGamePlayerImageService;
        private NotificationCenter notificationCenter;

        public MainFragment() {
            DependencyInjector.requestInjection(this, AdHelper.class);
            DependencyInjector.requestInjection(this, CardTextureManager.class);
            DependencyInjector.requestInjection(this, AssetHelper.class);
            DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
            DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be inflated before any findPreference call below, and the update calls
            // read the current stored values so the titles and icons are correct before any change
            // arrives.
            addPreferencesFromResource(R.xml.options);

            bindPreferenceSummaryToValue(findPreference("ASDifficultyKey"));
            bindPreferenceSummaryToValue(findPreference("ASAccountFriendNotificationsShownKey"));
            updateCardFaceTitleAndImage();
            updateCardBackImage();
            updateHumanAvatarImage();
            updateAIAvatarImage();

            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Card-face, card-back and avatar keys only refresh this screen's icons. Any
                    // other key goes to the activity, and only while the fragment is attached,
                    // since getActivity() is null otherwise.
                    if (key.equals("ASCardFaceSetNameKey")) {
                        updateCardFaceTitleAndImage();
                    }
                    else if (key.equals("ASCardBackNameKey")) {
                        updateCardBackImage();
                    }
                    else if (key.equals("ASAvatarNameKey")) {
                        updateHumanAvatarImage();
                    }
                    else if (key.equals("ASAILeftImageKey")) {
                        updateAIAvatarImage();
                    }
                    else if (getActivity() != null) {
                        ((OptionsActivity)getActivity()).onSharedPreferenceChanged(sharedPreferences, key);
                    }
                }
            };

            // Registered on the default preferences, so it hears changes made on any screen while
            // this fragment lives, including NamesFragment.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

            // These keys must exist in the options XML with these exact preference types, since
            // the results are cast and used without null checks; each purchase row gets the
            // hosting activity.
            RestorePurchasesPreference restorePurchasesPreference = (RestorePurchasesPreference)findPreference("ASRestorePurchasesPreferenceKey");
            restorePurchasesPreference.setActivity(getActivity());
            RemoveAdsPreference removeAdsPreference = (RemoveAdsPreference)findPreference("ASRemoveAdsPreferenceKey");
            removeAdsPreference.setActivity(getActivity());
            ((VIPPurchasePreference)findPreference("ASVIPPurchasePreferenceKey")).setActivity(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();

            // This preference may be missing from the inflated screen, hence the null check; its
            // status is refreshed on every resume.
            SyncAchievementsPreference syncAchievementsPreference = (SyncAchievementsPreference)findPreference("ASSyncAchievementsPreferenceKey");

            if (syncAchievementsPreference!= null) {
                syncAchievementsPreference.updateSyncAchievementsStatus();
            }

            // The title is set again on resume because NamesFragment renames the bar to "AI
            // Players" and popping back returns here.
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle("Options");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The listener is null if onCreatePreferences never ran, and unregistering must use
            // the same instance that was registered.
            if (preferenceListener != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
            }
        }

        /**
         * Reads the stored set name (empty string when absent), sets the title from
         * CardFaceFragment's label for it, and uses the ace of spades from that set as the icon.
         * The asset path comes from the texture manager for a dpi argument of 1, and the bytes are
         * decoded into a bitmap.
         */
        protected void updateCardFaceTitleAndImage() {
            Preference preference = findPreference("ASCardFaceSetNameKey");
            String cardFaceSetName = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");

            preference.setTitle("Card Style: " + CardFaceFragment.labelTextForCardFaceSetName(cardFaceSetName));

            int dpi = 1;
            String cardFaceName = cardTextureManager.getCardFaceAssetPath(cardFaceSetName, dpi,new Card(Suit.Spades, Rank.Ace));
            byte[] imageData;

            imageData = assetHelper.getAssetBytes(cardFaceName);

            Bitmap bitmap;

            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);

            // Passed through makePreferenceIcon so every row icon has the same square size
            // whatever the source image's dimensions.
            preference.setIcon(((OptionsActivity)getActivity()).makePreferenceIcon(backgroundDrawable));
        }

        protected void updateCardBackImage() {
            Preference preference = findPreference("ASCardBackNameKey");
            String cardBackName = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");

            // The asset is named by CardBackFragment from the stored card-back name, and
            // try-with-resources closes the stream. Any failure, such as a missing asset, is
            // rethrown unchecked rather than leaving the old icon.
            try (InputStream stream = getActivity().getAssets().open(CardBackFragment.cardBackImageFileName(cardBackName))) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // DENSITY_NONE stops the bitmap being rescaled for screen density when drawn,
                // leaving sizing to makePreferenceIcon.
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);

                preference.setIcon(((OptionsActivity) getActivity()).makePreferenceIcon(backgroundDrawable));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The human player's image comes from the player image service and is reshaped into the
         * standard row icon.
         */
        protected void updateHumanAvatarImage() {
            Preference preference = findPreference("ASYourProfileKey");
            preference.setIcon(((OptionsActivity)getActivity()).makePreferenceIcon(cardGamePlayerImageService.getImageForHumanPlayer()));
        }

        protected void updateAIAvatarImage() {
            Preference preference = findPreference("ASPlayerNamesKey");
            preference.setIcon(((OptionsActivity)getActivity()).makePreferenceIcon(cardGamePlayerImageService.getImageForSinglePlayerAIWithPosition(RelativePlayerPosition.Left)));
        }

        /**
         * Setters through which the injected collaborators arrive; the fields read by the update
         * methods stay null until they are called.
         */
        public void setAdHelper(AdHelper adHelper) {
            this.adHelper = adHelper;
        }

        public void setCardTextureManager(CardTextureManager textureManager) {
            this.cardTextureManager = textureManager;
        }

        public void setAssetHelper(AssetHelper assetHelper) {
            this.assetHelper = assetHelper;
        }

        public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
            this.cardGamePlayerImageService = cardGamePlayerImageService;
        }

        public void setNotificationCenter(NotificationCenter notificationCenter) {
            this.notificationCenter = notificationCenter;
        }
    }

    /**
     * Shows the names and avatars of the AI players.
     */
    public static class NamesFragment extends PreferenceFragmentCompat {
        /**
         * Kept in a field for unregistration in onDestroy and to keep the weakly held listener
         * reachable.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
        private CardGamePlayerImageService cardGamePlayerImageService;
        private AppKeyValueStore appKeyValueStore;

        public NamesFragment() {
            DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
            // Requested under the name "KeyValueStore" but stored in the appKeyValueStore field.
            DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.options_names);

            // Each AI name row shows its current stored name as its summary and keeps it updated
            // through the shared listener.
            bindPreferenceSummaryToValue(findPreference("ASAILeftKey"));
            bindPreferenceSummaryToValue(findPreference("ASAITopKey"));
            bindPreferenceSummaryToValue(findPreference("ASAIRightKey"));

            updateAvatarImages();

            // Both key sets are captured by the listener below; double-brace initialization builds
            // them as anonymous HashSet subclasses.
            final Set<String> avatarKeys = new HashSet<String>() {{
                add("ASAILeftImageKey");
                add("ASAITopImageKey");
                add("ASAIRightImageKey");
            }};

            final Set<String> aiNameKeys = new HashSet<String>() {{
                add("ASAILeftKey");
                add("ASAITopKey");
                add("ASAIRightKey");
            }};

            preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The three checks are separate ifs, but the key sets are disjoint, so any one
                    // change runs at most one branch.
                    if (avatarKeys.contains(key)) {
                        updateAvatarImages();
                    }

                    if (aiNameKeys.contains(key)) {
                        // Each change to any of the three AI names sends one analytics update
                        // event tagged with an AI-name content type.
                        AppsFlyerAnalytics.trackEvent("af_update", new HashMap<String, Object>() {{
                            put("af_content_type", "ai_name");
                        }});
                    }

                    // The listener sees every key in the default preferences, so a human-name
                    // change made while this fragment exists flags the profile for a later sync.
                    if (key.equals("ASHumanNameKey")) {
                        appKeyValueStore.setBoolean("ASProfileNeedsToBeSyncedKey", true);
                    }
                }
            };

            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Replaces the bar title that MainFragment sets; MainFragment restores its own title
            // when it resumes.
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle("AI Players");
        }

        /**
         * All three icons are rebuilt whichever avatar key changed, which keeps the code simple at
         * the cost of two redundant renders.
         */
        protected void updateAvatarImages() {
            findPreference("ASAILeftImageKey").setIcon(((OptionsActivity) getActivity()).makePreferenceIcon(cardGamePlayerImageService.getImageForSinglePlayerAIWithPosition(RelativePlayerPosition.Left)));
            findPreference("ASAITopImageKey").setIcon(((OptionsActivity) getActivity()).makePreferenceIcon(cardGamePlayerImageService.getImageForSinglePlayerAIWithPosition(RelativePlayerPosition.Top)));
            findPreference("ASAIRightImageKey").setIcon(((OptionsActivity) getActivity()).makePreferenceIcon(cardGamePlayerImageService.getImageForSinglePlayerAIWithPosition(RelativePlayerPosition.Right)));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Unregisters only if onCreatePreferences registered a listener; the same instance
            // must be passed.
            if (preferenceChangeListener != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            }
        }

        public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
            this.cardGamePlayerImageService = cardGamePlayerImageService;
        }

        public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
            this.appKeyValueStore = appKeyValueStore;
        }
    }

    /**
     * Handles preference rows that declare a fragment. For NamesFragment's three avatar rows it
     * opens AvatarSelectionActivity with a delegate for that seat instead of a fragment; every
     * other row falls through to the superclass.
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, Preference pref) {
        if (caller instanceof NamesFragment) {
            // The map is rebuilt on each call, so each launch gets a fresh delegate for Left, Top
            // or Right.
            Map<String, AvatarSelectionUIDelegate> avatarPreferenceKeys = new HashMap<String, AvatarSelectionUIDelegate>() {{
                put("ASAILeftImageKey", new AIAvatarSelectionUIDelegate(RelativePlayerPosition.Left));
                put("ASAITopImageKey", new AIAvatarSelectionUIDelegate(RelativePlayerPosition.Top));
                put("ASAIRightImageKey", new AIAvatarSelectionUIDelegate(RelativePlayerPosition.Right));
            }};

            if (avatarPreferenceKeys.containsKey(pref.getKey())) {
                Intent intent = new Intent(this, AvatarSelectionActivity.class);
                // The delegate travels in the "delegate" extra and must be Serializable for the
                // cast and for the intent to carry it.
                intent.putExtra("delegate", (Serializable)avatarPreferenceKeys.get(pref.getKey()));
                startActivity(intent);
                return true;
            }
        }

        return super.onPreferenceStartFragment(caller, pref);
    }

    /**
     * Setters used by injection for the fields requested in the constructor.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setGoogleApiClientManager(GoogleApiClientManager googleApiClientManager) {
        this.googleApiClientManager = googleApiClientManager;
    }

    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
        this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    /**
     * Builds the row icon: the drawable is placed in a detached ImageView measured exactly to a
     * square and scaled with FIT_CENTER, keeping its aspect ratio and centring it. The view is
     * then rendered to a bitmap. For example, if 64dp converts to 128 pixels, the icon is 128 by
     * 128.
     */
    protected Drawable makePreferenceIcon(Drawable drawable) {
        // Render the drawable into a 64dp square icon

        int dp = 64;
        // The cast truncates any fractional pixel value, and width is set equal to height to make
        // the square.
        int height = (int)AndroidUtils.convertDpToPixel((double)dp);
        int width = height;

        // The base context is enough because the view is never attached to a window.
        ImageView view = new ImageView(getBaseContext());
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height,   View.MeasureSpec.EXACTLY));
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bitmap image = ViewUtils.bitmapFromView(view);
        return new BitmapDrawable(getResources(), image);
    }

    /**
     * A single static listener shared by every bound preference on both screens. It rewrites the
     * summary to the display text for the new value and returns true so the change is saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // toString lets Integers read for int-backed preferences and String values take one
            // path; a stored 2 becomes "2" before the lookup.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not among the list's entry values,
                // and the summary is then cleared to null rather than showing the raw value.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                        ? listPreference.getEntries()[index]
                        : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Attaches the shared listener, then calls it once by hand with the stored value, so the
     * summary is correct as soon as the screen opens, not only after the first change.
     */
    protected static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        Object value;

        // Int-backed list preferences must be read with getInt, since getString on a stored int
        // throws ClassCastException; the fallbacks are 0 and the empty string.
        if (preference instanceof IntListPreference) {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), 0);
        } else {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
        }

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }
}
