/*
 * Registers the mod's client side on the mod event bus. Client config is loaded at setup, and then
 * entity renderers, HUD overlays, dimension effects, particle providers, key mappings, an internal
 * resource pack and a reload listener are bound as Forge fires each registration event. Most
 * handlers hand over static objects held by other client classes, so those objects must already
 * exist when the event fires. Several particle providers also store their sprite sets in Sprites
 * so other code can use them outside the provider. On every resource reload, the reload listener
 * clears the caches these registrations feed and rereads the client config.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.auth.SessionHook;
import com.evsatec.client.buildings.ShipEntityRenderer;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.hud.BoardClient;
import com.evsatec.client.hud.ChatSkin;
import com.evsatec.client.hud.TabClient;
import com.evsatec.client.particle.AfterimageParticle;
import com.evsatec.client.particle.AuraMoteParticle;
import com.evsatec.client.particle.ChargeGlowParticle;
import com.evsatec.client.particle.ChargeSparkParticle;
import com.evsatec.client.particle.GlintParticle;
import com.evsatec.client.particle.GroundCrackParticle;
import com.evsatec.client.particle.GroundDustParticle;
import com.evsatec.client.particle.HitSparkParticle;
import com.evsatec.client.particle.ImpactStarParticle;
import com.evsatec.client.particle.LightPillarParticle;
import com.evsatec.client.particle.ShockwaveParticle;
import com.evsatec.client.particle.SpeedLineParticle;
import com.evsatec.client.particle.Sprites;
import com.evsatec.client.particle.UiFlameParticle;
import com.evsatec.client.particle.UiSparkParticle;
import com.evsatec.client.particle.WindParticle;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.client.translate.TranslatorClient;
import com.evsatec.client.translate.VoiceSubtitles;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.particle.GalaxyParticles;
import com.evsatec.util.RealmKeys;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Loaded only on the physical client, and subscribed to the mod bus, where the setup and
 * registration events handled below are posted.
 */
