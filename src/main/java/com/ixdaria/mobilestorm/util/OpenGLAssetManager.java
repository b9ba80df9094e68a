/*
 * Keeps weak references to objects that can rebuild their OpenGL resources, and calls them again
 * whenever a GL surface is created after OpenGL has been initialized. Two notifications drive it.
 * OpenGLInitialized sets a flag, and each later OpenGLSurfaceCreated walks the registry, calling
 * reloadOpenGLAssets on live loaders and pruning collected ones. Loaders run on the thread that
 * delivers the surface notification.
 */
package com.ixdaria.mobilestorm.util;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.exception.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenGLAssetManager {

    private static final Logger logger = LoggerFactory.getLogger("OpenGLAssetManager");

    private NotificationCenter notificationCenter;
    private ExceptionHandler exceptionHandler;

    /**
     * Registry of asset loaders, rerun whenever the OpenGL surface is created again after initialization.
     */
    private List<WeakReference<OpenGLAssetLoader>> assetLoaders = Collections.synchronizedList(new ArrayList<WeakReference<OpenGLAssetLoader>>());
    /**
     * Stays false until the OpenGLInitialized notification and is never reset, so surface
     * creations before that notification run no loaders.
     */
    private boolean openGLInitialized = false;

    public OpenGLAssetManager() {
        DependencyInjector.registerObject(this);
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // The notification center is used immediately, so injection must have set it before this
        // line.
        this.notificationCenter.addObserver(this, "openGLInitialized", "OpenGLInitialized");
        this.notificationCenter.addObserver(this, "openGLSurfaceCreated", "OpenGLSurfaceCreated");
    }

    public void openGLInitialized(Notification notification) {
        this.openGLInitialized = true;
    }

    public void openGLSurfaceCreated(Notification notification) {
        if (this.openGLInitialized) {
            runAllAssetLoaders();
        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the loader strongly or it may be
     * collected and silently dropped; registering the same loader twice runs it twice per surface
     * creation.
     */
    public void registerAssetLoader(OpenGLAssetLoader assetLoader) {
        logger.trace("Adding OpenGLAssetLoader: {}", assetLoader);
        // Takes the same lock as the iteration below, so a registration waits until a running
        // reload pass finishes.
        synchronized (assetLoaders) {
            assetLoaders.add(new WeakReference<OpenGLAssetLoader>(assetLoader));
        }
    }

    private void runAllAssetLoaders() {
        logger.trace("Running all OpenGLAssetLoaders...");
        // A synchronized list must still be locked by hand while iterating, otherwise a concurrent
        // add could cause ConcurrentModificationException; a loader that throws ends the pass, and
        // later loaders don't run.
        synchronized (assetLoaders) {
            Iterator<WeakReference<OpenGLAssetLoader>> it = assetLoaders.iterator();
            while (it.hasNext()) {
                WeakReference<OpenGLAssetLoader> assetLoaderRef = it.next();
                // The referent can be cleared at any time, so it is read once.
                OpenGLAssetLoader assetLoader = assetLoaderRef.get();
                if (assetLoader != null) {
                    logger.trace("Running OpenGLAssetLoader({})", assetLoader);
                    assetLoader.reloadOpenGLAssets();
                } else {
                    logger.debug("Skipping released OpenGLAssetLoader referenece.");
                    // Removing through the iterator drops the entry mid-loop without
                    // ConcurrentModificationException.
                    it.remove();
                }
            }
        }
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
