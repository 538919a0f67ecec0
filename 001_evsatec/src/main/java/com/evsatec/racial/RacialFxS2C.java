/*
 * Tells clients about an effect event on an entity's racial ability: one of the type bytes, the
 * entity id, the ability index, a tick count and a float value. The reading constructor mirrors
 * encode field by field. handle passes the packet to RacialClient.handleFx only on the client.
 */
package com.evsatec.racial;

import com.evsatec.client.racial.RacialClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Effekt-Paket der Rasseneigenschaften, vom Server an den Client. */
public class RacialFxS2C {

    public static final byte START = 0;       // Zustand aktiviert
    public static final byte RESUME = 1;      // Zustand fortgesetzt
    public static final byte END = 2;         // Zustand beendet
    public static final byte WAKE = 3;        // aufgewacht
    public static final byte ENDURE = 4;      // Endurance ausgeloest
    public static final byte EXHAUSTED = 5;   // Aktivieren in Ermuedung
    public static final byte DENY = 6;        // Aktivieren verweigert
    public static final byte STYLE = 7;

    public final byte type;
    public final int entityId;
    /**
     * Holds a RacialAbility index; mapping it back with byIndex yields NONE for any value outside
     * the enum.
     */
    public final byte ability;
    public final int ticks;
    public final float value;

    public RacialFxS2C(byte type, int entityId, byte ability, int ticks, float value) {
        this.type = type;
        this.entityId = entityId;
        this.ability = ability;
        // Negative ticks are clamped when the packet is built, so encode never writes a negative
        // count; the reading constructor does not clamp.
        this.ticks = Math.max(0, ticks);
        this.value = value;
    }

    public RacialFxS2C(FriendlyByteBuf buf) {
        this.type = buf.readByte();
        this.entityId = buf.m_130242_();
        this.ability = buf.readByte();
        this.ticks = buf.m_130242_();
        this.value = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type);
        // entityId is written with the same method as ticks but is not clamped.
        buf.m_130130_(entityId);
        buf.writeByte(ability);
        buf.m_130130_(ticks);
        buf.writeFloat(value);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RacialClient.handleFx(this));
        // The packet is marked handled on either side, even where no client code runs.
        supplier.get().setPacketHandled(true);
    }
}
