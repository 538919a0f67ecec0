/*
 * Sends the owning player the full state of their racial ability: the ability index, an enabled
 * flag, display flag bits, active and cooldown tick counts with their totals, and a key cooldown
 * in milliseconds. The local constructor clamps all counts at zero. The reading constructor
 * mirrors the order in which encode writes. handle passes the result to RacialClient.handleState
 * on the client.
 */
package com.evsatec.racial;

import com.evsatec.client.racial.RacialClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Vollstaendiger Zustand der Rasseneigenschaft an den Besitzer. */
public class RacialStateS2C {

    /** Bits der Anzeigeflags. */
    public static final int FLAG_ON = 1;
    /**
     * Flags are combined by OR; e.g. FLAG_ON | FLAG_FATIGUE is 5, meaning on and fatigued.
     */
    public static final int FLAG_ENDURE = 2;
    public static final int FLAG_FATIGUE = 4;
    public static final int FLAG_DISABLED = 8;

    public final byte ability;
    public final boolean enabled;
    public final int flags;
    public final int activeTicks;
    public final int activeTotal;
    public final int cooldownTicks;
    public final int cooldownTotal;
    /** Tasten-Cooldown in Millisekunden. */
    public final int keyCooldownMs;

    public RacialStateS2C(byte ability, boolean enabled, int flags, int activeTicks,
                          int activeTotal, int cooldownTicks, int cooldownTotal, int keyCooldownMs) {
        this.ability = ability;
        this.enabled = enabled;
        this.flags = flags;
        // Clamping keeps negatives off the wire; e.g. a cooldownTicks of -3 is stored and sent as
        // 0.
        this.activeTicks = Math.max(0, activeTicks);
        this.activeTotal = Math.max(0, activeTotal);
        this.cooldownTicks = Math.max(0, cooldownTicks);
        this.cooldownTotal = Math.max(0, cooldownTotal);
        this.keyCooldownMs = Math.max(0, keyCooldownMs);
    }

    public RacialStateS2C(FriendlyByteBuf buf) {
        this.ability = buf.readByte();
        this.enabled = buf.readBoolean();
        // flags travels as a single byte, so only its low eight bits survive; all four defined
        // bits (1, 2, 4, 8) fit.
        this.flags = buf.readByte();
        this.activeTicks = buf.m_130242_();
        this.activeTotal = buf.m_130242_();
        this.cooldownTicks = buf.m_130242_();
        this.cooldownTotal = buf.m_130242_();
        this.keyCooldownMs = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(ability);
        buf.writeBoolean(enabled);
        buf.writeByte(flags);
        // Each remaining count is sent with its total, e.g. 40 of 200 active ticks, so a receiver
        // can relate the two without other state.
        buf.m_130130_(activeTicks);
        buf.m_130130_(activeTotal);
        buf.m_130130_(cooldownTicks);
        buf.m_130130_(cooldownTotal);
        buf.m_130130_(keyCooldownMs);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RacialClient.handleState(this));
        supplier.get().setPacketHandled(true);
    }
}
