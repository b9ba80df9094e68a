/*
 * Game-level message type that adds no fields to BaseMessage, only constructors and a clone typed
 * as GameMessage.
 */
package com.ixdaria.multiplayer;

import com.galroren.json.JsonObject;

import java.util.Map;

public class GameMessage extends BaseMessage implements Cloneable {
	
	public GameMessage(String name, Map<String, Object> parameterJson, byte[] payload) {
		super(name, parameterJson, payload);
	}
	
	public GameMessage(String name, JsonObject parameterJson, byte[] payload) {
		super(name, parameterJson, payload);
	}
	
	/**
	 * Turns the checked clone exception into a RuntimeException.
	 */
	@Override
	public GameMessage clone() {
		try {
			return (GameMessage)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
