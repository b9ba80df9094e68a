/*
 * Clears a finished trick off the table by sliding each card in the "TrickPlayedCards" group
 * toward the screen edge on the trick winner's side. Each card's roll is straightened and the card
 * is moved to the "OldTrickPlayedCards" group. When the set of slide animations finishes, a
 * callback detaches every old-trick card from the scene graph inside a scene transaction. The
 * Finishable handed back is a separate set that holds only a timed pause, added when the hand is
 * over.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrickController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {
    private static final Logger logger = LoggerFactory.getLogger("TrickController");

    public TrickController() {
        DependencyInjector.registerObject(this, "TrickController");
    }

    public Finishable giveTricksToTrickWinner(Player trickWinner, CardGameHand hand, boolean skipAnimation) {
        // The winner's seat is measured relative to the local player, so the cards head toward
        // where that player sits on this device's screen.
        RelativePlayerPosition relativePlayerPosition = trickWinner.getPositionRelativeToPlayer(localPlayer);
        float cardDeltaX = 0, cardDeltaY = 0;

        // Exactly one axis gets a value of magnitude 5: Right gives x 5 and y 0, and Top gives x 0
        // and y 5. Any position not listed leaves both values at 0.
        switch (relativePlayerPosition) {
            case Bottom:
                cardDeltaY = -5;
                break;
            case Right:
                cardDeltaX = 5;
                break;
            case Top:
                cardDeltaY = 5;
                break;
            case Left:
                cardDeltaX = -5;
                break;
        }

        FinishableSet allAnimationsFinishableSet = new FinishableSet();
        allAnimationsFinishableSet.setName("TrickController.giveTricksToTrickWinner");

        FinishableSet trickHideFinishableSet = new FinishableSet();
        trickHideFinishableSet.setName("TrickController.giveTricksToTrickWinner.trickHideFinishableSet");

        // Start the animations to move all the cards on the table off screen in the direction of the
        // winning player.  Once they are off screen they can be removed completely from the scene graph
        float animationDuration;
        float animationDelay;
        // Skipping still animates, only faster: the total run is 0.125 + 0.05 = 0.175 seconds
        // instead of 0.25 + 0.50 = 0.75 seconds.
        if (skipAnimation) {
            animationDuration = 0.125f;
            animationDelay = 0.05f;
        }
        else {
            animationDuration = 0.25f;
            animationDelay = 0.50f;
        }

        if (hand.handOver()) {
            // The pause lasts duration plus delay, the same span as each card's slide, so at the
            // end of a hand the returned set covers the card movement.
            Finishable pause = AndroidTimedFinishable.withTime(animationDuration + animationDelay);
            allAnimationsFinishableSet.add(pause);
        }

        // Animate all played cards off screen toward the winner and move them from the
        // group "TrickPlayedCards" to "OldTrickPlayedCards"
        for (Object anObject: scene.getSceneObjectGroupByName("TrickPlayedCards")) {
            // The cast assumes every member of the group is a GraphicsCard; any other member would
            // throw ClassCastException.
            GraphicsCard card = (GraphicsCard)anObject;
            SceneNode cardSceneNode = card.getSceneNode();

            List<EndPropertyAnimationDesc> animationSet = Arrays.asList(
                    new EndPropertyAnimationDesc(cardSceneNode, "xPos", cardDeltaX, animationDuration, animationDelay),
                    new EndPropertyAnimationDesc(cardSceneNode, "yPos", cardDeltaY, animationDuration, animationDelay),
                    new EndPropertyAnimationDesc(cardSceneNode, "rollAngle", 0, animationDuration, animationDelay)
            );
            Collection<Animation> animationCollection = scene.submitAnimations(animationSet);
            for (Animation animation: animationCollection) {
                trickHideFinishableSet.add(animation);
            }

            // Regrouping empties "TrickPlayedCards" for the next trick and keeps these cards
            // reachable for hideTrickPlayedCards.
            card.addToGroup("OldTrickPlayedCards");
            card.removeFromGroup("TrickPlayedCards");
        }

        // Removal runs only after every slide animation in this set has finished, so no card
        // leaves the scene graph mid-flight.
        trickHideFinishableSet.afterFinished(new Runnable() {
            @Override
            public void run() {
                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        hideTrickPlayedCards();
                    }
                });
            }
        });

        return allAnimationsFinishableSet;
    }

    /**
     * Detaches each old-trick card's node from its parent and takes the card off that node, so
     * every such node must have a parent.
     */
    private void hideTrickPlayedCards() {
        for (Object anObject: scene.getSceneObjectGroupByName("OldTrickPlayedCards")) {
            GraphicsCard card = (GraphicsCard)anObject;
            SceneNode cardSceneNode = card.getSceneNode();
            SceneNode parent = cardSceneNode.getParent();
            parent.detach(cardSceneNode);
            cardSceneNode.removeSceneObject(card);
        }

        logger.debug("Node count {}", scene.getSceneNodeCount());
    }
}
