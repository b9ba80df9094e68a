/*
 * Serialises a GameMessage into the line-based wire format: the name, the parameter JSON and the
 * payload length as decimal text, each followed by a newline, then the raw payload bytes and a
 * closing newline when a payload exists. All text is written as UTF-8 through one Charset created
 * in the constructor.
 */
package com.ixdaria.multiplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolEncoder {

	private static final String LineDelimiter = "\n";

	private static final Logger logger = LoggerFactory.getLogger(ProtocolEncoder.class);

	private Charset charset;

	public ProtocolEncoder() {
		this.charset = Charset.forName("UTF-8");
	}

	public byte[] encode(GameMessage gameMessage) {

		// A null payload is written as length 0 with no payload section, so the frame ends after
		// the length line. An empty array also writes 0 but is followed by one more newline.
		int payloadLength = (gameMessage.getPayload() != null) ? gameMessage.getPayload().length : 0;
		String parameterJsonString = gameMessage.getParameterJson().toString();

		// Write out the header (command name, json parameters, payload length)
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			buffer.write(gameMessage.getName().getBytes(charset));
			buffer.write(LineDelimiter.getBytes(charset));
			buffer.write(parameterJsonString.getBytes(charset));
			buffer.write(LineDelimiter.getBytes(charset));
			buffer.write(Integer.toString(payloadLength).getBytes(charset));
			buffer.write(LineDelimiter.getBytes(charset));

			// Write the actual payload (if it exists)

			if (gameMessage.getPayload() != null) {
				buffer.write(gameMessage.getPayload());
				buffer.write(LineDelimiter.getBytes(charset));
			}
		} catch (IOException e) {
			// OutputStream.write(byte[]) declares IOException even though ByteArrayOutputStream
			// writes to memory, so the checked exception is wrapped unchecked.
			throw new RuntimeException(e);
		}

		return buffer.toByteArray();
	}
}
