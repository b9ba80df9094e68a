/*
 * A mutable pair of an animation and its absolute start time in time-source ticks. Animator starts
 * the animation once its clock reaches that time.
 */
package com.ixdaria.mobilestorm.animation;

public class ScheduledAnimation {
    private Animation animation;
    private long startTime;
    
    public ScheduledAnimation(Animation animation, long startTime) {
        this.animation = animation;
        this.startTime = startTime;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
