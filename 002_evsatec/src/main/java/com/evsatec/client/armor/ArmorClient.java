package com.evsatec.client.armor;

import com.evsatec.armor.ArmorBonusTable;
import com.evsatec.armor.ArmorTableS2C;

import net.minecraft.client.Minecraft;

/** Client side of the armor bonus table message. */
public final class ArmorClient {

    private ArmorClient() {}

    /**
     * Stores the server's table as the client table (the catalog rebuilds on the version bump) and
     * drops the cached tooltips. With {@code open} set the catalog opens, unless it is already the
     * screen shown.
     */
    public static void handleTable(ArmorTableS2C msg) {
        ArmorBonusTable.setClient(msg.table);
        ArmorTooltips.clear();
        if (!msg.open) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof ArmorCatalogScreen)) mc.m_91152_(new ArmorCatalogScreen());
    }
}
