/*
 * Puts a dealer-chip model on the table and slides it to the current dealer's seat.
 * initializeSceneGraph loads the model under "pivotNode" into an outer node named "DealerChip",
 * which is pitched 90 degrees, and an inner child that holds the scaled model.
 * moveDealerChipToPositionOfDealer looks that node up by name, so initializeSceneGraph must run
 * first. It picks fixed table coordinates from the dealer's seat relative to localPlayer and
 * animates x and y together. The FinishableSet it returns groups both animations, so callers can
 * wait for the move to complete.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.wavefront.Model;
import com.ixdaria.mobilestorm.util.wavefront.ModelLoader;
import com.galroren.util.Tuple;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DealerChipController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger(DealerChipController.class.getSimpleName());

    private ModelLoader modelLoader;

    public DealerChipController() {
        DependencyInjector.registerObject(this, DealerChipController.class.getSimpleName());
        DependencyInjector.requestInjection(this, ModelLoader.class);
    }

    public void initializeSceneGraph() {
        SceneNode baseNode = this.scene.getSceneNodeByName("pivotNode");

        Model model = this.modelLoader.load("libCardGameUI/models/dealer_chip_triangle_faces.obj");

        // Two nodes keep the pitch and the scale apart, so animating the outer node's position
        // leaves the model's scale untouched.
        SceneNode node = baseNode.createChild();
        SceneNode childNode = node.createChild();

        node.addName("DealerChip");
        node.pitch(90.0f);
        childNode.addSceneObject(model);
        childNode.scale(0.3f, 0.35f, 0.3f);
    }

    public Finishable moveDealerChipToPositionOfDealer(CardGameHand hand) {
        FinishableSet finishables = new FinishableSet();
        finishables.setName("DealerChipController.moveDealerChipToPositionOfDealer");

        Tuple<Float, Float> dealerChipLocation = this.getDealerChipPosition(hand);

        SceneNode node = this.scene.getSceneNodeByName("DealerChip");
        // Only xPos and yPos are animated; the chip keeps whatever z it already had.
        List<EndPropertyAnimationDesc> xAnimationDescriptions = Arrays.asList(new EndPropertyAnimationDesc(node, "xPos", dealerChipLocation.getItem1(), 0.5f, -1.0f), new EndPropertyAnimationDesc(node, "yPos", dealerChipLocation.getItem2(), 0.5f, -1.0f));
        // Each submitted Animation is added to the set, so the set finishes only after both axis
        // animations finish.
        for (Animation animation : this.scene.submitAnimations(xAnimationDescriptions)) {
            finishables.add(animation);
        }

        return finishables;
    }

    private Tuple<Float, Float> getDealerChipPosition(CardGameHand hand) {
        // The seat is relative to the local player; for example, a dealer on the Left gives (-2.9,
        // -1.15).
        RelativePlayerPosition dealerRelativePosition = hand.getDealer().getPositionRelativeToPlayer(this.localPlayer);

        switch (dealerRelativePosition) {
            case Top:
                return new Tuple<Float, Float>(-2.7f, 1.8f);
            case Left:
                return new Tuple<Float,Float>(-2.9f, -1.15f);
            case Right:
                return new Tuple<Float,Float>(3.0f, 1.25f);
            case Bottom:
                return new Tuple<Float,Float>(2.6f, -1.15f);
            // Any value other than the four seats leaves the chip at the origin; a null position
            // throws NullPointerException at the switch.
            default:
                return new Tuple<Float,Float>(0.0f, 0.0f);
        }
    }

    public void setModelLoader(ModelLoader modelLoader) {
        this.modelLoader = modelLoader;
    }
}
