/*
 * Carries one server-sent destruction or realm visual cue to clients: a type byte, an entity id, a
 * world position, a radius and a tick count. The server fills it through the field constructor and
 * encode writes it. The receiving client rebuilds it from the buffer and passes it to
 * DestructionFx.
 */
package com.evsatec.net;

import com.evsatec.client.DestructionFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Destruction and realm visuals. type 0 starts a charge, 1 releases it as a wave, 2 fades out to
 * white, 3 and 4 fade back in on arrival, 5 clears the world effects.
 */
public class RealmFxS2C {
    public final byte type;
    public final int entityId;
    public final double x, y, z;
    public final float radius;
    public final int ticks;

    public RealmFxS2C(byte type, int entityId, double x, double y, double z, float radius, int ticks) {
        this.type = type;
        this.entityId = entityId;
        this.x = x; this.y = y; this.z = z;
        this.radius = radius;
        this.ticks = ticks;
    }

    /**
     * Reads in exactly the order encode writes: type, id, x, y, z, radius, ticks. Changing one
     * side alone shifts every later field.
     */
    public RealmFxS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.entityId = b.m_130242_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.radius = b.readFloat();
        this.ticks = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(entityId);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(radius);
        b.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps DestructionFx, a client class, from loading on a dedicated
        // server, where this does nothing. The packet is still marked handled there.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DestructionFx.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
