// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

/**
 * A channel of indexed messages. Each send encodes the message (index byte, then its encoder) into a
 * FriendlyByteBuf; when the local client (or its local server) receives it, the message is decoded
 * from those bytes and the copy is handed to its consumer with a NetworkEvent.Context.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");

    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Class<?>, MessageHandler<?>> byType = new HashMap<>();
    private final Map<Integer, MessageHandler<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                         Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    private record MessageHandler<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, M> decoder,
                                     BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
                                     Optional<NetworkDirection> direction) {
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                 Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " on channel " + name + " is not a byte");
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate message index " + index + " on channel " + name);
        }
        MessageHandler<M> h = new MessageHandler<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, h);
        byType.put(messageType, h);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    /** Whether the other end of the connection has this channel at an accepted version. */
    public boolean isRemotePresent(Connection manager) {
        if (manager == null) {
            return false;
        }
        // The connection is only checked for null: the stub tests this side's own version against
        // both predicates, while Forge checks the version the peer announced for this channel
        // during login.
        String remote = networkProtocolVersion.get();
        return clientAcceptedVersions.test(remote) && serverAcceptedVersions.test(remote);
    }

    /** Sends to the local server, as the local client's player. */
    public <M> void sendToServer(M message) {
        ByteBuf buf = encode(message);
        ServerPlayer sender = NetworkHooks.getLocalServerPlayer();
        if (sender == null) {
            LOGGER.warn("Not connected: dropped {} on channel {}", message.getClass().getName(), name);
            return;
        }
        // Forge writes the packet to the connection, but the stub decodes and handles the message
        // at once on the calling thread, with the local server's player as sender.
        receive(buf, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Sends to the target's clients; the local client gets it when its player is among them. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        ByteBuf buf = encode(message);
        ServerPlayer local = NetworkHooks.getLocalServerPlayer();
        // Forge sends to every connected player the target matches, but the stub has only the
        // local client, so the target is tested against that client's server player alone.
        if (local != null && target.includes(local)) {
            receive(buf, target.getDirection(), null);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <M> ByteBuf encode(M message) {
        MessageHandler<M> h = (MessageHandler<M>) byType.get(message.getClass());
        if (h == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        }
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(h.index());
        if (h.encoder() != null) {
            h.encoder().accept(message, new FriendlyByteBuf(raw));
        }
        return raw;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receive(ByteBuf raw, NetworkDirection direction, ServerPlayer sender) {
        int index = raw.readUnsignedByte();
        MessageHandler h;
        synchronized (this) {
            h = byIndex.get(index);
        }
        if (h == null) {
            LOGGER.error("Received invalid discriminator byte {} on channel {}", index, name);
            return;
        }
        if (h.direction().isPresent() && h.direction().get() != direction) {
            LOGGER.error("Received invalid message {} on channel {}", h.type().getName(), name);
            return;
        }
        if (h.decoder() == null) {
            LOGGER.error("Received message {} without a decoder on channel {}", h.type().getName(), name);
            return;
        }
        Object message = h.decoder().apply(new FriendlyByteBuf(raw));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        h.consumer().accept(message, (Supplier<NetworkEvent.Context>) () -> context);
    }

    /** Builds one message's registration. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the network thread; it marks the message handled itself. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** The handler runs on the game thread, and the message is marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                // In Forge, enqueueWork defers the handler to the game thread, but this stub's
                // Context runs it immediately, so the handler has finished before setPacketHandled
                // is called.
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx)).exceptionally(e -> {
                    LOGGER.error("Error handling message {} on channel {}", type.getName(), channel.name, e);
                    return null;
                });
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " has no consumer");
            }
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
