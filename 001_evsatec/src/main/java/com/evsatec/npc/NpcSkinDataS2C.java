/*
 * Carries one skin image from server to client: a hash string of at most 64 characters plus the
 * PNG bytes, which the client passes to NpcSkinTextures.receive.
 */
package com.evsatec.npc;

import com.evsatec.client.NpcSkinTextures;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-client transfer of a skin PNG identified by its hash. */
public class NpcSkinDataS2C {

    public static final int MAX_BYTES = 256 * 1024;

    public final String hash;
    public final byte[] png;

    public NpcSkinDataS2C(String hash, byte[] png) {
        this.hash = hash;
        this.png = png;
    }

    public NpcSkinDataS2C(FriendlyByteBuf buf) {
        hash = buf.m_130136_(64);
        // Decoding rejects arrays longer than MAX_BYTES (256 KiB), but encode writes png with no
        // cap, so senders must keep images within that size.
        png = buf.m_130101_(MAX_BYTES);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(hash, 64);
        buf.m_130087_(png);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NpcSkinTextures.receive(hash, png));
        context.get().setPacketHandled(true);
    }
}
