/*
 * Carries the server's effective limb settings to the client in one packet. The value constructor
 * normalises its inputs: it floors the aim ring at 200 ms, floors the cooldown and still ticks at
 * zero, and sizes legJump to the status count. off() builds the disabled preset. The buffer
 * constructor reads fields in exactly the order encode writes them, and handle passes the decoded
 * object to the client limb code only on the client dist.
 */
package com.evsatec.limbs;

import com.evsatec.client.limbs.LimbClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: la configuración efectiva del feature para que rueda y
 * minijuegos no tengan que hardcodear números.
 */
public class LimbSettingsS2C {

    public final boolean enabled;
    public final boolean aimEnabled;
    public final int aimRingMs;
    public final float goodFrom;
    public final float goodTo;
    public final float perfectFrom;
    public final float perfectTo;
    public final int aimCooldownMs;
    public final float aimRange;
    public final boolean regenRace;
    public final int regenStillTicks;
    /** Multiplicador de salto por estado (índice de {@link LimbStatus}); lo que falte vale 1. */
    public final float[] legJump;
    /** Primer estado (índice de {@link LimbStatus}) que quita el sprint; {@code ALL.length} = nunca. */
    public final byte noSprintFrom;
    /** Si el daño ladea la cabeza del modelo. */
    public final boolean headSway;

    public LimbSettingsS2C(boolean enabled, boolean aimEnabled, int aimRingMs,
            float goodFrom, float goodTo, float perfectFrom, float perfectTo, int aimCooldownMs,
            float aimRange, boolean regenRace, int regenStillTicks,
            float[] legJump, int noSprintFrom, boolean headSway) {
        this.enabled = enabled;
        this.aimEnabled = aimEnabled;
        // Clamped: a request of 150 ms becomes 200 ms, while 1500 stays 1500; the cooldown and
        // still ticks below are only floored at zero.
        this.aimRingMs = Math.max(200, aimRingMs);
        this.goodFrom = goodFrom;
        this.goodTo = goodTo;
        this.perfectFrom = perfectFrom;
        this.perfectTo = perfectTo;
        this.aimCooldownMs = Math.max(0, aimCooldownMs);
        this.aimRange = aimRange;
        this.regenRace = regenRace;
        this.regenStillTicks = Math.max(0, regenStillTicks);
        // Always one slot per status. With {0.8, 0.5} and five statuses the result is {0.8, 0.5,
        // 1, 1, 1}. A longer array is cut to fit, a null one is all 1, and the caller's array is
        // never kept.
        this.legJump = new float[LimbStatus.ALL.length];
        for (int i = 0; i < this.legJump.length; i++) {
            this.legJump[i] = legJump != null && i < legJump.length ? legJump[i] : 1f;
        }
        // Narrowed to a byte for the wire. off() passes ALL.length here, the index past the last
        // status, which means sprint is never removed.
        this.noSprintFrom = (byte) noSprintFrom;
        this.headSway = headSway;
    }

    /** Feature apagado. */
    public static LimbSettingsS2C off() {
        return new LimbSettingsS2C(false, false, 1000, 0.6f, 0.85f, 0.68f, 0.78f, 0,
                0f, false, 0, null, LimbStatus.ALL.length, false);
    }

    /**
     * Values come back as written, and the clamping is not repeated here. Both sides must share
     * the same number of statuses, because exactly ALL.length floats are read for legJump.
     */
    public LimbSettingsS2C(FriendlyByteBuf buf) {
        enabled = buf.readBoolean();
        aimEnabled = buf.readBoolean();
        aimRingMs = buf.m_130242_();
        goodFrom = buf.readFloat();
        goodTo = buf.readFloat();
        perfectFrom = buf.readFloat();
        perfectTo = buf.readFloat();
        aimCooldownMs = buf.m_130242_();
        aimRange = buf.readFloat();
        regenRace = buf.readBoolean();
        regenStillTicks = buf.m_130242_();
        legJump = new float[LimbStatus.ALL.length];
        for (int i = 0; i < legJump.length; i++) {
            legJump[i] = buf.readFloat();
        }
        noSprintFrom = buf.readByte();
        headSway = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeBoolean(aimEnabled);
        // Same write as the other two int fields, so the buffer constructor's matching read
        // restores it.
        buf.m_130130_(aimRingMs);
        buf.writeFloat(goodFrom);
        buf.writeFloat(goodTo);
        buf.writeFloat(perfectFrom);
        buf.writeFloat(perfectTo);
        buf.m_130130_(aimCooldownMs);
        buf.writeFloat(aimRange);
        buf.writeBoolean(regenRace);
        buf.m_130130_(regenStillTicks);
        for (float f : legJump) {
            buf.writeFloat(f);
        }
        buf.writeByte(noSprintFrom);
        buf.writeBoolean(headSway);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LimbClient.onSettings(this));
        // Marked handled on both sides, even where the client call is skipped.
        context.get().setPacketHandled(true);
    }
}
