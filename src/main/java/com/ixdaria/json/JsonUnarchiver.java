/*
 * Rebuilds objects from JSON in the layout JsonArchiver writes. parseJson makes the #root
 * dictionary the first decoding context and indexes each #base entry by its #id. decodeRootObject
 * then decodes "root" through decodeObjectFromJson, which recurses: lists become lists, or maps
 * when they start with #dict, and #id, #ref and single $-keyed dictionaries become objects.
 * Codable objects read their fields through the key-based decode methods while their own
 * dictionary is on top of the context stack. Every decoded value is passed to
 * objectAfterReplacement. The encode methods all throw.
 */
package com.ixdaria.json;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.galroren.factory.KeyedObjectFactory;
import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON string representations of objects to object trees.
 */
public class JsonUnarchiver implements Coder {
	
	private KeyedObjectFactory objectFactory;
	private JsonUnarchiverDelegate delegate;
	/**
	 * Maps an id to its decoded object. An entry is added before initializeWithCoder runs, so a
	 * #ref back to an object still being decoded gets the same instance.
	 */
	private Map baseObjects = new HashMap();
	/**
	 * Maps an id to its raw #base dictionary, for a #ref that appears before the object it points
	 * to has been decoded.
	 */
	private Map baseJsonObjectsDictionary = new HashMap();
	private Map jsonDictionary;
	/**
	 * Stack of dictionaries. The top one is what containsKey and the decode methods read keys
	 * from.
	 */
	private List<Map> decodingContext = new ArrayList<Map>();
	
	/**
	 * Constructs a new object
	 */
	public JsonUnarchiver() {
		// Do nothing
	}
	
	/**
	 * Parses the archived JSON and indexes its base objects by id.
	 * 
	 * @param jsonString the archived JSON
	 */
	@SuppressWarnings("unchecked")
	public void parseJson(String jsonString) {
		JsonObject jsonObject = new JsonObject(jsonString);
		this.jsonDictionary = jsonObject.toMap();
		
		// Get the root object
		decodingContext.add((Map)jsonDictionary.get(JsonArchivingConstants.JSONArchiverRootKey));
		
		// Add all basic objects to the dictionary
		List<Map> basicObjectsArray = (List<Map>)jsonDictionary.get(JsonArchivingConstants.JSONArchiverBaseKey);
		for (Map basicObject : basicObjectsArray) {
			// Reading through toString then parseInt accepts the id whether the parser gave an
			// Integer, a Long or a String. For example, 3L becomes the key 3.
			int objectId = Integer.parseInt(basicObject.get(JsonArchivingConstants.JSONArchiverIdKey).toString());
			baseJsonObjectsDictionary.put(objectId, basicObject);
		}
	}
	
	public Map currentDecodingContext() {
		// Before parseJson the stack is empty, so this throws IndexOutOfBoundsException.
		return decodingContext.get(decodingContext.size()-1);
	}
	
	public void pushDecodingContext(Map context) {
		decodingContext.add(context);
	}
	
