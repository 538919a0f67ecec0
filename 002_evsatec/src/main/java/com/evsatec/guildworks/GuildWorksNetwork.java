/*
 * Registers the Forge SimpleChannel that carries Guild Works traffic: one client-to-server action
 * packet and seven server-to-client view packets. register must run before any send, and the
 * static registered flag makes later calls return early. Server code pushes through sendToPlayer,
 * which first checks hasChannel, so a player whose client lacks the channel is skipped and never
 * gets packets it cannot read. Client code sends through sendToServer.
 */
package com.evsatec.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwBookViewS2C;
import com.evsatec.guildworks.net.GwHudS2C;
import com.evsatec.guildworks.net.GwMinigameS2C;
import com.evsatec.guildworks.net.GwPreviewS2C;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwStationViewS2C;
import com.evsatec.guildworks.net.GwZoneViewS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
* The Guild Works packet channel: one action packet plus seven client-bound
* packets.
*/
public final class GuildWorksNetwork {

    /**
     * Both acceptance predicates below accept a modded peer only on an exact match of this string,
     * so two builds that register packets in a different order are kept apart only if this string
     * differs.
     */
    private static final String PROTOCOL = "4";

    /**
     * The client and server predicates are the same. A peer is accepted if it reports this
     * protocol, reports the channel as absent, or reports the accept-vanilla marker, so a
     * connection is not refused just because the other side lacks the mod.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("guildworks"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v));

    /**
     * Set on the first register call; later calls return at once, so no message class is added
     * twice.
     */
    private static boolean registered;

    private GuildWorksNetwork() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        // Ids are handed out in registration order starting at 0, so GwActionC2S gets 0 and
        // GwHudS2C gets 7. Inserting or moving a block shifts every id after it.
        int id = 0;
        // Client -> server actions.
        CHANNEL.messageBuilder(GwActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GwActionC2S::encode)
                .decoder(GwActionC2S::new)
                .consumerMainThread(GwActionC2S::handle)
                .add();
        // Server -> client views.
        CHANNEL.messageBuilder(GwZoneViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwZoneViewS2C::encode)
                .decoder(GwZoneViewS2C::new)
                .consumerMainThread(GwZoneViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwRosterViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwRosterViewS2C::encode)
                .decoder(GwRosterViewS2C::new)
                .consumerMainThread(GwRosterViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwBookViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwBookViewS2C::encode)
                .decoder(GwBookViewS2C::new)
                .consumerMainThread(GwBookViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwStationViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwStationViewS2C::encode)
                .decoder(GwStationViewS2C::new)
                .consumerMainThread(GwStationViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwMinigameS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwMinigameS2C::encode)
                .decoder(GwMinigameS2C::new)
                .consumerMainThread(GwMinigameS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwPreviewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwPreviewS2C::encode)
                .decoder(GwPreviewS2C::new)
                .consumerMainThread(GwPreviewS2C::handle)
                .add();
        CHANNEL.messageBuilder(GwHudS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GwHudS2C::encode)
                .decoder(GwHudS2C::new)
                .consumerMainThread(GwHudS2C::handle)
                .add();
    }

    /** Whether the player's client has the channel (has our mod), guarding pushes. */
    public static boolean hasChannel(ServerPlayer player) {
        // Returns false when f_8906_ is null; otherwise it asks the channel whether the remote end
        // of f_8906_.f_9742_ registered it.
        return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    public static void sendToPlayer(Object msg, ServerPlayer player) {
        // A send to a client without the channel is dropped silently, and the caller gets no
        // error.
        if (!hasChannel(player)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void sendToServer(Object msg) {
        // Unlike sendToPlayer, this makes no presence check before sending.
        CHANNEL.sendToServer(msg);
    }
}
