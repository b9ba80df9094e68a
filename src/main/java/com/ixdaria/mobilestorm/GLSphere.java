/*
 * Builds a UV sphere mesh into the direct buffers inherited from Model. A grid of (dim0 + 1) ×
 * (dim1 + 1) points is swept over latitude and longitude. Each point yields a unit normal, a
 * vertex equal to that normal scaled by the radius, and a texture coordinate. The grid is then
 * split into two triangles per cell, and every list is copied into a native-order buffer rewound
 * to position 0 for drawing.
 */
package com.ixdaria.mobilestorm;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class GLSphere extends Model
{
    GLSphere(int dim0, int dim1, float radius)
    {
        int dim0size = dim0;
        int dim1size = dim1;
        float fRadius = radius;

        Vector<Float> vertices = new Vector<Float>();
        Vector<Float> normals = new Vector<Float>();
        Vector<Float> textureCoordinates = new Vector<Float>();
        Vector<Integer> indices = new Vector<Integer>();

        // Rows run from b = 0 to π, so y = cos b goes from the top pole (1) to the bottom pole
        // (-1), and both poles get a full row of vertices.
        for (int point_0 = 0; point_0 <= dim0size; point_0++)
        {
            double b = (float)java.lang.Math.PI * point_0 / dim0size;
            double sin_b = java.lang.Math.sin(b);
            float cos_b = (float)java.lang.Math.cos(b);

            // The last column repeats the first column's position but gets u = 0 instead of 1, so
            // the texture seam has its own vertices.
            for (int point_1 = 0; point_1 <= dim1size; point_1++)
            {
                double a = 2 * (float)java.lang.Math.PI * point_1 / dim1size;
                float sin_a = (float)java.lang.Math.sin(a);
                float cos_a = (float)java.lang.Math.cos(a);

                float x = cos_a * (float)sin_b;
                float y = cos_b;
                float z = sin_a * (float)sin_b;

                normals.add(x);
                normals.add(y);
                normals.add(z);

                textureCoordinates.add(1 - (float)point_1 / dim1size);
                textureCoordinates.add(1 - (float)point_0 / dim0size);

                vertices.add(x * fRadius);
                vertices.add(y * fRadius);
                vertices.add(z * fRadius);
            }
        }

        for (int point_0 = 0; point_0 < dim0size; point_0++)
        {
            for (int point_1 = 0; point_1 < dim1size; point_1++)
            {
                // Each row holds dim1 + 1 vertices; with dim1 = 4, cell (0, 0) gives triangles 0,
                // 5, 1 and 5, 6, 1.
                int index = point_0 * (dim1size + 1) + point_1;

                indices.add(index);
                indices.add(index + dim1size + 1);
                indices.add(index + 1);

                indices.add(index + dim1size + 1);
                indices.add(index + dim1size + 1 + 1);
                indices.add(index + 1);
            }
        }

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.size() * 4 * 2 * 4);
        // Direct allocation in native byte order lets OpenGL read the buffer without conversion.
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();

        for (Float f : vertices)
        {
            vertexBuffer.put(f.floatValue());
        }
        ((Buffer) vertexBuffer).position(0);

        byteBuffer = ByteBuffer.allocateDirect(textureCoordinates.size() * 4 * 2 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();

        for (Float f : textureCoordinates)
        {
            texCoordBuffer.put(f.floatValue());
        }
        ((Buffer) texCoordBuffer).position(0);

        byteBuffer = ByteBuffer.allocateDirect(normals.size() * 4 * 2 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        normalBuffer = byteBuffer.asFloatBuffer();

        for (Float f : normals)
        {
            normalBuffer.put(f.floatValue());
        }
        ((Buffer) normalBuffer).position(0);

        byteBuffer = ByteBuffer.allocateDirect(indices.size() * 2 * 8);
        byteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuffer.asShortBuffer();

        for (Integer i : indices)
        {
            // Indices are narrowed to short, so (dim0 + 1) × (dim1 + 1) must stay within 32767 for
            // them to keep their values.
            indexBuffer.put(i.shortValue());
        }
        ((Buffer) indexBuffer).position(0);

        // Six indices are added per grid cell.
        num_indices = indices.size();
    }
}
