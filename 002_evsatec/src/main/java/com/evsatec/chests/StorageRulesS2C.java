/*
 * Carries the rule values clients need: each tier's slot and upgrade-slot counts and each upgrade
 * type's extra slots. The no-argument constructor snapshots the current enum values on the sending
 * side; the buffer constructor rebuilds them from varints. handle() writes them into the local
 * StorageTier and UpgradeType constants, then calls StorageBlockEntity.rulesChanged().
 */
package com.evsatec.chests;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Configured per-tier capacity and upgrade-slot counts, plus the extra slots of each upgrade
 * type, synced to clients. Arrays are indexed by ordinal; decoding caps each at 32 entries.
 */
public class StorageRulesS2C {
    private final int[] slots;
    private final int[] upgradeSlots;
    private final int[] extra;

    /**
     * Snapshots the values at construction, so a message built before a rules change carries the
     * old numbers.
     */
    public StorageRulesS2C() {
        StorageTier[] tiers = StorageTier.values();
        slots = new int[tiers.length];
        upgradeSlots = new int[tiers.length];
        for (int i = 0; i < tiers.length; i++) {
            slots[i] = tiers[i].slots();
            upgradeSlots[i] = tiers[i].upgradeSlots();
        }
        UpgradeType[] types = UpgradeType.values();
        extra = new int[types.length];
        for (int i = 0; i < types.length; i++) extra[i] = types[i].extraSlots();
    }

    public StorageRulesS2C(FriendlyByteBuf buf) {
        // Clamping to 0..32 keeps a bad length from sizing the arrays; the values themselves are
        // clamped later by StorageTier.set.
        int n = Math.max(0, Math.min(32, buf.m_130242_()));
        slots = new int[n];
        upgradeSlots = new int[n];
        // The wire interleaves slots and upgrade slots per tier, the same order encode writes
        // them.
        for (int i = 0; i < n; i++) {
            slots[i] = buf.m_130242_();
            upgradeSlots[i] = buf.m_130242_();
        }
        int m = Math.max(0, Math.min(32, buf.m_130242_()));
        extra = new int[m];
        for (int i = 0; i < m; i++) extra[i] = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(slots.length);
        for (int i = 0; i < slots.length; i++) {
            buf.m_130130_(slots[i]);
            buf.m_130130_(upgradeSlots[i]);
        }
        buf.m_130130_(extra.length);
        for (int v : extra) buf.m_130130_(v);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        for (int i = 0; i < slots.length; i++) {
            // byOrdinal returns null past the last tier, so extra entries are skipped. set clamps
            // and rounds down to a whole row: 100 slots becomes 99.
            StorageTier t = StorageTier.byOrdinal(i);
            if (t != null) t.set(slots[i], upgradeSlots[i]);
        }
        for (int i = 0; i < extra.length; i++) {
            UpgradeType t = UpgradeType.byOrdinal(i);
            // Only capacity types take extra slots; values sent for other types are ignored.
            if (t != null && t.capacity()) t.setExtraSlots(extra[i]);
        }
        // Called once after all values are applied, not per tier.
        StorageBlockEntity.rulesChanged();
        context.get().setPacketHandled(true);
    }
}
