package com.evsatec.version;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client tells the server, on login, which mod version it runs: the version string and the jar's
 * version from the mod metadata. The server only records it in {@link VersionNetwork#REPORTED};
 * nobody is refused.
 */
public class VersionHelloC2S {
    private static final int MAX = 64;

    public final String version;
    public final String jar;

    public VersionHelloC2S(String version, String jar) {
        // Nulls become "", so encode always has a string to write.
        this.version = version == null ? "" : version;
        this.jar = jar == null ? "" : jar;
    }

    public VersionHelloC2S(FriendlyByteBuf buf) {
        // Read in the same order encode writes.
        this.version = buf.m_130136_(MAX);
        this.jar = buf.m_130136_(MAX);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(version, MAX);
        buf.m_130072_(jar, MAX);
    }

    /**
     * Registered on the network thread: REPORTED is a concurrent map, so the report is recorded at
     * once; the dispatch is queued onto the main thread.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // A later hello from the same player replaces the earlier one.
            VersionNetwork.REPORTED.put(player.m_20148_(), new VersionNetwork.Reported(version, jar));
            context.enqueueWork(() -> ServerBridge.dispatch(this, player));
        }
        context.setPacketHandled(true);
    }
}
