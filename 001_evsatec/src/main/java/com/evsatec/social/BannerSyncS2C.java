/*
 * Carries the per-player banner directory from server to client, with each entry a player UUID and
 * its encoded design. The count goes first and both sides cap it at MAX. The client hands the
 * decoded map to its social handler.
 */
package com.evsatec.social;

import com.evsatec.client.social.SocialClient;
import com.evsatec.work.net.NetUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * El directorio de estandartes por jugador (uuid → diseño codificado).
 */
public class BannerSyncS2C {

    public static final int MAX = 1024;

    public final Map<UUID, String> banners;

    public BannerSyncS2C(Map<UUID, String> banners) {
        this.banners = banners;
    }

    public BannerSyncS2C(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count outside 0..MAX aborts decoding with an exception instead of reading any entries.
        if (n < 0 || n > MAX) {
            throw new IllegalArgumentException("Demasiados estandartes: " + n);
        }
        // Keeps entries in wire order, and a repeated UUID replaces the earlier design.
        this.banners = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            UUID uuid = buf.m_130259_();
            String code = NetUtil.str(buf, BannerCodec.MAX_LENGTH);
            banners.put(uuid, code);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        int n = Math.min(MAX, banners.size());
        buf.m_130130_(n);
        int i = 0;
        for (Map.Entry<UUID, String> e : banners.entrySet()) {
            // Stops after n entries, so a map of 1500 sends its first 1024 in iteration order,
            // matching the count written above.
            if (i++ >= n) {
                break;
            }
            buf.m_130077_(e.getKey());
            NetUtil.str(buf, e.getValue(), BannerCodec.MAX_LENGTH);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // El handler sólo existe en el cliente.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleBanners(this));
        ctx.get().setPacketHandled(true);
    }
}
