/*
 * Carries one terrain debris cue from the server to clients: a type byte, a hit point in doubles,
 * a surface normal and a radius in floats. The field constructor fills it and encode writes it.
 * The client rebuilds it from the buffer and passes it to TerrainFx.
 */
package com.evsatec.net;

import com.evsatec.client.TerrainFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Terrain debris at a point. type 0 is an impact, 1 a pierce, 2 a glint; (nx, ny, nz) is the
 * surface normal and a positive radius means blocks were broken.
 */
public class TerrainFxS2C {
    public final byte type;
    public final double x, y, z;
    public final float nx, ny, nz;
    public final float radius;

    public TerrainFxS2C(byte type, double x, double y, double z, float nx, float ny, float nz, float radius) {
        this.type = type;
        this.x = x; this.y = y; this.z = z;
        this.nx = nx; this.ny = ny; this.nz = nz;
        this.radius = radius;
    }

    /**
     * Fields are read in encode's order: type, x, y, z, nx, ny, nz, radius. The normal and radius
     * are floats and the point is doubles, so reordering or retyping one side misreads the rest.
     */
    public TerrainFxS2C(FriendlyByteBuf b) {
        this.type = b.readByte();
        this.x = b.readDouble();
        this.y = b.readDouble();
        this.z = b.readDouble();
        this.nx = b.readFloat();
        this.ny = b.readFloat();
        this.nz = b.readFloat();
        this.radius = b.readFloat();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeByte(type);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeFloat(nx);
        b.writeFloat(ny);
        b.writeFloat(nz);
        b.writeFloat(radius);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // TerrainFx is reached only on the client; the double lambda keeps it from loading on a
        // dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TerrainFx.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
