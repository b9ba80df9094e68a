/*
 * Draws a flat rectangle of one colour, centred on its node's origin in the XY plane, as a
 * four-vertex triangle strip of interleaved xyz and RGBA floats. Construction injects a
 * ShaderProgramLoader, allocates a direct vertex buffer, and loads the program, looking up its
 * attribute indices. That construction issues GLES20 calls, so it belongs where GL is usable.
 * Size, colour and opacity setters only flag the buffer dirty. render regenerates it on demand and
 * then draws with the model-view-projection matrix taken from the matrix stack.
 */
package com.ixdaria.mobilestorm.sceneobjects;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.R;
import com.ixdaria.mobilestorm.scenegraph.MatrixStack;
import com.ixdaria.mobilestorm.scenegraph.SceneObject;
import com.ixdaria.mobilestorm.shaders.ShaderProgram;
import com.ixdaria.mobilestorm.shaders.ShaderProgramLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

public class ColoredQuad extends SceneObject {
    private static final int BytesPerFloat = 4;
    private static final int BufferPositionDataFloatCount = 3;
    private static final int BufferColorDataFloatCount = 4;
    /**
     * Interleaved layout of 3 xyz floats then 4 RGBA floats gives a 28-byte step from one vertex
     * to the next.
     */
    private static final int BufferStride = (BufferPositionDataFloatCount + BufferColorDataFloatCount) * BytesPerFloat;

    /**
     * A float count: 4 vertices of 7 floats each, multiplied by BytesPerFloat in the constructor
     * to reach 112 bytes.
     */
    private static final int VertexBufferLength = 28;
    
    private ShaderProgramLoader shaderProgramLoader;
    
    private ShaderProgram shaderProgram;
    private int shaderPositionXyzAttributeIndex;
    private int shaderColorRgbaAttributeIndex;

    private final FloatBuffer vertexBuffer;

    private float width;
    private float height;
    private float defaultOpacity;
    private float opacity;
    
    private float colorR;
    private float colorG;
    private float colorB;
    
    private RectF rect;
    
    /**
     * Raised by each setter that alters vertex contents; render clears it after regenerating the
     * buffer.
     */
    private boolean dirty;

    public ColoredQuad() {
        // setupShaders, called at the end of the constructor, uses shaderProgramLoader, which this
        // injection has to have supplied already.
        DependencyInjector.requestInjection(this, ShaderProgramLoader.class);
        
        // A direct, native-order buffer lets GL read the vertex data in place through
        // glVertexAttribPointer.
        vertexBuffer = ByteBuffer.allocateDirect(VertexBufferLength * BytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        
        this.width = 1.0f;
        this.height = 1.0f;
        
        this.defaultOpacity = 1.0f;
        this.opacity = 1.0f;
        
        this.colorR = 1.0f;
        this.colorG = 1.0f;
        this.colorB = 1.0f;
        
        // Until the first rebuild the buffer holds no vertex data, so the object starts dirty to
        // force one on the first drawn frame.
        this.dirty = true;
        
        setupShaders();
    }
    
    public void render(MatrixStack matrixStack) {
        // At zero opacity nothing reaches GL and the dirty flag is left untouched, so the rebuild
        // happens on the next frame that actually draws.
        if (opacity == 0.0f) {
            return;
        }
        
        if (dirty) {
            updateVertexBufferData();
            dirty = false;
        }
        
        // When some other program was activated since the last draw, reactivating this one also
        // re-enables its two attribute arrays.
        if (!shaderProgram.isActive()) {
            shaderProgram.activate();

            GLES20.glEnableVertexAttribArray(shaderPositionXyzAttributeIndex);
            GLES20.glEnableVertexAttribArray(shaderColorRgbaAttributeIndex);
        }

        // The position selects each attribute's start within the shared buffer: 0 for position and
        // 3 floats (12 bytes) for colour, both stepping 28 bytes per vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(shaderPositionXyzAttributeIndex, BufferPositionDataFloatCount, GLES20.GL_FLOAT, false, BufferStride, vertexBuffer);

        vertexBuffer.position(BufferPositionDataFloatCount);
        GLES20.glVertexAttribPointer(shaderColorRgbaAttributeIndex, BufferColorDataFloatCount, GLES20.GL_FLOAT, false, BufferStride, vertexBuffer);

        shaderProgram.setUniformMatrixVariable("u_MVPMatrix", matrixStack.getModelViewProjectionMatrix());

        // Vertices come in the order top-left, bottom-left, top-right, bottom-right, which the
        // strip turns into two triangles that fill the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    private void setupShaders() {
        shaderProgram = shaderProgramLoader.loadShaderProgram("ColoredQuad",
                R.raw.colored_quad_vertex, R.raw.colored_quad_fragment, 
                new String[] { "a_Position", "a_Color" });

        shaderProgram.activate();
        
        Map<String, Integer> shaderAttributeIndicesByName = shaderProgram.getAttributeIndicesByName();
        // A missing attribute name makes get return null, and the unboxing into int then throws
        // NullPointerException.
        shaderPositionXyzAttributeIndex = shaderAttributeIndicesByName.get("a_Position");
        shaderColorRgbaAttributeIndex = shaderAttributeIndicesByName.get("a_Color");

        // The program is made active above, so render will not switch to it: its attribute
        // arrays are enabled here.
        GLES20.glEnableVertexAttribArray(shaderPositionXyzAttributeIndex);
        GLES20.glEnableVertexAttribArray(shaderColorRgbaAttributeIndex);
    }

    private void updateVertexBufferData() {
        // Example: width 4 and height 2 produce corners (-2, 1), (-2, -1), (2, 1), (2, -1) on z 0.
        // All four share the RGB values, with opacity as alpha.
        float[] vertexBufferData = new float[] {
        // Position                                     // Color
                -width / 2.0f, height / 2.0f, 0.0f,     colorR, colorG, colorB, opacity,
                -width / 2.0f, -height / 2.0f, 0.0f,    colorR, colorG, colorB, opacity,
                width / 2.0f, height / 2.0f, 0.0f,      colorR, colorG, colorB, opacity,
                width / 2.0f, -height / 2.0f, 0.0f,     colorR, colorG, colorB, opacity,
        };
        
        vertexBuffer.position(0);
        // After put the position sits at 28; it is rewound to 0, and render repositions it before
        // each pointer call in any case.
        vertexBuffer.put(vertexBufferData).position(0);
    }
    
    public void setShaderProgramLoader(ShaderProgramLoader shaderProgramLoader) {
        this.shaderProgramLoader = shaderProgramLoader;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        this.dirty = true;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
        this.dirty = true;
    }
    
    public float getDefaultOpacity() {
        return defaultOpacity;
    }

    public void setDefaultOpacity(float defaultOpacity) {
        // No dirty flag is set here, because defaultOpacity never enters the vertex data.
        this.defaultOpacity = defaultOpacity;
    }
    
    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        this.dirty = true;
    }

    public float getColorR() {
        return colorR;
    }

    public void setColorR(float colorR) {
        this.colorR = colorR;
        this.dirty = true;
    }

    public float getColorG() {
        return colorG;
    }

    public void setColorG(float colorG) {
        this.colorG = colorG;
        this.dirty = true;
    }

    public float getColorB() {
        return colorB;
    }

    public void setColorB(float colorB) {
        this.colorB = colorB;
        this.dirty = true;
    }
}
