package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;

import org.jetbrains.annotations.Nullable;

/**
 * Ajustes rápidos de gráficos por presets.
 *
 * <p>Se aplica sobre una lista de "perillas" (renderDistance, cloudStatus, HairPhysicsQuality,
 * formAuraParticles…) siempre con la misma regla: la perilla no sube más allá del valor
 * de ANTES del primer preset, y los presets solo REBAJAN. Clásico = no se toca NADA;
 * volver de un preset restaura lo que había antes (backup en config), no un valor inventado.
 */
public final class GraphicsPresets {

    /** Una perilla: leer su valor como texto, escribirlo, y cuál sería bajo un preset. */
    private interface Knob {
        String key();

        @Nullable
        String read();

        void write(String value);

        /** Valor deseado bajo el preset, recortado a lo que el usuario ya tenía (base). */
        String target(GraphicsPreset p, String base);

        /** 0=vanilla, 1=galaxy, 2=dmz, 3=iris shaders. */
        int group();
    }

    private record Simple(String key, int group, Supplier<String> getter, Consumer<String> setter,
                          Target rule) implements Knob {
        @Override
        public @Nullable String read() {
            return getter.get();
        }

        @Override
        public void write(String value) {
            setter.accept(value);
        }

        @Override
        public String target(GraphicsPreset p, String base) {
            return rule.apply(p, base);
        }
    }

    @FunctionalInterface
    private interface Target {
        /** Devuelve el valor deseado recortado por el valor base del jugador. */
        String apply(GraphicsPreset p, String base);
    }

    private GraphicsPresets() {
    }

    // =========================================================
    // ESTADO PERSISTENTE (backup + aplicado, en el config)
    // =========================================================

    private static ClientConfig.Graphics state() {
        ClientConfig c = GalaxyConfig.client();
        // Fills in missing parts in place so that apply can use both maps without null checks.
        // Nothing is saved here.
        if (c.graphics == null) c.graphics = new ClientConfig.Graphics();
        if (c.graphics.backup == null) c.graphics.backup = new LinkedHashMap<>();
        if (c.graphics.applied == null) c.graphics.applied = new LinkedHashMap<>();
        return c.graphics;
    }

    @Nullable
    private static String cachedId;
    private static GraphicsPreset cached = GraphicsPreset.HIGH;

    /** Preset activo (cacheado por id del config). */
    public static GraphicsPreset current() {
        ClientConfig c = GalaxyConfig.client();
        String id = c.graphics == null ? null : c.graphics.preset;
        // This is a reference comparison. A different String instance with the same content just
        // runs byId again and yields the same preset.
        if (id != cachedId) {
            cachedId = id;
            cached = GraphicsPreset.byId(id);
        }
        return cached;
    }

    // =========================================================
    // APLICAR
    // =========================================================

    /**
     * Aplica un preset: para cada perilla, el destino es según-preset cortado por lo que el
     * jugador ya tenía. Guarda un par de respaldos: el ANTES real (volver a Clásico lo
     * restaura) y el ÚLTIMO aplicado (detecta si el jugador movió una perilla tras aplicar;
     * su versión gana). Si el preset dejó Fabulous activo con el mundo cargado, recarga el render.
     *
     * @param persist false = no guarda las opciones ni el config.
     */
    public static void apply(GraphicsPreset p, boolean persist) {
        // Every knob is read, backed up and written in this one pass, so the order of knobs() is
        // also the order of writes.
        Minecraft mc = Minecraft.m_91087_();
        ClientConfig.Graphics g = state();
        // Must be read before g.preset is overwritten further down, since the backup rule depends
        // on the preset being left.
        GraphicsPreset from = GraphicsPreset.byId(g.preset);

        boolean dmzChanged = false;
        boolean fabulous = false;
        List<String> unread = new ArrayList<>();
        for (Knob k : knobs()) {
            String cur;
            try {
                // LinkageError is caught as well, because a getter can reach classes that are
                // absent at runtime.
                cur = k.read(); // una perilla que falla al leer no debe abortar el resto
            } catch (RuntimeException | LinkageError e) {
                cur = null;
            }
            if (cur == null) {
                unread.add(k.key()); // no se puede leer (p. ej. sin ese mod): se salta
                continue;
            }
            // Respaldo = lo que había antes de tocar nada. Se sobrescribe si falta o si el
            // jugador movió la perilla tras nuestra aplicación anterior (cur != applied):
            // los ajustes del jugador ganan, no se pisan al saltar de preset.
            if (from.untouched()) {
                // Coming from Classic the applied map is empty, so there is nothing to compare. A
                // backup that already exists, such as one kept for a knob that was unreadable
                // before, is not replaced.
                if (!g.backup.containsKey(k.key())) g.backup.put(k.key(), cur);
            } else {
                String was = g.applied.get(k.key());
                if (!g.backup.containsKey(k.key()) || (was != null && !was.equals(cur))) {
                    g.backup.put(k.key(), cur);
                }
            }
            // Never null here: either it already existed or it was just set to cur.
            String base = g.backup.get(k.key());
            String target;
            try {
                target = p.untouched()
                        ? base // clásico restaura exacto lo de antes
                        : k.target(p, base);
            } catch (RuntimeException e) {
                target = cur; // perilla rara: dejarla como está antes que romper el resto
            }
            // A null or unchanged target writes nothing, so it does not set dmzChanged or
            // fabulous.
            if (target == null || target.equals(cur)) continue;
            try {
                k.write(target);
                if (k.group() == 2) dmzChanged = true;
                // Only set when Fabulous was written in this call. A preset that leaves an
                // existing Fabulous alone does not trigger the render rebuild.
                if (k.key().equals("mc.graphics") && "FABULOUS".equals(target)) fabulous = true;
            } catch (RuntimeException | LinkageError e) {
                // Una perilla que no se pudo poner no debe romper el resto ni el guardado.
                EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudo poner {} = {}",
                        k.key(), target, e);
                unread.add(k.key()); // su respaldo se conserva para reintentar
            }
        }

