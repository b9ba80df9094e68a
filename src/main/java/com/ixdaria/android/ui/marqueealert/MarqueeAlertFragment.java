/*
 * Shows a message banner that slides in from the left over the activity's content, holds for two
 * seconds, slides off to the right, then removes itself. showMarqueeAlert adds the fragment to
 * fromActivity and plays the sound. onCreateView builds the slide-in, whose end starts the
 * slide-out and schedules the completion callback, and onFinished removes the fragment.
 * fromActivity must be set before the fragment is shown. The callback is cleared after its first
 * call, so the delayed runnable and onFinished never both run it.
 */
package com.ixdaria.android.ui.marqueealert;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.R;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.util.CompletionHandler;
import com.ixdaria.android.view.AstarActivity;

public class MarqueeAlertFragment extends Fragment {

    /**
     * Set by the first onFinished call, so the slide-out's end after terminate, or a second
     * terminate, doesn't remove the fragment twice.
     */
    boolean finished = false;
    CompletionHandler callback;
    CharSequence message;
    AstarActivity fromActivity;
    Sound sound;

    /**
     * The sound plays as soon as the add is committed, not when the view is created.
     */
    public void showMarqueeAlert() {

        final FragmentManager mgr = fromActivity.getSupportFragmentManager();
        final FragmentTransaction tran = mgr.beginTransaction();
        tran.add(android.R.id.content, this, "MarqueeAlert");
        tran.commitAllowingStateLoss();

        if (sound != null) {
            sound.play();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a source activity this fragment can't be shown, so remove it right away.
        if (fromActivity == null && getActivity() != null) {

            final FragmentManager mgr = getActivity().getSupportFragmentManager();
            final FragmentTransaction tran = mgr.beginTransaction();
            tran.remove(this);
            tran.commitAllowingStateLoss();

            return null;
        }

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.marquee_alert_fragment, container, false);

        final View marqueeView = view.findViewById(R.id.marqueeView);

        TextView textView = view.findViewById(R.id.textViewMessage);
        textView.setText(message);

        final Point p = AndroidUtils.getRealScreenSize();
        final int maxDim = Math.max(p.x, p.y);
        final int minDim = Math.min(p.x, p.y);
        // Width is read from the layout params as a pixel value. The slide-in starts at -width, so
        // the banner begins fully off the left edge.
        final int width = marqueeView.getLayoutParams().width;
        final Rect safeArea = AndroidUtils.getSafeArea();

        // The banner sits at 70% of the shorter screen side: on a 1080 × 2340 screen that is
        // round(0.70 × 1080) = 756. centerX puts its left edge half its width left of the safe
        // area's center, so a center of 540 and a width of 600 give 240.
        final int yPos = Math.round(0.70f * minDim);
        final float centerX = safeArea.centerX() - width / 2f;

        // Slides horizontally from -width to centerX at a fixed y for 500 ms, slowing toward the
        // end. The fill flags hold the banner at the start position before the run and at the end
        // position after it.
        final Animation animation = new TranslateAnimation(Animation.ABSOLUTE, -width, Animation.ABSOLUTE, centerX, Animation.ABSOLUTE, yPos, Animation.ABSOLUTE, yPos);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Phase 2: Slide off right side
                final Animation animation2 = new TranslateAnimation(Animation.ABSOLUTE, centerX, Animation.ABSOLUTE, maxDim, Animation.ABSOLUTE, yPos, Animation.ABSOLUTE, yPos);
                animation2.setInterpolator(new AccelerateInterpolator());
                // The 2000 ms start offset is the hold time. The slide-out ends at maxDim, the
                // longer screen side, so the banner leaves past the right edge in either
                // orientation, and its end calls onFinished.
                animation2.setStartOffset(2000L);
                animation2.setDuration(500);
                animation2.setFillBefore(true);
                animation2.setFillAfter(true);
                animation2.setFillEnabled(true);

                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        onFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                marqueeView.setAnimation(animation2);
                animation2.startNow();

                // Phase 3: Once the pause is over, call the callback if it is still pending
                final Handler handler = new Handler(Looper.getMainLooper());
                // Posted 2000 ms after slide-in ends, matching the start offset, so the callback
                // runs as the slide-out begins; onFinished later finds it null and only removes
                // the fragment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (callback != null) {
                            callback.onCompleted();
                            callback = null;
                        }
                    }
                }, 2000L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        marqueeView.setAnimation(animation);
        animation.startNow();

        return view;
    }

    /**
     * Ends the alert early and removes the fragment.
     */
    public void terminate() {
        // Takes the same path as the natural end, so the callback still runs once if it hasn't
        // yet.
        onFinished();
    }

    protected void onFinished() {

        if (!finished) {
            finished = true;

            // Needs fromActivity. commitAllowingStateLoss lets the removal go through even after
            // the activity's state has been saved.
            final FragmentManager mgr = fromActivity.getSupportFragmentManager();
            final FragmentTransaction tran = mgr.beginTransaction();
            tran.remove(this);
            tran.commitAllowingStateLoss();

            if (callback != null) {
                callback.onCompleted();
                callback = null;
            }
        }
    }

    public CompletionHandler getCallback() {
        return callback;
    }

    public void setCallback(CompletionHandler callback) {
        this.callback = callback;
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public AstarActivity getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(AstarActivity fromActivity) {
        this.fromActivity = fromActivity;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }
}
