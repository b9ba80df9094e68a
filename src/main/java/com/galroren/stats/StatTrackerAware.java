/*
 * Lets a component be handed the StatTracker it reports to.
 */
package com.galroren.stats;

public interface StatTrackerAware {
	
	void setStatTracker(StatTracker statTracker);
}
