/*
 * Sends one guild row and its member list from server to client. Encode and decode handle the row
 * first and then the list, which is capped at MAX_MEMBERS, and the client passes the result to its
 * social handler.
 */
package com.evsatec.social;

import com.evsatec.client.social.SocialClient;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** El detalle de un gremio con sus miembros. */
public class GuildDetailS2C {

    public static final int MAX_MEMBERS = 128;

    public final GuildRow guild;
    public final List<GuildMember> members;

    public GuildDetailS2C(GuildRow guild, List<GuildMember> members) {
        this.guild = guild;
        this.members = members;
    }

    public GuildDetailS2C(FriendlyByteBuf buf) {
        this.guild = GuildRow.read(buf);
        this.members = NetUtil.list(buf, MAX_MEMBERS, GuildMember::read);
    }

    public void encode(FriendlyByteBuf buf) {
        guild.write(buf);
        NetUtil.list(buf, members, MAX_MEMBERS, (b, m) -> m.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // El handler solo existe en el cliente.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleGuildDetail(this));
        // Marked as handled on both sides, though only the client runs the handler.
        ctx.get().setPacketHandled(true);
    }
}
