package com.ixdaria.multiplayer;

import com.galroren.json.JsonObject;
import com.galroren.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming decoder. The headers and payloadStream fields carry a partly read message across
 * decode calls, so each instance must serve one byte stream with its buffers in order. A message
 * arrives as name\nparams\nlength\npayload.
 */
public class ProtocolDecoder {

	private static final int BufferStartSize = 128;
	
	private static final Logger logger = LoggerFactory.getLogger(ProtocolDecoder.class);

	List<ByteArrayOutputStream> headers;
    ByteArrayOutputStream payloadStream;
    
    public List<GameMessage> decode(ByteBuffer buffer) {
    	List<GameMessage> gameMessages = new ArrayList<GameMessage>();

    	// Read in a buffer, any buffer, regardless of size
    	// We have a state where we're currently in the middle of reading in one command,
    	// so check that with each invocation and continue reading it if so

    	while (buffer.hasRemaining()) {
    		if (headers == null) {

    			// We're not currently in the middle of one, so we have to read until we find
    			// the next valid byte, discarding any delimiters and \0 bytes that precede the command

    			byte b = '\0';

    			while (buffer.hasRemaining()) {
    				b = buffer.get();

    				if (!Character.isWhitespace((char)b) && (b != '\0')) {
    					break;
    				}
    			}

    			// The buffer held only whitespace or zero bytes, so no message was started.
    			if ((b != '\0') && !Character.isWhitespace((char)b)) {
    				headers = new ArrayList<ByteArrayOutputStream>();
    				ByteArrayOutputStream headerStream = new ByteArrayOutputStream(BufferStartSize);
    				headerStream.write(b);
    				headers.add(headerStream);
    			} else {
    				break;
    			}
    		}

    		// i is the index of the header currently being filled.
    		int i = headers.size();

    		// Can we read a valid next byte from the buffer?
    		while (headers.size() < 4) {
    			if (buffer.hasRemaining()) {
    				// yes

    				byte b = nextHeaderByte(buffer);

    				if (b == '\n') {
    					// header switch, time to go to the next one, or potentially
    					// payload phase, if we've read in all the headers

    					headers.add(new ByteArrayOutputStream(BufferStartSize));
    					i = headers.size();
    				} else if (b != '\r') {
    					// nextHeaderByte returns a '\r' that ends the buffer; it is dropped here too.
    					headers.get(i-1).write(b);
    				}
    			} else {

    				// nope

    				return gameMessages;
    			}
    		}

    		// The third header holds the payload length
    		String payloadLengthString = StringUtil.utf8StringFromBytes(headers.get(2).toByteArray());
    		// Non-numeric text throws NumberFormatException. Negative lengths are rejected
    		// explicitly.
    		int payloadLength = Integer.parseInt(payloadLengthString);
    		if (payloadLength < 0) {
    			throw new NumberFormatException("Invalid payload length: " + payloadLengthString);
    		}

    		if (headers.size() > 3) {

    			// We've read in the header entirely. Now finally, the payload...

    			// Can we start reading it?
    			if (payloadStream == null) {
    				// Initial capacity is capped at 128, so a large declared length does not
    				// allocate up front.
    				payloadStream = new ByteArrayOutputStream(Math.min(payloadLength, BufferStartSize));
    			}

    			// Do we have enough data in the buffer to completely finish it?

    			while ((payloadStream.size() < payloadLength) && buffer.hasRemaining()) {
    				byte nextPayloadByte = buffer.get();
    				payloadStream.write(nextPayloadByte);
    			}
    		}

    		// A length of 0 completes here with an empty payload. Given "move\n{}\n3\nabc\n", this
    		// yields name "move", params "{}" and payload "abc". The trailing newline is later
    		// skipped as leading whitespace.
    		if ((payloadStream != null) && (payloadStream.size() == payloadLength)) {

    			// We have all header and payload data, create the message

    			// The fourth header is only the empty entry opened by the newline after
    			// the payload length, so drop it.
    			headers.remove(3);

    			String name = StringUtil.utf8StringFromBytes(headers.get(0).toByteArray());
    			String parameterString = StringUtil.utf8StringFromBytes(headers.get(1).toByteArray());

    			JsonObject parameterJson;
    			// The literal "(null)" stands for no parameters and becomes an empty object.
    			if (parameterString.equals("(null)")) {
    				parameterJson = new JsonObject();
    			} else {
    				parameterJson = new JsonObject(parameterString);
    			}

    			gameMessages.add(new GameMessage(name, parameterJson, payloadStream.toByteArray()));

    			// The state is reset so the loop can decode further messages already in this
    			// buffer.
    			headers = null;
    			payloadStream = null;
    		}
    	}

    	return gameMessages;
    }

    /**
     * Skips carriage returns, so "\r\n" ends a header the same as "\n".
     */
    private byte nextHeaderByte(ByteBuffer buffer) {
    	byte b = buffer.get();

    	while (buffer.hasRemaining() && (b == '\r')) {
    		b = buffer.get();
    	}

    	return b;
    }

}
