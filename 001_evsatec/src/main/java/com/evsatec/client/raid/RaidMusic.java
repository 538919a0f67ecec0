package com.evsatec.client.raid;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientMusic;
import com.evsatec.client.assetsync.ServerAudioStream;
import com.evsatec.net.BuuRaidHudS2C;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Música de la raid. El servidor manda el {@code musicSpec} en el HUD y el cliente lo traduce a uno
 * de los cues del mod ({@code intro, fight1, fight2, wrath_in, wrath, blue, legend, prelude,
 * gogeta_in, gogeta, gogeta2, finale, god}), a {@code silence} o a un tema streameado
 * ({@code ~id}). Las cues con {@code next} encadenan al siguiente al vencer su duración.
 *
 * <p>Si el HUD deja de llegar o se sale del mundo, la música se corta.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RaidMusic {

    /** Cue de fase: evento de sonido + loop + duración + encadenado opcional. */
    private record Cue(String event, boolean loop, long lengthMs, @Nullable String next) {}

    // Duraciones de cada pieza en ms; wrath_in/gogeta_in/prelude preceden a la pieza principal.
    private static final Map<String, Cue> CUES = new HashMap<>();
    static {
        // Each length must match its audio: onRenderTick starts the next cue when the length runs
        // out, so a wrong value on a chaining cue cuts the piece early or leaves a gap. Both
        // "wrath_in" and "prelude" lead into "wrath".
        cue("intro",     false, 43_178, "fight1");
        cue("fight1",    true,  83_556, null);
        cue("fight2",    true,  83_556, null);
        cue("wrath_in",  false, 30_105, "wrath");
        cue("wrath",     true,  65_754, null);
        cue("blue",      true,  52_603, null);
        cue("legend",    true,  39_450, null);
        cue("prelude",   false, 62_000, "wrath");
        cue("gogeta_in", false, 48_924, "gogeta");
        cue("gogeta",    true,  43_857, null);
        cue("gogeta2",   true,  32_915, null);
        cue("finale",    false, 96_188, null);
        // "god": evento propio, sin duración fija.
        CUES.put("god",    new Cue("reference.tf_f_divina_deus",  false, 0, null));
    }
    /**
     * The sound event id is "raid.broly.m." plus the cue name, so a key here must match a
     * registered sound of that name.
     */
    private static void cue(String name, boolean loop, long ms, @Nullable String next) {
        CUES.put(name, new Cue("raid.broly.m." + name, loop, ms, next));
    }

    /** Último musicSpec aplicado (distinto seq re-dispara el mismo cue). */
    private static String lastSpec = "";
    /**
     * Together with an empty lastSpec, this marks "nothing applied yet". stopAll and logout
     * restore both, so the same spec plays again later.
     */
    private static int lastSeq = Integer.MIN_VALUE;
    /** Última vez que llegó el HUD (para el watchdog de corte). */
    private static long lastHudMs;

    /** Track en curso (reproducido vía el SoundManager vanilla); como mucho uno a la vez. */
    @Nullable private static Track current;
    private static String currentName = "";
    /** Track amortiguándose (el sonido vanilla no baja volumen por sí solo). */
    @Nullable private static Track fading;
    /** Tiempo acumulado con el juego en pausa; se descuenta de {@link #clock()}. */
    private static long pausedTotal;
    private static long lastTickMs;

    private RaidMusic() {}

    /** Se llama con cada paquete de HUD de la raid. */
    public static void onHud(BuuRaidHudS2C msg) {
        // Stamped before any early return, so packets with no boss or an empty spec still keep the
        // watchdog from cutting.
        lastHudMs = System.currentTimeMillis();
        boolean active = msg.boss == 1 || msg.boss == 2;
        if (!active) {
            // Sin boss de la familia Broly: no debe sonar — corte suave (1.5s).
            if (current != null) stopAll(1500);
            return;
        }
        String spec = msg.music == null ? "" : msg.music;
        if (spec.isEmpty()) return;                                 // el servidor aún no mandó tema
        // Re-dispara si cambió el tema o llegó un musicSeq nuevo aun con el mismo nombre.
        if (spec.equals(lastSpec) && msg.musicSeq == lastSeq) return;
        lastSpec = spec;
        lastSeq = msg.musicSeq;
        // "<cue>@<fadeMs>"; sin sufijo = fade por defecto de 1000 ms.
        int at = spec.indexOf('@');
        String name = at < 0 ? spec : spec.substring(0, at);
        long fade = 1000;
        if (at >= 0) {
            // "fight2@3000" gives a 3000 ms fade and "fight2@-5" clamps to 0, a hard cut.
            try { fade = Math.max(0, Long.parseLong(spec.substring(at + 1).trim())); }
            catch (NumberFormatException ignored) {}                // sufijo roto → fade por defecto
        }
        play(name, fade);
    }

    /** Arranca el cue pedido (si ya estaba sonando, no lo republica). */
    private static void play(String name, long fadeMs) {
        if ("silence".equals(name)) { stopAll(fadeMs); return; }
        if (name.startsWith("~")) { playServer(name, fadeMs); return; }  // tema streameado
        Cue cue = CUES.get(name);
        if (cue == null) return;                                    // cue desconocido → no suena
        // No republica si es el cue que ya suena o el que encadenó al actual.
        if (current != null && isActive(current)
                && (name.equals(currentName) || currentName.equals(cue.next()))) return;
        start(name, cue, fadeMs);
    }

    private static void start(String name, Cue cue, long fadeMs) {
        ResourceLocation id = EvsaTec.id(cue.event());
        SoundEvent event = SoundEvent.m_262824_(id);
        Track t = new Track(event, cue.loop());
        // El salto al siguiente lo hace onRenderTick al vencer lengthMs.
        t.next = cue.next();
        t.lengthMs = cue.lengthMs();
        begin(name, t, fadeMs);
    }

    /** Promueve {@code t} a track vigente (fade-out del anterior) arrancándolo en el SoundManager. */
    private static void begin(String name, Track t, long fadeMs) {
        Minecraft mc = Minecraft.m_91087_();
        if (current != null) {
            // Only one track fades at a time. An older fading track is stopped at once, without
            // finishing its fade.
            if (fading != null) fading.kill();                      // el nuevo manda, limpio
            fading = current;
            fading.fadeOut(fadeMs);
        }
        // Stamped on clock(), not wall time, so time spent paused does not count toward lengthMs.
        t.startedAt = clock();
        current = t;
        currentName = name;
        // Corta la música vanilla para que nada pise a la de la raid.
        mc.m_91397_().m_120186_();
        mc.m_91106_().m_120367_(t);
    }

    // ==== streaming server-audio ======================================================

    /** Reproduce un tema streameado spec "~id+ms|fallback". Usa el fallback si el tema no está listo. */
    private static void playServer(String name, long fadeMs) {
        String body = name.substring(1);                            // quita el '~'
        String fallback = "";
        int bar = body.indexOf('|');
        // The '|' is split off first, so the fallback may contain '+'. Example:
        // "~abc+90000|fight1" gives id "abc", startSec 90.0 and fallback "fight1".
        if (bar >= 0) { fallback = body.substring(bar + 1).trim(); body = body.substring(0, bar); }
        String id = body;                                           // sin '+' = empezar desde cero
        double startSec = 0;
        int plus = body.indexOf('+');
        if (plus >= 0) {                                            // "<id>+<ms>" = saltar a ese punto
            id = body.substring(0, plus);
            try { startSec = Math.max(0, Long.parseLong(body.substring(plus + 1).trim())) / 1000.0; }
            catch (NumberFormatException ignored) {}
        }
        ClientMusic.Info info = ClientMusic.ready(id.trim());
        Path file = info == null ? null : ClientMusic.file(info);
        if (info == null || file == null) {
            // No está en cache → el fallback embebido (nunca otro tema streameado).
            if (!fallback.isEmpty() && !fallback.startsWith("~")) play(fallback, fadeMs);
            return;
        }
        // ¿Sonando ya ese mismo tema? No republicar.
        if (current != null && isActive(current) && name.equals(currentName)) return;
        begin(name, new StreamTrack(file, info, startSec), fadeMs);
    }

    private static void stopAll(long fadeMs) {
        if (current != null) {
            if (fading != null) fading.kill();
            fading = current;
            fading.fadeOut(fadeMs);
        }
        current = null;
        currentName = "";
        // Clearing the last spec lets a later identical spec play again.
        lastSpec = "";
        lastSeq = Integer.MIN_VALUE;
    }

    /** El track aún está tocándose en el SoundManager. */
    private static boolean isActive(Track t) {
        // The track must be neither stopped nor dropped by the sound manager.
        return !t.m_7801_() && Minecraft.m_91087_().m_91106_().m_120403_(t);
    }

    /** Milis "de juego": el tiempo real menos lo que el juego pasó en pausa ({@link #pausedTotal}). */
    private static long clock() {
        return System.currentTimeMillis() - pausedTotal;
    }

    // ==== watchdog + chaining =========================================================

    /** Umbral de "silencio": sin HUD en tanto tiempo se corta la música. */
    private static final long HUD_SILENCE_MS = 3_000;

    /**
     * Reloj de pausa, limpieza de streams, watchdog sin HUD (corte a los 2.5s, salvo el finale) y
     * liberación de tracks sin encadenado que ya superaron su duración.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // Reloj de pausa: con el juego en pausa acumula el tiempo para restárselo a clock().
        if (lastTickMs != 0 && mc.m_91104_()) {
            long gap = now - lastTickMs;
            pausedTotal += gap;
            // Shifting lastHudMs by the paused gap keeps the watchdog from firing right after
            // unpausing.
            lastHudMs += gap;                                       // la pausa tampoco cuenta como silencio del HUD
        }
        lastTickMs = now;
        ServerAudioStream.reap();
        if (current == null) return;
        if (mc.f_91073_ == null) { stopAll(0); return; }            // sin mundo → sin música
        // After HUD_SILENCE_MS without a packet the music fades out over 2.5 s. Only "finale"
        // keeps playing.
        if (now - lastHudMs > HUD_SILENCE_MS && !"finale".equals(currentName))
            stopAll(2500);
        // Track sin bucle ni encadenado que ya debió terminar: queda libre el carril.
        if (current != null && !current.m_7775_() && current.next == null && current.lengthMs > 0
                && clock() - current.startedAt > current.lengthMs + 1500) {
            current = null;
            currentName = "";
        }
    }

    /**
     * Encadenado a tasa de render: cuando el track vigente alcanza su duración (45 ms antes), arranca
     * el cue {@code next} y lo promueve a vigente.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Track t = current;
        // Fading tracks, cues with no length ("god") and streams never chain.
        if (t == null || t.next == null || t.lengthMs <= 0 || t.dying) return;
        // Starts 45 ms early so the next piece overlaps the end and no gap is heard. Example:
        // "intro" hands over at 43_133 ms of clock().
        if (clock() - t.startedAt < t.lengthMs - 45) return;        // aún no llega al final
        String next = t.next;
        Cue cue = CUES.get(next);
        // Cleared before the lookup, so an unknown next is tried only once, not on every frame.
        t.next = null;                                              // un solo salto por tema
        if (cue == null) return;
        Track n = new Track(SoundEvent.m_262824_(EvsaTec.id(cue.event())), cue.loop());
        n.startedAt = clock();
        n.next = cue.next();
        n.lengthMs = cue.lengthMs();
        // The previous track is neither stopped nor faded here. It ends on its own because it does
        // not loop, and dropping its reference means stopAll no longer reaches it.
        Minecraft.m_91087_().m_91106_().m_120367_(n);
        current = n;
        currentName = next;
    }

    /**
     * Mientras suena un track de la raid, anula cualquier otro sonido del canal MUSIC; el resto de
     * canales queda intacto.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (current == null || s == null || s instanceof Track) return;
        if (s.m_8070_() == SoundSource.MUSIC) event.setSound(null);
    }

    /** Al desconectarse se matan los tracks sin fade y se limpia el estado. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stopped with no fade, because after logout no tick will run the fade.
        if (current != null) current.kill();
        if (fading != null) fading.kill();
        current = null;
        fading = null;
        currentName = "";
        lastSpec = "";
        lastSeq = Integer.MIN_VALUE;
    }

    /** Una reproducción de la música, con fade-out propio (el sonido vanilla no baja volumen por sí solo). */
    static class Track extends AbstractTickableSoundInstance {
        long startedAt;            // gate de encadenado (milis de clock())
        long lengthMs;             // duración del cue en ms (0 = sin duración)
        @Nullable String next;
        boolean dying;             // fuera de chain; tick() hace el fade y luego stop
        float baseVolume = 1f;     // techo del fade
        private long fadeStart, fadeLen;

        Track(SoundEvent event, boolean loop) {
            super(event, SoundSource.RECORDS, SoundInstance.m_235150_());
            // RECORDS, no MUSIC: onPlaySound anula el canal MUSIC mientras suena la raid.
            this.f_119578_ = loop;
            this.f_119579_ = 0;                                     // sin delay
            this.f_119573_ = 1f;
            this.f_119582_ = true;                                  // relativo al oyente
            this.f_119580_ = SoundInstance.Attenuation.NONE;        // volumen fijo, sin caída por distancia
            this.f_119575_ = 0;
            this.f_119576_ = 0;
            this.f_119577_ = 0;
        }

        /** Amortigua hasta mudo en {@code ms} y recién ahí se detiene. */
        void fadeOut(long ms) {
            // A second call is ignored, so the first fade's timing stands. kill() still works
            // afterwards.
            if (dying) return;
            dying = true;
            next = null;                                            // no encadene durante la caída
            fadeStart = System.currentTimeMillis();
            fadeLen = Math.max(0, ms);
            // A fade of 0 ms stops the track at once instead of waiting for a tick.
            if (fadeLen == 0) kill();                               // corte seco
        }

        /** Detiene ya, sin fade. */
        void kill() {
            dying = true;
            next = null;
            m_119609_();
        }

        @Override
        public void m_7788_() {
            if (!dying) return;
            // Example: with a 1000 ms fade, at 500 ms t = 0.5, s = 0.5 and the volume is about
            // half of baseVolume. At t = 1 the track stops.
            float t = fadeLen <= 0 ? 1f
                    : Mth.m_14036_((float) (System.currentTimeMillis() - fadeStart) / fadeLen, 0f, 1f);
            float s = t * t * (3f - 2f * t);                        // smoothstep: fundido suave
            f_119573_ = baseVolume * (1f - 0.999f * s);
            if (t >= 1f) m_119609_();
        }

        @Override
        public boolean m_7784_() { return true; }
    }

    /**
     * Tema mandado por el servidor ({@code ~<id>|<fallback>}), ya cacheado en disco por
     * {@link ClientMusic}; se abre como stream a partir de {@code startSec}.
     */
    static final class StreamTrack extends Track {
        private final Path file;
        private final ClientMusic.Info info;
        private final double startSec;

        StreamTrack(Path file, ClientMusic.Info info, double startSec) {
            // Evento solo para nombrar algo; el audio lo entrega getStream().
            super(SoundEvent.m_262824_(EvsaTec.id("musica.servidor")), false);
            this.file = file;
            this.info = info;
            this.startSec = startSec;
            // The fade starts from the stream's own volume, not from 1.
            this.baseVolume = info.volume();
            this.f_119573_ = info.volume();
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
            // Lee el archivo cacheado y abre el stream en startSec, con el bucle que indica el tema.
            Path p = file;
            ClientMusic.Info i = info;
            double s = startSec;
            // Reading and opening the file runs on the executor passed here, not on the calling
            // thread. An IOException is logged and fails the future.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return ServerAudioStream.open(Files.readAllBytes(p), s, i.loop(), i.loopStart());
                } catch (IOException e) {
                    EvsaTec.LOGGER.warn("[Musica] no se pudo abrir {}: {}", i.id(), e.toString());
                    throw new CompletionException(e);
                }
            }, Util.m_183991_());
        }
    }
}
