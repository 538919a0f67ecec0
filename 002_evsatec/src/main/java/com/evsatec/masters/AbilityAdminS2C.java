/*
 * Carries the server's reply to the ability tuning screen from server to client. The buffer
 * constructor reads the four fields in exactly the order encode writes them, and handle passes the
 * finished message to AbilityAdminScreen only when running on the client dist.
 */
package com.evsatec.masters;

import com.evsatec.client.masters.AbilityAdminScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's answer to the ability tuning screen: whether to open it, the catalog view tag and a
 * one-line notice (empty for none), good when the notice reports success.
 */
public class AbilityAdminS2C {
    public final boolean open;
    public final CompoundTag view;
    public final Component notice;
    public final boolean good;

    public AbilityAdminS2C(boolean open, CompoundTag view, Component notice, boolean good) {
        this.open = open;
        // A null view becomes an empty tag, so encode always has a tag to write.
        this.view = view == null ? new CompoundTag() : view;
        // A null notice is replaced with Component.m_237119_, so encode never has to write a null
        // component.
        this.notice = notice == null ? Component.m_237119_() : notice;
        this.good = good;
    }

    public AbilityAdminS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        CompoundTag t = buf.m_130260_();
        // A null tag from the buffer becomes an empty tag, the same rule the other constructor
        // keeps.
        this.view = t == null ? new CompoundTag() : t;
        this.notice = buf.m_130238_();
        this.good = buf.readBoolean();
    }

    /**
     * This order is the wire layout: the buffer constructor must read the same fields in the same
     * order, or every later field is misread.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130079_(view);
        buf.m_130083_(notice);
        buf.writeBoolean(good);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AbilityAdminScreen.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
