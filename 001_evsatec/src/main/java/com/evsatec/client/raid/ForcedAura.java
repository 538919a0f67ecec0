/*
 * Keeps a table of timed forced auras keyed by entity id, each holding a kind, a start and end in
 * wall-clock milliseconds, and a power. set writes entries and get drops expired ones lazily. On
 * each client tick the code reconciles two effect maps against that table and cuts effects whose
 * entry is gone. PART holds the fallback aura, used only when ReferenceAura is unavailable or
 * reports the entity as skipped. BIG holds the extra RAGE aura. palette and intensity expose the
 * palette name and a faded, pulsing strength, and every map is emptied when the level is gone, on
 * logout, or through clearAll.
 */
package com.evsatec.client.raid;

import com.evsatec.client.ReferenceAura;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.AuraFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Aura FORÇADA por entidade, válida só até o prazo recebido expirar. Quando a silhueta de
 * referência não está disponível (ou pulou a entidade), desenha uma aura de fallback; para RAGE
 * ainda adiciona uma aura gigante que cresce ao ativar.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ForcedAura {

    public static final int NONE = 0;
    public static final int MUI = 1;
    public static final int LEGEND = 2;
    public static final int GOD = 3;
    public static final int BLUE = 4;
    public static final int WRATH = 5;
    public static final int GOLD = 6;
    public static final int GOGETA_BLUE = 7;
    public static final int SILVER = 8;
    public static final int RAGE = 9;

    /**
     * startMs drives the fade-in and the RAGE growth, and endMs is the deadline that get checks
     * against System.currentTimeMillis.
     */
    public record Entry(int kind, long startMs, long endMs, float power) {}

    /**
     * An expired entry stays here until get is called for that id.
     */
    private static final Map<Integer, Entry> ON = new HashMap<>();
    private static final Map<Integer, AuraFx> PART = new HashMap<>();
    /**
     * K and K_BIG are passed to every Fx3D add, find and cut call, so the fallback and RAGE
     * effects of one entity are handled separately.
     */
    private static final int K = 1531;
    private static final Map<Integer, AuraFx> BIG = new HashMap<>();
    private static final int K_BIG = 1532;

    private ForcedAura() {}

    /**
     * Each tick counts as 50 ms, so durationTicks 40 gives a deadline of now + 2000. Reapplying
     * the same kind while it is still live keeps the old start, so the fade-in and RAGE growth do
     * not restart. A different kind, or an expired entry, restarts at now, and a power of zero or
     * less becomes 1.
     */
    public static void set(int entityId, int kind, int durationTicks, float power) {
        long now = System.currentTimeMillis();
        Entry old = ON.get(entityId);

        if (kind > 0 && durationTicks > 0) {
            long start = (old != null && old.kind() == kind && old.endMs() > now) ? old.startMs() : now;
            ON.put(entityId, new Entry(kind, start, now + durationTicks * 50L, power <= 0f ? 1f : power));
        } else {
            // desligar: encerra em no máximo 300 ms para o fade de saída
            if (old != null) {
                // min keeps a deadline that is already shorter than 300 ms, and an id with no
                // entry is left untouched.
                ON.put(entityId, new Entry(old.kind(), old.startMs(), Math.min(old.endMs(), now + 300L), old.power()));
            }
        }
    }

    @Nullable
    public static Entry get(int entityId) {
        Entry e = ON.get(entityId);
        if (e == null) return null;
        // An expired entry is removed here, so any read also prunes the table.
        if (System.currentTimeMillis() > e.endMs()) {
            ON.remove(entityId);
            return null;
        }
        return e;
    }

    public static List<Integer> ids() {
        // Returns a copy, so callers can call get, which may remove keys, while they loop over the
        // ids.
        return ON.isEmpty() ? List.of() : new ArrayList<>(ON.keySet());
    }

    @Nullable
    public static String palette(int entityId) {
        Entry e = get(entityId);
        return e == null ? null : paletteOf(e.kind());
    }

    public static String paletteOf(int kind) {
        return switch (kind) {
            case MUI -> "instinto_dominado";
            case LEGEND -> "lendario";
            case GOD -> "deus_epico";
            case BLUE -> "blue_epico";
            case WRATH -> "lendario_ira";
            case GOLD -> "gogeta";
            case GOGETA_BLUE -> "blue_evolucao";
            case SILVER -> "furia_base";
            case RAGE -> "furia_lendaria";
            // NONE and any unknown kind get the same palette as MUI.
            default -> "instinto_dominado";
        };
    }

    /**
     * "in" ramps over 250 ms through smoothstep in*in*(3-2in), "out" falls linearly over the last
     * 350 ms, and breathe adds ±5% with a per-entity phase. For RAGE with power 1, 125 ms after
     * start: in = 0.5, smoothstep 0.5, result ≈ 0.75 ±5%. A switch-off from set leaves at most 300
     * ms, so "out" already starts near 300/350 ≈ 0.86.
     */
    public static double intensity(int entityId) {
        Entry e = get(entityId);
        if (e == null) return 0;
        long now = System.currentTimeMillis();
        float in = Mth.m_14036_((now - e.startMs()) / 250f, 0f, 1f);
        float out = Mth.m_14036_((e.endMs() - now) / 350f, 0f, 1f);
        float base = switch (e.kind()) {
            case RAGE -> 1.5f;
            case LEGEND -> 1.35f;
            case GOGETA_BLUE -> 1.35f;
            case GOD, BLUE, GOLD -> 1.28f;
            case MUI -> 1.2f;
            default -> 1.15f;
        };
        double breathe = 1.0 + 0.05 * Math.sin(now / 260.0 + entityId);
        return base * e.power() * in * in * (3f - 2f * in) * out * breathe;
    }

    private static int colorOf(int kind) {
        return switch (kind) {
            case LEGEND -> 0x7CFF4A;
            case RAGE -> 0xB040FF;
            case WRATH -> 0x3DF54A;
            case GOGETA_BLUE, BLUE -> 0x4FD8FF;
            case GOLD -> 0xFFD54F;
            case GOD -> 0xFF4A3D;
            case MUI, SILVER -> 0xE8F0FF;
            default -> 0xFFFFFF;
        };
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent ev) {
        // Runs once per tick, in the END phase only.
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a level the maps are emptied, but no Fx3D cut is issued.
        if (mc.f_91073_ == null) {
            ON.clear();
            PART.clear();
            BIG.clear();
            return;
        }
        boolean wantSilhouette = ReferenceAura.available();
        double now = Fx3D.now();

        tickBig(mc, now);

        Iterator<Map.Entry<Integer, AuraFx>> it = PART.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, AuraFx> en = it.next();
            Entry live = get(en.getKey());
            // Removes fallbacks whose entry ended or that the silhouette now covers, cutting each
            // from Fx3D before dropping it from the map.
            if (live == null || (wantSilhouette && !ReferenceAura.skipped(en.getKey()))) {
                Fx3D.cut(K, en.getKey());
                it.remove();
            }
        }
        for (int id : ids()) {
            Entry e = get(id);
            if (e == null) continue;
            if (wantSilhouette && !ReferenceAura.skipped(id)) continue;
            Entity target = mc.f_91073_.m_6815_(id);
            // An unloaded entity gets no new effect, but an existing one stays until its entry
            // expires.
            if (target == null) continue;

            AuraFx fx = PART.get(id);
            int color = colorOf(e.kind());
            int style = (e.kind() == MUI || e.kind() == SILVER) ? 4
                    : (e.kind() == GOD || e.kind() == BLUE || e.kind() == GOGETA_BLUE || e.kind() == RAGE)
                    ? 1 : 0;
            // Recreates the effect when none is stored or when Fx3D returns a different instance
            // for (K, id), with a seed taken from the id.
            if (fx == null || Fx3D.find(K, id) != fx) {
                fx = new AuraFx(now, id, color, 0xFFFFFF, style, id * 25214903917L);
                fx.anchor = id;
                Fx3D.add(K, fx);
                PART.put(id, fx);
            }
            // Colour, style, bolts and power are reassigned every tick, so a kind change reuses
            // the existing effect.
            fx.color = color;
            fx.style = style;

            // Kinds other than LEGEND, WRATH, BLUE and GOGETA_BLUE get bolts 0.
            fx.bolts = (e.kind() == LEGEND || e.kind() == WRATH) ? 0xB6FF7A
                    : (e.kind() == BLUE || e.kind() == GOGETA_BLUE) ? 0xBFF4FF : 0;
            fx.power = 1.5f * e.power();
            fx.charge = 1f;
            fx.keep(now);
        }
    }

    /**
     * Called before the fallback pass and ignores the silhouette, so RAGE always gets this aura
     * while its entity is loaded.
     */
    private static void tickBig(Minecraft mc, double now) {
        Iterator<Map.Entry<Integer, AuraFx>> itB = BIG.entrySet().iterator();
        while (itB.hasNext()) {
            Map.Entry<Integer, AuraFx> en = itB.next();
            Entry live = get(en.getKey());
            if (live == null || live.kind() != RAGE) {
                Fx3D.cut(K_BIG, en.getKey());
                itB.remove();
            }
        }

        for (int id : ids()) {
            Entry e = get(id);
            if (e == null || e.kind() != RAGE) continue;
            if (mc.f_91073_.m_6815_(id) == null) continue;
            AuraFx fx = BIG.get(id);
            if (fx == null || Fx3D.find(K_BIG, id) != fx) {
                fx = new AuraFx(now, id, 0xB040FF, 0xF0D0FF, 1, id * 625341585L);
                fx.anchor = id;
                Fx3D.add(K_BIG, fx);
                BIG.put(id, fx);
            }
            // grow reaches 1 after 700 ms, and its smoothstep moves swell from 1.2 to 3.4. At 350
            // ms, grow is 0.5, the smoothstep gives 0.5, and swell is 2.3.
            float grow = Mth.m_14036_((System.currentTimeMillis() - e.startMs()) / 700f, 0f, 1f);
            double swell = 1.2 + 2.2 * grow * grow * (3f - 2f * grow);
            fx.sizeOverride = swell;
            fx.bolts = 0xB6FF7A;
            // Oscillates between 1.95 and 2.45, times the entry power.
            fx.power = (2.2f + 0.25f * (float) Math.sin(System.currentTimeMillis() / 180.0)) * e.power();
            fx.charge = 1f;
            fx.keep(now);
        }
    }

    /**
     * Unlike the tick and logout paths, this cuts every stored effect from Fx3D before clearing.
     */
    public static void clearAll() {
        ON.clear();
        for (int id : PART.keySet()) Fx3D.cut(K, id);
        PART.clear();
        for (int id : BIG.keySet()) Fx3D.cut(K_BIG, id);
        BIG.clear();
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut ev) {
        ON.clear();
        PART.clear();
        BIG.clear();
    }
}
