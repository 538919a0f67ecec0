package com.evsatec.rhythm;

import com.evsatec.EvsaTec;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Canciones del servidor para el minijuego de ritmo de DragonMineZ.
 *
 * <p>Cada cancion tiene una clave propia ({@code song_evsatec_<nombre>}), un slot de sonido
 * 1..{@value #SLOTS} ({@code evsatec_songs:slot_<n>}, servido por el pack de canciones del cliente)
 * y su mapa en {@code dragonminez:rhythm_charts/<stem>.json}, donde el stem es la clave con ':'
 * cambiado por '_'. La lista que ve el selector del cliente se pone con {@link #setClient}.
 */
public final class RhythmSongs {

    /** Slots of the song pack; RhythmPaths registers exactly these. */
    public static final int SLOTS = 100;

    private static final String KEY_PREFIX = "song_evsatec";
    private static final String SOUND_NAMESPACE = "evsatec_songs";
    /** What follows the prefix and its separator: resource-path characters only, since the stem names a file. */
    private static final Pattern KEY_REST = Pattern.compile("[a-z0-9_.\\-]+");

    /** The DMZ minigame types the songs are made for, looked up by name (DMZ is optional). */
    private static final String[] DMZ_TYPES = {
            "com.dragonminez.common.training.RhythmChart",
            "com.dragonminez.common.training.RhythmAutoCharter"};

    /** One song as the selector lists it. */
    public record Entry(String key, String id, int slot, String title, String artist, int durationMs) {}

    private static volatile boolean installed;
    private static volatile String problem = "";
    private static volatile List<Entry> client = List.of();

    private RhythmSongs() {}

    /**
     * Makes the server's songs available to the DMZ rhythm minigame: checks that the minigame's
     * chart types are there. Returns false, with the reason in {@link #lastProblem()}, when they are
     * not; the songs then stay out of the minigame and nothing else changes.
     */
    public static boolean install() {
        if (installed) return true;
        for (String type : DMZ_TYPES) {
            try {
                Class.forName(type, false, RhythmSongs.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                problem = "DragonMineZ no trae el minijuego de ritmo (falta " + type + ")";
                return false;
            }
        }
        problem = "";
        installed = true;
        return true;
    }

    /** Why the last {@link #install()} failed, or "" when it did not. */
    public static String lastProblem() {
        return problem;
    }

    /**
     * The songs the selector shows on this client, replaced whole. Ignored until {@link #install()}
     * has succeeded; an empty list clears the selector's server songs.
     */
    public static void setClient(List<Entry> list) {
        if (!installed) return;
        List<Entry> copy = list == null ? List.of() : List.copyOf(list);
        if (copy.equals(client)) return;
        client = copy;
        EvsaTec.LOGGER.debug("[Ritmo] {} canciones del servidor en el selector", copy.size());
    }

    /** The file stem of a song's chart: the key with ':' replaced by '_'. */
    public static String chartStem(String key) {
        return key.replace(':', '_');
    }

    /** The sound event that plays a slot, e.g. "evsatec_songs:slot_7". */
    public static String soundId(int slot) {
        return SOUND_NAMESPACE + ":" + slotName(slot);
    }

    /**
     * True for the keys of this mod's songs: "song_evsatec", then '_' or ':', then resource-path
     * characters, so that the chart stem starts with "song_evsatec_" and is a valid file name.
     */
    public static boolean isOurKey(String key) {
        if (key == null || key.length() <= KEY_PREFIX.length() + 1 || !key.startsWith(KEY_PREFIX)) return false;
        char sep = key.charAt(KEY_PREFIX.length());
        return (sep == '_' || sep == ':') && KEY_REST.matcher(key.substring(KEY_PREFIX.length() + 1)).matches();
    }

    /** The sound name of a slot inside the song pack: "slot_" + n. */
    public static String slotName(int slot) {
        return "slot_" + slot;
    }
}
