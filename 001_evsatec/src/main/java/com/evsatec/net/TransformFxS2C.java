/*
 * Sends one effect to the client, where handle passes it to TransformFxClient.handle. kind is
 * TRANSFORM or ZENKAI, and the packet also carries entityId, an x, y, z position, rgb, intensity
 * and style. encode and the buffer constructor keep the same order, with style last.
 */
package com.evsatec.net;

import com.evsatec.client.TransformFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one transform/zenkai effect at an entity and position.
 */
public class TransformFxS2C {

    public static final byte TRANSFORM = 0;
    public static final byte ZENKAI = 1;

    public final byte kind;
    public final int entityId;
    public final double x, y, z;
    public final int rgb;
    public final float intensity;
    public final byte style;

    public TransformFxS2C(byte kind, int entityId, double x, double y, double z, int rgb, float intensity) {
        // The seven-argument constructor delegates with style 0.
        this(kind, entityId, x, y, z, rgb, intensity, (byte) 0);
    }

    /** {@code style}: effect variant (0 by default). */
    public TransformFxS2C(byte kind, int entityId, double x, double y, double z,
                          int rgb, float intensity, byte style) {
        this.style = style;
        this.kind = kind;
        this.entityId = entityId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.rgb = rgb;
        this.intensity = intensity;
    }

    public TransformFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.entityId = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.rgb = buf.readInt();
        this.intensity = buf.readFloat();
        // style is the last value on the wire; assignment order inside the constructors does not
        // matter, but read and write order here must match.
        this.style = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(rgb);
        buf.writeFloat(intensity);
        buf.writeByte(style);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TransformFxClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
