/*
 * Checks the Smackdown observer at the end of a game: the local player wins with 10 points, and
 * the achievement comes only when the closest opponent trails by 25 (35 - 10), not by 24 (34 -
 * 10). The gameEnd helper puts final scores into a fresh HeartsGame's private scores array by
 * reflection, in the order of the players list, so the first score is the local player's.
 */
package com.ixdaria.hearts.achievements.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsGameOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Smackdown is earned by a win whose margin over every other player reaches the "value" of the
 * Hearts achievement data (25).
 */
public class HeartsSmackdownAchievementObserverTest {
	private final Player me = new Player();
	private final List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());

	@After
	public void tearDown() {
		DependencyInjector.reset();
	}

	@Test
	public void aWinByTheDataMarginEarnsIt() throws Exception {
		// Registered inside the test, since this class has no setup method; tearDown clears it
		// again.
		DependencyInjector.registerObject(me, "LocalPlayer");
		HeartsSmackdownAchievementObserver observer = new HeartsSmackdownAchievementObserver();

		Achievement achievement = new Achievement();
		achievement.setKey("smackdown");
		achievement.setType(AchievementType.Extra);
		// Starts unearned, so a later progress of 1.0 can only come from the winning call.
		achievement.setLevel(AchievementLevel.Unearned);

		// Closest opponent 24 points behind.
		assertFalse(observer.updateAchievement(achievement, gameEnd(10, 34, 60, 100)));
		// A near miss leaves the progress at zero rather than partway.
		assertEquals(0.0, achievement.getProgress(), 0.0);

		assertTrue(observer.updateAchievement(achievement, gameEnd(10, 35, 60, 100)));
		assertEquals(1.0, achievement.getProgress(), 0.0);
	}

	/** The end of a game with these final scores (the lowest wins). */
	private Notification gameEnd(int... scores) throws Exception {
		HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
		Field scoresField = HeartsGame.class.getDeclaredField("scores");
		scoresField.setAccessible(true);
		scoresField.set(game, scores);

		return new Notification("GameDidEndNotification", game, null);
	}
}
