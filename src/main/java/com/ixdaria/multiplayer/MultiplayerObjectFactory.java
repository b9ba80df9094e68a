/*
 * Builds the multiplayer object graph. It constructs controllers and services, registers the
 * protocol decoder and encoder under explicit names, and registers a chain serializer of JSON and
 * string/byte-array serializers as "MultiplayerSerializer". Callers should invoke it once, since
 * each call constructs and registers a fresh set of instances.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.multiplayer.handler.DelegatingMessageHandler;
import com.galroren.serialization.ChainSerializer;
import com.galroren.serialization.Serializer;
import com.galroren.serialization.StringByteArraySerializer;

import java.util.ArrayList;
import java.util.List;

public class MultiplayerObjectFactory {
    public static void createObjects() {
        // Instances are created only for their constructors' side effects
        new MultiplayerController<>();
        new MultiplayerLoginController();
        new MultiplayerState();
        new ServerConnections();
        new MessageFactory();
        new DelegatingMessageHandler();
        new MessageUtils();
        new ChatController();

        DependencyInjector.registerObject(new ProtocolDecoder(), "ProtocolDecoder");
        DependencyInjector.registerObject(new ProtocolEncoder(), "ProtocolEncoder");

        // The serializers are handed to the chain in the order added: JSON first, then
        // string/byte-array.
        ChainSerializer chainSerializer = new ChainSerializer<>();
        List<Serializer> serializers = new ArrayList<>();
        serializers.add(new JsonSerializer());
        serializers.add(new StringByteArraySerializer());
        chainSerializer.setSerializers(serializers);
        DependencyInjector.registerObject(chainSerializer, "MultiplayerSerializer");
    }
}
