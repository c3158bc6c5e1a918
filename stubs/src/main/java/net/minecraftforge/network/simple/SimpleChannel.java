// Stand-in for net.minecraftforge.network.simple.SimpleChannel (the mod's build host): one mod channel; messages are encoded into a real buffer, decoded by discriminator and handled on the other side in this JVM.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import standin.ClientBridge;

public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // Version rules are not checked: every stand-in client either has this very channel or none
        // (Connection.standinModdedClient).
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        // The discriminator goes on the wire as one byte.
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Discriminator out of range: " + index);
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Discriminator " + index + " already registered on " + name);
        }
        if (byType.containsKey(messageType)) {
            throw new IllegalArgumentException(messageType.getName() + " already registered on " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    // Stand-in: the channel's name and registered discriminators, for tests.
    public ResourceLocation standinName() {
        return name;
    }

    public java.util.Set<Integer> standinMessageIds() {
        return new java.util.TreeSet<>(byIndex.keySet());
    }

    // True when the client at the other end of the connection has this channel.
    public boolean isRemotePresent(Connection connection) {
        return connection.standinModdedClient;
    }

    /**
     * Server to client. Each target's connection records the message (Connection.standinSent). For a
     * client with the channel it is encoded and decoded; the handler runs (no sender) only for the one
     * client in this JVM (ClientBridge.standinClientPlayer) and only while ClientBridge.enabled.
     */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer player : target.players()) {
            Connection connection = player.f_8906_ == null ? null : player.f_8906_.f_9742_;
            if (connection == null) {
                continue;
            }
            connection.standinSent.add(message);
            if (!connection.standinModdedClient) {
                continue; // a vanilla client drops a channel it does not know
            }
            Object received = transmit(message);
            ServerPlayer local = ClientBridge.standinClientPlayer;
            if (ClientBridge.enabled && local != null && local.m_20148_().equals(player.m_20148_())) {
                handle(received, null);
            }
        }
    }

    /**
     * Client to server, from the player whose client is in this JVM (ClientBridge.standinClientPlayer,
     * resolved to that player's current entity on the running server; its connection records it in
     * standinReceived). Dropped when no player is connected.
     */
    public void sendToServer(Object message) {
        ServerPlayer sender = ClientBridge.standinClientPlayer;
        if (sender == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            UUID id = sender.m_20148_();
            ServerPlayer current = server.m_6846_().m_11259_(id);
            if (current == null) {
                return;
            }
            sender = current;
        }
        Object received = transmit(message);
        if (sender.f_8906_ != null && sender.f_8906_.f_9742_ != null) sender.f_8906_.f_9742_.standinReceived.add(received);
        handle(received, sender);
    }

    // Encodes the message behind its discriminator and decodes a new message from those bytes.
    @SuppressWarnings("unchecked")
    private Object transmit(Object message) {
        Codec<Object> codec = (Codec<Object>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeByte(codec.index());
        codec.encoder().accept(message, out);
        FriendlyByteBuf in = new FriendlyByteBuf(out.readableArray());
        Codec<?> decoded = byIndex.get(in.readByte() & 0xFF);
        return decoded.decoder().apply(in);
    }

    @SuppressWarnings("unchecked")
    private void handle(Object message, ServerPlayer sender) {
        Codec<Object> codec = (Codec<Object>) byType.get(message.getClass());
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        codec.handler().accept(message, () -> context);
    }
}
