package com.ixdaria.cardgame.ui.reveal;

import com.ixdaria.android.audio.Sound;

/**
 * Options for showing the reveal message
 */
public class RevealMessageOptions {
    // Total animation length in milliseconds
    private long animationLength;
    // Additional time to linger on screen after animation is complete
    private long lingerTime;
    // Vertical center of the message, relative to the container height
    private float messageYCenterPositionRelative;
    // Width of the custom view in pixels
    private int customViewWidth;
    // Custom sound that plays somewhere in the middle of the reveal message animation
    private Sound customSound;

    /**
     * A 0 width scales the custom view to nothing.
     */
    public int getCustomViewWidth() {
        return customViewWidth;
    }

    public void setCustomViewWidth(int customViewWidth) {
        this.customViewWidth = customViewWidth;
    }

    /**
     * The fragment splits this in half: the custom view enters during the second half, and the
     * label fade waits for the full length.
     */
    public long getAnimationLength() {
        return animationLength;
    }

    public void setAnimationLength(long animationLength) {
        this.animationLength = animationLength;
    }

    /**
     * Added after the custom view's entrance before fading starts.
     */
    public long getLingerTime() {
        return lingerTime;
    }

    public void setLingerTime(long lingerTime) {
        this.lingerTime = lingerTime;
    }

    /**
     * Example: 0.5 centers the message vertically in the container.
     */
    public float getMessageYCenterPositionRelative() {
        return messageYCenterPositionRelative;
    }

    public void setMessageYCenterPositionRelative(float messageYCenterPositionRelative) {
        this.messageYCenterPositionRelative = messageYCenterPositionRelative;
    }

    public Sound getCustomSound() {
        return customSound;
    }

    public void setCustomSound(Sound customSound) {
        this.customSound = customSound;
    }
}
