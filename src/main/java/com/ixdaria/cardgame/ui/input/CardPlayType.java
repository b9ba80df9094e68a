/*
 * Card play directions as int flags; Any combines FromHand 1 and ToHand 2 by bitwise OR into 3.
 */
package com.ixdaria.cardgame.ui.input;

import com.ixdaria.json.IntEnumerable;

public enum CardPlayType implements IntEnumerable {

	None(0),
	FromHand(1),
	ToHand(2),
	Any(FromHand.intValue() | ToHand.intValue());
	
	private final int intValue;
	
	private CardPlayType(final int i) {
		this.intValue = i;
	}
	
	@Override
	public int intValue() {
		return this.intValue;
	}
}
