package com.evsatec.client.rhythm;

import com.evsatec.rhythm.RhythmSongs;

import org.jetbrains.annotations.Nullable;

/**
 * Las rutas del pack, en un solo lugar.
 *
 * Namespace dragonminez, audio en sounds/ con un sounds.json que los
 * registra con stream: true, charts en rhythm_charts/.
 */
final class RhythmPaths {
    static final String DMZ_NS = "dragonminez";
    static final String SOUNDS_JSON = "sounds.json";
    static final String SOUNDS_DIR = "sounds/";
    static final String CHARTS_DIR = "rhythm_charts/";
    /**
     * Stems returned by chartStemOf keep this prefix.
     */
    static final String CHART_PREFIX = CHARTS_DIR + "song_evsatec_";

    private static final String SLOT_PREFIX = SOUNDS_DIR + "slot_";
    private static final String OGG = ".ogg";
    private static final String JSON = ".json";

    private RhythmPaths() {
    }

    /** sounds/<nombre del slot>.ogg — el archivo donde vive el slot. */
    static String soundPath(int slot) {
        return SOUNDS_DIR + RhythmSongs.slotName(slot) + OGG;
    }

    /** El slot al que pertenece una ruta, o 0 si no es un slot del pack. */
    static int slotOf(String path) {
        if (!path.startsWith(SLOT_PREFIX) || !path.endsWith(OGG)) return 0;

        int a = SLOT_PREFIX.length();
        int b = path.length() - OGG.length();
        // hasta 4 digitos: evita el desbordamiento con numeros largos
        if (b <= a || b - a > 4) return 0;

        // The digits only give a candidate. The equals check below rejects any spelling other than
        // soundPath's own.
        int slot = 0;
        for (int i = a; i < b; i++) {
            char c = path.charAt(i);
            if (c < '0' || c > '9') return 0;
            slot = slot * 10 + (c - '0');
        }

        // Solo vale la ruta canonica del slot.
        return slot >= 1 && slot <= 100 && path.equals(soundPath(slot)) ? slot : 0;
    }

    /** El stem del chart (rhythm_charts/<stem>.json), o null si no es un chart del pack. */
    @Nullable
    static String chartStemOf(String path) {
        if (!path.startsWith(CHART_PREFIX) || !path.endsWith(JSON)) return null;
        // Cut from CHARTS_DIR, so "rhythm_charts/song_evsatec_x.json" gives "song_evsatec_x".
        String stem = path.substring(CHARTS_DIR.length(), path.length() - JSON.length());
        // algo en un subdirectorio no es nuestro
        return stem.indexOf('/') < 0 ? stem : null;
    }

    /** Si full esta dentro de dir o es dir; un dir vacio abarca todo. */
    static boolean inside(String full, String dir) {
        if (dir.isEmpty() || full.equals(dir)) return true;
        // The added slash keeps "sounds" from matching "sounds2/a.ogg".
        return full.startsWith(dir.endsWith("/") ? dir : dir + "/");
    }

    /**
     * Registra los 100 slots, cada uno apuntando a su propio ogg con
     * stream: true.
     */
    static String soundsJson() {
        StringBuilder sb = new StringBuilder(7202);
        sb.append('{');
        for (int slot = 1; slot <= 100; slot++) {
            String name = RhythmSongs.slotName(slot);
            if (slot > 1) sb.append(',');
            // Each entry reads
            // {"<name>":{"sounds":[{"name":"evsatec_songs:<name>","stream":true}]}}. stream makes
            // the game play the file from disk instead of loading it whole.
            sb.append('"').append(name).append("\":{\"sounds\":[{\"name\":\"")
                    .append("evsatec_songs").append(':').append(name)
                    .append("\",\"stream\":true}]}");
        }
        return sb.append('}').toString();
    }
}
