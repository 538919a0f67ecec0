// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.training;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart of the rhythm training minigame: a song (key and sound event), its length and BPM, the
 * instrument notes and the optional vocal notes, and the SHA-1 of the audio it was made from.
 * The JSON form is {@code {"id","songKey","soundEvent","bpm","durationMs","audioSha1",
 * "notes":[[tMs,lane,lenMs,tier,sub],...],"vocal":[...]}}.
 */
public class RhythmChart {
    /** One note: when (ms), which of the 4 lanes, hold length (0 = tap), difficulty tier 0..3, sub-level 0..255. */
    public record Note(int timeMs, int lane, int lengthMs, int tier, int sub) {
    }

    public final String id;
    public final String songKey;
    public final String soundEvent;
    public final float bpm;
    public final int durationMs;
    public final List<Note> notes;
    public final List<Note> vocalNotes;
    public final String audioSha1;

    public RhythmChart(String id, String songKey, String soundEvent, float bpm, int durationMs,
                       List<Note> notes, List<Note> vocalNotes) {
        this(id, songKey, soundEvent, bpm, durationMs, notes, vocalNotes, "");
    }

    public RhythmChart(String id, String songKey, String soundEvent, float bpm, int durationMs,
                       List<Note> notes, List<Note> vocalNotes, String audioSha1) {
        this.id = id == null ? "" : id;
        this.songKey = songKey == null ? "" : songKey;
        this.soundEvent = soundEvent == null ? "" : soundEvent;
        this.bpm = bpm;
        this.durationMs = durationMs;
        this.notes = List.copyOf(notes == null ? List.of() : notes);
        this.vocalNotes = List.copyOf(vocalNotes == null ? List.of() : vocalNotes);
        this.audioSha1 = audioSha1 == null ? "" : audioSha1;
    }

    public boolean hasVocals() {
        return !vocalNotes.isEmpty();
    }

    /** True when the chart was made from audio with this SHA-1 (a chart without a hash matches any). */
    public boolean matchesAudio(String sha1) {
        return audioSha1.isEmpty() || audioSha1.equalsIgnoreCase(sha1 == null ? "" : sha1);
    }

    /** The compact form sent to players when a session starts. */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(id);
            out.writeUTF(songKey);
            out.writeUTF(soundEvent);
            out.writeFloat(bpm);
            out.writeInt(durationMs);
            out.writeUTF(audioSha1);
            writeNotes(out, notes);
            writeNotes(out, vocalNotes);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeNotes(DataOutputStream out, List<Note> list) throws IOException {
        out.writeInt(list.size());
        for (Note n : list) {
            out.writeInt(n.timeMs());
            out.writeByte(n.lane());
            out.writeShort(Math.min(0xFFFF, Math.max(0, n.lengthMs())));
            out.writeByte(n.tier());
            out.writeByte(n.sub());
        }
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("songKey", songKey);
        o.addProperty("soundEvent", soundEvent);
        o.addProperty("bpm", bpm);
        o.addProperty("durationMs", durationMs);
        o.addProperty("audioSha1", audioSha1);
        o.add("notes", toArray(notes));
        if (!vocalNotes.isEmpty()) o.add("vocal", toArray(vocalNotes));
        return o;
    }

    private static JsonArray toArray(List<Note> list) {
        JsonArray a = new JsonArray();
        for (Note n : list) {
            JsonArray e = new JsonArray();
            e.add(n.timeMs());
            e.add(n.lane());
            e.add(n.lengthMs());
            e.add(n.tier());
            e.add(n.sub());
            a.add(e);
        }
        return a;
    }

    /** Reads the JSON form; missing fields take empty values, malformed notes are skipped. */
    public static RhythmChart fromJson(String id, JsonObject o) {
        String songKey = string(o, "songKey");
        String sound = string(o, "soundEvent");
        float bpm = o.has("bpm") && o.get("bpm").isJsonPrimitive() ? o.get("bpm").getAsFloat() : 0F;
        int duration = o.has("durationMs") && o.get("durationMs").isJsonPrimitive() ? o.get("durationMs").getAsInt() : 0;
        return new RhythmChart(id, songKey, sound, bpm, duration, notes(o.get("notes")), notes(o.get("vocal")),
                string(o, "audioSha1"));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static List<Note> notes(JsonElement e) {
        List<Note> out = new ArrayList<>();
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement n : e.getAsJsonArray()) {
            if (!n.isJsonArray()) continue;
            JsonArray a = n.getAsJsonArray();
            if (a.size() < 2) continue;
            try {
                out.add(new Note(a.get(0).getAsInt(), a.get(1).getAsInt(),
                        a.size() > 2 ? a.get(2).getAsInt() : 0,
                        a.size() > 3 ? a.get(3).getAsInt() : 0,
                        a.size() > 4 ? a.get(4).getAsInt() : 0));
            } catch (RuntimeException ignored) {
                // not a number: skipped
            }
        }
        return out;
    }
}
