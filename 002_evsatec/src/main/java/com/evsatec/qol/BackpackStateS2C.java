/*
 * Carries the state for one backpack page from server to client, and on the client passes itself
 * to BackpackClient.accept. Fields go on the wire in declaration order. First come six ints
 * written with m_130130_, then price and gems as longs and the two text components. Next come the
 * filled array and the item list, each prefixed with a count, and last unlockedRow plus one. The
 * buffer constructor reads in the same order, so a field change must be made in both encode and
 * the constructor.
 */
package com.evsatec.qol;

import com.evsatec.client.qol.BackpackClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: everything the backpack UI needs for one page.
 */
public class BackpackStateS2C {

    /** Cap for the page count and the per-page lists. */
    public static final int MAX_PAGES = 9;

    /** Menu id this state belongs to. */
    public final int containerId;
    public final int page;
    public final int pages;
    public final int unlocked;
    public final int maxSlots;
    public final int freeSlots;
    public final long price;
    public final long gems;
    public final Component priceText;
    public final Component gemsText;
    public final int[] filled;
    /** Ordered item-id strings for this page. */
    public final List<String> items;
    /** Sent shifted by one so that -1 encodes as a non-negative varint. */
    public final int unlockedRow;

    public BackpackStateS2C(int containerId, int page, int pages, int unlocked, int maxSlots,
                            int freeSlots, long price, long gems, Component priceText,
                            Component gemsText, int[] filled, List<String> items, int unlockedRow) {
        this.containerId = containerId;
        this.page = page;
        this.pages = pages;
        this.unlocked = unlocked;
        this.maxSlots = maxSlots;
        this.freeSlots = freeSlots;
        this.price = price;
        this.gems = gems;
        this.priceText = priceText;
        this.gemsText = gemsText;
        this.filled = filled;
        this.items = items;
        this.unlockedRow = unlockedRow;
    }

    public BackpackStateS2C(FriendlyByteBuf buf) {
        this.containerId = buf.m_130242_();
        this.page = buf.m_130242_();
        // Received pages are clamped to 1..MAX_PAGES: 0 becomes 1 and 12 becomes 9, so the client
        // always sees at least one page. encode writes pages without this clamp.
        this.pages = Math.max(1, Math.min(MAX_PAGES, buf.m_130242_()));
        this.unlocked = buf.m_130242_();
        this.maxSlots = buf.m_130242_();
        this.freeSlots = buf.m_130242_();
        this.price = buf.readLong();
        this.gems = buf.readLong();
        this.priceText = buf.m_130238_();
        this.gemsText = buf.m_130238_();
        // encode never writes more than MAX_PAGES values, so this cap on the count matches what
        // the sender produces.
        int n = Math.min(MAX_PAGES, buf.m_130242_());
        this.filled = new int[n];
        for (int i = 0; i < n; i++) this.filled[i] = buf.m_130242_();
        int m = Math.min(MAX_PAGES, buf.m_130242_());
        this.items = new ArrayList<>(m);
        // Item strings are read with a limit of 8192, the same limit encode passes after cutting
        // longer strings to 8192 characters.
        for (int i = 0; i < m; i++) items.add(buf.m_130136_(8192));
        // This reverses the +1 shift from encode: a wire value of 0 gives -1, and 3 gives 2.
        this.unlockedRow = buf.m_130242_() - 1;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(containerId);
        buf.m_130130_(page);
        buf.m_130130_(pages);
        buf.m_130130_(unlocked);
        buf.m_130130_(maxSlots);
        buf.m_130130_(freeSlots);
        buf.writeLong(price);
        buf.writeLong(gems);
        buf.m_130083_(priceText);
        buf.m_130083_(gemsText);
        // encode dereferences filled, items and each item string, so none may be null. Only the
        // first MAX_PAGES entries are written: an array of length 12 sends 9 values and drops the
        // rest.
        int n = Math.min(MAX_PAGES, filled.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130130_(filled[i]);
        int m = Math.min(MAX_PAGES, items.size());
        buf.m_130130_(m);
        for (int i = 0; i < m; i++) {
            String s = items.get(i);
            // Strings over 8192 characters are cut before writing so they fit the limit passed
            // alongside them.
            buf.m_130072_(s.length() > 8192 ? s.substring(0, 8192) : s, 8192);
        }
        buf.m_130130_(unlockedRow + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BackpackClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
