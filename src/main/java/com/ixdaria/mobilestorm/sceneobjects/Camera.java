package com.ixdaria.mobilestorm.sceneobjects;

import android.opengl.Matrix;

import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;

public class Camera extends SceneObject {
    private float[] viewMatrix;

    public Camera() {
        this.viewMatrix = new float[16];
    }

    /**
     * The view matrix is rebuilt only here, so getViewMatrix returns values from the last render.
     */
    public void render(MatrixStack matrixStack) {
        updateViewMatrix();
    }

    public float[] getViewMatrix() {
        return this.viewMatrix;
    }

    /**
     * The eye is the node's world position. The world forward vector is passed as the look-at
     * centre.
     */
    private void updateViewMatrix() {
        float[] upVector = sceneNode.getWorldUpVector();
        float[] targetPoint = sceneNode.getWorldForwardVector();

        Matrix.setLookAtM(viewMatrix, 0, sceneNode.getWorldX(), sceneNode.getWorldY(), sceneNode.getWorldZ(), targetPoint[0], targetPoint[1], targetPoint[2], upVector[0], upVector[1], upVector[2]);
    }
}
