/*
 * Builds a felt table from a 10 by 10 textured quad and a shadow overlay at construction, choosing
 * how often the felt texture repeats from the screen density. Nothing is attached until
 * addedToSceneNode, which hangs each part, plus an optional centre design, on its own child node.
 * render draws nothing itself. The centre design and its scale are read only in addedToSceneNode,
 * so their setters must be called before the table is added to a node.
 */
package com.ixdaria.cardgame.ui.sceneobjects;

import android.util.DisplayMetrics;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

/**
 * Fairly simple SceneObject for holding the various overlay textures designed to look like
 * a felt table top.
 */
public class CardTable extends SceneObject {
    private TextureLoader textureLoader;
    private TexturedQuad table;
    private SceneObject centerDesignOverlay;
    private CardTableShadow shadowOverlay;
    private float centerDesignScale;

    public CardTable() {
        // initialize runs straight after this and uses textureLoader, so the injection request
        // must already have filled it in.
        DependencyInjector.requestInjection(this, TextureLoader.class);
        initialize();
    }

    /**
     * Place the texture and texture coordinates for the base texture quad
     */
    private void initialize() {
        // Load up the table texture
        Texture texture = textureLoader.loadTextureFromImageResource(R.drawable.table_texture_1, "tableTexture", null);

        table = new TexturedQuad();
        table.setFrontTexture(texture);
        table.addName("cardTable");
        table.setWidth(10.0f);
        table.setHeight(10.0f);
        table.setIntersectable(false);

        shadowOverlay = new CardTableShadow();
        shadowOverlay.addName("cardTableShadowOverlay");
        shadowOverlay.setIntersectable(false);

        // Extract out the display metrics for this device
        DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics();

        // Denser screens repeat the felt more: densities up to DENSITY_LOW stay at 3.0, up to
        // DENSITY_MEDIUM get 4.0, up to DENSITY_HIGH get 4.5, and anything above gets 5.0. For
        // example, a 320 dpi screen gets 5.0.
        float textureScale = 3.0f;
        if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
            if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                textureScale = 4.0f;
            }
            else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
                textureScale = 4.5f;
            } else {
                textureScale = 5.0f;
            }
        }

        table.setTextureScaleX(textureScale);
        table.setTextureScaleY(textureScale);
    }

    @Override
    public void addedToSceneNode() {
        super.addedToSceneNode();

        SceneNode texturedQuadSceneNode = sceneNode.createChild();
        texturedQuadSceneNode.addName("cardTableBaseTexturedQuad");
        texturedQuadSceneNode.addSceneObject(table);

        SceneNode shadowOverlaySceneNode = sceneNode.createChild();
        shadowOverlaySceneNode.addName("cardTableShadowOverlay");
        shadowOverlaySceneNode.addSceneObject(shadowOverlay);
        // The shadow mesh spans -0.5 to 0.5, so scaling by 10 makes it cover the 10 by 10 table.
        shadowOverlaySceneNode.scale(10.0f);

        // Without an overlay no node is made and centerDesignScale is never read.
        if (centerDesignOverlay != null) {
            centerDesignOverlay.addName("cardTableCenterDesignOverlay");
            centerDesignOverlay.setIntersectable(false);

            SceneNode centerDesignOverlaySceneNode = sceneNode.createChild();
            centerDesignOverlaySceneNode.addName("cardTableCenterDesignOverlay");
            centerDesignOverlaySceneNode.scale(centerDesignScale);
            centerDesignOverlaySceneNode.addSceneObject(centerDesignOverlay);
        }

        // The table is positioned slightly below all the drawn cards.
        // Where a card is partially positioned onto the table (as it might be in an animation)
        // the overlap will cause artifacts.
        texturedQuadSceneNode.translate(0, 0, -0.002f);
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public void setCenterDesignOverlay(SceneObject centerDesignOverlay) {
        this.centerDesignOverlay = centerDesignOverlay;
    }

    public void setCenterDesignScale(float centerDesignScale) {
        this.centerDesignScale = centerDesignScale;
    }

    /**
     * Draws nothing; the visible table comes from the child objects attached in addedToSceneNode.
     */
    @Override
    public void render(MatrixStack matrixStack) {
    }
}
