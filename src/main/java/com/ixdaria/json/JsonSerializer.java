/*
 * Adapts JsonArchiver and JsonUnarchiver to a string Serializer. Each call builds its own archiver
 * or unarchiver, so no encoding state carries over between calls. The factory and delegate stored
 * here are passed to every deserialize call and should be set first.
 */
package com.ixdaria.json;

import com.galroren.factory.KeyedObjectFactory;
import com.galroren.serialization.Serializer;

/**
 * Serializes objects to/from JSON strings using JsonArchiver and JsonUnarchiver.
 */
public class JsonSerializer implements Serializer<Object, String> {

	/**
	 * Needed to deserialize JSON holding #id or $ entries, since the unarchiver creates those
	 * objects by type name.
	 */
	private KeyedObjectFactory objectFactory;
	private JsonUnarchiverDelegate jsonUnarchiverDelegate;

	@Override
    public String serialize(Object object) {
		JsonArchiver archiver = new JsonArchiver();
		// Stored under the "root" key, which decodeRootObject reads back.
		archiver.encodeRootObject(object);
		return archiver.toString();
	}

	@Override
    public Object deserialize(String string) {
		JsonUnarchiver unarchiver = new JsonUnarchiver();
		unarchiver.setObjectFactory(objectFactory);
		unarchiver.setDelegate(jsonUnarchiverDelegate);
		// Must come before decodeRootObject, which reads from the context this call sets up.
		unarchiver.parseJson(string);
		
		return unarchiver.decodeRootObject();
	}

	public void setObjectFactory(KeyedObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	/**
	 * The delegate may substitute replacement instances for decoded objects.
	 */
	public void setJsonUnarchiverDelegate(JsonUnarchiverDelegate jsonUnarchiverDelegate) {
		this.jsonUnarchiverDelegate = jsonUnarchiverDelegate;
	}
}
