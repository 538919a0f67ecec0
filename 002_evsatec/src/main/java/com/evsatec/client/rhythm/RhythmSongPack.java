/*
 * Serves an in-memory client resource pack for the rhythm minigame, whose content follows whatever
 * song list was last published. `publish` builds the list, the slot map and the stem map together
 * and swaps them in as one volatile `State`. Every lookup reads that state only when its stream is
 * opened. The `evsatec_songs` namespace serves a fixed `sounds.json` plus per-slot audio, falling
 * back to cached silence for empty slots. The `dragonminez` namespace serves charts built from the
 * published song on each read. `addTo` registers the pack and then hooks `ClientRhythm`.
 */
package com.evsatec.client.rhythm;

import com.evsatec.EvsaTec;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.event.AddPackFindersEvent;

import org.jetbrains.annotations.Nullable;

public final class RhythmSongPack implements PackResources {

    /** Id del repositorio. */
    public static final String PACK_ID = "evsatec_rhythm_songs";

    private static final String SILENCE = "/assets/evsatec/sounds/musica/silencio.ogg";

    /**
     * The same bytes are returned as `pack.mcmeta` and parsed for metadata sections, so both views
     * of the pack description always agree.
     */
    private static final byte[] PACK_META = ("{\"pack\":{\"pack_format\":"
            + 15
            + ",\"description\":\"DB Galaxy: canciones del servidor para el "
            + "minijuego de ritmo de DragonMineZ\"}}")
            .getBytes(StandardCharsets.UTF_8);

    /**
     * Built once when the class loads, so the declared sounds never change with publishing; only
     * what each slot path returns does.
     */
    private static final byte[] SOUNDS_JSON = RhythmPaths.soundsJson()
            .getBytes(StandardCharsets.UTF_8);

    /** Namespaces que sirve este repositorio. */
    private static final Set<String> NAMESPACES = Set.of("evsatec_songs", "dragonminez");

    /** Una cancion lista: su entrada del indice, el .ogg local y el mapa del admin si lo hay. */
    record Ready(RhythmIndex.Song song, Path audio, @Nullable Path adminChart) {
        String stem() {
            return song.stem();
        }

        @Nullable
        public Path adminChart() {
            return adminChart;
        }
    }

    /**
     * Todo lo que ve el minijuego, junto, para que se cambie de una sola vez.
     */
    private record State(List<Ready> list, Map<Integer, Path> slots, Map<String, Ready> byStem) {
        static final State EMPTY = new State(List.of(), Map.of(), Map.of());
    }

    /**
     * Written only as a whole object, so a reader holding one snapshot never mixes the list and
     * maps of two different publishes.
     */
    private static volatile State state = State.EMPTY;

    /**
     * Null until first needed; once loaded, even an empty array is kept, so the jar is not read
     * again.
     */
    @Nullable
    private static volatile byte[] silence;

    private final String id;

    private RhythmSongPack(String id) {
        this.id = id;
    }

