/*
 * Reads the "rhythm" section of an index JSON into an unmodifiable list of Song records. Each
 * entry is checked on its own, and entries that fail are skipped without stopping the rest. Song
 * holds one song's data and derives its chart stem, sound id and RhythmSongs.Entry from its key
 * and slot. Absent or non-primitive fields read as an empty string or zero.
 */
package com.evsatec.client.rhythm;

import com.evsatec.rhythm.RhythmSongs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class RhythmIndex {
    record Song(String id, String key, int slot, String title, String artist, int durationMs,
                String audio, String audioSha, @Nullable String chart, int offsetMs, float bpm) {

        String stem() {
            return RhythmSongs.chartStem(key);
        }

        String soundId() {
            return RhythmSongs.soundId(slot);
        }

        RhythmSongs.Entry entry() {
            return new RhythmSongs.Entry(key, id, slot, title, artist, durationMs);
        }

        @Nullable
        public String chart() {
            return chart;
        }
    }

    private static final int MAX_KEY = 83;

    private RhythmIndex() {
    }

    /**
     * Returns an empty list when the index is null, has no "rhythm" object, or "songs" is not an
     * array.
     */
    static List<Song> parse(@Nullable JsonObject index) {
        JsonObject section = object(index, "rhythm");
        if (section == null || !section.has("songs") || !section.get("songs").isJsonArray())
            return List.of();

        List<Song> out = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        Set<String> ids = new HashSet<>();
        Set<Integer> slots = new HashSet<>();

        for (JsonElement el : section.getAsJsonArray("songs")) {
            if (!el.isJsonObject()) continue;
            // Una cancion mal puesta se salta y el resto del indice se lee.
            // Lo mismo las claves, ids o slots repetidos.
            try {
                // A primitive that cannot be read as the expected type throws here, and the catch
                // below drops only that song.
                Song s = song(el.getAsJsonObject());
                // Repeats are checked only against songs already accepted, so the first valid
                // entry wins, and a rejected entry reserves nothing.
                if (s == null || keys.contains(s.key()) || ids.contains(s.id())
                        || slots.contains(s.slot()))
                    continue;

                keys.add(s.key());
                ids.add(s.id());
                slots.add(s.slot());
                out.add(s);
            } catch (RuntimeException ignored) {
            }
        }

        return List.copyOf(out);
    }

    private static @Nullable Song song(JsonObject o) {
        String key = string(o, "key");
        // The chart stem must equal the key with ':' replaced by '_'. For example, key "a:b" must
        // give stem "a_b".
        if (!RhythmSongs.isOurKey(key) || key.length() > MAX_KEY
                || !RhythmSongs.chartStem(key).equals(key.replace(':', '_')))
            return null;

        String id = string(o, "id");
        int slot = integer(o, "slot");
        String audio = string(o, "audio");
        // Slots outside 1 to 100 are rejected.
        if (id.isEmpty() || audio.isEmpty()
                || slot < 1 || slot > 100)
            return null;

        String title = string(o, "title").trim();
        String artist = string(o, "artist").trim();
        String chart = string(o, "chart");

        float bpm = o.has("bpm") && o.get("bpm").isJsonPrimitive() ? o.get("bpm").getAsFloat() : 0f;
        // The negated test also catches NaN. So a bpm of -5, NaN or infinity becomes 0.
        if (!(bpm > 0f) || Float.isInfinite(bpm)) bpm = 0f;

        // Title falls back to id, and a negative durationMs becomes 0. audioSha is lowercased, and
        // an empty chart becomes null.
        return new Song(
                id,
                key,
                slot,
                title.isEmpty() ? id : title,
                artist,
                Math.max(0, integer(o, "durationMs")),
                audio,
                string(o, "audioSha").toLowerCase(Locale.ROOT),
                chart.isEmpty() ? null : chart,
                integer(o, "offsetMs"),
                bpm);
    }

    private static @Nullable JsonObject object(@Nullable JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name) : null;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
    }

    private static int integer(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsInt() : 0;
    }
}
