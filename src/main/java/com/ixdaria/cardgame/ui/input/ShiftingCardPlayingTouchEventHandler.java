/*
 * Turns raw down, move and up touches over the local player's hand into hover highlighting and a
 * swipe-up play gesture. Down and move events hit-test the card under the finger and, while the
 * game awaits the local player, raise it with a yPos animation and lower the card raised before
 * it; the animation handles are kept per card so later steps can stop them. Move events also track
 * the Y component of the pick ray, and a rise of more than 0.17 plays the hovered card from the
 * hand. Releasing the touch clears the swipe flag, and a played-card notification stops any
 * animation still running on that card. Scene changes are made inside
 * startTransaction/commitTransaction pairs, with the commit in a finally block.
 */
package com.ixdaria.cardgame.ui.input;

import android.view.MotionEvent;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.PlayCardAction;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.util.Float3;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.notification.Notification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ShiftingCardPlayingTouchEventHandler<CardGameType extends CardGame<?, ?>> extends CardPlayingTouchEventHandler<CardGameType> {
    private Float3 dragPosition;

    private Card selectedCard;

    /**
     * Running raise and lower animations, keyed by card, so they can be stopped before a
     * conflicting one starts; each path that adds a card to one map first makes sure it is absent
     * from the other.
     */
    private Map<Card, Animation> upAnimationsByCard;
    private Map<Card, Animation> downAnimationsByCard;

    private boolean canPlayCard;

    public ShiftingCardPlayingTouchEventHandler() {
        // The HandController arrives through setHandController; until then handController is null,
        // and the hover animations need its fan radius.
        DependencyInjector.requestInjection(this, "HandController", "handController");

        // A card played through any touch path sends this notification, and handleUICardPlayed
        // then stops that card's leftover animations.
        notificationCenter.addObserver(this, "handleUICardPlayed", "HumanPlayerDidPlayCardFromTouchEvent");

        upAnimationsByCard = new HashMap<>();
        downAnimationsByCard = new HashMap<>();

        canPlayCard = true;

        yLast = 0;
        yStart = 0;

        // Stays false until a hover lands on one of the player's cards, so a rising move with no
        // card under it cannot play anything.
        enableSwipeAndFlick = false;

        // Only these three types are dispatched here; flings, taps and swipes are left to the
        // other handlers.
        handledTouchEventTypes.add(TouchEventType.Down);
        handledTouchEventTypes.add(TouchEventType.Move);
        handledTouchEventTypes.add(TouchEventType.Up);
    }

    /**
     * Every event of a handled type is consumed (true); anything else returns false so it can pass
     * on.
     */
    @Override
    public boolean onTouchEventInternal(TouchEvent touchEvent) {
        if (touchEvent.getType() == TouchEventType.Down) {
            onTouchDown(touchEvent.getMotionEvent1());
            return true;
        } else if (touchEvent.getType() == TouchEventType.Move) {
            onTouchMove(touchEvent.getMotionEvent1());
            return true;
        } else if (touchEvent.getType() == TouchEventType.Up) {
            onTouchUp(touchEvent.getMotionEvent1());
            return true;
        }
        return false;
    }

    private void onTouchDown(MotionEvent motionEvent) {
        animateCardHovers(motionEvent);
    }

    /**
     * Zero means no sample yet: yLast is the ray direction Y of the previous move, and yStart is
     * where the current rising run began.
     */
    private float yLast;
    private float yStart;

    private void onTouchMove(MotionEvent motionEvent) {
        Ray worldRay = mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());

        animateCardHovers(motionEvent);

        // The first move after a reset only records yLast below, so a rise is measured from the
        // second sample onward.
        if (yLast == 0) {
        } else if (yLast < worldRay.getDirectionY()) {
            // Our gesture is rising.
            if (yStart == 0) {
                yStart = worldRay.getDirectionY();
            }

            // Example: a run that starts at yStart 0.40 triggers once a move reaches 0.58, since
            // 0.18 > 0.17, while 0.55 (0.15) keeps tracking.
            if (worldRay.getDirectionY() - yStart > 0.17f) {
                // reset our initial start point.  This is restarting a swipe or fling
                if (enableSwipeAndFlick) {
                    finishUpDownAnimationsForCard(selectedCard);

                    // An empty playable list is taken as no restriction, so any selected card may
                    // be played then.
                    if (localPlayer.getPlayableCards().size() == 0 || localPlayer.getPlayableCards().contains(selectedCard)) {
                        handlePlayOfCard(game, selectedCard, CardPlayType.FromHand);
                    }
                }

                // Resetting both values makes the next gesture start a fresh run instead of
                // playing the same card again on the following move.
                yStart = 0;
                yLast = 0;
            }


        } else {
            // A falling or level sample ends the run; the direction Y is then saved as the new
            // starting yLast.
            yLast = 0;
            yStart = 0;
        }

        yLast = worldRay.getDirectionY();
    }

    public void handleUICardPlayed(Notification notification) {
        finishUpDownAnimationsForCard((Card)notification.getObject());
    }

    private void finishUpDownAnimationsForCard(Card card) {
        // Both stops and both map removals go into one scene transaction, and the finally block
        // commits it even if stopping fails.
        scene.startTransaction();
        try {
            if (upAnimationsByCard.containsKey(card)) {
                Animation upAnimation = upAnimationsByCard.get(card);
                scene.stopAnimations(Arrays.asList(upAnimation));
                upAnimationsByCard.remove(card);
            }
            if (downAnimationsByCard.containsKey(card)) {
                Animation downAnimation = downAnimationsByCard.get(card);
                scene.stopAnimations(Arrays.asList(downAnimation));
                downAnimationsByCard.remove(card);
            }
        } finally {
            scene.commitTransaction();
        }
    }

    private boolean enableSwipeAndFlick;

    private void onTouchUp(MotionEvent motionEvent) {
        Ray worldRay = mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());

        // Only the first object along the ray counts, so a card hidden behind another object is
        // not selected.
        SceneObjectHit sceneObjectHit = scene.getFirstHitSceneObject(worldRay);

        // 1. Check if we hit a card.
        if (sceneObjectHit != null && sceneObjectHit.getSceneObject() instanceof GraphicsCard) {
            final GraphicsCard selectedGraphicsCard = (GraphicsCard)sceneObjectHit.getSceneObject();

            // 2. Is the card one of ours?
            if (selectedGraphicsCard.getGroupNames().contains("PlayerCards") && !selectedGraphicsCard.getGroupNames().contains("TemporaryIgnore")) {
                // The old value is kept so the check below can tell whether the release landed on
                // the card that was already selected.
                Card oldSelectedCard = selectedCard;
                selectedCard = ((GraphicsCard)sceneObjectHit.getSceneObject()).getCard();

                // 3. Released on the card that was already selected: lower it again.
                // If we have no animation for this card, it means we haven't hovered over it.
                if (oldSelectedCard != null && oldSelectedCard.equals(selectedCard) && !upAnimationsByCard.containsKey(selectedCard)) {
                    // Lowers the card to the fan radius; unlike the hover path in selectCard, this
                    // down animation is submitted with 0.0f as its last argument.
                    scene.runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            SceneNode node = selectedGraphicsCard.getSceneNode();
                            Animation downAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(node, "yPos", handController.getCardFanRadius(), 0.3f, 0.0f));
                            downAnimationsByCard.put(selectedCard, downAnimation);
                        }
                    });
                }
            }
        }

        // Each release disarms the swipe, so the next gesture must hover over a card again before
        // a rise can play it.
        enableSwipeAndFlick = false;
    }

    private void onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        if (velocityY > 5.0) {
            playCardToTrick(motionEvent2);
        }
    }

    private void onDoubleTap(MotionEvent motionEvent) {
        playCardToTrick(motionEvent);
    }

    private void animateCardHovers(MotionEvent motionEvent) {
        // Hovering does nothing unless the game is waiting for the local player, so the hand
        // cannot be raised out of turn.
        if (awaitingActionFromLocalPlayer(game)) {
            // If the user hovers over a card, we need to raise that card to indicate it's selected.  If another card is already
            // raised, we need to restore it to it's original position.

            scene.startTransaction();
            try {
                // Cards in TemporaryIgnore are skipped even when they are in PlayerCards.
                GraphicsCard hitCard = graphicsCardFromMotionEvent(motionEvent);
                if (hitCard != null && hitCard.getGroupNames().contains("PlayerCards") && !hitCard.getGroupNames().contains("TemporaryIgnore")) {
                    enableSwipeAndFlick = true; // since we hovered over a card, we enable swipe and flick
                    selectCard(hitCard.getCard());
                }
            } finally {
                scene.commitTransaction();
            }
        }
    }

    private void selectCard(Card newSelectedCard) {
        Card oldSelectedCard = selectedCard;
        final GraphicsCard oldSelectedGraphicsCard = getHumanGraphicsCard(oldSelectedCard);

        selectedCard = newSelectedCard;
        GraphicsCard newSelectedGraphicsCard = getHumanGraphicsCard(newSelectedCard);

        // Hovering over the already selected card again starts no new animations, so repeated move
        // events leave the raised card alone.
        if (!newSelectedCard.equals(oldSelectedCard)) {
            // If one card was hovered already, lower it.
            if (upAnimationsByCard.containsKey(oldSelectedCard)) {
                Animation upAnimation = upAnimationsByCard.get(oldSelectedCard);
                scene.stopAnimations(Arrays.asList(upAnimation));
                upAnimationsByCard.remove(oldSelectedCard);

                // The old card may already have left the PlayerCards group, for example after
                // being played; then only its up animation is stopped.
                if (oldSelectedGraphicsCard != null) {
                    final GraphicsCard previouslySelectedGraphicsCard = oldSelectedGraphicsCard;
                    Animation downAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(oldSelectedGraphicsCard.getSceneNode(), "yPos", handController.getCardFanRadius(), 0.3f, -1.0f));
                    downAnimationsByCard.put(oldSelectedCard, downAnimation);

                    // After the 0.3 delay the raised flag is cleared only if the card has not been
                    // hovered again in the meantime, because re-hovering puts it back into
                    // upAnimationsByCard.
                    AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (!upAnimationsByCard.containsKey(previouslySelectedGraphicsCard.getCard())) {
                                previouslySelectedGraphicsCard.setRaised(false);
                            }
                        }
                    }, 0.3f);
                }
            }

            // Stop any down animation of the newly selected card so it doesn't interfere with the up animation
            if (downAnimationsByCard.containsKey(selectedCard)) {
                Animation downAnimation = downAnimationsByCard.get(selectedCard);
                scene.stopAnimations(Arrays.asList(downAnimation));
                downAnimationsByCard.remove(selectedCard);
            }

            // Raises the card to 0.3 above the fan radius, the same height the lower animation
            // goes back down from.
            Animation upAnimation = scene.submitAnimation(new EndPropertyAnimationDesc(newSelectedGraphicsCard.getSceneNode(), "yPos", handController.getCardFanRadius() + 0.3f, 0.1f, -1.0f));
            upAnimationsByCard.put(selectedCard, upAnimation);
            newSelectedGraphicsCard.setRaised(true);
        }
    }

    private GraphicsCard getHumanGraphicsCard(Card card) {
        // A linear scan of the PlayerCards group that casts every member to GraphicsCard; it
        // returns null when no card matches, such as a null card or one already removed from the
        // group.
        for (SceneObject node : scene.getSceneObjectGroupByName("PlayerCards")) {
            GraphicsCard playerCard = (GraphicsCard) node;
            if (playerCard.getCard().equals(card)) {
                return playerCard;
            }
        }

        return null;
    }

    private void playCardToTrick(MotionEvent motionEvent) {
        Ray worldRay = mainViewport.rayFromPoint(motionEvent.getX(), motionEvent.getY());

        SceneObjectHit sceneObjectHit = scene.getFirstHitSceneObject(worldRay);

        if (sceneObjectHit != null && sceneObjectHit.getSceneObject() instanceof GraphicsCard) {
            GraphicsCard selectionCandidate = (GraphicsCard)sceneObjectHit.getSceneObject();

            if (selectionCandidate.getCard().equals(selectedCard)) {
                // The card we hit was the selected card.
                playSelectedCardToTrick();
            }
        }
    }

    private void playSelectedCardToTrick() {
        scene.startTransaction();
        try {
            // The group and playable-list checks below stop a card from being played twice,
            // because a played card is taken out of PlayerCards and the playable list is cleared.
            GraphicsCard cardNode = getHumanGraphicsCard(selectedCard);

            // Check if card has been played before.
            if (cardNode.getGroupNames().contains("PlayerCards") && localPlayer.getPlayableCards().contains(selectedCard)) {
                // 1. Remove from the local player's hand
                cardNode.removeFromGroup("PlayerCards");
                // The card is removed from the group on both the scene object and its scene node,
                // so later lookups and hit tests by group skip it.
                cardNode.getSceneNode().removeFromGroup("PlayerCards");

                // 2. Stop current animation.
                if (upAnimationsByCard.containsKey(selectedCard)) {
                    Animation upAnimation = upAnimationsByCard.get(selectedCard);
                    scene.stopAnimations(Arrays.asList(upAnimation));
                    upAnimationsByCard.remove(selectedCard);
                }

                if (downAnimationsByCard.containsKey(selectedCard)) {
                    Animation downAnimation = downAnimationsByCard.get(selectedCard);
                    scene.stopAnimations(Arrays.asList(downAnimation));
                    downAnimationsByCard.remove(selectedCard);
                }

                // 3. We know this is a valid card play, so clear list of playable cards.
                localPlayer.getPlayableCards().clear();

                // 4. Notify game we played the card.
                game.playAction(new PlayCardAction(selectedCard));
            }
        } finally {
            scene.commitTransaction();
        }
    }

    // Dependencies

    private HandController<CardGameType> handController;
    /**
     * Injection target for the request in the constructor; the other setters below fill the shared
     * base-class fields in the same way.
     */
    public void setHandController(HandController<CardGameType> handController) {
        this.handController = handController;
    }

    @Override
    public void setGame(CardGameType game) {
        this.game = game;
    }

    @Override
    public void setScene(Scene scene) {
        this.scene = scene;
    }

    @Override
    public void setMainViewport(Viewport mainViewport) {
        this.mainViewport = mainViewport;
    }

    @Override
    public void setLocalPlayer(CardGameUIHumanPlayer localPlayer) {
        this.localPlayer = localPlayer;
    }
}
