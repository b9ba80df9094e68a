/*
 * Links a compiled vertex Shader and fragment Shader into a GL program, binding the given
 * attribute names to consecutive locations. Uniforms are set by name, and each location is looked
 * up once and then cached. One static id records the program last activated across all instances,
 * so callers can skip redundant glUseProgram calls through isActive. reloadOpenGLAssets recompiles
 * both shaders and relinks. Both shaders must be compiled before link, because it attaches them by
 * id.
 */
package com.ixdaria.mobilestorm.shaders;

import android.opengl.GLES20;

import com.ixdaria.mobilestorm.util.GLUtils;
import com.ixdaria.mobilestorm.util.OpenGLAssetLoader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaderProgram implements OpenGLAssetLoader {

    private Map<String, Integer> uniformIndicesByName;
    private Map<String, Integer> attributeIndicesByName;

    private String[] bindedAttributes;
    private int handle;
    private Shader vertexShader;
    private Shader fragmentShader;

    /**
     * -1 never matches a real handle, so every program reports inactive until activate runs; the
     * value is correct only while the GL current program changes through activate alone.
     */
    private static int ActiveShaderProgramId = -1;

    private static final Logger logger = LoggerFactory.getLogger("ShaderProgram");

    public ShaderProgram(Shader vertexShader, Shader fragmentShader, String[] bindedAttributes) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.bindedAttributes = bindedAttributes;

        this.uniformIndicesByName = new HashMap<String, Integer>();
        this.attributeIndicesByName = new HashMap<String, Integer>();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle > 0)
            {
                GLUtils.deleteShaderProgram(handle);
            }
        } finally {
            super.finalize();
        }
    }

    public boolean isActive() {
        return (ActiveShaderProgramId == handle);
    }

    public void activate() {
        GLES20.glUseProgram(handle);
        ActiveShaderProgramId = handle;
    }

    public void link() {
        handle = GLUtils.createShaderProgram();

        if (handle != 0)
        {
            GLES20.glAttachShader(handle, vertexShader.getId());
            GLES20.glAttachShader(handle, fragmentShader.getId());

            // Locations must be bound before glLinkProgram for them to take effect. Example:
            // {"a_Position", "a_TexCoordinate"} gives locations 0 and 1, and the same pairs go
            // into attributeIndicesByName for callers of glVertexAttribPointer.
            if (bindedAttributes != null)
            {
                final int size = bindedAttributes.length;
                for (int i=0; i<size; i++){
                    GLES20.glBindAttribLocation(handle, i, bindedAttributes[i]);
                    attributeIndicesByName.put(bindedAttributes[i], i);
                }
            }

            GLES20.glLinkProgram(handle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(handle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // The log is read before deletion, and handle is zeroed so that finalize skips the
            // deleted program.
            if (linkStatus[0] == 0) {
                final String log = GLES20.glGetProgramInfoLog(handle);

                GLUtils.deleteShaderProgram(handle);

                handle = 0;

                throw new RuntimeException("Error creating program: " + log);
            }
        }

        // This throws only when createShaderProgram itself returned 0; a link failure has already
        // thrown above.
        if (handle == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    @Override
    public void reloadOpenGLAssets() {
        // Forces the next isActive check to fail so glUseProgram runs with the new handle, and
        // drops uniform locations from the old program. link rewrites the attribute indices with
        // the same values.
        ActiveShaderProgramId = -1;
        uniformIndicesByName.clear();

        vertexShader.compile();
        fragmentShader.compile();
        link();
    }

    public void setUniformMatrixVariable(String name, float[] data) {
        // The cache is keyed by name only and is shared by all three uniform setters. A location
        // of -1 is cached as well, and GL ignores uniform calls at -1, so an unused uniform logs
        // only one warning.
        if (!uniformIndicesByName.containsKey(name)) {
            int idx = GLES20.glGetUniformLocation(handle, name);

            if (idx == -1) {
                // The location can be -1 when the variable isn't used, so it should generally be safe to
                // suppress this.... but log it anyway
                logger.warn("Possible error, uniform '{}' has location -1 in ShaderProgram(id={})", name, handle);
            }

            uniformIndicesByName.put(name, idx);
        }

        GLES20.glUniformMatrix4fv(uniformIndicesByName.get(name), 1, false, data, 0);
    }

    public void setUniformVector4Variable(String name, float x, float y, float z, float w) {
        if (!uniformIndicesByName.containsKey(name)) {
            int idx = GLES20.glGetUniformLocation(handle, name);

            if (idx == -1) {
                // The location can be -1 when the variable isn't used, so it should generally be safe to
                // suppress this.... but log it anyway
                logger.warn("Possible error, uniform '{}' has location -1 in ShaderProgram(id={})", name, handle);
            }

            uniformIndicesByName.put(name, idx);
        }

        GLES20.glUniform4f(uniformIndicesByName.get(name), x, y, z, w);
    }

    public void setUniformIntegerVariable(String name, int value) {
        if (!uniformIndicesByName.containsKey(name)) {
            int idx = GLES20.glGetUniformLocation(handle, name);

            if (idx == -1) {
                // The location can be -1 when the variable isn't used, so it should generally be safe to
                // suppress this.... but log it anyway
                logger.warn("Possible error, uniform '{}' has location -1 in ShaderProgram(id={})", name, handle);
            }

            uniformIndicesByName.put(name, idx);
        }

        GLES20.glUniform1i(uniformIndicesByName.get(name), value);
    }

    /**
     * Returns the live map, which holds only the names bound in link; render reads attribute
     * locations from it.
     */
    public Map<String, Integer> getAttributeIndicesByName() {
        return attributeIndicesByName;
    }

    public int getHandle() {
        return handle;
    }
}
