/*
 * Sends the player's sellable techniques and combos, plus the blockedSlots value, to the client
 * sell panel. Both lists go through the same writeList and readList pair, techniques first and
 * then combos, so the reader must call readList in that same order. On both sides, each list is
 * capped at MAX_OPTIONS options and each option at MAX_LINES lines.
 */
package com.evsatec.ah;

import com.evsatec.client.ah.AuctionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Lo vendible del jugador: sus técnicas y sus combos, como opciones listas para
 * el panel de venta.
 */
public class AuctionSellS2C {

    private static final int MAX_OPTIONS = 128;
    private static final int MAX_LINES = 16;

    /** Una técnica o un combo listo para poner a la venta. */
    public record Option(String id, Component title, List<Component> lines, boolean strike) {}

    public long blockedSlots;
    public List<Option> techniques = new ArrayList<>();
    public List<Option> combos = new ArrayList<>();

    public AuctionSellS2C() {}

    public AuctionSellS2C(FriendlyByteBuf buf) {
        this.blockedSlots = buf.readLong();
        readList(buf, techniques);
        readList(buf, combos);
    }

    private static void readList(FriendlyByteBuf buf, List<Option> out) {
        // Caps the count, so 200 announced options yield 128 read; ids are read up to 128
        // characters, which matches the clip in writeList.
        int n = Math.min(MAX_OPTIONS, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(128);
            Component title = buf.m_130238_();
            int lc = Math.min(MAX_LINES, buf.m_130242_());
            List<Component> lines = new ArrayList<>(lc);
            for (int l = 0; l < lc; l++) lines.add(buf.m_130238_());
            boolean strike = buf.readBoolean();
            out.add(new Option(id, title, lines, strike));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(blockedSlots);
        writeList(buf, techniques);
        writeList(buf, combos);
    }

    private static void writeList(FriendlyByteBuf buf, List<Option> list) {
        // Keeps the first MAX_OPTIONS options, and the count written next is the capped size, so
        // the reader gets a count that matches the options that follow.
        List<Option> l = list.size() > MAX_OPTIONS ? list.subList(0, MAX_OPTIONS) : list;
        buf.m_130130_(l.size());
        for (Option o : l) {
            buf.m_130072_(AuctionNetwork.clip(o.id(), 128), 128);
            buf.m_130083_(o.title() == null ? Component.m_237119_() : o.title());
            // A null line list is sent as zero lines, and a longer list is sent as its first 16
            // lines.
            List<Component> lines = o.lines() == null ? List.of()
                    : o.lines().size() > MAX_LINES ? o.lines().subList(0, MAX_LINES) : o.lines();
            buf.m_130130_(lines.size());
            for (Component c : lines) buf.m_130083_(c == null ? Component.m_237119_() : c);
            buf.writeBoolean(o.strike());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AuctionClient.handleSell(this));
        context.get().setPacketHandled(true);
    }
}
