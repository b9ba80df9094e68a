/*
 * Drives the Hearts options screen end to end under Robolectric, opening it from the main menu's
 * Options button and working its rows as a user would. Each test then checks the stored key-value
 * entries, the registered objects, or a game started afterwards from the Single Player button.
 * setUp starts the menu and puts its controller in a shared list. openOptions appends to that
 * list, so tearDown can close the activities newest first and then reset the dependency injector.
 * The private helpers wrap the repeated UI steps, and each gives HeartsAppTestSupport.run a set
 * number of milliseconds before the next check.
 */
package com.ixdaria.hearts.cardgame.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AssetHelper;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsLosingScore;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.input.DoubleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.input.SingleTapCardPlayingTouchEventHandler;
import com.ixdaria.cardgame.ui.options.AvatarSelectionActivity;
import com.ixdaria.cardgame.ui.options.CardBackFragment;
import com.ixdaria.cardgame.ui.options.CardFaceFragment;
import com.ixdaria.cardgame.ui.options.OptionsActivity;
import com.ixdaria.cardgame.ui.vip.VIPPurchaseActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.multiplayer.ui.EditProfileMenuFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The options screen as the main menu's Options button opens it: each choice made on its rows is
 * stored under the key the game reads and is in force in the next game started from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartsOptionsActivityTest {
    /**
     * Controllers of the activities each test opens, with the menu first. The avatar picker's
     * controller is not kept here, because pickAvatar destroys it itself.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The menu activity, used both to open the options screen and to start the next game.
     */
    private HeartsMainActivity main;
    /**
     * The store registered under "KeyValueStore", read to check what each row wrote.
     */
    private AppKeyValueStore keyValueStore;

    @Before
    public void setUp() throws Exception {
        // the device id that the account service sends with changed settings (a device has one)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4e7d2a9c1b3f5a60");
        ActivityController<HeartsMainActivity> controller = HeartsAppTestSupport.startMainActivity();
        controllers.add(controller);
        main = controller.get();
        keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // Gives the menu 500 ms before any test presses its buttons.
        HeartsAppTestSupport.run(500);
    }

    @After
    public void tearDown() {
        // Reversed so that the options screen opened on top is closed before the menu under it.
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        // Clears every registered object, such as the recording asset helper and the "Game", so
        // that no test sees another's.
        DependencyInjector.reset();
    }

    @Test
    public void gameAndRuleChoicesReachTheNextGame() throws Exception {
        HeartsOptionsActivity options = openOptions();
        PreferenceFragmentCompat screen = shownPreferences(options);

        // Each choose call opens the row's list dialog and taps the entry with that text.
        choose(screen, "ASDifficultyKey", "Hard");
        choose(screen, "ASLosingScoreKey", "50 Points");
        choose(screen, "ASTapToPlayOptionKey", "Single Tap");
        // Each of these rows is clicked once. Autoplay and sound effects are on by default (see
        // the defaults test), so both read false further down.
        for (String key : Arrays.asList("ASJackOfDiamondsKey", "ASPassCardsKey", "ASQueenOfSpadesBreaksKey",
                "ASShootersChoiceKey", "ASAutoplayKey", "ASSoundEffectsOnKey")) {
            screen.findPreference(key).performClick();
        }
        // the speed slider (0 to 100, slow to fast) moved to 37
        SeekBar speed = (SeekBar) boundRow(screen, "ASGameSpeedKey").findViewById(R.id.speedPrefSeekBar);
        assertEquals(100, speed.getMax());
        speed.setProgress(37);

        // A list row's summary shows the text of the chosen entry.
        assertEquals("Hard", screen.findPreference("ASDifficultyKey").getSummary());
        assertEquals("50 Points", screen.findPreference("ASLosingScoreKey").getSummary());

        // single tap now plays a card, in place of double tap
        List<?> touchHandlers = DependencyInjector.getObjectWithGlobalId("CardPlayingTouchEventHandlers");
        assertTrue(touchHandlers.contains(DependencyInjector.getObjectWithClass(SingleTapCardPlayingTouchEventHandler.class)));
        assertFalse(touchHandlers.contains(DependencyInjector.getObjectWithClass(DoubleTapCardPlayingTouchEventHandler.class)));

        // what the autoplay and sound code reads
        assertFalse(keyValueStore.getBoolean("ASAutoplayKey"));
        assertFalse(keyValueStore.getBoolean("ASSoundEffectsOnKey"));

        // The options are read only when the next game is built, after the options screen is
        // finished.
        HeartsGameOptions gameOptions = startNextGame(options).getOptions();
        assertEquals(AiLevel.Hard, gameOptions.getAiLevel());
        assertEquals(HeartsLosingScore.Score50, gameOptions.getLosingScore());
        assertTrue(gameOptions.isJackOfDiamonds());
        assertFalse(gameOptions.isPassCards());
        assertTrue(gameOptions.isQueenSpadesBreaks());
        assertTrue(gameOptions.isShootersChoice());
        // The game speed is the slider's progress over its maximum of 100: 37 becomes 0.37. In the
        // defaults test, a stored 80 gives 0.8.
        assertEquals(0.37f, gameOptions.getGameSpeed(), 1e-6f);
    }

    @Test
    public void cardPickersShowTheImagesAndTheChoiceReachesTheTable() throws Exception {
        RecordingAssetHelper assets = new RecordingAssetHelper();
        // Registered before the options screen opens, so that every asset read from here on is
        // recorded.
        DependencyInjector.registerObject(assets, AssetHelper.class);
        HeartsOptionsActivity options = openOptions();
        PreferenceFragmentCompat screen = shownPreferences(options);

        screen.findPreference("ASCardFaceSetNameKey").performClick();
        HeartsAppTestSupport.run(500);
        CardFaceFragment facePicker = (CardFaceFragment) shownFragment(options);
        GridView faceGrid = facePicker.getView().findViewById(R.id.cardFaceGridView);
        // There are five card face sets. Position 3 is labelled "Classic", and it is tapped with
        // an item id of 0.
        assertEquals(5, faceGrid.getCount());
        assertShowsImage(faceGrid.getChildAt(0).findViewById(R.id.card_face_image));
        TextView classicLabel = faceGrid.getChildAt(3).findViewById(R.id.card_face_label);
        assertEquals("Classic", classicLabel.getText().toString());
        faceGrid.performItemClick(faceGrid.getChildAt(3), 3, 0);
        up(options);
        // The row's title takes the name of the chosen set.
        assertEquals("Card Style: Classic", screen.findPreference("ASCardFaceSetNameKey").getTitle());

        screen.findPreference("ASCardBackNameKey").performClick();
        HeartsAppTestSupport.run(500);
        CardBackFragment backs = (CardBackFragment) shownFragment(options);
        GridView backGrid = backs.getView().findViewById(R.id.cardBackGridView);
        // There are 55 card backs. Position 6 is tapped, and the check below expects the file
        // CardBack-7.png, one higher than the position.
        assertEquals(55, backGrid.getCount());
        assertShowsImage(backGrid.getChildAt(6).findViewById(R.id.card_back_image));
        // The icon is taken before the choice, so that assertNotSame compares it with the one the
        // row shows afterwards.
        Drawable backIcon = screen.findPreference("ASCardBackNameKey").getIcon();
        backGrid.performItemClick(backGrid.getChildAt(6), 6, 0);
        HeartsAppTestSupport.run(500);
        up(options);
        assertNotSame(backIcon, screen.findPreference("ASCardBackNameKey").getIcon());

        // the table's textures are refilled from the chosen card back and card face set: the
        // last image loaded for each card face comes from "v1" (Classic)
        assertTrue(assets.loaded.contains("libCardGameUI/images/cards/backs/CardBack-7.png"));
        Map<String, String> lastFaceImages = new HashMap<>();
        for (String asset : assets.loaded) {
            if (asset.startsWith("libCardGameUI/images/cards/fronts/")) {
                // The key is the part of the path from its last '-' onward, so the same card from
                // different sets shares one key. A later load overwrites an earlier one, leaving
                // only the last image loaded for each card.
                lastFaceImages.put(asset.substring(asset.lastIndexOf('-')), asset);
            }
        }
        // There are 52 keys, one for each card of the deck.
        assertEquals(52, lastFaceImages.size());
        for (String face : lastFaceImages.values()) {
            assertTrue(face, face.startsWith("libCardGameUI/images/cards/fronts/v1/v1-"));
        }
    }

    @Test
    public void profileAndAIPlayerNamesAndAvatarsReachTheNextGame() throws Exception {
        HeartsOptionsActivity options = openOptions();
        PreferenceFragmentCompat screen = shownPreferences(options);

        // AI players: the left player's name, and its avatar from the avatar picker
        screen.findPreference("ASPlayerNamesKey").performClick();
        HeartsAppTestSupport.run(500);
        // Clicking the player names row shows the names screen in the same fragment container.
        PreferenceFragmentCompat names = (PreferenceFragmentCompat) shownFragment(options);
        assertTrue(names instanceof OptionsActivity.NamesFragment);
        enterText(names, "ASAILeftKey", "Zed");
        // The entered name becomes the row's summary.
        assertEquals("Zed", names.findPreference("ASAILeftKey").getSummary());

        Drawable leftIcon = names.findPreference("ASAILeftImageKey").getIcon();
        names.findPreference("ASAILeftImageKey").performClick();
        // The picker's action bar title must read "Left Player Image", and the avatar is found by
        // its view tag.
        pickAvatar(options, "Left Player Image", "purple");
        assertEquals("purple", keyValueStore.getString("ASAILeftImageKey"));
        assertNotSame(leftIcon, names.findPreference("ASAILeftImageKey").getIcon());
        // Up leaves the names screen and returns to the main list of options.
        up(options);

        // your profile: the name typed there, and the avatar chosen from it
        Drawable profileIcon = screen.findPreference("ASYourProfileKey").getIcon();
        screen.findPreference("ASYourProfileKey").performClick();
        HeartsAppTestSupport.run(500);
        EditProfileMenuFragment profile = (EditProfileMenuFragment) shownFragment(options);
        ((EditText) profile.getView().findViewById(R.id.editTextDisplayName)).setText("Ann");
        // Tapping the player image opens the avatar picker from the options activity.
        profile.getView().findViewById(R.id.imageViewPlayer).performClick();
        pickAvatar(options, "Your Player Image", "red");
        up(options);
        // The profile's name and avatar are read from the store only after Up has left the profile
        // screen.
        assertEquals("Ann", keyValueStore.getString("ASHumanNameKey"));
        assertEquals("red", keyValueStore.getString("ASAvatarNameKey"));
        assertNotSame(profileIcon, screen.findPreference("ASYourProfileKey").getIcon());

        HeartsGame game = startNextGame(options);
        // West takes the left AI player's name and South the human's. North's name was not changed
        // here and is expected to be "Bob".
        assertEquals("Zed", game.playerWithPosition(PlayerPosition.West).getName());
        assertEquals("Bob", game.playerWithPosition(PlayerPosition.North).getName());
        assertEquals("Ann", game.playerWithPosition(PlayerPosition.South).getName());
    }

    @Test
    public void accountAndPurchaseRowsShowTheirState() throws Exception {
        HeartsOptionsActivity options = openOptions();
        PreferenceFragmentCompat screen = shownPreferences(options);

        // friend notifications "Always" while the app may not post notifications: the warning
        choose(screen, "ASAccountFriendNotificationsShownKey", "Never");
        // Choosing Never raises no warning.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Always, chosen while the app has not been granted POST_NOTIFICATIONS, raises the
        // "Notifications Disabled" dialog.
        choose(screen, "ASAccountFriendNotificationsShownKey", "Always");
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertEquals("Notifications Disabled", shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the dialog's negative button, the stored int for the key is 0.
        assertEquals(0, keyValueStore.getInt("ASAccountFriendNotificationsShownKey"));

        // ... and none once it may
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Forgets the earlier dialog, so the check below sees only a dialog shown after the grant.
        ShadowAlertDialog.reset();
        // Never comes first, as in the first half, so that Always is chosen from the same starting
        // value.
        choose(screen, "ASAccountFriendNotificationsShownKey", "Never");
        choose(screen, "ASAccountFriendNotificationsShownKey", "Always");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // logged out, unpaid: achievements can be synced after logging in, VIP can be learnt about,
        // purchases restored, and remove-ads is not offered (the config does not offer it)
        View sync = boundRow(screen, "ASSyncAchievementsPreferenceKey");
        // While logged out, the sync row's summary begins with "Log in".
        assertTrue(screen.findPreference("ASSyncAchievementsPreferenceKey").getSummary().toString().startsWith("Log in"));
        Button syncButton = sync.findViewById(R.id.button);
        assertEquals("Sync Achievements", syncButton.getText().toString());
        assertEquals(View.VISIBLE, syncButton.getVisibility());

        // A null key finds the VIP row, which has no key and is matched by its layout.
        View vip = boundRow(screen, null);
        Button learnMore = vip.findViewById(R.id.buttonLearnMore);
        assertTrue(learnMore.isShown());
        learnMore.performClick();
        // Learn More starts the VIP purchase activity, which is read back from the options
        // activity's record of started activities.
        assertEquals(VIPPurchaseActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

        assertFalse(screen.findPreference("ASRemoveAdsPreferenceKey").isVisible());

        View restore = boundRow(screen, "ASRestorePurchasesPreferenceKey");
        assertTrue(restore.findViewById(R.id.buttonRestorePurchases).isShown());
        // While nothing has been bought, the remove-ads status text is empty.
        assertEquals("", ((TextView) restore.findViewById(R.id.textViewRemoveAdsStatus)).getText().toString());
    }

    // the screens

    private HeartsOptionsActivity openOptions() throws InterruptedException {
        main.findViewById(R.id.buttonOptions).performClick();
        // The Options button only records the intent under Robolectric, so the test builds the
        // activity itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HeartsOptionsActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<HeartsOptionsActivity> controller = Robolectric.buildActivity(HeartsOptionsActivity.class, intent).setup();
        // Kept so that tearDown closes this screen before the menu.
        controllers.add(controller);
        HeartsAppTestSupport.run(300);
        return controller.get();
    }

    /** Leaves the options screen and starts a single-player game from the menu. */
    private HeartsGame startNextGame(HeartsOptionsActivity options) throws InterruptedException {
        // Finishing the options screen leaves the menu to start the game.
        options.finish();
        main.findViewById(R.id.buttonSinglePlayer).performClick();
        // Waits up to 5 seconds for a game to be registered as "Game", and fails the test if none
        // appears.
        assertTrue(HeartsAppTestSupport.runUntil(() -> DependencyInjector.getObjectWithGlobalId("Game") != null, 5000));
        return DependencyInjector.getObjectWithGlobalId("Game");
    }

    private static Fragment shownFragment(AppCompatActivity activity) {
        // Every screen of the options activity is shown in this one container, so whichever
        // fragment is there now is returned.
        return activity.getSupportFragmentManager().findFragmentById(com.ixdaria.android.R.id.fragment_container_view);
    }

    private static PreferenceFragmentCompat shownPreferences(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) shownFragment(activity);
    }

    /** The action bar's Up button. */
    private static void up(AppCompatActivity activity) throws InterruptedException {
        // Robolectric clicks the home menu item, which is the action bar's Up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        HeartsAppTestSupport.run(300);
    }

    /** Taps a list row and picks the entry in its dialog. */
    private static void choose(PreferenceFragmentCompat screen, String key, String entry) throws InterruptedException {
        ListPreference preference = screen.findPreference(key);
        preference.performClick();
        HeartsAppTestSupport.run(100);
        // The preference's list dialog is held by a dialog fragment, and its dialog is an androidx
        // AlertDialog.
        ListView list = ((AlertDialog) shownDialog(screen).getDialog()).getListView();
        // The entry must be among the preference's entries, and the list row at that same index is
        // tapped.
        int index = Arrays.asList(preference.getEntries()).indexOf(entry);
        list.performItemClick(list.getChildAt(index), index, index);
        HeartsAppTestSupport.run(300);
    }

    /** Taps a text row, types the text in its dialog and confirms. */
    private static void enterText(PreferenceFragmentCompat screen, String key, String text) throws InterruptedException {
        screen.findPreference(key).performClick();
        HeartsAppTestSupport.run(100);
        AlertDialog dialog = (AlertDialog) shownDialog(screen).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // The positive button confirms the text. The dialog is found by the tag the androidx
        // preference library gives its dialog fragments.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HeartsAppTestSupport.run(300);
    }

    private static DialogFragment shownDialog(PreferenceFragmentCompat screen) {
        // The tag under which the androidx preference library adds its dialog fragment.
        return (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    /** The row's view as the list shows it, scrolled into view (key null: the untitled VIP row). */
    private static View boundRow(PreferenceFragmentCompat screen, String key) throws InterruptedException {
        RecyclerView list = screen.getListView();
        // Goes through the adapter's items rather than the visible children, because rows off
        // screen have no view.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            Preference preference = ((androidx.preference.PreferenceGroupAdapter) list.getAdapter()).getItem(position);
            boolean match = key == null ? preference.getLayoutResource() == R.layout.preference_vip_purchase : key.equals(preference.getKey());
            if (match) {
                // Scrolling brings the row into view, so a view holder is bound for that position
                // before it is read.
                list.scrollToPosition(position);
                HeartsAppTestSupport.run(200);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // Reached when no row matches the key, or when the key is null and no row uses the VIP
        // layout.
        throw new AssertionError("no row " + key);
    }

    /** The avatar picker the row opened: picks the avatar and goes back. */
    private void pickAvatar(Activity from, String title, String avatar) throws InterruptedException {
        // The avatar row or image started the picker activity, and the intent is read from the
        // activity that started it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AvatarSelectionActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AvatarSelectionActivity> controller = Robolectric.buildActivity(AvatarSelectionActivity.class, intent).setup();
        HeartsAppTestSupport.run(500);
        AvatarSelectionActivity picker = controller.get();
        assertEquals(title, picker.getSupportActionBar().getTitle());

        ListView rows = picker.findViewById(R.id.avatarSelectionGridListView);
        View cell = null;
        // Stops at the first row that holds a view tagged with the avatar's name, and looks only
        // inside rows that are view groups.
        for (int i = 0; i < rows.getChildCount() && cell == null; i++) {
            if (rows.getChildAt(i) instanceof ViewGroup) {
                cell = rows.getChildAt(i).findViewWithTag(avatar);
            }
        }
        // The avatar's name is the failure message.
        assertNotNull(avatar, cell);
        assertShowsImage((ImageView) cell);
        cell.performClick();
        // The picker is closed here by hand, since it is not in the controllers list.
        controller.pause().stop().destroy();
        HeartsAppTestSupport.run(300);
    }

    private static void assertShowsImage(ImageView imageView) throws InterruptedException {
        // Waits up to 2 seconds for the image view to hold a bitmap.
        assertTrue(HeartsAppTestSupport.runUntil(() -> imageView.getDrawable() instanceof BitmapDrawable, 2000));
    }

    /** The app's asset reader, noting the assets read through it. */
    public static class RecordingAssetHelper extends AssetHelper {
        /**
         * A synchronized list, so that reads made on several threads all add their names.
         */
        final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

        @Override
        public byte[] getAssetBytes(String assetName) {
            // The name is recorded before the read is passed on, so even a failed read is listed.
            loaded.add(assetName);
            return super.getAssetBytes(assetName);
        }
    }
}
