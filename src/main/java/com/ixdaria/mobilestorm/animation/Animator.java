/*
 * Drives animations from an injected time source. updateAnimations measures the time since its
 * previous call, advances every active animation by it, then starts scheduled animations whose
 * start time has arrived. startAnimation and scheduleAnimation fix an animation's end time before
 * it runs, and the active list stays sorted by that end time. Finished animations leave the list
 * through the completion callback that startAnimation registers. The scheduled-list lock is taken
 * before the active-list lock when scheduled animations start.
 */
package com.ixdaria.mobilestorm.animation;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.util.TimeSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Animator {
    private static final Logger logger = LoggerFactory.getLogger("Animator");

    private TimeSource timeSource;
    private List<Animation> animations;
    private List<ScheduledAnimation> scheduledAnimations;
    /**
     * The animator's clock in time-source ticks, refreshed only by updateAnimations, so scheduling
     * offsets count from the last update rather than from the call.
     */
    private long currentTime;
    
    public Animator() {
        DependencyInjector.requestInjection(this, "AnimationTimeSource", "timeSource");
        
        animations = new ArrayList<Animation>();
        scheduledAnimations = new ArrayList<ScheduledAnimation>();
        // timeSource is read right after the injection request, so the injected source must
        // already be in place when that request returns.
        currentTime = timeSource.getCurrentTime();
    }

    public void updateAnimations() {
        long newCurrentTime = timeSource.getCurrentTime();
        // Ticks are divided by 1000 to match the factor of 1000 applied to offsets and lengths: a
        // 250-tick gap advances animations by 0.25.
        float elapsedTime = (newCurrentTime - currentTime) / 1000.0f;
        currentTime = newCurrentTime;
        
        // Note: the list must be copied since calls to Animation.update() can cause changes to the original list of animations.
        synchronized (animations) {
            List<Animation> animationsCopy = new ArrayList<Animation>(animations);
            for (Animation animation : animationsCopy) {
                animation.update(elapsedTime);
            }
        }

        synchronized (scheduledAnimations) {
            Iterator<ScheduledAnimation> scheduledAnimationIterator = scheduledAnimations.iterator();
            while (scheduledAnimationIterator.hasNext()) {
                ScheduledAnimation scheduledAnimation = scheduledAnimationIterator.next();
                if (currentTime >= scheduledAnimation.getStartTime()) {
                    // The end time set by scheduleAnimation is kept, because it is no longer 0;
                    // the animation's first update comes on the next call.
                    startAnimation(scheduledAnimation.getAnimation());
                    scheduledAnimationIterator.remove();
                }
            }
        }
    }
    
    public void startAnimation(final Animation animation) {
        updateEndTimeForAnimation(animation, 0.0f);

        synchronized (animations) {
            animations.add(animation);
    
            // Earliest end time first, so sooner-ending animations are updated first;
            // Collections.sort is stable, so equal end times keep insertion order.
            Collections.sort(animations, new Comparator<Animation>() {
                @Override
                public int compare(Animation animation1, Animation animation2) {
                    if (animation1.getEndTime() > animation2.getEndTime()) {
                        return 1;
                    } else if (animation1.getEndTime() < animation2.getEndTime()) {
                        return -1;
                    }
    
                    return 0;
                }
            });

            // The callback runs onAnimationCompleted, which is the only place an animation is
            // removed from the active list.
            animation.afterFinished(new Runnable() {
                @Override
                public void run() {
                    Animator.this.onAnimationCompleted(animation);
                }
            });
            
            animation.start();
        }
    }
    
    public void scheduleAnimation(Animation animation, float offset) {
        // Example: currentTime 5000 and offset 1.5 give a start time of 6500.
        ScheduledAnimation scheduledAnimation = new ScheduledAnimation(animation, (long)(currentTime + (offset * 1000.0f)));
        updateEndTimeForAnimation(animation, offset);
        synchronized (scheduledAnimations) {
            scheduledAnimations.add(scheduledAnimation);
        }
    }
    
    public void startAnimations(Collection<Animation> animations) {
        for (Animation animation : animations) {
            startAnimation(animation);
        }
    }
    
    public void onAnimationCompleted(Animation animation) {
        synchronized (animations) {
            animations.remove(animation);
        }
    }
    
    private void updateEndTimeForAnimation(Animation animation, float offset) {
        // An end time of 0 means it has not been computed yet, so a later startAnimation keeps the
        // end time that includes the offset.
        if (animation.getEndTime() == 0.0f) {
            int repeatCount = animation.getRepeatCount();
            // A repeat count of 0 counts as a single run
            if (repeatCount == 0) {
                repeatCount = 1;
            }
            
            // Example: currentTime 10000, offset 0.5, length 2 and repeat count 3 give 10000 +
            // (0.5 + 6) * 1000 = 16500.
            animation.setEndTime(currentTime + (offset + (animation.getLength() * repeatCount)) * 1000.0f);
        }
    }

    /**
     * This only tells the animation to stop; the active list changes when onAnimationCompleted
     * runs.
     */
    public void stopAnimation(Animation animation) {
        animation.stop();
    }
    
    public void setTimeSource(TimeSource timeSource) {
        this.timeSource = timeSource;
    }
}
