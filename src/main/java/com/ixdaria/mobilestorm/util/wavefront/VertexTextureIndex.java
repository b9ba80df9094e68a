/*
 * Holds one node of a binary tree keyed by a position index and a texture coordinate index,
 * mapping each such pair to an output vertex slot, with greater and lesser linking to its
 * subtrees.
 */
package com.ixdaria.mobilestorm.util.wavefront;

public class VertexTextureIndex {

    private int originalVertex;
    private int textureCoords;
    /**
     * Output vertex slot for the pair; Integer.MAX_VALUE means it is not yet assigned.
     */
    private int actualVertex;

    private VertexTextureIndex greater;
    private VertexTextureIndex lesser;

    /**
     * Sets only the three indices, so both child links start null.
     */
    public static VertexTextureIndex make(int vertexIndex, int textureCoordIndex, int actualVertex) {
        VertexTextureIndex vti = new VertexTextureIndex();
        vti.setOriginalVertex(vertexIndex);
        vti.setTextureCoords(textureCoordIndex);
        vti.setActualVertex(actualVertex);

        return vti;
    }

    /**
     * A node whose output slot is still unassigned, to be filled in by the caller.
     */
    public static VertexTextureIndex makeEmpty(int vertexIndex, int textureCoordIndex) {
        return make(vertexIndex, textureCoordIndex, Integer.MAX_VALUE);
    }

    public VertexTextureIndex getGreater() {
        return greater;
    }

    public void setGreater(VertexTextureIndex greater) {
        this.greater = greater;
    }

    public VertexTextureIndex getLesser() {
        return lesser;
    }

    public void setLesser(VertexTextureIndex lesser) {
        this.lesser = lesser;
    }

    public int getOriginalVertex() {
        return originalVertex;
    }

    public void setOriginalVertex(int originalVertex) {
        this.originalVertex = originalVertex;
    }

    public int getTextureCoords() {
        return textureCoords;
    }

    public void setTextureCoords(int textureCoords) {
        this.textureCoords = textureCoords;
    }

    public int getActualVertex() {
        return actualVertex;
    }

    public void setActualVertex(int actualVertex) {
        this.actualVertex = actualVertex;
    }
}
