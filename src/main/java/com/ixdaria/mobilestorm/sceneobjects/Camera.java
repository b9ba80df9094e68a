/*
 * Derives an OpenGL look-at view matrix from the world pose of the node carrying this camera.
 * render recomputes the matrix, and getViewMatrix returns the same 16-float array each time, so
 * callers always see the latest value.
 */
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
     * The matrix stack goes unused. Until the first render the view matrix still holds its initial
     * zeros.
     */
    public void render(MatrixStack matrixStack) {
        updateViewMatrix();
    }

    public float[] getViewMatrix() {
        return this.viewMatrix;
    }

    /**
     * The eye is the node's world position. The look-at centre is that position plus the world
     * forward vector.
     */
    private void updateViewMatrix() {
        float[] upVector = sceneNode.getWorldUpVector();
        float[] targetPoint = sceneNode.getWorldForwardVector();

        Matrix.setLookAtM(viewMatrix, 0, sceneNode.getWorldX(), sceneNode.getWorldY(), sceneNode.getWorldZ(), sceneNode.getWorldX() + targetPoint[0], sceneNode.getWorldY() + targetPoint[1], sceneNode.getWorldZ() + targetPoint[2], upVector[0], upVector[1], upVector[2]);
    }
}
