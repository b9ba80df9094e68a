package com.ixdaria.mobilestorm.util;

/**
 * An immutable pair of floats: a point on a plane or a texture coordinate (u, v).
 */
public class Float2 {

    private final float x;
    private final float y;

    public Float2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
