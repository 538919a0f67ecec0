package com.evsatec.net;

import com.evsatec.client.UiFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One fight feedback cue about an entity: what happened, where, which way the entity faced and how
 * strong it was. UiFxClient turns it into particles, popups and screen effects.
 */
public class UiFxS2C {
    /**
     * The cue. It travels as its ordinal, so new types belong at the end.
     */
    public enum Type {
        AFTERIMAGE, DODGE, DEFLECT, COUNTER, AWAKEN, CLASH_HIT, CLASH_END, COMBO_LAUNCH, COMBO_FINISH,
        VANISH, RUSH_HIT, PARRY, FINALE_CHARGE, FINALE_BLAST, Z_VANISH, GRAB, Z_EXCHANGE, HAKAI
    }

    public final Type type;
    public final int entityId;
    public final double x, y, z;
    public final float yaw;
    /** Cue-specific strength; the readers treat 2 and more as the big variant. */
    public final float strength;

    public UiFxS2C(Type type, int entityId, double x, double y, double z, float yaw, float strength) {
        this.type = type;
        this.entityId = entityId;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw;
        this.strength = strength;
    }

    /**
     * Reads the fields in exactly the order encode writes them.
     */
    public UiFxS2C(FriendlyByteBuf buf) {
        this.type = Type.values()[buf.readUnsignedByte()];
        this.entityId = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        this.strength = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(type.ordinal());
        buf.m_130130_(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeFloat(strength);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UiFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
