/*
 * Callback run after each rendered frame, given the frame's number.
 */
package com.ixdaria.mobilestorm.util;

public interface FrameObserver {

    void onFrameRendered(long frameNumber);
}
