/*
 * Registers the guild-works client pieces on the mod event bus: an entity renderer, two
 * block-entity renderers, two HUD overlays drawn above all others, the guild book key mapping and
 * an item property for the galactic rod. The key mapping is a static field so that GwClient's tick
 * handler can poll it, and it only applies in game. The rod property is registered through
 * enqueueWork, so it runs on the main thread during setup.
 */
package com.evsatec.client.guildworks;

import com.evsatec.guildworks.GuildWorks;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GwClientModEvents {

    /**
     * Uses the in-game conflict context, so it does not clash with keys that are only used inside
     * screens.
     */
    public static final KeyMapping BOOK_KEY = new KeyMapping(
            "key.evsatec.guild_book", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.evsatec");

    private GwClientModEvents() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GuildWorks.PATROL_WORKER.get(), PatrolWorkerRenderer::new);
        event.registerBlockEntityRenderer(GuildWorks.DISPLAY_BE.get(), GwDisplayRenderer::new);
        event.registerBlockEntityRenderer(GuildWorks.STATION_BE.get(), GwStationRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("guild_works_hud", GwHud.OVERLAY);
        event.registerAboveAll("guild_works_preview", ZonePreviewRenderer.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(BOOK_KEY);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // "cast" is 1 while the holder is a player with an active fishing hook.
        event.enqueueWork(() -> ItemProperties.register(
                GuildWorks.GALACTIC_ROD.get(), new ResourceLocation("cast"),
                (stack, level, entity, seed) -> {
                    // A stack with no holder entity always reads 0.
                    if (entity == null) return 0F;
                    boolean main = entity.m_21205_() == stack;
                    boolean off = entity.m_21206_() == stack;
                    // When the main hand holds any fishing rod, only the main hand counts.
                    // Example: galactic rod in the offhand and a vanilla rod in the main hand
                    // gives main false, off forced false, so the result is 0.
                    if (entity.m_21205_().m_41720_() instanceof FishingRodItem) {
                        off = false;
                    }
                    return (main || off) && entity instanceof Player p && p.f_36083_ != null ? 1F : 0F;
                }));
    }
}
