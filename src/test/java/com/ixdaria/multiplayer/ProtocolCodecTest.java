/*
 * Encodes two messages, one with a payload, with ProtocolEncoder and checks the exact text of the
 * payload-free one: name line, compact JSON line, payload-length line, then the payload bytes. It
 * then joins leading junk, both encodings and a hand-written heartbeat into one buffer and passes
 * that buffer to a single ProtocolDecoder.decode call. That call must return all three messages in
 * order, with the same names, parameters and payload bytes that were encoded.
 */
package com.ixdaria.multiplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The game-server framing: name, compact JSON params and payload length on their own lines, then
 * the payload bytes.
 */
public class ProtocolCodecTest {

    @Test
    public void decodesSeveralEncodedMessagesFromOneBuffer() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("roomUniqueId", "room-1");
        // A null payload is encoded with length 0 and, as the later assertion shows, decodes to an
        // empty array rather than null.
        GameMessage joinRoom = new GameMessage("join room", params, null);

        byte[] payload = "{\"card\":\"QS\"}".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> actionParams = new HashMap<>();
        actionParams.put("position", "North");
        GameMessage gameAction = new GameMessage("game action", actionParams, payload);

        ProtocolEncoder encoder = new ProtocolEncoder();
        byte[] encodedJoinRoom = encoder.encode(joinRoom);
        // With only one key in the map, this expected string does not depend on HashMap iteration
        // order; a second key could reorder the JSON.
        assertEquals("join room\n{\"roomUniqueId\":\"room-1\"}\n0\n", new String(encodedJoinRoom, StandardCharsets.UTF_8));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Delimiters and NUL bytes before a message are skipped.
        stream.write(new byte[] { 0, '\n', ' ' });
        stream.write(encodedJoinRoom);
        stream.write(encoder.encode(gameAction));
        // A server may send "(null)" for no parameters.
        stream.write("heartbeat\n(null)\n0\n".getBytes(StandardCharsets.UTF_8));

        // One decode call gets the whole buffer, so the decoder has to find each message boundary
        // from the length lines alone.
        List<GameMessage> messages = new ProtocolDecoder().decode(ByteBuffer.wrap(stream.toByteArray()));

        assertEquals(3, messages.size());
        assertEquals("join room", messages.get(0).getName());
        assertEquals("room-1", messages.get(0).getParameterJson().getString("roomUniqueId"));
        assertEquals(0, messages.get(0).getPayload().length);
        assertEquals("game action", messages.get(1).getName());
        assertEquals("North", messages.get(1).getParameterJson().getString("position"));
        assertArrayEquals(payload, messages.get(1).getPayload());
        assertEquals("heartbeat", messages.get(2).getName());
        // The "(null)" params line decodes to an empty JSON object rather than failing.
        assertEquals(0, messages.get(2).getParameterJson().keySet().size());
    }
}
