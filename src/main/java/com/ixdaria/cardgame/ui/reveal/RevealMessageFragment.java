/*
 * Plays one reveal message over the activity: a particle strip sweeps across, the text label shows
 * and fades, and an optional custom view flies in and shrinks away. The caller sets options,
 * message, activity, optional custom view and callback, then calls showRevealMessage, which adds
 * the fragment over the content view, reports onPresented and plays the shared swoosh.
 * onCreateView places every part relative to the container height and times all animations from
 * one start time. The end of the label fade, or terminate, leads to onFinished, which removes the
 * fragment once, marks the finishable done and reports onFinished.
 */
package com.ixdaria.cardgame.ui.reveal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.android.R;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.callbacks.ManualFinishable;

/**
 * Fragment to display a "... is revealed"-style message
 */
public class RevealMessageFragment extends Fragment {

    RevealMessageOptions options;
    RevealMessageCallback callback;
    ManualFinishable finishable;
    String message;
    AstarActivity fromActivity;
    View customView;
    /**
     * Guards onFinished so removal, done() and the callback run once, even if terminate and the
     * label fade's end both reach it.
     */
    boolean finished;
    /**
     * Static, so it is created by the first fragment constructed and reused by every later one.
     */
    static Sound revealSwooshSound;

    public RevealMessageFragment() {
        // Created here so getFinishable has a value before the fragment is shown; the manager
        // hands it out from showMessage right away.
        this.finishable = new ManualFinishable();
        this.finished = false;

        if (revealSwooshSound == null) {
            revealSwooshSound = new Sound(R.raw.reveal_swoosh);
        }
    }

