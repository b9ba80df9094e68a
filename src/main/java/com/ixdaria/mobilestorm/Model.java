package com.ixdaria.mobilestorm;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

///
/// TODO: We're currently limited to Models that have the same vertex format: position, texture coordinate, and normal.
/// If we want to support different vertex formats, we'll need to figure out a way to separate the vertex format from the model.
///
public abstract class Model
{
    /**
     * Subclasses fill all four buffers and num_indices. Position, texture and normal entries share
     * one vertex order, and the indices point into it.
     */
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    FloatBuffer normalBuffer;
    ShortBuffer indexBuffer;
    int num_indices;
}
