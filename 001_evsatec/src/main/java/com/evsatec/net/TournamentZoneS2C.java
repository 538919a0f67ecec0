package com.evsatec.net;

import com.evsatec.client.TournamentZonesClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tournament zones for one player. Carries the player's role plus three box
 * kinds — {@code ring} (fight boundary), {@code stands} (spectator viewing
 * area) and {@code selection} (the creator's preview while editing) — each
 * as six ints, or null per part.
 */
public class TournamentZoneS2C {

    public static final byte ROLE_NONE = 0;     // nothing for this player
    public static final byte ROLE_STANDS = 1;   // spectator
    public static final byte ROLE_FIGHTER = 2;  // fighter
    public static final byte ROLE_ADMIN = 3;    // event admin

    public final byte role;
    public final String dim;
    /** The fight boundary (may be null). */
    @Nullable public final int[] ring;
    /** The viewing area (may be null). */
    @Nullable
    public final int[] stands;
    /** The creator's preview (may be null). */
    @Nullable
    public final int[] selection;
    public final int ticks;

    public TournamentZoneS2C(byte role, String dim, @Nullable int[] ring,
                             @Nullable int[] stands, @Nullable int[] selection, int ticks) {
        this.role = role;
        // encode writes dim directly, so null becomes "" here.
        this.dim = dim == null ? "" : dim;
        this.ring = valid(ring);
        this.stands = valid(stands);
        this.selection = valid(selection);
        this.ticks = ticks;
    }

    public static TournamentZoneS2C clear() {
        // Role NONE, all three boxes null and ticks 0.
        return new TournamentZoneS2C(ROLE_NONE, "", null, null, null, 0);
    }

    @Nullable
    private static int[] valid(@Nullable int[] box) {
        // Any box that is not exactly six ints becomes null, so writeBox can index 0 to 5 without
        // a check.
        return box != null && box.length == 6 ? box : null;
    }

    public TournamentZoneS2C(FriendlyByteBuf buf) {
        this.role = buf.readByte();
        // Read order is role, dim, ring, stands, selection, ticks, the same as encode.
        this.dim = buf.m_130136_(256);
        this.ring = readBox(buf);
        this.stands = readBox(buf);
        this.selection = readBox(buf);
        this.ticks = buf.m_130242_();
    }

    @Nullable
    private static int[] readBox(FriendlyByteBuf buf) {
        // A leading flag marks presence, so an absent box costs one boolean on the wire.
        if (!buf.readBoolean()) return null;
        final int[] out = new int[6];
        for (int i = 0; i < 6; i++) out[i] = buf.m_130242_();
        return out;
    }

    private static void writeBox(FriendlyByteBuf buf, @Nullable int[] box) {
        buf.writeBoolean(box != null);
        if (box == null) return;
        for (int i = 0; i < 6; i++) buf.m_130130_(box[i]);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(role);
        buf.m_130072_(dim, 256);
        writeBox(buf, ring);
        writeBox(buf, stands);
        writeBox(buf, selection);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TournamentZonesClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
