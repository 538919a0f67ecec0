package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.ReferenceAura;
import com.evsatec.client.vip.VipAuraClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Aura de un <em>set completo</em> de modelos 3D: elige la paleta (la propia del set o una
 * recoloreada a partir de una paleta base, cacheada en {@code ReferenceAura}) y la intensidad
 * segun el estado de ki del jugador.
 */
public final class SetAuraClient {

    private SetAuraClient() {}

    /** Lo que hay que pintar este frame. */
    public record Pick(String palette, double intensity) {}

    /**
     * Keys are lowercased and never removed, so each model|palette pair logs once per run
     * regardless of case.
     */
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Paleta+intensidad del aura de set del jugador, o null si no toca dibujarla.
     * Cuando se dibuja lo decide el campo {@code when} del set.
     */
    @Nullable
    public static Pick pick(AbstractClientPlayer player, StatsData stats) {
        // Any runtime or linkage failure while reading config, stats or registry data means no set
        // aura for that frame instead of an exception.
        try {
            ClientConfig cfg = GalaxyConfig.client();
            if (!cfg.setAuras || player.m_20145_() || player.m_5833_()) return null;

            Armor3DModels.SetPlay set = Armor3DRender.wornSet(player);
            if (set == null) return null;
            A3Registry.SetAura aura = set.cfg().aura();
            if (aura == null) return null;

            // con aura VIP activa, manda la VIP
            if (cfg.vipAuras && VipAuraClient.styleOf(player.m_20148_()) != null) return null;

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            if (!aura.inForms() && (character.hasActiveForm() || character.hasActiveStackForm())) {
                return null; // en forma se apaga, salvo que el set diga inForms
            }

            // cuándo se dibuja, segun el campo "when" del set
            boolean auraOn = stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura();
            boolean charging = stats.getStatus().isChargingKi();
            boolean show;
            double mult;
            // A null when throws and is caught below, so no aura is drawn. Any unknown value
            // behaves like the default: shown while the aura is on or ki is charging.
            switch (aura.when()) {
                // always still shows at rest, dimmed to 0.60. Charging takes precedence over an
                // active aura.
                case "always" -> { show = true; mult = charging ? 1.30 : auraOn ? 1.05 : 0.60; }
                case "charging" -> { show = charging; mult = 1.30; }
                default -> { show = auraOn || charging; mult = charging ? 1.30 : 1.05; }
            }
            if (!show) return null;

            String key = paletteKey(set.cfg().model(), aura);
            // The final intensity is the multiplier times the set's own, e.g. charging with
            // intensity 0.8 gives 1.30 * 0.8 = 1.04.
            return key == null ? null : new Pick(key, mult * aura.intensity());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** La clave de ReferenceAura con la paleta del aura. */
    @Nullable
    private static String paletteKey(String model, A3Registry.SetAura aura) {
        // Without colors, the named palette is used as is and must exist.
        if (aura.colors() == null) {
            if (ReferenceAura.hasPalette(aura.palette())) return aura.palette();
            warnOnce(model + "|" + aura.palette(),
                    "aura del set " + model + ": no existe la paleta '" + aura.palette()
                            + "' en palettes.json");
            return null;
        }
        // colors: [contorno, linea, brillo, vao] sobre su paleta base
        String base = aura.palette() != null && ReferenceAura.hasPalette(aura.palette())
                ? aura.palette() : aura.base();
        // A missing base falls back to instinto_dominado, warned once per model and base.
        if (!ReferenceAura.hasPalette(base)) {
            warnOnce(model + "|" + base, "aura del set " + model + ": no existe la paleta base '"
                    + base + "'; se usa instinto_dominado");
            base = "instinto_dominado";
        }
        // The same base and colors give the same key, so the recolored palette is built once and
        // then reused from ReferenceAura.
        String key = "set:" + base + ":" + Integer.toHexString(Arrays.hashCode(aura.colors()));
        if (!ReferenceAura.hasPalette(key)) {
            JsonObject palette = ReferenceAura.palette(base);
            // With no base palette available, no aura is drawn.
            if (palette == null) return null;
            recolor(palette, aura.colors());
            ReferenceAura.putPalette(key, palette);
        }
        return key;
    }

    /**
     * El recolorado: pone los {@code colors} del set ([contorno, línea, brillo, vao]) en la
     * rampa y deriva el resto de los slots mezclándolos con blanco (o con negro para el vao).
     */
    static void recolor(JsonObject palette, int[] colors) {
        // colors needs at least four entries; fewer throws, which pick catches as no aura. Absent
        // slots and arrays with fewer than three numbers are skipped.
        JsonArray ramp = palette.has("rampa") && palette.get("rampa").isJsonArray()
                ? palette.getAsJsonArray("rampa") : null;
        if (ramp != null) {
            // Only the first four ramp entries are replaced.
            for (int i = 0; i < Math.min(4, ramp.size()); i++) setRgb(ramp.get(i), colors[i]);
        }
        setRgb(palette.get("vao"), mix(colors[3], 0x000000, 0.62f));
        setRgb(palette.get("brilho"), mix(colors[2], 0xffffff, 0.22f));
        // For example, 0xff0000 mixed 45% toward white keeps r at 255, while g and b become 255 *
        // 0.45 = 114.75, rounded to 115, giving 0xff7373.
        setRgb(palette.get("aro"), mix(colors[0], 0xffffff, 0.45f));
        setRgb(palette.get("contorno"), mix(colors[0], 0xffffff, 0.55f));
        setRgb(palette.get("linha"), mix(colors[1], 0xffffff, 0.40f));
        setRgb(palette.get("corCabelo"), mix(colors[1], 0xffffff, 0.30f));
        setRgb(palette.get("particula"), mix(colors[0], 0xffffff, 0.50f));
        setRgb(palette.get("faisca"), mix(colors[1], 0xffffff, 0.40f));
        palette.addProperty("tipo", "divina");
    }

    // ---------- helpers de color ----------

    private static void setRgb(@Nullable JsonElement element, int rgb) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < 3) return;
        JsonArray arr = element.getAsJsonArray();
        // Channels are stored as 0..1 floats rounded to three decimals, e.g. 0x80 gives 128/255 =
        // 0.50196, stored as 0.502. Entries past the third are kept.
        arr.set(0, new JsonPrimitive(round((rgb >> 16 & 0xff) / 255f)));
        arr.set(1, new JsonPrimitive(round((rgb >> 8 & 0xff) / 255f)));
        arr.set(2, new JsonPrimitive(round((rgb & 0xff) / 255f)));
    }

    private static float round(float value) {
        return Math.round(value * 1000f) / 1000f;
    }

    /**
     * amount 0 returns from and 1 returns to. The top byte of both inputs is dropped.
     */
    private static int mix(int from, int to, float amount) {
        int r = Math.round((from >> 16 & 0xff) + ((to >> 16 & 0xff) - (from >> 16 & 0xff)) * amount);
        int g = Math.round((from >> 8 & 0xff) + ((to >> 8 & 0xff) - (from >> 8 & 0xff)) * amount);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * amount);
        return (r << 16) | (g << 8) | b;
    }

    private static void warnOnce(String key, String message) {
        if (WARNED.add(key.toLowerCase(Locale.ROOT))) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] {}", message);
        }
    }
}
