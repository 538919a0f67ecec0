/*
 * Server-to-client list of shop views for one dimension, capped at MAX entries on both write and
 * read. On the client it is passed to ShopClient.handleNearby.
 */
package com.evsatec.shops;

import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Nearby shops in one dimension. */
public class ShopNearbyS2C {
    public static final int MAX = 256;

    public final String dimension;
    public final List<ShopView> shops;

    public ShopNearbyS2C(String dimension, List<ShopView> shops) {
        // A null dimension becomes an empty string; the shops list is kept as given.
        this.dimension = dimension == null ? "" : dimension;
        this.shops = shops;
    }

    public ShopNearbyS2C(FriendlyByteBuf buf) {
        this.dimension = NetUtil.str(buf, 128);
        // Each view is decoded by the ShopView buffer constructor, mirroring ShopView.write in
        // encode.
        this.shops = NetUtil.<ShopView>list(buf, MAX, ShopView::new);
    }

    public void encode(FriendlyByteBuf buf) {
        NetUtil.str(buf, dimension, 128);
        NetUtil.<ShopView>list(buf, shops, MAX, (b, v) -> v.write(b));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.evsatec.client.shops.ShopClient.handleNearby(this));
        ctx.get().setPacketHandled(true);
    }
}
