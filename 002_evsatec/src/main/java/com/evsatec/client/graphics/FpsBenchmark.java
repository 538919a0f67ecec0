/*
 * Runs an in-game frame-rate test that walks the presets in ORDER, times every frame and records
 * aura counts, then puts the player's settings back and reports the results. start() saves the
 * current settings, turns VSync off, raises the cap to 260, closes any screen and calls
 * nextPhase() to apply the first preset. onRenderTick() then samples once per frame. After the 15
 * s of each phase it stores a Result and moves on, and after the last phase nextPhase() calls
 * finish(). finish() restores the settings, writes the text file, posts the chat lines and opens
 * GraphicsScreen. All state is static and shared by the event handlers, and the running flag gates
 * them.
 */
package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.evsatec.client.ui.GalaxyUi;
import com.dragonminez.client.render.util.IrisCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * Test automático de FPS: recorre los cuatro niveles gráficos, mide el FPS real en cada uno y guarda los resultados en {@code test_fps.txt} y en el chat.
 * <p>
 * Cómo funciona: aplica cada preset, deja un calentamiento de 5 s y luego mide durante 10 s la duración de cada frame, con el input de movimiento congelado.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FpsBenchmark {

    /**
     * Orden de la prueba: mejor gráfico primero.
     */
    static final GraphicsPreset[] ORDER = {
            GraphicsPreset.HIGH, GraphicsPreset.MEDIUM,
            GraphicsPreset.LOW, GraphicsPreset.ULTRA_LOW};

    /**
     * Each phase lasts WARMUP_NS + MEASURE_NS, which is 15 s counted from phaseStart; only the
     * last 10 s are recorded.
     */
    private static final long WARMUP_NS = 5_000_000_000L;
    private static final long MEASURE_NS = 10_000_000_000L;
    /**
     * A delta of zero or less, or of 1000 ms or more, is left out of both the EMA and the recorded
     * frames, for example a stall right after a preset switch.
     */
    private static final float MAX_FRAME_MS = 1000.0F;

    private static boolean running;
    /**
     * Index into ORDER. It is -1 until start() calls nextPhase(), which increments it to 0.
     */
    private static int phase;
    private static long phaseStart;
    private static long lastFrame;

    // Estado de la medición en curso.
    private static float[] frames = new float[4096];
    /**
     * Number of valid entries at the front of frames; later slots may hold stale values from an
     * earlier phase.
     */
    private static int count;
    private static double auraSum;
    private static double drawnSum;
    /**
     * Incremented on every measured tick, including ticks whose frame delta was dropped, so the
     * aura averages are per render tick.
     */
    private static int auraSamples;

    // Ajustes tocados por el test, para devolverlos tal cual.
    private static GraphicsPreset original = GraphicsPreset.HIGH;
    private static int originalFps = 260;
    private static boolean originalVsync;
    /**
     * Read only by environment(), to mark the report when a shader pack was active.
     */
    private static boolean originalShaders;

    /**
     * Smoothed frame time in ms for the live FPS on the overlay; 0 means no sample yet.
     */
    private static float emaMs;

    private static final List<Result> RESULTS = new ArrayList<>();
    /**
     * Replaced only by finish(), so an aborted run leaves the previous results visible.
     */
    private static List<Result> last = List.of();

    @Nullable
    private static String lastInfo;
    @Nullable
    private static Path lastFile;

    private FpsBenchmark() {
    }

    public static boolean running() {
        return running;
    }

    public static List<Result> lastResults() {
        return last;
    }

    @Nullable
    public static String lastInfo() {
        return lastInfo;
    }

    public static void start() {
        Minecraft mc = Minecraft.m_91087_();
        // Needs a loaded world and player; a second start() while a test is running is ignored.
        if (running || mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        original = GraphicsPresets.current();
        originalFps = mc.f_91066_.m_232035_().m_231551_();
        originalVsync = mc.f_91066_.m_231817_().m_231551_();
        try {
            // Any failure of the shader query, including a linkage error, is caught and treated as
            // no shaders.
            originalShaders = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (Throwable t) {
            originalShaders = false;
        }

        // Apaga el VSync y sube el límite de FPS a 260; ambos se recuperan al restaurar.
        mc.f_91066_.m_231817_().m_231514_(false);
        mc.f_91066_.m_232035_().m_231514_(260);
        RESULTS.clear();
        running = true;
        phase = -1;

        // Cierra la pantalla abierta y suelta el ratón durante la prueba.
        mc.m_91152_(null);
        mc.f_91067_.m_91602_();

        nextPhase(System.nanoTime());
    }

    /**
     * Salta a la siguiente fase, o termina si ya recorrió las cuatro.
     */
    private static void nextPhase(long now) {
        phase++;
        if (phase >= ORDER.length) {
            finish();
            return;
        }
        // Applying the preset comes before phaseStart is set, so the time the switch takes does
        // not eat into the warmup.
        GraphicsPresets.apply(ORDER[phase], false);
        phaseStart = System.nanoTime();
        lastFrame = phaseStart;
        count = 0;
        auraSum = 0;
        drawnSum = 0;
        auraSamples = 0;
        // Zeroes the limiter counters so the new preset does not inherit counts from the previous
        // one.
        DmzFxLimiter.lastQueued = 0;
        DmzFxLimiter.lastDrawn = 0;
        emaMs = 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Samples once per frame at the END phase; LOWEST priority makes it run after the other
        // render-tick handlers.
        if (!running || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();

        // Se fue al menú o al servidor: se aborta sin guardar nada.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            stop(false);
            return;
        }
        // Se abrió una pantalla: se cancela la prueba.
        if (mc.f_91080_ != null) {
            stop(true);
            return;
        }

        // Example: a gap of 16,666,667 ns gives 16.67 ms.
        float dtMs = (now - lastFrame) / 1_000_000.0F;
        lastFrame = now;
        if (dtMs > 0 && dtMs < MAX_FRAME_MS) {
            // The first sample seeds the average. After that each frame weighs 5 %, so emaMs 20
            // with dtMs 10 gives 19.5.
            emaMs = emaMs <= 0 ? dtMs : emaMs * 0.95F + dtMs * 0.05F;
        }

        long since = now - phaseStart;
        // lastFrame has already moved forward, so the first measured delta after warmup is one
        // real frame and does not span the whole warmup.
        if (since < WARMUP_NS) {
            // Calentamiento: no se mide y se descartan los recuentos del limitador.
            DmzFxLimiter.lastQueued = 0;
            DmzFxLimiter.lastDrawn = 0;
            return;
        }

        if (dtMs > 0 && dtMs < MAX_FRAME_MS) {
            // Grows the buffer by doubling when full, 4096 to 8192, so a long phase at a high
            // frame rate never overflows.
            if (count == frames.length) {
                frames = Arrays.copyOf(frames, frames.length * 2);
            }
            frames[count++] = dtMs;
        }
        // The limiter counters are read and zeroed here each tick, so each sample holds one
        // frame's counts.
        auraSum += DmzFxLimiter.lastQueued;
        drawnSum += DmzFxLimiter.lastDrawn;
        auraSamples++;
        DmzFxLimiter.lastQueued = 0;
        DmzFxLimiter.lastDrawn = 0;

        // The Result is built before nextPhase(), because nextPhase() resets count and the sums.
        if (since >= WARMUP_NS + MEASURE_NS) {
            RESULTS.add(result(ORDER[phase]));
            nextPhase(now);
        }
    }

    private static Result result(GraphicsPreset p) {
        // With no valid frames every field is zero; fps() then shows "-", and reliable() is false.
        if (count == 0) {
            return new Result(p, 0, 0, 0, 0, 0);
        }
        // Trimmed copy of the first count entries, so sorting leaves the raw buffer alone.
        float[] f = Arrays.copyOf(frames, count);
        double total = 0;
        for (float v : f) {
            total += v;
        }
        Arrays.sort(f);
        // Peor 1 % de frames.
        int n = Math.max(1, count / 100);
        double worst = 0;
        for (int i = count - n; i < count; i++) {
            worst += f[i];
        }
        worst /= n;
        // avgFps is frames over total time, so 600 frames in 10,000 ms gives 60. lowFps inverts
        // the mean of the slowest frames, so a 40 ms mean gives 25.
        return new Result(p,
                count * 1000.0 / total,
                1000.0 / worst,
                count,
                auraSamples == 0 ? 0 : auraSum / auraSamples,
                auraSamples == 0 ? 0 : drawnSum / auraSamples);
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // Cleared first, so every handler stops acting even if a later step throws.
        running = false;
        try {
            mc.f_91066_.m_232035_().m_231514_(originalFps);
            mc.f_91066_.m_231817_().m_231514_(originalVsync);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Test de FPS: no se pudo devolver el límite de FPS / VSync", e);
        }
        // Goes back to the preset that was active when start() was called.
        GraphicsPresets.apply(original, true);
        // Vuelve a capturar el ratón si el jugador sigue en el mundo sin pantalla abierta.
        if (mc.f_91080_ == null && mc.f_91073_ != null) {
            mc.f_91067_.m_91601_();
        }
    }

    /**
     * Abort path: the settings are restored but last, lastInfo and the file stay unchanged.
     */
    private static void stop(boolean byScreen) {
        restore();
        Minecraft mc = Minecraft.m_91087_();
        if (byScreen && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237110_("evsatec.gfx.test.cancelled",
                    Component.m_237115_(original.key())).m_130940_(ChatFormatting.GRAY), false);
        }
    }

    private static void finish() {
        restore();
        Minecraft mc = Minecraft.m_91087_();
        // Immutable snapshot; RESULTS is cleared and reused by the next start().
        last = List.copyOf(RESULTS);
        // Must run before write(), which appends lastInfo to the file.
        lastInfo = environment(mc);
        lastFile = write(mc);
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("evsatec.gfx.test.done")
                    .m_130940_(ChatFormatting.GOLD), false);
            // Gains in the chat lines are relative to the HIGH result, which is the first entry of
            // ORDER.
            Result high = find(last, GraphicsPreset.HIGH);
            for (Result r : last) {
                mc.f_91074_.m_5661_(Component.m_237113_(" " + line(r, high)).m_130940_(ChatFormatting.GRAY), false);
            }
            if (lastFile != null) {
                mc.f_91074_.m_5661_(Component.m_237110_("evsatec.gfx.test.saved", lastFile.toString())
                        .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
        }
        // After a finished run the graphics screen opens with a null parent.
        mc.m_91152_(new GraphicsScreen(null));
    }

    @Nullable
    static Result find(List<Result> list, GraphicsPreset p) {
        for (Result r : list) {
            if (r.preset() == p) {
                return r;
            }
        }
        return null;
    }

    /**
     * Ganancia porcentual de FPS medio frente a {@link GraphicsPreset#HIGH}. Vacío si no hay contra qué comparar o el dato no es fiable.
     */
    static String gain(Result r, @Nullable Result high) {
        // Empty when there is no baseline, when r is the baseline itself, when the baseline is
        // zero or when r has fewer than 30 frames.
        if (high == null || r == high || high.avgFps() <= 0 || !r.reliable()) {
            return "";
        }
        // Example: HIGH 60 and r 90 gives +50, and r 45 gives -25.
        long g = Math.round((r.avgFps() - high.avgFps()) / high.avgFps() * 100.0);
        // Zero is printed without a sign, since %+d would print +0.
        return g == 0 ? "0 %" : String.format(Locale.ROOT, "%+d %%", g);
    }

    static String fps(double v) {
        return v <= 0 ? "-" : String.valueOf(Math.round(v));
    }

    private static String line(Result r, @Nullable Result high) {
        String g = gain(r, high);
        return Component.m_237110_("evsatec.gfx.test.line",
                Component.m_237115_(r.preset().key()),
                fps(r.avgFps()), fps(r.lowFps()),
                g.isEmpty() ? "" : "(" + g + ")").getString();
    }

    private static String environment(Minecraft mc) {
        String gpu;
        try {
            // If the GL query fails or returns null, the GPU is shown as "?".
            gpu = GL11.glGetString(GL11.GL_RENDERER);
        } catch (RuntimeException | LinkageError e) {
            gpu = null;
        }
        boolean shaders = originalShaders;
        // Result looks like "<renderer> · 1920x1080", with the shader note appended only when a
        // pack was in use.
        return (gpu == null ? "?" : gpu)
                + " · " + mc.m_91268_().m_85441_() + "x" + mc.m_91268_().m_85442_()
                + (shaders ? " · " + Component.m_237115_("evsatec.gfx.test.shaders").getString() : "");
    }

    @Nullable
    private static Path write(Minecraft mc) {
        try {
            // Resolves an evsatec subfolder of that directory and creates it if it is missing; the
            // file is overwritten on every run.
            Path dir = mc.f_91069_.toPath().resolve("evsatec");
            Files.createDirectories(dir);
            Path file = dir.resolve("test_fps.txt");

            StringBuilder sb = new StringBuilder();
            sb.append("DB Galaxy · ").append(Component.m_237115_("evsatec.gfx.test.title").getString())
                    .append('\n');
            sb.append(LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))).append('\n');
            sb.append(lastInfo).append('\n');
            sb.append(Component.m_237110_("evsatec.gfx.test.original",
                    Component.m_237115_(original.key())).getString()).append("\n\n");
            // The header and the rows share one fixed-width format: the level is left-aligned in
            // 14 characters and the rest are right-aligned, so the columns line up.
            sb.append(String.format(Locale.ROOT, "%-14s %10s %10s %10s %14s%n",
                    Component.m_237115_("evsatec.gfx.test.col.level").getString(),
                    Component.m_237115_("evsatec.gfx.test.col.avg").getString(),
                    Component.m_237115_("evsatec.gfx.test.col.low").getString(),
                    Component.m_237115_("evsatec.gfx.test.col.gain").getString(),
                    Component.m_237115_("evsatec.gfx.test.col.auras").getString()));
            Result high = find(last, GraphicsPreset.HIGH);
            for (Result r : last) {
                String g = gain(r, high);
                sb.append(String.format(Locale.ROOT, "%-14s %10s %10s %10s %14s%n",
                        Component.m_237115_(r.preset().key()).getString(),
                        fps(r.avgFps()), fps(r.lowFps()), g.isEmpty() ? "-" : g,
                        String.format(Locale.ROOT, "%.1f / %.1f", r.drawn(), r.auras())));
            }
            sb.append('\n').append(Component.m_237115_("evsatec.gfx.test.file_note").getString()).append('\n');

            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
            return file;
        } catch (IOException | RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Test de FPS: no se pudo guardar el resultado", e);
            return null;
        }
    }

    /**
     * Congela todo el input de movimiento durante la prueba; lo pone a cero cada tick.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Only the local player's input is cleared, and only while a test is running.
        if (!running || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /**
     * Cartel de la prueba, sin bloquear la pantalla: muestra el nivel, la fase, los segundos restantes y el progreso.
     *
     * @param event {@link RenderGuiEvent.Post}.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        // Guards the ORDER index, since phase is -1 before the first nextPhase().
        if (!running || phase < 0 || phase >= ORDER.length) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        long since = System.nanoTime() - phaseStart;
        boolean warm = since < WARMUP_NS;
        long left = warm ? WARMUP_NS - since : (WARMUP_NS + MEASURE_NS - since);
        // Seconds left are rounded up, so 4.2 s shows as 5. The floor of 1 means the overlay never
        // shows 0.
        int secs = (int) Math.max(1, (left + 999_999_999L) / 1_000_000_000L);

        Component name = Component.m_237115_(ORDER[phase].key());
        Component status = warm
                ? Component.m_237110_("evsatec.gfx.test.prepare", name, phase + 1, ORDER.length, secs)
                : Component.m_237110_("evsatec.gfx.test.measure", name, phase + 1, ORDER.length, secs,
                emaMs <= 0 ? "-" : String.valueOf(Math.round(1000.0F / emaMs)));

        // The card is at least 220 px wide, otherwise the status text width plus 24, and it is
        // centred on the scaled window width.
        int w = Math.max(220, font.m_92852_(status) + 24);
        int x = (mc.m_91268_().m_85445_() - w) / 2;
        int y = 8;
        GalaxyUi.card(g, x, y, w, 44, 0xE00C1016, 0x60FFB84D);
        g.m_280653_(font, Component.m_237115_("evsatec.gfx.test.title")
                .m_130940_(ChatFormatting.BOLD), x + w / 2, y + 5, 0xFFFFB84D);
        g.m_280653_(font, status, x + w / 2, y + 17,
                warm ? 0xFF8A8AA0 : 0xFFF2F2F7);
        // Overall progress across all phases. Halfway through the second phase (7.5 s) it gives (1
        // + 0.5) / 4 = 0.375; min() caps a single phase at 1.
        float done = (phase + Math.min(1.0F, since / (float) (WARMUP_NS + MEASURE_NS))) / ORDER.length;
        GalaxyUi.bar(g, x + 8, y + 29, w - 16, 3, done, 0xFFFFB84D, 0xFFFF5A3D);

        // Pie de texto a tres cuartos de tamaño, centrado bajo la barra.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2.0F, y + 35, 0);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1.0F);
        Component foot = Component.m_237115_("evsatec.gfx.test.footer");
        g.m_280614_(font, foot, -font.m_92852_(foot) / 2, 0, 0xFF8A8AA0, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Un resultado por nivel.
     * <p>
     * {@code auras}/{@code drawn} = media por frame de auras en cola y de auras dibujadas.
     */
    public record Result(GraphicsPreset preset, double avgFps, double lowFps, int frames, double auras, double drawn) {
        public boolean reliable() {
            // Fewer than 30 recorded frames counts as unreliable, and gain() then leaves the gain
            // out.
            return frames >= 30;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out mid-test restores the settings without saving or reporting results.
        if (running) {
            restore();
        }
    }
}
