/*
 * Finishable completed by an explicit call to done, which runs the queued callbacks.
 */
package com.ixdaria.callbacks;

public class ManualFinishable extends AbstractFinishable {

    public void done() {
        this.finished();
    }
}
