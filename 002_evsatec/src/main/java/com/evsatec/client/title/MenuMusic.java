package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ClientMusic;
import com.evsatec.client.assetsync.ServerAudioStream;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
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

/** Plays the title-screen menu theme and the welcome track on joining a
 *  server, crossfading between tracks. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MenuMusic {

    // Ids of what is currently playing.
    private static final String MENU = "menu";
    private static final String JOIN = "bienvenida";

    /**
     * Crossfade length used by begin when one track replaces another.
     */
    private static final long FADE_MS = 2500L;
    // The welcome track may only start within this time after joining.
    private static final long JOIN_WINDOW_MS = 90_000L;

    /**
     * At most one track fades at a time. Starting a new fade kills the previous fading track at
     * once, so no more than two tracks sound together.
     */
    @Nullable
    private static Track current;
    @Nullable
    private static Track fading;
    private static String currentId = "";
    /**
     * A value of -1 means not in a world, and the next tick in a world stamps the join time.
     */
    private static long joinedAt = -1L;
    private static boolean welcomed;
    /**
     * Ensures the ClientAssets listener is added only once.
     */
    private static boolean hooked;
    private static long lastTry;
    private static boolean missing;         // no menu track could be found
    private static boolean warnedMissing;
    private static String playingName = ""; // so the card can name the track
    // Paths and resources that failed to open; they are skipped from then on.
    private static final Set<String> BROKEN =
            ConcurrentHashMap.newKeySet();
    // Shipped themes, tried when the chosen bundled theme is absent.
    private static final String BUNDLED = "/evsatec_templates/musica/";
    /**
     * Order matters: the first entry that differs from the chosen theme, is present in the jar and
     * is not broken is played.
     */
    private static final String[] FALLBACK = {
            "beerus_onogami.ogg", "hero_dioses.ogg", "day_of_fate.ogg",
            "bills_ssj3.ogg", "freeza_vs_ssj.ogg"
    };

    /** Copies and the LEEME file in config/evsatec/musica/ are set up once
     *  per session. */
    private static boolean folderReady;
    // Output latency subtracted from the playback position, in seconds.
    private static final double OUT_LATENCY = 0.08;

    private MenuMusic() {}

    private static ClientConfig.TitleMenu cfg() {
        return GalaxyConfig.client().titleMenu;
    }

    /** Called repeatedly from the title screen. */
    public static void titleTick() {
        // Hooking here as well lets remember run even before any client tick.
        hook();
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null || !cfg.menuMusic) {
            // Only the menu theme is stopped, so a welcome track keeps playing.
            if (MENU.equals(currentId)) stop(2500L);
            return;
        }
        if (MENU.equals(currentId) && isActive(current)) return;

        long now = System.currentTimeMillis();
        if (now - lastTry < 3000L) return; // do not retry on a broken file every frame
        // Resetting lastTry to 0 (in toggleMenu and after a failed open) skips this wait.
        lastTry = now;
        Track t = menuTrack(cfg);
        if (t != null) begin(MENU, t);
    }

    // ---- Main-menu track ----

    /** Pick the menu track: the player's own file, then the cached server
     *  theme, then a bundled theme. */
    @Nullable
    private static Track menuTrack(ClientConfig.TitleMenu cfg) {
        try {
            // root is absolute and normalized so that the startsWith checks compare like with
            // like.
            Path root = GalaxyConfig.root().toAbsolutePath().normalize();
            prepareFolder(root, cfg);
            // The player's own file wins; it is looked up both in the config
            // root and in musica/.
            if (cfg.menuMusicFile != null && !cfg.menuMusicFile.isBlank()) {
                for (Path base : new Path[]{root, root.resolve("musica")}) {
                    Path f = base.resolve(cfg.menuMusicFile.trim()).normalize();
                    // A name such as "../x.ogg" that resolves outside root is rejected.
                    if (f.startsWith(root)
                            && Files.isRegularFile(f) && !BROKEN.contains(f.toString()))
                        return found(new Track(f, null, true, 0, 1.0f), f.getFileName().toString());
                }
            }
            // The menu theme last downloaded from a server.
            if (cfg.cachedMenuTrack != null && !cfg.cachedMenuTrack.isBlank()) {
                Path cached = ClientAssets.dir().resolve(cfg.cachedMenuTrack.trim());
                if (Files.isRegularFile(cached)
                        && !BROKEN.contains(cached.toString()))
                    return found(new Track(cached, null, cfg.cachedMenuLoop,
                            cfg.cachedMenuLoopStart, (float) Mth.m_14008_(
                                    cfg.cachedMenuVolume, 0.05, 1.0)),
                            cfg.cachedMenuName != null && !cfg.cachedMenuName.isBlank()
                                    ? cfg.cachedMenuName : cached.getFileName().toString());
            }
            String b = cfg.menuMusicBundled == null ? "" : cfg.menuMusicBundled.trim();
            // A bundled theme: from the mod jar, from its copy in musica/, or
            // another shipped theme.
            if (b.matches("[A-Za-z0-9_.-]+\\.ogg")) {
                if (MenuMusic.class.getResource(BUNDLED + b) != null
                        && !BROKEN.contains(BUNDLED + b))
                    return found(new Track(null, BUNDLED + b, true, 0, 1.0f), b);
                Path onDisk = root.resolve("musica").resolve(b).normalize();
                if (onDisk.startsWith(root)
                        && Files.isRegularFile(onDisk) && !BROKEN.contains(onDisk.toString()))
                    return found(new Track(onDisk, null, true, 0, 1.0f), b);
                for (String fb : FALLBACK)
                    if (!fb.equals(b) && !BROKEN.contains(BUNDLED + fb)
                            && MenuMusic.class.getResource(BUNDLED + fb) != null) {
                        // warnedMissing is shared with the final warning, and nothing here resets
                        // it, so at most one of the two is logged.
                        if (!warnedMissing) {
                            warnedMissing = true;
                            EvsaTec.LOGGER.warn("[Musica] {} no esta dentro del mod ({}) ni en config/evsatec/musica/: suena {}", b, BUNDLED, fb);
                        }
                        return found(new Track(null, BUNDLED + fb, true, 0, 1.0f), fb);
                    }
            }
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[Musica] no se pudo elegir el tema del menu: {}", e.toString());
        }
        if (!warnedMissing) {
            warnedMissing = true;
            EvsaTec.LOGGER.warn("[Musica] El menu no tiene musica: no esta config/evsatec/{}, "
                + "ni el tema del servidor guardado, ni {} dentro del mod", cfg.menuMusicFile, cfg.menuMusicBundled);
        }
        // missing stays true until found succeeds; the next attempt comes after the 3000 ms wait.
        missing = true;
        return null;
    }

    /** Create the musica/ folder and copy the bundled theme and a LEEME
     *  readme into it. All best-effort. */
    private static void prepareFolder(Path root, ClientConfig.TitleMenu cfg) {
        if (folderReady) return;
        // The flag is set before the work, so a failure is not retried every 3 s.
        folderReady = true;
        try {
            Path dir = root.resolve("musica");
            Files.createDirectories(dir);
            String b = cfg.menuMusicBundled == null ? "" : cfg.menuMusicBundled.trim();
            if (b.matches("[A-Za-z0-9_.-]+\\.ogg")) {
                Path copy = dir.resolve(b);
                // An existing copy is never overwritten, which keeps a file the player placed
                // there.
                if (!Files.exists(copy)) {
                    try (InputStream in = MenuMusic.class.getResourceAsStream(BUNDLED + b)) {
                        if (in != null) Files.copy(in, copy);
                    }
                }
            }
            Path readme = dir.resolve("LEEME.txt");
            if (!Files.exists(readme))
                Files.writeString(readme, String.join(System.lineSeparator(),
                        "DB Galaxy - musica del menu principal",
                        "",
                        "Esta carpeta se crea sola. Para cambiar la musica del menu, pon aqui tu tema en formato .ogg con el nombre menu.ogg",
                        "y vuelve a abrir el juego. Para volver al tema de siempre, borra menu.ogg.",
                        "El volumen se cambia en config/evsatec/client.json -> titleMenu -> menuMusicVolume (0 a 1)."),
                        StandardCharsets.UTF_8);
        } catch (Exception e) {
            EvsaTec.LOGGER.debug("[Musica] no se pudo preparar config/evsatec/musica: {}", e.toString());
        }
    }

    private static Track found(Track t, String name) {
        missing = false;
        // Logs only when the name changes, so repeated picks of the same track stay quiet.
        if (!name.equals(playingName)) EvsaTec.LOGGER.info("[Musica] Menu: {}", name);
        playingName = name;
        return t;
    }

    /** Caches the server's menu theme in the config so the title screen can
     *  play it later. */
    private static void remember() {
        ClientConfig.TitleMenu config = cfg();
        if (config == null) return;
        String menuAsset = ClientMusic.role("menu");
        // null means the server has not sent its roles yet. An empty string means it has no menu
        // theme, and then the cache is cleared, saving only if it held a value.
        if (menuAsset == null) return;
        if (menuAsset.isEmpty()) {
            if (!config.cachedMenuTrack.isEmpty()) {
                config.cachedMenuTrack = "";
                GalaxyConfig.saveClient();
            }
            return;
        }

        ClientMusic.Info menu = ClientMusic.ready(menuAsset);
        Path menuFile = menu == null ? null : ClientMusic.file(menu);
        if (menu == null || menuFile == null) return;

        String name = menuFile.getFileName().toString();
        // Nothing is saved when every cached field already matches.
        if (name.equals(config.cachedMenuTrack)
                && config.cachedMenuLoop == menu.loop()
                && config.cachedMenuLoopStart == menu.loopStart()
                && config.cachedMenuVolume == menu.volume()
                && menu.name().equals(config.cachedMenuName)) return;
        config.cachedMenuTrack = name;
        config.cachedMenuName = menu.name();
        config.cachedMenuLoop = menu.loop();
        config.cachedMenuLoopStart = menu.loopStart();
        config.cachedMenuVolume = menu.volume();
        GalaxyConfig.saveClient();
    }

    // ---- Plumbing ----

    private static void hook() {
        if (hooked) return;
        hooked = true;
        ClientAssets.addListener(MenuMusic::remember);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        hook();
        Minecraft mc = Minecraft.m_91087_();
        // Drop our reference once the current track has ended.
        if (current != null && !isActive(current)
                && System.currentTimeMillis() - current.startedAt > 2000L) {
            // The 2000 ms grace period keeps a track that has only just begun, before it shows as
            // active, from being dropped at once.
            current = null; currentId = "";
        }
        // Leaving the world resets the join clock, so the window and the menu fade count from the
        // next join.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { joinedAt = -1L; return; }
        long now = System.currentTimeMillis();
        if (joinedAt < 0) joinedAt = now;
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null) return;
        // Welcome track once the server has sent its roles: the join theme,
        // or else the menu theme played once.
        if (!welcomed && cfg.joinMusic && now - joinedAt < JOIN_WINDOW_MS
                && ClientMusic.role("menu") != null) {
            String joinAsset = ClientMusic.role("join");
            ClientMusic.Info join = joinAsset == null || joinAsset.isEmpty()
                    ? null : ClientMusic.ready(joinAsset);
            Path joinFile = join == null ? null : ClientMusic.file(join);
            if (join != null && joinFile != null) {
                welcomed = true;
                // The join theme plays once with no loop.
                begin(JOIN, new Track(joinFile, null, false, 0, join.volume()));
                return;
            }
            // While a join theme is still downloading, the menu theme is not used in its place.
            boolean joinDownloading = joinAsset != null && !joinAsset.isEmpty()
                    && ClientAssets.downloading();
            // A menu theme that is already sounding is not restarted as the welcome track.
            if (!joinDownloading && !MENU.equals(currentId)) {
                String menuAsset = ClientMusic.role("menu");
                ClientMusic.Info menu = menuAsset == null || menuAsset.isEmpty()
                        ? null : ClientMusic.ready(menuAsset);
                Path menuFile = menu == null ? null : ClientMusic.file(menu);
                if (menu != null && menuFile != null) {
                        welcomed = true; // no join theme: the menu theme welcomes
                        begin(JOIN, new Track(menuFile, null, false, 0, menu.volume()));
                        return;
                }
            }
            // Once nothing is downloading, the welcome is given up without playing anything, so it
            // is not retried on every tick.
            if (!joinDownloading && !ClientAssets.downloading()) welcomed = true;
        }
        // Fade the menu theme out once the configured time in the world has
        // passed.
        if (MENU.equals(currentId)
                && now - joinedAt >= Math.max(0, cfg.menuIntoWorldSeconds) * 1000L)
            stop(5000L);
    }

    /** Disconnecting ends the welcome state; the next server can say hello. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        welcomed = false;
        joinedAt = -1L;
        // Only the welcome track is stopped on logout; a menu theme keeps playing.
        if (JOIN.equals(currentId)) stop(2500L);
    }

    /** While our track plays, other music is muted. */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        // Other music is dropped only while one of our tracks is current. Track instances always
        // pass.
        if (current == null || s == null || s instanceof Track) return;
        if (s.m_8070_() == SoundSource.MUSIC) event.setSound(null);
    }

    // ---- Crossfade ----

    private static void begin(String id, Track t) {
        Minecraft mc = Minecraft.m_91087_();
        // When current is null, the existing fading track is left alone.
        if (current != null) {
            if (fading != null) fading.kill();
            fading = current;
            fading.fadeOut(FADE_MS);
        }
        current = t;
        currentId = id;
        mc.m_91397_().m_120186_();
        mc.m_91106_().m_120367_(t);
    }

    /** True while the menu track is the one sounding. */
    public static boolean menuPlaying() {
        return MENU.equals(currentId) && isActive(current);
    }

    /** Playback position (s) only if the live track is the menu `name`. */
    public static double menuPosition(String name) {
        Track t = current;
        // -1 means no position is known for that name.
        if (t == null || t.dying || !MENU.equals(currentId)) return -1.0;
        if (!name.equals(playingName) || !isActive(t)) return -1.0;
        ServerAudioStream s = t.stream;
        // Subtract a short output latency: the stream is read ahead of what
        // is heard.
        long first = s == null ? -1L : s.firstReadAt();
        if (first < 0) return -1.0;
        // Count from the first sample read.
        return Math.max(0.0, (System.currentTimeMillis() - first) / 1000.0 - OUT_LATENCY);
    }

    /** Human name for the card. */
    public static String menuName() {
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null) return "";
        // Precedence: the track actually picked, then the player's file in root, then the cached
        // server name, then the bundled setting.
        if (!playingName.isEmpty())
            return "beerus_onogami.ogg".equals(playingName)
                ? "ONOGAMI \u00b7 MEGATERA ZERO" : playingName;
        if (cfg.menuMusicFile != null
                && Files.isRegularFile(GalaxyConfig.root().resolve(cfg.menuMusicFile.trim())))
            return cfg.menuMusicFile.trim();
        if (cfg.cachedMenuTrack != null && !cfg.cachedMenuTrack.isBlank()
                && cfg.cachedMenuName != null && !cfg.cachedMenuName.isBlank())
            return cfg.cachedMenuName;
        return "beerus_onogami.ogg".equals(cfg.menuMusicBundled) ? "ONOGAMI \u00b7 MEGATERA ZERO" : cfg.menuMusicBundled;
    }

    /** True when no menu track could be found. */
    public static boolean menuMissing() {
        return missing;
    }

    /** Turns the title-screen music on or off and saves the choice. */
    public static void toggleMenu() {
        ClientConfig.TitleMenu cfg = cfg();
        if (cfg == null) return;
        cfg.menuMusic = !cfg.menuMusic;
        GalaxyConfig.saveClient();
        // Turning the music off fades it over 800 ms. Turning it on clears lastTry so titleTick
        // tries immediately.
        if (!cfg.menuMusic) stop(800);
        else { lastTry = 0; titleTick(); }
    }

    /** Fades out whatever is playing. */
    public static void stop(long fadeMs) {
        // Unlike begin, this clears current even when nothing was playing.
        if (current != null) {
            if (fading != null) fading.kill();
            fading = current;
            fading.fadeOut(fadeMs);
        }
        current = null;
        currentId = "";
    }

    private static boolean isActive(@Nullable Track t) {
        return t != null && !t.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(t);
    }

    /** One playing track, read from a file or a jar resource; fades out by
     *  ramping its own volume and dying silently. */
    static final class Track extends AbstractTickableSoundInstance {
        // Exactly one source: a file on disk, or a resource from the jar.
        @Nullable private final Path file;
        @Nullable private final String resource;
        private final boolean loop;
        private final double loopStart;
        private final float baseVolume;
        final long startedAt = System.currentTimeMillis();
        // Set once the stream is open; tells when playback started.
        @Nullable volatile ServerAudioStream stream;
        private boolean dying;
        private long fadeStart;
        private long fadeLen;

        Track(@Nullable Path file, @Nullable String resource,
              boolean loop, double loopStart, float volume) {
            super(SoundEvent.m_262824_(EvsaTec.id("musica.servidor")),
                    SoundSource.MASTER, SoundInstance.m_235150_());
            this.file = file;
            this.resource = resource;
            this.loop = loop;
            // A negative loop start is treated as 0.
            this.loopStart = Math.max(0.0, loopStart);
            ClientConfig.TitleMenu cfg = MenuMusic.cfg();
            // Example: a track volume of 0.8 with menuMusicVolume 0.5 gives 0.4. With no config,
            // 0.7 is used in place of menuMusicVolume.
            float ownVolume = cfg == null ? 0.7f
                    : Mth.m_14036_(cfg.menuMusicVolume, 0f, 1f);
            baseVolume = Mth.m_14036_(volume, 0f, 1f) * ownVolume;
            this.f_119573_ = baseVolume;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119575_ = 0; this.f_119576_ = 0; this.f_119577_ = 0;
        }

        void fadeOut(long ms) {
            // Repeated calls keep the first fade's timing. A length of 0 stops the track
            // immediately.
            if (dying) return;
            dying = true;
            fadeStart = System.currentTimeMillis();
            fadeLen = Math.max(0, ms);
            if (fadeLen == 0) kill();
        }

        void kill() {
            dying = true;
            m_119609_(); // stop()
        }

        @Override
        public void m_7788_() { // tick()
            if (!dying) return;
            // Example: halfway through, t = 0.5 and eased = 0.5, giving volume about 0.5 × base.
            // Volume only falls to 0.1% of base before the stop at t = 1.
            float t = fadeLen <= 0 ? 1f : Mth.m_14036_(
                    (float) (System.currentTimeMillis() - fadeStart) / fadeLen, 0f, 1f);
            // Smoothstep keeps the ear from hearing the volume stair-step.
            float eased = t * t * (3 - 2 * t);
            this.f_119573_ = baseVolume * (1 - eased * 0.999f);
            if (t >= 1f) m_119609_();
        }

        @Override
        public boolean m_7784_() { return true; } // canStartSilent

        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary loader,
                Sound sound,
                boolean looping) {
            // The fields are copied so the async reader only touches finals and the volatile
            // stream.
            Path path = this.file;
            String res = this.resource;
            boolean lp = this.loop;
            double ls = this.loopStart;
            // Runs on the Util executor. That is why BROKEN is a concurrent set and stream is
            // volatile.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    byte[] data;
                    if (path != null) data = Files.readAllBytes(path);
                    else try (InputStream in = MenuMusic.class.getResourceAsStream(res)) {
                        if (in == null) throw new IOException("no esta en el mod");
                        data = in.readAllBytes();
                    }
                    ServerAudioStream opened = ServerAudioStream.open(data, 0, lp, ls);
                    this.stream = opened;
                    return opened;
                } catch (IOException | RuntimeException e) {
                    EvsaTec.LOGGER.warn("[Musica] no se pudo abrir {}: {}",
                            path != null ? path.getFileName() : res, e.toString());
                    // Keys match the checks in menuTrack: a path string for a file, or the
                    // resource path for the jar.
                    BROKEN.add(path != null ? path.toString() : res); // skipped from now on
                    lastTry = 0; // pick another track right away
                    throw new CompletionException(e);
                }
            }, Util.m_183991_());
        }
    }
}
