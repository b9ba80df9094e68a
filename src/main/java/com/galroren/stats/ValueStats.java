/*
 * Aggregates float values for one name: count, an exact BigDecimal total, max, min and the 25 most
 * recent, newest first. count is synchronized, so each value updates all of these as one step.
 * getAverage divides the total by the count to two decimals, rounding half up, e.g. values 1 and 2
 * give 1.5; with no values the divide by zero throws ArithmeticException.
 */
package com.galroren.stats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ValueStats {
	
	private List<Float> values;
	
	private AtomicLong count;
	
	private BigDecimal total;
	
	private float max;
	
	private float min;
	
	public ValueStats() {
		this.values = Collections.synchronizedList(new ArrayList<Float>());
		
		this.count = new AtomicLong(0);
		this.total = new BigDecimal(0);
		
		this.max = -Float.MAX_VALUE;
		this.min = Float.MAX_VALUE;
	}
	
	public synchronized void count(float value) {
		// new BigDecimal widens the float to double and keeps its exact binary value, so 0.1f adds
		// 0.100000001490116119384765625.
		this.total = this.total.add(new BigDecimal(value));
		this.count.getAndIncrement();
		
		if (value > this.max) {
			this.max = value;
		}
		
		if (value < this.min) {
			this.min = value;
		}
		
		this.values.add(0, value);
		
		synchronized (this.values) {
			while (this.values.size() > 25) {
				this.values.remove(this.values.size() - 1);
			}
		}
	}
	
	public long getCount() {
		return this.count.get();
	}
	
	public float getMax() {
		return this.max;
	}
	
	public float getMin() {
		return this.min;
	}
	
	public float getAverage() {
		BigDecimal c = new BigDecimal(this.count.get());
		
		return this.total.divide(c, 2, RoundingMode.HALF_UP).floatValue();
	}
}
