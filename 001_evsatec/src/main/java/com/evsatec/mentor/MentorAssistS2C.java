/*
 * Carries one mentor assist from server to client. The constructor fills a message on the sending
 * side, and encode writes it. On the receiving side the FriendlyByteBuf constructor rebuilds it,
 * and handle passes it to the client code. Both sides must use the same field order and the same
 * string limits. Because the fields are final and public, a decoded message is read-only data for
 * the receiver.
 */
package com.evsatec.mentor;

import com.evsatec.client.mentor.MentorAssistClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client announcement of one mentor assist: who it belongs to and
 * targets, where and how it appears (position, yaw, timing, colour) and the
 * avatar's identity (name, skin model/texture/signature, slim arms, tint).
 * The client side hands it to {@link MentorAssistClient}.
 */
public class MentorAssistS2C {

    /**
     * Values meant for kind; nothing in this class checks kind against them, so any byte is
     * carried unchanged.
     */
    public static final byte PLAYER = 0;
    public static final byte DMZ = 1;
    public static final byte GALAXY = 2;

    public final int owner;
    public final int target;
    public final byte kind;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final int ticks;
    public final int fireAt;
    public final int color;
    public final String name;
    public final String model;
    public final String texture;
    public final String signature;
    public final boolean slim;
    public final int tint;

    /**
     * Null strings become empty strings so encode always has text to write. Lengths are not cut
     * here, so callers must keep name within 64 characters and model within 256, the limits encode
     * and the decoder share.
     */
    public MentorAssistS2C(int owner, int target, byte kind,
            double x, double y, double z, float yaw,
            int ticks, int fireAt, int color, String name,
            String model, String texture, String signature,
            boolean slim, int tint) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.ticks = ticks;
        this.fireAt = fireAt;
        this.color = color;
        this.name = name == null ? "" : name;
        this.model = model == null ? "" : model;
        this.texture = texture == null ? "" : texture;
        this.signature = signature == null ? "" : signature;
        this.slim = slim;
        this.tint = tint;
    }

    /**
     * Reads fields in exactly the order encode writes them. Reordering or adding a field on only
     * one side shifts every later read.
     */
    public MentorAssistS2C(FriendlyByteBuf buf) {
        this.owner = buf.m_130242_();
        this.target = buf.m_130242_();
        this.kind = buf.readByte();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        this.ticks = buf.m_130242_();
        this.fireAt = buf.m_130242_();
        this.color = buf.readInt();
        this.name = buf.m_130136_(64);
        this.model = buf.m_130136_(256);
        this.texture = buf.m_130136_(Short.MAX_VALUE);
        this.signature = buf.m_130136_(Short.MAX_VALUE);
        this.slim = buf.readBoolean();
        this.tint = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(owner);
        buf.m_130130_(target);
        buf.writeByte(kind);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.m_130130_(ticks);
        buf.m_130130_(fireAt);
        buf.writeInt(color);
        buf.m_130072_(name, 64);
        buf.m_130072_(model, 256);
        buf.m_130072_(texture, Short.MAX_VALUE);
        buf.m_130072_(signature, Short.MAX_VALUE);
        buf.writeBoolean(slim);
        buf.writeInt(tint);
    }

    /**
     * The nested supplier runs only on the client distribution, so a dedicated server never loads
     * the client receiver. The packet is marked handled on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MentorAssistClient.receive(this));
        ctx.get().setPacketHandled(true);
    }
}
