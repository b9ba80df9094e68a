// Renderer stand-in (stands in for the device's GL thread and EGL surface, which Robolectric does
// not have). A Robolectric shadow of android.opengl.GLSurfaceView, registered in
// src/test/resources/robolectric.properties; GL calls themselves are answered by StandInGLES20.
// It draws nothing: it only calls the view's Renderer as the GL thread would, so that the game's
// own renderer (mobilestorm's ViewportRenderer) runs unchanged.
package com.ixdaria.stubs.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once the view has a renderer, is attached to a window and is resumed, and the main looper has
 * run the traversal in progress (as a device creates the surface after it), a thread of its own
 * ("GLThread n") calls the renderer as the GL thread does: onSurfaceCreated when there is no
 * context yet, onSurfaceChanged with the view's size (or 1280x720 while the view has none) at the
 * start and whenever the size changes, then onDrawFrame about 30 times a second, running the
 * runnables given to queueEvent before each frame. It draws in either render mode; requestRender
 * has nothing to add. onPause and detaching from the window stop the thread. The context is kept
 * over a pause only when the view asks for it (setPreserveEGLContextOnPause), as a device that can
 * keep it does; otherwise, and after a detach, the next start calls onSurfaceCreated again.
 * The GL10 and EGLConfig arguments are null: there is no EGL here.
 */
@Implements(GLSurfaceView.class)
public class StandInGLSurfaceView extends ShadowSurfaceView {
    private static final Logger logger = LoggerFactory.getLogger("StandInGLSurfaceView");

    private static final long FrameIntervalMillis = 33;
    private static final int DefaultWidth = 1280;
    private static final int DefaultHeight = 720;
    private static final long StopTimeoutMillis = 2000;

    private static final AtomicInteger ThreadCount = new AtomicInteger();
    private static final Set<StandInGLSurfaceView> Started = Collections.newSetFromMap(new ConcurrentHashMap<StandInGLSurfaceView, Boolean>());

    @RealObject
    private GLSurfaceView realView;

    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean attached;
    private boolean resumed;

    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();

    /**
     * The thread that draws; a thread that is no longer this one ends after its frame.
     */
    private volatile Thread glThread;
    private volatile boolean contextCreated;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }

        this.renderer = renderer;

        // Attaching and detaching are followed through the view's own listener, so the real
        // onAttachedToWindow and onDetachedFromWindow still run.
        attached = realView.isAttachedToWindow();
        realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                attached = true;
                update();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                attached = false;
                update();
                contextCreated = false;
            }
        });

        update();
    }

    @Implementation
    protected void onResume() {
        resumed = true;
        update();
    }

    @Implementation
    protected void onPause() {
        resumed = false;
        update();
        if (!realView.getPreserveEGLContextOnPause()) {
            contextCreated = false;
        }
    }

    @Implementation
    protected void queueEvent(Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("r must not be null");
        }

        events.add(runnable);
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    // The surface callbacks reach the GL thread on a device; here the thread needs no surface.

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    @Resetter
    public static void reset() {
        for (StandInGLSurfaceView standIn : Started) {
            standIn.stop();
        }
    }

    private void update() {
        if (isWanted()) {
            // On a device the surface, and with it onSurfaceChanged, comes after the traversal
            // that attaches the view, applies the window insets and lays it out.
            realView.post(new Runnable() {
                @Override
                public void run() {
                    if (isWanted()) {
                        start();
                    }
                }
            });
        } else {
            stop();
        }
    }

    private boolean isWanted() {
        return renderer != null && attached && resumed;
    }

    private synchronized void start() {
        if (glThread != null) {
            return;
        }

        glThread = new Thread(this::guardedRun, "GLThread " + ThreadCount.incrementAndGet());
        Started.add(this);
        glThread.start();
    }

    private void stop() {
        Thread thread;
        synchronized (this) {
            thread = glThread;
            glThread = null;
        }

        Started.remove(this);

        // As GLSurfaceView.onPause does, wait for the frame in progress to end.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(StopTimeoutMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void guardedRun() {
        try {
            if (!contextCreated) {
                renderer.onSurfaceCreated(null, null);
                contextCreated = true;
            }

            int width = 0;
            int height = 0;
            long nextFrameTime = System.currentTimeMillis();

            while (glThread == Thread.currentThread()) {
                Runnable event;
                while ((event = events.poll()) != null) {
                    event.run();
                }

                int viewWidth = realView.getWidth() > 0 ? realView.getWidth() : DefaultWidth;
                int viewHeight = realView.getHeight() > 0 ? realView.getHeight() : DefaultHeight;
                if (viewWidth != width || viewHeight != height) {
                    width = viewWidth;
                    height = viewHeight;
                    renderer.onSurfaceChanged(null, width, height);
                }

                renderer.onDrawFrame(null);

                nextFrameTime += FrameIntervalMillis;
                long delay = nextFrameTime - System.currentTimeMillis();
                if (delay > 0) {
                    Thread.sleep(delay);
                } else {
                    nextFrameTime = System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // On a device an exception on the GL thread ends the app; here it ends the frames.
            logger.error("Renderer failed on the GL thread; no more frames", t);
            synchronized (this) {
                if (glThread == Thread.currentThread()) {
                    glThread = null;
                }
            }
            Started.remove(this);
        }
    }
}
