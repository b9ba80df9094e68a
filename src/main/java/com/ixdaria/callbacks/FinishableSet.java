/*
 * Combines several Finishable children into one Finishable. add records each child and registers a
 * callback that removes the child and calls finished whenever that removal leaves the list empty.
 * runIfEmpty covers a set that never received a child. The unfinished list is also the lock for
 * removal and emptiness checks.
 */
package com.ixdaria.callbacks;

import com.galroren.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishableSet extends AbstractFinishable {
    private static final Logger logger = LoggerFactory.getLogger("FinishableSet");

    private List<Finishable> unfinished;
    private String name;

    public FinishableSet() {
        this.unfinished = new ArrayList<Finishable>();
        // Default name is the hexadecimal form of RandomUtil.randomInt(), shown by toString.
        this.name = Integer.toHexString(RandomUtil.randomInt());
    }

    public void add(final Finishable finishable) {
        // special-case empty sets
        if ((finishable instanceof FinishableSet) && ((FinishableSet)finishable).isEmpty()) {
            // An empty child set would never call back on its own, since it finishes only through
            // its children's callbacks or runIfEmpty. It is finished here and not tracked.
            final FinishableSet set = (FinishableSet)finishable;
            set.finished();
            return;
        }

        synchronized (this.unfinished) {
            this.unfinished.add(finishable);
        }

        // A child that has already finished calls back at once. Removal and the emptiness check
        // share one lock, and finished() runs outside it.
        finishable.afterFinished(new Runnable() {
            @Override
            public void run() {
                boolean empty;
                synchronized (FinishableSet.this.unfinished) {
                    FinishableSet.this.unfinished.remove(finishable);
                    empty = FinishableSet.this.isEmpty();
                }

                if (empty) {
                    FinishableSet.this.finished();
                }
            }
        });
    }

    /**
     * Adds in list order; a child that has already finished is removed again inside its own add
     * call.
     */
    public <T extends Finishable> void addAll(List<T> finishables) {
        for (T finishable : finishables) {
            this.add(finishable);
        }
    }

    /**
     * If there is nothing to finish, run finished() immediately.
     */
    public void runIfEmpty() {
        if (this.isEmpty()) {
            this.finished();
        }
    }

    private boolean isEmpty() {
        synchronized (this.unfinished) {
            return this.unfinished.size() == 0;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.format("FinishableSet(name=%s)", this.name);
    }
}
