package com.evsatec.space;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * (Client → Server) — player action on the space HUD for a planet; handled by
 * {@link ServerBridge#dispatch}.
 */
public class SpaceActionC2S {

    /** Land on the planet. */
    public static final int LAND = 0;
    /** Travel to the planet. */
    public static final int TRAVEL = 1;
    /** Request a sync. */
    public static final int SYNC = 2;
    /** Begin destroying the planet. */
    public static final int DESTROY_START = 3;
    /** Release the destruction charge. */
    public static final int DESTROY_RELEASE = 4;
    /** Cancel the destruction. */
    public static final int DESTROY_CANCEL = 5;
    /** Jump to the planet. */
    public static final int JUMP = 6;
    /** Unlock the planet. */
    public static final int UNLOCK = 7;
    /** Request player presences for the HUD. */
    public static final int PRESENCE = 8;

    /**
     * One of the constants above. It travels as a single byte and is read back signed, so values
     * must stay within -128..127.
     */
    public final int action;
    public final String planetId;

    public SpaceActionC2S(int action, String planetId) {
        this.action = action;
        // null becomes "", so encode never receives null.
        this.planetId = planetId == null ? "" : planetId;
    }

    public SpaceActionC2S(FriendlyByteBuf buf) {
        // The action is not checked against the known constants here.
        this.action = buf.readByte();
        this.planetId = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // Ids longer than 64 characters are cut to 64 before sending; a 70-character id loses its
        // last 6 characters, so the server sees a different id.
        buf.m_130072_(planetId.length() > 64 ? planetId.substring(0, 64) : planetId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Without a sender player nothing is dispatched, but the packet is still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        context.get().setPacketHandled(true);
    }
}
