/*
 * Carries one hakai visual event from server to client: the phase, caster and target entity ids,
 * charge ticks and level, a hit position and whether the target was erased. All nine fields are
 * written and read for every phase, so the message has one fixed layout whatever the phase uses.
 * handle forwards it to HakaiClient only on the client dist.
 */
package com.evsatec.net;

import com.evsatec.client.HakaiClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Hakai effects. phase 0 starts the cast (ticks of charge, level), 1 is the hit at (x, y, z)
 * (erased = the target was destroyed), 2 a cancelled cast.
 */
public class HakaiFxS2C {
    public final byte phase;
    public final int casterId;
    public final int targetId;
    public final int ticks;
    public final int level;
    public final double x, y, z;
    public final boolean erased;

    public HakaiFxS2C(byte phase, int casterId, int targetId, int ticks, int level,
                      double x, double y, double z, boolean erased) {
        this.phase = phase;
        this.casterId = casterId;
        this.targetId = targetId;
        this.ticks = ticks;
        this.level = level;
        this.x = x; this.y = y; this.z = z;
        this.erased = erased;
    }

    public HakaiFxS2C(FriendlyByteBuf b) {
        this.phase = b.readByte();
        this.casterId = b.m_130242_();
        this.targetId = b.m_130242_();
        this.ticks = b.m_130242_();
        this.level = b.m_130242_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.erased = b.readBoolean();
    }

    /**
     * The write order must match the buffer constructor field by field; adding a field to one side
     * only shifts every later read.
     */
    public void encode(FriendlyByteBuf b) {
        b.writeByte(phase);
        b.m_130130_(casterId);
        b.m_130130_(targetId);
        b.m_130130_(ticks);
        b.m_130130_(level);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeBoolean(erased);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps HakaiClient from being loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HakaiClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
