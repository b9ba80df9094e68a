package com.ixdaria.mobilestorm;

import com.ixdaria.mobilestorm.util.SystemClockTimeSource;
import com.galroren.util.TimeSource;

/**
 * Returns scaled animation time in milliseconds since construction, starting from 0.
 */
public class AnimationTimeSource implements TimeSource
{
    private SystemClockTimeSource baseTimeSource;
    private long baseTime;
    private long scaledTime;
    private double scaledFraction;

    public AnimationTimeSource()
    {
        baseTimeSource = new SystemClockTimeSource();
        baseTime = baseTimeSource.getCurrentTime();
        scaledTime = 0;
    }

    @Override
    public long getCurrentTime()
    {
        // The clock is read once, so no time passing between calls is lost.
        long now = baseTimeSource.getCurrentTime();
        long t = now - baseTime;
        baseTime = now;

        // Each interval is scaled separately and the truncated fraction is carried into the next
        // call. At scale 0.25, a 10 ms step adds 2 and carries 0.5.
        double scaled = t * MobileStormDebugConstants.AnimationTimeScale + scaledFraction;
        long whole = (long) scaled;
        scaledFraction = scaled - whole;
        scaledTime += whole;

        return scaledTime;
    }
}
