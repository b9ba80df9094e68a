/*
 * Holds a named network message: a JSON parameter object, an optional byte payload, and sequence
 * and ack numbers that are kept in both Long fields and the "seq" and "ack" keys of the JSON. The
 * constructors read seq and ack out of the supplied parameters. After that, the number setters and
 * setParameterJson write the fields back into the JSON, so the fields win whenever the parameters
 * are replaced. Messages start sequenced and unsent, and clone yields an unsent copy with seq and
 * ack cleared.
 */
package com.ixdaria.multiplayer;

import com.galroren.json.JsonObject;
import com.galroren.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseMessage implements Cloneable, Serializable {
	
	protected boolean sequenced;
	protected boolean messageSent;
	/**
	 * A null sequenceNumber or ackNumber means absent: updateParameterJson then removes the
	 * matching key instead of writing it.
	 */
	protected Long sequenceNumber;
	protected Long ackNumber;
	protected JsonObject parameterJson;
	protected byte[] payload;
	protected String name;
	
	/**
	 * Set once at construction; a clone keeps the original's creation date because super.clone
	 * copies this field.
	 */
	protected final Date creationDate;


	public BaseMessage(String name, JsonObject parameterJson, byte[] payload) {
		this.sequenced = true;
		this.messageSent = false;
		this.name = name;
		// A null argument becomes an empty object, so the has, put and toString calls below never
		// see null; a non-null argument is kept as the same object, not copied.
		if (parameterJson == null) {
			this.parameterJson = new JsonObject();
		} else {
			this.parameterJson = parameterJson;
		}
		this.payload = payload;
		
		updateSequenceAndAckFromParameterJson();
		
		this.creationDate = new Date();
	}
	
	/**
	 * Each map entry is copied into a fresh JsonObject, so the caller's map is not kept; a null
	 * map yields empty parameters. For example, {"seq": 5} leaves sequenceNumber at 5.
	 */
	public BaseMessage(String name, Map<String, Object> parameterJson, byte[] payload) {
		JsonObject json = new JsonObject();
		
		if (parameterJson != null) {
			Iterator<Map.Entry<String, Object>> i = parameterJson.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, Object> e = i.next();
				json.put(e.getKey(), e.getValue());
			}
		}
		
		this.sequenced = true;
		this.messageSent = false;
		this.name = name;
		this.parameterJson = json;
		this.payload = payload;
		
		updateSequenceAndAckFromParameterJson();
		
		this.creationDate = new Date();
	}
	
	/**
	 * Only sets a field when its key is present and never clears one, so a missing key leaves the
	 * field as it was (null right after construction).
	 */
	protected void updateSequenceAndAckFromParameterJson() {
		if (parameterJson.has("seq")) {
			this.sequenceNumber = parameterJson.getLong("seq");
		}
		
		if (parameterJson.has("ack")) {
			this.ackNumber = parameterJson.getLong("ack");
		}
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	public JsonObject getParameterJson() {
		return parameterJson;
	}
	
	/**
	 * The replacement JSON is overwritten with the current fields. If sequenceNumber is 7 and the
	 * new JSON carries seq 3, it ends up with seq 7; if the field is null, its seq key is removed.
	 */
	public void setParameterJson(JsonObject parameterJson) {
		this.parameterJson = parameterJson;
		if (parameterJson == null) {
			this.parameterJson = new JsonObject();
		}
		
		updateParameterJson();
	}
	
	protected void updateParameterJson() {
		if (sequenceNumber != null) {
			parameterJson.put("seq", sequenceNumber.longValue());
		} else {
			parameterJson.remove("seq");
		}
		
		if (ackNumber != null) {
			parameterJson.put("ack", ackNumber.longValue());
		} else {
			parameterJson.remove("ack");
		}
	}
	
	@Override
	public String toString() {
		// Payload length is shown as 0 when there is no payload.
		return name + " " + parameterJson.toString() + " " + (payload != null ? payload.length : 0);
	}
	
	public String toLogString() {
		// Unlike toString, this also decodes the payload bytes as a UTF-8 string, or appends an
		// empty string when there is none.
		return name + ", " + parameterJson.toString() + ", " + (payload != null ? payload.length : 0) + ", " + (payload != null ? StringUtil.utf8StringFromBytes(payload) : "");
	}
	
	public Long getSequenceNumber() {
		return sequenceNumber;
	}
	
	/**
	 * The JSON is updated right away, so passing null removes "seq" from the parameters.
	 */
	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		updateParameterJson();
	}
	
	public Long getAckNumber() {
		return ackNumber;
	}
	
	public void setAckNumber(Long ackNumber) {
		this.ackNumber = ackNumber;
		updateParameterJson();
	}
	
	public boolean isSequenced() {
		return sequenced;
	}
	
	public void setSequenced(boolean sequenced) {
		this.sequenced = sequenced;
	}
	public boolean isMessageSent() {
		return messageSent;
	}
	public void setMessageSent(boolean messageSent) {
		this.messageSent = messageSent;
	}

	public Date getCreationDate() {
		return creationDate;
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException {
		
		// super.clone copies references, so the clone shares the payload with this message. It gets
		// its own copy of parameterJson and starts unsent, with seq and ack cleared from its fields
		// and its JSON.
		BaseMessage clone = (BaseMessage)super.clone();
		clone.parameterJson = new JsonObject(parameterJson.toString());
		// parameterJson must be replaced before these setters run; otherwise clearing seq and ack
		// would strip them from the JSON object still shared with the original message.
		clone.setAckNumber(null);
		clone.setSequenceNumber(null);
		clone.setMessageSent(false);
		return clone;
	}
}
