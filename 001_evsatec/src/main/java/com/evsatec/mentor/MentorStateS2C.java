package com.evsatec.mentor;

import com.evsatec.client.mentor.MentorScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client mentor state push: whether to open the screen, the player's
 * view as a compound tag, a notice line and whether that notice reports
 * success. A missing tag decodes as an empty view.
 */
public class MentorStateS2C {

    public final boolean open;
    public final CompoundTag view;
    public final Component notice;
    public final boolean good;

    public MentorStateS2C(boolean open, CompoundTag view, Component notice, boolean good) {
        this.open = open;
        // Nulls are replaced so encode always writes a real tag and component.
        this.view = view == null ? new CompoundTag() : view;
        this.notice = notice == null ? Component.m_237119_() : notice;
        this.good = good;
    }

    public MentorStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        // A null tag becomes an empty view, the same as in the constructor.
        CompoundTag t = buf.m_130260_();
        this.view = t == null ? new CompoundTag() : t;
        this.notice = buf.m_130238_();
        this.good = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        // Write order must mirror the decoding constructor.
        buf.writeBoolean(open);
        buf.m_130079_(view);
        buf.m_130083_(notice);
        buf.writeBoolean(good);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps MentorScreen from loading outside the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MentorScreen.receive(this));
        ctx.get().setPacketHandled(true);
    }
}
