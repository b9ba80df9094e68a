/*
 * Keeps callbacks to run once the object is marked finished. Before that, afterFinished queues a
 * callback; afterwards, it runs the callback at once on the caller's thread. Both methods lock the
 * same synchronized list, so no callback can slip in between the run loop and the clear.
 */
package com.ixdaria.callbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFinishable implements Finishable {
    private static final boolean UseGloballyUnfinished = false;

    private static final Logger logger = LoggerFactory.getLogger("AbstractFinishable");

    private static final List<AbstractFinishable> GloballyUnfinished = Collections.synchronizedList(new ArrayList<AbstractFinishable>());

    /**
     * Synchronized list that also serves as the lock guarding hasFinished.
     */
    private List<Runnable> runnables;

    private boolean hasFinished = false;

    public AbstractFinishable() {
        this.runnables = Collections.synchronizedList(new ArrayList<Runnable>());
    }

    public void afterFinished(Runnable runnable) {
        synchronized (this.runnables) {
            if (this.hasFinished) {
                // Runs while the list lock is held, the same as callbacks run by finished().
                runnable.run();
                return;
            }
            this.runnables.add(runnable);
        }
    }

    /**
     * Callbacks run in order under the list lock, then are cleared. A second call runs nothing,
     * and callbacks added later run at once.
     */
    public void finished() {
        synchronized (this.runnables) {
            this.hasFinished = true;
            for (Runnable runnable : this.runnables) {
                runnable.run();
            }
            this.runnables.clear();
        }
    }
}
