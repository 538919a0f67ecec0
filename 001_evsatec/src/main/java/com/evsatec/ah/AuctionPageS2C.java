/*
 * Server-to-client reply for one page of auction rows. The server fills in view, the page counters
 * and prepared Entry rows. encode caps the rows and each row's lines and replaces null values, and
 * the decoding constructor reads the same fields back in the same order with the same caps. On the
 * client, the handler passes the whole page to the client-side auction code.
 */
package com.evsatec.ah;

import com.evsatec.client.ah.AuctionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Una sección del listado de la Casa: la página que se pidió, más los totales. */
public class AuctionPageS2C {

    public static final byte VIEW_BROWSE = 0;
    public static final byte VIEW_MINE = 1;
    public static final byte VIEW_CLAIMS = 2;

    // === Tipos de entrada ===
    public static final byte KIND_ITEM = 0;
    public static final byte KIND_KI = 1;
    public static final byte KIND_COMBO = 2;

    /** Moneda de la entrada; CUR_NONE si no tiene. */
    public static final byte CUR_NONE = -1;
    public static final byte CUR_GEMS = 0;
    public static final byte CUR_MONEY = 1;

    /**
     * These caps on rows per page and lines per row are applied both when writing and when
     * reading; for example, 70 rows arrive as the first 64.
     */
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_LINES = 24;

    /** Una fila del listado, ya preparada por el servidor. */
    public record Entry(String id, byte kind, byte currency, long price, String seller,
                        long created, long expires, ItemStack icon, Component title,
                        List<Component> lines, boolean own) {}

    public byte view;
    public int page;
    /**
     * Defaults to 1 and is written as at least 1, so a page with no rows still reports one page.
     */
    public int pages = 1;
    public int total;
    public List<Entry> entries = new ArrayList<>();

    public AuctionPageS2C() {}

    public AuctionPageS2C(FriendlyByteBuf buf) {
        this.view = buf.readByte();
        this.page = buf.m_130242_();
        this.pages = buf.m_130242_();
        this.total = buf.m_130242_();
        // Reads at most MAX_ENTRIES rows whatever count arrives, which bounds the list a single
        // packet can build.
        int n = Math.min(MAX_ENTRIES, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            // The string limits 64 here and 32 for seller match the clip lengths that encode
            // applies to id and seller.
            String id = buf.m_130136_(64);
            byte kind = buf.readByte();
            byte currency = buf.readByte();
            long price = buf.m_130258_();
            String seller = buf.m_130136_(32);
            long created = buf.readLong();
            long expires = buf.readLong();
            ItemStack icon = buf.m_130267_();
            Component title = buf.m_130238_();
            int lc = Math.min(MAX_LINES, buf.m_130242_());
            List<Component> lines = new ArrayList<>(lc);
            for (int l = 0; l < lc; l++) lines.add(buf.m_130238_());
            boolean own = buf.readBoolean();
            entries.add(new Entry(id, kind, currency, price, seller, created, expires,
                    icon, title, lines, own));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(view);
        // Negative page, total and price values are written as 0, and pages is written as at least
        // 1; for example, pages 0 becomes 1.
        buf.m_130130_(Math.max(0, page));
        buf.m_130130_(Math.max(1, pages));
        buf.m_130130_(Math.max(0, total));
        List<Entry> list = entries.size() > MAX_ENTRIES
                ? entries.subList(0, MAX_ENTRIES) : entries;
        buf.m_130130_(list.size());
        for (Entry e : list) {
            buf.m_130072_(AuctionNetwork.clip(e.id(), 64), 64);
            buf.writeByte(e.kind());
            // currency may be CUR_NONE (-1); that value fits the signed byte and is read back as
            // -1.
            buf.writeByte(e.currency());
            buf.m_130103_(Math.max(0L, e.price()));
            buf.m_130072_(AuctionNetwork.clip(e.seller(), 32), 32);
            buf.writeLong(e.created());
            buf.writeLong(e.expires());
            // The record allows a null icon, title, line list or line, so each null is replaced
            // before writing; a null line list is sent as zero lines.
            buf.m_130055_(e.icon() == null ? ItemStack.f_41583_ : e.icon());
            buf.m_130083_(e.title() == null ? Component.m_237119_() : e.title());
            List<Component> lines = e.lines() == null ? List.of()
                    : e.lines().size() > MAX_LINES ? e.lines().subList(0, MAX_LINES) : e.lines();
            buf.m_130130_(lines.size());
            for (Component c : lines) buf.m_130083_(c == null ? Component.m_237119_() : c);
            buf.writeBoolean(e.own());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AuctionClient.handlePage(this));
        context.get().setPacketHandled(true);
    }
}
