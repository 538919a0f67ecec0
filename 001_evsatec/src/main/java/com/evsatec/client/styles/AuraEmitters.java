package com.evsatec.client.styles;

import com.evsatec.styles.StyleDef;

/**
 * Emisores de estilo "siempre activo" (auras). El parseo de los emisores se
 * cachea por el JSON del estilo.
 */
public final class AuraEmitters {

    private AuraEmitters() {}

    /**
     * Keyed by the raw JSON string; cleared wholesale once it passes 64 entries, so it never holds
     * more than 65.
     */
    private static final java.util.Map<String, java.util.List<StyleDef.Ev>> CACHE = new java.util.HashMap<>();

    /** Pinta una vez por tick las partículas del aura {@code json}. prim/sec:
     *  colores efectivos; rate: tasa del aura (1 = base). */
    public static void tick(net.minecraft.client.multiplayer.ClientLevel level,
                            net.minecraft.world.entity.player.Player player, String json,
                            long ticks, int prim, int sec, float rate) {
        // Null or empty JSON paints nothing and is never cached.
        if (json == null || json.isEmpty()) return;
        var list = CACHE.get(json);
        if (list == null) {
            try {
                com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(json);
                list = StyleDef.parseEmitters(el.isJsonArray() ? el.getAsJsonArray()
                        : new com.google.gson.JsonArray(), null);
            } catch (RuntimeException e) {
                com.evsatec.EvsaTec.LOGGER.debug("[Auras] emisores mal escritos: {}", e.toString());
                // Bad JSON is cached as an empty list, so it is not reparsed on every tick.
                list = java.util.List.of();
            }
            if (CACHE.size() > 64) CACHE.clear();
            CACHE.put(json, list);
        }
        if (list.isEmpty()) return;
        // Keeps the low 30 bits, so the tick is a non-negative int and every modulo below stays
        // non-negative.
        int local = (int) (ticks & 0x3FFFFFFFL);
        boolean self = player == net.minecraft.client.Minecraft.m_91087_().f_91074_;
        float density = Emitters.density(player, self) * rate;
        Emitters.Colors cols = new Emitters.Colors(prim & 0xFFFFFF, sec & 0xFFFFFF, prim & 0xFFFFFF);
        // Position within the 40-tick cycle: local 50 gives 0.25.
        float progress = (local % 40) / 40f;
        for (StyleDef.Ev ev : list) {
            Emitters.emit(level, ev, player, player.f_20883_, local, progress,
                    cols, level.m_213780_(), density, true);
        }
    }
}