	public Map popDecodingContext() {
		return decodingContext.remove(decodingContext.size()-1);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsKey(String key) {
		// A key mapped to null counts as absent, the same as a missing key.
		return currentDecodingContext().get(key) != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T> T decodeObject(String key) {
		Object json = currentDecodingContext().get(key);
		if (json == null) {
			// A missing key yields null, so decodeLong, decodeInt, decodeDouble and decodeFloat
			// throw NullPointerException on it.
			return null;
		}
		
		return (T)decodeObjectFromJson(json);
	}

	/**
	 * {@inheritDoc}
	 */
	public long decodeLong(String key) {
		// Going through toString accepts any numeric form. For example, Integer 7 becomes "7" and
		// then 7L.
		return Long.parseLong(decodeObject(key).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public int decodeInt(String key) {
		// A stored value outside the int range throws NumberFormatException here.
		return Integer.parseInt(decodeObject(key).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public double decodeDouble(String key) {
		return Double.parseDouble(decodeObject(key).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public float decodeFloat(String key) {
		return Float.parseFloat(decodeObject(key).toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean decodeBoolean(String key) {
		Object result = decodeObject(key);
		if (result instanceof Boolean) {
			return (Boolean)result;
		}
		else if (result instanceof Integer || result instanceof Long) {
			// The archiver writes booleans as 1 or 0, so only a value whose text is exactly "1" is
			// true. A value of 2 reads as false.
			return "1".equals(result.toString());
		}
		else {
			// Also reached for a missing key, because a null result matches neither type test.
			throw new RuntimeException("Unknown decodeBoolean type for key '" + key + "'"); 
		}
	}

	public void encodeObject(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	public void encodeLong(String key, long value) {
		throw new UnsupportedOperationException();
	}

	public void encodeInt(String key, int value) {
		throw new UnsupportedOperationException();
	}

	public void encodeDouble(String key, double value) {
		throw new UnsupportedOperationException();
	}

	public void encodeFloat(String key, float value) {
		throw new UnsupportedOperationException();
	}

	public void encodeBoolean(String key, boolean value) {
		throw new UnsupportedOperationException();
	}

	public void encodeEnum(String key, Enum<?> value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Decodes the root object and returns it
	 */
	public <T> T decodeRootObject() {
		// Matches the "root" key that JsonArchiver.encodeRootObject writes inside #root.
		return decodeObject("root");
	}
	
	@SuppressWarnings("unchecked")
	private Object decodeObjectFromJson(Object json) {
		if (json instanceof Number || json instanceof String || json instanceof Boolean) {
			return objectAfterReplacement(json);
		}
		else if (json instanceof List) {
			List jsonArray = (List)json;
			
			// An empty list is always a plain array. A #dict marker in the first slot means
			// value/key pairs follow.
			if (jsonArray.isEmpty() || !JsonArchivingConstants.JSONArchiverDictKey.equals(jsonArray.get(0))) {
    			List decodedArray = new ArrayList(jsonArray.size());
    			for (Object object : jsonArray) {
    				decodedArray.add(decodeObjectFromJson(object));
    			}
    			
    			return objectAfterReplacement(decodedArray);
			}
			else {
			    // It's an encoded dictionary: value/key pairs after the marker
			    Map map = new HashMap(jsonArray.size()/2);
			    // Pairs are stored value first, then key. For example, ["#dict", 5, "a"] decodes
			    // to {"a": 5}.
			    for (int i = 1; i < jsonArray.size(); i += 2) {
                    Object value = decodeObjectFromJson(jsonArray.get(i));
                    Object key = decodeObjectFromJson(jsonArray.get(i+1));
                    
                    map.put(key, value);
			    }
			    
			    return objectAfterReplacement(map);
			}
		}
		else if (json instanceof Map) {
			Map jsonDict = (Map)json;
			if (jsonDict.containsKey(JsonArchivingConstants.JSONArchiverIdKey)) {
				String type = jsonDict.get(JsonArchivingConstants.JSONArchiverTypeKey).toString();
				Object newObject = type;
            
				try {
					newObject = objectFactory.createObject(type);
				}
				catch (Throwable t) {
					// Any failure in the factory, including a null factory, is wrapped with the
					// type name.
					throw new RuntimeException("ObjectFactory unable to create object for type name '" + type + "'", t);
				}
				
				int objectId = Integer.parseInt(jsonDict.get(JsonArchivingConstants.JSONArchiverIdKey).toString());
				// Registering before initialization lets nested #ref entries to this id resolve to
				// this instance.
				baseObjects.put(objectId, newObject);
				// Pushing this object's dictionary makes its decode calls read its own keys.
				// Popping restores the caller's context.
				pushDecodingContext(jsonDict);
				((Codable)newObject).initializeWithCoder(this);
				popDecodingContext();
				
				newObject = objectAfterReplacement(newObject);
				// Stored again so later #ref lookups get the replacement. References resolved
				// during initialization keep the original.
				baseObjects.put(objectId, newObject);
				return newObject;
			}
			else if (jsonDict.containsKey(JsonArchivingConstants.JSONArchiverRefKey)) {
				int objectId = Integer.parseInt(jsonDict.get(JsonArchivingConstants.JSONArchiverRefKey).toString());
				// Decoding the #base entry registers the object in baseObjects as a side effect.
				// An id with no #base entry passes null, which throws at the final else.
				if (!baseObjects.containsKey(objectId)) {
					Object jsonBaseObjectDict = baseJsonObjectsDictionary.get(objectId);
					decodeObjectFromJson(jsonBaseObjectDict);
				}
				
				Object objectFromBaseObjects = baseObjects.get(objectId);
				// The delegate is not asked again here, because the stored object has already been
				// through objectAfterReplacement.
				return objectFromBaseObjects;
			}
			else if (jsonDict.size() == 1 && new ArrayList<String>(jsonDict.keySet()).get(0).toString().startsWith("$")) {
                // The type is the key without its leading $. For example, "$DateWrapper" gives
                // "DateWrapper".
                String type = new ArrayList<String>(jsonDict.keySet()).get(0).toString().substring(1);
                JsonSerializable jsonSerializable = (JsonSerializable)objectFactory.createObject(type);
                
                if (jsonSerializable == null) {
                    // DateWrapper gets a built-in fallback when the factory returns null. Any
                    // other unknown type throws.
                    if (type.equals("DateWrapper")) {
                        jsonSerializable = new DateWrapper();
                    }
                    else {
                        throw new RuntimeException("ObjectFactory unable to create object for type name '" + type + "'");
                    }
                }
                
                // The proxy is the dictionary's only value.
                jsonSerializable.initializeWithJsonProxy(new ArrayList(jsonDict.values()).get(0));
                return objectAfterReplacement(jsonSerializable);
			}
			else {
				throw new RuntimeException("Unable to convert map to JSON: " + jsonDict);
			}
			
		}
		else {
			throw new RuntimeException("Unable to convert object to JSON: " + json);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> T decodeEnum(String key, Class<T> enumType) {
		
		// An IntEnumerable enum is matched by intValue. For example, a stored 2 selects the
		// constant whose intValue() is 2. Any other enum is matched by name().
		boolean intEnum = IntEnumerable.class.isAssignableFrom(enumType);
		if (intEnum) {
			int intValue = decodeInt(key);
			for (Enum<T> entry : enumType.getEnumConstants()) {
				if (intValue == ((IntEnumerable)entry).intValue()) {
					return (T)entry;
				}
			}
			
			throw new RuntimeException("Cannot decode enum with intValue " + intValue + " of type " + enumType);
		}
		
		// A missing key gives null, which matches no constant, so the method throws below.
		String enumName = decodeObject(key);
		for (Enum<T> entry : enumType.getEnumConstants()) {
			if (entry.name().equals(enumName)) {
				return (T)entry;
			}
		}
		
		throw new RuntimeException("Cannot decode enum with name " + enumName + " of type " + enumType);
	}

	/**
	 * Attempts to replace a decoded object with a newer form of the object using the delegate for replacement. If
	 * the object has no replacement, the original object is returned, with a DateWrapper unwrapped to its Date.
	 * 
	 * @param object the decoded object
	 * @return the replacement or the original object
	 */
	private Object objectAfterReplacement(Object object) {
		if (delegate != null) {
			// The delegate sees every decoded value, including scalars and collections. A null
			// return keeps the original.
			Object replacementObject = delegate.replaceDecodedObject(this, object);
			if (replacementObject != null) {
				return replacementObject;
			}
		}
		
		// A DateWrapper is unwrapped to its Date only when the delegate made no replacement.
		if (object instanceof DateWrapper) {
			return ((DateWrapper)object).getDate();
		}
		
		return object;
	}
	
	/**
	 * Must be set before decoding any #id or $ entry.
	 */
	public void setObjectFactory(KeyedObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	public void setDelegate(JsonUnarchiverDelegate delegate) {
		this.delegate = delegate;
	}
}
