/*
 * Draws tinted, spinning, shrinking sprites that start at the middle of the view's right edge and
 * drift left, within a narrow random spread of angles. Attaching to a window resets the clocks and
 * starts AnimationHandler. Each 20 ms tick calls updateView, which moves and removes particles,
 * spawns at most one, stores the time and invalidates so onDraw paints the live ones. Detaching
 * stops the loop. The handler holds the view weakly, so once the view is collected no new tick is
 * scheduled.
 */
package com.ixdaria.cardgame.ui.reveal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixdaria.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// View that draws particles flying toward the left side of the screen

public class RevealMessageParticleContainerView extends View {

    // Particle source image
    Bitmap particleBitmap;
    // List of currently active particles
    List<Particle> particles;
    // Drives the update loop
    private AnimationHandler animationHandler;
    // Customizable settings
    private int birthRate; // particles/sec
    private float particleVelocity; // pixels/millisecond
    /**
     * Base heading in radians; 0 combined with a negative velocity moves particles left.
     */
    private float particleAngle;
    /**
     * Total spread: each particle's heading is the base plus a uniform offset within half this
     * value either way.
     */
    private float particleAngleRange;
    private long particleLifetimeMillis;
    private float particleInitialScale;
    private float particleScaleVelocity; // scale change / millisecond
    private float particleSpin; // radians/millisecond
    /**
     * Fraction of 255 by which each color channel is randomly shifted.
     */
    private float colorRange;

    // Internal management vars
    private long nextParticleTime;
    /**
     * Baseline for measuring the elapsed time on each tick.
     */
    private long lastUpdateTime;

