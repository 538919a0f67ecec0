/*
 * Carries one limb-system visual or audio event to clients: a kind code, the affected entity, a
 * body part, a small value, a source entity id and an extra int. The meaning of value depends on
 * kind; for RESTORE it is one of the RESTORE_ origin codes. Fields are written and read in the
 * same order. handle runs LimbFxClient.onFx, and only on the client side.
 */
package com.evsatec.limbs;

import com.evsatec.client.limbs.LimbFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: efectos visuales/audio del sistema de partes.
 */
public class LimbFxS2C {

    // ---- kind
    public static final byte BREAK = 0;
    public static final byte SEVER = 1;
    public static final byte RESTORE = 2;
    public static final byte REGEN_START = 3;
    public static final byte REGEN_STOP = 4;
    public static final byte REGEN_PART = 5;
    public static final byte MARK = 6;

    // ---- value de RESTORE: qué lo originó
    public static final byte RESTORE_SENZU = 0;
    public static final byte RESTORE_WISH = 1;
    public static final byte RESTORE_ADMIN = 2;
    public static final byte RESTORE_MATCH = 3;
    public static final byte RESTORE_DEATH = 4;

    public final byte kind;
    public final int entityId;
    public final byte part;
    public final byte value;
    public final int sourceId;
    public final int extra;

    public LimbFxS2C(byte kind, int entityId, int part, int value, int sourceId, int extra) {
        this.kind = kind;
        this.entityId = entityId;
        // Both casts keep only the low 8 bits; the part indices 0 to 5 and the RESTORE_ codes 0 to
        // 4 fit.
        this.part = (byte) part;
        this.value = (byte) value;
        this.sourceId = sourceId;
        this.extra = extra;
    }

    public LimbFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.entityId = buf.m_130242_();
        this.part = buf.readByte();
        this.value = buf.readByte();
        this.sourceId = buf.m_130242_();
        this.extra = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(entityId);
        buf.writeByte(part);
        buf.writeByte(value);
        // sourceId and extra are written with the same int method as entityId, in this order, and
        // the constructor reads them back in the same order.
        buf.m_130130_(sourceId);
        buf.m_130130_(extra);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LimbFxClient.onFx(this));
        ctx.get().setPacketHandled(true);
    }
}