    /**
     * Add this fragment to the calling activity and play the reveal sound
     */
    public void showRevealMessage() {
        // fromActivity must be set before this call.
        FragmentManager manager = fromActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Adding into android.R.id.content lays the message over the activity's whole content.
        transaction.add(android.R.id.content, this, "RevealMessage");
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, instead of throwing.
        transaction.commitAllowingStateLoss();

        if (callback != null) {
            // A transaction commit runs asynchronously, so when onPresented fires the view may not
            // have been created yet.
            callback.onPresented(this);
        }

        revealSwooshSound.play();
    }

    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Get the base layout for the fragment
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.reveal_message_fragment, container, false);

        // Get some useful data
        long startTime = AnimationUtils.currentAnimationTimeMillis();
        long revealTime = options.getAnimationLength();
        long halfRevealTime = revealTime / 2;
        // Example: animationLength 1000 and lingerTime 500 give halfRevealTime 500 and fadeStart
        // 1000.
        long fadeStart = halfRevealTime + options.getLingerTime();
        Animation animation;

        // Set the starting position of the semicircle thing by looking up Android pixel dimensions
        RevealMessageParticleContainerView particleContainer = (RevealMessageParticleContainerView)view.findViewById(R.id.particleContainer);
        // These are the sizes declared in the layout, not measured ones; the width also sets how
        // far off-screen the sweep starts.
        int particleContainerHeight = particleContainer.getLayoutParams().height;
        int particleContainerWidth = particleContainer.getLayoutParams().width;
        CoordinatorLayout.LayoutParams particleContainerParams = (CoordinatorLayout.LayoutParams)particleContainer.getLayoutParams();
        // The top margin puts the container's vertical center at the chosen fraction of the
        // container height. Example: 0.4 of a 1000 px container with a 200 px tall strip gives a
        // margin of 400 − 100 = 300.
        particleContainerParams.setMargins(0, (int)(options.getMessageYCenterPositionRelative() * container.getHeight() - particleContainerHeight / 2f), 0, 0);
        particleContainer.setLayoutParams(particleContainerParams);

        // Animate the semicircle
        animation = new TranslateAnimation(Animation.ABSOLUTE, -particleContainerWidth,
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        // The sweep runs linearly from one strip width left of its start, fully off the left edge,
        // to the parent's full width, off the right edge, over revealTime.
        animation.setInterpolator(new LinearInterpolator());
        animation.setStartTime(startTime);
        animation.setDuration(revealTime);
        // Fill-after keeps the strip at its end position, off the right edge, once the sweep is
        // over.
        animation.setFillAfter(true);
        particleContainer.setAnimation(animation);

        // Set the text
        TextView labelView = (TextView)view.findViewById(R.id.label);
        labelView.setText(message);

        // Position the label
        labelView.measure(0, 0);
        // measure(0, 0) uses unspecified specs, giving the label's natural height before layout;
        // it is used to center the label on the same line as the strip.
        int labelHeight = labelView.getMeasuredHeight();
        CoordinatorLayout.LayoutParams labelViewParams = (CoordinatorLayout.LayoutParams)labelView.getLayoutParams();
        labelViewParams.setMargins(0, (int)(options.getMessageYCenterPositionRelative() * container.getHeight() - (float)labelHeight / 2f), 0, 0);
        labelView.setLayoutParams(labelViewParams);

        // Animate out the label (animate in is just showing it)
        animation = new AlphaAnimation(1f, 0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setStartTime(startTime);
        // With the example numbers the label starts fading at 1000 + 500 = 1500 ms after startTime
        // and is gone at 1700 ms.
        animation.setStartOffset(fadeStart + halfRevealTime);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}
            public void onAnimationRepeat(Animation a) {}
            public void onAnimationEnd(Animation a) {
                // The end of this fade is the normal way a message finishes.
                onFinished();
            }
        });
        labelView.setAnimation(animation);

        // Custom view transition: slide up, bounce, then swoosh down
        if (customView != null) {
            // First make sure the view is added before the label, so the label appears on top
            view.addView(customView, 0);

            // Lay it out and scale it to the configured width
            CoordinatorLayout.LayoutParams params  = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            // Horizontal position comes from gravity; only the top margin is computed below.
            params.gravity = Gravity.CENTER_HORIZONTAL;
            customView.setLayoutParams(params);
            // Measured at natural size so the scale can be derived from the configured width.
            customView.measure(0, 0);
            int customViewWidth = customView.getMeasuredWidth();
            int customViewHeight = customView.getMeasuredHeight();
            float customViewScale = 0;
            float customViewAdjustedHeight = 0;
            // This avoids dividing by zero; a view with zero measured width keeps scale 0 and is
            // drawn at no size. Example: configured width 300 and a measured 150 × 100 view give
            // scale 2 and an adjusted height of 200.
            if (customViewWidth > 0) {
                customViewScale = options.getCustomViewWidth() / (float)customViewWidth;
                customViewAdjustedHeight = customViewHeight * customViewScale;
            }
            customView.setPivotX(customViewWidth / 2f);
            // Pivoting at the top center keeps the view's top edge and horizontal center in place
            // while it is scaled.
            customView.setPivotY(0);
            customView.setScaleX(customViewScale);
            customView.setScaleY(customViewScale);
            // The margin puts the scaled view's bottom edge at the label's top edge. Example:
            // center 400, adjusted height 200 and label height 60 give 400 − 200 − 30 = 170.
            params.setMargins(0, (int)(options.getMessageYCenterPositionRelative() * container.getHeight() - customViewAdjustedHeight - labelHeight / 2f), 0, 0);
            customView.setLayoutParams(params);

            // Animate it in. Do all animations as an AnimationSet so they can include fill before / fill after properly
            AnimationSet customViewAnim = new AnimationSet(true);
            customViewAnim.setInterpolator(new LinearInterpolator());
            customViewAnim.setStartTime(startTime);
            // The whole set waits half the reveal time, so the view enters as the sweep reaches
            // the middle.
            customViewAnim.setStartOffset(halfRevealTime);
            // Fill-before applies the first frame while the set waits, so the view does not show
            // at full size and opacity before its entrance.
            customViewAnim.setFillBefore(true);
            customViewAnim.setFillAfter(true);
            // Fly in from below
            animation = new TranslateAnimation(0, 0, customViewHeight, 0);
            // The view starts its unscaled measured height below its place and rises into
            // position.
            animation.setDuration(halfRevealTime);
            customViewAnim.addAnimation(animation);
            // Add a scale bounce
            animation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(halfRevealTime);
            customViewAnim.addAnimation(animation);
            // Fade it in
            animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(halfRevealTime);
            customViewAnim.addAnimation(animation);
            // Fade out and scale down at the end
            animation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -customViewScale);
            animation.setStartOffset(fadeStart);
            animation.setDuration(200);
            customViewAnim.addAnimation(animation);
            animation = new AlphaAnimation(1f, 0f);
            animation.setStartOffset(fadeStart);
            animation.setDuration(200);
            customViewAnim.addAnimation(animation);
            customView.setAnimation(customViewAnim);
        }

        // Play the custom sound if there is one. Play it somewhere between the start and middle of the animation
        if (options.getCustomSound() != null) {
            // The argument is revealTime divided by 5000, e.g. 0.2 for a 1000 ms reveal.
            options.getCustomSound().playAfterDelay((float)revealTime / 5000);
        }

        return view;
    }

    /**
     * Abruptly terminate the operation, without animating out the message
     */
    public void terminate() {
        // Skips the fade; if the label animation ends later, onFinished sees finished already set
        // and does nothing.
        onFinished();
    }

    /**
     * Called internally to cleanup
     */
    protected void onFinished() {
        if (!finished) {
            finished = true;
            FragmentManager manager = fromActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // fromActivity is needed here as well as in showRevealMessage.
            transaction.remove(this);
            transaction.commitAllowingStateLoss();

            // finishable is waiting for this so it knows we're done
            finishable.done();

            if (callback != null) {
                // With the manager's callback this comes after removal because it drops the
                // fragment from the active list and shows the next pending message.
                callback.onFinished(this);
            }
        }
    }

    public RevealMessageOptions getOptions() {
        return options;
    }

    public void setOptions(RevealMessageOptions options) {
        // Must be set before onCreateView, which reads it without a null check.
        this.options = options;
    }

    public RevealMessageCallback getCallback() {
        return callback;
    }

    public void setCallback(RevealMessageCallback callback) {
        this.callback = callback;
    }

    public ManualFinishable getFinishable() {
        return finishable;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AstarActivity getFromActivity() {
        return fromActivity;
    }

    public void setFromActivity(AstarActivity fromActivity) {
        this.fromActivity = fromActivity;
    }

    public View getCustomView() {
        return customView;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }
}
