package com.ixdaria.json;

/**
 * A class that contains constants used during JSON archiving/dearchiving. This <em>must</em> match between the
 * two libraries (obviously) so break the odds and store it in one place.
 */
public final class JsonArchivingConstants {

	/**
	 * Shared by JsonArchiver and JsonUnarchiver; changing any value breaks reading archives
	 * written with the old one.
	 */
	public static final String JSONArchiverBaseKey = "#base";
	public static final String JSONArchiverRootKey = "#root";
	/**
	 * First element of a list that encodes a Map.
	 */
	public static final String JSONArchiverDictKey = "#dict";
	
	public static final String JSONArchiverTypeKey = "#type";
	public static final String JSONArchiverIdKey = "#id";
	public static final String JSONArchiverRefKey = "#ref";
	
	private JsonArchivingConstants() {
		// Disabled constructor
	}
}
