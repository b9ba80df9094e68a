/*
 * Logs each touch event at trace level and always returns false, so it observes events without
 * reporting any as handled.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.android.input.TouchEvent;
import com.ixdaria.android.input.TouchEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingTouchEventHandler implements TouchEventHandler {

	private static final Logger logger = LoggerFactory.getLogger("LoggingTouchEventHandler");
	
	@Override
	public boolean onTouchEvent(final TouchEvent touchEvent) {
		logger.trace("TouchEvent: {}", touchEvent);
		return false;
	}

}
