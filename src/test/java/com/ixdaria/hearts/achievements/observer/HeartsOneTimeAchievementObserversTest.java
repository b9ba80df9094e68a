/*
 * Drives each one-time Hearts achievement observer with hand-built notifications and checks which
 * event makes updateAchievement return true and sets the progress to 1.0. The helpers build
 * "PlayerDidTakeActionNotification", "TrickDidEndNotification" and "GameDidEndNotification"
 * notifications whose userInfo maps are keyed by CardGameNotifications constants, and they set the
 * private heartsOpen and scores fields by reflection. The local player is registered under
 * "LocalPlayer" before each test and the injector is reset after it, so each test starts with only
 * that registration. The Heartbreaker test sends its notifications in order to one observer
 * instance, so the order of its calls is part of what it checks.
 */
package com.ixdaria.hearts.achievements.observer;

import static com.ixdaria.achievements.observer.AchievementObserverTestSupport.achievement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.Trick;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.cardgame.hearts.HeartsHand;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Hearts achievements that one event completes: Heartbreaker (the local player plays the
 * first heart of a hand), Ace Hater (three Aces passed), Chase the Lady (a trick with the Queen of
 * Spades won), Jacked (a trick with the Jack of Diamonds won, with that rule on) and Perfection (a
 * game won with no points).
 */
public class HeartsOneTimeAchievementObserversTest {
    private final Player me = new Player();
    private final Player other = new Player();
    /**
     * Four players, as a Hearts game is built with here; gameEnd gives scores in this list's
     * order, so the first score is me's and the second is other's.
     */
    private final List<Player> players = Arrays.asList(me, other, new Player(), new Player());

    @Before
    public void setUp() {
        // Registered again for every test because tearDown clears the injector; without it the
        // observers would have no local player to compare against.
        DependencyInjector.registerObject(me, "LocalPlayer");
    }

    @After
    public void tearDown() {
        // Clears every registration so the local player of one test never reaches the next.
        DependencyInjector.reset();
    }

