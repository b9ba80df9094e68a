package com.ixdaria.cardgame.ui.sceneobjects;

import com.ixdaria.cardgame.Card;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;

/**
 * A textured card quad tied to the game Card it shows. Its flags change how it is rendered.
 */
public class GraphicsCard extends TexturedQuad {
    // The game logic card that this graphic represents
    private Card card;

    // Represents parameters used during the game by the scene controller
    private boolean played;
    private boolean raised;
    private boolean lastCard;

    public GraphicsCard(Card card, Texture frontTexture, Texture backTexture) {
        this.card = card;
        setFrontTexture(frontTexture);
        setBackTexture(backTexture);
        // Cards use a 1 : 1.4 width to height ratio.
        setWidth(1.0f);
        setHeight(1.4f);
        played = false;
        raised = false;
        lastCard = false;
    }

    @Override
    public void render(MatrixStack matrixStack) {
        // Saved so the override below applies to this draw only.
        boolean shouldUseAlphaTest = isAlphaTestOn();

        // Played, raised and last cards are rendered with alpha testing on; the previous
        // setting is restored afterwards
        if (played || raised || lastCard) {
            setAlphaTestOnWithoutRender(true);
        }

        super.render(matrixStack);
        // Restores the saved setting so the forced alpha test does not carry into later draws of
        // this quad.
        setAlphaTestOnWithoutRender(shouldUseAlphaTest);
    }

    public Card getCard() {
        return card;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isRaised() {
        return raised;
    }

    public void setRaised(boolean raised) {
        this.raised = raised;
    }

    public boolean isLastCard() {
        return lastCard;
    }

    public void setLastCard(boolean lastCard) {
        this.lastCard = lastCard;
    }

    @Override
    public String toString() {
        return "GraphicsCard-" + card;
    }
}
