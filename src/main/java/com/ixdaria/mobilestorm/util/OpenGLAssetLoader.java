/*
 * Callback that rebuilds an object's OpenGL resources when the manager reruns loaders.
 */
package com.ixdaria.mobilestorm.util;

public interface OpenGLAssetLoader {

    void reloadOpenGLAssets();
}
