/*
 * Carries one player's state to that player: ready-at times for travel, destruction and jump, a
 * flag to open the map, a bitmask of unlocked universes and the current universe number. encode
 * and the buffer constructor use the same order: long, long, boolean, int, long, byte. handle
 * passes the message to ClientGalaxy only on the client side and marks the packet handled.
 */
package com.evsatec.space;

import com.evsatec.client.space.ClientGalaxy;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Sent to one player about their own space situation (travel/destroy/jump cooldowns, map). */
public class SpaceSelfS2C {
    public final long travelReadyAt;
    public final long destroyReadyAt;
    public final boolean openMap;
    /** Bit n set = universe n is unlocked. The home bit is always set. */
    public final int unlockedMask;
    public final long jumpReadyAt;
    public final int currentUniverse;

    public SpaceSelfS2C(long travelReadyAt, long destroyReadyAt, boolean openMap) {
        // The short form unlocks only the home universe (U7, so the mask is 1 << 7 = 128), sets
        // jumpReadyAt to 0 and sets the current universe to 0.
        this(travelReadyAt, destroyReadyAt, openMap, Universe.HOME.bit(), 0L, 0);
    }

    public SpaceSelfS2C(long travelReadyAt, long destroyReadyAt, boolean openMap,
                        int unlockedMask, long jumpReadyAt, int currentUniverse) {
        this.travelReadyAt = travelReadyAt;
        this.destroyReadyAt = destroyReadyAt;
        this.openMap = openMap;
        // OR-ing in the home bit means the mask always includes home; for example, a mask of 0
        // becomes 128.
        this.unlockedMask = unlockedMask | Universe.HOME.bit();
        this.jumpReadyAt = jumpReadyAt;
        this.currentUniverse = currentUniverse;
    }

    public SpaceSelfS2C(FriendlyByteBuf buf) {
        this.travelReadyAt = buf.readLong();
        this.destroyReadyAt = buf.readLong();
        this.openMap = buf.readBoolean();
        // The home bit is forced again on decode, so a received mask always includes it too.
        this.unlockedMask = buf.readInt() | Universe.HOME.bit();
        this.jumpReadyAt = buf.readLong();
        // readByte is signed, but universe numbers 0 to 12 fit, so they decode unchanged.
        this.currentUniverse = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(travelReadyAt);
        buf.writeLong(destroyReadyAt);
        buf.writeBoolean(openMap);
        buf.writeInt(unlockedMask);
        buf.writeLong(jumpReadyAt);
        buf.writeByte(currentUniverse);
    }

    /**
     * Home is always unlocked. Any other number must be in 1..12 and have its bit set; for
     * example, with mask 136 (128 | 8), universe 3 gives 136 & 8 = 8, so it is unlocked. The range
     * check also keeps numbers such as 32 from wrapping the shift back to bit 0.
     */
    public boolean unlocked(int universe) {
        return universe == Universe.HOME.number()
                || (universe >= 1 && universe <= 12 && (unlockedMask & (1 << universe)) != 0);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means ClientGalaxy is reached only when running on the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientGalaxy.handleSelf(this));
        ctx.get().setPacketHandled(true);
    }
}
