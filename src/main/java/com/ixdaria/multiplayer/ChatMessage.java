package com.ixdaria.multiplayer;

/**
 * One chat line at the current table, received from a server or sent by the local player.
 */
public class ChatMessage {
	private String sender;
	private String message;
	/**
	 * The sender's user id as a string; null when the server did not send one.
	 */
	private String senderId;
	
	public ChatMessage(String sender, String message, String senderId) {
		this.sender = sender;
		this.message = message;
		this.senderId = senderId;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * The line kept in the recent-chat transcript (abuse reports, support e-mail): the display text
	 * with the sender's user id.
	 */
	public String toDebugString() {
		return String.format("%s (%s): %s", sender, senderId, message);
	}
	
	/**
	 * The display text: "sender: message".
	 */
	@Override
	public String toString() {
		return String.format("%s: %s", sender, message);
	}
}
