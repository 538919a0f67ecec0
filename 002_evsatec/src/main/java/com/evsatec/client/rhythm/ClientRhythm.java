package com.evsatec.client.rhythm;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ServerSound;
import com.evsatec.client.title.MenuMusic;
import com.evsatec.rhythm.RhythmPlayS2C;
import com.evsatec.rhythm.RhythmSongs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Minijuego de ritmo, lado cliente.
 *
 * <ul>
 *   <li><b>Catalogo:</b> escucha el indice que manda el servidor
 *       ({@link ClientAssets}) y le da a {@code RhythmSongs} la lista para
 *       mostrar en el selector.</li>
 *   <li><b>Pre-bake:</b> prepara los mapas de las canciones listas y barre los
 *       huerfanos.</li>
 *   <li><b>Reproduccion:</b> arranca y para las canciones que pide el servidor y
 *       calla la musica ajena mientras suenan.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ClientRhythm {

    private static final String RHYTHM_SCREEN =
            "com.dragonminez.client.gui.character.minigames.RythmGameScreen";

    /** Techo del retraso de arranque (60 s). */
    private static final int MAX_DELAY_TICKS = 20 * 60;

    /** Margen tras el final de la cancion antes de cortarla. */
    private static final int END_MARGIN_TICKS = 30 * 20;

    /** Duracion asumida si el indice no la trae. */
    private static final int UNKNOWN_LENGTH_MS = 20 * 60 * 1000;

    private static boolean hooked;

    private static boolean warnedList;

    // --- catalogo ---
    private static Map<String, RhythmIndex.Song> byId = Map.of();
    /** La lista ya puesta en RhythmSongs, para no reponerla si no cambia. */
    private static List<RhythmSongs.Entry> shown = List.of();
    /** Hay canciones con mapa que aun se esta bajando. */
    private static boolean waitingCharts;
    private static int waitTicks;
    /** Ultima transferencia cuyos mapas huerfanos ya se barrieron. */
    private static int cleanedTransfer = -1;

    // --- arranque pendiente y seguimiento de la reproduccion ---
    private record Pending(RhythmIndex.Song song, Path file, float volume, boolean announce) {}
    @Nullable private static Pending pending;
    private static int pendingTicks;

    @Nullable private static ServerSound playing;
    private static int playedTicks;
    private static int maxTicks;

    /** Musica que suena con la pantalla del minijuego abierta; mientras viva,
     *  no se pre-bakean mapas. */
    @Nullable private static SoundInstance runMusic;

    private ClientRhythm() {}

    // -- Indice compartido --------------------------------------------------

    /** Engancha la escucha de {@link ClientAssets} una sola vez y reconstruye
     *  el catalogo. */
    static void hook() {
        // hooked is never reset, not even on logout, so the listener is added only once per client
        // run.
        if (hooked) return;
        ClientAssets.addListener(ClientRhythm::rebuild);
        hooked = true;
        rebuild();
    }

    private static void rebuild() {
        List<RhythmIndex.Song> all = RhythmIndex.parse(ClientAssets.index());
        Map<String, RhythmIndex.Song> ids = new HashMap<>();
        List<RhythmSongPack.Ready> ready = new ArrayList<>();
        List<RhythmSongs.Entry> entries = new ArrayList<>();
        boolean downloading = ClientAssets.downloading();
        boolean waiting = false;

        for (RhythmIndex.Song s : all) {
            ids.put(s.id(), s);
            Path audio = ClientAssets.file(s.audio());
            // The song stays in byId even without audio, so onPlay can still find it and announce
            // that it is downloading.
            if (audio == null) continue; // audio no listo: no se muestra
            Path chart = null;
            if (s.chart() != null) {
                chart = ClientAssets.file(s.chart());
                // With no download running, a missing chart does not hold the song back: it is
                // listed with a null chart.
                if (chart == null && downloading) {
                    // El mapa puede estar a mitad de bajarse: reintentar al acabar
                    // la descarga.
                    waiting = true;
                    continue;
                }
            }
            ready.add(new RhythmSongPack.Ready(s, audio, chart));
            entries.add(s.entry());
        }

        byId = Map.copyOf(ids);
        waitingCharts = waiting;
        // Las canciones listas se publican siempre; la lista del selector solo si cambia.
        RhythmSongPack.publish(ready);
        // Lists are compared by content; an equal rebuild does not touch RhythmSongs.
        if (!entries.equals(shown)) {
            shown = List.copyOf(entries);
            setClient(shown);
        }

        // Limpieza de mapas huerfanos una vez por transferencia.
        int transfer = ClientAssets.transfer();
        // A negative transfer skips the sweep, and each transfer number is swept at most once.
        if (transfer >= 0 && transfer != cleanedTransfer) {
            cleanedTransfer = transfer;
            Set<String> stems = new HashSet<>();
            // Stems come from every indexed song, including ones not ready yet, so their charts
            // are not swept as orphans.
            for (RhythmIndex.Song s : all) stems.add(s.stem());
            RhythmChartWorker.cleanup(stems);
        }
    }

    private static void setClient(List<RhythmSongs.Entry> list) {
        try {
            RhythmSongs.setClient(list);
        } catch (RuntimeException | LinkageError e) {
            // DMZ no esta o no expone ese API: se pierde el selector, no el resto.
            if (!warnedList) {
                warnedList = true;
                EvsaTec.LOGGER.warn("[Ritmo] no se pudo poner la lista de canciones del servidor en DMZ: {}", e.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Engancha el catalogo al entrar en un mundo.
        hook();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pending = null;
        stopPlaying();
        runMusic = null;
        byId = Map.of();
        waitingCharts = false;
        // Reset to -1 so the first transfer after the next login sweeps again.
        cleanedTransfer = -1;
        shown = List.of();
        setClient(shown);
        RhythmSongPack.clear();
        RhythmChartWorker.reset();
    }

    // -- S2C: arrancar o parar la cancion pedida ----------------------------

    /** Accion 1 para la cancion; accion 0 la arranca, con retraso opcional. */
    public static void onPlay(RhythmPlayS2C msg) {
        // Hooking here fills byId even if this packet arrives before LoggingIn.
        hook();
        if (msg.action == 1) {
            pending = null;
            stopPlaying();
            return;
        }
        // Action values other than 0 and 1 are ignored.
        if (msg.action != 0) return;

        RhythmIndex.Song song = byId.get(msg.id);
        if (song == null) return; // id desconocida
        Path file = ClientAssets.file(song.audio());
        if (file == null) {
            if (msg.announce) {
                overlay(Component.m_264642_("evsatec.rhythm.client.downloading",
                        "\u266a \"%s\" todavía se está bajando", song.title()));
            }
            return;
        }
        // NaN means full volume; anything else is clamped to 0..1.
        float volume = Float.isNaN(msg.volume) ? 1f : Math.max(0f, Math.min(1f, msg.volume));
        pending = new Pending(song, file, volume, msg.announce);
        // The delay is clamped to 0..1200 ticks, and a negative delay starts at once.
        pendingTicks = Math.max(0, Math.min(MAX_DELAY_TICKS, msg.delayTicks));
        if (pendingTicks == 0) startPending();
    }

    /** Arranca de verdad: cada arranque nuevo reemplaza al anterior. */
    private static void startPending() {
        Pending p = pending;
        // The request is cleared before the checks, so a start refused for lack of a world, an
        // open minigame screen or a missing file is dropped, not retried.
        pending = null;
        if (p == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return; // sin mundo
        if (isRhythmScreen(mc.f_91080_)) return; // no tapar la musica del minijuego
        if (!Files.isRegularFile(p.file())) return;

        // Any song already playing is stopped, so at most one ServerSound is tracked.
        stopPlaying();
        ServerSound sound = new ServerSound(p.file(), p.volume(), 1f, SoundSource.RECORDS);
        playing = sound;
        playedTicks = 0;
        int lengthMs = p.song().durationMs() > 0 ? p.song().durationMs() : UNKNOWN_LENGTH_MS;
        // Ceiling in ticks is the length at 50 ms per tick plus a 600-tick margin. A 180000 ms
        // song gives 3600 + 600 = 4200 ticks, and an unknown length gives 24000 + 600 = 24600.
        maxTicks = lengthMs / 50 + END_MARGIN_TICKS;

        // Calla la musica del juego y la del menu antes de sonar.
        mc.m_91397_().m_120186_();
        MenuMusic.stop(800L);
        mc.m_91106_().m_120367_(sound);
        if (p.announce()) overlay(nowPlaying(p.song()));
    }

    private static void stopPlaying() {
        ServerSound s = playing;
        playing = null;
        if (s != null) Minecraft.m_91087_().m_91106_().m_120399_(s);
    }

    private static Component nowPlaying(RhythmIndex.Song s) {
        if (s.artist().isBlank()) {
            return Component.m_264642_("evsatec.rhythm.client.now_playing_title",
                    "♪ Ahora suena: %s", s.title());
        }
        return Component.m_264642_("evsatec.rhythm.client.now_playing",
                "♪ Ahora suena: %s — %s", s.title(), s.artist());
    }

    /** Mensaje sobre la barra rapida. */
    private static void overlay(Component text) {
        Minecraft.m_91087_().f_91065_.m_93063_(text, false);
    }

    // -- Modo competicion ---------------------------------------------------

    /** Por nombre, no por clase: DMZ es opcional. */
    private static boolean isRhythmScreen(@Nullable Screen screen) {
        // A null screen never matches.
        return screen != null && RHYTHM_SCREEN.equals(screen.getClass().getName());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // Retraso de arranque cumplido.
        if (pending != null && --pendingTicks <= 0) startPending();

        // Techo de seguridad: si el final jamas llega o la instancia murio sola.
        ServerSound song = playing;
        if (song != null) {
            // The counter only advances while the game is not paused, so a pause does not use up
            // the ceiling.
            if (!mc.m_91104_()) playedTicks++;
            if (playedTicks > maxTicks) {
                stopPlaying();
            } else if (!mc.m_91106_().m_120403_(song)) {
                // La instancia dejo de sonar.
                playing = null;
            }
        }

        // Se olvida la musica del minijuego si la pantalla se cerro o dejo de sonar.
        boolean rhythmOpen = isRhythmScreen(mc.f_91080_);
        SoundInstance run = runMusic;
        // Dropping runMusic once the screen closes or it goes silent lets prefetch resume.
        if (run != null && (!rhythmOpen || !mc.m_91106_().m_120403_(run))) runMusic = null;

        // Pre-bakeo solo con la pantalla abierta y sin su musica sonando.
        RhythmChartWorker.allowPrefetch(rhythmOpen && runMusic == null);

        // Cada segundo, reintentar las canciones con mapa pendiente en cuanto
        // acabe la descarga.
        if (waitingCharts && ++waitTicks >= 20) {
            waitTicks = 0;
            if (!ClientAssets.downloading()) rebuild();
        }
    }

    /**
     * Lowest priority runs after the other handlers, so the screen checked is the one that will
     * open.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!isRhythmScreen(event.getNewScreen())) return;
        // Al abrir el minijuego: anular el arranque pendiente, parar la cancion
        // y pre-bakear los mapas listos.
        pending = null;
        stopPlaying();
        RhythmChartWorker.prefetch(RhythmSongPack.ready());
    }

    /**
     * Mientras suena una cancion propia, anula cualquier musica entrante del
     * canal MUSIC; con la pantalla del minijuego abierta, anota la musica del
     * canal RECORDS para vigilarla.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (s == null) return;
        ServerSound mine = playing;
        // The own song passes untouched and is never recorded as runMusic.
        if (s == mine) return;

        // Con musica propia sonando, se calla cualquier musica entrante.
        if (mine != null && s.m_8070_() == SoundSource.MUSIC) {
            // A null sound cancels the incoming music.
            event.setSound(null);
            return;
        }

        // Musica del minijuego con su pantalla abierta: anotar la instancia.
        if (s.m_8070_() == SoundSource.RECORDS && isRhythmScreen(Minecraft.m_91087_().f_91080_)) {
            runMusic = s;
        }
    }
}
