/*
 * Tells a client the outcome of one limb-aim session: a result code, the session and target it
 * answers, the body part, a cooldown in milliseconds and an optional reason text. handle hands the
 * decoded packet to LimbAimClient.onResult, and only on the client side.
 */
package com.evsatec.limbs;

import com.evsatec.client.limbs.LimbAimClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: resultado de una sesión de puntería (DENY, MISS, GOOD o PERFECT).
 */
public class LimbAimS2C {

    public static final byte DENY = 0;
    public static final byte MISS = 1;
    public static final byte GOOD = 2;
    public static final byte PERFECT = 3;

    public final byte result;
    public final int session;
    public final int targetId;
    public final byte part;
    public final int cooldownMs;
    public final String reason; // motivo; vacío si no hay

    public LimbAimS2C(byte result, int session, int targetId, int part, int cooldownMs, String reason) {
        this.result = result;
        this.session = session;
        this.targetId = targetId;
        // Only the low 8 bits of part are kept, which holds the LimbPart indices 0 to 5.
        this.part = (byte) part;
        // A negative cooldown is clamped to 0, so -50 is stored as 0.
        this.cooldownMs = Math.max(0, cooldownMs);
        // A null reason becomes an empty string, so encode always has a string to write.
        this.reason = reason == null ? "" : reason;
    }

    public LimbAimS2C(FriendlyByteBuf buf) {
        this.result = buf.readByte();
        this.session = buf.m_130242_();
        this.targetId = buf.m_130242_();
        this.part = buf.readByte();
        this.cooldownMs = buf.m_130242_();
        // The read limit of 128 matches the limit encode writes with; the two must change
        // together.
        this.reason = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(result);
        buf.m_130130_(session);
        buf.m_130130_(targetId);
        buf.writeByte(part);
        buf.m_130130_(cooldownMs);
        buf.m_130072_(reason, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LimbAimClient.onResult(this));
        ctx.get().setPacketHandled(true);
    }
}
