package com.ixdaria.json;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;
import com.galroren.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates encoded JSON representations of objects.
 */
public class JsonArchiver implements Coder {

	/*
	 * Basic design of JsonArchiver:
	 * 
	 * Encodes all values as Java strings/primitives/JSON dictionaries/arrays.
	 * If an object is any Java type natively encoded in JSON, it is encoded
	 * vis-a-vis typical JSON encoding ("myValue": 13 etc.).
	 * 
	 * If it's some object we cannot store natively (James Gosling forgive us),
	 * we tag it with #type and record it in a dictionary. If we encounter an instance
	 * later, we instead encode a #ref pointing to the key in the main dictionary and
	 * avoid re-encoding the value.
	 * 
	 * $-prefixed keys represent serializable objects
	 * using JsonSerializable.
	 */
	
	private static Map<Class, String> simpleNameForClassCache = new ConcurrentHashMap<Class, String>();

    /**
     * A race may store the same name twice; the value is identical either way.
     */
    private static String getSimpleNameForClass(Class clazz) {
        Class key = clazz;

        if (!simpleNameForClassCache.containsKey(key)) {
            simpleNameForClassCache.put(key, clazz.getSimpleName());
        }

        return simpleNameForClassCache.get(key);
    }
	
	// Holds all objects that were found while archiving that are translatable with Codable
	private List baseObjects = new ArrayList();
	
	// Maps an object to its JSON encoding
	private Map baseObjectEncodingDictionary = new HashMap();
	/**
	 * Bottom of the context stack; everything encoded outside a Codable lands here and is written
	 * under #root.
	 */
	private Map encodedRootObject = new HashMap();
	/**
	 * Stack of dictionaries; every encodeX call writes into the top one.
	 */
	private List<Map> encodingContext = new ArrayList<Map>();
	
	private int objId = 0;

	/**
	 * Constructs a new archiver. Any number of objects may be encoded before retrieving
	 * the JSON representation, but this is a break with the typical use of the class.
	 */
	public JsonArchiver() {
		encodingContext.add(encodedRootObject);
		// Ids start at 1 and increase once per distinct Codable.
		objId = 1;
	}
	
