package com.ixdaria.mobilestorm.util.wavefront;

/**
 * The three corner positions of a face, used to compute its normal.
 */
public class Triangle {

    private Vector3 v1;
    private Vector3 v2;
    private Vector3 v3;

    public Vector3 getV1() {
        return v1;
    }

    public void setV1(Vector3 v1) {
        this.v1 = v1;
    }

    public Vector3 getV2() {
        return v2;
    }

    public void setV2(Vector3 v2) {
        this.v2 = v2;
    }

    public Vector3 getV3() {
        return v3;
    }

    public void setV3(Vector3 v3) {
        this.v3 = v3;
    }
}