@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GalaxyClientModEvents {

    /**
     * Private constructor, because the class only holds static handlers.
     */
    private GalaxyClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Config is read synchronously during setup. The session hook is queued with enqueueWork
        // so it runs on the main thread after the parallel setup phase.
        GalaxyConfig.loadClient();
        event.enqueueWork(SessionHook::install);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type needs a renderer bound here or the client cannot draw it. Both
        // renderers are built through their constructor that takes the renderer context.
        event.registerEntityRenderer(GalaxyEntities.GALAXY_NPC.get(), GalaxyNpcRenderer::new);
        event.registerEntityRenderer(GalaxyEntities.SHIP_EXTERIOR.get(), ShipEntityRenderer::new);
    }

    /** Capas propias del HUD. */
    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The impact frame is the only layer placed below every vanilla layer.
        event.registerBelowAll("impact_frame", ImpactFrameFx.OVERLAY);
        // The custom HUD is anchored directly over the vanilla health layer, not above everything.
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "galaxy_hud", GalaxyHud.OVERLAY);
        // The following layers go above all vanilla layers, stacked in the order they are
        // registered here.
        event.registerAboveAll("combo_hud", ComboHud.OVERLAY);
        event.registerAboveAll("combo_entry", ComboEntryFx.OVERLAY);
        event.registerAboveAll("rush_prompt", RushPrompt.OVERLAY);
        event.registerAboveAll("grab_hint", GrabHint.OVERLAY);
        event.registerAboveAll("escape_prompt", EscapeClient.OVERLAY);
        event.registerAboveAll("buu_raid", BuuRaidClient.OVERLAY);
        event.registerAboveAll("server_downloads", ClientAssets.OVERLAY);
        event.registerAboveAll("style_fx", StyleClient.OVERLAY);
        event.registerAboveAll("rupture", com.evsatec.client.fight.RuptureHud.OVERLAY);
        event.registerAboveAll("melee_combo", com.evsatec.client.fight.MeleeComboBanner.OVERLAY);
        event.registerAboveAll("charge_meter", ChargeClient.OVERLAY);
        event.registerAboveAll("zenkai", ZenkaiClient.OVERLAY);
        event.registerAboveAll("sparking_limit", SparkingLimitClient.OVERLAY);
        event.registerAboveAll("ui_fx", UiFxClient.OVERLAY);
        event.registerAboveAll("form_flare", FormFxClient.OVERLAY);
        event.registerAboveAll("destruction_fx", DestructionFx.OVERLAY);
        event.registerAboveAll("endurance", EnduranceClient.OVERLAY);
        event.registerAboveAll("rift", RiftFx.OVERLAY);
        event.registerAboveAll("knockdown", KnockdownClient.OVERLAY);
        event.registerAboveAll("last_stand", LastStandClient.OVERLAY);
        event.registerAboveAll("ki_barrier", BarrierClient.OVERLAY);
        event.registerAboveAll("tournament", TournamentClient.OVERLAY);
        event.registerAboveAll("ki_stop", KiStopClient.OVERLAY);
        event.registerAboveAll("beam_clash", BeamClashHud.OVERLAY);
        event.registerAboveAll("voice_subtitles", VoiceSubtitles.OVERLAY);
        event.registerAboveAll("form_reveal", FormRevealClient.OVERLAY);
        event.registerAboveAll("combo_cinema", ComboCinemaClient.OVERLAY);
        event.registerAboveAll("epic_reveal", EpicRevealClient.OVERLAY);
        event.registerAboveAll("final_blow", FinalBlowClient.OVERLAY);
        event.registerAboveAll("team_combo", TeamComboClient.OVERLAY);
        // Restyling: arriba de las capas vanilla correspondientes.
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.SCOREBOARD.id(),
                "galaxy_board", BoardClient.OVERLAY);
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.CHAT_PANEL.id(),
                "galaxy_chat", ChatSkin.OVERLAY);
        event.registerAbove(net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.PLAYER_LIST.id(),
                "galaxy_tab", TabClient.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Each effects id gets its own special effects object; both ids come from RealmKeys.
        event.register(RealmKeys.EFFECTS_ID, new RealmEffects());
        event.register(RealmKeys.CLASH_EFFECTS_ID, new ClashEffects());
    }

    /** Partículas del pack; algunos sprite sets se guardan en {@link Sprites}. */
    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // The sprite set is stored before the provider is returned, so a Sprites field is filled
        // only once this event has run.
        event.registerSpriteSet(GalaxyParticles.UI_SPARK.get(), s -> {
            Sprites.uiSpark = s;
            return new UiSparkParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.UI_FLAME.get(), s -> {
            Sprites.uiFlame = s;
            return new UiFlameParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.SHOCKWAVE.get(), s -> {
            Sprites.shockwave = s;
            // Shockwave and impact ring share ShockwaveParticle.Provider and differ only in their
            // three float arguments. The ring's sprite set is not kept in Sprites.
            return new ShockwaveParticle.Provider(s, 0.86f, 0.92f, 1.0f);
        });
        event.registerSpriteSet(GalaxyParticles.IMPACT_RING.get(),
                s -> new ShockwaveParticle.Provider(s, 1.0f, 0.86f, 0.58f));
        event.registerSpriteSet(GalaxyParticles.IMPACT_STAR.get(), s -> {
            Sprites.impactStar = s;
            return new ImpactStarParticle.Provider(s);
        });
        // These method references build providers whose sprite sets are kept nowhere else.
        event.registerSpriteSet(GalaxyParticles.HIT_SPARK.get(), HitSparkParticle.Provider::new);
        event.registerSpriteSet(GalaxyParticles.AFTERIMAGE.get(), AfterimageParticle.Provider::new);
        event.registerSpriteSet(GalaxyParticles.GROUND_DUST.get(), GroundDustParticle.Provider::new);
        event.registerSpriteSet(GalaxyParticles.CHARGE_SPARK.get(), s -> {
            Sprites.chargeSpark = s;
            return new ChargeSparkParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.CHARGE_GLOW.get(), s -> {
            Sprites.chargeGlow = s;
            return new ChargeGlowParticle.Provider(s);
        });
        // Uses the afterimage sprites through TintedProvider with its own three floats, and keeps
        // no Sprites entry.
        event.registerSpriteSet(GalaxyParticles.CHARGE_AFTERIMAGE.get(),
                s -> new AfterimageParticle.TintedProvider(s, 1.0f, 0.8f, 0.4f));
        event.registerSpriteSet(GalaxyParticles.SPEED_LINE.get(), s -> {
            Sprites.speedLine = s;
            return new SpeedLineParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.GROUND_CRACK.get(), s -> {
            Sprites.groundCrack = s;
            // The boolean is the only difference between the plain crack provider and the glow
            // crack provider, and each has its own Sprites field.
            return new GroundCrackParticle.Provider(s, false);
        });
        event.registerSpriteSet(GalaxyParticles.GROUND_CRACK_GLOW.get(), s -> {
            Sprites.groundCrackGlow = s;
            return new GroundCrackParticle.Provider(s, true);
        });
        event.registerSpriteSet(GalaxyParticles.LIGHT_PILLAR.get(), s -> {
            Sprites.lightPillar = s;
            return new LightPillarParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.WIND_STREAK.get(), s -> {
            Sprites.windStreak = s;
            return new WindParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.PARRY_GLINT.get(), s -> {
            Sprites.parryGlint = s;
            return new GlintParticle.Provider(s);
        });
    }

    /** Reemplaza el proveedor de la partícula de aura de DragonMineZ, con prioridad mínima y dentro
     *  de un try/catch: si falla, solo se registra un aviso. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onRegisterParticlesLate(RegisterParticleProvidersEvent event) {
        // LOWEST priority makes this handler run after the other subscribers to the same event, so
        // the provider set here replaces one registered earlier for that aura type. Catching
        // Throwable rather than only Exception also covers linkage errors, such as the referenced
        // class failing to load.
        try {
            event.registerSpecial(com.dragonminez.common.init.MainParticles.AURA.get(),
                    new AuraMoteParticle.Provider());
        } catch (Throwable t) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron cambiar las particulas de aura de DragonMineZ: {}", t.toString());
        }
    }

    /**
     * Registra el pack de recursos interno "galaxy_fx" (resourcepacks/galaxy_fx dentro del jar del
     * mod), si existe.
     */
    @SubscribeEvent
    public static void onAddPackFinders(net.minecraftforge.event.AddPackFindersEvent event) {
        // The event fires for both client and server pack types; only client resources get this
        // pack.
        if (event.getPackType() != net.minecraft.server.packs.PackType.CLIENT_RESOURCES) {
            return;
        }
        try {
            // The folder is looked up inside this mod's own file. If it is absent, the handler
            // returns quietly and no pack is offered.
            java.nio.file.Path root = net.minecraftforge.fml.ModList.get()
                    .getModFileById("evsatec").getFile()
                    .findResource("resourcepacks", "galaxy_fx");
            if (!java.nio.file.Files.exists(root)) {
                return;
            }
            // The creation call's result is checked for null before it is added, and the pack is
            // placed at the top position.
            net.minecraft.server.packs.repository.Pack pack =
                    net.minecraft.server.packs.repository.Pack.m_245429_("evsatec:galaxy_fx",
                            net.minecraft.network.chat.Component.m_237113_("DB Galaxy FX"), true,
                            id -> new net.minecraft.server.packs.PathPackResources(id, root, true),
                            net.minecraft.server.packs.PackType.CLIENT_RESOURCES,
                            net.minecraft.server.packs.repository.Pack.Position.TOP,
                            net.minecraft.server.packs.repository.PackSource.f_10528_);
            if (pack != null) {
                // The repository source hands over the same prebuilt pack each time it is queried.
                event.addRepositorySource(consumer -> consumer.accept(pack));
            }
        } catch (Throwable t) {
            // Any failure during lookup or construction is logged, and loading continues without
            // the pack.
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el paquete de efectos interno: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Each key mapping must be registered here to be known to the controls. The mappings are
        // static fields of the listed classes.
        event.register(RushPrompt.KEY);
        event.register(ZenkaiClient.KEY);
        event.register(MoveKeys.VANISH);
        event.register(MoveKeys.GRAB);
        event.register(EnduranceClient.KEY);
        event.register(TranslatorClient.KEY);
        event.register(FightPrefsClient.KEY);
        event.register(BoardClient.KEY);
        event.register(HakaiClient.KEY);
        event.register(TournamentCamera.KEY);
    }

    /** Al recargar recursos: vaciar cachés del cliente, releer su config y reenviar las preferencias. */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Runs on every resource reload. The ship model reset is passed to execute and runs as a
        // queued task, while the remaining steps run inline in the listener.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> {
            net.minecraft.client.Minecraft.m_91087_().execute(
                    com.evsatec.client.buildings.ShipModelRenderer::reset);
            GalaxyConfig.loadClient(); // la config de CLIENTE también se recarga
            // The HUD text and race detail caches are emptied so they are rebuilt from the
            // reloaded resources.
            com.evsatec.client.hud.HudText.clear();
            RaceDetailsLayer.clearCache();
            // Preferences are sent only when this checked value is non-null; otherwise the reload
            // skips the send.
            if (net.minecraft.client.Minecraft.m_91087_().m_91403_() != null) {
                FightPrefsClient.send(false);
            }
        });
    }
}
