/*
 * Feeds ChampionAchievementObserver game-end notifications built from real HeartsGame objects with
 * forced final scores. After each stage it checks the level, progress, progress text, date earned
 * and stored win count. The fixed TimeSource and the local player are registered before the
 * observer is built. One Achievement object carries the state through all 51 updates: a loss, then
 * 9, 1, 15 and 25 wins.
 */
package com.ixdaria.achievements.observer;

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
import com.galroren.util.TimeSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Champion counts the local player's wins from game-end notifications against the tiers of the
 * shared AchievementData.json (10, 25, 50): Bronze, Silver, then Gold.
 */
public class ChampionAchievementObserverTest {
	/**
	 * Seat 0 and the registered local player, so a game counts as a win when index 0 holds the
	 * lowest score.
	 */
	private final Player me = new Player();
	private final List<Player> players = Arrays.asList(me, new Player(), new Player(), new Player());

	@After
	public void tearDown() {
		DependencyInjector.reset();
	}

	@Test
	public void winsEarnBronzeSilverAndGold() throws Exception {
		// A fixed clock of 1000 ms, so the date earned at Bronze can be checked exactly.
		DependencyInjector.registerObject((TimeSource) () -> 1000L, "TimeSource");
		DependencyInjector.registerObject(me, "LocalPlayer");
		ChampionAchievementObserver observer = new ChampionAchievementObserver();

		Achievement achievement = new Achievement();
		achievement.setKey("champion");
		achievement.setType(AchievementType.Mastery);
		achievement.setLevel(AchievementLevel.Unearned);

		// A loss changes nothing.
		assertFalse(observer.updateAchievement(achievement, gameEnd(100, 20, 40, 60)));

		// Index 0 has 20, the lowest, so this is a win for the local player; the same notification
		// is reused for every win.
		Notification win = gameEnd(20, 60, 70, 100);
		for (int wins = 1; wins <= 9; wins++) {
			assertTrue(observer.updateAchievement(achievement, win));
		}
		assertEquals(AchievementLevel.Unearned, achievement.getLevel());
		// Progress is measured against the next tier: 9 wins out of a first tier of 10 gives 0.9.
		assertEquals(0.9, achievement.getProgress(), 1e-9);
		assertEquals("You need to win 1 more game to earn bronze.", achievement.getProgressText());

		observer.updateAchievement(achievement, win);
		assertEquals(AchievementLevel.Bronze, achievement.getLevel());
		assertEquals(1000L, achievement.getDateEarned().getTime());
		// Once Bronze is earned, the target moves to Silver at 25, and 25 - 10 = 15 more wins.
		assertEquals("You need to win 15 more games to earn silver.", achievement.getProgressText());

		// Wins 11 through 25 are 15 updates, landing exactly on the Silver tier.
		for (int wins = 11; wins <= 25; wins++) {
			observer.updateAchievement(achievement, win);
		}
		assertEquals(AchievementLevel.Silver, achievement.getLevel());

		for (int wins = 26; wins <= 50; wins++) {
			observer.updateAchievement(achievement, win);
		}
		assertEquals(AchievementLevel.Gold, achievement.getLevel());
		assertEquals(1.0, achievement.getProgress(), 0.0);
		assertTrue(achievement.isCompleted());
		// GamesWon is stored as a long, hence 50L.
		assertEquals(50L, achievement.getUserData().get("GamesWon"));
	}

	/** The end of a single-player game with these final scores (the lowest wins). */
	private Notification gameEnd(int... scores) throws Exception {
		// The varargs array is set on the private scores field by reflection, giving the game its
		// final scores without any hands being played.
		HeartsGame game = new HeartsGame(players, new HeartsGameOptions());
		Field scoresField = HeartsGame.class.getDeclaredField("scores");
		scoresField.setAccessible(true);
		scoresField.set(game, scores);

		return new Notification("GameDidEndNotification", game, null);
	}
}
