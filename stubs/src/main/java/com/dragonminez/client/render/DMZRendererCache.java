// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderPlayerEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The host's third-person player renderers, one per player (by UUID), made on first use; players are
 * drawn with them in place of the game's player renderer.
 */
public final class DMZRendererCache {
    /** Marks a client-side player puppet that stands in for an NPC and is drawn with the host's player renderer. */
    public interface NpcPuppet {
    }

    private static final Map<UUID, DMZPlayerRenderer<?>> RENDERERS = new HashMap<>();

    private DMZRendererCache() {
    }

    /** The player's renderer (slim or wide after its skin model). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static DMZPlayerRenderer getTPRenderer(AbstractClientPlayer player) {
        return RENDERERS.computeIfAbsent(player.m_20148_(), id -> {
            Minecraft mc = Minecraft.m_91087_();
            EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(
                    mc.m_91290_(), mc.m_91291_(), mc.m_91289_(), mc.m_91290_().m_234586_(),
                    mc.m_91098_(), mc.m_167973_(), mc.f_91062_);
            return new DMZPlayerRenderer(ctx, "slim".equals(player.m_108564_()));
        });
    }

    /** Cancels the game's render of a player and draws the player with its host renderer instead. */
    @SuppressWarnings("unchecked")
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        event.setCanceled(true);
        float yaw = Mth.m_14179_(event.getPartialTick(), player.f_19859_, player.m_146908_());
        getTPRenderer(player).m_7392_(player, yaw, event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
    }

    /** Drops the renderer of a player that left. */
    public static void evict(UUID playerId) {
        RENDERERS.remove(playerId);
    }
}
