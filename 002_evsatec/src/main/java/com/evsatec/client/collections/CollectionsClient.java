package com.evsatec.client.collections;

import com.evsatec.qol.CollectionsActionC2S;
import com.evsatec.qol.CollectionsViewS2C;
import com.evsatec.qol.QolNetwork;

import net.minecraft.client.Minecraft;

/** Client network glue for the Collections book. */
public final class CollectionsClient {

    private CollectionsClient() {}

    /** Reply dispatch: feed the open book, or open it on a first reply. */
    public static void accept(CollectionsViewS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // A reply that finds no CollectionsScreen open and has open unset is dropped, so late
        // replies never reopen a closed book.
        if (mc.f_91080_ instanceof CollectionsScreen s) s.onView(msg);
        else if (msg.open) mc.m_91152_(new CollectionsScreen(msg));
    }

    static void send(byte action, String collection, String set) {
        // Nothing is sent while m_91403_() is null.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        QolNetwork.sendToServer(new CollectionsActionC2S(action, collection, set));
    }
}
