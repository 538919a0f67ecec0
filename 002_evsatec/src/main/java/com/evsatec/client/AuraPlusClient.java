/*
 * At the end of each client tick, walks the level's players and decides for each one whether to
 * draw its own aura effect through Fx3D, leave the DragonMineZ aura alone, or hide that aura. The
 * ids of players whose DragonMineZ aura is hidden go into REPLACED. Live effects are kept in AURAS
 * by entity id and cut once a player stops qualifying. During level rendering, the DragonMineZ
 * aura queue is drained and refilled without the REPLACED players. Any failure there stops the
 * filtering until logout, and logout clears all state.
 */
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
     * Single key under which every aura effect is added to, found in and cut from Fx3D, together
     * with the entity id.
     */
    private static final int K_AURA = 1530;
    private static final double RANGE = 64.0;

    /** Aura efecto activa por entidad. Solo se accede en el hilo cliente. */
    private static final Map<Integer, AuraFx> AURAS = new HashMap<>();
    /** Entidades cuya aura de DragonMineZ se oculta. */
    private static final Set<Integer> REPLACED = new HashSet<>();
    /** Fallo de la cola de auras: se deja de filtrarla y se ven las dos. */
    private static boolean queueBroken;

    /**
     * Resolved by lightning() on its first call and reused after that, so the reflective lookup
     * runs once.
     */
    @Nullable private static Field lightningField;
    @Nullable private static Field lightningColorField;
    private static boolean lightningFailed;

    private AuraPlusClient() {}

    /**
     * A null setting falls back to "galaxy"; other values are trimmed and lowercased, so " DMZ "
     * matches "dmz".
     */
    private static String style() {
        String s = GalaxyConfig.client().auraStyle;
        return s == null ? "galaxy" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** true si ahora mismo hay aura propia viva sobre la entidad. */
    public static boolean showing(int entityId) {
        return AURAS.containsKey(entityId);
    }

    // =====================================================================
    // Aura

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level or no local player, every tracked effect and hidden id is dropped, so
        // nothing carries over to the next world.
        if (level == null || mc.f_91074_ == null) {
            AURAS.clear();
            REPLACED.clear();
            return;
        }
        if (mc.m_91104_()) {
            return;
        }
        ClientConfig cfg = GalaxyConfig.client();
        String style = style();
        boolean on = cfg.transformFx;

        // Ids whose effect was refreshed this tick; the sweep at the end cuts every tracked effect
        // whose id is missing here.
        Set<Integer> seen = new HashSet<>();
        // REPLACED is rebuilt each tick. This first pass runs even when transformFx is off, so
        // ReferenceAura replacements still hide the DragonMineZ aura.
        REPLACED.clear();
        for (AbstractClientPlayer p : level.m_6907_()) {
            if (ReferenceAura.replaces(p.m_19879_())) {
                REPLACED.add(p.m_19879_());
            }
        }
        if (on) {
            double now = Fx3D.now();
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            // Config intensity is clamped to 0.3..1.5; for example, 2.0 becomes 1.5.
            float intensity = Math.max(0.3F, Math.min(1.5F, cfg.auraIntensity));
            for (AbstractClientPlayer p : level.m_6907_()) {
                if (p.m_20145_() || p.m_5833_() || !p.m_6084_()) {
                    continue;
                }
                // 64 bloques (distancia al cuadrado)
                if (p.m_20238_(cam) > 4096.0) {
                    continue;
                }
                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                // Players with no stats, or who have not created a character, are skipped and so
                // lose any effect.
                if (d == null || !d.getStatus().isHasCreatedCharacter()) {
                    continue;
                }

                if (ReferenceAura.replaces(p.m_19879_())) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }

                // When ReferenceAura is usable for this player and SetAuraClient picks a set aura,
                // that aura takes over: the DragonMineZ aura is hidden and no own effect is made.
                if (ReferenceAura.available() && ReferenceAura.inBudget(p) && SetAuraClient.pick(p, d) != null) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }

                boolean aura = d.getStatus().isAuraActive() || d.getStatus().isPermanentAura();
                boolean charging = d.getStatus().isChargingKi();
                boolean revealing = EpicRevealClient.revealing(p);

                // While a reveal runs, the effect is not refreshed, so the sweep cuts it.
                if (revealing) {
                    continue;
                }

                Look look = look(p, d);
                // Styles 3 and 4 are the two ultra instinct looks built by look().
                boolean ultra = look.style == 3 || look.style == 4;

                /* El ultra instinto lo dibuja ReferenceAura cuando esta disponible. */
                if (ultra && ReferenceAura.available() && !ReferenceAura.skipped(p.m_19879_())
                        && ReferenceAura.inBudget(p)) {
                    REPLACED.add(p.m_19879_());
                    continue;
                }

                /* Estilo "dmz": se deja solo el aura de DragonMineZ. */
                if ("dmz".equals(style)) {
                    continue;
                }

                boolean calm = !aura && !charging;
                /* En reposo solo siguen las formas divinas o de ultra instinto transformadas. */
                if (calm && (look.style != 1 && look.style != 3 && look.style != 4 || !look.transformed)) {
                    continue;
                }

                AuraFx fx = AURAS.get(p.m_19879_());
                // The tracked effect is reused only if Fx3D still holds that same instance under
                // the key. Otherwise, on first sight or after Fx3D dropped it, a new one is built
                // and registered. Its last argument comes from the entity id, so it is the same
                // for a player on every rebuild.
                if (fx == null || Fx3D.find(K_AURA, p.m_19879_()) != fx) {
                    fx = new AuraFx(now, p.m_19879_(), look.color, look.color2, look.style,
                            p.m_19879_() * 7146057691288625177L);
                    fx.anchor = p.m_19879_();
                    Fx3D.add(K_AURA, fx);
                    AURAS.put(p.m_19879_(), fx);
                }
                // These values are copied every tick, so a change of form, color or charging shows
                // on the live effect.
                fx.color = look.color;
                fx.color2 = look.color2;
                fx.style = look.style;
                fx.bolts = look.bolts;
                fx.charge = charging ? 1.0F : 0.0F;
                // Example at intensity 1.0: style 3 charging gives 2.8, style 1 calm gives 0.55.
                // Styles 0 and 2 reach here only with aura or charging, so they give 1.0 or 1.45.
                if (look.style == 3) {
                    fx.power = (charging ? 2.8F : aura ? 1.55F : 1.12F) * intensity;
                } else if (look.style == 4) {
                    fx.power = (charging ? 3.4F : aura ? 2.0F : 1.45F) * intensity;
                } else if (look.style == 1) {
                    fx.power = (charging ? 1.9F : aura ? 1.0F : 0.55F) * intensity;
                } else {
                    fx.power = (charging ? 1.45F : 1.0F) * intensity;
                }
                // Set only for the local player, when the current camera type passes its check and
                // the camera entity is the local player itself.
                fx.selfView = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                        && mc.m_91288_() == mc.f_91074_;
                // Called on every tick the effect is still wanted.
                fx.keep(now);
                seen.add(p.m_19879_());

                /* Con estilo galaxy o ultra instinto visible se oculta el aura de DragonMineZ. */
                if (!"galaxy".equals(style) && !ultra) {
                    continue;
                }
                // Even in galaxy style, the DragonMineZ aura is hidden only while the aura is on,
                // ki is charging, or an ultra look is transformed. A calm, transformed style 1
                // player shows the own effect without hiding the other.
                if (!aura && !charging && !(ultra && look.transformed)) {
                    continue;
                }
                REPLACED.add(p.m_19879_());
            }
        }

        // Cuts from Fx3D and forgets every effect not refreshed this tick; with transformFx off,
        // that is all of them.
        Iterator<Map.Entry<Integer, AuraFx>> it = AURAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AuraFx> e = it.next();
            if (!seen.contains(e.getKey())) {
                Fx3D.cut(K_AURA, e.getKey());
                it.remove();
            }
        }
    }

    /**
     * Resolved aura appearance: two RGB colors, a style number, a bolt color (0 for none) and
     * whether any form is active.
     */
    private record Look(int color, int color2, int style, int bolts, boolean transformed) {}

    /**
     * Aspecto del aura del jugador.
     *
     * <p>Estilo 1 para las formas divinas, 2 para las de color casi negro, 3 y 4 para el ultra
     * instinto (4 dominado) y 0 para el resto. Los rayos salen de la forma activa.
     */
    private static Look look(Player p, StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        // form prefers the stacked form over the main one, while main prefers the main form and
        // only falls back to form.
        FormConfig.FormData form = c.hasActiveStackForm() ? c.getActiveStackFormData()
                : c.hasActiveForm() ? c.getActiveFormData() : null;

        /* Aura activa = su color/tipo si los trae; si no, los del personaje base. */
        FormConfig.FormData main = c.hasActiveForm() ? c.getActiveFormData() : form;
        // Uses the form's aura color if it is non-empty, otherwise the character's. A parse
        // failure falls back to 0xE8F4FF, and the mask drops any alpha byte.
        String hex = (form != null && form.getAuraColor() != null && !form.getAuraColor().isEmpty())
                ? form.getAuraColor() : c.getAuraColor();
        int color = GalaxyColors.parse(hex, 0xE8F4FF) & 0xFFFFFF;
        int color2 = Pal.light(color, 0.45f);

        /* Segundo color de la forma, si lo trae; si no, el de {@link Pal#light}. */
        try {
            if (form != null && form.hasExtraAura() && form.getExtraAuraColor() != null
                    && !form.getExtraAuraColor().isEmpty()) {
                color2 = GalaxyColors.parse(form.getExtraAuraColor(), color2) & 0xFFFFFF;
            }
        } catch (RuntimeException ignored) {
        }

        /* Si este jugador trae un aura VIP asignada, manda ella. */
        try {
            VipAuraStyle vip = GalaxyConfig.client().vipAuras
                    ? VipAuraClient.styleOf(p.m_20148_()) : null;
            // A VIP style overrides both colors, computed from the current time and entity id, so
            // the colors can change from tick to tick.
            if (vip != null && vip.appliesTo(c.hasActiveForm() || c.hasActiveStackForm())) {
                long ms = System.currentTimeMillis();
                color = vip.colorAt(ms, p.m_19879_()) & 0xFFFFFF;
                color2 = vip.secondaryAt(ms, p.m_19879_()) & 0xFFFFFF;
            }
        } catch (RuntimeException ignored) {
        }

        // The form's own aura type wins. The race default is used only when there is no active
        // form at all. With a form but no type, t stays empty and the look is not divine.
        String type = null;
        try {
            if (form != null && form.getAuraType() != null && !form.getAuraType().isEmpty()) {
                type = form.getAuraType();
            } else if (main == null) {
                RaceCharacterConfig rc = ConfigManager.getRaceCharacter(c.getRace());
                if (rc != null) {
                    type = rc.getAuraType();
                }
            }
        } catch (RuntimeException ignored) {
        }
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);

        /* Grupo de la forma activa: primero el de la forma apilada, si no el de la principal. */
        String group = c.hasActiveStackForm() && c.getActiveStackFormGroup() != null
                ? c.getActiveStackFormGroup().toLowerCase(Locale.ROOT) : "";
        if (group.isEmpty() && c.hasActiveForm() && c.getActiveFormGroup() != null) {
            group = c.getActiveFormGroup().toLowerCase(Locale.ROOT);
        }
        // Ultra instinct returns fixed colors and no bolts, ignoring the aura colors and any VIP
        // style. The form name "mastered" gives style 4, any other name style 3.
        if ("ultrainstinct".equals(group)) {
            boolean mastered = "mastered".equalsIgnoreCase(
                    c.hasActiveStackForm() ? c.getActiveStackForm() : c.getActiveForm());
            return mastered
                    ? new Look(0xF5F8FF, 0x829CEB, 4, 0, true)
                    : new Look(0xCBD5E7, 0x779ABE, 3, 0, true);
        }

        boolean divine = t.contains("god") || t.contains("divine") || t.contains("angel")
                || group.equals("ultrainstinct");

        /* Luminancia percibida: las auras casi negras usan el estilo 2. */
        float luma = (((color >> 16) & 0xFF) * 0.30f + ((color >> 8) & 0xFF) * 0.59f
                + (color & 0xFF) * 0.11f) / 255f;
        int style = luma < 0.18f ? 2 : (divine ? 1 : 0);

        return new Look(color, color2, style, lightning(form, color), form != null);
    }

    /**
     * Color de los rayos de la forma, leido por reflexion; 0 sin rayos. Un fallo desactiva el
     * intento para siempre.
     */
    private static int lightning(@Nullable FormConfig.FormData form, int auraColor) {
        // With no form or after an earlier failure, the answer is 0 without touching reflection.
        if (form == null || lightningFailed) {
            return 0;
        }
        try {
            if (lightningField == null) {
                lightningField = FormConfig.FormData.class.getDeclaredField("hasLightnings");
                lightningColorField = FormConfig.FormData.class.getDeclaredField("lightningColor");
                lightningField.setAccessible(true);
                lightningColorField.setAccessible(true);
            }
            // Both false and null mean no bolts.
            if (!Boolean.TRUE.equals(lightningField.get(form))) {
                return 0;
            }
            Object hex = lightningColorField == null ? null : (Object) lightningColorField.get(form);
            // An empty or missing color, or one that parses to 0, falls back to a lighter shade of
            // the aura color.
            int c = hex instanceof String s && !s.isEmpty() ? GalaxyColors.parse(s, 0) & 0xFFFFFF : 0;
            return c != 0 ? c : Pal.light(auraColor, 0.60f);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            lightningFailed = true;
            return 0;
        }
    }

    // =====================================================================
    // Render

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        /*
         * Se vacia la cola de auras de DragonMineZ y se vuelven a encolar las que no se
         * sustituyen. Si la cola falla, se deja de filtrar y se ven las dos hasta reconectar.
         */
        if (queueBroken || REPLACED.isEmpty()) {
            // With nothing to hide, the DragonMineZ queue is left untouched.
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        boolean shaderPack;
        try {
            // With a shader pack the queue is filtered at AFTER_LEVEL, without one at
            // AFTER_WEATHER; every other stage returns. Throwable is caught because this calls
            // into DragonMineZ.
            shaderPack = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (Throwable t) {
            fail(t);
            return;
        }
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (shaderPack ? stage != RenderLevelStageEvent.Stage.AFTER_LEVEL : stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        List<PlayerEffectQueue.AuraRenderEntry> entries;
        try {
            // This empties the DragonMineZ queue, so from here any entry that is not added back is
            // not drawn this frame.
            entries = PlayerEffectQueue.getAndClearAuras();
        } catch (Throwable t) {
            fail(t);
            return;
        }
        if (entries.isEmpty()) {
            return;
        }

        List<PlayerEffectQueue.AuraRenderEntry> keep = new ArrayList<>(entries.size());
        for (PlayerEffectQueue.AuraRenderEntry e : entries) {
            AbstractClientPlayer player = e.player();
            // Entries with a null player are kept.
            if (player != null && REPLACED.contains(player.m_19879_())) {
                continue;
            }
            keep.add(e);
        }

        try {
            for (PlayerEffectQueue.AuraRenderEntry e : keep) {
                // Each kept entry is added back with a new PoseStack whose top pose matrix is set
                // to the entry's saved matrix, plus its own model, partial tick and light.
                PoseStack ps = new PoseStack();
                ps.m_85850_().m_252922_().set(e.poseMatrix());
                PlayerEffectQueue.addAura(e.player(), e.playerModel(), ps, e.partialTick(), e.packedLight());
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    /**
     * Only the first failure logs. Clearing REPLACED stops this frame's hiding, and queueBroken
     * makes later render calls return early even after the tick handler refills REPLACED.
     */
    private static void fail(Throwable t) {
        if (queueBroken) {
            return;
        }
        queueBroken = true;
        REPLACED.clear();
        EvsaTec.LOGGER.warn("[DB Galaxy] Aura nueva: no se pudo quitar el aura de DragonMineZ ({}); se ven las dos hasta reconectar", t.toString());
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting queueBroken lets filtering be tried again on the next connection.
        AURAS.clear();
        REPLACED.clear();
        queueBroken = false;
    }
}
