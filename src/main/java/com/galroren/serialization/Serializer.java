/*
 * Contract for two-way conversion between an object type and a transport type, where deserialize
 * takes what serialize produces.
 */
package com.galroren.serialization;

public interface Serializer<ObjectType, TransportType> {

	TransportType serialize(ObjectType object);

	ObjectType deserialize(TransportType object);
}
