/*
 * Sends stun state for one entity to the client: a type code, the entity id, a float value, a tick
 * count and an attacker id, all of which StunClient.handle consumes. Every field is written on
 * each packet, whatever the type code.
 */
package com.evsatec.net;

import com.evsatec.client.StunClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StunS2C {
    public static final byte METER = 0;
    public static final byte DIZZY = 1;
    public static final byte END = 2;

    public final byte type;
    public final int entityId;
    public final float value;
    public final int ticks;
    public final int attackerId;

    public StunS2C(byte type, int entityId, float value, int ticks, int attackerId) {
        this.type = type;
        this.entityId = entityId;
        this.value = value;
        this.ticks = ticks;
        this.attackerId = attackerId;
    }

    /**
     * Builds a METER packet with the fraction in value, ticks set to 0 and attackerId set to -1.
     * For example, meter(42, 0.5f) sends type 0, entity 42, value 0.5, ticks 0 and attacker -1.
     */
    public static StunS2C meter(int entityId, float fraction) {
        return new StunS2C(METER, entityId, fraction, 0, -1);
    }

    /**
     * Reads in encode's order: type, entity, value, ticks, attacker.
     */
    public StunS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.entityId = b.m_130242_();
        this.value = b.readFloat();
        this.ticks = b.m_130242_();
        this.attackerId = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.m_130130_(entityId);
        b.writeFloat(value);
        b.m_130130_(ticks);
        b.m_130130_(attackerId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StunClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
