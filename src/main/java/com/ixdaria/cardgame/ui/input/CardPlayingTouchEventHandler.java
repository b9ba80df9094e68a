/*
 * Shared base for touch handlers that turn gestures on rendered cards into card plays.
 * onTouchEvent filters events by game state and by the event types the subclass chose, then hands
 * them to onTouchEventInternal. Subclasses find the touched card with graphicsCardFromMotionEvent
 * and report plays through handlePlayOfCard. handlePlayOfCard forwards to the injected
 * CardPlayingHelper and posts a notification when a play succeeds. Collaborators are requested by
 * dependency injection in the constructor.
 */
package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.NotificationCenter;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CardPlayingTouchEventHandler<CardGameType extends CardGame<?,?>> implements TouchEventHandler {

	private static final Logger logger = LoggerFactory.getLogger("CardPlayingTouchEventHandler");
	
	/**
	 * Event types a subclass accepts; if the set is left empty, every type passes the filter in
	 * onTouchEvent.
	 */
	protected Set<TouchEventType> handledTouchEventTypes;
	protected NotificationCenter notificationCenter;
	protected CardGameType game;
	protected Scene scene;
	protected CardGameUIHumanPlayer<CardGameType> localPlayer;
	protected Viewport mainViewport;
	protected CardPlayingHelper<CardGameType> cardPlayingHelper;
	
	/**
	 * Requests each collaborator by key and field name. Subclass constructors use
	 * notificationCenter right after this returns, so it must already be set by then.
	 */
	public CardPlayingTouchEventHandler() {
		
		DependencyInjector.requestInjection(this, "CardPlayingHelper", "cardPlayingHelper");
		DependencyInjector.requestInjection(this, "Game", "game");
		DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
		DependencyInjector.requestInjection(this, "MainViewport", "mainViewport");
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, Scene.class);
		
		this.handledTouchEventTypes = new HashSet<>();
	}
	
	@Override
	public boolean onTouchEvent(final TouchEvent touchEvent) {
		// Nothing is handled while the game is not waiting on the local player, whatever the event
		// type.
		if (!cardPlayingHelper.awaitingActionFromLocalPlayer(game)) {
			return false;
		}
		
		// An empty set accepts all types. Otherwise the type must be in the set, so a handler
		// registered for Down, Move and Up rejects a DoubleTap.
		if (this.handledTouchEventTypes.size() > 0 && !this.handledTouchEventTypes.contains(touchEvent.getType())) {
			return false;
		}
		
		return onTouchEventInternal(touchEvent);
	}
	
	protected abstract boolean onTouchEventInternal(final TouchEvent touchEvent);
	
	protected boolean handlePlayOfCard(final CardGameType game, final Card card, final CardPlayType cardPlayType) {
		logger.debug("Handle play of card: {} ({})", card, this.getClass().getSimpleName());
		
		final boolean didPlayCard = cardPlayingHelper.handlePlayOfCard(game, card, cardPlayType);
		if (didPlayCard) {
			// Posted only on success. The drag and primary handlers observe it to cancel drags and
			// to stop further plays in the gesture.
			notificationCenter.postNotification("HumanPlayerDidPlayCardFromTouchEvent", card, null);
		}
		
		return didPlayCard;
	}
	
	protected boolean awaitingActionFromLocalPlayer(final CardGameType game) {
		return cardPlayingHelper.awaitingActionFromLocalPlayer(game);
	}
	
	/**
	 * Casts a ray through the touch point and returns the first object hit only if it is a card. A
	 * card hidden behind another object gives null.
	 */
	protected GraphicsCard graphicsCardFromMotionEvent(final MotionEvent event) {
		final Ray ray = this.mainViewport.rayFromPoint(event.getX(), event.getY());
		final SceneObjectHit soh = this.scene.getFirstHitSceneObject(ray);
		
		if (soh != null && soh.getSceneObject() instanceof GraphicsCard) {
			return (GraphicsCard)soh.getSceneObject();
		}
		
		return null;
	}

	public void setNotificationCenter(final NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}

	public void setGame(final CardGameType game) {
		this.game = game;
	}

	public void setScene(final Scene scene) {
		this.scene = scene;
	}

	public void setMainViewport(final Viewport mainViewport) {
		this.mainViewport = mainViewport;
	}
	
	public void setCardPlayingHelper(final CardPlayingHelper<CardGameType> cardPlayingHelper) {
		this.cardPlayingHelper = cardPlayingHelper;
	}
	
	public void setLocalPlayer(CardGameUIHumanPlayer<CardGameType> localPlayer) {
		this.localPlayer = localPlayer;
	}
}
