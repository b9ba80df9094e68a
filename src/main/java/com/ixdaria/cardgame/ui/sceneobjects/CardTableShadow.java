/*
 * Draws a textured shadow frame over a unit square centred on the origin, leaving a roughly
 * circular hole of radius 0.3 in the middle. The constructor loads the texture and shader program
 * and fills three direct buffers once. render then points OpenGL at those buffers and draws the
 * same 16 triangles on every call. Each texture coordinate is the vertex position shifted by 0.5,
 * so the texture lies over the whole square as if it were a plain quad, and the middle is simply
 * not drawn.
 */
package com.ixdaria.cardgame.ui.sceneobjects;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class CardTableShadow extends SceneObject {
    /**
     * Byte sizes of a Java float and short, used to size the direct buffers and the vertex stride.
     */
    private static final int BytesPerFloat = 4;
    private static final int BytesPerShort = 2;

    private RectF rect;

    // Handle on a shader program built from the vertex and fragment shaders
    private ShaderProgram shaderProgram;

    /**
     * All three buffers are filled once in setupBuffers and never rewritten; render only rewinds
     * the two vertex buffers.
     */
    private final FloatBuffer vertexXyBuffer;
    private final ShortBuffer indexBuffer;
    private final FloatBuffer vertexUvBuffer;

    private Texture texture;

    private int shaderPositionXyAttributeIndex;
    private int shaderTextureCoordinateUvAttributeIndex;
    private TextureLoader textureLoader;
    private ShaderProgramLoader shaderProgramLoader;

    private static final int BufferLength = 36;

    public CardTableShadow() {
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);
        DependencyInjector.requestInjection(this, TextureLoader.class);

        // Allocate memory for the buffers used in drawing the triangles
        vertexXyBuffer = ByteBuffer.allocateDirect(BufferLength * BytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // GLES20 client-side vertex arrays need direct buffers in native byte order like these.
        vertexUvBuffer = ByteBuffer.allocateDirect(BufferLength * BytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        indexBuffer = ByteBuffer.allocateDirect(48 * BytesPerShort).order(ByteOrder.nativeOrder()).asShortBuffer();

        // Setup the shader programs and the texture
        setupShaders();
        // setupShaders reads both loaders, so it relies on the injection requests above having set
        // them first.
        setupBuffers();
    }

    /**
     * Render the triangles to the initialized GL context.
     *
     * @param matrixStack The graphics transformation matrix stack used for rendering
     * the object.
     */
    @Override
    public void render(MatrixStack matrixStack) {
        // Activate the shader program if it is not already active
        if (!shaderProgram.isActive()) {
            // Attribute arrays are enabled only when this object activates the program; if the
            // program is already active, they are taken to be enabled already.
            shaderProgram.activate();
            GLES20.glEnableVertexAttribArray(shaderPositionXyAttributeIndex);
            GLES20.glEnableVertexAttribArray(shaderTextureCoordinateUvAttributeIndex);
        }

        // Prepare the triangle coordinate data
        vertexXyBuffer.position(0);
        // Each vertex is two packed floats, so the stride is 8 bytes. Rewinding to 0 first makes
        // OpenGL read from the start of the buffer.
        GLES20.glVertexAttribPointer(shaderPositionXyAttributeIndex, 2, GLES20.GL_FLOAT,
                false, 2 * BytesPerFloat, vertexXyBuffer);

        vertexUvBuffer.position(0);
        GLES20.glVertexAttribPointer(shaderTextureCoordinateUvAttributeIndex, 2, GLES20.GL_FLOAT,
                false, 2 * BytesPerFloat, vertexUvBuffer);

        // Select texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());

        // Tell the uniform in the shader a reference to texture unit 0
        shaderProgram.setUniformIntegerVariable("u_Texture", 0);

        // Pass in the combined matrix.
        shaderProgram.setUniformMatrixVariable("u_MVPMatrix", matrixStack.getModelViewProjectionMatrix());

        // Draw the triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 48, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
    }

    /**
     * Load up the texture and shader programs from resources.
     */
    private void setupShaders() {
        texture = textureLoader.loadTextureFromImageResource(R.drawable.darkness, "tableShadow", null);

        // Load and activate the shader program, then look up its attribute indices
        this.shaderProgram = shaderProgramLoader.loadShaderProgram("CardTableShadow", R.raw.card_table_shadow_vertex, R.raw.card_table_shadow_fragment, new String[] {"a_Position", "a_TexCoordinate" });
        shaderProgram.activate();
        Map<String, Integer> shaderProgramAttributes = shaderProgram.getAttributeIndicesByName();
        // The attribute map holds Integer values, so a name missing from it would throw
        // NullPointerException when unboxed into these int fields.
        this.shaderPositionXyAttributeIndex = shaderProgramAttributes.get("a_Position");
        this.shaderTextureCoordinateUvAttributeIndex = shaderProgramAttributes.get("a_TexCoordinate");
    }

    private void setupBuffers() {
        // rSq2 is 0.3 times cos 45 degrees, about 0.212, so the points (±rSq2, ±rSq2) lie on the
        // radius-0.3 circle at the diagonals.
        float rSq2 = 0.3f / (float)Math.sqrt(2.0f);
        float mRSq2 = -rSq2;
        // Sixteen vertices: the four square corners (0, 6, 10, 15), the four edge midpoints (1, 5,
        // 7, 11) and eight points on the radius-0.3 circle (2, 3, 4, 9, 8, 13, 12, 14).
        float[] xyCoordinates = new float[]{
                -0.5f, 0.5f,
                -0.5f, 0.0f,
                -0.3f, 0.0f,
                -rSq2, rSq2,
                0.0f, 0.3f,
                0.0f, 0.5f,
                0.5f, 0.5f,
                0.5f, 0.0f,
                0.3f, 0.0f,
                rSq2, rSq2,
                0.5f, -0.5f,
                0.0f, -0.5f,
                0.0f, -0.3f,
                rSq2, mRSq2,
                mRSq2, mRSq2,
                -0.5f, -0.5f
        };

        // For example, vertex 3 at (-0.212, 0.212) maps to (0.5 - 0.212, 0.5 + 0.212), which is
        // (uvd2, uvd2i).
        float uvd2 = 0.5f - rSq2;
        float uvd2i = 0.5f + rSq2;
        float[] uvCoordinates = new float[]{
                0.0f, 1.0f,   // 0
                0.0f, 0.5f, // 1
                0.2f, 0.5f,   // 2
                uvd2, uvd2i,   // 3
                0.5f, 0.8f, // 4
                0.5f, 1.0f, // 5
                1.0f, 1.0f, // 6
                1.0f, 0.5f, // 7
                0.8f, 0.5f, // 8
                uvd2i, uvd2i, // 9
                1.0f, 0.0f,   // A
                0.5f, 0.0f,   // B
                0.5f, 0.2f,   // C
                uvd2i, uvd2,   // D
                uvd2, uvd2, // E
                0.0f, 0.0f    // F
        };

        // Each quadrant is a fan of four triangles from its corner through the edge midpoints and
        // circle points; for example, the top-left uses corner 0 with 1, 2, 3, 4 and 5. The
        // circle's interior is never covered.
        short[] indexData = new short[] { 0, 1, 2,
                                          0, 2, 3,
                                          0, 3, 4,
                                          0, 4, 5,
                                          6, 5, 4,
                                          6, 4, 9,
                                          6, 9, 8,
                                          6, 8, 7,
                                          1, 15, 2,
                                          2, 15, 14,
                                          14, 15, 12,
                                          12, 15, 11,
                                          8, 10, 7,
                                          13, 10, 8,
                                          12, 10, 13,
                                          11, 10, 12
        };

        // put advances the position, so each buffer is reset to 0 afterwards and the draw calls
        // read from the first element.
        vertexXyBuffer.position(0);
        this.vertexXyBuffer.put(xyCoordinates).position(0);

        vertexUvBuffer.position(0);
        this.vertexUvBuffer.put(uvCoordinates).position(0);

        indexBuffer.position(0);
        this.indexBuffer.put(indexData).position(0);
    }

    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }
}
