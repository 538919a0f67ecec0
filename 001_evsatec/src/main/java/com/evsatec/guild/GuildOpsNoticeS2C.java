/*
 * Carries a success flag and a text component from server to client as a short result notice for
 * the guild GUI. encode and the buffer constructor use the same field order. handle runs
 * GuildOpsClient.handleNotice only on the client, then marks the packet handled.
 */
package com.evsatec.guild;

import com.evsatec.client.guild.GuildOpsClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Short action-result notice for the guild GUI, handled on the client. */
public class GuildOpsNoticeS2C {
    public final boolean ok;
    public final Component text;

    public GuildOpsNoticeS2C(boolean ok, Component text) {
        this.ok = ok;
        this.text = text;
    }

    public GuildOpsNoticeS2C(FriendlyByteBuf buf) {
        this.ok = buf.readBoolean();
        this.text = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(ok);
        buf.m_130083_(text);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GuildOpsClient.handleNotice(this));
        ctx.get().setPacketHandled(true);
    }
}
