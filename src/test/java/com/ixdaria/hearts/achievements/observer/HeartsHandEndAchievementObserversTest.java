/*
 * Unit-tests three hand-end achievement observers without any UI. Each case builds a hand-end
 * notification that carries a HeartsHand with hand-picked completed tricks, passes it to an
 * observer's updateAchievement, and checks the returned flag or the progress. setUp registers a
 * fixed time source and me as "LocalPlayer", the player the observers count for, and tearDown
 * resets the injector. The tier cases use assertTiersReached with tier lists read from the Hearts
 * achievement data.
 */
package com.ixdaria.hearts.achievements.observer;

import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.assertTiersReached;
import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.achievement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroren.util.TimeSource;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsExchangeDirection;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.HeartsUtils;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.achievements.HeartsAchievementUtil;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Hearts achievements counted at the end of a hand, from the points the local player took:
 * Moon Shooter (moons shot, tiers of the Hearts data), Untouchable (hands without points, tiers)
 * and Ouch (exactly 25 points in a hand).
 */
public class HeartsHandEndAchievementObserversTest {
    /**
     * Thirteen hearts at one point each plus the queen of spades at 13 make 26 points. A single
     * trick of these cards gives its winner every point of the hand.
     */
    private static final String AllHeartsAndTheQueen = "2H 3H 4H 5H 6H 7H 8H 9H TH JH QH KH AH QS";

    private final Player me = new Player();
    private final Player other = new Player();
    private final Player third = new Player();
    private final List<Player> players = Arrays.asList(me, other, third, new Player());
    private final HeartsGame game = new HeartsGame(players, new HeartsGameOptions());

    @Before
    public void setUp() {
        // A fixed clock, so any time the observers read is the same on every run.
        DependencyInjector.registerObject((TimeSource) () -> 1000L, "TimeSource");
        DependencyInjector.registerObject(me, "LocalPlayer");
    }

    @After
    public void tearDown() {
        DependencyInjector.reset();
    }

    @Test
    public void moonShooterCountsTheLocalPlayersMoonShotsUpToEachTier() {
        HeartsMoonShooterAchievementObserver observer = new HeartsMoonShooterAchievementObserver();
        Achievement achievement = achievement("moonshooter", AchievementType.Mastery);

        // The moon shot is won by another player, so nothing is counted for me and the call
        // returns false.
        assertFalse("another player's moon", observer.updateAchievement(achievement, handEnd(trick(other, AllHeartsAndTheQueen))));

        assertTiersReached(observer, achievement, handEnd(trick(me, AllHeartsAndTheQueen)), tiers("moonshooter"));
    }

    @Test
    public void untouchableCountsHandsWithoutPointsUpToEachTier() {
        HeartsUntouchableAchievementObserver observer = new HeartsUntouchableAchievementObserver();
        Achievement achievement = achievement("untouchable", AchievementType.Mastery);

        // me takes 2H, one point, and the other player takes the remaining 25. A single point is
        // enough to make the hand not count.
        assertFalse("a hand with one point", observer.updateAchievement(achievement,
                handEnd(trick(me, "2H 3C 4C 5C"), trick(other, "3H 4H 5H 6H 7H 8H 9H TH JH QH KH AH QS"))));

        // me wins a trick with only clubs, 0 points. The 26 points are split between two other
        // players, so no one takes them all.
        assertTiersReached(observer, achievement, handEnd(trick(me, "2C 3C 4C 5C"), trick(other, "2H 3H 4H 5H 6H 7H 8H 9H TH JH QH KH AH"), trick(third, "QS")), tiers("untouchable"));
    }

    @Test
    public void ouchTakesExactlyTwentyFivePoints() {
        HeartsOuchAchievementObserver observer = new HeartsOuchAchievementObserver();
        Achievement achievement = achievement("ouch", AchievementType.Extra);

        // 4H through AH are 11 hearts, and 11 + 13 for QS = 24, one short of 25.
        assertFalse("24 points", observer.updateAchievement(achievement,
                handEnd(trick(me, "4H 5H 6H 7H 8H 9H TH JH QH KH AH QS"), trick(other, "2H 3H"))));
        // 3H through AH are 12 hearts, and 12 + 13 = 25.
        assertTrue(observer.updateAchievement(achievement,
                handEnd(trick(me, "3H 4H 5H 6H 7H 8H 9H TH JH QH KH AH QS"), trick(other, "2H"))));
        // A single 25-point hand is expected to bring Ouch straight to full progress.
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    private static List<Number> tiers(String id) {
        return (List<Number>) ((Map<String, Object>) HeartsAchievementUtil.getHeartsAchievementData().get(id)).get("tiers");
    }

    private static Trick trick(Player winner, String cards) {
        Trick trick = new Trick();
        // setWinner fixes the winner directly, so the cards do not have to make that player win
        // the trick.
        for (String card : cards.split(" ")) {
            trick.addCard(new Card(card));
        }
        trick.setWinner(winner);
        return trick;
    }

    /** The end of a hand whose tricks (only those that matter here) were won as given. */
    private Notification handEnd(Trick... tricks) {
        // Built with no passing and a fresh deck. Its completed tricks and stage are then
        // overwritten so that it looks like a finished hand.
        HeartsHand hand = new HeartsHand(players, game, HeartsExchangeDirection.None, HeartsUtils.heartsDeck());
        hand.setCompletedTricks(new ArrayList<>(Arrays.asList(tricks)));
        hand.setCurrentStage(HeartsHandGameplayStage.HandOverStage);

        // The game is the sender and the hand is stored under UserInfoHandKey in the user info.
        return new Notification("HandDidEndNotification", game,
                Collections.<String, Object>singletonMap(CardGameNotifications.UserInfoHandKey, hand));
    }
}
