/*
 * Sends a snapshot of three toggles, a string list, a count and two more toggles plus a row count
 * from the server to the client. One instance is either built from values or decoded from a
 * buffer. The buffer constructor reads the fields back in the order encode writes them. handle
 * passes the decoded object to QolClient.accept only on the client dist.
 */
package com.evsatec.qol;

import com.evsatec.client.qol.QolClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class QolSyncS2C {
    public final boolean filterOn;
    public final List<String> filter;
    public final int filterMax;
    public final boolean treeChopAllowed;
    public final boolean treeChopOn;
    public final boolean backpackAllowed;
    public final int backpackRows;

    public QolSyncS2C(boolean filterOn, List<String> filter, int filterMax, boolean treeChopAllowed, boolean treeChopOn,
                      boolean backpackAllowed, int backpackRows) {
        this.filterOn = filterOn; this.filter = filter; this.filterMax = filterMax;
        this.treeChopAllowed = treeChopAllowed; this.treeChopOn = treeChopOn;
        this.backpackAllowed = backpackAllowed; this.backpackRows = backpackRows;
    }

    public QolSyncS2C(FriendlyByteBuf buf) {
        this.filterOn = buf.readBoolean();
        // The list is capped at 512 entries and each string has a bound of 256. encode applies the
        // same 512 cap, so both sides stay aligned. For example, a 600-entry list is sent and read
        // back as 512.
        int n = Math.min(512, buf.m_130242_());
        this.filter = new ArrayList<>();
        for (int i = 0; i < n; i++) filter.add(buf.m_130136_(256));
        this.filterMax = buf.m_130242_();
        this.treeChopAllowed = buf.readBoolean();
        this.treeChopOn = buf.readBoolean();
        this.backpackAllowed = buf.readBoolean();
        this.backpackRows = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(filterOn);
        int n = Math.min(512, filter.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(filter.get(i), 256);
        buf.m_130130_(filterMax);
        buf.writeBoolean(treeChopAllowed);
        buf.writeBoolean(treeChopOn);
        buf.writeBoolean(backpackAllowed);
        buf.m_130130_(backpackRows);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the nested supplier only on the client, so a server never reaches
        // QolClient. The packet is marked handled on either dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> QolClient.accept(this));
        context.get().setPacketHandled(true);
    }
}
