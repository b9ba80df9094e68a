/*
 * Lets the local player drag a playable card upward to play it. A Down on a playable card names it
 * DraggingCard, records the grab point and attaches a selection plane to its node. Each Move
 * hit-tests only that plane and moves the node, and crossing the height threshold plays the card.
 * An Up or a play notification cancels the drag and animates the card back. The return animations
 * are kept so they can be stopped if that card is played.
 */
package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.sceneobjects.Plane;
import com.ixdaria.mobilestorm.util.Float3;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.Notification;
import com.galroren.util.Predicate;

import java.util.Arrays;
import java.util.List;

public class DraggingCardPlayingTouchEventHandler<CardGameType extends CardGame<?,?>> extends CardPlayingTouchEventHandler<CardGameType> {

	/**
	 * Non-null only while a drag is in progress; cancelDrag and the play threshold both test it
	 * and clear it.
	 */
	private Plane selectionPlane;
	/**
	 * World point where the card was first hit; move offsets are measured from it.
	 */
	private Float3 dragPosition;
	
	/**
	 * Card currently animating back, with its animations, kept so handleUICardPlayed can stop
	 * them.
	 */
	private Card returnCard;
	private List<Animation> returnAnimations;
	
	private boolean legalPlayInitiated = false;
	
	public DraggingCardPlayingTouchEventHandler() {
		super();
		
		this.notificationCenter.addObserver(this, "handleUICardPlayed", "HumanPlayerDidPlayCardFromTouchEvent");
		
		this.handledTouchEventTypes.add(TouchEventType.Down);
		this.handledTouchEventTypes.add(TouchEventType.Move);
		this.handledTouchEventTypes.add(TouchEventType.Up);
	}
	
	@Override
	public boolean onTouchEventInternal(final TouchEvent touchEvent) {
		if (touchEvent.getType() == TouchEventType.Down) {
			touchesBegan(touchEvent.getMotionEvent1());
			return true;
		} else if (touchEvent.getType() == TouchEventType.Move) {
			touchesMoved(touchEvent.getMotionEvent1());
			return true;
		} else if (touchEvent.getType() == TouchEventType.Up) {
			touchesEnded(touchEvent.getMotionEvent1());
			return true;
		} else {
			return false;
		}
	}

	private void touchesBegan(final MotionEvent motionEvent) {
		final Ray ray = this.mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());
		
		// Scene changes happen inside a transaction, which finally commits even if the hit test
		// throws.
		this.scene.startTransaction();
		
		try {
			final SceneObjectHit soh = this.scene.getFirstHitSceneObject(ray);
			
			if (soh != null && soh.getSceneObject() instanceof GraphicsCard) {
				final GraphicsCard gcard = (GraphicsCard)soh.getSceneObject();
				final SceneNode sn = gcard.getSceneNode();
				
				// Only cards in the player's playable list start a drag. Any other card clears the
				// flag, so later moves are ignored.
				if (this.localPlayer.getPlayableCards().contains(gcard.getCard())) {
					this.legalPlayInitiated = true;
					
					gcard.addName("DraggingCard");
					
					dragPosition = new Float3();
					dragPosition.setX(soh.getX());
					dragPosition.setY(soh.getY());
					dragPosition.setZ(soh.getZ());
					
					selectionPlane = new Plane();
					sn.addSceneObject(selectionPlane);
				} else {
					legalPlayInitiated = false;
				}
			}
		} finally {
			this.scene.commitTransaction();
		}
	}
	
	private void touchesMoved(final MotionEvent motionEvent) {
		if (!legalPlayInitiated) {
			return;
		}
		
		if (selectionPlane != null) {
			final Ray ray = this.mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());
			
			this.scene.startTransaction();
			
			try {
				// The predicate limits the hit test to the selection plane, so other scene objects
				// under the finger cannot block the drag.
				final SceneObjectHit soh = this.scene.getFirstHitSceneObject(ray, new Predicate<SceneObject>() {

					@Override
					public boolean apply(final SceneObject o) {
						return o == selectionPlane;
					}
				});
				
				if (soh != null) {
					final SceneNode sn = soh.getSceneObject().getSceneNode();
					sn.translate(soh.getX() - dragPosition.getX(), soh.getY() - dragPosition.getY(), soh.getZ() - dragPosition.getZ());
					
					// cancelDrag returns cards to yPos 7.0, so moving the card to 7.3 or higher
					// triggers the play as a FromHand move.
					if (sn.getyPos() >= 7.3) {
						// The plane and the name are cleared before the play, so a cancelDrag
						// triggered by the play notification finds nothing to animate back.
						selectionPlane.getSceneNode().removeSceneObject(selectionPlane);
						selectionPlane = null;
						
						final GraphicsCard gcard = (GraphicsCard)this.scene.getSceneObjectByName("DraggingCard");
						
						if (localPlayer.getPlayableCards().contains(gcard.getCard())) {
							gcard.removeName("DraggingCard");
							handlePlayOfCard(game, gcard.getCard(), CardPlayType.FromHand);
						} else {
							throw new RuntimeException("Tried to drag illegal card!");
						}
					}
				}
			} finally {
				this.scene.commitTransaction();
			}
		}
	}
	
	private void touchesEnded(final MotionEvent motionEvent) {
		cancelDrag();
	}

	public void handleUICardPlayed(final Notification notification) {
		final Card card = (Card)notification.getObject();
		cancelDrag();
		
		// Stops the return animation only when the played card is the one being animated back.
		if (card.equals(this.returnCard)) {
			this.scene.startTransaction();
			try {
				this.scene.stopAnimations(this.returnAnimations);
				this.returnCard = null;
				this.returnAnimations = null;
			} finally {
				this.scene.commitTransaction();
			}
		}
	}
	
	private void cancelDrag() {
		if (selectionPlane != null) {
			this.scene.startTransaction();
			
			try {
				selectionPlane.getSceneNode().removeSceneObject(selectionPlane);
				selectionPlane = null;
				
				final GraphicsCard gcard = (GraphicsCard)this.scene.getSceneObjectByName("DraggingCard");

				if (gcard != null) {
					final SceneNode sn = gcard.getSceneNode();
					gcard.removeName("DraggingCard");
					
					// Animates the node's xPos to 0.0 and yPos to 7.0; the animations returned are
					// stored for handleUICardPlayed.
					final List<EndPropertyAnimationDesc> animDescs = Arrays.asList(
							new EndPropertyAnimationDesc[] { 
									new EndPropertyAnimationDesc(sn, "xPos", 0.0f, 0.25f, 0.0f), 
									new EndPropertyAnimationDesc(sn, "yPos", 7.0f, 0.25f, 0.0f) 
							});
					
					this.returnCard = gcard.getCard();
					this.returnAnimations = this.scene.submitAnimations(animDescs);
				}
			} finally {
				this.scene.commitTransaction();
			}
		}
		
		// Reset on every call, including when no drag was active.
		legalPlayInitiated = false;
	}
}
