package com.ixdaria.achievements.observer;

import com.ixdaria.cardgame.Player;
import com.ixdaria.dependencies.DependencyInjector;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Base of the achievement observers: the local player, injected as "LocalPlayer", and a formatter
 * for the counts in progress texts.
 */
public abstract class BaseAchievementObserver implements AchievementObserver {
	
	protected Player localPlayer;
	
	/**
	 * Locale.US grouping, so 1500 shows as "1,500" on every device.
	 */
	protected NumberFormat decimalFormatter;
	
	public BaseAchievementObserver() {
		DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
		
		decimalFormatter = NumberFormat.getNumberInstance(Locale.US);
	}
	
	public void setLocalPlayer(Player localPlayer) {
		this.localPlayer = localPlayer;
	}
}
