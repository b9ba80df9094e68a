package com.ixdaria.mobilestorm.util.wavefront;

/**
 * A mutable position or direction of a model; a new one is (0, 0, 0).
 */
public class Vector3 {

    private float x;
    private float y;
    private float z;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }
}
