/*
 * Carries one rift portal event (open, close or cross) from server to client. Values are bounded
 * twice: the constructor trims and masks them before sending, and the buffer constructor clamps
 * sizes and counters after reading. encode and the buffer constructor must keep the same field
 * order and widths. On arrival, handle passes the decoded message to the client effect code.
 */
package com.evsatec.rift;

import com.evsatec.client.rift.RiftPortalFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RiftPortalS2C {
    public static final byte OPEN = 0;
    public static final byte CLOSE = 1;
    public static final byte CROSS = 2;
    public static final double HOVER = 0.6D;

    public final byte action;
    public final int id;
    /**
     * At most 128 characters; null becomes an empty string.
     */
    public final String dimension;
    public final double x, y, z;
    public final float height, width;
    /**
     * Colours keep only their low 24 RGB bits, so 0xFF112233 is stored as 0x112233.
     */
    public final int universe, color, glow;
    /**
     * Tick counts and traveller counts are never negative; -5 is stored as 0.
     */
    public final int ageTicks, leftTicks;
    public final int travelers, maxTravelers;
    public final boolean self, animate;

    public RiftPortalS2C(byte action, int id, String dimension, double x, double y, double z, float height, float width,
            int universe, int color, int glow, int ageTicks, int leftTicks, int travelers, int maxTravelers,
            boolean self, boolean animate) {
        this.action = action;
        this.id = id;
        this.dimension = dimension == null ? "" : dimension.length() > 128 ? dimension.substring(0, 128) : dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.width = width;
        this.universe = universe;
        this.color = color & 0xFFFFFF;
        this.glow = glow & 0xFFFFFF;
        this.ageTicks = Math.max(0, ageTicks);
        this.leftTicks = Math.max(0, leftTicks);
        this.travelers = Math.max(0, travelers);
        this.maxTravelers = Math.max(0, maxTravelers);
        this.self = self;
        this.animate = animate;
    }

    /**
     * A close message fills the unused fields with placeholders; height and width of 1 already
     * fall inside the reader's clamp ranges.
     */
    public static RiftPortalS2C close(int id, boolean animate) {
        return new RiftPortalS2C(CLOSE, id, "", 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, false, animate);
    }

    public RiftPortalS2C(FriendlyByteBuf buffer) {
        this.action = buffer.readByte();
        this.id = buffer.readInt();
        // Read with the same 128 limit that encode passes when writing.
        this.dimension = buffer.m_130136_(128);
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.z = buffer.readDouble();
        // Height ends up between 1 and 64 and width between 0.5 and 32, and a NaN or infinite
        // value becomes the minimum.
        this.height = clamp(buffer.readFloat(), 1F, 64F);
        this.width = clamp(buffer.readFloat(), 0.5F, 32F);
        // Universe travels as one signed byte, so only -128 to 127 come back as sent; 200 arrives
        // as -56.
        this.universe = buffer.readByte();
        this.color = buffer.readInt() & 0xFFFFFF;
        this.glow = buffer.readInt() & 0xFFFFFF;
        this.ageTicks = Math.max(0, buffer.m_130242_());
        this.leftTicks = Math.max(0, buffer.m_130242_());
        this.travelers = Math.max(0, buffer.m_130242_());
        this.maxTravelers = Math.max(0, buffer.m_130242_());
        this.self = buffer.readBoolean();
        this.animate = buffer.readBoolean();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(this.action);
        buffer.writeInt(this.id);
        buffer.m_130072_(this.dimension, 128);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.height);
        buffer.writeFloat(this.width);
        buffer.writeByte(this.universe);
        buffer.writeInt(this.color);
        buffer.writeInt(this.glow);
        buffer.m_130130_(this.ageTicks);
        buffer.m_130130_(this.leftTicks);
        buffer.m_130130_(this.travelers);
        buffer.m_130130_(this.maxTravelers);
        buffer.writeBoolean(this.self);
        buffer.writeBoolean(this.animate);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client-only effect runs only on the client distribution; the packet is marked
        // handled on both sides either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RiftPortalFx.handle(this));
        context.get().setPacketHandled(true);
    }

    private static float clamp(float v, float min, float max) {
        // Non-finite input gives the lower bound, because Math.max and Math.min would pass a NaN
        // through.
        if (!Float.isFinite(v)) {
            return min;
        }
        return Math.max(min, Math.min(max, v));
    }
}
