/*
 * Carries the warp menu from the server to the client: a header of flags, player balances, fee and
 * limit settings, then up to MAX_WARPS WarpView entries. encode and the decoding constructor walk
 * the same fields in the same order. On arrival, handle passes the message to
 * WarpClient.handleMenu.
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
 * Payload del menu de warps (server -> cliente): cabecera con datos del jugador y la configuracion,
 * seguida de la lista de warps.
 */
public class WarpMenuS2C {

    /**
     * Both sides enforce this cap: the sending constructor truncates to it, and the decoding
     * constructor throws for any larger count.
     */
    public static final int MAX_WARPS = 1000; // tope defensivo por mensaje

    /**
     * These are bits of flags, tested with has(). FLAG_OPEN | FLAG_PRICES = 9 carries two at once.
     */
    public static final int FLAG_OPEN = 1;
    public static final int FLAG_ADMIN = 2;
    public static final int FLAG_DISABLED = 4;
    public static final int FLAG_PRICES = 8;
    public static final int FLAG_PRIVATE = 16;

    public final int flags;
    public final int used;        // warps creados
    public final int tokens;
    public final long zeni;
    public final long serverFee;
    public final int taxPercent;
    public final long maxPrice;
    public final int cooldownLeft;
    /** Segundos de retardo previo al teleport. */
    public final int warmupSeconds;


    /**
     * These text limits are sent to the client as plain values. They are separate from the
     * WarpView.MAX_* constants used for wire clipping.
     */
    public final int nameMin, nameMax, descMax;
    /** Total de warps publicos del servidor. */
    public final int totalPublic;
    public final List<WarpView> warps;

    public WarpMenuS2C(int flags, int used, int tokens, long zeni, long serverFee, int taxPercent,
                       long maxPrice, int cooldownLeft, int warmupSeconds,
                       int nameMin, int nameMax, int descMax, int totalPublic,
                       List<WarpView> warps) {
        this.flags = flags;
        this.used = used;
        this.tokens = tokens;
        this.zeni = zeni;
        this.serverFee = serverFee;
        this.taxPercent = taxPercent;
        this.maxPrice = maxPrice;
        this.cooldownLeft = cooldownLeft;
        this.warmupSeconds = warmupSeconds;
        this.nameMin = nameMin;
        this.nameMax = nameMax;
        this.descMax = descMax;
        this.totalPublic = totalPublic;
        // Lists longer than MAX_WARPS are cut to their first 1000 entries as a subList view.
        this.warps = warps.size() > MAX_WARPS ? warps.subList(0, MAX_WARPS) : warps;
    }

    /**
     * Reads the header in exactly the order encode writes it, so adding a field means changing
     * both methods together.
     */
    public WarpMenuS2C(FriendlyByteBuf buf) {
        this.flags = buf.m_130242_();
        this.used = buf.m_130242_();
        this.tokens = buf.m_130242_();
        this.zeni = buf.m_130258_();
        this.serverFee = buf.m_130258_();
        this.taxPercent = buf.m_130242_();
        this.maxPrice = buf.m_130258_();
        this.cooldownLeft = buf.m_130242_();
        this.warmupSeconds = buf.m_130242_();
        this.nameMin = buf.m_130242_();
        this.nameMax = buf.m_130242_();
        this.descMax = buf.m_130242_();
        this.totalPublic = buf.m_130242_();
        int n = buf.m_130242_();
        if (n < 0 || n > MAX_WARPS) { // mensaje corrupto
            throw new IllegalArgumentException("WarpMenuS2C: demasiados warps (" + n + ")");
        }
        List<WarpView> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(WarpView.read(buf));
        }
        this.warps = list;
    }

    /**
     * Every numeric header field except flags is clamped to at least 0 before writing. A cooldown
     * of -3 arrives as 0.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(flags);
        buf.m_130130_(Math.max(0, used));
        buf.m_130130_(Math.max(0, tokens));
        buf.m_130103_(Math.max(0L, zeni));
        buf.m_130103_(Math.max(0L, serverFee));
        buf.m_130130_(Math.max(0, taxPercent));
        buf.m_130103_(Math.max(0L, maxPrice));
        buf.m_130130_(Math.max(0, cooldownLeft));
        buf.m_130130_(Math.max(0, warmupSeconds));
        buf.m_130130_(Math.max(0, nameMin));
        buf.m_130130_(Math.max(0, nameMax));
        buf.m_130130_(Math.max(0, descMax));
        buf.m_130130_(Math.max(0, totalPublic));
        buf.m_130130_(warps.size());
        for (WarpView w : warps) {
            w.write(buf);
        }
    }

    /**
     * With flags = 9, has(FLAG_PRICES) gives 9 & 8 = 8, which is true, and has(FLAG_ADMIN) gives 9
     * & 2 = 0, which is false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /** Cliente: actualiza el menu. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        // Hands the decoded menu to WarpClient.handleMenu only on the client. The packet is marked
        // handled either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarpClient.handleMenu(this));
        context.get().setPacketHandled(true);
    }
}
