/*
 * Provides the Hearts table's centre artwork to the card game UI as a textured quad built from a
 * drawable image and drawn at a fixed scale. It registers itself under the name
 * "CardGameUIDelegate" and gets its texture loader injected through the setter.
 */
package com.ixdaria.hearts.cardgame.ui;

import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.CardGameUIDelegate;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.R;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

public class HeartsCardGameUIDelegate implements CardGameUIDelegate<HeartsGame> {
    private TextureLoader textureLoader;

    public HeartsCardGameUIDelegate() {
        DependencyInjector.registerObject(this, "CardGameUIDelegate");
        // The loader must be injected through setTextureLoader before getTableCenterDesignOverlay
        // is called, because that method uses the field directly.
        DependencyInjector.requestInjection(this, TextureLoader.class);
    }

    @Override
    public SceneObject getTableCenterDesignOverlay() {
        // Each call builds a new quad and loads the texture under the name "tableCenterDesign"
        // again.
        Texture design = textureLoader.loadTextureFromImageResource(R.drawable.table_center_design, "tableCenterDesign", null);
        TexturedQuad quad = new TexturedQuad();
        quad.setFrontTexture(design);
        return quad;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    @Override
    public float getTableCenterDesignScale() {
        return 3.0f;
    }
}
