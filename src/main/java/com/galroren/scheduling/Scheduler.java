package com.galroren.scheduling;

/**
 * Runs tasks after a delay, off the calling thread.
 */
public interface Scheduler {

    void scheduleTask(Runnable task, long delayMs);
}