    /** Alta del repositorio, fijo arriba del todo. */
    public static void addTo(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        // The factory may return null, and then the source adds nothing.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_(
                    PACK_ID,
                    Component.m_264568_("evsatec.rhythm.client.pack",
                            "DB Galaxy: canciones del servidor"),
                    true,
                    RhythmSongPack::new,
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            if (pack != null) {
                consumer.accept(pack);
            }
        });
        // `LinkageError` is caught too, so a failure in the hook still leaves the pack registered.
        try {
            ClientRhythm.hook();
        } catch (RuntimeException | LinkageError e) {
            EvsaTec.LOGGER.warn("[Ritmo] no se pudo enganchar la lista de canciones al arrancar: {}",
                    e.toString());
        }
    }

    /**
     * Publica la lista entera de una vez. Los repetidos (mismo slot o mismo stem)
     * quedan fuera.
     */
    static void publish(List<Ready> ready) {
        Map<Integer, Path> slots = new HashMap<>();
        Map<String, Ready> stems = new HashMap<>();
        List<Ready> list = new ArrayList<>();
        // First entry wins on either key: for A(slot 3, "x"), B(slot 3, "y"), C(slot 4, "x"), only
        // A stays. B fails on its slot and C on its stem, and since both checks run before any
        // put, a rejected entry leaves nothing in either map.
        for (Ready r : ready) {
            if (slots.containsKey(r.song().slot()) || stems.containsKey(r.stem())) {
                continue;
            }
            slots.put(r.song().slot(), r.audio());
            stems.put(r.stem(), r);
            list.add(r);
        }
        // Immutable copies are built before the single assignment, so no reader sees a half-filled
        // state.
        state = new State(List.copyOf(list), Map.copyOf(slots), Map.copyOf(stems));
    }

    /** Vuelve a no tener nada: silencios y lista vacia. */
    static void clear() {
        state = State.EMPTY;
    }

    static List<Ready> ready() {
        return state.list();
    }

    @Nullable
    static Ready find(String stem) {
        return state.byStem().get(stem);
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> m_8017_(final String... elements) {
        // `pack.mcmeta` is the only root file served; any other root path gets null.
        if (elements.length == 1 && "pack.mcmeta".equals(elements[0])) {
            return () -> new ByteArrayInputStream(PACK_META);
        }
        return null;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> m_214146_(final PackType type, final ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES) {
            return null;
        }
        String ns = location.m_135827_();
        String path = location.m_135815_();

        // Chart paths map to a stem. A path that is not a chart, or a stem with no published song,
        // yields null. The `Ready` is captured now, but its bytes are produced on every open.
        if ("dragonminez".equals(ns)) {
            String stem = RhythmPaths.chartStemOf(path);
            if (stem == null) {
                return null;
            }
            // El mapa se genera en cada lectura del recurso.
            Ready song = find(stem);
            if (song == null) {
                return null;
            }
            return () -> new ByteArrayInputStream(RhythmChartWorker.chartBytes(song));
        }

        if (!"evsatec_songs".equals(ns)) {
            return null;
        }
        if ("sounds.json".equals(path)) {
            return () -> new ByteArrayInputStream(SOUNDS_JSON);
        }
        // `slotOf` must return a positive slot for audio paths; zero or less means the path is not
        // served.
        int slot = RhythmPaths.slotOf(path);
        return slot > 0 ? slotSupplier(slot) : null;
    }

    @Override
    public void m_8031_(final PackType type, final String namespace,
                        final String path, final ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES || !"evsatec_songs".equals(namespace)) {
            return;
        }
        // Listing offers `sounds.json` and each of slots 1 to 100 whose full path lies under the
        // requested prefix.
        if (RhythmPaths.inside("sounds.json", path)) {
            output.accept(new ResourceLocation("evsatec_songs", "sounds.json"),
                    () -> new ByteArrayInputStream(SOUNDS_JSON));
        }
        for (int slot = 1; slot <= 100; slot++) {
            String full = RhythmPaths.soundPath(slot);
            if (RhythmPaths.inside(full, path)) {
                output.accept(new ResourceLocation("evsatec_songs", full), slotSupplier(slot));
            }
        }
    }

    /**
     * El slot se resuelve al leer el recurso, no al pedirlo: sin cancion publicada
     * sale el silencio.
     */
    private static IoSupplier<InputStream> slotSupplier(int slot) {
        return () -> openSlot(slot);
    }

    private static InputStream openSlot(int slot) throws IOException {
        // Looked up at open time: a published file is opened fresh each read, and its
        // `IOException` reaches the reader. A free slot gets the silence bytes.
        Path file = state.slots().get(slot);
        if (file != null) {
            return Files.newInputStream(file);
        }
        return new ByteArrayInputStream(silence());
    }

    /**
     * On first call, the silence file is read from the classpath. A missing file or a read error
     * leaves an empty array, which is cached and logged, so free slots then play nothing.
     */
    private static byte[] silence() {
        byte[] s = silence;
        if (s != null) {
            return s;
        }
        byte[] data = new byte[0];
        try (InputStream in = RhythmSongPack.class.getResourceAsStream(SILENCE)) {
            if (in != null) {
                data = in.readAllBytes();
            }
        } catch (IOException e) {
            EvsaTec.LOGGER.warn("[Ritmo] no se pudo leer {}: {}", SILENCE, e.toString());
        }
        if (data.length == 0) {
            EvsaTec.LOGGER.warn("[Ritmo] falta {} en el jar: los slots libres quedan vacios", SILENCE);
        }
        silence = data;
        return data;
    }

    @Override
    public Set<String> m_5698_(final PackType type) {
        // Namespaces are declared only for client resources, matching the other lookups that
        // ignore server data.
        return type == PackType.CLIENT_RESOURCES ? NAMESPACES : Set.of();
    }

    @Override
    @Nullable
    public <T> T m_5550_(final MetadataSectionSerializer<T> deserializer) {
        // `PACK_META` is reparsed on each call. An absent section, or one that is not an object,
        // gives null. Any runtime failure in parsing or in the deserializer also gives null
        // instead of propagating.
        try {
            JsonObject root = JsonParser.parseString(
                    new String(PACK_META, StandardCharsets.UTF_8)).getAsJsonObject();
            String section = deserializer.m_7991_();
            return root.has(section) && root.get(section).isJsonObject()
                    ? deserializer.m_6322_(root.getAsJsonObject(section)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String m_5542_() {
        return this.id;
    }

    @Override
    public boolean m_246538_() {
        return true;
    }

    /**
     * Nothing to release: no stream is held here, and each stream opened by a supplier belongs to
     * its caller.
     */
    @Override
    public void close() {}
}
