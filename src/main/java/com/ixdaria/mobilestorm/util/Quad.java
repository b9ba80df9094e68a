package com.ixdaria.mobilestorm.util;

/**
 * Four corner points of a rectangle on a plane, named as seen on screen (y grows upward).
 */
public class Quad {

    private Float2 topLeft;
    private Float2 topRight;
    private Float2 bottomLeft;
    private Float2 bottomRight;

    public Float2 getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(Float2 topLeft) {
        this.topLeft = topLeft;
    }

    public Float2 getTopRight() {
        return topRight;
    }

    public void setTopRight(Float2 topRight) {
        this.topRight = topRight;
    }

    public Float2 getBottomLeft() {
        return bottomLeft;
    }

    public void setBottomLeft(Float2 bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public Float2 getBottomRight() {
        return bottomRight;
    }

    public void setBottomRight(Float2 bottomRight) {
        this.bottomRight = bottomRight;
    }
}
