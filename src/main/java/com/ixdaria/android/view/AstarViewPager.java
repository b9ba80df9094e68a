package com.ixdaria.android.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import com.ixdaria.android.AndroidUtils;

/**
 * ViewPager that can animate a single page step in code, for example from a button tap.
 */
public class AstarViewPager extends ViewPager
{
    public AstarViewPager(Context context)
    {
        super(context);
    }

    public AstarViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    /**
	 * Smoothly scroll one page in the given direction.
	 *
     * Restricts to the tap to going one page and only the default page width (whole screen). Trying to scroll left
     * at very first page or try to scroll right at very last page simply won't work.
     *
	 * @param direction View.FOCUS_LEFT or View.FOCUS_RIGHT; any other value throws a RuntimeException.
     *
     * @return True if the pager started scrolling, otherwise false.
     */
    public boolean smoothScrollWithDirection(final int direction)
    {
        // A fake drag in progress means an earlier call is still animating. Without an adapter
        // there are no pages to move to.
        if(isFakeDragging() || (getAdapter() == null))
            return(false);

        // The target is measured from the current scroll offset, so it is exactly one pager width
        // away. For example, at 1080 px wide, page 2 moves from 2160 to 1080 on a left step.
        int originX = getScrollX();

        final int targetX;
        final int targetPage;

        // handle direction, if the direction is to the left, we must not be on page 0 already, and if it is to the
        // right, we must not be on the last page already
        if(direction == View.FOCUS_LEFT)
        {
            if(getCurrentItem() <= 0)
                return(false);

            targetX = originX - getWidth();
            targetPage = getCurrentItem() - 1;
        }
        else if(direction == View.FOCUS_RIGHT)
        {
            if(getCurrentItem() >= (getAdapter().getCount() - 1))
                return(false);

            targetX = originX + getWidth();
            targetPage = getCurrentItem() + 1;
        }
        else
        {
            // Any direction other than left or right throws, before the fake drag is started.
            throw new RuntimeException("Direction must be View.FOCUS_LEFT or View.FOCUS_RIGHT");
        }

        // duration of the scroll animation, in millis
        final int duration = 250;

        // create and start the animator
        ValueAnimator a = ValueAnimator.ofInt(originX, targetX);
        // 250 ms, eased at both ends.
        a.setDuration(duration);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        // Scrolls the content directly each frame; the current page only changes when the
        // animation ends.
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // scroll to the current animated value
                AstarViewPager.this.scrollTo((int)animation.getAnimatedValue(), AstarViewPager.this.getScrollY());
            }
        });
        a.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Deferred to a later main-looper pass so the page change happens outside the
                // animator's callback. The fake drag is ended first, then the page is set without
                // a second animation.
                AndroidUtils.runOnMainLooperAfterDelay(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(AstarViewPager.this.isFakeDragging())
                            AstarViewPager.this.endFakeDrag();
                        AstarViewPager.this.setCurrentItem(targetPage, false);
                    }
                }, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        // Started before the animation, so isFakeDragging() rejects any further call until
        // onAnimationEnd.
        this.beginFakeDrag();
        a.start();

        return(true);
    }
}
