/*
 * An OpenGL ES 2.0 view that draws through an injected viewport renderer and turns Android touch
 * input into TouchEvent objects for a list of handlers. Raw events go first to a GestureDetector,
 * whose callbacks on this class wrap each gesture as a typed TouchEvent; events it does not
 * consume are mapped from their action code. While the view is resumed, a timer asks the scene
 * whether a frame is needed and requests one only then.
 */
package com.ixdaria.mobilestorm;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;
import com.ixdaria.android.input.TouchEventType;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.rendering.ViewportRenderer;
import com.ixdaria.mobilestorm.scenegraph.Scene;
import com.ixdaria.mobilestorm.sceneobjects.Plane;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileStormSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private static final Logger logger = LoggerFactory.getLogger("MobileStormSurfaceView");

    /**
     * Set through setScene and read from the render timer thread.
     */
    protected Scene scene;

    private List<TouchEventHandler> touchEventHandlers;

    private GestureDetector gestureDetector;
    private ViewportRenderer viewportRenderer;
    private Plane selectionPlane;
    private Timer renderTimer;

    public MobileStormSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public MobileStormSurfaceView(Context context) {
        super(context);
        setup(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first; when it consumes the event, the raw mapping
        // below is skipped.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Actions not matched below stay None and are still delivered to the handlers.
        TouchEventType eventType = TouchEventType.None;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            eventType = TouchEventType.Down;
        } else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
            eventType = TouchEventType.Move;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            eventType = TouchEventType.Up;
        }

        TouchEvent touchEvent = new TouchEvent(eventType, event, null, 0, 0);
        boolean handled = onTouchEventInternal(touchEvent);
        // Consuming ACTION_DOWN keeps Android sending the rest of the gesture to this view, even
        // when no handler took the down event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        return handled;
    }

    /**
     * setRenderer below reads the viewportRenderer field, which is assigned only by
     * setViewportRenderer, the target of the MainViewportRenderer injection request.
     */
    private void setup(Context context) {
        this.touchEventHandlers = new ArrayList<>();

        DependencyInjector.registerObject(this, "MobileStormSurfaceView");
        DependencyInjector.requestInjection(this, "MainViewportRenderer", "viewportRenderer");
        DependencyInjector.requestInjection(this, "TouchEventHandlers", "touchEventHandlers");
        DependencyInjector.requestInjection(this, Scene.class);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(viewportRenderer);
        // Asks to keep the EGL context through onPause so GL resources survive a pause where the
        // device allows it.
        setPreserveEGLContextOnPause(true);

        // Frames are requested by the render timer when the scene needs it
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Every handler sees the event even after another has handled it; the result is true when any
     * handler returned true.
     */
    private boolean onTouchEventInternal(TouchEvent touchEvent) {
        boolean handled = false;
        for (TouchEventHandler handler : touchEventHandlers) {
            boolean result = handler.onTouchEvent(touchEvent);
            if (result) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return onTouchEventInternal(new TouchEvent(TouchEventType.SingleTapConfirmed, e, null, 0, 0));
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Returning false leaves double taps to onDoubleTapEvent, which receives each down, move
        // and up inside the double tap.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return onTouchEventInternal(new TouchEvent(TouchEventType.DoubleTap, e, null, 0, 0));
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return onTouchEventInternal(new TouchEvent(TouchEventType.Down, e, null, 0, 0));
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        onTouchEventInternal(new TouchEvent(TouchEventType.ShowPress, e, null, 0, 0));
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return onTouchEventInternal(new TouchEvent(TouchEventType.SingleTapUp, e, null, 0, 0));
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Scroll distances, and fling velocities below, travel in the two float slots that other
        // events leave at 0.
        return onTouchEventInternal(new TouchEvent(TouchEventType.Scroll, e1, e2, distanceX, distanceY));
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        onTouchEventInternal(new TouchEvent(TouchEventType.LongPress, e, null, 0, 0));
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // The tiny offset keeps the ratio below from dividing by zero when velocityX is 0.
        velocityX += 0.00001f;
        velocityY += 0.00001f;

        float velocityLimit = 1;
        float distanceLimit = 0.05f;
        float displayWidth = AndroidUtils.getDisplayMetrics().widthPixels;
        // A swipe needs vertical speed above horizontal speed and sideways travel of at most 5% of
        // the display width; anything else is a plain fling. Velocities (100, -500) with 20 px
        // sideways on a 1080 px display give a ratio of 5 and a fraction of 0.019, so a SwipeUp.
        if (!(Math.abs(velocityY) / Math.abs(velocityX) > velocityLimit)
                || ! (Math.abs(e2.getX() - e1.getX()) / displayWidth <= distanceLimit))
        {
            return onTouchEventInternal(new TouchEvent(TouchEventType.Fling, e1, e2, velocityX, velocityY));
        }

        // Negative velocityY means upward motion in screen coordinates.
        if (velocityY < 0)
        {
            return onTouchEventInternal(new TouchEvent(TouchEventType.SwipeUp, e1, e2, velocityX, velocityY));
        }
        else
        {
            return onTouchEventInternal(new TouchEvent(TouchEventType.SwipeDown, e1, e2, velocityX, velocityY));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The null check keeps a repeated onResume from starting a second timer.
        if (renderTimer == null)
        {
            renderTimer = new Timer("MobileStormSurfaceView-RenderTimer-" + Integer.toHexString(this.hashCode()));
            // Every 16 ms, about 60 times a second, a frame is requested only when the scene
            // reports it needs one; requestRender may be called from this timer thread.
            renderTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (scene.getNeedsToBeRendered())
                    {
                        requestRender();
                    }
                }
            }, 0L, 16);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (renderTimer != null)
        {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and the next
            // onResume builds a new one.
            renderTimer.cancel();
            renderTimer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);
        logger.trace("MobileStormSurfaceView.surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        viewportRenderer.onSurfaceDestroyed();
        logger.trace("MobileStormSurfaceView.surfaceDestroyed");
    }

    public void setViewportRenderer(ViewportRenderer viewportRenderer) {
        this.viewportRenderer = viewportRenderer;
    }

    public void setTouchEventHandlers(List<TouchEventHandler> touchEventHandlers) {
        this.touchEventHandlers = touchEventHandlers;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public boolean isRenderingActive() {
        return viewportRenderer.isActive();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The insets go to both the shared utility and the renderer before the default handling.
        AndroidUtils.setWindowInsets(insets);
        viewportRenderer.setWindowInsets(insets);

        return super.onApplyWindowInsets(insets);
    }
}
