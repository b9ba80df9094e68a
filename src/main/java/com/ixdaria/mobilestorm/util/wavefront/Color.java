package com.ixdaria.mobilestorm.util.wavefront;

/**
 * A material color from an .mtl file, components from 0 to 1.
 */
public class Color {

    private final float r;
    private final float g;
    private final float b;
    private final float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }
}
