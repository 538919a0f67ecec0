/*
 * Carries one claim map window from server to client. The server builds it with per-cell states
 * and refs arrays of (2*radius+1)^2 entries plus owner and label tables; encode writes them, the
 * buffer constructor reads them back, and handle gives the result to ClaimClient.handleMap. The
 * lookup methods turn chunk coordinates into a row-major cell index and resolve a cell's table
 * entry, answering -1, null or an empty string outside the window or for a missing entry.
 */
package com.evsatec.claims;

import com.evsatec.client.claims.ClaimClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server -> client: everything the map needs to draw one window — a (2*radius+1)^2 matrix with
 * per-cell state and table index, the owner and label tables, plus the player's own counts and limits.
 * On decode the radius is capped at {@value #MAX_RADIUS} and the tables at {@value #MAX_TABLE} entries,
 * so a crafted packet cannot allocate unbounded arrays on the client.
 */
public class ClaimMapS2C {

    /**
     * Bits of the flags field, tested with has; each is a distinct power of two, so they combine
     * with bitwise or.
     */
    public static final int FLAG_ENABLED = 1;
    public static final int FLAG_CLAIMABLE = 1 << 1;
    public static final int FLAG_BYPASS = 1 << 2;
    public static final int FLAG_ADMIN = 1 << 3;
    public static final int FLAG_OPEN = 1 << 4;

    /** Cap on the decoded radius. */
    private static final int MAX_RADIUS = 32;
    /**
     * Upper bound on decoded owner and label table sizes; a larger sent count is lowered to this
     * value.
     */
    private static final int MAX_TABLE = 4096;

    public final String dimension;
    public final int centerX;
    public final int centerZ;
    public final int radius;
    public final byte purpose;

    public final byte[] states;
    /** Owner- or label-table index per cell, -1 for none. */
    public final int[] refs;

    public final UUID[] ownerIds;
    public final String[] ownerNames;
    public final String[] labels;

    public final int used;
    public final int max;
    public final int claimRange;
    public final int maxRadius;
    public final int maxDistance;
    public final int playerX;
    public final int playerZ;
    public final int flags;

    public ClaimMapS2C(String dimension, int centerX, int centerZ, int radius, byte purpose,
                       byte[] states, int[] refs,
                       UUID[] ownerIds, String[] ownerNames, String[] labels,
                       int used, int max, int claimRange, int maxRadius, int maxDistance,
                       int playerX, int playerZ, int flags) {
        this.dimension = dimension;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.purpose = purpose;
        this.states = states;
        this.refs = refs;
        this.ownerIds = ownerIds;
        this.ownerNames = ownerNames;
        this.labels = labels;
        this.used = used;
        this.max = max;
        this.claimRange = claimRange;
        this.maxRadius = maxRadius;
        this.maxDistance = maxDistance;
        this.playerX = playerX;
        this.playerZ = playerZ;
        this.flags = flags;
    }

    public ClaimMapS2C(FriendlyByteBuf buf) {
        this.dimension = buf.m_130136_(256);
        this.centerX = buf.m_130242_();
        this.centerZ = buf.m_130242_();
        // Capping the radius at 32 bounds the matrix at 65 * 65 = 4225 cells.
        this.radius = Math.min(MAX_RADIUS, buf.readUnsignedByte());
        this.purpose = buf.readByte();

        // Cells arrive as state byte and ref pairs in row-major order; radius 2 gives side 5 and
        // 25 pairs.
        int side = radius * 2 + 1;
        int cells = side * side;
        this.states = new byte[cells];
        this.refs = new int[cells];
        for (int i = 0; i < cells; i++) {
            states[i] = buf.readByte();
            // Refs travel shifted up by one so that -1, meaning no entry, is sent as 0; encode
            // adds the one and this subtracts it.
            refs[i] = buf.m_130242_() - 1;
        }

        // Owner ids and names share one index, which is what a claimed cell's ref points at.
        int owners = Math.min(MAX_TABLE, buf.m_130242_());
        this.ownerIds = new UUID[owners];
        this.ownerNames = new String[owners];
        for (int i = 0; i < owners; i++) {
            ownerIds[i] = buf.m_130259_();
            ownerNames[i] = buf.m_130136_(64);
        }
        int label = Math.min(MAX_TABLE, buf.m_130242_());
        this.labels = new String[label];
        for (int i = 0; i < label; i++) labels[i] = buf.m_130136_(256);

        this.used = buf.m_130242_();
        this.max = buf.m_130242_();
        this.claimRange = buf.m_130242_();
        this.maxRadius = buf.m_130242_();
        this.maxDistance = buf.m_130242_();
        this.playerX = buf.m_130242_();
        this.playerZ = buf.m_130242_();
        this.flags = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        // Each string is clipped with ClaimState.clip to the same limit the decoder reads it with.
        buf.m_130072_(ClaimState.clip(dimension, 256), 256);
        buf.m_130130_(centerX);
        buf.m_130130_(centerZ);
        // Radius goes out as one byte, so states and refs must already hold (2*radius+1)^2 entries
        // for the decoder to stay aligned.
        buf.writeByte(radius);
        buf.writeByte(purpose);
        for (int i = 0; i < states.length; i++) {
            buf.writeByte(states[i]);
            buf.m_130130_(refs[i] + 1);
        }
        buf.m_130130_(ownerIds.length);
        for (int i = 0; i < ownerIds.length; i++) {
            buf.m_130077_(ownerIds[i]);
            buf.m_130072_(ClaimState.clip(ownerNames[i], 64), 64);
        }
        buf.m_130130_(labels.length);
        for (String l : labels) buf.m_130072_(ClaimState.clip(l, 256), 256);

        buf.m_130130_(used);
        buf.m_130130_(max);
        buf.m_130130_(claimRange);
        buf.m_130130_(maxRadius);
        buf.m_130130_(maxDistance);
        buf.m_130130_(playerX);
        buf.m_130130_(playerZ);
        buf.m_130130_(flags);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClaimClient.handleMap(this));
        context.get().setPacketHandled(true);
    }

    public boolean has(int flag) {
        // Example: flags 5 has FLAG_ENABLED (1) and FLAG_BYPASS (4) but not FLAG_CLAIMABLE (2).
        return (flags & flag) != 0;
    }

    public boolean contains(int cx, int cz) {
        // The window is a square of chunks: centre (10, -3) with radius 2 covers x 8..12 and z
        // -5..-1.
        return Math.abs(cx - centerX) <= radius && Math.abs(cz - centerZ) <= radius;
    }

    private int index(int cx, int cz) {
        // Row-major with z as the row: centre (10, -3), radius 2 and chunk (11, -5) give ix 3, iz
        // 0 and index 3; callers check contains first.
        int side = radius * 2 + 1;
        int ix = cx - centerX + radius;
        int iz = cz - centerZ + radius;
        return iz * side + ix;
    }

    /** The cell's state byte ({@link ClaimState}), or {@code -1} outside the window. */
    public byte state(int cx, int cz) {
        if (!contains(cx, cz)) return -1;
        return states[index(cx, cz)];
    }

    /** The table index, or -1 outside the window / when the cell has none. */
    public int ref(int cx, int cz) {
        if (!contains(cx, cz)) return -1;
        return refs[index(cx, cz)];
    }

    @Nullable
    public UUID owner(int cx, int cz) {
        byte state = state(cx, cz);
        int ref = ref(cx, cz);
        // Null unless the state counts as claimed and the ref lies inside the owner table.
        if (!ClaimState.claimed(state) || ref < 0 || ref >= ownerIds.length) return null;
        return ownerIds[ref];
    }

    public String ownerName(int cx, int cz) {
        byte state = state(cx, cz);
        int ref = ref(cx, cz);
        if (!ClaimState.claimed(state) || ref < 0 || ref >= ownerNames.length) return "";
        return ownerNames[ref];
    }

    public String label(int cx, int cz) {
        byte state = state(cx, cz);
        int ref = ref(cx, cz);
        // Labels use the protectedArea test instead of claimed, so the same ref field indexes the
        // label table for those cells.
        if (!ClaimState.protectedArea(state) || ref < 0 || ref >= labels.length) return "";
        return labels[ref];
    }
}
