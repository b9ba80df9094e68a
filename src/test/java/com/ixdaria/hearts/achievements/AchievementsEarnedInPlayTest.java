/*
 * Plays a single-player game through the real activity and checks that crossing the Trickster
 * achievement's first tier during play earns Bronze and shows a reveal that later goes away on its
 * own. The test sets the stored trick count one below that tier, counts tricks through a
 * notification observer, and records each reveal fragment's container, title and detachment
 * through fragment lifecycle callbacks. The runUntil loops advance the main looper and tap
 * Continue whenever a score screen is up. The assertions read the fields that these callbacks
 * fill, so the callbacks are registered before Single Player is pressed.
 */
package com.ixdaria.hearts.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.ui.reveal.RevealMessageFragment;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.HeartsAppTestSupport;
import com.ixdaria.hearts.R;
import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A single-player game at full speed from the menu's Single Player button, the local player's
 * cards autoplayed and no cards passed. The player has won one trick short of Trickster's first
 * tier before; the next trick won earns Bronze, its reveal (sound, image, title) is shown over the
 * game, and the game goes on once the reveal is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsEarnedInPlayTest {

    /** Counts the game's tricks; kept here because the notification center holds it weakly. */
    public static class TrickCounter {
        /**
         * Only the change between two moments is read, so the starting value does not matter.
         */
        int tricks;

        public void trickDidEnd(Notification notification) {
            tricks++;
        }
    }

    private final TrickCounter trickCounter = new TrickCounter();
    /** Each reveal shown, as it was when its view was made: its container and its title. */
    private final List<RevealMessageFragment> reveals = new ArrayList<>();
    private final Map<RevealMessageFragment, Integer> revealContainers = new HashMap<>();
    private final Map<RevealMessageFragment, String> revealTitles = new HashMap<>();
    /**
     * Filled in onFragmentDetached; the test waits for the reveal to show up here before it checks
     * that the game goes on.
     */
    private final List<RevealMessageFragment> revealsGone = new ArrayList<>();

    @After
    public void tearDown() {
        // ForceAutoplay is static, so it is switched off here to keep it out of the tests that
        // follow in the same JVM.
        CardGameDebugConstants.ForceAutoplay = false;
        DependencyInjector.reset();
    }

    @Test
    public void aTrickWonEarnsTricksterWithItsRevealAndTheGameGoesOn() throws Exception {
        ActivityController<HeartsMainActivity> controller = HeartsAppTestSupport.startMainActivity();
        HeartsMainActivity activity = controller.get();
        // A second of looper time lets the app start, so that the objects fetched below can be
        // looked up.
        HeartsAppTestSupport.run(1000);

        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        keyValueStore.setInt("ASGameSpeedKey", 100);
        keyValueStore.setBoolean("ASPassCardsKey", false);
        // With autoplay forced and passing off, the only input the test has to give is Continue on
        // the score screens.
        CardGameDebugConstants.ForceAutoplay = true;

        // The first tier comes from the shared data: the "trickster" entry is a map whose "tiers"
        // list holds numbers. With a first tier of 10, the stored count becomes 9 and the progress
        // 0.9, so one more trick taken reaches Bronze.
        long firstTier = ((List<Number>) ((Map<String, Object>) AchievementUtil.getSharedAchievementData().get("trickster")).get("tiers")).get(0).longValue();
        AchievementDatabase database = DependencyInjector.getObjectWithGlobalId("AchievementDatabase");
        Achievement trickster = database.getAchievementForId("trickster");
        trickster.getUserData().put("TricksTaken", firstTier - 1);
        trickster.setProgress((firstTier - 1) / (double) firstTier);

        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");
        notificationCenter.addObserver(trickCounter, "trickDidEnd", "TrickDidEndNotification");
        // The false argument limits the callbacks to this manager's own fragments, not their child
        // fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
                if (fragment instanceof RevealMessageFragment) {
                    reveals.add((RevealMessageFragment) fragment);
                    revealContainers.put((RevealMessageFragment) fragment, fragment.getId());
                    revealTitles.put((RevealMessageFragment) fragment, ((TextView) view.findViewById(R.id.label)).getText().toString());
                }
            }

            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment fragment) {
                if (fragment instanceof RevealMessageFragment) {
                    revealsGone.add((RevealMessageFragment) fragment);
                }
            }
        }, false);

        // Clicked only after the observer and callbacks are in place, so the first reveal and the
        // first tricks are not missed.
        activity.findViewById(R.id.buttonSinglePlayer).performClick();

        // Each poll taps Continue if a hand's scores are up, so that a hand boundary does not
        // stall play before the tier is reached. The limit is 120 s of the looper's clock.
        assertTrue("no Trickster reveal", HeartsAppTestSupport.runUntil(() -> {
            continueFromScores(activity);
            return tricksterReveal() != null;
        }, 120_000));
        assertEquals(AchievementLevel.Bronze, trickster.getLevel());
        assertNotNull(trickster.getDateEarned());

        RevealMessageFragment reveal = tricksterReveal();
        // android.R.id.content is the activity's root content container, so the reveal sits over
        // the game.
        assertEquals(android.R.id.content, (int) revealContainers.get(reveal));
        assertEquals("Trickster", revealTitles.get(reveal));
        assertTrue(reveal.getCustomView().findViewById(R.id.image_view) instanceof ImageView);
        assertNotNull(reveal.getOptions().getCustomSound());

        // Nothing taps the reveal, so it must be detached by the app within 10 s.
        assertTrue("the reveal stays", HeartsAppTestSupport.runUntil(() -> revealsGone.contains(reveal), 10_000));
        // Two more tricks, past the hand's score screen if it comes between.
        int tricksBefore = trickCounter.tricks;
        assertTrue("the game stopped", HeartsAppTestSupport.runUntil(() -> {
            continueFromScores(activity);
            return trickCounter.tricks >= tricksBefore + 2;
        }, 30_000));

        controller.close();
    }

    /** Taps the score screen's Continue button when the score screen is up. */
    private static void continueFromScores(HeartsMainActivity activity) {
        Fragment scores = activity.getSupportFragmentManager().findFragmentByTag("ScoreFragment");
        // The tag lookup can return a fragment with no view, and the button is reached only when
        // the score screen is visible and has a view.
        if (activity.isScoresVisible() && scores != null && scores.getView() != null) {
            scores.getView().findViewById(R.id.continueButton).performClick();
        }
    }

    private RevealMessageFragment tricksterReveal() {
        for (RevealMessageFragment reveal : reveals) {
            // Matches on the fragment's message, not on the recorded title. Returns the first
            // match in the order shown, or null while none has been shown.
            if (reveal.getMessage().equals("Trickster")) {
                return reveal;
            }
        }
        return null;
    }
}
