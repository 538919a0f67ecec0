package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.List;

/**
 * La identidad visual de un patrullero: piel, pelo, peinado, ojos y aura.
 *
 * <p>Piel, pelo y aura salen de la variante; peinado y ojos del seed.
 */
record WorkerLook(String skin, String hair, int hairId, String eyes, String aura) {
    private static final String[] SKIN = {
        "#F3C39F",  // 0  claro
        "#E8B48A",  // 1
        "#8B5A3C",  // 2  oscuro
        "#F6C8B0",  // 3
        "#74A845",  // 4  verde
        "#D69D6C"   // 5
    };

    private static final String[] HAIR = {
        "#2B3253",
        "#F2CF63",
        "#2F2927",
        "#F285C3",
        "#5E8F34",
        "#B83A3A"
    };

    /** El aura, un color por variante. */
    private static final String[] AURA = {
        "#FF8A1E",  // naranja
        "#37C8FF",  // cyan
        "#FF3B3B",  // rojo
        "#FF4FC8",  // rosa
        "#FFC21E",  // dorado
        "#7CFF3A"   // verde lima
    };

    /** Ojos: marrón, azul, verde, ámbar, gris, violeta y casi negro. */
    private static final String[] EYES = {
        "#3B2A20",
        "#2E6FD8",
        "#2E9A4A",
        "#B07A1E",
        "#5A6475",
        "#7A4FD0",
        "#1F1F2A"
    };

    /** Los ids de peinado de DMZ entre los que se elige. */
    private static final int[] STYLES = {
        3, 4, 7, 12, 13, 14, 15, 16, 17, 25,
        1, 2, 6, 10, 11
    };

    private static final int BALD = 5;

    private static List<Integer> available;

    /** Lo que le toca a la variante con el seed dado. */
    static WorkerLook of(int variant, int seed) {
        // floorMod keeps negative variants in range; for example, -1 gives 5. SKIN, HAIR and AURA
        // are all indexed by v and must keep the same length.
        int v = Math.floorMod(variant, SKIN.length);
        int h = mix(seed);
        // El verde sale calvo.
        int hairId = v == 4 ? BALD : pick(STYLES, h >>> 3);
        String eyes = EYES[Math.floorMod(h >>> 16, EYES.length)];
        return new WorkerLook(SKIN[v], HAIR[v], hairId, eyes, AURA[v]);
    }

    /** Mezcla los bits del seed para repartir bien las elecciones. */
    private static int mix(int x) {
        x ^= x >>> 16;
        // The int multiplications wrap on overflow, which the mix relies on. Each shift-xor folds
        // high bits into low ones.
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        return x ^ (x >>> 16);
    }

    private static int pick(int[] list, int h) {
        // Se elige solo entre los peinados que DMZ tiene; si no hay ninguno, la lista entera.
        List<Integer> ok = new ArrayList<>();
        List<Integer> av = available();

        for (int id : list) {
            if (av == null || av.contains(id)) {
                ok.add(id);
            }
        }

        if (ok.isEmpty()) {
            for (int id : list) ok.add(id);
        }

        // The index is taken over the filtered list, so the same seed can get a different style if
        // DMZ's list changes.
        return ok.get(Math.floorMod(h, ok.size()));
    }

    /** Los ids de peinado que DMZ tiene; {@code null} si no se pudo leer o no hay ninguno. */
    private static synchronized List<Integer> available() {
        // The list is read once and kept. An empty list marks a failed or empty read and is never
        // retried.
        if (available != null) {
            return available.isEmpty() ? null : available;
        }

        available = new ArrayList<>();

        try {
            // Loaded by name so the DMZ catalog is optional. Entries that are not Integer are
            // dropped.
            Object ids = Class.forName("com.dragonminez.common.hair.HairPresets").getMethod("ids").invoke(null);

            if (ids instanceof List<?> l) {
                for (Object o : l) {
                    if (o instanceof Integer i) {
                        available.add(i);
                    }
                }
            }
        }
        // Sin el catálogo de DMZ se usa la lista propia.
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Patrulleros: no se pudo leer la lista de peinados de DMZ: {}", e.toString());
        }

        return available.isEmpty() ? null : available;
    }
}
