package com.evsatec.client.workbench;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Efectos de la mesa de forja: estado y dibujo de las animaciones sobre la pantalla.
 *
 * <p>Tres modos, mutuamente excluyentes:
 * <ul>
 *   <li><b>FORGING</b> — animación de crafteo. Con "mantener" la barra avanza solo mientras se
 *       sostiene la tecla; sin él, barra de progreso fluida. El final no se anuncia solo: espera a
 *       {@link #done} y salta al clímax.</li>
 *   <li><b>REVEAL</b> — clímax y celebración; se cierra solo.</li>
 *   <li><b>UPGRADE</b> — martilleo de la pieza: anillo cargando, golpes, partículas, luz y la
 *       pieza revelada.</li>
 * </ul>
 * {@link #clientTick} se llama en cada tick de cliente; los eventos de pantalla se capturan aquí.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ForgeFx {

    private ForgeFx() {
    }

    private static final int NONE = 0, FORGING = 1, REVEAL = 2, UPGRADE = 3;

    private static int mode = NONE;
    private static long startNs;

    private static float totalTicks = 40;
    private static float strikeTicks = 10;

    private static ItemStack item = ItemStack.f_41583_;
    private static int count = 1;
    private static @Nullable BlockPos table;
    private static int color = 0xFFFFB84D;
    private static boolean hold;
    private static boolean holding;
    private static boolean serverHolding;

    private static float progressTicks;
    private static long lastFrameNs;
    private static long lastStrikeNs;
    private static int strikes;
    private static boolean doneArrived;
    private static boolean revealSounded;
    private static float flash;
    private static float punch;
    private static float shakeUi;
    private static @Nullable Component label;
    private static @Nullable Component message;
    private static int strikesSeen;

    static final float REVEAL_SECONDS = 3.0f;

    /** Instantes (s) de los impactos; el revelado llega en UPGRADE_REVEAL. */
    private static final float[] UPGRADE_HITS = {0.45f, 0.85f, 1.25f};
    private static final float UPGRADE_REVEAL = 1.6f;
    private static final float UPGRADE_END = 3.4f;
    // Ángulos del martillo: alzado y en el golpe.
    private static final float RAISED = -38f;
    private static final float HIT = 107f;

    /**
     * Seconds since startNs. Each mode start restarts it, so every timeline begins at 0.
     */
    private static float t() {
        return (System.nanoTime() - startNs) / 1e9f;
    }

    public static boolean active() {
        return mode != NONE;
    }

    /** La animación oculta la mesa mientras dura la forja o el clímax. */
    public static boolean hidesWorkbench() {
        return mode == FORGING || mode == REVEAL;
    }

    public static boolean forging() {
        return mode == FORGING;
    }

    public static boolean revealing() {
        return mode == REVEAL;
    }

    static boolean forgingOrReveal() { return mode == FORGING || mode == REVEAL; }

    static boolean hold() { return mode == FORGING && hold; }

    static ItemStack item() { return item; }

    static float forgeSeconds() { return mode == FORGING ? t() : 0f; }

    static float revealTime() { return mode == REVEAL ? t() : 0f; }

    /**
     * Dividing by at least 1 keeps a zero total from dividing by zero. REVEAL always reports a
     * full bar, and NONE and UPGRADE report zero. Example: 30 of 40 ticks gives 0.75.
     */
    static float progress() {
        return mode == FORGING ? Mth.m_14036_(progressTicks / Math.max(1f, totalTicks), 0f, 1f)
                : mode == REVEAL ? 1f : 0f;
    }

    static float punch() { return punch; }

    /**
     * Only the mode and the transient state are cleared here. The start methods set everything
     * else.
     */
    public static void reset() {
        mode = NONE;
        item = ItemStack.f_41583_;
        table = null;
        SPARKS.clear();
        flash = 0f;
        hold = false;
        holding = false;
    }

    // ============================== forja (batch) ==============================

    /** Empieza a forjar un lote conocido. */
    static void startForge(ItemStack stack, int total, int ticks, int strikeEvery, boolean needsHold,
                           @Nullable BlockPos pos) {
        // ticks, strikeEvery and total below 1 are raised to 1.
        mode = FORGING;
        startNs = System.nanoTime();
        // strikes = 0 together with this timestamp makes hammerAngle play the entry pose first.
        lastStrikeNs = startNs;
        totalTicks = Math.max(1, ticks);
        strikeTicks = Math.max(1, strikeEvery);
        progressTicks = 0f;
        item = stack.m_41777_();
        count = Math.max(1, total);
        table = pos;
        color = WorkbenchScreen.nameColor(stack);
        hold = needsHold;
        holding = false;
        serverHolding = false;
        strikes = 0;
        doneArrived = false;
        revealSounded = false;
        flash = 0f;
        SPARKS.clear();
        if (WorkbenchClient.cfg().forgeAnimation) {
            TableView.absorb();
        }
    }

    /** Estado local del input de mantener. */
    static void setHolding(boolean down) {
        // Repeated key states and input outside a hold-mode forge are ignored.
        if (mode != FORGING || !hold || down == holding) {
            return;
        }
        holding = down;
        // With strikeTicks = 10 the period is 0.5 s and the offset is 0.275 s, so hammerAngle sees
        // a = 0.55. The hammer is then partway up its rise, not frozen at the hit pose.
        if (down) {
            // Al volver a pulsar, el siguiente golpe arranca a mitad del ciclo de forja.
            lastStrikeNs = System.nanoTime() - (long) ((strikeTicks / 20f) * 0.55f * 1e9f);
        }
    }

    static boolean holding() {
        return holding;
    }

    /** Golpe del servidor: actualiza la cadencia y da el impacto. */
    static void strike(int age, int total) {
        if (mode != FORGING) {
            return;
        }
        // Server values replace the locally predicted progress and restart the hammer cycle.
        lastStrikeNs = System.nanoTime();
        strikes++;
        progressTicks = age;
        totalTicks = Math.max(1, total);
        punch = 1f;
        flash = Math.max(flash, 0.10f);
        WorkbenchClient.shake(0.7f, 5);
        // La pieza de la mesa también recibe su temblor.
        if (WorkbenchClient.cfg().forgeAnimation) {
            TableView.impact();
        }
    }

    /** Progreso del servidor: ancla la barra fluida a la realidad. */
    static void progress(int age, int total, boolean srvHolding) {
        if (mode != FORGING) {
            return;
        }
        progressTicks = age;
        totalTicks = Math.max(1, total);
        serverHolding = srvHolding;
    }

    /**
     * La forja terminó: salta al clímax. Sin animación cierra con un sonido breve. Devuelve si hay
     * revelado.
     */
    static boolean done(ItemStack stack, int total) {
        // Set even outside FORGING, so a late done still stops the "Finishing..." title. Returns
        // true only when the mode switches to REVEAL.
        doneArrived = true;
        if (mode != FORGING) {
            return false;
        }
        // With the forge animation off there is no REVEAL. The mode drops straight to NONE.
        if (!WorkbenchClient.cfg().forgeAnimation) {
            mode = NONE;
            ui(SoundEvents.f_12275_, 1.4f, 0.4f);
            return false;
        }
        mode = REVEAL;
        // Restarting startNs makes every REVEAL time offset count from the moment done arrives.
        startNs = System.nanoTime();
        item = stack.m_41777_();
        count = Math.max(1, total);
        color = WorkbenchScreen.nameColor(stack);
        flash = 0.9f;
        revealSounded = false;
        WorkbenchClient.shake(1f, 8);
        return true;
    }

    /** La forja no llegó a buen puerto: fuera la animación. */
    static void fail() {
        // An UPGRADE animation is not affected.
        if (mode == FORGING || mode == REVEAL) {
            mode = NONE;
        }
    }

    // ============================== tecla / clic ==============================

    private static void escape() {
        // Only FORGING cancels on the server side. In the other modes Esc acts like a click.
        if (mode == FORGING) {
            // Esc durante la forja la cancela.
            WorkbenchClient.cancel();
            mode = NONE;
        } else {
            skip();
        }
    }

    private static void skip() {
        if (mode == REVEAL) {
            // The climax ignores clicks for its first 0.6 s, before the headline starts to grow.
            if (t() > 0.6f) {
                mode = NONE;
            }
        } else if (mode == UPGRADE) {
            // Moving startNs back makes t() equal UPGRADE_REVEAL right away. Setting strikesSeen
            // to the hit count stops renderUpgrade from firing the skipped hits.
            if (t() < UPGRADE_REVEAL) {
                // Salta directo al revelado sin reproducir los golpes pendientes.
                startNs = System.nanoTime() - (long) (UPGRADE_REVEAL * 1e9f);
                strikesSeen = UPGRADE_HITS.length;
            } else if (t() > UPGRADE_REVEAL + 0.3f) {
                mode = NONE;
            }
        }
        // Durante FORGING no se salta.
    }

    // ============================== martillo ==============================

    /**
     * Ángulo del martillo: oscila alzado mientras se espera el mantener; si no, sigue el ritmo de
     * forja contado desde el último golpe.
     */
    static float hammerAngle(long now) {
        double tt = now / 1e9;
        if (hold && !holding) {
            return RAISED + (float) Math.sin(tt * 3.0) * 4f;
        }
        // Worked timeline for strikeTicks = 10, a period of 0.5 s: rebound to 60 ms, rise to 350
        // ms, elbow to 440 ms, swing to 500 ms. After that the angle holds at HIT until the next
        // server strike resets lastStrikeNs. The period is never below 0.15 s.
        float period = Math.max(0.15f, strikeTicks / 20f);
        float a = ((now - lastStrikeNs) / 1e9f) / period;
        // Only before the first server strike, the first 12% of the period plays the entry pose
        // instead of the rebound. This works because startForge sets lastStrikeNs to startNs.
        if (strikes == 0 && a < 0.12f) {
            return RAISED + 30f * (1f - a / 0.12f);                  // entra a la mano
        }
        if (a < 0.12f) {
            return Mth.m_14179_(a / 0.12f, HIT, 80f);               // rebota tras el golpe
        }
        if (a < 0.70f) {
            // 1 - (1 - k)^2 makes the climb fast at first and slow near the top.
            float k = (a - 0.12f) / 0.58f;
            return Mth.m_14179_(1f - (1f - k) * (1f - k), 80f, RAISED); // sube cargando
        }
        if (a < 0.88f) {
            return Mth.m_14179_((a - 0.70f) / 0.18f, RAISED, RAISED - 9f); // alza el codo
        }
        if (a < 1f) {
            float k = (a - 0.88f) / 0.12f;
            // k * k makes the downswing accelerate into the hit.
            return Mth.m_14179_(k * k, RAISED - 9f, HIT);           // ¡zas!
        }
        return HIT;                                                 // en el golpe
    }

    // ============================== golpe rápido ==============================

    private static long slotFlashMs;
    private static long lastQuickMs;

    /** Fogonazo discreto sobre el slot, chispas, sonido y swing de la mano. */
    static void quickStrike(int x, int y, int rgb) {
        long now = System.currentTimeMillis();
        // Calls within 120 ms of the last accepted one are dropped whole, with no flash, sparks or
        // sound. That allows about 8 per second.
        if (now - lastQuickMs < 120) {
            return;                                    // tope ~8/s
        }
        lastQuickMs = now;
        slotFlashMs = now;
        burst(x, y, 10, rgb, 120f);
        ui(SoundEvents.f_11671_, 1.5f + RANDOM.m_188501_() * 0.3f, 0.18f);
        // Balancea la mano del jugador.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /** Destello breve sobre el slot centrado en {@code (cx,cy)}. */
    static void renderSlotFlash(GuiGraphics g, int cx, int cy) {
        long age = System.currentTimeMillis() - slotFlashMs;
        if (age > 300) {
            return;
        }
        // Over 300 ms the alpha goes from 1 to 0 and the half-size from 9 to 19. At 150 ms it is
        // alpha 0.5 and half-size 14.
        float a = 1f - age / 300f;
        int r = 9 + Math.round((1f - a) * 10f);
        g.m_280509_(cx - r, cy - r, cx + r, cy + r, GalaxyColors.fade(0xFFFFFFFF, 0.35f * a));
    }

    // ============================== mejora ==============================

    /**
     * Mejora confirmada. Solo se anima si está activada, la pieza no está vacía, no hay forja ni
     * clímax en curso y la acción es una de las conocidas.
     */
    public static void upgrade(ItemStack piece, int argb, @Nullable Component serverMessage, int action) {
        if (!WorkbenchClient.cfg().upgradeAnimation || piece.m_41619_()) {
            return;
        }
        // An upgrade never interrupts a forge or its climax. It is simply not animated.
        if (mode == FORGING || mode == REVEAL) {
            return;
        }
        // 1 nivel, 2 ascenso, 3 prestigio, 4 variante, 7 aspecto
        if (action != 1 && action != 2 && action != 3 && action != 4 && action != 7) {
            // Any other action code produces no animation. Code 1 falls to the default label.
            return;
        }
        mode = UPGRADE;
        startNs = System.nanoTime();
        item = piece.m_41777_();
        // The OR always forces full opacity, whatever alpha argb carries.
        color = 0xFF000000 | argb;
        message = serverMessage;
        label = switch (action) {
            case 2 -> WorkbenchClient.tr("up.ascend", "¡ASCENSO DE FASE!");
            case 3 -> WorkbenchClient.tr("up.prestige", "¡PRESTIGIO!");
            case 4 -> WorkbenchClient.tr("up.variant", "¡AFINADA!");
            case 7 -> WorkbenchClient.tr("up.skin", "¡ASPECTO FUSIONADO!");
            default -> WorkbenchClient.tr("up.level", "¡NIVEL SUBIDO!");
        };
        strikesSeen = 0;
        revealSounded = false;
        flash = 0f;
        punch = 0f;
        SPARKS.clear();
    }

    static void clientTick(Minecraft mc) {
        if (mode == REVEAL) {
            TableView.finaleTick(mc, t());
            if (t() > REVEAL_SECONDS) {
                mode = NONE;
            }
        }
        // UPGRADE also ends as soon as mc.f_91080_ is null.
        if (mode == UPGRADE && (t() > UPGRADE_END || mc.f_91080_ == null)) {
            mode = NONE;
        }
        // Guarda contra forjas que no llegaron al clímax: nada queda colgado.
        if (mode == FORGING && !hold && t() > totalTicks / 20f + 6f) {
            mode = NONE;
        }
    }

    private static void ui(SoundEvent e, float pitch, float vol) {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(e, pitch, vol));
    }

    // ============================== entrada de pantalla ==============================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Every click is cancelled while any effect runs, so the screen receives none.
        if (mode == NONE) {
            return;
        }
        skip();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (mode == NONE) {
            return;
        }
        // Cancelling after escape() keeps the screen from also handling Esc itself.
        if (event.getKeyCode() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            escape();
        }
        // Mientras dura la animación, la pantalla no recibe teclas.
        event.setCanceled(true);
    }

    /**
     * Cerrar la mesa durante la forja la cancela; en el clímax el cierre equivale a continuar. El
     * upgrade no se toca aquí.
     */
    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        // Only closing a WorkbenchScreen ends the forge or the climax.
        if (!(event.getScreen() instanceof WorkbenchScreen)) {
            return;
        }
        if (mode == FORGING) {
            WorkbenchClient.cancel();
            mode = NONE;
        } else if (mode == REVEAL) {
            mode = NONE;
        }
    }

    // ============================== dibujo ==============================

    private static final List<Spark> SPARKS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        long now = System.nanoTime();
        // On the very first frame there is no previous timestamp, so a nominal 16 ms step is used.
        float dt = lastFrameNs == 0 ? 0.016f : Mth.m_14036_((now - lastFrameNs) / 1e9f, 0f, 0.1f);
        // Updated in every mode, so the first frame after idling does not measure the whole idle
        // gap.
        lastFrameNs = now;

        // La barra sigue al mantener: avanza solo si lo sostienes, retrocede si lo dejas.
        if (mode == FORGING) {
            // The bar runs on real time at 20 ticks per second. It falls back at 10 per second
            // while the hold key is released. For 40 ticks, a continuous hold fills it in 2 s.
            // Server progress and strike calls overwrite this estimate.
            boolean advancing = !hold || holding;
            progressTicks = Mth.m_14036_(progressTicks + (advancing ? dt * 20f : -dt * 10f),
                    0f, totalTicks);
        }
        // punch decays from 1 to 0 in 0.25 s.
        punch = Math.max(0f, punch - dt * 4f);

        GuiGraphics g = event.getGuiGraphics();
        int w = event.getScreen().f_96543_;
        int h = event.getScreen().f_96544_;
        g.m_280168_().m_85836_();
        // z = 500 draws the effects above the screen's own contents. The pop in finally keeps the
        // pose stack balanced if a renderer throws.
        g.m_280168_().m_252880_(0f, 0f, 500f);
        try {
            switch (mode) {
                case FORGING -> renderForging(g, w, h);
                case REVEAL -> renderReveal(g, w, h);
                case UPGRADE -> renderUpgrade(g, w, h, dt);
                default -> {
                }
            }
            // Sparks and flash are updated even in NONE, so particles from a quick strike finish
            // their life.
            renderSparks(g, dt);
            if (flash > 0) {
                // A flash of 0.9 fades out in about 0.28 s.
                flash = Math.max(0f, flash - dt * 3.2f);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // --- forging ---

    private static void renderForging(GuiGraphics g, int w, int h) {
        Font f = GalaxyUi.font();
        float p = progress();
        g.m_280024_(0, h - 64, w, h, 0x00000000, 0xB0000000);

        // The bar is at most 220 px wide and keeps 30 px of margin on each side.
        int bw = Math.min(220, w - 60);
        int bx = (w - bw) / 2;
        int by = h - 26;

        // Título según el estado real de la tecla de mantener.
        boolean released = hold && !holding;           // tecla soltada
        long ms = System.currentTimeMillis();
        Component title;
        if (hold) {
            title = released
                    ? WorkbenchClient.tr("anim.hold", "Mantén %s para forjar ×%s", keyName(), count)
                    : WorkbenchClient.tr("anim.forging.n", "Forjando ×%s...", count);
        } else {
            // "Finishing..." shows when the local bar is full but done has not arrived yet.
            title = p >= 1f && !doneArrived
                    ? WorkbenchClient.tr("anim.finishing", "Terminando...")
                    : WorkbenchClient.tr("anim.forging", "Forjando...");
        }
        int tw = f.m_92852_(title);
        int titleColor = released ? GalaxyColors.lerpArgb(0xFFFF5A5A, 0xFFFFFFFF, 0.5f + 0.5f * (float)
                Math.sin(ms / 140.0)) : 0xFFF2F2F7;
        g.m_280480_(item, w / 2 - tw / 2 - 20, by - 22);
        g.m_280614_(f, GalaxyUi.bold(title.m_6881_()), w / 2 - tw / 2, by - 17, titleColor, true);

        if (hold) {
            keycap(g, bx + bw + 8, by - 3, holding);
        }

        GalaxyUi.card(g, bx, by, bw, 7, 0xC0000000, 0x50FFFFFF);
        // Example: with bw 220 and p 0.5, fill is 109 px.
        int fill = Math.round((bw - 2) * p);
        if (fill > 0) {
            int c1 = released ? 0xFFFF5A5A : 0xFFFFB84D;
            int c2 = released ? 0xFFB02020 : 0xFFFF5A3D;
            GalaxyUi.hGradient(g, bx + 1, by + 1, bx + 1 + fill, by + 6, c1, c2);
            g.m_280509_(bx + 1, by + 1, bx + 1 + fill, by + 2, 0x60FFFFFF); // brillo superior
            if (p < 1f) { // el frente caliente de la barra
                g.m_280509_(bx + fill - 1, by - 1, bx + fill + 1, by + 8, 0xE0FFFFFF);
            }
        }

        Component name = item.m_41786_().m_6881_()
                .m_130946_(count > 1 ? "  ×" + count : "");
        g.m_280614_(f, name, bx, by + 10, color, true);
        Component cancel = WorkbenchClient.tr("anim.cancel", "[Esc] Cancelar");
        g.m_280614_(f, cancel, bx + bw - f.m_92852_(cancel), by + 10, 0xFF8A8AA0, true);
    }

    private static Component keyName() {
        return Minecraft.m_91087_().f_91066_.f_92092_.m_90863_();
    }

    /** Insignia de tecla: se hunde y se enciende mientras mantienes. */
    private static void keycap(GuiGraphics g, int x, int y, boolean down) {
        Font f = GalaxyUi.font();
        Component k = keyName();
        int w = Math.max(14, f.m_92852_(k) + 8);
        int off = down ? 1 : 0;
        GalaxyUi.card(g, x, y + 2, w, 13, 0xFF20202C, 0);        // sombra
        GalaxyUi.card(g, x, y + off, w, 12, down ? 0xFFFFB84D : 0xFF3A3A4E,
                down ? 0xFFFFFFFF : 0xFF8A8AA0);
        g.m_280614_(f, k, x + (w - f.m_92852_(k)) / 2, y + 2 + off, down ? 0xFF1A1A1A : 0xFFFFFFFF, false);
    }

    // --- reveal ---

    private static void renderReveal(GuiGraphics g, int w, int h) {
        float t = t();
        // Plays once per climax. done clears the flag.
        if (!revealSounded) {
            revealSounded = true;
            ui(SoundEvents.f_144243_, 1.2f, 1f);
        }
        // The climax fades in from 0.55 to 0.90 s and fades out over the last 0.4 s before
        // REVEAL_SECONDS.
        float in = Mth.m_14036_((t - 0.55f) / 0.35f, 0f, 1f);
        float out = Mth.m_14036_((REVEAL_SECONDS - t) / 0.4f, 0f, 1f);
        float a = in * out;
        float cx = w / 2f;
        float cy = h * 0.40f;
        float radius = 40f;
        // Con el visor proyectado el flash nace donde está la pieza.
        if (TableView.projected()) {
            // Indices 0 and 1 are used as the centre and index 2 as the radius. The radius is
            // never below 24.
            float[] gs = TableView.ghostScreen();
            cx = gs[0];
            cy = gs[1];
            radius = Math.max(24f, gs[2]);
        }

        // This return comes after the sound, so the sound plays even while nothing is visible yet.
        if (a <= 0.01f) {
            return;
        }
        g.m_280509_(0, 0, w, h, GalaxyColors.fade(0xFF000000, 0.28f * a));

        float rt = t - 0.55f;
        if (rt > 0 && rt < 0.7f) {
            ring(g, cx, cy, radius * 0.6f + rt * 160f, GalaxyColors.fade(0xFFFFB84D, (1f - rt / 0.7f) * 0.55f));
        }

        Font f = GalaxyUi.font();
        Component head = GalaxyUi.bold(WorkbenchClient.tr("anim.forged", "¡FORJADO!"));
        // backOut overshoots to about 1.10, so the headline peaks near 1.98× before it settles at
        // 1.8×.
        float hs = 1.8f * backOut(Mth.m_14036_((t - 0.6f) / 0.35f, 0f, 1f));
        if (hs > 0.01f) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy - radius - 22f, 0f);
            g.m_280168_().m_85841_(hs, hs, 1f);
            g.m_280614_(f, head, -f.m_92852_(head) / 2, -4, GalaxyColors.fade(0xFFFFB84D, a), true);
            g.m_280168_().m_85849_();
        }

        Component name = item.m_41786_().m_6881_()
                .m_130946_(count > 1 ? "  ×" + count : "");
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy + radius + 12f, 0f);
        g.m_280168_().m_85841_(1.3f, 1.3f, 1f);
        g.m_280614_(f, name, -f.m_92852_(name) / 2, 0, GalaxyColors.fade(color, a), true);
        g.m_280168_().m_85849_();

        // The hint appears during the last 2 s, from t = 1 s.
        if (t > REVEAL_SECONDS - 2.0f) {
            Component hint = WorkbenchClient.tr("anim.continue", "Clic para continuar");
            g.m_280614_(f, hint, w / 2 - f.m_92852_(hint) / 2, h - 22, GalaxyColors.fade(0xFF8A8AA0, a), true);
        }
    }

    // --- upgrade ---

    private static void renderUpgrade(GuiGraphics g, int w, int h, float dt) {
        float t = t();
        // The upgrade fades in over 0.25 s and fades out from 3.0 to 3.4 s.
        float in = Mth.m_14036_(t / 0.25f, 0f, 1f);
        float out = Mth.m_14036_((UPGRADE_END - t) / 0.4f, 0f, 1f);
        float a = in * out;
        float cx = w / 2f;
        float cy = h / 2f - 10;

        // Golpes cuyo instante ya pasó: impacto, chispas y sonido, una sola vez cada uno.
        for (int i = strikesSeen; i < UPGRADE_HITS.length; i++) {
            // strikesSeen persists between frames, so each hit fires once. If a frame arrives
            // late, every hit whose time has passed fires in that frame, in order.
            if (t < UPGRADE_HITS[i]) {
                break;
            }
            strikesSeen = i + 1;
            punch = 1f;
            shakeUi = 1f;
            flash = Math.max(flash, 0.18f);
            burst(cx, cy, 16, color, 200f);
            burst(cx, cy, 6, 0xFFFFFFFF, 140f);
            // Pitch rises with each hit: 0.85, 0.97, 1.09.
            ui(SoundEvents.f_11671_, 0.85f + 0.12f * i, 0.55f);
        }
        boolean revealed = t >= UPGRADE_REVEAL;
        if (revealed && !revealSounded) {
            revealSounded = true;
            flash = 0.9f;
            burst(cx, cy, 42, color, 280f);
            ui(SoundEvents.f_12275_, 1.25f, 0.6f);
            ui(SoundEvents.f_144243_, 1.0f, 1f);
        }
        shakeUi = Math.max(0f, shakeUi - dt * 8f);

        g.m_280168_().m_85836_();
        // This translation sits inside the push and is undone by the pop at the end.
        if (shakeUi > 0) {
            g.m_280168_().m_252880_((RANDOM.m_188501_() - 0.5f) * 4f * shakeUi,
                    (RANDOM.m_188501_() - 0.5f) * 4f * shakeUi, 0f);
        }
        g.m_280509_(0, 0, w, h, GalaxyColors.fade(0xFF06060C, 0.72f * a));

        if (revealed) {
            // Cohetón de luz: rayos girando que se abren, luego el nimbo de color.
            float r = Mth.m_14036_((t - UPGRADE_REVEAL) / 0.4f, 0f, 1f);
            // The rays open fully over 0.4 s after the reveal.
            rays(g, cx, cy, 18, 160f * r * a, 3, t * 20f, GalaxyColors.fade(color, 0.22f * a));
            float rt = t - UPGRADE_REVEAL;
            if (rt < 0.7f) {
                ring(g, cx, cy, 24f + rt * 170f, GalaxyColors.fade(color, 1f - rt / 0.7f));
            }
        } else {
            // Anticipación: el aro carga y late más fuerte con cada impacto previo.
            float glow = 0.15f + 0.12f * strikesSeen;
            // Glow steps with each hit: 0.15, 0.27, 0.39, 0.51.
            ring(g, cx, cy, 34f + 3f * (float) Math.sin(t * 9.0), GalaxyColors.fade(color, glow * a));
        }
        // Ondas residuales de los impactos recientes.
        for (int i = 0; i < strikesSeen && !revealed; i++) {
            float rt = t - UPGRADE_HITS[i];
            if (rt >= 0 && rt < 0.45f) {
                ring(g, cx, cy, 18f + rt * 120f, GalaxyColors.fade(color, (1f - rt / 0.45f) * 0.8f));
            }
        }

        // La pieza: crece al entrar, tiembla con cada golpe y late tras el revelado.
        float scale = 3.5f * (0.75f + 0.25f * in) * (1f + 0.14f * punch)
                * (revealed ? 1f + 0.08f * (float) Math.sin((t - UPGRADE_REVEAL) * 4.0) : 1f);
        // Scale runs from 2.625 on entry to 3.5, up to about 3.99 on a hit. Multiplying by out
        // shrinks the piece during the fade.
        drawItem(g, item, cx, cy, scale * out);
        if (!revealed) {
            hammer(g, cx, cy, t, a);
        }

        Font f = GalaxyUi.font();
        if (revealed && label != null) {
            float ls = 1.7f * backOut(Mth.m_14036_((t - UPGRADE_REVEAL) / 0.35f, 0f, 1f));
            if (ls > 0.01f) {
                Component head = GalaxyUi.bold(label);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, cy - 50f, 0f);
                g.m_280168_().m_85841_(ls, ls, 1f);
                g.m_280614_(f, head, -f.m_92852_(head) / 2, -4, GalaxyColors.fade(color, a), true);
                g.m_280168_().m_85849_();
            }
            Component name = item.m_41786_();
            g.m_280614_(f, name, Math.round(cx) - f.m_92852_(name) / 2, Math.round(cy + 36),
                    GalaxyColors.fade(WorkbenchScreen.nameColor(item), a), true);
            if (message != null) {
                int mw = Math.min(260, w - 40);
                GalaxyUi.wrapped(g, message, Math.round(cx) - mw / 2, Math.round(cy + 50), mw,
                        GalaxyColors.fade(0xFFF2F2F7, a));
            }
        } else {
            Component work = GalaxyUi.bold(WorkbenchClient.tr("anim.upgrading", "Mejorando..."));
            GalaxyUi.centered(g, work, Math.round(cx), Math.round(cy + 40), GalaxyColors.fade(0xFFFFB84D, a));
        }
        if (t > 0.4f) {
            Component hint = WorkbenchClient.tr("anim.skip", "Clic para saltar");
            g.m_280614_(f, hint, Math.round(cx) - f.m_92852_(hint) / 2, h - 22,
                    GalaxyColors.fade(0xFF8A8AA0, a), true);
        }
        g.m_280168_().m_85849_();
    }

    // --- martillo de la mejora ---

    /**
     * Martillo pixelado junto a la pieza: carga, cae y vuelve en cada uno de los impactos de
     * {@link #UPGRADE_HITS}, y se desvanece al llegar el revelado.
     */
    private static void hammer(GuiGraphics g, float cx, float cy, float t, float alpha) {
        // Ángulo del martillo en grados: alzado en reposo, negativo al golpear.
        float raised = 22f; // alzada
        float hit = -74;    // golpea la pieza
        float angle = raised;
        // The first hit whose window contains t wins. Around 0.53 to 0.59 s, the first hit's
        // return therefore overrides the second hit's charge. For the hit at 0.45 the windows are:
        // charge 0.13 to 0.37, fall 0.37 to 0.45, return 0.45 to 0.59.
        for (float s : UPGRADE_HITS) {
            if (t >= s - 0.32f && t < s - 0.08f) {           // carga hacia atrás
                float k = (t - (s - 0.32f)) / 0.24f;
                // k * k * (3 - 2k) eases both ends of the backswing.
                angle = Mth.m_14179_(k * k * (3f - 2f * k), raised - 18f, raised + 12f);
                break;
            } else if (t >= s - 0.08f && t < s) {            // cae de golpe (rápido)
                float k = (t - (s - 0.08f)) / 0.08f;
                angle = Mth.m_14179_(k * k, raised + 12f, hit);
                break;
            } else if (t >= s && t < s + 0.14f) {            // vuelve tras el impacto
                float k = (t - s) / 0.14f;
                angle = Mth.m_14179_(k, hit, raised - 18f);
                break;
            }
        }
        // The hammer fades out over the 0.2 s before UPGRADE_REVEAL, from 1.4 to 1.6 s.
        float fade = alpha * Mth.m_14036_((UPGRADE_REVEAL - t) / 0.2f, 0f, 1f);
        if (fade <= 0.02f) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + 44f, cy + 14f, 0f); // pivote, bajo la pieza, a la derecha
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        int wood = GalaxyColors.fade(0xFF7A4A24, fade);
        int woodHi = GalaxyColors.fade(0xFFA36A3A, fade);
        int iron = GalaxyColors.fade(0xFF8C93A0, fade);
        int ironHi = GalaxyColors.fade(0xFFD6DCE6, fade);
        int ironLo = GalaxyColors.fade(0xFF4A505C, fade);
        g.m_280509_(-2, -40, 2, 6, wood);        // mango
        g.m_280509_(-2, -40, -1, 6, woodHi);     // luz del mango
        g.m_280509_(-3, 0, 3, 6, GalaxyColors.fade(0xFF3A2414, fade)); // remate de cuero oscuro
        // cabeza de hierro
        g.m_280509_(-13, -50, 13, -36, iron);
        g.m_280509_(-13, -50, 13, -48, ironHi);  // cara de impacto
        g.m_280509_(-13, -38, 13, -36, ironLo);  // sombra inferior
        g.m_280509_(-15, -48, -13, -38, ironLo); // orejas del martillo
        g.m_280509_(13, -48, 15, -38, ironLo);
        g.m_280509_(-13, -46, -11, -40, GalaxyColors.fade(color, fade)); // cordón del maestro
        g.m_280168_().m_85849_();
    }

    private static void drawItem(GuiGraphics g, ItemStack stack, float cx, float cy, float scale) {
        if (stack.m_41619_() || scale <= 0.01f) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 50f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // The -8 offset centres the 16-pixel item on (cx, cy) after scaling.
        g.m_280480_(stack, -8, -8);
        g.m_280168_().m_85849_();
    }

    // ============================== primitivas ==============================

    /** Rayos de sol alrededor de un centro; {@code len} los hace abrirse. */
    static void rays(GuiGraphics g, float cx, float cy, int n, float len, int half, float rot, int argb) {
        if (len < 2 || ((argb >>> 24) & 0xFF) == 0) {
            return;
        }
        // Each ray fades from a transparent tip to argb near the centre, starting 6 px from it.
        int clear = argb & 0x00FFFFFF;
        PoseStack ps = g.m_280168_();
        for (int i = 0; i < n; i++) {
            ps.m_85836_();
            ps.m_252880_(cx, cy, 0f);
            ps.m_252781_(Axis.f_252403_.m_252977_(rot + i * 360f / n));
            g.m_280024_(-half, -Math.round(len), half, -6, clear, argb);
            ps.m_85849_();
        }
    }

    static void ring(GuiGraphics g, float cx, float cy, float r, int argb) {
        // Rings with alpha below 4 are skipped entirely.
        if (((argb >>> 24) & 0xFF) < 4) {
            return;
        }
        // Example: r = 40 gives 36 dots before the bounds are applied.
        int n = Mth.m_14045_(Math.round(r * 0.9f), 16, 72); // densidad acorde al tamaño visual
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            int x = Math.round(cx + (float) Math.cos(ang) * r);
            int y = Math.round(cy + (float) Math.sin(ang) * r);
            g.m_280509_(x - 1, y - 1, x + 1, y + 1, argb);
        }
    }

    // ============================== partículas ==============================

    private static final class Spark {
        float x, y, vx, vy, life, max;
        int color;
    }

    private static void burst(float x, float y, int n, int rgb, float speed) {
        // The list holds at most 240 sparks. Extra sparks from a burst are dropped silently.
        for (int i = 0; i < n && SPARKS.size() < 240; i++) {
            Spark s = new Spark();
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            // Each spark keeps between 35% and 100% of the given speed.
            float v = speed * (0.35f + RANDOM.m_188501_() * 0.65f);
            s.x = x;
            s.y = y;
            s.vx = (float) Math.cos(ang) * v;
            // Screen y grows downward, so subtracting from vy biases the sparks upward.
            s.vy = (float) Math.sin(ang) * v - speed * 0.25f; // ligero sesgo hacia arriba
            // Each spark lives 0.35 to 0.80 s.
            s.max = s.life = 0.35f + RANDOM.m_188501_() * 0.45f;
            // cerca de un tercio sale blanca
            s.color = RANDOM.m_188501_() < 0.3f ? 0xFFFFFFFF : (0xFF000000 | rgb);
            SPARKS.add(s);
        }
    }

    private static void renderSparks(GuiGraphics g, float dt) {
        if (SPARKS.isEmpty()) {
            return;
        }
        // Walking backwards lets remove(i) work without skipping the next spark.
        for (int i = SPARKS.size() - 1; i >= 0; i--) {
            Spark s = SPARKS.get(i);
            s.life -= dt;
            if (s.life <= 0) {
                SPARKS.remove(i);
                continue;
            }
            // Gravity pulls toward +y at 420 px/s². Horizontal drag removes about 1.5 per second.
            s.vy += 420f * dt; // gravedad
            s.vx *= 1f - dt * 1.5f;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            float a = s.life / s.max;
            int c = GalaxyColors.fade(s.color, a);
            int x = Math.round(s.x);
            int y = Math.round(s.y);
            g.m_280509_(x - 1, y - 1, x + 1, y + 1, c);
            // cola: el eco del movimiento da sensación de velocidad
            int tx = Math.round(s.x - s.vx * 0.02f);
            // The tail points 20 ms back along the velocity.
            int ty = Math.round(s.y - s.vy * 0.02f);
            g.m_280509_(Math.min(x, tx), Math.min(y, ty), Math.max(x, tx) + 1, Math.max(y, ty) + 1,
                    GalaxyColors.fade(s.color, a * 0.45f));
        }
    }

    /**
     * Maps 0 to 0 and 1 to 1, rising above 1 in between (about 1.10 near k = 0.58).
     */
    private static float backOut(float k) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        float x = k - 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }
}
