package com.galroren.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double that can be updated atomically. The value is kept as its raw long bits in an
 * AtomicLong.
 */
public class AtomicDouble {

    private final AtomicLong bits;

    public AtomicDouble(double initialValue) {
        this.bits = new AtomicLong(Double.doubleToRawLongBits(initialValue));
    }

    public double get() {
        return Double.longBitsToDouble(bits.get());
    }

    /**
     * Adds delta and returns the previous value.
     */
    public double getAndAdd(double delta) {
        while (true) {
            long currentBits = bits.get();
            double current = Double.longBitsToDouble(currentBits);
            long nextBits = Double.doubleToRawLongBits(current + delta);

            if (bits.compareAndSet(currentBits, nextBits)) {
                return current;
            }
        }
    }

    /**
     * Sets newValue and returns the previous value.
     */
    public double getAndSet(double newValue) {
        return Double.longBitsToDouble(bits.getAndSet(Double.doubleToRawLongBits(newValue)));
    }
}
