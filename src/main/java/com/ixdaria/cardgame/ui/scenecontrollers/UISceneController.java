/*
 * Builds the UI layer: a "UIBase" node under the scene root, pushed back along z, holding a child
 * node with a plane that is excluded from intersection tests.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.Plane;

public class UISceneController extends SceneController {
    public UISceneController() {
        DependencyInjector.registerObject(this, "UISceneController");
    }

    @Override
    public void initializeSceneGraph() {
        SceneNode base = scene.getRootSceneNode().createChild();
        base.addName("UIBase");
        // UserMessageController looks this node up by the name "UIBase", so this setup must run
        // before it.
        base.translate(0, 0, -1.25f);

        // Add a non-intersectable UI plane below the UI base node
        Plane plane = new Plane();
        plane.addName("UIPlane");
        plane.setIntersectable(false);
        SceneNode uiPlaneSceneNode = base.createChild();
        uiPlaneSceneNode.addName("UIPlane");
        uiPlaneSceneNode.addSceneObject(plane);
    }

}
