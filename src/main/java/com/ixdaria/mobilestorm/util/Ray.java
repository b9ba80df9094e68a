/*
 * Holds a 3D ray as origin and direction components, and can re-express a ray in the local space
 * of a model given its 4x4 model matrix in the column-major layout of android.opengl.Matrix. The
 * transforming constructor inverts the matrix, applies the inverse's 3x3 part to the direction,
 * and maps the origin through the inverse affine transform. The no-argument constructor leaves all
 * six components at zero.
 */
package com.ixdaria.mobilestorm.util;

import android.opengl.Matrix;

public class Ray {

    private float originX;
    private float originY;
    private float originZ;
    private float directionX;
    private float directionY;
    private float directionZ;

    /**
     * modelMatrix must be invertible; initialRay is only read, and the new ray keeps no reference
     * to it.
     */
    public Ray(Ray initialRay, float[] modelMatrix) {
        // Create a new model-space Ray
        float[] invertedMatrix = new float[16];
        Matrix.invertM(invertedMatrix, 0, modelMatrix, 0);

        // A direction is a vector, so only the upper-left 3x3 of the inverse applies and
        // translation is ignored; in column-major storage, entries 0, 4 and 8 form the first row.
        // The result isn't normalized, so a uniform scale of 2 in the model matrix halves its
        // length.
        float x = initialRay.getDirectionX()*invertedMatrix[0]+initialRay.getDirectionY()*invertedMatrix[4]+initialRay.getDirectionZ()*invertedMatrix[8];
        float y = initialRay.getDirectionX()*invertedMatrix[1]+initialRay.getDirectionY()*invertedMatrix[5]+initialRay.getDirectionZ()*invertedMatrix[9];
        float z = initialRay.getDirectionX()*invertedMatrix[2]+initialRay.getDirectionY()*invertedMatrix[6]+initialRay.getDirectionZ()*invertedMatrix[10];
        this.setDirectionX(x);
        this.setDirectionY(y);
        this.setDirectionZ(z);

        // Uses the model translation t (columns 12 to 14) minus initialRay's origin o. For an affine
        // matrix, -(R⁻¹·(t-o)) is initialRay's origin in model space.
        x = (modelMatrix[12]-initialRay.getOriginX())*invertedMatrix[0]+(modelMatrix[13]-initialRay.getOriginY())*invertedMatrix[4]+(modelMatrix[14]-initialRay.getOriginZ())*invertedMatrix[8];
        y = (modelMatrix[12]-initialRay.getOriginX())*invertedMatrix[1]+(modelMatrix[13]-initialRay.getOriginY())*invertedMatrix[5]+(modelMatrix[14]-initialRay.getOriginZ())*invertedMatrix[9];
        z = (modelMatrix[12]-initialRay.getOriginX())*invertedMatrix[2]+(modelMatrix[13]-initialRay.getOriginY())*invertedMatrix[6]+(modelMatrix[14]-initialRay.getOriginZ())*invertedMatrix[10];
        // Example: identity rotation, translation (5,0,0) and world origin (6,0,0) give t - o =
        // (-1,0,0), so the model-space origin is x = 1.
        this.setOriginX(-x);
        this.setOriginY(-y);
        this.setOriginZ(-z);
    }

    public Ray() {

    }

    public float getOriginX() {
        return originX;
    }

    public void setOriginX(float originX) {
        this.originX = originX;
    }

    public float getOriginY() {
        return originY;
    }

    public void setOriginY(float originY) {
        this.originY = originY;
    }

    public float getOriginZ() {
        return originZ;
    }

    public void setOriginZ(float originZ) {
        this.originZ = originZ;
    }

    public float getDirectionX() {
        return directionX;
    }

    public void setDirectionX(float directionX) {
        this.directionX = directionX;
    }

    public float getDirectionY() {
        return directionY;
    }

    public void setDirectionY(float directionY) {
        this.directionY = directionY;
    }

    public float getDirectionZ() {
        return directionZ;
    }

    public void setDirectionZ(float directionZ) {
        this.directionZ = directionZ;
    }

    @Override
    public String toString() {
        // String.format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        return String.format("Ray-(%.3f,%.3f,%.3f)-(%.3f,%.3f,%.3f)", originX, originY, originZ, directionX, directionY, directionZ);
    }
}