    public RevealMessageParticleContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
        readAttrs(context, attrs);
    }

    public RevealMessageParticleContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
        readAttrs(context, attrs);
    }

    public RevealMessageParticleContainerView(Context context) {
        super(context);

        // A view built in code has no attributes to read, so it keeps the defaults.
        initialize();
    }

    protected void initialize() {
        animationHandler = new AnimationHandler(this);

        // At 30 per second, a new particle is due every round(1000 / 30) = 33 ms.
        birthRate = 30;
        particles = new ArrayList<Particle>();
        particleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tspark);
        particleVelocity = -0.6f;
        particleAngle = 0;
        particleAngleRange = 0.20943952f; // pi / 15
        particleLifetimeMillis = 500;
        particleInitialScale = 2.5f;
        // From 2.5, this rate would reach zero after about 714 ms, so the 500 ms lifetime ends
        // particles first, at scale 2.5 − 1.75 = 0.75.
        particleScaleVelocity = -0.0035f;
        particleSpin = 0.0062831854f; // 2 * pi / 1000
        colorRange = 0.1f;
    }

    protected void readAttrs(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RevealMessageParticleContainerView, 0, 0);

        // Each attribute replaces its default only when it is set in the layout.
        particleVelocity = attributes.getDimension(R.styleable.RevealMessageParticleContainerView_particleVelocity, particleVelocity);
        particleInitialScale = attributes.getDimension(R.styleable.RevealMessageParticleContainerView_particleInitialScale, particleInitialScale);
        particleScaleVelocity = attributes.getDimension(R.styleable.RevealMessageParticleContainerView_particleScaleVelocity, particleScaleVelocity);

        // A TypedArray must be recycled once its values have been read.
        attributes.recycle();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting the clock keeps the first tick from seeing a large elapsed time, and setting
        // nextParticleTime to now makes the first tick spawn a particle.
        lastUpdateTime = SystemClock.uptimeMillis();
        nextParticleTime = lastUpdateTime;
        animationHandler.start();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animationHandler.stop();
    }

    protected void updateView() {
        long now = SystemClock.uptimeMillis();
        long elapsedMillis = now - lastUpdateTime;

        // Check animating particles
        Iterator<Particle> particlesIterator = particles.iterator();
        while (particlesIterator.hasNext()) {
            Particle particle = particlesIterator.next();
            // Particles move by the real elapsed time, so motion speed does not depend on how
            // often ticks arrive.
            particle.updatePosition(elapsedMillis);
            if (particle.isDead()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                particlesIterator.remove();
            }
        }

        // Check for new births
        boolean canProduce = true;
        // After a stall the schedule catches up but creates only one particle. Example:
        // nextParticleTime at now − 70 steps through −70, −37 and −4, spawns one particle and ends
        // at now + 29.
        while (nextParticleTime <= now) {
            // Don't overproduce when we have to catch up with time
            if (canProduce) {
                Particle newParticle = new Particle();
                particles.add(newParticle);
                canProduce = false;
            }
            nextParticleTime += Math.round(1000f / birthRate);
        }

        lastUpdateTime = now;
        // invalidate schedules onDraw with the updated particles.
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Particle p : particles) {
            p.draw(canvas);
        }
    }

    protected class Particle {
        float scale;
        float x, y;
        float rotation;
        double angle;
        long particleAge;
        Paint paint;

        public Particle() {
            int particleColor;

            // Each channel is 128 shifted by up to ±12.75 before rounding, so it lands between 115
            // and 141, with alpha 192.
            particleColor = Color.argb(192, randColor(128), randColor(128), randColor(128));

            paint = new Paint();
            paint.setColor(particleColor);
            LightingColorFilter colorFilter = new LightingColorFilter(particleColor, 1);
            paint.setColorFilter(colorFilter);
            paint.setAlpha(192);
            // ADD blending brightens the places where particles overlap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

            scale = particleInitialScale;
            rotation = 0f;
            angle = particleAngle + (Math.random() - 0.5) * particleAngleRange;

            // Set the initial coordinates
            x = getWidth() - (scale * particleBitmap.getWidth()) / 2f;
            y = getHeight() / 2;
        }

        public int randColor(int baseColor) {
            int result = baseColor;
            // The shift is clamped to 0–255 so the value is a valid color channel.
            result += (int)Math.round((Math.random() - 0.5) * (double)colorRange * 255d);
            if (result > 255) result = 255;
            if (result < 0) result = 0;
            return result;
        }

        public boolean isDead() {
            // The clamp in updatePosition lets scale reach exactly 0, so this test ends fully
            // shrunk particles.
            return particleAge >= particleLifetimeMillis || scale == 0;
        }

        public void updatePosition(long elapsedMillis) {
            double dx, dy;

            // Example: 20 ms at −0.6 px/ms with angle 0 gives dx = −12, a 12 px move left.
            dx = particleVelocity * (float)elapsedMillis * Math.cos(angle);
            dy = particleVelocity * (float)elapsedMillis * Math.sin(angle);
            x += dx;
            y += dy;
            scale += particleScaleVelocity * (float)elapsedMillis;
            // Clamping keeps a negative scale from flipping the sprite and lets isDead catch it.
            if (scale < 0) scale = 0;
            rotation += particleSpin * (float)elapsedMillis;
            particleAge += elapsedMillis;
        }

        public void draw(Canvas canvas) {
            if (scale == 0 || isDead()) {
                return;
            }

            Matrix matrix = new Matrix();
            matrix.postTranslate(-particleBitmap.getWidth()/2f, -particleBitmap.getHeight()/2f);
            // The bitmap is first centered on the origin so it rotates about its own center;
            // rotation is kept in radians and converted to degrees here.
            matrix.postRotate((float)((180f * rotation) / Math.PI));
            matrix.postTranslate(x, y);
            // Scaling about (x, y) after the move keeps the sprite centered on its position at any
            // scale.
            matrix.postScale(scale, scale, x, y);
            canvas.drawBitmap(particleBitmap, matrix, paint);
        }
    }

    protected static class AnimationHandler extends Handler {
        WeakReference<RevealMessageParticleContainerView> viewRef;
        public AnimationHandler(RevealMessageParticleContainerView view) {
            // The weak reference keeps pending messages from holding the view in memory.
            viewRef = new WeakReference<>(view);
        }

        public void handleMessage(Message msg) {
            final RevealMessageParticleContainerView container = viewRef.get();
            if (container != null) {
                container.updateView();
                // The next tick is only scheduled while the view still exists, so a collected view
                // ends the loop.
                next();
            }
        }

        public void next() {
            // Make sure only one message scheduled at a time
            removeMessages(0);

            // Target 50fps
            sendMessageDelayed(obtainMessage(0), 20);
        }

        public void start() {
            // Stop so there's only one message scheduled at a time
            stop();

            next();
        }

        public void stop() {
            // Only message code 0 is used, so this clears every pending tick.
            removeMessages(0);
        }
    }
}
