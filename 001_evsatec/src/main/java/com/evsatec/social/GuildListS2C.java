/*
 * Sends the guild list plus the name of the player's own guild from server to client, rows first
 * and then the name, with at most MAX rows and a name of up to 64 characters.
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

/**
 * El listado de gremios. {@code mine} es el gremio del jugador (o vacío).
 */
public class GuildListS2C {

    public static final int MAX = 200;

    public final List<GuildRow> rows;
    public final String mine;

    public GuildListS2C(List<GuildRow> rows, String mine) {
        this.rows = rows;
        // A null name becomes an empty string, so mine is never null.
        this.mine = mine == null ? "" : mine;
    }

    public GuildListS2C(FriendlyByteBuf buf) {
        this.rows = NetUtil.list(buf, MAX, GuildRow::read);
        this.mine = NetUtil.str(buf, 64);
    }

    public void encode(FriendlyByteBuf buf) {
        NetUtil.list(buf, rows, MAX, (b, r) -> r.write(b));
        NetUtil.str(buf, mine, 64);
    }

    /**
     * The client-only call is wrapped in DistExecutor so that the client class is reached only on
     * the client dist.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // El handler solo existe en el cliente.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleGuildList(this));
        ctx.get().setPacketHandled(true);
    }
}
