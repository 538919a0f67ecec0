/*
 * Server-to-client change to the client's nearby-shop set for one dimension: a shop id with either
 * its new view or no view, which marks removal. Encode writes a presence flag before the optional
 * view, and the buffer constructor reads the view only when that flag is set. handle passes the
 * update to ShopClient.handleUpdate on the client.
 */
package com.evsatec.shops;

import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/** Nearby-set sync: {@code view == null} means the shop was removed. */
public class ShopUpdateS2C {
    public final String dimension;
    public final int id;
    @Nullable
    public final ShopView view;

    public ShopUpdateS2C(String dimension, int id, @Nullable ShopView view) {
        this.dimension = dimension == null ? "" : dimension;
        this.id = id;
        this.view = view;
    }

    /**
     * Shortcut for a removal update with no view.
     */
    public static ShopUpdateS2C removed(String dimension, int id) {
        return new ShopUpdateS2C(dimension, id, null);
    }

    public ShopUpdateS2C(FriendlyByteBuf buf) {
        this.dimension = NetUtil.str(buf, 128);
        this.id = buf.m_130242_();
        // Reads the view only when the flag is true, matching encode, so removal updates carry no
        // view bytes.
        this.view = buf.readBoolean() ? new ShopView(buf) : null;
    }

    public void encode(FriendlyByteBuf buf) {
        NetUtil.str(buf, dimension, 128);
        buf.m_130130_(id);
        buf.writeBoolean(view != null);
        if (view != null) {
            view.write(buf);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.evsatec.client.shops.ShopClient.handleUpdate(this));
        ctx.get().setPacketHandled(true);
    }
}
