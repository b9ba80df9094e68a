/*
 * Keeps a sliding window of the latest numbers, 20 by default, with a running total for the
 * average and the largest and smallest values seen. addValue appends, updates the total and
 * extremes, then trims the oldest values. setWindowSize rebuilds everything by replaying the kept
 * values through addValue.
 */
package com.galroren.stats;

import java.util.ArrayList;
import java.util.List;

public class DataSeries<T extends Number> {

	private double total;

	private List<T> history;

	private double minValue;

	private double maxValue;

	private T max;

	private T min;

	private int windowSize;

	public DataSeries() {
		this.windowSize = 20;
		this.history = new ArrayList<T>();

		setWindowSizeInternal(windowSize);
	}

	/**
	 * Min and max cover every value added since the last rebuild, including values already trimmed
	 * from the window.
	 */
	public synchronized void addValue(T value) {
		history.add(value);

		total += value.doubleValue();

		if (value.doubleValue() > maxValue) {
			max = value;
			maxValue = value.doubleValue();
		}

		if (value.doubleValue() < minValue) {
			min = value;
			minValue = value.doubleValue();
		}

		while (history.size() > windowSize) {
			// Subtracting trimmed values keeps total equal to the sum of the window.
			total -= history.remove(0).doubleValue();
		}
	}

	public synchronized double getAverage() {
		if (history.isEmpty()) {
			return 0;
		}

		return total / history.size();
	}

	/**
	 * Example: a full window with average 10 and latest 13 gives ratio 1.3 and difference 0.3, so
	 * a threshold of 0.25 returns true; a window that is not yet full returns false.
	 */
	public synchronized boolean isSpikingUpward(double percentDiffThreshold) {
	    if (history.size() < windowSize) {
	        return false;
        }

        double latest = getAverageOfLatestPoints(1);
	    double average = getAverage();

	    double ratio = latest / average;

	    if (ratio <= 1) {
	        return false;
        }

	    double percentDiff = ratio - 1;

	    return (percentDiff >= percentDiffThreshold) ? true : false;
    }

    private double getAverageOfLatestPoints(int count) {
        double total = 0;

	    for (int i = 0; i < count; i++) {
	        total += history.get(history.size() - 1 - i).doubleValue();
        }

        return (total / (double)count);
    }

	private synchronized void setWindowSizeInternal(int windowSize) {
		// Copy first because history is replaced below and addValue appends to the new list.
		ArrayList<Number> oldValues = new ArrayList<Number>(history);

		total = 0;
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;

		history = new ArrayList<T>(windowSize);

		// Replaying through addValue drops the oldest values when the new window is smaller.
		for (Number oldValue : oldValues) {
			addValue((T)oldValue);
		}
	}

	public T getMax() {
		return max;
	}

	public T getMin() {
		return min;
	}

	public synchronized T getLatestValue() {
		// Throws IndexOutOfBoundsException when no value has been added.
		return history.get(history.size() - 1);
	}

	public synchronized double getTotal() {
		return total;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;

		setWindowSizeInternal(windowSize);
	}
}
