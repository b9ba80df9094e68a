package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.cardgame.ui.sceneobjects.CardTable;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

import java.util.Arrays;
import java.util.List;

public class TableController extends SceneController
{
    private TextureLoader textureLoader;
    private Player localPlayer;

    /**
     * Negative z moves the table away from the viewer along the view axis.
     */
    private static final float ZoomInZ = -2.75f;
    private static final float ZoomOutZ = -3.5f;

    public TableController()
    {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, TextureLoader.class);
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
    }

    @Override
    public void initializeSceneGraph()
    {
        // Set up the table
        CardTable cardTable = new CardTable();
        cardTable.setCenterDesignOverlay(cardGameUIDelegate.getTableCenterDesignOverlay());
        cardTable.setCenterDesignScale(cardGameUIDelegate.getTableCenterDesignScale());

        // Set up the table nodes
        SceneNode tableSceneNode = scene.getRootSceneNode().createChild();
        // The starting pitch of -30 matches tiltToMenuAngle, so the table begins at the menu
        // angle.
        tableSceneNode.translate(0.0f, 0.0f, ZoomInZ);
        tableSceneNode.pitch(-30.0f);
        // tiltToAngle finds this node by name. Pitching it tilts the table and everything under
        // it.
        tableSceneNode.addName("tableBaseNode");

        SceneNode tableNode = tableSceneNode.createChild();
        tableNode.addSceneObject(cardTable);
        // ScoreDisplayController attaches its score nodes under this name, so renaming it breaks
        // score setup.
        tableNode.addName("tableNode");

        // Node used for pivoting the table
        SceneNode pivotNode = tableNode.createChild();
        // The pivot node sits just in front of the table surface, so its children draw over the
        // table.
        pivotNode.translate(0.0f, 0.0f, 0.001f);
        pivotNode.addName("pivotNode");
    }

    public void tiltToMenuAngle()
    {
        tiltToAngle(-30.0f);
    }

    public void tiltToGameplayAngle()
    {
        tiltToAngle(-13.0f);
    }

    private void tiltToAngle(float angle)
    {
        SceneNode tableBaseNode = scene.getSceneNodeByName("tableBaseNode");

        List<EndPropertyAnimationDesc> retval = Arrays.asList(new EndPropertyAnimationDesc(tableBaseNode, "pitchAngle", angle, 1.0f, -1.0f));
        scene.submitAnimations(retval);
    }

    /** Get a TexturedQuad for the center design of this table. This base class version just returns a transparent
     * image.
     *
     * @return TexturedQuad to be used as the center design of the table
     */
    protected TexturedQuad getTableCenterDesign()
    {
        // The texture is named "tableCenterDesign-default" when loaded.
        Texture texture = textureLoader.loadTextureFromImageResource(R.drawable.transparent, "tableCenterDesign-" + "default", //$NON-NLS-1$ //$NON-NLS-2$
                null);

        TexturedQuad retval = new TexturedQuad();
        retval.setFrontTexture(texture);

        return retval;
    }

    /** Use this function to dependency inject a texture loader
     *
     * @param textureLoader Texture loader which will be used to get textures for graphics controlled by this object
     */
    public void setTextureLoader(TextureLoader textureLoader)
    {
        this.textureLoader = textureLoader;
    }

    /** Use this function to dependency inject the local player
     * @param player Player instance which represents the default local player
     */
    public void setLocalPlayer(Player player)
    {
        this.localPlayer = player;
    }
}
