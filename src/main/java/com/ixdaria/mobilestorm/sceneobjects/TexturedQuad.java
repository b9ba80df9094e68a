/*
 * Draws a rectangle of adjustable width and height, centred on the origin of its local z = 0
 * plane, with a front texture and an optional back texture, and tests rays against it for picking.
 * The geometry lives in a vertex buffer object. refreshVertexData rebuilds it lazily on the next
 * render after a size or texture-scale setter sets needsVertexDataRefresh, and rebuilds it at once
 * when the asset manager calls reloadOpenGLAssets. Colour, opacity and the alpha-test switch feed
 * the shader at draw time, which picks one of two programs shared through ShaderProgramLoader's
 * name cache. toJson writes only values that differ from their defaults.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import android.opengl.GLES20;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.scenegraph.SceneObjectHit;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;
import com.ixdaria.mobilestorm.util.GLUtils;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;
import com.ixdaria.mobilestorm.util.OpenGLAssetManager;
import com.ixdaria.mobilestorm.util.Ray;
import com.ixdaria.mobilestorm.util.Texture;
import com.galroren.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TexturedQuad extends SceneObject implements OpenGLAssetLoader {

    /**
     * Must be set before the first render, because renderTexture reads its id unconditionally;
     * backTexture may stay null and is then skipped.
     */
    protected Texture frontTexture;
    protected Texture backTexture;

    private OpenGLAssetManager openGLAssetManager;

    private ShaderProgram defaultShaderProgram;
    private ShaderProgramLoader shaderProgramLoader;

    /**
     * Used instead of defaultShaderProgram while alphaTestOn is true; both programs share the same
     * vertex shader and attribute names, so the same buffer pointers serve either.
     */
    private ShaderProgram alphaTestShaderProgram;

    private float width;
    private float height;

    /**
     * Become the largest U and V in the vertex data, so a value of 3 tiles the texture three times
     * across that axis.
     */
    private float textureScaleX;
    private float textureScaleY;

    /**
     * An opacity of exactly 0 makes render return before touching any GL state; any other value is
     * sent as the alpha component of u_Color.
     */
    private float opacity;
    private float colorR;
    private float colorG;
    private float colorB;

    /**
     * -1 means no buffer yet: refreshVertexData generates one on demand, and reloadOpenGLAssets
     * resets it to -1 to force a new handle.
     */
    private int vboHandle;
    /**
     * Direct, native-ordered staging buffer of BufferSize bytes (16 floats) that glBufferData
     * copies into the VBO.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Set at construction and by the size and texture-scale setters, cleared by refreshVertexData;
     * checking it in render keeps all VBO uploads on the drawing path.
     */
    private boolean needsVertexDataRefresh;

    private boolean alphaTestOn;

    private static final int BytesPerFloat = 4;

    private static final int BufferPositionDataFloatCount = 2;         // X, Y
    private static final int BufferTextureCoordinateDataFloatCount = 2; // U, V

    /**
     * 16 bytes per vertex for X, Y, U, V; render passes the same 16 as the stride and 8 as the
     * byte offset of U, V.
     */
    private static final int BufferStride = (BufferPositionDataFloatCount + BufferTextureCoordinateDataFloatCount) * BytesPerFloat;

    /**
     * 4 floats times 4 bytes times 4 vertices gives 64 bytes.
     */
    private static final int BufferSize = (BufferPositionDataFloatCount + BufferTextureCoordinateDataFloatCount) * BytesPerFloat * 4; // Rectangle represented by 4 vertices

    private static final Logger logger = LoggerFactory.getLogger("TexturedQuad");

    public TexturedQuad() {
        super();

        // setupShaders and the registerAssetLoader call below use shaderProgramLoader and
        // openGLAssetManager, so these injection requests have to come first.
        DependencyInjector.requestInjection(this, OpenGLAssetManager.class);
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);

        vertexBuffer = ByteBuffer.allocateDirect(BufferSize).order(ByteOrder.nativeOrder()).asFloatBuffer();

        width = 1.0f;
        height = 1.0f;

        opacity = 1.0f;
        colorR = 1.0f;
        colorG = 1.0f;
        colorB = 1.0f;

        textureScaleX = 1.0f;
        textureScaleY = 1.0f;

        vboHandle = -1;
        alphaTestOn = false;
        needsVertexDataRefresh = true;

        setupShaders();

        // Register with the OpenGL asset manager so the vertex buffer can be reloaded
        openGLAssetManager.registerAssetLoader(this);
    }

    /**
     * Deletes the VBO when this object is collected; the > 0 test skips a handle of -1, which
     * means none was ever created.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (vboHandle > 0) {
                GLUtils.deleteBuffer(vboHandle);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    public void render(MatrixStack modelViewMatrixStack) {
        // A fully transparent quad draws nothing and also defers any pending vertex refresh.
        if (opacity == 0) {
            return;
        }

        if (needsVertexDataRefresh) {
            refreshVertexData();
        }

        // Set the active shader program
        ShaderProgram shaderProgram = (alphaTestOn ? alphaTestShaderProgram : defaultShaderProgram);
        // ActiveShaderProgramId is shared by all programs, so glUseProgram and enabling the two
        // attribute arrays run only when a different program was used last; enabled arrays stay
        // enabled for later quads on the same program.
        if (!shaderProgram.isActive()) {
            shaderProgram.activate();
            GLES20.glEnableVertexAttribArray(shaderProgram.getAttributeIndicesByName().get("a_Position"));
            GLES20.glEnableVertexAttribArray(shaderProgram.getAttributeIndicesByName().get("a_TexCoordinate"));
        }

        // Set the active buffer to the vbo
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);

        // The pointers are set on every render because they capture the VBO bound just above:
        // stride 16 bytes, position at offset 0 and texture coordinates at offset 8, matching
        // refreshVertexData's interleaved layout.
        GLES20.glVertexAttribPointer(shaderProgram.getAttributeIndicesByName().get("a_Position"), 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(shaderProgram.getAttributeIndicesByName().get("a_TexCoordinate"), 2, GLES20.GL_FLOAT, false, 16, 8);

        // Update the color uniform
        shaderProgram.setUniformVector4Variable("u_Color", colorR, colorG, colorB, opacity);
        // The sampler reads texture unit 0, which is the unit renderTexture activates.
        shaderProgram.setUniformIntegerVariable("u_Texture", 0);

        // Render the front texture
        renderTexture(shaderProgram, frontTexture, modelViewMatrixStack);

        // If we have a back texture, render it
        if (backTexture != null) {
            // If we have a back texture, we're rendering THAT here. So rotate it 180 degrees
            modelViewMatrixStack.pushRotationModelMatrix(180.0f, 0, 1.0f, 0);

            // Render the back texture
            renderTexture(shaderProgram, backTexture, modelViewMatrixStack);

            // Pops the rotation so the caller's matrix stack is left as it was.
            modelViewMatrixStack.popModelMatrix();
        }

        // Leaves no array buffer bound for whatever draws next.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Solves originZ + directionZ * t = 0 to meet the plane z = 0, then checks the point against
     * the half extents. Example: origin (0.2, 0, 5) with direction (0, 0, -1) gives t = 5 and a
     * hit at (0.2, 0, 0), which is inside a 1 by 1 quad because 0.2 <= 0.5. Points exactly on an
     * edge count as hits.
     */
    @Override
    public SceneObjectHit getRayIntersection(Ray ray) {

        if (!intersectable) {
            return null;
        }

        // A ray parallel to the quad's plane (z = 0) never hits it
        if (ray.getDirectionZ() == 0) {
            return null;
        }

        float tValue = -ray.getOriginZ() / ray.getDirectionZ();

        // A plane crossing behind the ray origin is not a hit
        if (tValue < 0) {
            return null;
        }

        float intersectionX = ray.getOriginX() + ray.getDirectionX() * tValue;
        float intersectionY = ray.getOriginY() + ray.getDirectionY() * tValue;

        if (intersectionX < -width / 2 || intersectionX > width / 2) {
            return null;
        } else if (intersectionY < -height / 2 || intersectionY > height / 2) {
            return null;
        } else {
            SceneObjectHit h = new SceneObjectHit();
            h.setSceneObject(this);
            h.setX(intersectionX);
            h.setY(intersectionY);
            h.setZ(ray.getOriginZ() + ray.getDirectionZ() * tValue);
            // The ray length is t, measured in multiples of the direction vector; it equals the
            // distance only when the direction has unit length.
            h.setRayLength(tValue);
            return h;
        }
    }

    /**
     * Forgetting the old handle makes refreshVertexData generate a fresh buffer and upload the
     * current geometry now, not on the next render.
     */
    @Override
    public void reloadOpenGLAssets() {
        vboHandle = -1;
        refreshVertexData();
    }

    /**
     * The loader caches programs by name, so every quad after the first receives the same two
     * instances. The attribute array fixes a_Position at location 0 and a_TexCoordinate at
     * location 1.
     */
    private void setupShaders() {
        defaultShaderProgram = shaderProgramLoader.loadShaderProgram("TexturedQuad",
                R.raw.textured_quad_vertex,
                R.raw.textured_quad_fragment,
                new String[] { "a_Position", "a_TexCoordinate" });

        alphaTestShaderProgram = shaderProgramLoader.loadShaderProgram("TexturedQuadWithAlphaTest",
                R.raw.textured_quad_vertex,
                R.raw.textured_quad_alpha_test_fragment,
                new String[] { "a_Position", "a_TexCoordinate" });
    }

    /**
     * Binds the texture to unit 0, chooses a wrap mode, uploads the current model-view-projection
     * matrix and draws the four vertices as two triangles. The wrap mode is stored on the texture
     * object at each draw, so a texture shared by quads with different scales takes the mode of
     * whichever quad draws it.
     */
    private void renderTexture(ShaderProgram shaderProgram, Texture texture, MatrixStack modelViewMatrixStack) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());

        // A scale above 1 pushes U or V past 1, so REPEAT tiles the image; if either axis exceeds
        // 1, both S and T repeat, and otherwise both clamp to the edge.
        if (textureScaleX > 1 || textureScaleY > 1) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        // Read once per texture so that the back face picks up the 180-degree rotation pushed in
        // render.
        shaderProgram.setUniformMatrixVariable("u_MVPMatrix", modelViewMatrixStack.getModelViewProjectionMatrix());

        // Draw the quad as a triangle strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Vertices run bottom-left, bottom-right, top-left, top-right, the order a triangle strip
     * needs to cover the rectangle with two triangles. V is 0 at the top edge and textureScaleY at
     * the bottom edge. Example: width 2, height 1 and scales 3 and 1 give x from -1 to 1, y from
     * -0.5 to 0.5, U from 0 to 3 and V from 0 to 1.
     */
    private void refreshVertexData() {
        // 8 position floats plus 8 texture floats fill the 16-float vertexBuffer exactly.
        float[] vertexData = new float[8 + 8];
        int idx = 0;

        // bottom left
        vertexData[idx++] = -width / 2;
        vertexData[idx++] = -height / 2;

        // Texture coordinates
        vertexData[idx++] = 0;
        vertexData[idx++] = textureScaleY;

        // bottom right
        vertexData[idx++] = width / 2;
        vertexData[idx++] = -height / 2;

        // Texture coordinates
        vertexData[idx++] = textureScaleX;
        vertexData[idx++] = textureScaleY;

        // top left
        vertexData[idx++] = -width / 2;
        vertexData[idx++] = height / 2;

        // Texture coordinates
        vertexData[idx++] = 0;
        vertexData[idx++] = 0;

        // top right
        vertexData[idx++] = width / 2;
        vertexData[idx++] = height / 2;

        // Texture coordinates
        vertexData[idx++] = textureScaleX;
        vertexData[idx++] = 0;

        // Rewinding before and after put means the write starts at the beginning and glBufferData
        // reads all 16 floats from position 0.
        vertexBuffer.position(0);
        vertexBuffer.put(vertexData).position(0);

        if (vboHandle == -1)
        {
            vboHandle = GLUtils.genBuffer();
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboHandle);
        // The size is the capacity in floats times 4, which is 64 bytes, the whole quad.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * BytesPerFloat, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        needsVertexDataRefresh = false;
    }

    public void setOpenGLAssetManager(OpenGLAssetManager openGLAssetManager) {
        this.openGLAssetManager = openGLAssetManager;
    }

    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public void setFrontTexture(Texture frontTexture) {
        this.frontTexture = frontTexture;
        setNeedsToBeRendered();
    }

    public void setBackTexture(Texture backTexture) {
        this.backTexture = backTexture;
        setNeedsToBeRendered();
    }

    public float getWidth() {
        return width;
    }

    /**
     * Size and texture-scale setters only flag the vertex data and make no GL calls, so they work
     * without a current GL context; the VBO is rebuilt on the next render.
     */
    public void setWidth(float width) {
        this.width = width;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getTextureScaleX() {
        return textureScaleX;
    }

    public void setTextureScaleX(float textureScaleX) {
        this.textureScaleX = textureScaleX;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getTextureScaleY() {
        return textureScaleY;
    }

    public void setTextureScaleY(float textureScaleY) {
        this.textureScaleY = textureScaleY;
        this.needsVertexDataRefresh = true;
        setNeedsToBeRendered();
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * A value of 0 hides the quad entirely (see render); no clamping is applied here.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        setNeedsToBeRendered();
    }

    public float getColorR() {
        return colorR;
    }

    public void setColorR(float colorR) {
        this.colorR = colorR;
        setNeedsToBeRendered();
    }

    public float getColorG() {
        return colorG;
    }

    public void setColorG(float colorG) {
        this.colorG = colorG;
        setNeedsToBeRendered();
    }

    public float getColorB() {
        return colorB;
    }

    public void setColorB(float colorB) {
        this.colorB = colorB;
        setNeedsToBeRendered();
    }

    public boolean isAlphaTestOn() {
        return alphaTestOn;
    }

    /**
     * Switches which program render binds; render makes that choice again on every call.
     */
    public void setAlphaTestOn(boolean alphaTestOn) {
        this.alphaTestOn = alphaTestOn;
        setNeedsToBeRendered();
    }

    /*
     * Sets alphaTestOn without marking the object as needing to be rendered.
     */
    protected void setAlphaTestOnWithoutRender(boolean alphaTestOn) {
        this.alphaTestOn = alphaTestOn;
    }

    /**
     * Adds keys only for non-default values, so a 1 by 1 white quad with unit scales adds nothing
     * to super.toJson. Example: width 2.5 and height 1 give dimensions "(2.50,1.00)". Texture
     * scales are written with one decimal; opacity, the alpha-test switch and the textures are not
     * written.
     */
    @Override
    public JsonObject toJson() {
        JsonObject obj = super.toJson();

        if (width != 1.0f || height != 1.0f) {
            obj.put("dimensions", String.format("(%.2f,%.2f)", width, height));
        }

        if (colorR != 1.0f || colorG != 1.0f || colorB != 1.0f) {
            obj.put("color", String.format("(%.2f,%.2f,%.2f)", colorR, colorG, colorB));
        }

        if (textureScaleX != 1.0f || textureScaleY != 1.0f) {
            obj.put("textureScales", String.format("(%.1f,%.1f)", textureScaleX, textureScaleY));
        }

        return obj;
    }
}
