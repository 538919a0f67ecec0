package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.armor3d.SetAuraClient;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.Pal;
import com.evsatec.client.masters.fx3d.fx.AuraFx;
import com.evsatec.client.vip.VipAuraClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.GalaxyColors;
import com.evsatec.vip.VipAuraStyle;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AuraPlusClient {
    /**
     * Shared key for Fx3D.add, find and cut; all three must use the same value or effects are
     * orphaned.
     */
    private static final int K_AURA = 1530;
    /**
     * Compared against the squared camera distance, so players beyond 64 blocks get no aura.
     */
    private static final double RANGE = 64.0;

    /**
     * Entity id to the effect registered in Fx3D; entries not refreshed in a tick are cut at its
     * end.
     */
    private static final Map<Integer, AuraFx> AURAS = new HashMap<>();

    /** Players we suppress DragonMineZ's aura for this frame. */
    private static final Set<Integer> REPLACED = new HashSet<>();

    /**
     * Set by failOpen; while true the render filter does nothing, and only logout clears it.
     */
    private static boolean queueBroken;

    @Nullable
    private static Field lightningField;
    @Nullable
    private static Field lightningColorField;
    /**
     * Once any reflective lookup fails, bolts stay off; nothing here resets this flag, not even
     * logout.
     */
    private static boolean lightningFailed;

    private AuraPlusClient() {
    }

    /** The configured aura style, trimmed and lower-cased; "galaxy" when unset. */
    private static String style() {
        String s = GalaxyConfig.client().auraStyle;
        return s == null ? "galaxy" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Whether our aura is currently drawn for this entity. */
    public static boolean showing(int entityId) {
        return AURAS.containsKey(entityId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a world or player the tracked state is dropped so nothing carries into the next
        // world.
        if (level == null || mc.f_91074_ == null) {
            AURAS.clear();
            REPLACED.clear();
            return;
        }
        // While paused both maps keep their last contents, so auras and replacements resume
        // unchanged.
        if (mc.m_91104_()) {
            return;
        }

        ClientConfig cfg = GalaxyConfig.client();
        String style = style();
        boolean on = cfg.transformFx;
        Set<Integer> seen = new HashSet<>();
        // Rebuilt from scratch every tick; the render filter reads only what this tick put in.
        REPLACED.clear();

        // Players the reference aura replaces are collected even when our aura is toggled off.
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (ReferenceAura.replaces(p.m_19879_())) {
                REPLACED.add(p.m_19879_());
            }
        }

        if (on) {
            double now = Fx3D.now();
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            // Intensity is clamped to 0.3..1.5, so a charging mastered look peaks at 3.4 * 1.5 =
            // 5.1 power.
            float intensity = Math.max(0.3f, Math.min(1.5f, cfg.auraIntensity));

            for (AbstractClientPlayer p : level.m_6907_()) {
                if (p.m_5833_() || p.m_20145_() || !p.m_6084_()) {
                    continue;
                }
                if (p.m_20238_(cam) > RANGE * RANGE) {
                    continue;
                }

                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                if (d == null || !d.getStatus().isHasCreatedCharacter()) {
                    continue;
                }

                // The reference aura or a set aura draws for this player: hide DragonMineZ's
                // aura and skip ours.
                if (ReferenceAura.replaces(p.m_19879_())) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }
                if (ReferenceAura.available() && SetAuraClient.pick(p, d) != null) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }

                boolean aura = d.getStatus().isAuraActive() || d.getStatus().isPermanentAura();
                boolean charging = d.getStatus().isChargingKi();
                // Players not added to seen this tick lose their effect in the sweep below; the
                // same holds for every continue after this point.
                if (EpicRevealClient.revealing(p)) {
                    continue;
                }
                Look look = look(p, d);
                // The ultra tiers go to the reference aura whenever it is available and not
                // skipped for this player.
                boolean ultra = look.style == 3 || look.style == 4;
                if (ultra && ReferenceAura.available() && !ReferenceAura.skipped(p.m_19879_())) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }
                // The dmz style leaves the remaining players on DragonMineZ's own aura.
                if ("dmz".equals(style)) {
                    continue;
                }
                boolean calm = !aura && !charging;
                // At rest only transformed god and ultra looks keep showing ours.
                if (calm && (look.style != 1 && look.style != 3 && look.style != 4 || !look.transformed)) {
                    continue;
                }
                AuraFx fx = AURAS.get(p.m_19879_());
                // Recreated when Fx3D no longer holds this exact instance, so a map entry never
                // points at a dropped effect.
                if (fx == null || Fx3D.find(K_AURA, p.m_19879_()) != fx) {
                    // The last argument depends only on the entity id, so a recreated effect for
                    // the same player gets the same value.
                    fx = new AuraFx(now, p.m_19879_(), look.color, look.color2, look.style, (long) p.m_19879_() * 7146057691288625177L);
                    fx.anchor = p.m_19879_();
                    Fx3D.add(K_AURA, fx);
                    AURAS.put(p.m_19879_(), fx);
                }
                fx.color = look.color;
                fx.color2 = look.color2;
                fx.style = look.style;
                fx.bolts = look.bolts;
                fx.charge = charging ? 1f : 0f;
                // Power per style: charging > aura active > at rest, scaled by the configured intensity.
                if (look.style == 3) {
                    fx.power = (charging ? 2.8f : aura ? 1.55f : 1.12f) * intensity;
                } else if (look.style == 4) {
                    fx.power = (charging ? 3.4f : aura ? 2.0f : 1.45f) * intensity;
                } else if (look.style == 1) {
                    fx.power = (charging ? 1.9f : aura ? 1.0f : 0.55f) * intensity;
                } else {
                    fx.power = (charging ? 1.45f : 1.0f) * intensity;
                }
                // Solo en primera persona y con la cámara en el propio jugador.
                fx.selfView = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                        && mc.m_91288_() == mc.f_91074_;
                // Called every tick the player qualifies.
                fx.keep(now);
                seen.add(p.m_19879_());

                // In the galaxy style, or for the ultra tiers, DragonMineZ's aura is hidden while
                // ours is powered up (or an ultra look is transformed).
                if ("galaxy".equals(style) || ultra) {
                    boolean ultraLook = ultra && look.transformed;
                    if (aura || charging || ultraLook) {
                        REPLACED.add(p.m_19879_());
                    }
                }
            }
        }

        // Cut effects for players not visited this tick: out of range, invisible, at rest or
        // handed to another aura.
        Iterator<Map.Entry<Integer, AuraFx>> it = AURAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AuraFx> e = it.next();
            if (!seen.contains(e.getKey())) {
                Fx3D.cut(K_AURA, e.getKey());
                it.remove();
            }
        }
    }

    /** How a player's aura looks under the current form. */
    private record Look(int color, int color2, int style, int bolts, boolean transformed) {
    }

    private static Look look(Player p, StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();

        FormConfig.FormData form = c.hasActiveStackForm() ? c.getActiveStackFormData()
                : c.hasActiveForm() ? c.getActiveFormData() : null;
        FormConfig.FormData main = c.hasActiveForm() ? c.getActiveFormData() : form;

        // color2 defaults to a lighter accent of the aura color; the form's extra aura color
        // wins when set.
        String hex = form != null && form.getAuraColor() != null && !form.getAuraColor().isEmpty()
                ? form.getAuraColor() : c.getAuraColor();
        // Alpha is masked off so colors compare and blend as plain RGB; unparsable input falls
        // back to 0xE8F4FF.
        int color = GalaxyColors.parse(hex, 0xE8F4FF) & 0xFFFFFF;
        int color2 = Pal.light(color, 0.45f);
        try {
            if (form != null && form.hasExtraAura() && form.getExtraAuraColor() != null
                    && !form.getExtraAuraColor().isEmpty()) {
                color2 = GalaxyColors.parse(form.getExtraAuraColor(), color2) & 0xFFFFFF;
            }
        } catch (RuntimeException ignored) {
            // keep lighted-accent fallback
        }

        // VIP auras: when enabled in the client config, the player's VIP style overrides both colors.
        try {
            VipAuraStyle vip = GalaxyConfig.client().vipAuras ? VipAuraClient.styleOf(p.m_20148_()) : null;
            if (vip != null && vip.appliesTo(c.hasActiveForm() || c.hasActiveStackForm())) {
                long ms = System.currentTimeMillis();
                color = vip.colorAt(ms, p.m_19879_()) & 0xFFFFFF;
                color2 = vip.secondaryAt(ms, p.m_19879_()) & 0xFFFFFF;
            }
        } catch (RuntimeException ignored) {
            // keep the configured colors
        }

        // aura.type drives the animation style. Transformation > base race > neutral.
        String type = null;
        try {
            if (form != null && form.getAuraType() != null && !form.getAuraType().isEmpty()) {
                type = form.getAuraType();
            } else if (main == null) {
                // The race type applies only when neither a main nor a stack form is active, since
                // main falls back to form.
                RaceCharacterConfig rc = ConfigManager.getRaceCharacter(c.getRace());
                if (rc != null) {
                    type = rc.getAuraType();
                }
            }
        } catch (RuntimeException ignored) {
            // leave type null
        }
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        // El grupo de la forma apilada manda; si no hay, el de la forma principal.
        String group = c.hasActiveStackForm() ? c.getActiveStackFormGroup() : null;
        group = group == null ? "" : group.toLowerCase(Locale.ROOT);
        if (group.isEmpty() && c.hasActiveForm()) {
            group = c.getActiveFormGroup() == null ? "" : c.getActiveFormGroup().toLowerCase(Locale.ROOT);
        }
        // Ultra Instinct has its own styles: mastered (4) over base (3), never with bolts.
        if ("ultrainstinct".equals(group)) {
            boolean mastered = "mastered".equalsIgnoreCase(
                    c.hasActiveStackForm() ? c.getActiveStackForm() : c.getActiveForm());
            return mastered
                    ? new Look(0xF5F8FF, 0x829CEB, 4, 0, true)
                    : new Look(0xCBD5E7, 0x779ABE, 3, 0, true);
        }
        boolean god = t.contains("god") || t.contains("divine") || t.contains("angel") || group.equals("ultrainstinct");
        // Weighted luma in 0..1. 0x202020 gives 32/255 = 0.125, under 0.18, so dark style 2; the
        // fallback 0xE8F4FF gives about 0.95.
        float luma = ((color >> 16 & 0xFF) * 0.30f + (color >> 8 & 0xFF) * 0.59f + (color & 0xFF) * 0.11f) / 255f;
        // 2 = dark aura, 1 = god, 0 = regular
        int style = luma < 0.18f ? 2 : (god ? 1 : 0);
        // Transformed means any form, main or stacked, is active.
        return new Look(color, color2, style, lightning(form, color), form != null);
    }

    /**
     * Bolt color for the form, read reflectively from its lightning fields, falling back to a
     * lighter aura color when none is set. 0 means no bolts.
     */
    private static int lightning(@Nullable FormConfig.FormData form, int auraColor) {
        if (form == null || lightningFailed) {
            return 0;
        }
        try {
            // Both fields are looked up together and cached after the first successful call.
            if (lightningField == null) {
                lightningField = FormConfig.FormData.class.getDeclaredField("hasLightnings");
                lightningColorField = FormConfig.FormData.class.getDeclaredField("lightningColor");
                lightningField.setAccessible(true);
                lightningColorField.setAccessible(true);
            }
            if (!Boolean.TRUE.equals(lightningField.get(form))) {
                return 0;
            }
            Object hex = lightningColorField == null ? null : lightningColorField.get(form);
            int c = hex instanceof String s && !s.isEmpty() ? GalaxyColors.parse(s, 0) & 0xFFFFFF : 0;
            // A form with bolts but no usable color gets a lighter tint of the aura, so it never
            // returns 0 here.
            return c != 0 ? c : Pal.light(auraColor, 0.60f);
        } catch (ReflectiveOperationException | RuntimeException e) {
            lightningFailed = true;
            return 0;
        }
    }

    /**
     * Filters DragonMineZ's queued auras at the stage they are drawn (AFTER_LEVEL with a shader
     * pack, AFTER_WEATHER otherwise), dropping those of replaced players.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Nothing to filter: DragonMineZ's queue is left untouched.
        if (queueBroken || REPLACED.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        boolean shaderPack;
        try {
            shaderPack = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (Throwable t) {
            failOpen(t);
            return;
        }
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Only the stage where DragonMineZ draws its queue is handled; filtering at another stage
        // would miss the entries or take them early.
        if (shaderPack ? stage != RenderLevelStageEvent.Stage.AFTER_LEVEL
                : stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        // Take the whole queue and put back only the entries of players we don't replace.
        List<PlayerEffectQueue.AuraRenderEntry> entries;
        try {
            // The queue is emptied first and rebuilt below; a failure after this point is handled
            // by failOpen so the filter stops for good.
            entries = PlayerEffectQueue.getAndClearAuras();
        } catch (Throwable t) {
            failOpen(t);
            return;
        }
        if (entries.isEmpty()) {
            return;
        }

        List<PlayerEffectQueue.AuraRenderEntry> keep = new ArrayList<>(entries.size());
        for (PlayerEffectQueue.AuraRenderEntry e : entries) {
            net.minecraft.client.player.AbstractClientPlayer player = e.player();
            if (player != null && REPLACED.contains(player.m_19879_())) {
                continue;
            }
            keep.add(e);
        }

        try {
            for (PlayerEffectQueue.AuraRenderEntry e : keep) {
                // A fresh stack whose last pose takes the queued matrix, which is all addAura
                // receives.
                PoseStack ps = new PoseStack();
                // Rebuild a pose stack from the queued matrix.
                ps.m_85850_().m_252922_().set(e.poseMatrix());
                PlayerEffectQueue.addAura(e.player(), e.playerModel(), ps, e.partialTick(), e.packedLight());
            }
        } catch (Throwable t) {
            failOpen(t);
        }
    }

    private static void failOpen(Throwable t) {
        // Only the first failure logs and clears; later calls return at once.
        if (queueBroken) {
            return;
        }
        queueBroken = true;
        REPLACED.clear(); // the queue is dead: DragonMineZ's aura must render again
        EvsaTec.LOGGER.warn("[DB Galaxy] Aura nueva: no se pudo quitar el aura de DragonMineZ ({}); se ven las dos hasta reconectar",
                t.toString());
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        AURAS.clear();
        REPLACED.clear();
        // A failed filter gets another attempt on the next connection.
        queueBroken = false; // re-arm on the next connection
    }
}
