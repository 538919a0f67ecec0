/*
 * Carries one visual effect from the server to the client, where handle passes it to
 * EventFx.handle. The kind byte picks one of the constants below, and the other fields are filled
 * or left unused as that effect needs. encode and the buffer constructor must list the fields in
 * the same order, because the buffer is read purely by position. The decoded copy differs from the
 * sent values only in its clamped ticks.
 */
package com.evsatec.net;

import com.evsatec.client.worldevents.EventFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-authored visual effect, handled on the client by EventFx.
 *
 *  `kind` picks the effect; `a`/`b` are entity ids (-1 = none), (x,y,z) is a
 *  world point, (dx,dy,dz) a direction/offset, `color` an RGB, `size` a scale,
 *  `ticks` a duration. */
public class WeFxS2C {
    public static final byte KAME_CHARGE = 0, KAME_BEAM = 1, GUM_SHOT = 2, GUM_STUCK = 3,
            STENCH = 4, SMOKE = 5, SCAN = 6, SCOUTER_BREAK = 7, LANDING = 8,
            KAMIKAZE = 9, EXPLOSION = 10, RING_OUT = 11, CONFETTI = 12, FOOTPRINTS = 13,
            BREATH = 14, AFTERIMAGE = 15, HATCH = 16, BUILD_DUST = 17, KI_SENSE = 18, CUT = 19;

    public final byte kind;
    public final int a;
    public final int b;
    public final double x;
    public final double y;
    public final double z;
    public final float dx;
    public final float dy;
    public final float dz;
    public final int color;
    public final float size;
    public final int ticks;

    public WeFxS2C(byte kind, int a, int b, double x, double y, double z,
                   float dx, float dy, float dz, int color, float size, int ticks) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.color = color;
        this.size = size;
        this.ticks = ticks;
    }

    public WeFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        // Ids are sent shifted up by one and shifted back here, so the "none" value -1 goes out as
        // 0 and returns as -1, and id 42 goes out as 43 and returns as 42.
        this.a = buf.m_130242_() - 1;
        this.b = buf.m_130242_() - 1;
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.dx = buf.readFloat();
        this.dy = buf.readFloat();
        this.dz = buf.readFloat();
        this.color = buf.readInt();
        this.size = buf.readFloat();
        // The duration is clamped to 0..1200 on arrival only, so a packet built with 5000 ticks is
        // encoded as 5000 but read as 1200.
        this.ticks = Math.max(0, Math.min(1200, buf.m_130242_()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(a + 1);
        buf.m_130130_(b + 1);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.writeInt(color);
        buf.writeFloat(size);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier keeps EventFx out of reach unless the code runs on the client; the
        // packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventFx.handle(this));
        context.get().setPacketHandled(true);
    }
}
