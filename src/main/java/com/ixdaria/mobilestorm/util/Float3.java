/*
 * Holds three float coordinates, each with a getter and a setter, so a value can be changed in
 * place and every holder of the same instance sees the change.
 */
package com.ixdaria.mobilestorm.util;

/**
 * A mutable point or vector in three dimensions. The no-argument constructor gives (0, 0, 0).
 */
public class Float3 {

    private float x;
    private float y;
    private float z;

    /**
     * The fields keep Java's default of 0.0f.
     */
    public Float3() {
    }

    public Float3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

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
