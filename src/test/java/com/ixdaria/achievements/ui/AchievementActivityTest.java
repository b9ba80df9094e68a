/*
 * Drives the achievements screen as a player reaches it: the Hearts main activity starts, its
 * Achievements button fires an intent, and that intent builds AchievementActivity. The first test
 * changes Champion on the shared AchievementDatabase before opening the screen. It then checks the
 * log-in prompt and the flag stored for it, the list's rows, item images that arrive only after
 * waiting, and the detail dialog, and it reopens the screen to show that the prompt is gone. The
 * second test lays every row out at a landscape phone size with native graphics and inspects each
 * label's text Layout. The app registers its objects in DependencyInjector, so the injector is
 * reset after each test.
 */
package com.ixdaria.achievements.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The achievements screen from the menu's Achievements button, for a logged-out player with
 * Champion at Silver: the one-time log-in prompt, the three sections with their share complete,
 * locked and earned items with their images and progress bars, and an item's detail dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementActivityTest {

    @After
    public void tearDown() {
        // The app's objects stay registered across tests unless the injector is cleared here.
        DependencyInjector.reset();
    }

    @Test
    public void theMenuButtonOpensTheSectionsAndAnItemOpensItsDetail() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        // Gives the main activity's start-up tasks a second to run before the injector is asked
        // for the AchievementDatabase.
        HeartsAppTestSupport.run(1000);
        AchievementDatabase database = DependencyInjector.getObjectWithGlobalId("AchievementDatabase");
        Achievement champion = database.getAchievementForId("champion");
        // Champion is changed in place on the shared database object before the screen opens, so
        // the rows and the detail page built later show Silver, this progress and this text.
        champion.setLevel(AchievementLevel.Silver);
        champion.setProgress(0.4);
        champion.setDateEarned(new Date());
        champion.setProgressText("You need to win 15 more games to earn gold.");

        ActivityController<AchievementActivity> screen = openFromMenu(main.get());

        // The log-in prompt, answered "Maybe Later" and remembered.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt appears as the screen opens because the player is logged out.
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("To sync your achievements between Android devices"));
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HeartsAppTestSupport.run(100);
        assertFalse(prompt.isShowing());
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        // This stored flag is what keeps the prompt from returning on the later visit checked at
        // the end of the test.
        assertTrue(keyValueStore.getBoolean("HasShownAStarLoginFromAchievementsKeyQ32019"));

        // Mastery: a header, then 7 items in rows of 4; Elite: 5 in rows of 3; Extra: 12 in rows of 4.
        ListView list = screen.get().findViewById(R.id.achievement_list_view);
        ListAdapter adapter = list.getAdapter();
        // The 10 rows are worked out per section as a header plus its item rows: Mastery has 1 +
        // ceil(7/4) = 3, Elite has 1 + ceil(5/3) = 3, and Extra has 1 + 12/4 = 4. That gives 10
        // rows, with the headers at positions 0, 3 and 6.
        assertEquals(10, adapter.getCount());
        // Only Champion has been earned, so only the Mastery header shows a share above zero, and
        // the other two show 0% with no decimal.
        assertHeader(adapter.getView(0, null, list), "Mastery Achievements", "7.1% complete");
        assertHeader(adapter.getView(3, null, list), "Elite Achievements", "0% complete");
        assertHeader(adapter.getView(6, null, list), "Extra Achievements", "0% complete");
        // Row 9 is Extra's third row; 12 items in rows of 4 fill it exactly, so its fourth item,
        // at column 3, is visible and holds Jacked.
        View extraLastRow = adapter.getView(9, null, list);
        assertEquals(View.VISIBLE, item(extraLastRow, 3).getVisibility());
        assertEquals("Jacked", ((TextView) item(extraLastRow, 3).findViewById(R.id.label)).getText().toString());

        // getChildAt returns the views the ListView has actually laid out, unlike the
        // adapter.getView calls above, which build new views; child 1 is Mastery's first item row.
        View lockedItem = item(list.getChildAt(1), 0);
        View earnedItem = item(list.getChildAt(1), 1);
        assertEquals("Trickster", ((TextView) lockedItem.findViewById(R.id.label)).getText().toString());
        assertEquals(View.VISIBLE, lockedItem.findViewById(R.id.locked_image_view).getVisibility());
        // INVISIBLE, not GONE, so the locked item's bar still keeps its space in the layout.
        assertEquals(View.INVISIBLE, lockedItem.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Champion", ((TextView) earnedItem.findViewById(R.id.label)).getText().toString());
        assertEquals(View.INVISIBLE, earnedItem.findViewById(R.id.locked_image_view).getVisibility());
        ProgressBar progressBar = earnedItem.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // A progress of 0.4 shows as 40, so the bar runs on a 0 to 100 scale.
        assertEquals(40, progressBar.getProgress());
        // The images arrive after the rows are built. The test therefore polls for up to 5000 ms
        // until both ImageViews of both items hold a BitmapDrawable with a bitmap.
        assertTrue("images not loaded", HeartsAppTestSupport.runUntil(() -> hasBitmap(lockedItem, R.id.base_image_view)
                && hasBitmap(lockedItem, R.id.image_view) && hasBitmap(earnedItem, R.id.base_image_view) && hasBitmap(earnedItem, R.id.image_view), 5000));

        // Champion's detail: title, image and the description page, until closed.
        earnedItem.performClick();
        // This is the dialog shown most recently, which has to be the one the click opened.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail instanceof AchievementDetailDialog);
        assertTrue(detail.isShowing());
        assertEquals("Champion", ((TextView) detail.findViewById(R.id.achievement_detail_title)).getText().toString());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.achievement_detail_image_container)).getChildCount());
        // The page reaches the WebView through loadDataWithBaseURL, so the shadow's last call
        // holds the whole HTML string.
        String html = shadowOf((WebView) detail.findViewById(R.id.achievement_detail_webview)).getLastLoadDataWithBaseURL().data;
        // The expected description is taken from AchievementUtil's shared data rather than written
        // out, so the check follows that text.
        String description = (String) ((Map<String, Object>) AchievementUtil.getSharedAchievementData().get("champion")).get("description");
        // The page builds the text as the description, two breaks, then a span whose class names
        // the level in lower case. The date after "earned on" is not matched, since it comes from
        // new Date() at run time.
        assertTrue(html, html.contains("<body>" + description + "<br/><br/><span class='award silver'>Silver</span> earned on "));
        // The date is followed by "! " and then the progress text set on Champion, and the page
        // ends there.
        assertTrue(html, html.endsWith("! You need to win 15 more games to earn gold.</body></html>"));
        detail.findViewById(R.id.achievement_detail_close_button).performClick();
        assertFalse(detail.isShowing());

        // A later visit asks no more.
        screen.pause().stop().destroy();
        // Counting the shown dialogs before and after the second opening proves it shows none, now
        // that the stored flag is true.
        int dialogsShown = ShadowDialog.getShownDialogs().size();
        ActivityController<AchievementActivity> again = openFromMenu(main.get());
        assertEquals(dialogsShown, ShadowDialog.getShownDialogs().size());

        again.pause().stop().destroy();
        main.close();
    }

    /**
     * On the start's phone screen held sideways, every achievement's name shows whole, its lines
     * broken between words only.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyNameShowsWholeWithItsLinesBrokenBetweenWords() throws Exception {
        ActivityController<HeartsMainActivity> main = HeartsAppTestSupport.startMainActivity();
        HeartsAppTestSupport.run(1000);
        ActivityController<AchievementActivity> screen = openFromMenu(main.get());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView list = screen.get().findViewById(R.id.achievement_list_view);

        List<String> names = new ArrayList<>();
        List<String> badlyBroken = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            // Each row is measured at the list's exact width with unlimited height and then laid
            // out, so every label gets a text Layout to inspect.
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            // Header rows have no label and are skipped by the first condition. Item rows
            // alternate spacers and items, so half the child count bounds the columns.
            for (int column = 0; row.findViewById(R.id.label) != null && column < ((ViewGroup) row).getChildCount() / 2; column++) {
                TextView label = item(row, column).findViewById(R.id.label);
                Layout lines = label.getLayout();
                // A short row's unused columns are hidden or empty; they are skipped and not
                // counted as names.
                if (item(row, column).getVisibility() != View.VISIBLE || label.length() == 0) {
                    continue;
                }
                names.add(label.getText().toString());
                List<String> shown = new ArrayList<>();
                // A name fails if it needs more lines than maxLines, if any line is ellipsized, or
                // if a line other than the last ends without a space. That last case means a break
                // fell inside a word, so "Trick/ster" would fail.
                boolean bad = lines.getLineCount() > label.getMaxLines();
                for (int line = 0; line < lines.getLineCount(); line++) {
                    shown.add(label.getText().subSequence(lines.getLineStart(line), lines.getLineEnd(line)).toString());
                    bad |= lines.getEllipsisCount(line) > 0 || line < lines.getLineCount() - 1 && !shown.get(line).endsWith(" ");
                }
                if (bad) {
                    // The lines are joined with "/" so that the failure message shows where each
                    // break fell.
                    badlyBroken.add(String.join("/", shown));
                }
            }
        }
        // 24 = 7 Mastery + 5 Elite + 12 Extra, so every item was inspected.
        assertEquals(24, names.size());
        // Comparing with an empty list makes a failure print every badly broken name.
        assertEquals(List.of(), badlyBroken);
        screen.pause().stop().destroy();
        main.close();
    }

    /**
     * Clicks the menu button and checks that the started intent targets AchievementActivity. It
     * then builds that activity from the same intent through a full setup and runs 500 ms, so the
     * screen's start-up work, such as the prompt, is done before callers look.
     */
    private static ActivityController<AchievementActivity> openFromMenu(HeartsMainActivity main) throws InterruptedException {
        main.findViewById(com.ixdaria.hearts.R.id.buttonAchievements).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AchievementActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AchievementActivity> screen = Robolectric.buildActivity(AchievementActivity.class, intent).setup();
        HeartsAppTestSupport.run(500);
        return screen;
    }

    private static void assertHeader(View header, String title, String percentComplete) {
        assertEquals(title, ((TextView) header.findViewById(R.id.section_title)).getText().toString());
        assertEquals(percentComplete, ((TextView) header.findViewById(R.id.percent_complete)).getText().toString());
    }

    /** The item in the given column of a row (spacers and items alternate in the row). */
    private static View item(View row, int column) {
        return ((ViewGroup) row).getChildAt(1 + column * 2);
    }

    private static boolean hasBitmap(View item, int imageViewId) {
        // Both checks are needed, since a drawable may be of another kind or may hold no bitmap
        // yet.
        return ((ImageView) item.findViewById(imageViewId)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) item.findViewById(imageViewId)).getDrawable()).getBitmap() != null;
    }
}
