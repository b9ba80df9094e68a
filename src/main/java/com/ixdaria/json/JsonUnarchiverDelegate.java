package com.ixdaria.json;

import com.ixdaria.coding.Coder;

/**
 * Interface used to replace decoded objects with newer versions of those objects.
 */
public interface JsonUnarchiverDelegate {
	
	/**
	 * If overridden, this method should return a replacement object instance for the supplied one. If no 
	 * replacement happens, the method should return null.
	 * @param coder the unarchiver that decoded the object
	 * @param object the decoded object
	 */
	Object replaceDecodedObject(Coder coder, Object object);
	
}