	/**
	 * Encodes an object as the root object.
	 * 
	 * @param object the object to encode
	 */
	@SuppressWarnings("unchecked")
	public void encodeRootObject(Object object) {
		// The unarchiver reads the root back under this same "root" key.
		encodeObject("root", object);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void encodeObject(String key, Object object) {
		// Null leaves the key absent, so on decoding containsKey is false and decodeObject returns
		// null.
		if (object == null) {
			return;
		}
		
		currentEncodingContext().put(key, jsonEncodableValueForObject(object));
	}

	public void encodeBoolean(String key, boolean value) {
		// Written as 1 or 0; JsonUnarchiver.decodeBoolean treats an Integer or Long of 1 as true.
		currentEncodingContext().put(key, value ? 1 : 0);
	}

	public void encodeLong(String key, long value) {
		currentEncodingContext().put(key, value);
	}

	public void encodeInt(String key, int value) {
		currentEncodingContext().put(key, value);
	}

	public void encodeDouble(String key, double value) {
		currentEncodingContext().put(key, value);
	}

	public void encodeFloat(String key, float value) {
		currentEncodingContext().put(key, value);
	}

	public void encodeEnum(String key, Enum<?> value) {
		// IntEnumerable constants are stored as their int, all others by name.
		if (value instanceof IntEnumerable) {
			encodeInt(key, ((IntEnumerable)value).intValue());
		}
		else if (value != null) {
			encodeObject(key, value.name());
		}
	}
	
	@SuppressWarnings("unchecked")
	private Map currentEncodingContext() {
		return encodingContext.get(encodingContext.size()-1);
	}
	
	@SuppressWarnings("unchecked")
	private void pushEncodingContext(Map encodingContext) {
		this.encodingContext.add(encodingContext);
	}
	
	@SuppressWarnings("unchecked")
	private Map popEncodingContext() {
		return this.encodingContext.remove(encodingContext.size()-1);
	}
	
	@SuppressWarnings("unchecked")
	private Object jsonEncodableValueForObject(Object object) {
		if (object instanceof String) {
			return object;
		}
		else if (object instanceof Number) {
			return object;
		}
		else if (object instanceof Date) {
			// Embed the date into a DateWrapper object
			DateWrapper dateWrapper = new DateWrapper();
			// Re-encoded as a DateWrapper; JsonUnarchiver unwraps it back to a Date.
			dateWrapper.setDate((Date)object);
			return jsonEncodableValueForObject(dateWrapper);
		}
		else if (object instanceof Boolean) {
			return object;
		}
		else if (object instanceof Collection) {
			Collection items = (Collection)object;
			List encodedArray = new ArrayList(items.size());
			
			for (Object item : items) {
				encodedArray.add(jsonEncodableValueForObject(item));
			}
			
			return encodedArray;
		}
		else if (object instanceof Map) {
		    Map map = (Map)object;
		    // A map becomes a list: the #dict marker, then value before key for each entry. {"a":
		    // 1} gives ["#dict", 1, "a"], capacity 1 + 2 * size.
		    List valuesArray = new ArrayList(1+map.size()*2);
		    valuesArray.add(JsonArchivingConstants.JSONArchiverDictKey);
		    
		    for (Object entryObject : map.entrySet()) {
		        Map.Entry entry = (Map.Entry)entryObject;
		        
		        Object value = entry.getValue();
		        Object encodedValue = jsonEncodableValueForObject(value);
		        
		        Object key = entry.getKey();
		        Object encodedKey = jsonEncodableValueForObject(key);
		        
		        valuesArray.add(encodedValue);
		        valuesArray.add(encodedKey);
		    }
		    
		    return valuesArray;
		}
        else if (object instanceof JsonSerializable) {
            Map dictionary = new HashMap();
            // The proxy is stored as is, without passing through this method, so it must already
            // be something JsonObject can write.
            Object json = ((JsonSerializable)object).toJsonProxy();
            dictionary.put("$" + getSimpleNameForClass(object.getClass()), json);
            return dictionary;
        }
		else if (object instanceof Codable) {
            // Lookup uses equals and hashCode, so equal Codables share one base entry and one id.
            if (!baseObjectEncodingDictionary.containsKey(object)) {
                Map newBaseObjectDictionary = new HashMap();
                // Pushed so the object's own encodeX calls write into its dictionary rather than
                // the caller's.
                pushEncodingContext(newBaseObjectDictionary);
                
                currentEncodingContext().put(JsonArchivingConstants.JSONArchiverTypeKey, getSimpleNameForClass(object.getClass()));
                currentEncodingContext().put(JsonArchivingConstants.JSONArchiverIdKey, Integer.valueOf(objId));
                ++objId;
                
                // Registered before encodeWithCoder so a cycle back to this object emits a #ref
                // instead of recursing forever.
                baseObjectEncodingDictionary.put(object, currentEncodingContext());
                
                ((Codable)object).encodeWithCoder(this);
                
                baseObjects.add(object);
                
                // Restores the caller's context; must pair with the push above.
                popEncodingContext();
            }
            
            // The caller only ever gets {"#ref": id}; the full encoding goes under #base.
            int objectId = (Integer)((Map)baseObjectEncodingDictionary.get(object)).get(JsonArchivingConstants.JSONArchiverIdKey);
            Map refDictionary = new HashMap();
            refDictionary.put(JsonArchivingConstants.JSONArchiverRefKey, Integer.valueOf(objectId));
            return refDictionary;
        }
        else {
            // Any other type, e.g. arrays or Character, cannot be archived.
            throw new RuntimeException("Unable to archive object: " + object);
        }
	}
	
	/**
	 * @see Object#toString()
	 */
	@Override
    @SuppressWarnings("unchecked")
	public String toString() {
		List baseObjectEncodings = new ArrayList(baseObjectEncodingDictionary.values());
		
		// Sorting by #type then #id gives a fixed #base order; the unarchiver indexes entries by
		// id and does not depend on it.
		Collections.sort(baseObjectEncodings, new Comparator<Map>() {
			@Override
            public int compare(Map dictionary1, Map dictionary2) {
				String type1 = (String)dictionary1.get("#type");
				String type2 = (String)dictionary2.get("#type");
				
				if (!type1.equals(type2)) {
					return type1.compareTo(type2);
				}
				else {
					return ((Integer)dictionary1.get("#id")).compareTo((Integer)dictionary2.get("#id"));
				}
    		}
		});
		
		Map rootDictionary = new HashMap();
		rootDictionary.put(JsonArchivingConstants.JSONArchiverBaseKey, baseObjectEncodings);
		rootDictionary.put(JsonArchivingConstants.JSONArchiverRootKey, encodedRootObject);
		
		JsonObject object = new JsonObject(rootDictionary);
		return object.toString();
	}

	public boolean containsKey(String key) {
		// This class only encodes; every decode call throws.
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public <T> T decodeObject(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public long decodeLong(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public int decodeInt(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public double decodeDouble(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public float decodeFloat(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public boolean decodeBoolean(String key) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}

	public <T extends Enum<T>> T decodeEnum(String key, Class<T> enumType) {
		throw new UnsupportedOperationException("Use JsonUnarchiver");
	}
}