    @Test
    public void heartbreakerTakesOnlyTheFirstHeartOfAHand() throws Exception {
        HeartsHeartbreakerAchievementObserver observer = new HeartsHeartbreakerAchievementObserver();
        Achievement achievement = achievement("heartbreaker", AchievementType.Extra);
        // closed is a hand whose hearts are not yet broken, open one where they are; the same two
        // hands are reused for several notifications.
        HeartsHand closed = hand(false);
        HeartsHand open = hand(true);

        // A club is not a heart, so nothing is earned even though hearts are still closed.
        assertFalse("a club", observer.updateAchievement(achievement, action(me, new PlayCardAction(new Card("2C")), closed)));
        // Another player breaks hearts; a heart played after that doesn't count.
        observer.updateAchievement(achievement, action(other, new PlayCardAction(new Card("5H")), open));
        // The hand is already open from the other player's heart, so me playing a heart now is not
        // the first heart and returns false.
        assertFalse(observer.updateAchievement(achievement, action(me, new PlayCardAction(new Card("9H")), open)));

        // A hand start with no sender and no userInfo begins a new hand; after it the same heart
        // from me into a closed hand is the first heart and completes the achievement.
        observer.updateAchievement(achievement, new Notification("HandDidStartNotification", null, null));
        assertTrue(observer.updateAchievement(achievement, action(me, new PlayCardAction(new Card("9H")), closed)));
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    @Test
    public void aceHaterTakesThreeAcesPassed() throws Exception {
        HeartsAceHaterAchievementObserver observer = new HeartsAceHaterAchievementObserver();
        Achievement achievement = achievement("acehater", AchievementType.Extra);

        // Only two of the three passed cards are Aces, so the pass falls short of three.
        assertFalse("two Aces", observer.updateAchievement(achievement, action(me, pass("AS AH KD"), hand(false))));
        // Three Aces, but passed by another player rather than the local one.
        assertFalse("another player's", observer.updateAchievement(achievement, action(other, pass("AS AH AD"), hand(false))));
        assertTrue(observer.updateAchievement(achievement, action(me, pass("AS AH AD"), hand(false))));
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    @Test
    public void chaseTheLadyTakesATrickWonWithTheQueenOfSpades() {
        HeartsChaseTheLadyAchievementObserver observer = new HeartsChaseTheLadyAchievementObserver();
        Achievement achievement = achievement("chasethelady", AchievementType.Extra);

        // The Queen of Spades is in the trick, but the trick goes to another player.
        assertFalse("won by another", observer.updateAchievement(achievement, trickEnd(new HeartsGameOptions(), other, "2S QS KS 3S")));
        // The local player wins, but the trick holds the Jack of Spades instead of the Queen.
        assertFalse("no Queen", observer.updateAchievement(achievement, trickEnd(new HeartsGameOptions(), me, "2S JS KS 3S")));
        assertTrue(observer.updateAchievement(achievement, trickEnd(new HeartsGameOptions(), me, "2S QS KS 3S")));
    }

    @Test
    public void jackedTakesATrickWonWithTheJackOfDiamondsOnlyWithThatRule() {
        HeartsJackedAchievementObserver observer = new HeartsJackedAchievementObserver();
        Achievement achievement = achievement("jacked", AchievementType.Extra);
        HeartsGameOptions withoutJack = new HeartsGameOptions();
        // The same trick is checked under both settings, so only the Jack of Diamonds rule differs
        // between the first and last cases.
        withoutJack.setJackOfDiamonds(false);
        HeartsGameOptions withJack = new HeartsGameOptions();
        withJack.setJackOfDiamonds(true);

        // The local player wins the Jack of Diamonds, yet with the rule off nothing is earned.
        assertFalse("rule off", observer.updateAchievement(achievement, trickEnd(withoutJack, me, "2D JD KD 3D")));
        assertFalse("won by another", observer.updateAchievement(achievement, trickEnd(withJack, other, "2D JD KD 3D")));
        assertTrue(observer.updateAchievement(achievement, trickEnd(withJack, me, "2D JD KD 3D")));
    }

    @Test
    public void perfectionTakesAGameWonWithNoPoints() throws Exception {
        HeartsPerfectionAchievementObserver observer = new HeartsPerfectionAchievementObserver();
        Achievement achievement = achievement("perfection", AchievementType.Extra);

        // me has the lowest score, 5, so wins, but with points.
        assertFalse("won with points", observer.updateAchievement(achievement, gameEnd(5, 40, 60, 103)));
        // me has 0 points, but -10 is lower, so another player wins.
        assertFalse("lost with no points", observer.updateAchievement(achievement, gameEnd(0, -10, 60, 103)));
        // 0 points and the lowest score: a win with no points.
        assertTrue(observer.updateAchievement(achievement, gameEnd(0, 40, 60, 103)));
        assertEquals(1.0, achievement.getProgress(), 0.0);
    }

    /** A hand in play, with hearts broken or not. */
    private HeartsHand hand(boolean heartsOpen) throws Exception {
        HeartsHand hand = new HeartsHand();
        // Set by reflection on the private field; the name must match a field declared in
        // HeartsHand itself, or getDeclaredField throws NoSuchFieldException and the test errors.
        Field heartsOpenField = HeartsHand.class.getDeclaredField("heartsOpen");
        heartsOpenField.setAccessible(true);
        heartsOpenField.setBoolean(hand, heartsOpen);
        return hand;
    }

    private static HeartsExchangeAction pass(String cards) {
        // Cards are separated by single spaces; only the first three tokens are used, and fewer
        // than three throws ArrayIndexOutOfBoundsException.
        String[] card = cards.split(" ");
        HeartsExchangeAction exchange = new HeartsExchangeAction();
        exchange.setC1(new Card(card[0]));
        exchange.setC2(new Card(card[1]));
        exchange.setC3(new Card(card[2]));
        return exchange;
    }

    private static Notification action(Player player, Action action, HeartsHand hand) {
        // The acting player, the action and the hand go in together, as one player action.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoPlayerKey, player);
        userInfo.put(CardGameNotifications.UserInfoPlayerActionKey, action);
        userInfo.put(CardGameNotifications.UserInfoHandKey, hand);
        // No sender: the hand travels only in the userInfo.
        return new Notification("PlayerDidTakeActionNotification", null, userInfo);
    }

    private Notification trickEnd(HeartsGameOptions options, Player winner, String cards) {
        // Cards are added in the order given; the winner is stored on the trick and also under the
        // trick-winner key.
        Trick trick = new Trick();
        for (String card : cards.split(" ")) {
            trick.addCard(new Card(card));
        }
        trick.setWinner(winner);

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put(CardGameNotifications.UserInfoTrickWinnerKey, winner);
        userInfo.put(CardGameNotifications.UserInfoTrickKey, trick);
        // The sender is a fresh game built with the given options, so the Jack of Diamonds setting
        // arrives with the notification.
        return new Notification("TrickDidEndNotification", new HeartsGame(players, options), userInfo);
    }

    /** The end of a game with these final scores (the lowest wins). */
    private Notification gameEnd(int... scores) throws Exception {
        HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
        // Replaces the whole scores array by reflection; the varargs arrive as an int[], one score
        // per player in the players list's order.
        Field scoresField = HeartsGame.class.getDeclaredField("scores");
        scoresField.setAccessible(true);
        scoresField.set(game, scores);

        // No userInfo: the end of a game carries only the game as its sender.
        return new Notification("GameDidEndNotification", game, null);
    }
}
