/*
 * Wraps creation and deletion of OpenGL ES buffers, textures, shaders and shader programs so that
 * each id is recorded in a shared per-kind list. Create calls append the id that GLES20 returns,
 * and delete calls remove it after the GL delete. ActiveItems therefore holds the ids created, but
 * not yet deleted, through these helpers. GLES20 calls need a current GL context on the calling
 * thread.
 */
package com.ixdaria.mobilestorm.util;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GLUtils {

    private static final Logger logger = LoggerFactory.getLogger("GLUtils");

    public static int genBuffer() {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);

        trackItem("Buffer", buffers[0], true);

        return buffers[0];
    }

    public static void deleteBuffer(int buffer) {
        GLES20.glDeleteBuffers(1, new int[] {buffer}, 0);

        trackItem("Buffer", buffer, false);
    }

    public static int genTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        trackItem("Texture", textures[0], true);

        return textures[0];
    }

    public static void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);

        trackItem("Texture", texture, false);
    }

    public static int createShader(int type) {
        int result = GLES20.glCreateShader(type);

        trackItem("Shader", result, true);

        return result;
    }

    public static void deleteShader(int shader) {
        GLES20.glDeleteShader(shader);

        trackItem("Shader", shader, false);
    }

    public static int createShaderProgram() {
        int shaderProgramId = GLES20.glCreateProgram();

        trackItem("ShaderProgram", shaderProgramId, true);

        return shaderProgramId;
    }

    public static void deleteShaderProgram(int shaderProgram) {
        GLES20.glDeleteProgram(shaderProgram);

        trackItem("ShaderProgram", shaderProgram, false);
    }

    /**
     * Keyed by the kind name passed to trackItem; a kind's list is created on first use and never
     * removed, even when empty.
     */
    private static final Map<String, List> ActiveItems = new ConcurrentHashMap<String, List>();

    public static void trackItem(String itemClass, int id, boolean add) {
        if (!ActiveItems.containsKey(itemClass)) {
            ActiveItems.put(itemClass, new ArrayList());
        }

        List items = ActiveItems.get(itemClass);

        if (add) {
            items.add(new Integer(id));
        } else {
            // Boxing to Integer selects remove(Object), which drops the first equal id, whereas a
            // plain int would call remove(int index); removing an id that isn't listed changes
            // nothing.
            items.remove(new Integer(id));
        }
    }
}
