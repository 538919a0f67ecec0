/*
 * Registers the mod's client-only pieces with Forge during startup, and reacts to Forge's mod-bus
 * events with static handlers. It covers config loading and the session hook at setup, entity
 * renderers, HUD overlay layers, dimension sky effects, particle providers, key mappings, extra
 * client resource packs and a reload listener. Several particle factories also store their sprite
 * sets in the shared static fields of Sprites. Other code can then read those sets. The order of
 * the above-all overlay registrations decides which HUD layer draws over which. The reload
 * listener re-runs config loading and cache clearing on each resource reload, not just once at
 * setup.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.alterego.AlterEgoClient;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.auth.SessionHook;
import com.evsatec.client.base.BaseRaidHud;
import com.evsatec.client.buildings.ShipEntityRenderer;
import com.evsatec.client.buildings.ShipModelRenderer;
import com.evsatec.client.clash.ClashHud;
import com.evsatec.client.combatfx.ScreenFx;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.fight.MeleeComboBanner;
import com.evsatec.client.fight.RuptureHud;
import com.evsatec.client.hud.BoardClient;
import com.evsatec.client.hud.ChatSkin;
import com.evsatec.client.hud.HudDrag;
import com.evsatec.client.hud.HudText;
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
import com.evsatec.client.realms.UltimateClient;
import com.evsatec.client.rhythm.RhythmSongPack;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.client.translate.TranslatorClient;
import com.evsatec.client.translate.VoiceSubtitles;
import com.evsatec.client.worldevents.EventCine;
import com.evsatec.client.worldevents.EventPropRenderer;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.particle.GalaxyParticles;
import com.evsatec.util.RealmKeys;
import com.dragonminez.common.init.MainParticles;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "evsatec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GalaxyClientModEvents {

    /**
     * Holds only static handlers, so the class is never instantiated.
     */
    private GalaxyClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The client config is loaded directly on the thread that dispatches this event, before
        // anything else here reads it.
        GalaxyConfig.loadClient();
        // enqueueWork defers SessionHook.install until after the parallel setup stage and runs it
        // on the main client thread, not on the setup worker thread.
        event.enqueueWork(SessionHook::install);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each factory is called later by the renderer system with a context to build the renderer
        // for that entity type; the registry objects must already hold their types when get() is
        // called here.
        event.registerEntityRenderer(GalaxyEntities.GALAXY_NPC.get(), GalaxyNpcRenderer::new);
        event.registerEntityRenderer(GalaxyEntities.SHIP_EXTERIOR.get(), ShipEntityRenderer::new);
        event.registerEntityRenderer(GalaxyEntities.EVENT_PROP.get(), EventPropRenderer::new);
    }

    /**
     * HUD layers; the "above all" ones are stacked in registration order,
     * so each later layer is drawn over the earlier ones.
     */
    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Drawn beneath the whole HUD.
        event.registerBelowAll("impact_frame", ImpactFrameFx.OVERLAY);

        // Drawn just above vanilla's health bar.
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "galaxy_hud", GalaxyHud.OVERLAY);
        // With the order below, ultimates draws over alter_ego and combat_screen draws over
        // ultimates but under combo_entry; moving a line changes which layers cover others.
        event.registerAboveAll("combo_hud", ComboHud.OVERLAY);
        event.registerAboveAll("world_event_cine", EventCine.OVERLAY);
        event.registerAboveAll("alter_ego", AlterEgoClient.OVERLAY);
        event.registerAboveAll("ultimates", UltimateClient.OVERLAY);
        event.registerAboveAll("combat_screen", ScreenFx.OVERLAY);
        event.registerAboveAll("combo_entry", ComboEntryFx.OVERLAY);
        event.registerAboveAll("rush_prompt", RushPrompt.OVERLAY);
        event.registerAboveAll("grab_hint", GrabHint.OVERLAY);
        event.registerAboveAll("escape_prompt", EscapeClient.OVERLAY);
        event.registerAboveAll("buu_raid", BuuRaidClient.OVERLAY);
        event.registerAboveAll("base_raid", BaseRaidHud.OVERLAY);
        event.registerAboveAll("server_downloads", ClientAssets.OVERLAY);
        event.registerAboveAll("style_fx", StyleClient.OVERLAY);
        event.registerAboveAll("rupture", RuptureHud.OVERLAY);
        event.registerAboveAll("melee_combo", MeleeComboBanner.OVERLAY);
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
        // Registered last among the above-all layers, so the clash HUD is drawn over every other
        // one in this list.
        event.registerAboveAll("clash_hud", ClashHud.OVERLAY);

        // Replacements for the sidebar, chat and tab list, anchored to their vanilla layers.
        event.registerAbove(VanillaGuiOverlay.SCOREBOARD.id(), "galaxy_board", BoardClient.OVERLAY);
        // These anchored layers sit directly above their vanilla counterparts, so the above-all
        // order does not affect them.
        event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "galaxy_chat", ChatSkin.OVERLAY);
        event.registerAbove(VanillaGuiOverlay.PLAYER_LIST.id(), "galaxy_tab", TabClient.OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // Each effects object is looked up by its id, so a dimension type that names
        // RealmKeys.EFFECTS_ID or CLASH_EFFECTS_ID gets these sky and fog rules.
        event.register(RealmKeys.EFFECTS_ID, new RealmEffects());
        event.register(RealmKeys.CLASH_EFFECTS_ID, new ClashEffects());
    }

    /**
     * Registers the sprite-based particle providers. Several of them also keep
     * their SpriteSet in the shared Sprites holder.
     */
    @SubscribeEvent
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // Sprites.uiSpark gets the same SpriteSet that the provider uses, so code outside the
        // provider can pick sprites from it; the field is only set once Forge calls this factory.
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
            // The three floats are the tint, and they are the only difference from the impact ring
            // registered next, which shares this provider class.
            return new ShockwaveParticle.Provider(s, 0.86f, 0.92f, 1.0f);
        });
        // Same provider as the shockwave, with a warmer tint.
        event.registerSpriteSet(GalaxyParticles.IMPACT_RING.get(),
                s -> new ShockwaveParticle.Provider(s, 1.0f, 0.86f, 0.58f));
        event.registerSpriteSet(GalaxyParticles.IMPACT_STAR.get(), s -> {
            Sprites.impactStar = s;
            return new ImpactStarParticle.Provider(s);
        });
        // These three use constructor references, so their sprite sets are kept only by their
        // providers and are never stored in Sprites.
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
        // Same afterimage as the combat one, just with a warm tint.
        event.registerSpriteSet(GalaxyParticles.CHARGE_AFTERIMAGE.get(),
                s -> new AfterimageParticle.TintedProvider(s, 1.0f, 0.80f, 0.40f));

        event.registerSpriteSet(GalaxyParticles.SPEED_LINE.get(), s -> {
            Sprites.speedLine = s;
            return new SpeedLineParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.GROUND_CRACK.get(), s -> {
            Sprites.groundCrack = s;
            // The boolean picks between the plain and glowing crack; both variants share one
            // provider class but keep separate sprite sets in Sprites.groundCrack and
            // Sprites.groundCrackGlow.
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

        // The wind streak and parry glint sets are stored in Sprites in the same way as the ones
        // above.
        event.registerSpriteSet(GalaxyParticles.WIND_STREAK.get(), s -> {
            Sprites.windStreak = s;
            return new WindParticle.Provider(s);
        });
        event.registerSpriteSet(GalaxyParticles.PARRY_GLINT.get(), s -> {
            Sprites.parryGlint = s;
            return new GlintParticle.Provider(s);
        });
    }

    /**
     * Replaces DragonMineZ's aura particle provider with our own. Runs at
     * LOWEST priority so it comes after DragonMineZ has registered theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterParticlesLate(RegisterParticleProvidersEvent event) {
        // Registering a provider for a type that already has one replaces the earlier entry, which
        // is why running last matters. Catching Throwable also covers a failure in
        // MainParticles.AURA.get(), so particle registration continues either way.
        try {
            event.registerSpecial(MainParticles.AURA.get(), new AuraMoteParticle.Provider());
        } catch (Throwable t) {
            // If the swap fails, DragonMineZ's own aura provider stays in place.
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron cambiar las particulas de aura de DragonMineZ: {}",
                    t.toString());
        }
    }

    /**
     * Adds the rhythm song pack and, when the mod jar contains
     * resourcepacks/galaxy_fx, the built-in "DB Galaxy FX" pack to the client
     * resources.
     */
    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The same event fires for server data packs, and those are skipped here.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // Each pack source is in its own try block, so a failure loading the song pack still lets
        // the built-in FX pack be tried.
        try {
            RhythmSongPack.addTo(event);
        } catch (Throwable t) {
            EvsaTec.LOGGER.warn("[Ritmo] No se pudo cargar el paquete de canciones del servidor: {}", t.toString());
        }
        try {
            // The folder is resolved inside this mod's own file, so the pack ships with the jar
            // and needs no files on disk.
            Path root = ModList.get()
                    .getModFileById("evsatec")
                    .getFile()
                    .findResource("resourcepacks", "galaxy_fx");
            // Without the folder there is nothing to add, and the method returns without
            // registering a source.
            if (!Files.exists(root)) return;
            // The pack id is evsatec:galaxy_fx and its display name is DB Galaxy FX.
            // Pack.Position.TOP places it above the other packs in the list, so its assets
            // override same-named assets in packs below it.
            Pack pack = Pack.m_245429_(
                    "evsatec:galaxy_fx",
                    Component.m_237113_("DB Galaxy FX"),
                    true,
                    id -> new PathPackResources(id, root, true),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            // A null pack is skipped, which leaves the client resources as they were.
            if (pack != null) event.addRepositorySource(consumer -> consumer.accept(pack));
        } catch (Throwable t) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo cargar el paquete de efectos interno: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Each key mapping has to be registered here to show in the controls screen and take
        // input; the fields must already hold their KeyMapping objects when this runs.
        event.register(RushPrompt.KEY);
        event.register(ZenkaiClient.KEY);
        event.register(MoveKeys.VANISH);
        event.register(MoveKeys.GRAB);
        event.register(EnduranceClient.KEY);
        event.register(TranslatorClient.KEY);
        event.register(FightPrefsClient.KEY);
        event.register(BoardClient.KEY);
        event.register(HudDrag.KEY);
        event.register(HakaiClient.KEY);
        event.register(TournamentCamera.KEY);
        event.register(UltimateClient.KEY);
    }

    /**
     * Resets client-side caches and reloads the client config whenever the
     * client reloads resources.
     */
    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // The listener runs on every client resource reload, so caches built from old resources
        // are dropped and the config is read again each time.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            // The ship model reset is queued onto the client's task queue rather than run inline,
            // while the other steps below run directly inside the listener.
            Minecraft.m_91087_().execute(ShipModelRenderer::reset);
            GalaxyConfig.loadClient();
            // Cached HUD text and race detail data are cleared so they are rebuilt from the
            // reloaded resources and config.
            HudText.clear();
            RaceDetailsLayer.clearCache();
            // Re-send the fight preferences while connected to a server.
            if (Minecraft.m_91087_().m_91403_() != null) {
                // The connection check skips sending when no server connection exists, such as on
                // the title screen or during the first resource load.
                FightPrefsClient.send(false);
            }
        });
    }
}
