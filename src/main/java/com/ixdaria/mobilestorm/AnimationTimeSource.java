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

    public AnimationTimeSource()
    {
        baseTimeSource = new SystemClockTimeSource();
        baseTime = baseTimeSource.getCurrentTime();
        scaledTime = 0;
    }

    @Override
    public long getCurrentTime()
    {
        // The clock is read twice, so time passing between these two reads is never counted.
        long t = baseTimeSource.getCurrentTime() - baseTime;
        baseTime = baseTimeSource.getCurrentTime();

        // Each interval is scaled separately and the fraction is truncated. At scale 0.25, a 10 ms
        // step adds 2, not 2.5.
        scaledTime += (long) (t * MobileStormDebugConstants.AnimationTimeScale);

        return scaledTime;
    }
}
