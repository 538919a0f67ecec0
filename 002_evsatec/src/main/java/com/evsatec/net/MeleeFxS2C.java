package com.evsatec.net;

import com.evsatec.client.combatfx.MeleeFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A melee hit: attacker and victim, the hit point, the hit direction (dx, dy, dz), tier 0 to 3,
 * power 0 to 1, the aura colour and flag bits the client reads with {@link #has}.
 */
public class MeleeFxS2C {
    public final int attacker;
    public final int victim;
    public final double x, y, z;
    public final float dx, dy, dz;
    public final byte tier;
    public final float power;
    public final int rgb;
    public final byte flags;

    public MeleeFxS2C(int attacker, int victim, double x, double y, double z, float dx, float dy, float dz,
                      int tier, float power, int rgb, int flags) {
        this.attacker = attacker;
        this.victim = victim;
        this.x = x; this.y = y; this.z = z;
        this.dx = dx; this.dy = dy; this.dz = dz;
        this.tier = (byte) tier;
        this.power = power;
        this.rgb = rgb;
        // Only the low 8 bits are kept.
        this.flags = (byte) flags;
    }

    /**
     * Field order must stay identical to encode.
     */
    public MeleeFxS2C(FriendlyByteBuf b) {
        this.attacker = b.m_130242_();
        this.victim = b.m_130242_();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.dx = b.readFloat();
        this.dy = b.readFloat();
        this.dz = b.readFloat();
        this.tier = b.readByte();
        this.power = b.readFloat();
        this.rgb = b.readInt();
        this.flags = b.readByte();
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130130_(attacker);
        b.m_130130_(victim);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(dx);
        b.writeFloat(dy);
        b.writeFloat(dz);
        b.writeByte(tier);
        b.writeFloat(power);
        b.writeInt(rgb);
        b.writeByte(flags);
    }

    /**
     * True if any bit of flag is set.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeleeFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
