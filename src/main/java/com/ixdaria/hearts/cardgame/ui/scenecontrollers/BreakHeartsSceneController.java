/*
 * Adds a broken-glass overlay to the card table scene and flashes it with a glass-breaking sound
 * when breakGlass is called. initializeSceneGraph must run first, since it creates the quad that
 * breakGlass animates.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import com.ixdaria.android.audio.Sound;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.hearts.R;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;

public class BreakHeartsSceneController extends CardGameSceneController<HeartsGame> {

    private TexturedQuad                            brokenGlassTexturedQuad;
    
    private Sound                                   breakGlassSound = new Sound(R.raw.glass);
    
    @Override
    public void initializeSceneGraph() {
        super.initializeSceneGraph();
        
        Texture glassTexture = textureLoader.loadTextureFromImageResource(R.drawable.glass, "glass", null);
        
        brokenGlassTexturedQuad = new TexturedQuad();
        brokenGlassTexturedQuad.setFrontTexture(glassTexture);
        // The quad starts fully transparent, so it stays unseen until breakGlass animates its
        // opacity.
        brokenGlassTexturedQuad.setOpacity(0.0f);
        brokenGlassTexturedQuad.addName("BrokenGlass");
        // Marked non-intersectable so that hit tests on the table do not land on the overlay.
        brokenGlassTexturedQuad.setIntersectable(false);
        
        SceneNode tableNode = scene.getSceneNodeByName("tableNode");
        SceneNode brokenGlassNode = tableNode.createChild();
        brokenGlassNode.addName("brokenGlassNode");
        brokenGlassNode.setzPos(0.05f);
        brokenGlassNode.createChild().addSceneObject(brokenGlassTexturedQuad);
        // A scale of -5 on x and y enlarges the quad fivefold and mirrors it on both axes, which
        // is the same as a half-turn in the table plane.
        brokenGlassNode.scale(-5, -5, 1);
    }
    
    public void breakGlass() {
        // Opacity starts at 1 and fades to 0 over 2 seconds after a 0.25 second delay; the sound
        // uses the same delay, so flash and sound start together.
        scene.submitAnimation(new StartEndPropertyAnimationDesc(brokenGlassTexturedQuad, "opacity", 1.0f, 0.0f, 2.0f, 0.25f));
        breakGlassSound.playAfterDelay(0.25f);
    }
}
