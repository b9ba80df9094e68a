/*
 * Base for game-specific deck controllers. Subclasses implement dealing and restoring a saved
 * game, while this class holds the shared sounds and card-back texture plus seat-based geometry.
 * createCardNode turns a card over under "HandBase", stacks it by its index, and then shifts it to
 * the edge of the seat that holds it. The trick helpers map a seat to a unit offset and a roll
 * angle for a played card.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.util.Texture;

public abstract class DeckController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {
	/**
	 * Loaded on the first createCardNode call and reused for every later card.
	 */
	protected Texture cardBackTexture;
    protected Sound shuffleSound;
    protected Sound playCardSound;

	public DeckController() {
        DependencyInjector.registerObject(this, DeckController.class.getSimpleName());
        this.shuffleSound = new Sound(R.raw.shuffle);
        this.playCardSound = new Sound(R.raw.play_card);
	}

	public abstract void continueSavedGame(CardGameType game);

	public abstract Finishable dealCards(CardGameType game);

    /**
     * Left gives -1, Right gives 1, and Top or Bottom give 0; any other value falls through to 0,
     * and a null value throws NullPointerException at the switch.
     */
    protected float trickCardXPos(RelativePlayerPosition relativeCardPos) {
        switch (relativeCardPos) {
            case Top:
            case Bottom:
                return 0.0f;
            case Left:
                return -1.0f;
            case Right:
                return 1.0f;
        }

        return 0;
    }

    protected float trickCardYPos(RelativePlayerPosition relativeCardPos) {
        switch (relativeCardPos) {
            case Top:
                return 1.0f;
            case Bottom:
                return -1.0f;
            case Left:
            case Right:
                return 0.0f;
        }

        return 0;
    }

    /**
     * Top gives 360 rather than 0, which is the same final orientation expressed as a different
     * angle.
     */
    protected float trickCardRollAngle(RelativePlayerPosition relativeCardPos) {
        switch (relativeCardPos) {
            case Top:
                return 360.0f;
            case Right:
                return 270.0f;
            case Bottom:
                return 180;
            case Left:
                return 90.0f;
        }

        return 0;
    }

    public SceneNode createCardNode(Card card, int index, RelativePlayerPosition relativePosition) {
        SceneNode handBaseNode = this.scene.getSceneNodeByName("HandBase");

        if (this.cardBackTexture == null) {
            this.cardBackTexture = this.cardTextureManager.getCardBackTexture();
        }

        Texture cardFaceTexture = this.cardTextureManager.getCardFaceTexture(card);
        GraphicsCard graphicsCard = new GraphicsCard(card, cardFaceTexture, this.cardBackTexture);
        graphicsCard.addToGroup("AllGraphicsCards");

        SceneNode cardNode = handBaseNode.createChild();
        // Turns the card over before any offset is applied.
        cardNode.pitch(180.0f);
        cardNode.addSceneObject(graphicsCard);

        // For the euchre app group, cards past index 19 are raised 0.05 in y and spaced 0.03 apart
        // in z. Index 20 gives z 0.54, while index 19 gives 0.529. Every other case uses steps of
        // 0.001, so index 10 gives 0.52.
        if (AndroidUtils.getAppGroupName().equals("euchre")) {
            if (index > 19) {
                cardNode.translate(0,  0.05f, (index - 19) * 0.03f + 0.51f);
            } else {
                cardNode.translate(0, 0, index * 0.001f + 0.51f);
            }
        } else {
            cardNode.translate(0, 0, index * 0.001f + 0.51f);
        }

        // The name is built from the card's string form, so each card's node can be found by name
        // later.
        cardNode.addName(String.format("cardNode%s", card));

        // Moves the card to its seat's table edge; because these are == checks, a null position
        // adds no offset.
        if (relativePosition == RelativePlayerPosition.Left) {
            cardNode.translate(-6.25f, 0.0f, 0.0f);
        } else if (relativePosition == RelativePlayerPosition.Top) {
            cardNode.translate(0.0f, 7.0f, 0.0f);
        } else if (relativePosition == RelativePlayerPosition.Right) {
            cardNode.translate(6.25f, 0.0f, 0.0f);
        } else if (relativePosition == RelativePlayerPosition.Bottom) {
            cardNode.translate(0.0f, -6.0f, 0.0f);
        }

        return cardNode;
    }
}
