package com.ixdaria.json;

/**
 * Defines an interface to use when enums could be better represented as an int.
 */
public interface IntEnumerable {

	/**
	 * Archived in place of the enum name; decoding returns the first constant with this value, so
	 * values should be unique within an enum.
	 */
	int intValue();
	
}
