/*
 * Builds a fixed test scene of three white textured quads that shows how nested node translations
 * combine. quad1 sits at (-2, 0, -4) under a new base node, and quad2 sits at (2, 0, -4) under a
 * child of that base. quad3 is a child of quad2's node with offset (-2, 0, 0), so if translations
 * compose it lands at (0, 0, -4), between the other two. textureLoader must be set before setup
 * runs.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

public class DebugSceneController extends SceneController {
	private TextureLoader textureLoader;
	
	public DebugSceneController() {
        DependencyInjector.requestInjection(this, TextureLoader.class);
	}

	public void setupRenderTest_2014_02_18() {
        SceneNode baseNode = this.scene.getRootSceneNode().createChild();

        // One texture is loaded once and shared by all three quads.
        Texture white20x20Texture = this.textureLoader.loadTextureFromImageResource(R.drawable.white_20x20, "renderTest-white20x20", null);

        TexturedQuad quad1 = new TexturedQuad();
        quad1.setFrontTexture(white20x20Texture);
        quad1.addName("quad1");

        SceneNode quad1Node = baseNode.createChild();
        quad1Node.translate(-2, 0, -4);
        quad1Node.addSceneObject(quad1);


        // Nests the second group one level deeper; the new base has no translation of its own, so
        // quad2's placement is unchanged.
        baseNode = baseNode.createChild();

        TexturedQuad quad2 = new TexturedQuad();
        quad2.setFrontTexture(white20x20Texture);
        quad2.addName("quad2");

        SceneNode quad2Node = baseNode.createChild();
        quad2Node.translate(2, 0, -4);
        quad2Node.addSceneObject(quad2);

        TexturedQuad quad3 = new TexturedQuad();
        quad3.setFrontTexture(white20x20Texture);
        quad3.addName("quad3");

        SceneNode quad3Node = quad2Node.createChild();
        quad3Node.translate(-2, 0, 0);
        quad3Node.addSceneObject(quad3);
	}

	public void setTextureLoader(TextureLoader textureLoader) {
		this.textureLoader = textureLoader;
	}
}
