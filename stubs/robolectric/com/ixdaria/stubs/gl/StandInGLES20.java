// Renderer stand-in (stands in for the device's OpenGL ES 2.0 driver, which Robolectric does not
// have). A Robolectric shadow of android.opengl.GLES20, registered in
// src/test/resources/robolectric.properties, used with StandInGLSurfaceView.
package com.ixdaria.stubs.gl;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Answers the queries that the engine makes as a plain GLES 2.0 device does: new texture, buffer,
 * shader and program names (counting up from 1, never reused), shaders that compile and programs
 * that link, no errors, and the strings of a GLES 2.0 driver without non-power-of-two textures.
 * Every other GLES20 call does nothing and returns 0, as Robolectric leaves native methods.
 * Nothing is drawn, so glReadPixels leaves the buffer as it is (a blank screenshot).
 */
@Implements(GLES20.class)
public class StandInGLES20 {
    private static final String Extensions = "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_packed_depth_stencil "
            + "GL_OES_element_index_uint GL_OES_standard_derivatives GL_OES_vertex_array_object "
            + "GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_format_BGRA8888";

    private static final AtomicInteger LastTextureId = new AtomicInteger();
    private static final AtomicInteger LastBufferId = new AtomicInteger();
    private static final AtomicInteger LastShaderId = new AtomicInteger();
    private static final AtomicInteger LastProgramId = new AtomicInteger();

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            textures[offset + i] = LastTextureId.incrementAndGet();
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = LastBufferId.incrementAndGet();
        }
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return LastShaderId.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return LastProgramId.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = (pname == GLES20.GL_COMPILE_STATUS) ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = (pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS) ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static int glGetError() {
        return GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return "Stand-in";
            case GLES20.GL_RENDERER:
                return "Renderer stand-in (draws nothing)";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS:
                return Extensions;
            default:
                return null;
        }
    }

    @Resetter
    public static void reset() {
        LastTextureId.set(0);
        LastBufferId.set(0);
        LastShaderId.set(0);
        LastProgramId.set(0);
    }
}
