/*
 * Wraps one GL shader object. compile creates it from the stored type, uploads the source and
 * compiles it, throwing with the driver's info log on failure. The id stays 0 until a compile
 * succeeds and goes back to 0 after a failed one, and finalize deletes only a positive id.
 * ShaderProgram.reloadOpenGLAssets calls compile again, and each call creates a new GL shader.
 */
package com.ixdaria.mobilestorm.shaders;

import android.opengl.GLES20;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.GLUtils;
import com.ixdaria.mobilestorm.util.OpenGLErrorTracker;

public class Shader {

    private String source;
    private int id;
    private ShaderType type;
    private OpenGLErrorTracker openGLErrorTracker;

    public Shader(ShaderType type, String source) {
        this.id = 0;
        this.type = type;
        this.source = source;

        DependencyInjector.requestInjection(this, OpenGLErrorTracker.class);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (id > 0)
            {
                GLUtils.deleteShader(id);
            }
        } finally {
            super.finalize();
        }
    }

    public void compile() {
        id = GLUtils.createShader(type.intValue());

        // On a zero id the tracker gets the first chance to throw with any pending GL error; the
        // generic exception covers the case where none is found.
        if (id == 0) {
            openGLErrorTracker.checkForErrorsAndThrowExceptionIfFound();

            throw new RuntimeException("Error creating shader (No GL Error)");
        }

        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // The log is read before deleteShader because it belongs to the shader object, and
        // resetting id to 0 keeps finalize from deleting it a second time.
        if (compileStatus[0] == 0) {
            final String log = GLES20.glGetShaderInfoLog(id);

            GLUtils.deleteShader(id);

            id = 0;

            throw new RuntimeException("Error compiling shader: " + log);
        }
    }

    public void setOpenGLErrorTracker(OpenGLErrorTracker openGLErrorTracker) {
        this.openGLErrorTracker = openGLErrorTracker;
    }

    public int getId() {
        return id;
    }

    public ShaderType getType() {
        return type;
    }
}
