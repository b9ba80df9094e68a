package com.ixdaria.mobilestorm.util.wavefront;

/**
 * One triangle of a group, as three 0-based indices into the model's vertex list.
 */
public class Face {

    private int v1;
    private int v2;
    private int v3;

    public int getV1() {
        return v1;
    }

    public void setV1(int v1) {
        this.v1 = v1;
    }

    public int getV2() {
        return v2;
    }

    public void setV2(int v2) {
        this.v2 = v2;
    }

    public int getV3() {
        return v3;
    }

    public void setV3(int v3) {
        this.v3 = v3;
    }
}
