package com.ixdaria.mobilestorm.animation;

import com.ixdaria.callbacks.AbstractFinishable;

/**
 * Base of the animations that the Animator drives. Time is in seconds: update adds each delta to
 * currentTime, and subclasses write their property in updateInternal from currentTime / length.
 * Once currentTime reaches the length the animation finishes instead, so the last update is always
 * finish(), and finished() then runs the afterFinished callbacks (Animator's removal, waiting
 * FinishableSets). An animation finishes or stops once; later calls do nothing.
 */
public abstract class Animation extends AbstractFinishable {

    /**
     * Seconds since start().
     */
    protected float currentTime;

    /**
     * Seconds for one run.
     */
    protected float length;

    protected Interpolator interpolator;

    /**
     * Runs of the animation; 0 counts as one. Nothing sets it, so every animation runs once.
     */
    private int repeatCount;

    /**
     * Used by the Animator only to order its running animations; 0 means not set yet.
     */
    private float endTime;

    private volatile boolean started;
    private volatile boolean done;

    public Animation() {
        this.interpolator = Interpolators.LinearInterpolator;
    }

    /**
     * Never finishes here, even with a length of 0: callers add the animation to a FinishableSet
     * after submitting it, and a set whose first child has already finished would finish before
     * the rest are added. The first update finishes it.
     */
    public void start() {
        currentTime = 0.0f;
        started = true;
    }

    /**
     * Ends the animation where it is (no end value is written) and releases whatever waits on it.
     */
    public void stop() {
        end();
    }

    /**
     * Called by the Animator on every tick with the seconds since the last tick.
     */
    public void update(float deltaTime) {
        if (done) {
            // Stopped before the Animator started it: the Animator's removal callback ran when it
            // was added, and this runs nothing more.
            finished();
            return;
        }

        if (!started) {
            return;
        }

        currentTime += deltaTime;

        // A length of 0 (or less) finishes on the first update, without updateInternal dividing
        // by it.
        if (currentTime >= length * Math.max(1, repeatCount)) {
            finish();
        } else {
            updateInternal(deltaTime);
        }
    }

    protected abstract void updateInternal(float deltaTime);

    /**
     * Subclasses that override this write their end state first and then call super.finish().
     */
    public void finish() {
        end();
    }

    private void end() {
        synchronized (this) {
            if (done) {
                return;
            }

            done = true;
        }

        finished();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public float getLength() {
        return length;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }
}
