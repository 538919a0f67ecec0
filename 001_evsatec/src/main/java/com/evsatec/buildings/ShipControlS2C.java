/*
 * Carries the pilot's view state from server to client: mode, ship position and orientation,
 * speed, energy and heat, an enemy flag with a position, and target and base strings. The shorter
 * constructor and closed() leave base as "". withBase and opening copy the record and change one
 * field. handle forwards the record to ShipControls.accept on the client only.
 */
package com.evsatec.buildings;

import com.evsatec.client.buildings.ShipControls;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/* ═══════════════════════ servidor → cliente ═══════════════════════════ */

/** O que se diz ao piloto: o mundo ao redor da nave e sua postura. */
public record ShipControlS2C(int mode, double x, double y, double z,
                             float yaw, float pitch,
                             double speed, double energy, double heat,
                             boolean enemy, double ex, double ey, double ez,
                             String target, String base) {

    /**
     * Convenience form for callers with no base owner. base defaults to "", which keeps the string
     * non-null for encode.
     */
    public ShipControlS2C(int mode, double x, double y, double z, float yaw, float pitch,
                          double speed, double energy, double heat, boolean enemy,
                          double ex, double ey, double ez, String target) {
        this(mode, x, y, z, yaw, pitch, speed, energy, heat, enemy, ex, ey, ez, target, "");
    }

    public ShipControlS2C(FriendlyByteBuf b) {
        // mode is read as an unsigned byte and both strings with a limit of 96, matching encode's
        // field order exactly.
        this(b.readUnsignedByte(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130136_(96), b.m_130136_(96));
    }

    public ShipControlS2C withBase(String owner) {
        return new ShipControlS2C(mode, x, y, z, yaw, pitch, speed, energy, heat, enemy, ex, ey, ez, target, owner);
    }

    public void encode(FriendlyByteBuf b) {
        // Only the low 8 bits of mode go on the wire, so values above 255 wrap.
        b.writeByte(mode);
        b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
        b.writeFloat(yaw); b.writeFloat(pitch);
        b.writeDouble(speed); b.writeDouble(energy); b.writeDouble(heat);
        b.writeBoolean(enemy); b.writeDouble(ex); b.writeDouble(ey); b.writeDouble(ez);
        // The 96-character limits must stay equal to the ones the buffer constructor reads with.
        b.m_130072_(target, 96); b.m_130072_(base, 96);
    }

    /** Mesmo estado, com o modo deslocado em 2 para a variante de abertura. */
    public ShipControlS2C opening() {
        // For example, mode 1 becomes 3. Every other field is copied unchanged, including base.
        return new ShipControlS2C(mode + 2, x, y, z, yaw, pitch, speed, energy, heat,
                enemy, ex, ey, ez, target, base);
    }

    public static ShipControlS2C closed() {
        // Mode 0 with every number zeroed, no enemy, and empty target and base strings.
        return new ShipControlS2C(0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 0, "");
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipControls.accept(this));
        ctx.get().setPacketHandled(true);
    }
}
