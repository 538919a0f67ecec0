/*
 * Carries a warp listing from the server to the client: an admin boolean, a line count, then each
 * Line written field by field in a fixed order that read mirrors. The sending constructor caps the
 * list at MAX_LINES, and decoding rejects any count outside 0..MAX_LINES. Strings are clipped to
 * the same limits the reader passes, and negative numbers are sent as 0. On arrival, handle
 * forwards the message to WarpClient.handleList on the client.
 */
package com.evsatec.pwarps;

import com.evsatec.client.pwarps.WarpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Resultado de un listado de warps (server -> cliente). {@link #admin} refleja si quien pide tiene
 * permiso de admin.
 */
public class WarpListS2C {

    /** Tope defensivo de lineas por mensaje. */
    private static final int MAX_LINES = 64;

    /** Una fila del listado. Las coordenadas solo viajan si {@code coords} es true. */
    public record Line(
            String ownerName, String name, String desc, WarpCategory category,
            String dimension, String planet, long visits, long price,
            boolean isPublic, boolean foreign, boolean coords, int x, int y, int z,
            String command) {

        /**
         * Field order here is the wire format. read must consume the same fields in the same
         * order, or every later field is misread.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(WarpView.clip(ownerName, WarpView.MAX_NAME), WarpView.MAX_NAME);
            buf.m_130072_(WarpView.clip(name, WarpView.MAX_NAME), WarpView.MAX_NAME);
            buf.m_130072_(WarpView.clip(desc, WarpView.MAX_DESC), WarpView.MAX_DESC);
            // The category travels as its ordinal in one byte, so WarpCategory's declaration order
            // is part of the protocol.
            buf.writeByte(category.ordinal());
            buf.m_130072_(WarpView.clip(dimension, WarpView.MAX_ID), WarpView.MAX_ID);
            buf.m_130072_(WarpView.clip(planet, 64), 64);
            // Negative counts are sent as 0; visits of -5 arrive as 0.
            buf.m_130103_(Math.max(0L, visits));
            buf.m_130103_(Math.max(0L, price));
            buf.writeBoolean(isPublic);
            buf.writeBoolean(foreign);
            buf.writeBoolean(coords);
            // Coordinates are left out when coords is false, so read must check the same flag
            // before reading them.
            if (coords) {
                buf.m_130130_(x);
                buf.m_130130_(y);
                buf.m_130130_(z);
            }
            buf.m_130072_(WarpView.clip(command, 128), 128);
        }

        static Line read(FriendlyByteBuf buf) {
            String owner = buf.m_130136_(WarpView.MAX_NAME);
            String name = buf.m_130136_(WarpView.MAX_NAME);
            String desc = buf.m_130136_(WarpView.MAX_DESC);
            WarpCategory cat = WarpCategory.byId(buf.readByte());
            String dim = buf.m_130136_(WarpView.MAX_ID);
            String planet = buf.m_130136_(64);
            long visits = buf.m_130258_();
            long price = buf.m_130258_();
            boolean pub = buf.readBoolean();
            boolean foreign = buf.readBoolean();
            boolean coords = buf.readBoolean();
            // With no coordinates on the wire, x, y and z stay 0.
            int x = 0, y = 0, z = 0;
            if (coords) {
                x = buf.m_130242_();
                y = buf.m_130242_();
                z = buf.m_130242_();
            }
            String command = buf.m_130136_(128);
            return new Line(owner, name, desc, cat, dim, planet, visits, price, pub, foreign, coords,
                    x, y, z, command);
        }
    }

    public final boolean admin;
    public final List<Line> lines;

    public WarpListS2C(boolean admin, List<Line> lines) {
        this.admin = admin;
        this.lines = lines.size() > MAX_LINES ? lines.subList(0, MAX_LINES) : lines;
    }

    public WarpListS2C(FriendlyByteBuf buf) {
        this.admin = buf.readBoolean();
        int n = buf.m_130242_();
        // The count is checked before the ArrayList is sized from it, so a negative or oversized
        // count fails at once.
        if (n < 0 || n > MAX_LINES) {
            throw new IllegalArgumentException("WarpListS2C: demasiadas lineas (" + n + ")");
        }
        List<Line> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(Line.read(buf));
        }
        this.lines = list;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(admin);
        buf.m_130130_(lines.size());
        for (Line l : lines) {
            l.write(buf);
        }
    }

    /** Cliente: muestra el listado. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested lambda keeps WarpClient from being touched unless running on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarpClient.handleList(this));
        context.get().setPacketHandled(true);
    }
}