        // Al volver a clásico se limpian los respaldos ya restaurados (solo quedan los de
        // perillas que no se pudieron leer o escribir). Con otro preset, el último aplicado recoge los
        // valores vigentes.
        if (p.untouched()) {
            // Only knobs that could not be read or written keep their backup, so their pre-preset value
            // survives until a later return to Classic can restore it.
            g.backup.keySet().retainAll(unread);
            g.applied.clear();
        } else {
            g.applied.clear();
            // Re-read after writing, so the applied map holds what each knob reports now, not the
            // requested target. The next apply compares the player's value against this.
            for (Knob k : knobs()) {
                try {
                    String now = k.read();
                    if (now != null) g.applied.put(k.key(), now);
                } catch (RuntimeException | LinkageError e) {
                    // sin mod / perilla rota: no entra a lo aplicado
                }
            }
        }
        // Stored even when some writes failed; those knobs are retried on the next apply.
        g.preset = p.id;

        // Con el mundo cargado se reconstruye el render una vez, cuando el preset dejó
        // a Fabulous activo.
        if (fabulous && mc.f_91073_ != null) {
            mc.f_91060_.m_109818_();
        }
        if (persist) {
            mc.f_91066_.m_92169_();
            GalaxyConfig.saveClient();
            // The dmz config is saved only when a group 2 knob was actually written.
            if (dmzChanged) {
                DmzBridge.saveUserConfig();
            }
        }
    }

    // =========================================================
    // PERILLAS
    // =========================================================

    private static List<Knob> knobs() {
        // Built once, on the first call. The option getters capture the Options instance that
        // exists at that moment.
        if (KNOBS.isEmpty()) build();
        return KNOBS;
    }

    private static final List<Knob> KNOBS = new ArrayList<>();

    /** Registro común de una perilla int de opciones de Minecraft: leer/escribir. */
    private static void intKnob(String key, Supplier<Integer> get, Consumer<Integer> set,
                                java.util.function.ToIntFunction<GraphicsPreset> cap) {
        KNOBS.add(new Simple(key, 0,
                () -> String.valueOf(get.get()),
                v -> set.accept(Integer.parseInt(v)),
                (p, base) -> {
                    int c = cap.applyAsInt(p);
                    // A negative cap leaves the base as is. Example: base "16" with cap 8 gives
                    // "8", and base "6" with cap 8 stays "6".
                    return c < 0 ? base : String.valueOf(Math.min(Integer.parseInt(base), c));
                }));
    }

    private static void boolKnob(String key, int group, Supplier<Boolean> get, Consumer<Boolean> set,
                                 Predicate<GraphicsPreset> allowed) {
        KNOBS.add(new Simple(key, group,
                () -> String.valueOf(get.get()),
                v -> set.accept(Boolean.parseBoolean(v)),
                (p, base) -> String.valueOf(Boolean.parseBoolean(base) && allowed.test(p))));
    }

    @FunctionalInterface
    private interface Getter {
        boolean get(ClientConfig c);
    }

    @FunctionalInterface
    private interface Setter {
        void set(ClientConfig c, boolean v);
    }

    private static void build() {
        Options o = Minecraft.m_91087_().f_91066_;

        intKnob("mc.renderDistance",
                () -> o.m_231984_().m_231551_(), v -> o.m_231984_().m_231514_(v),
                p -> p.renderDistance);
        intKnob("mc.simulationDistance",
                () -> o.m_232001_().m_231551_(), v -> o.m_232001_().m_231514_(v),
                p -> p.simulationDistance);

        // Calidad gráfica: el preset pone un tope.
        KNOBS.add(new Simple("mc.graphics", 0,
                () -> o.m_232060_().m_231551_().name(),
                v -> o.m_232060_().m_231514_(GraphicsStatus.valueOf(v)),
                (p, base) -> GraphicsStatus.values()[Math.min(
                        GraphicsStatus.valueOf(base).ordinal(), p.graphicsMax)].name()));

        // Partículas: el preset pone un piso de reducción (ordinal más alto = menos partículas).
        KNOBS.add(new Simple("mc.particles", 0,
                () -> o.m_231929_().m_231551_().name(),
                v -> o.m_231929_().m_231514_(ParticleStatus.valueOf(v)),
                (p, base) -> ParticleStatus.values()[Math.max(
                        ParticleStatus.valueOf(base).ordinal(), p.particlesMin)].name()));

        KNOBS.add(new Simple("mc.clouds", 0,
                () -> o.m_232050_().m_231551_().name(),
                v -> o.m_232050_().m_231514_(CloudStatus.valueOf(v)),
                (p, base) -> CloudStatus.values()[Math.min(
                        CloudStatus.valueOf(base).ordinal(), p.cloudsMax)].name()));

        boolKnob("mc.ao", 0,
                () -> o.m_232070_().m_231551_(), v -> o.m_232070_().m_231514_(v),
                p -> p.smoothLighting);
        boolKnob("mc.entityShadows", 0,
                () -> o.m_231818_().m_231551_(), v -> o.m_231818_().m_231514_(v),
                p -> p.entityShadows);

        intKnob("mc.biomeBlend",
                () -> o.m_232121_().m_231551_(), v -> o.m_232121_().m_231514_(v),
                p -> p.biomeBlend);

        // Double: presets rebajan a lo sumo.
        KNOBS.add(new Simple("mc.entityDistance", 0,
                () -> String.valueOf(o.m_232018_().m_231551_()),
                v -> o.m_232018_().m_231514_(Double.parseDouble(v)),
                (p, base) -> p.entityDistance < 0 ? base
                        : String.valueOf(Math.min(Double.parseDouble(base), p.entityDistance))));

        // --- Nuestros ---
        KNOBS.add(new Simple("galaxy.auraStyle", 1,
                () -> {
                    String s = GalaxyConfig.client().auraStyle;
                    // A null style reads as "dmz". The value is lowercased so the "plus"
                    // comparison below ignores case and whitespace.
                    return s == null ? "dmz" : s.trim().toLowerCase(java.util.Locale.ROOT);
                },
                v -> GalaxyConfig.client().auraStyle = v,
                // null deja el estilo del jugador; "galaxy" solo reemplaza a "plus";
                // cualquier otro estilo del preset se impone.
                (p, base) -> {
                    if (p.auraStyle == null) return base;
                    if ("galaxy".equals(p.auraStyle)) {
                        return "plus".equals(base) ? "galaxy" : base;
                    }
                    return p.auraStyle;
                }));
        KNOBS.add(new Simple("galaxy.styleDensity", 1,
                () -> String.valueOf(GalaxyConfig.client().styleDensity),
                v -> GalaxyConfig.client().styleDensity = Float.parseFloat(v),
                (p, base) -> String.valueOf(Math.min(Float.parseFloat(base), p.styleDensity))));

        // Efectos propios: los de "false" dependen de extras del preset, los de "true" de bigFx.
        galaxyBool("formAuraParticles", c -> c.formAuraParticles, (c, v) -> c.formAuraParticles = v, false);
        galaxyBool("uiAuraParticles", c -> c.uiAuraParticles, (c, v) -> c.uiAuraParticles = v, false);
        galaxyBool("overchargeFx", c -> c.overchargeFx, (c, v) -> c.overchargeFx = v, false);
        galaxyBool("cinematicBackgroundFx", c -> c.cinematicBackgroundFx, (c, v) -> c.cinematicBackgroundFx = v, false);
        galaxyBool("craterFx", c -> c.craterFx, (c, v) -> c.craterFx = v, false);
        galaxyBool("riftVisuals", c -> c.riftVisuals, (c, v) -> c.riftVisuals = v, false);
        galaxyBool("transformFx", c -> c.transformFx, (c, v) -> c.transformFx = v, true);
        galaxyBool("formSignatureFx", c -> c.formSignatureFx, (c, v) -> c.formSignatureFx = v, true);
        galaxyBool("styleFxOthers", c -> c.styleFxOthers, (c, v) -> c.styleFxOthers = v, true);
        galaxyBool("sparkingFx", c -> c.sparkingFx, (c, v) -> c.sparkingFx = v, true);
        galaxyBool("combo3dFx", c -> c.combo3dFx, (c, v) -> c.combo3dFx = v, true);
        galaxyBool("beamClashFx", c -> c.beamClashFx, (c, v) -> c.beamClashFx = v, true);
        galaxyBool("vipAuras", c -> c.vipAuras, (c, v) -> c.vipAuras = v, true);
        galaxyBool("setAuras", c -> c.setAuras, (c, v) -> c.setAuras = v, true);
        galaxyBool("npcRagdoll", c -> c.npcRagdoll, (c, v) -> c.npcRagdoll = v, true);

        // --- dmz (por reflexión) ---
        dmzBool("Aura3DEntities", false, p -> p.npc3D);
        dmzBool("TransformationOutlines", true, p -> p.outlines);
        KNOBS.add(new Simple("dmz.HairPhysicsQuality", 2,
                () -> {
                    Object cfg = DmzBridge.userConfig();
                    if (cfg == null) return null;
                    Object v = DmzBridge.get(cfg, "HairPhysicsQuality");
                    // Uppercased so that the "OFF" and "LOW" checks below match.
                    return v == null ? null : String.valueOf(v).trim().toUpperCase(java.util.Locale.ROOT);
                },
                v -> DmzBridge.set(DmzBridge.userConfig(), "HairPhysicsQuality", v),
                (p, base) -> {
                    // Any value other than OFF or LOW counts as level 2. When the level is not
                    // lowered, the base is returned as is, so unknown values are kept. Example:
                    // "HIGH" with hairMax 1 gives "LOW", and with hairMax 0 gives "OFF".
                    int have = "OFF".equals(base) ? 0 : "LOW".equals(base) ? 1 : 2;
                    int level = Math.min(have, p.hairMax);
                    return level == have ? base : (level == 0 ? "OFF" : "LOW");
                }));

        // --- Iris: shaders apagados si el preset lo pide ---
        KNOBS.add(new Simple("iris.shaders", 3,
                () -> {
                    Boolean on = com.evsatec.client.graphics.IrisToggle.enabled();
                    // A null state makes apply skip this knob and list it as unread.
                    return on == null ? null : String.valueOf(on);
                },
                v -> com.evsatec.client.graphics.IrisToggle.set(Boolean.parseBoolean(v)),
                (p, base) -> p.shadersOff() ? "false" : base));
    }

    /** Boolean de ClientConfig: queda encendido solo si el preset lo permite. */
    private static void galaxyBool(String field, Getter get, Setter set, boolean big) {
        boolKnob("galaxy." + field, 1,
                () -> get.get(GalaxyConfig.client()),
                v -> set.set(GalaxyConfig.client(), v),
                p -> big ? p.bigFx : p.extras);
    }

    /** Boolean de la config del usuario de dmz, por reflexión (si no hay dmz, no hace nada). */
    private static void dmzBool(String property, boolean def, Predicate<GraphicsPreset> allowed) {
        KNOBS.add(new Simple("dmz." + property, 2,
                () -> {
                    Object cfg = DmzBridge.userConfig();
                    // Returns null only when the property can be neither read nor set. A settable
                    // property that reads as null is reported with the default def.
                    if (cfg == null || (DmzBridge.get(cfg, property) == null
                            && !hasSetter(cfg, property))) return null; // sin dmz o sin el ajuste
                    return String.valueOf(DmzBridge.bool(cfg, property, def));
                },
                v -> DmzBridge.set(DmzBridge.userConfig(), property, Boolean.parseBoolean(v)),
                (p, base) -> String.valueOf(Boolean.parseBoolean(base) && allowed.test(p))));
    }

    /** ¿dmz tiene setter de un parámetro para esta propiedad? */
    private static boolean hasSetter(Object cfg, String property) {
        for (java.lang.reflect.Method m : cfg.getClass().getMethods()) {
            // Any one-argument setter with this name counts, whatever its parameter type.
            if (m.getName().equals("set" + property) && m.getParameterCount() == 1) return true;
        }
        return false;
    }
}
