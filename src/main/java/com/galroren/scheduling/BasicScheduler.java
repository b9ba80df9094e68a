package com.galroren.scheduling;

import com.galroren.exception.ExceptionHandler;
import com.galroren.exception.ExceptionHandlerAware;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time on a single daemon thread. An exception thrown by a task goes to the
 * exception handler, and later tasks still run.
 */
public class BasicScheduler implements Scheduler, ExceptionHandlerAware {

    private final ScheduledExecutorService executor;

    private ExceptionHandler exceptionHandler;

    public BasicScheduler() {
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "BasicScheduler-" + Integer.toHexString(BasicScheduler.this.hashCode()));
                // A daemon thread does not keep the process alive for tasks still waiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs task once, delayMs milliseconds from now. A delay of 0 or less runs it as soon as the
     * thread is free.
     */
    @Override
    public void scheduleTask(final Runnable task, long delayMs) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    if (exceptionHandler != null) {
                        exceptionHandler.handleException(t);
                    }
                }
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    @Override
    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
