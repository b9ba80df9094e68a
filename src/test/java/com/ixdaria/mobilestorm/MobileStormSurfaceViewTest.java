/*
 * Drives a MobileStormSurfaceView inside a Robolectric activity and checks that resuming it
 * initializes OpenGL on a separate GL thread, renders frames and sizes the viewport, and that
 * pausing it stops rendering. The scene, texture loader, renderer and notification center come
 * from MobileStormTestObjects through the DependencyInjector, which the @After method clears
 * afterwards. Observers record the thread each notification arrives on and build a textured quad
 * once OpenGL is up, while a frame observer counts frames. The test idles the main looper until
 * both notifications are in or five seconds pass.
 */
package com.ixdaria.mobilestorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.Viewport;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.FrameObserver;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;
import com.galroren.util.Function;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The surface view as MainActivity uses it, with the renderer stand-in in place of the device's GL
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileStormSurfaceViewTest {

    @After
    public void resetInjector() {
        // Drops everything registered here, including the frame observer this test adds to
        // "FrameObservers", so nothing carries into the next test.
        DependencyInjector.reset();
    }

    @Test
    public void resumedSurfaceViewInitializesOpenGLAndRendersFrames() throws Exception {
        // Must come first: it resets the injector and registers the objects that the lookups below
        // fetch by class or global id.
        final Scene scene = MobileStormTestObjects.createObjects();
        final TextureLoader textureLoader = DependencyInjector.getObjectWithClass(TextureLoader.class);
        ViewportRenderer viewportRenderer = DependencyInjector.getObjectWithGlobalId("MainViewportRenderer");
        NotificationCenter notificationCenter = DependencyInjector.getObjectWithGlobalId("NotificationCenter");

        // Written from the GL thread and the test thread while the polling loop reads its size,
        // hence a copy-on-write list; each entry is "name:thread" so the asserts can check both
        // order and thread.
        final List<String> notificationThreads = new CopyOnWriteArrayList<>();
        // Set by the upload callback and read at the end to check that the texture received a GL
        // id.
        final AtomicReference<Texture> uploadedTexture = new AtomicReference<>();

        // As SceneControllerLifecycleManager does, build the scene once OpenGL is initialized: a
        // quad (its shaders come from the raw resources) with a texture loaded from a bitmap.
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                // Records the posting thread, which the assertion below expects to be named
                // "GLThread ...".
                notificationThreads.add("OpenGLInitialized:" + Thread.currentThread().getName());

                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        TexturedQuad quad = new TexturedQuad();
                        // A 48x32 ARGB bitmap; its pixels do not matter, only that the loader
                        // uploads it and reports the texture through the callback.
                        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
                        quad.setFrontTexture(textureLoader.loadTextureFromBitmap(bitmap, "test", new Function<Texture>() {
                            @Override
                            public void run(Texture texture) {
                                uploadedTexture.set(texture);
                            }
                        }));
                        scene.getRootSceneNode().createChild().addSceneObject(quad);
                    }
                });
            }
        }, "OpenGLInitialized");
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                // Expected on the test's own thread, because this notification goes through the
                // main looper that the polling loop idles.
                notificationThreads.add("FirstFrameRendered:" + Thread.currentThread().getName());
            }
        }, "FirstFrameRendered");

        final AtomicLong framesRendered = new AtomicLong();
        // Counts frames so that the pause check can compare the count before and after a delay.
        DependencyInjector.registerObjectInList(new FrameObserver() {
            @Override
            public void onFrameRendered(long frameNumber) {
                framesRendered.incrementAndGet();
            }
        }, "FrameObservers");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As AstarActivity does, so that the view receives the window insets that Viewport waits for.
        activity.getWindow().setDecorFitsSystemWindows(false);
        MobileStormSurfaceView surfaceView = new MobileStormSurfaceView(activity);
        activity.setContentView(surfaceView);
        // Starts rendering; without it no GL thread runs and neither notification is ever posted.
        surfaceView.onResume();

        // Gives up after 5000 ms of real time; a timeout falls through to the assertions, which
        // then fail on the notification count.
        long deadline = System.currentTimeMillis() + 5000;
        while (notificationThreads.size() < 2 && System.currentTimeMillis() < deadline) {
            // FirstFrameRendered is posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Lets the GL thread run between idles of the main looper.
            Thread.sleep(10);
        }

        assertTrue(viewportRenderer.isActive());
        assertEquals(2, notificationThreads.size());
        assertTrue(notificationThreads.get(0).startsWith("OpenGLInitialized:GLThread "));
        // The second entry must be FirstFrameRendered, so initialization is seen before the first
        // frame.
        assertEquals("FirstFrameRendered:" + Thread.currentThread().getName(), notificationThreads.get(1));
        // Calling getId throws if the callback never ran and left the reference empty.
        assertTrue(uploadedTexture.get().getId() > 0);
        // onSurfaceChanged brought the view's size, and the insets had come first: the frustum is set.
        Viewport viewport = viewportRenderer.getViewport();
        // The renderer's viewport took the view's pixel width from onSurfaceChanged.
        assertEquals(surfaceView.getWidth(), viewport.getPixelWidth());
        assertTrue(scene.getMatrixStack().getProjectionMatrix()[0] > 0.0f);

        surfaceView.onPause();
        // Read only after onPause has returned, so any later increase would be a frame rendered
        // while paused.
        long framesAtPause = framesRendered.get();
        Thread.sleep(150);
        // After 150 ms the count must be unchanged.
        assertEquals(framesAtPause, framesRendered.get());
    }
}
