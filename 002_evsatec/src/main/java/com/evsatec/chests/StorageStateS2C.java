/*
 * Snapshot of one open chest screen sent from server to client. It carries the container id,
 * current and total pages, unlocked and base slot counts, tier, upgrade-slot count, the
 * upgrades-page flag, filled counts per page and installed upgrade ids. encode and the buffer
 * constructor must keep the same field order, and both cap the arrays at MAX_PAGES and
 * MAX_UPGRADES. handle passes the decoded message to StorageClient only on the client.
 */
package com.evsatec.chests;

import com.evsatec.client.chests.StorageClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client sync of the open chest GUI: page count, current page, slot counts,
 * upgrade kinds, and the filled-slot count on each page.
 */
public class StorageStateS2C {
    public final int containerId;
    public final int page;
    public final int pages;
    public final int unlocked;
    public final int baseSlots;
    public final int tier;
    public final int upgradeSlots;
    public final boolean upgradesPage;
    /** Filled-slot count per page. */
    public final int[] filled;
    /** Installed upgrade type ids, in slot order. */
    public final int[] upgrades;

    /**
     * The arrays are stored as given, not copied, so the caller should not change them before the
     * message is encoded.
     */
    public StorageStateS2C(int containerId, int page, int pages, int unlocked, int baseSlots,
                           int tier, int upgradeSlots, boolean upgradesPage, int[] filled,
                           int[] upgrades) {
        this.containerId = containerId;
        this.page = page;
        this.pages = pages;
        this.unlocked = unlocked;
        this.baseSlots = baseSlots;
        this.tier = tier;
        this.upgradeSlots = upgradeSlots;
        this.upgradesPage = upgradesPage;
        this.filled = filled;
        this.upgrades = upgrades;
    }

    public StorageStateS2C(FriendlyByteBuf buf) {
        containerId = buf.m_130242_();
        // pages is read before page so page can be clamped against it: with 3 pages, a page of 7
        // becomes 2.
        pages = Math.max(1, Math.min(StorageTier.MAX_PAGES, buf.m_130242_()));
        page = Math.max(0, Math.min(pages - 1, buf.m_130242_()));
        // Both slot counts are bounded to 0..MAX_SLOTS (486).
        unlocked = Math.max(0, Math.min(StorageTier.MAX_SLOTS, buf.m_130242_()));
        baseSlots = Math.max(0, Math.min(StorageTier.MAX_SLOTS, buf.m_130242_()));
        // Unlike the other fields, tier is passed on exactly as read.
        tier = buf.m_130242_();
        upgradeSlots = Math.max(0, Math.min(StorageTier.MAX_UPGRADES, buf.m_130242_()));
        upgradesPage = buf.readBoolean();
        // Array lengths are clamped before allocation, so a larger count cannot size the arrays
        // past 9 or 6 entries.
        int n = Math.max(0, Math.min(StorageTier.MAX_PAGES, buf.m_130242_()));
        filled = new int[n];
        for (int i = 0; i < n; i++) filled[i] = buf.m_130242_();
        int m = Math.max(0, Math.min(StorageTier.MAX_UPGRADES, buf.m_130242_()));
        upgrades = new int[m];
        for (int i = 0; i < m; i++) upgrades[i] = buf.m_130242_() - 1; // wire value +1: -1 round-trips
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(containerId);
        buf.m_130130_(pages);
        buf.m_130130_(page);
        buf.m_130130_(unlocked);
        buf.m_130130_(baseSlots);
        buf.m_130130_(tier);
        buf.m_130130_(upgradeSlots);
        buf.writeBoolean(upgradesPage);
        // Truncates to the same caps the decoder applies, so the written length always matches the
        // entries that follow.
        int n = Math.min(StorageTier.MAX_PAGES, filled.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130130_(filled[i]);
        int m = Math.min(StorageTier.MAX_UPGRADES, upgrades.length);
        buf.m_130130_(m);
        // An id of -1 is written as 0 and an id of 2 as 3; the decoder subtracts 1 again.
        for (int i = 0; i < m; i++) buf.m_130130_(upgrades[i] + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier reaches StorageClient only on the client dist, so that class is
        // never loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StorageClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
