package com.ixdaria.mobilestorm.rendering;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.FrameObserver;
import com.ixdaria.mobilestorm.util.OpenGLErrorTracker;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles rendering OpenGL frames for the viewport.
 */
public class ViewportRenderer implements GLSurfaceView.Renderer {

    private boolean openGLInitialized;

    private Viewport viewport;

    private NotificationCenter notificationCenter;
    private List<FrameObserver> frameObservers;

    // Queue for tasks that need to run on the GL thread.
    private List<Runnable> glThreadTasks;
    /**
     * Null until onSurfaceCreated, so runOnGLThread queues every task before then.
     */
    private Thread glThread;

    // Whether the first frame rendered notification has been sent
    private boolean firstFrameRenderedNotificationSent;

    private OpenGLErrorTracker errorTracker;

    // Count the number of frames rendered.
    private long framesRendered;

    private static final Logger logger = LoggerFactory.getLogger("ViewportRenderer");

    public ViewportRenderer() {
        // Request injection of dependencies.
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "FrameObservers", "frameObservers");

        glThreadTasks = Collections.synchronizedList(new ArrayList<Runnable>());
        openGLInitialized = false;
        this.framesRendered = 0;
        this.firstFrameRenderedNotificationSent = false;
    }

    /**
     * On the GL thread the task runs at once, so a task that schedules another runs it inline.
     * Tasks from other threads run after the next frame's render.
     */
    public void runOnGLThread(Runnable runnable) {
        if (Thread.currentThread().equals(glThread)) {
            runnable.run();
        } else {
            glThreadTasks.add(runnable);
        }
    }

    public void onDrawFrame(GL10 gl) {

        viewport.render();

        // Run tasks queued up for the GL thread.
        if (!glThreadTasks.isEmpty()) {
            synchronized (glThreadTasks) {
                for (Runnable task : glThreadTasks) {
                    task.run();
                }

                glThreadTasks.clear();
            }
        }

        framesRendered++;
        // Fires once per surface, on the second frame. onSurfaceCreated and onSurfaceDestroyed
        // both reset the flag.
        if (framesRendered > 1 && firstFrameRenderedNotificationSent == false) {
            // Send notification that the first frame was rendered, delayed by one frame.
            sendFirstFrameRenderedNotification();

            // Never call this again
            firstFrameRenderedNotificationSent = true;
        }

        // Observers see counts starting at 1 again after each new surface. frameObservers comes
        // from injection and must be set before the first frame.
        for (FrameObserver frameObserver: frameObservers) {
            frameObserver.onFrameRendered(framesRendered);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on the GL thread, which the glViewport call in updateViewport needs.
        viewport.setDimensions(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        logger.trace("ViewportRenderer.onSurfaceCreated");

        // Save the gl thread.
        glThread = Thread.currentThread();

        // Reset this value every time a surface is created.
        framesRendered = 0;
        firstFrameRenderedNotificationSent = false;

        // Initialize the clear color
        GLES20.glClearColor(viewport.getClearColorR(), viewport.getClearColorG(), viewport.getClearColorB(), 1.0f);

        // Enable culling and depth test.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Enable blending. Allows drawing with transparency.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Posted for every new surface. OpenGLInitialized below is posted only once per renderer
        // because openGLInitialized is never reset.
        notificationCenter.postNotification("OpenGLSurfaceCreated", null);

        if (openGLInitialized == false) {
            notificationCenter.postNotification("OpenGLInitialized", null);
            openGLInitialized = true;
        }
    }

    public void onSurfaceDestroyed() {

        logger.trace("ViewportRenderer.onSurfaceDestroyed");

        // Reset this value every time a surface is destroyed.
        framesRendered = 0;
        firstFrameRenderedNotificationSent = false;
    }

    /**
     * Sends out a notification on the UI thread that the first frame was rendered.
     */
    private void sendFirstFrameRenderedNotification() {
        // Posting to the main looper means listeners run on the UI thread after this frame
        // returns, not inside onDrawFrame.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                notificationCenter.postNotification("FirstFrameRendered", null);
            }
        });
    }

    public Viewport getViewport() {
        return viewport;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public void setFrameObservers(List<FrameObserver> frameObservers) {
        this.frameObservers = frameObservers;
    }

    /**
     * True from the second frame of a surface until that surface is destroyed or recreated.
     */
    public boolean isActive() {
        return openGLInitialized && firstFrameRenderedNotificationSent;
    }

    public void setWindowInsets(WindowInsets windowInsets) {
        viewport.setWindowInsets(windowInsets);
    }
}
