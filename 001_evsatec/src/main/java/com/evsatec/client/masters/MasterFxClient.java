package com.evsatec.client.masters;

import com.evsatec.EvsaTec;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.masters.MasterFxS2C;
import com.evsatec.util.GalaxyColors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Cliente: convierte {@link MasterFxS2C} en partículas (al instante y persistentes mientras duran), un viñeteo de estado (congelado / atado / tenido / miedo) y flashes a pantalla completa. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MasterFxClient {

    /* === Overlay ═════════════════════════════════════════════════════════════════════════ */

    public static final IGuiOverlay OVERLAY = (gui, g, pt, sw, sh) -> render(g, pt, sw, sh);

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int MAX_LIVE = 96;
    private static final int GOLD = 0xFFD54A;

    /* === Partículas persistentes ═════════════════════════════════════════════════════════ */

    private static final class Live {
        final byte kind;
        final int source;
        final int target;
        final Vec3 at; // bola / aura / punto de impacto
        Vec3 from; // origen del disparo
        final int ticks;
        final int color;
        final float power;
        final String text;
        int age;

        Live(MasterFxS2C m, Vec3 from) {
            this.kind = m.kind;
            this.source = m.source;
            this.target = m.target;
            this.at = new Vec3(m.x, m.y, m.z);
            this.from = from;
            this.ticks = Math.max(1, m.ticks);
            this.color = m.color & 0xFFFFFF;
            this.power = m.power;
            this.text = m.text;
        }
    }

    private static final java.util.List<Live> LIVE = new java.util.ArrayList<>();

    /* === Estado personal ═════════════════════════════════════════════════════════════════ */

    private static int frozenTicks, frozenTotal, frozenColor;
    private static int boundTicks, boundTotal, boundColor;
    private static int heldTicks, heldTotal, heldColor; // tenido por una presa
    private static int ritualTicks, ritualTotal, ritualColor; // ritual en curso
    private static int rewindTicks, rewindTotal, rewindColor; // retroceso del tiempo
    private static int flashTicks, flashTotal, flashColor;
    private static float flashAlpha;
    private static int rageTicks, rageTotal, rageColor; // enloquecido
    private static int guardTicks, guardTotal, guardColor, guardBlocks; // postura defensiva
    private static int pressureTicks, pressureTotal, pressureColor; // presión (miedo)
    private static int senseTicks, senseTotal, senseColor; // percepción extendida

    private static int clockTicks, clockTotal, clockColor;
    private static float clockSeconds;

    private static int trialTicks, trialTotal, trialColor, trialRank; // prueba activa contra el maestro (su nombre + rango)
    private static String trialMasterKey = "", trialMasterText = "";
    private static int trialNpc = -1; // el avatar, para leer la vida del rival
    private static int trialGoal = 100, trialEvery = 25; // hasta qué vida ganas y cada cuánto cambia de fase

    /** true mientras hay un mensaje grande en pantalla. */
    static boolean upperBusy() {
        return comboResult != null || comboBanner != null || banner != null;
    }

    /** Destello blanco a pantalla completa. */
    static void flashWhite(float alpha, int ticks) {
        flash(0xFFFFFF, alpha, ticks);
    }

    /* === Anuncios en pantalla ════════════════════════════════════════════════════════════ */

    private static final class Banner {
        private final java.util.function.Supplier<net.minecraft.network.chat.Component> title, sub;
        final int color, total;
        int ticks;
        final boolean stars; // fila de estrellas (renacimiento)
        final int starCount;

        Banner(net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component sub,
               int color, int ticks, boolean stars, int starCount) {
            this.title = () -> title;
            this.sub = () -> sub;
            this.color = color;
            this.total = Math.max(1, ticks);
            this.ticks = total;
            this.stars = stars;
            this.starCount = starCount;
        }

        /** Título y subtítulo que se evalúan al dibujar. */
        private Banner(java.util.function.Supplier<net.minecraft.network.chat.Component> title,
                       java.util.function.Supplier<net.minecraft.network.chat.Component> sub, int color, int ticks) {
            this.title = title;
            this.sub = sub;
            this.color = color;
            this.total = Math.max(1, ticks);
            this.ticks = total;
            this.stars = false;
            this.starCount = 0;
        }

        static Banner live(java.util.function.Supplier<net.minecraft.network.chat.Component> title,
                           java.util.function.Supplier<net.minecraft.network.chat.Component> sub, int color, int ticks) {
            return new Banner(title, sub, color, ticks);
        }

        net.minecraft.network.chat.Component title() {
            return title.get();
        }

        net.minecraft.network.chat.Component sub() {
            return sub.get();
        }
    }

    @Nullable
    private static Banner banner;

    /* === Combos de lucha ═════════════════════════════════════════════════════════════════ */

    /** Anuncio corto del combo (arranque, aprendizaje, acabado, fase de la prueba). */
    @Nullable
    private static Banner comboBanner;

    /** Si {@link #comboBanner} es el saludo de arranque; el resultado lo retira. */
    private static boolean comboBannerIsStart;

    /** Tarjeta central con el resultado del combo. */
    private static final class ComboResult {
        /** Clave de traducción del maestro; el texto es la reserva. */
        final String nameKey, nameText;
        final int color, result, landed, perfects, steps;
        final boolean ko;
        final String finisher;
        final int total;
        int ticks;

        ComboResult(String nameKey, String nameText, int color, int result, int landed, int perfects, int steps,
                    boolean ko, String finisher, int ticks) {
            this.nameKey = nameKey == null ? "" : nameKey;
            this.nameText = nameText == null ? "" : nameText;
            this.color = color;
            this.result = result;
            this.landed = landed;
            this.perfects = perfects;
            this.steps = Math.max(1, steps);
            this.ko = ko;
            this.finisher = finisher;
            this.total = Math.max(20, ticks);
            this.ticks = total;
        }
    }

    @Nullable
    private static ComboResult comboResult;

    /** Fase actual de la prueba (0 = la primera). */
    private static int trialPhase;

    private MasterFxClient() {}

    /** Vacía todo el estado (al salir del mundo). */
    public static void clear() {
        TimeStopFx.clear();
        MasterWorldFx.clear();
        MasterFx3D.clear();
        ComboFx3D.clear();
        ComboLinkHud.clear();
        LIVE.clear();
        banner = null;
        comboBanner = null;
        comboResult = null;
        trialTicks = 0;
        clockTicks = 0;
        flashTicks = 0;
        rewindTicks = 0;
        ritualTicks = heldTicks = boundTicks = frozenTicks = 0;
        senseTicks = pressureTicks = guardTicks = rageTicks = 0;
        trialMasterKey = "";
        trialMasterText = "";
        trialNpc = -1;
        trialPhase = 0;
    }

    /* === Recepción ═══════════════════════════════════════════════════════════════════════ */

    public static void handle(MasterFxS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer self = mc.f_91074_;
        if (level == null || self == null) return;

        int me = self.m_19879_();
        boolean mine = m.source == me;
        boolean onMe = m.target == me;
        int rgb = m.color & 0xFFFFFF;
        Vec3 at = new Vec3(m.x, m.y, m.z);
        RandomSource r = level.m_213780_();

        Entity source = entity(level, m.source);
        Entity target = entity(level, m.target);

        // La parte 3D no debe cortar el resto del efecto.
        try {
            MasterFx3D.handle(m, level, self);
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Efecto 3D de maestro: {}", e.toString());
        }
        // Seguimiento de combo (46, 47, 48): lo llevan ComboFx3D y ComboLinkHud.
        if (m.kind == 46 || m.kind == 47 || m.kind == 48) {
            try {
                ComboFx3D.master(m, mine);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.debug("[DB Galaxy] Efecto 3D de combo: {}", e.toString());
            }
            ComboLinkHud.handle(m, mine, onMe);
            if (m.kind == 47) {
                ParticleFx.ring(level, m.x, m.y, m.z, UP, 3.0, rgb);
            }
            return;
        }

        switch (m.kind) {
            case 0 -> {
                if (source != null) {
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.4, rgb);
                    for (int i = 0; i < count(4); i++) {
                        double a = r.m_188500_() * Math.PI * 2.0;
                        ParticleFx.wind(level, source.m_20185_() + Math.cos(a) * 0.6,
                                source.m_20186_() + 0.3 + r.m_188500_() * 1.4, source.m_20189_() + Math.sin(a) * 0.6,
                                UP, 1.2, rgb);
                    }
                }
                live(m, at);
            }
            case 1 -> {
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.2f * Math.max(0.5f, m.power), 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ - 0.6, at.f_82481_, UP, 1.2, rgb);
                if (source != null) {
                    Vec3 to = center(source);
                    Vec3 d = to.m_82546_(at);
                    int n = count(6);
                    for (int i = 0; i < n; i++) {
                        Vec3 p = at.m_82549_(d.m_82490_((double) i / Math.max(1, n)));
                        ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, 0.55f * (1f - (float) i / n) + 0.15f, rgb);
                    }
                    if (d.m_82556_() > 0.01) {
                        ParticleFx.speedLine(level, at.f_82479_, at.f_82480_, at.f_82481_, d, Math.min(4.0, d.m_82553_()));
                    }
                }
                if (mine) flash(rgb, 0.22f, 5);
            }
            case 2 -> {
                if (m.power < 0) {
                    removeLive((byte) 2, m.source);
                    break;
                }
                if (source != null)
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.4, rgb);
                live(m, at);
            }
            case 3 -> {
                MasterWorldFx.armStart(m.source, m.target, m.ticks, rgb);
                if (source != null) {
                    Vec3 h = hand(source);
                    ParticleFx.glint(level, h.f_82479_, h.f_82480_, h.f_82481_, 0.7f, 0xFFFFFF);
                }
            }
            case 4 -> {
                double radius = Math.max(1.5, m.power);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 1.1, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 0.65, 0xFFFFFF);
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.8f, 0xFFFFFF);
                int n = count(24);
                for (int i = 0; i < n; i++) { // ondas de choque horizontales
                    double a = i * Math.PI * 2.0 / n;
                    ParticleFx.flame(level, at.f_82479_, at.f_82480_ - 0.4, at.f_82481_,
                            Math.cos(a) * 0.35, 0.02 + r.m_188500_() * 0.05, Math.sin(a) * 0.35, rgb);
                }
                ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_ - 1.0, at.f_82481_, count(12), 0.45 + radius * 0.04);
                ParticleFx.crack(level, at.f_82479_, ground(level, at), at.f_82481_, (float) (radius * 0.45), rgb, 90);
                if (mine || near(self, at, radius + 3.0)) flash(rgb, 0.12f, 5);
                live(m, at);
            }
            case 5 -> {
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.4f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ - 0.9, at.f_82481_, UP, 1.3, rgb);
                ParticleFx.pillar(level, at.f_82479_, at.f_82480_ - 1.0, at.f_82481_, 2.6f, 0.35f, rgb, 8);
                for (int i = 0; i < count(3); i++)
                    ParticleFx.speedLine(level, at.f_82479_ + r.m_188583_() * 0.3, at.f_82480_,
                            at.f_82481_ + r.m_188583_() * 0.3, UP, 2.0);
                if (mine) flash(0xFFFFFF, 0.35f, 5);
                live(m, at);
            }
            case 6 -> {
                if (target != null) {
                    Vec3 c = center(target);
                    ParticleFx.glint(level, c.f_82479_, c.f_82480_, c.f_82481_, 1.0f, rgb);
                    ParticleFx.ring(level, c.f_82479_, target.m_20186_() + 0.05, c.f_82481_, UP,
                            1.2 + target.m_20205_(), rgb);
                }
                if (onMe) {
                    heldTicks = heldTotal = m.ticks;
                    heldColor = rgb;
                }
                if (!hasLive((byte) 6, m.target)) live(m, at); // un solo persistente por presa
            }
            case 7 -> {
                removeLive((byte) 6, m.target);
                live(m, at);
            }
            case 8 -> {
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.4f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.8, rgb);
                for (int i = 0; i < count(10); i++) {
                    double a = r.m_188500_() * Math.PI * 2.0;
                    ParticleFx.spark(level, at.f_82479_ + Math.cos(a) * 1.6, at.f_82480_ + r.m_188583_() * 0.4,
                            at.f_82481_ + Math.sin(a) * 1.6, -Math.cos(a) * 0.14, 0, -Math.sin(a) * 0.14, rgb);
                }
                if (onMe) {
                    boundTicks = boundTotal = m.ticks;
                    boundColor = rgb;
                }
                live(m, at);
            }
            case 9 -> {
                if (source != null) {
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.6, rgb);
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 2.6f, 0.6f, rgb, 12);
                }
                if (mine) flash(rgb, 0.12f, 8);
                live(m, at);
            }
            case 10 -> {
                // Desde la mano de quien lanza.
                Vec3 from = source != null ? hand(source) : at.m_82520_(0, 1.0, 0);
                Vec3 dir = at.m_82546_(from);
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.6f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.6, rgb);
                for (int i = 0; i < count(10); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                            r.m_188583_() * 0.22, r.m_188583_() * 0.22, r.m_188583_() * 0.22, rgb);
                }
                for (int i = 0; i < count(5); i++) {
                    Vec3 p = from.m_82549_(dir.m_82490_(r.m_188500_()));
                    ParticleFx.speedLine(level, p.f_82479_, p.f_82480_, p.f_82481_, dir, 1.6);
                }
                if (mine) flash(rgb, 0.1f, 3);
                live(m, from);
            }
            case 11 -> {
                if (m.target < 0) { // parada global, sin objetivo
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 3.6, rgb);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, source != null ? source.m_20154_() : UP,
                            2.2, 0xFFFFFF);
                    ParticleFx.glint(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 1.6f, 0xFFFFFF);
                    if (mine) {
                        flash(0xFFFFFF, 0.55f, 5);
                        clockTicks = clockTotal = Math.min(50, Math.max(20, m.ticks));
                        clockColor = rgb;
                        clockSeconds = m.power;
                        TimeStopFx.start(m.ticks, false);
                    }
                    break;
                }
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.2f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.5, rgb);
                if (onMe) { // congelado
                    frozenTicks = frozenTotal = m.ticks;
                    frozenColor = rgb;
                    TimeStopFx.start(m.ticks, true);
                }
                removeLive((byte) 11, m.target);
                live(m, at);
            }
            case 12 -> {
                boolean time = m.power > 0.5f;
                removeLive((byte) 11, m.target);
                removeLive((byte) 6, m.target);
                removeLive((byte) 8, m.target);
                removeLive((byte) 25, m.target);
                if (time) {
                    ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 0.9f, 0xFFFFFF);
                    for (int i = 0; i < count(10); i++) {
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, r.m_188583_() * 0.18,
                                r.m_188583_() * 0.18, r.m_188583_() * 0.18, 15263999);
                    }
                }
                if (onMe) {
                    if (time && frozenTicks > 0) {
                        flash(0xFFFFFF, 0.3f, 5);
                        TimeStopFx.stop();
                    }
                    frozenTicks = 0;
                    heldTicks = 0;
                    boundTicks = 0;
                }
            }
            case 13 -> {
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ - 0.9, at.f_82481_, UP, 1.3, rgb);
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.0f, rgb);
                if (mine) {
                    rewindTotal = 16;
                    rewindTicks = 16;
                    rewindColor = rgb;
                }
                live(m, at);
            }
            case 14 -> {
                Vec3 from = source != null ? source.m_146892_().m_82520_(0, 1.4, 0) : at.m_82520_(0, 2.0, 0);
                if (source != null)
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.0, rgb);
                live(m, from);
            }
            case 15 -> {
                removeLive((byte) 14, m.source);
                double radius = Math.max(2.0, m.power);
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 3.0f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 1.2, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 0.75, 0xFFFFFF);
                double ra = r.m_188500_() * Math.PI;
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, new Vec3(Math.cos(ra), 0, Math.sin(ra)), radius, rgb);
                ParticleFx.pillar(level, at.f_82479_, ground(level, at), at.f_82481_, (float) (radius * 2.2), (float) (radius * 0.35), rgb, 18);
                int n = count(36);
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2.0 / n;
                    ParticleFx.flame(level, at.f_82479_, at.f_82480_, at.f_82481_, Math.cos(a) * 0.5, r.m_188583_() * 0.12, Math.sin(a) * 0.5, rgb);
                }
                for (int i = 0; i < count(18); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, r.m_188583_() * 0.35, r.m_188500_() * 0.35, r.m_188583_() * 0.35, 0xFFFFFF);
                }
                ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, count(18), 0.7);
                ParticleFx.crack(level, at.f_82479_, ground(level, at), at.f_82481_, (float) (radius * 0.6), rgb, 160);
                if (near(self, at, radius * 4)) flash(rgb, near(self, at, radius * 1.5) ? 0.45f : 0.22f, 10);
                live(m, at);
            }
            case 16 -> {
                if (source != null) {
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 4f, 0.9f, rgb, 20);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.4, 0xFFFFFF);
                }
                if (mine) {
                    ritualTicks = ritualTotal = m.ticks;
                    ritualColor = rgb;
                }
                live(m, at);
            }
            case 17 -> {
                if (source != null) {
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 6f, 0.8f, rgb, 30);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.4, rgb);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.4, 0xFFFFFF);
                }
                if (mine) {
                    int rank = Math.round(m.power);
                    String key = m.textKey;
                    String text = m.text;
                    banner = Banner.live(() -> Component.m_237110_("evsatec.masters.fx.rank_up", rank),
                            () -> Component.m_237110_("evsatec.masters.fx.rank_up.sub", MasterText.of(key, text)),
                            0xFF000000 | rgb, 90);
                }
                live(m, at);
            }
            case 18 -> {
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 3.0, rgb);
                ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 4f, 0.7f, rgb, 20);
                if (target != null)
                    ParticleFx.glint(level, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.4, target.m_20189_(), 1.2f, rgb);
                if (mine) {
                    // Se cierra el menú de maestros para ver el contrarreloj.
                    if (mc.f_91080_ instanceof MastersScreen) mc.m_91152_(null);
                    // Texto: meta, cada cuánto cambia de fase y nombre, separados por \u0001.
                    trialTicks = trialTotal = Math.max(20, m.ticks);
                    trialColor = rgb;
                    trialRank = Math.round(m.power);
                    String[] parts = m.text.split("\u0001", 3);
                    if (parts.length >= 3) {
                        trialGoal = parseInt(parts[0], 100);
                        trialEvery = parseInt(parts[1], 0);
                        trialMasterText = parts[2];
                    } else { // solo el nombre
                        trialGoal = 100;
                        trialEvery = 0;
                        trialMasterText = m.text;
                    }
                    trialMasterKey = m.textKey;
                    trialNpc = m.target;
                    trialPhase = 0;
                    var goal = trialGoal >= 100
                            ? Component.m_237115_("evsatec.masters.fx.trial_goal_defeat")
                            : Component.m_237110_("evsatec.masters.fx.trial_goal", trialGoal);
                    String key = trialMasterKey;
                    String text = trialMasterText;
                    int rank = trialRank;
                    banner = Banner.live(
                            () -> Component.m_237115_("evsatec.masters.fx.trial_start"),
                            () -> Component.m_237110_("evsatec.masters.fx.trial_start.sub", MasterText.of(key, text), rank)
                                    .m_130946_(" \u00b7 ").m_7220_(goal),
                            0xFF000000 | rgb, 80);
                }
            }
            case 19 -> {
                boolean passed = m.power > 0.5f;
                if (passed && source != null) {
                    for (int i = 0; i < count(6); i++) {
                        double a = i * Math.PI / 3.0;
                        ParticleFx.star(level, source.m_20185_() + Math.cos(a) * 1.2,
                                source.m_20186_() + 1.0 + r.m_188500_(), source.m_20189_() + Math.sin(a) * 1.2, 0.6f, GOLD);
                    }
                }
                if (mine) {
                    trialTicks = 0;
                    trialNpc = -1;
                    banner = new Banner(Component.m_237115_(
                            passed ? "evsatec.masters.fx.trial_pass" : "evsatec.masters.fx.trial_fail"),
                            Component.m_237115_(
                                    passed ? "evsatec.masters.fx.trial_pass.sub" : "evsatec.masters.fx.trial_fail.sub"),
                            0xFF000000 | rgb, 70, false, 0);
                }
            }
            case 20 -> {
                if (source != null) {
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 12f, 1.4f, GOLD, 60);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 4.0, GOLD);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.5, 0xFFFFFF);
                    Vec3 c = center(source);
                    ParticleFx.star(level, c.f_82479_, c.f_82480_, c.f_82481_, 3.0f, 0xFFFFFF);
                }
                if (mine) {
                    int n = Math.round(m.power);
                    flash(0xFFFFFF, 0.85f, 40);
                    banner = new Banner(Component.m_237110_("evsatec.masters.fx.rebirth", n),
                            Component.m_237115_("evsatec.masters.fx.rebirth.sub"),
                            -10934, 140, true, n);
                }
                live(m, at);
            }
            case 21 -> {
                // Arranque del combo: nombre del maestro y cuántas flechas.
                if (mine) {
                    comboResult = null;
                    comboBannerIsStart = true;
                    int arrows = Math.max(1, Math.round(m.power));
                    String key = m.textKey;
                    String text = m.text;
                    var keys = moveKeys(mc);
                    var go = Component.m_237110_("evsatec.masters.fx.combo_go", arrows, keys);
                    comboBanner = Banner.live(() -> GalaxyUi.bold(MasterText.of(key, text)), () -> go,
                            0xFF000000 | rgb, Math.max(30, m.ticks));
                }
                if (target != null) {
                    Vec3 c = center(target);
                    ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UP, 1.6, rgb);
                }
            }
            case 22 -> {
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.3, rgb);
                for (int i = 0; i < count(6); i++) {
                    ParticleFx.spark(level, at.f_82479_ + r.m_188583_() * 0.4, at.f_82480_ - 0.6,
                            at.f_82481_ + r.m_188583_() * 0.4, 0, 0.12 + r.m_188500_() * 0.1, 0, rgb);
                }
                ParticleFx.glint(level, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 0.8f, 0xFFFFFF);
                if (mine && mc.f_91080_ == null) {
                    comboBannerIsStart = false;
                    String key = m.textKey;
                    String text = m.text;
                    var learned = Component.m_237115_("evsatec.masters.fx.learn");
                    comboBanner = Banner.live(() -> GalaxyUi.bold(MasterText.of(key, text)), () -> learned,
                            0xFF000000 | rgb, 50);
                }
            }
            case 23 -> {
                finisher(level, m, at, rgb, source, target, r);
                if (mine && comboResult == null) {
                    comboBannerIsStart = false;
                    comboBanner = new Banner(GalaxyUi.bold(Component.m_237115_("evsatec.masters.finisher." + m.text)),
                            Component.m_237115_("evsatec.masters.fx.finisher"), 0xFF000000 | rgb, 34, false, 0);
                }
            }
            case 24 -> {
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 2.4f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 3.2, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 2.0, 0xFFFFFF);
                if (target != null)
                    ParticleFx.pillar(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), 5f, 0.9f, rgb, 24);
                for (int i = 0; i < count(16); i++) {
                    double a = i * Math.PI * 2.0 / 16.0;
                    ParticleFx.flame(level, at.f_82479_, at.f_82480_ - 0.6, at.f_82481_, Math.cos(a) * 0.4, 0.04, Math.sin(a) * 0.4, rgb);
                }
                ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_ - 1.0, at.f_82481_, count(10), 0.6);
                if (m.target == trialNpc) { // cambio de fase del maestro de la prueba
                    trialPhase = Math.round(m.power);
                    flash(rgb, 0.25f, 8);
                    String key = m.textKey, text = m.text;
                    var phaseTitle = GalaxyUi.bold(Component.m_237110_(
                            "evsatec.masters.fx.trial_phase", trialPhase + 1, trialPhases()));
                    var phaseSub = Component.m_237115_("evsatec.masters.fx.trial_phase.sub");
                    comboBanner = Banner.live(() -> phaseTitle,
                            () -> text.isEmpty() ? phaseSub : MasterText.of(key, text),
                            0xFF000000 | rgb, 50);
                }
                live(m, at);
            }
            case 25 -> {
                MasterWorldFx.jarStart(m.target, at, m.ticks);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_, UP, 1.6, rgb);
                ParticleFx.glint(level, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 1.2f, 0xFFFFFF);
                if (target != null) {
                    Vec3 c = center(target);
                    ParticleFx.ring(level, c.f_82479_, target.m_20186_() + 0.05, c.f_82481_, UP, 2.2 + target.m_20205_(), rgb);
                    for (int i = 0; i < count(10); i++) {
                        double a = r.m_188500_() * Math.PI * 2.0;
                        ParticleFx.wind(level, c.f_82479_ + Math.cos(a) * 1.4, target.m_20186_() + r.m_188500_() * 1.5,
                                c.f_82481_ + Math.sin(a) * 1.4, UP, 1.6, rgb);
                    }
                }
                if (onMe) {
                    boundTicks = boundTotal = m.ticks + 20;
                    boundColor = rgb;
                }
                removeLive((byte) 25, m.target);
                live(m, at);
            }
            case 26 -> {
                double y0 = source != null ? source.m_20186_() + 0.1 : at.f_82480_;
                ParticleFx.ring(level, at.f_82479_, y0, at.f_82481_, UP, 2.0, rgb);
                ParticleFx.glint(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 1.2f, 0xFFFFFF);
                if (mine) {
                    senseTotal = 40;
                    senseTicks = 40;
                    senseColor = rgb;
                    flash(rgb, 0.12f, 6);
                }
                live(m, at);
            }
            case 27 -> {
                if (target != null) {
                    Vec3 c = center(target);
                    ParticleFx.glint(level, c.f_82479_, c.f_82480_, c.f_82481_, 1.0f, rgb);
                }
                if (source != null)
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.6, rgb);
                removeLive((byte) 27, m.target);
                live(m, at);
            }
            case 28 -> {
                removeLive((byte) 27, m.target);
                double radius = Math.max(1.5, m.power);
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 2.2f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 1.2, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, radius * 0.7, 0xFFFFFF);
                int n = count(20);
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2.0 / n;
                    ParticleFx.flame(level, at.f_82479_, at.f_82480_, at.f_82481_, Math.cos(a) * 0.4,
                            r.m_188583_() * 0.15, Math.sin(a) * 0.4, rgb);
                }
                for (int i = 0; i < count(12); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, r.m_188583_() * 0.3,
                            r.m_188500_() * 0.3, r.m_188583_() * 0.3, 0xFFFFFF);
                }
                ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_ - 0.5, at.f_82481_, count(8), 0.5);
                if (near(self, at, 8.0)) flash(rgb, 0.15f, 5);
                live(m, at);
            }
            case 29 -> {
                if (source != null) {
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 4.5f, 0.8f, rgb, 20);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 2.2, rgb);
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.3, 0xFFFFFF);
                    Vec3 c = center(source);
                    ParticleFx.star(level, c.f_82479_, c.f_82480_, c.f_82481_, 1.6f, 0xFFFFFF);
                }
                if (mine) {
                    rageTicks = rageTotal = m.ticks;
                    rageColor = rgb;
                    flash(rgb, 0.25f, 6);
                }
                removeLive((byte) 29, m.source);
                live(m, at);
            }
            case 30 -> {
                if (m.power < 0) { // cancelado
                    removeLive((byte) 30, m.source);
                } else if (m.power < 0.5f) { // carga en la mano
                    if (source != null) {
                        Vec3 h = hand(source);
                        ParticleFx.glint(level, h.f_82479_, h.f_82480_, h.f_82481_, 0.8f, rgb);
                        ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.6, rgb);
                    }
                    removeLive((byte) 30, m.source);
                    live(m, at);
                } else { // disparo
                    removeLive((byte) 30, m.source);
                    Vec3 from = source != null ? hand(source) : at;
                    Vec3 dir = at.m_82546_(from);
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 2.0f, 0xFFFFFF);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir.m_82556_() > 1.0E-4 ? dir : UP, 1.8, rgb);
                    for (int i = 0; i < count(12); i++) {
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                r.m_188583_() * 0.25, r.m_188583_() * 0.25, r.m_188583_() * 0.25, rgb);
                    }
                    if (mine || near(self, at, 6.0)) flash(rgb, 0.18f, 5);
                    live(m, from);
                }
            }
            case 31 -> {
                ParticleFx.glint(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.3f, 0xFFFFFF);
                Vec3 dir = source != null ? at.m_82546_(center(source)) : UP;
                if (dir.m_82556_() < 1.0E-4) dir = UP;
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.0, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir, 1.6, 0xFFFFFF);
                Vec3 n = dir.m_82541_();
                for (int i = 0; i < count(8); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, n.f_82479_ * 0.3 + r.m_188583_() * 0.12,
                            n.f_82480_ * 0.3 + r.m_188583_() * 0.12, n.f_82481_ * 0.3 + r.m_188583_() * 0.12, rgb);
                }
                if (source != null) {
                    Vec3 h = hand(source);
                    ParticleFx.glint(level, h.f_82479_, h.f_82480_, h.f_82481_, 0.5f, rgb);
                }
                if (m.power > 1.2f) ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.6f, rgb);
                if (onMe) flash(0xFFFFFF, 0.3f, 4);
                live(m, at);
            }
            case 32 -> {
                if (source != null) {
                    ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.4, rgb);
                    Vec3 c = center(source);
                    ParticleFx.glint(level, c.f_82479_, c.f_82480_, c.f_82481_, 1.2f, 0xFFFFFF);
                }
                if (mine) {
                    guardTicks = guardTotal = m.ticks;
                    guardColor = rgb;
                    guardBlocks = Math.round(m.power);
                }
                removeLive((byte) 32, m.source);
                live(m, at);
            }
            case 33 -> {
                ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.0f, 0xFFFFFF);
                Vec3 dir = target != null && source != null ? center(target).m_82546_(center(source)) : UP;
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, dir.m_82556_() > 1.0E-4 ? dir : UP, 0.9, rgb);
                for (int i = 0; i < count(8); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_, r.m_188583_() * 0.2,
                            r.m_188583_() * 0.2, r.m_188583_() * 0.2, rgb);
                }
                int left = Math.round(m.power);
                if (mine) {
                    guardBlocks = left;
                    flash(rgb, 0.1f, 3);
                    if (left <= 0) guardTicks = 0;
                }
                if (left <= 0) removeLive((byte) 32, m.source);
            }
            case 34 -> {
                if (m.target >= 0) { // efecto sobre un objetivo
                    if (onMe) {
                        pressureTicks = pressureTotal = Math.max(10, m.ticks);
                        pressureColor = rgb;
                        flash(0x000000, 0.35f, 8);
                    }
                    break;
                }
                double radius = Math.max(2.0, m.power);
                double y = ground(level, at); // el pulso pisa el suelo
                ParticleFx.ring(level, at.f_82479_, y + 0.05, at.f_82481_, UP, radius, rgb);
                ParticleFx.ring(level, at.f_82479_, y + 0.05, at.f_82481_, UP, radius * 0.6, 2755130);
                if (source != null)
                    ParticleFx.pillar(level, source.m_20185_(), source.m_20186_(), source.m_20189_(), 3f, 0.6f, rgb, 16);
                ParticleFx.crack(level, at.f_82479_, y, at.f_82481_, (float) (radius * 0.4), rgb, 120);
                if (mine) flash(rgb, 0.15f, 6);
                live(m, at);
            }
            case 35 -> {
                boolean sealed = m.power > 0.5f;
                removeLive((byte) 25, m.target);
                MasterWorldFx.jarTrap(m.target, at, m.ticks, sealed);
                ParticleFx.star(level, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, sealed ? 2.0f : 1.3f,
                        sealed ? GOLD : 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, UP, 1.0, rgb);
                ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, 2.4f, 0.4f, rgb, 14);
                if (sealed && (mine || near(self, at, 10))) flash(rgb, 0.18f, 5);
                if (onMe && !sealed) {
                    boundTicks = boundTotal = m.ticks;
                    boundColor = rgb;
                }
                if (!sealed) live(m, at);
            }
            case 36 -> {
                removeLive((byte) 35, m.target);
                removeLive((byte) 25, m.target);
                MasterWorldFx.jarBreak(m.target, at);
                ParticleFx.star(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 1.6f, 0xFFFFFF);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, UP, 1.8, rgb);
                ParticleFx.debrisBurst(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, count(14), 0.45);
                for (int i = 0; i < count(10); i++) {
                    ParticleFx.spark(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_,
                            r.m_188583_() * 0.25, r.m_188500_() * 0.3, r.m_188583_() * 0.25, 13148794);
                }
                if (onMe) {
                    boundTicks = 0;
                    flash(0xFFFFFF, 0.25f, 4);
                }
            }
            case 37 -> {
                boolean grabbed = m.power > 0.5f;
                MasterWorldFx.armGrab(m.source, grabbed, m.ticks, at);
                if (grabbed) {
                    ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.3f, 0xFFFFFF);
                    ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.2, rgb);
                    for (int i = 0; i < count(8); i++) {
                        ParticleFx.spark(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                r.m_188583_() * 0.2, r.m_188583_() * 0.2, r.m_188583_() * 0.2, rgb);
                    }
                    if (mine) ZenkaiClient.shake(0.4f, 4);
                }
            }
            case 38 -> comboResult(mc, level, m, at, rgb, mine);
            default -> {
            }
        }
    }

    /** Resultado del combo: partículas para todos y, para quien lo hizo, la tarjeta y su sonido. */
    private static void comboResult(Minecraft mc, ClientLevel level, MasterFxS2C m, Vec3 at, int rgb, boolean mine) {
        int result = Mth.m_14045_(Math.round(m.power), 0, 3);
        if (result == 3) {
            ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.0, 11583173);
        } else if (result > 0) {
            ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, result == 2 ? 2.6 : 1.8,
                    result == 2 ? GOLD : rgb);
            ParticleFx.star(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, result == 2 ? 2.0f : 1.3f, 0xFFFFFF);
        } else {
            ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.2, 15423319);
        }
        if (!mine) return;
        // Texto: aciertos, perfectos, pasos, ko, acabado y nombre, separados por \u0001.
        String[] p = m.text.split("\u0001", 6);
        int landed = p.length > 0 ? parseInt(p[0], 0) : 0;
        int perfects = p.length > 1 ? parseInt(p[1], 0) : 0;
        int steps = p.length > 2 ? parseInt(p[2], 1) : 1;
        boolean ko = p.length > 3 && "1".equals(p[3].trim());
        String finisher = p.length > 4 ? p[4].trim() : "none";
        String name = p.length > 5 ? p[5] : "";
        if (comboBannerIsStart) comboBanner = null;
        comboResult = new ComboResult(m.textKey, name, 0xFF000000 | rgb, result, Mth.m_14045_(landed, 0, steps),
                Mth.m_14045_(perfects, 0, steps), steps, ko, finisher, m.ticks);
        switch (result) {
            case 1 -> mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12211_.m_203334_(), 1.25f, 0.6f));
            case 2 -> {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12211_.m_203334_(), 1.6f, 0.7f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.2f, 1.0f));
                flash(GOLD, 0.18f, 8);
            }
            case 3 -> {
            }
            default -> mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.7f));
        }
    }

    /** Flechas y las teclas de movimiento configuradas. */
    static net.minecraft.network.chat.Component moveKeys(Minecraft mc) {
        var keys = net.minecraft.network.chat.Component.m_237113_("\u2191 \u2190 \u2193 \u2192");
        String wasd = mc.f_91066_.f_92085_.m_90863_().getString() + " "
                + mc.f_91066_.f_92086_.m_90863_().getString() + " "
                + mc.f_91066_.f_92087_.m_90863_().getString() + " "
                + mc.f_91066_.f_92088_.m_90863_().getString();
        return keys.m_130946_(" / ").m_130946_(wasd.toUpperCase(java.util.Locale.ROOT));
    }

    /** Acabado por tipo (combos de lucha): cada uno añade su pincelada encima del destello común. */
    private static void finisher(ClientLevel level, MasterFxS2C m, Vec3 at, int rgb,
                                 @Nullable Entity source, @Nullable Entity target, RandomSource r) {
        float power = Math.max(0.5f, m.power);
        ParticleFx.star(level, at.f_82479_, at.f_82480_, at.f_82481_, 1.4f + 0.3f * power, 0xFFFFFF);
        switch (m.text) {
            case "burst" -> {
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 2.5 + power, rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.5 + power * 0.5, 0xFFFFFF);
                for (int i = 0; i < count(20); i++)
                    ParticleFx.flame(level, at.f_82479_, at.f_82480_, at.f_82481_, r.m_188583_() * 0.3, r.m_188583_() * 0.2,
                            r.m_188583_() * 0.3, rgb);
            }
            case "meteor" -> {
                // Líneas cayendo desde arriba.
                for (int i = 0; i < count(6); i++)
                    ParticleFx.speedLine(level, at.f_82479_ + r.m_188583_() * 0.5, at.f_82480_ + 1.0, at.f_82481_ + r.m_188583_() * 0.5,
                            new Vec3(0, -1, 0), 2.6);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 2.0, rgb);
                live(m, at);
            }
            case "launch" -> { // vientos ascendentes
                for (int i = 0; i < count(5); i++)
                    ParticleFx.wind(level, at.f_82479_ + r.m_188583_() * 0.4, at.f_82480_ - 0.5,
                            at.f_82481_ + r.m_188583_() * 0.4, UP, 2.0 + r.m_188500_(), rgb);
                ParticleFx.ring(level, at.f_82479_, at.f_82480_ - 0.6, at.f_82481_, UP, 1.8, rgb);
            }
            case "drain", "regen" -> live(m, at);
            case "mark" -> {
                ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.4, rgb);
                live(m, at);
            }
            default -> ParticleFx.ring(level, at.f_82479_, at.f_82480_, at.f_82481_, UP, 1.8, rgb);
        }
    }

    private static void live(MasterFxS2C m, Vec3 from) {
        if (LIVE.size() >= MAX_LIVE) LIVE.remove(0);
        LIVE.add(new Live(m, from));
    }

    private static boolean hasLive(byte kind, int target) {
        for (Live l : LIVE) {
            if (l.kind == kind && l.target == target) return true;
        }
        return false;
    }

    /** Quita los persistentes de un tipo; algunos tipos se buscan por quien lanza, el resto por objetivo. */
    private static void removeLive(byte kind, int id) {
        if (id < 0) return;
        boolean bySource = kind == 14 || kind == 29 || kind == 30 || kind == 32 || kind == 2;
        LIVE.removeIf(l -> l.kind == kind && (bySource ? l.source == id : l.target == id));
    }

    /** Cuenta atrás de los estados y avance de las partículas persistentes. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            if (!LIVE.isEmpty() || banner != null || trialTicks > 0) clear(); // fuera del mundo
            return;
        }
        if (mc.m_91104_()) return; // en pausa todo se queda quieto
        frozenTicks = Math.max(0, frozenTicks - 1);
        boundTicks = Math.max(0, boundTicks - 1);
        heldTicks = Math.max(0, heldTicks - 1);
        ritualTicks = Math.max(0, ritualTicks - 1);
        rewindTicks = Math.max(0, rewindTicks - 1);
        flashTicks = Math.max(0, flashTicks - 1);
        clockTicks = Math.max(0, clockTicks - 1);
        trialTicks = Math.max(0, trialTicks - 1);
        rageTicks = Math.max(0, rageTicks - 1);
        guardTicks = Math.max(0, guardTicks - 1);
        pressureTicks = Math.max(0, pressureTicks - 1);
        senseTicks = Math.max(0, senseTicks - 1);

        if (banner != null && --banner.ticks <= 0) banner = null;
        if (comboBanner != null && --comboBanner.ticks <= 0) comboBanner = null;
        if (comboResult != null && --comboResult.ticks <= 0) comboResult = null;

        if (LIVE.isEmpty()) return;
        RandomSource r = level.m_213780_();
        java.util.Iterator<Live> it = LIVE.iterator();
        while (it.hasNext()) {
            Live l = it.next();
            try {
                tick(level, l, r);
            } catch (RuntimeException e) {
                it.remove(); // un efecto que falla se descarta
                continue;
            }
            if (++l.age > l.ticks) it.remove();
        }
    }

    /** Tipos que ya dibuja la parte 3D: sus partículas solo se refrescan cada 3 ticks. */
    private static boolean coveredBy3D(byte kind) {
        return switch (kind) {
            case 0, 2, 6, 8, 9, 11, 14, 16 -> true;
            default -> false;
        };
    }

    /** Un tick de una partícula persistente. */
    private static void tick(ClientLevel level, Live l, RandomSource r) {
        if (coveredBy3D(l.kind) && l.age % 3 != 0 && l.age != l.ticks) return;
        Entity source = entity(level, l.source);
        Entity target = entity(level, l.target);
        float t = (float) l.age / l.ticks; // 0 al empezar, 1 al acabar
        int rgb = l.color;
        switch (l.kind) {
            case 0 -> {
                if (source == null || !every(l.age, 5)) return;
                double a = l.age * 0.7;
                for (int k = 0; k < 2; k++) { // dos chispas orbitando
                    double ang = a + k * Math.PI;
                    ParticleFx.spark(level, source.m_20185_() + Math.cos(ang) * 0.7,
                            source.m_20186_() + 0.4 + r.m_188500_() * 1.2, source.m_20189_() + Math.sin(ang) * 0.7,
                            -Math.sin(ang) * 0.12, 0, Math.cos(ang) * 0.12, rgb);
                }
            }
            case 2 -> {
                // La bola que va cargando sobre quien la lanza.
                if (source == null) return;
                Vec3 ball = new Vec3(source.m_20185_(), source.m_20186_() + source.m_20206_() + 2.4 + 1.2 * t, source.m_20189_());
                float size = 0.35f + 1.6f * t;
                ParticleFx.glow(level, ball.f_82479_, ball.f_82480_, ball.f_82481_, size, rgb);
                ParticleFx.glow(level, ball.f_82479_, ball.f_82480_, ball.f_82481_, size * 0.55f, 0xFFFFFF);
                for (int i = 0; i < count(3); i++) { // chispas hacia el núcleo
                    Vec3 dir = new Vec3(r.m_188583_(), r.m_188583_() * 0.6, r.m_188583_()).m_82541_();
                    Vec3 p = ball.m_82549_(dir.m_82490_(7.0 + r.m_188500_() * 4.0));
                    Vec3 v = ball.m_82546_(p).m_82490_(0.09);
                    ParticleFx.spark(level, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                            r.m_188499_() ? rgb : 0xFFFFFF);
                }
                if (l.age % 10 == 0) ParticleFx.ring(level, ball.f_82479_, ball.f_82480_, ball.f_82481_, UP, 1.0 + 2.0 * t, rgb);
                if (l.age == l.ticks) {
                    ParticleFx.star(level, ball.f_82479_, ball.f_82480_, ball.f_82481_, 2.6f, 0xFFFFFF);
                    ParticleFx.ring(level, ball.f_82479_, ball.f_82480_, ball.f_82481_, UP, 3.5, rgb);
                }
            }
            case 4 -> {
                if (l.age != 4 && l.age != 8) break;
                double radius = Math.max(1.5, l.power) * (1.2 + l.age * 0.08);
                ParticleFx.ring(level, l.at.f_82479_, l.at.f_82480_ + 0.2, l.at.f_82481_, UP, radius,
                        l.age == 4 ? rgb : 0xFFFFFF);
            }
            case 5 -> {
                if (l.age != 1 || source == null) return;
                Vec3 c = center(source);
                ParticleFx.glint(level, c.f_82479_, c.f_82480_, c.f_82481_, 1.3f, 0xFFFFFF);
                ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(), UP, 1.4, rgb);
                for (int i = 0; i < count(8); i++) {
                    ParticleFx.spark(level, c.f_82479_, c.f_82480_, c.f_82481_, r.m_188583_() * 0.2,
                            r.m_188583_() * 0.2, r.m_188583_() * 0.2, rgb);
                }
            }
            case 6 -> {
                if (target == null) return;
                Vec3 c = center(target);
                double r2 = target.m_20205_() * 0.8 + 0.4;
                if (every(l.age, 2)) {
                    for (int k = 0; k < 2; k++) { // dos corrientes en espiral que suben por el cuerpo
                        double ang = l.age * 0.35 + k * Math.PI;
                        double y = target.m_20186_() + target.m_20206_() * (0.2 + 0.6 * ((l.age * 0.05 + k * 0.5) % 1.0));
                        ParticleFx.spark(level, c.f_82479_ + Math.cos(ang) * r2, y, c.f_82481_ + Math.sin(ang) * r2,
                                -Math.sin(ang) * 0.1, 0.02, Math.cos(ang) * 0.1, rgb);
                    }
                }
                if (every(l.age, 4)) ParticleFx.glow(level, c.f_82479_, c.f_82480_, c.f_82481_, Math.max(0.5f, target.m_20206_() * 0.4f), rgb);
                if (source != null && source != target && every(l.age, 3) && source.m_20280_(target) < 1600.0)
                    glowLine(level, hand(source), c, 0.6, 0.06f, rgb); // el hilo de la mano
            }
            case 7 -> {
                if (target == null) return;
                Vec3 c = center(target);
                ParticleFx.glow(level, c.f_82479_, c.f_82480_, c.f_82481_, 0.35f, rgb);
                Vec3 v = target.m_20184_();
                if (every(l.age, 2) && v.m_82556_() > 0.01)
                    ParticleFx.wind(level, c.f_82479_, c.f_82480_, c.f_82481_, v, 1.6, rgb); // estela del lanzado
            }
            case 8 -> {
                if (target == null || !every(l.age, 2)) return;
                double r2 = target.m_20205_() * 0.75 + 0.3;
                int points = count(10);
                for (int band = 0; band < 3; band++) { // tres aros girando en sentidos alternos
                    double y = target.m_20186_() + target.m_20206_() * (0.3 + band * 0.25);
                    double phase = l.age * 0.15 * (band % 2 == 0 ? 1 : -1);
                    for (int i = 0; i < points; i++) {
                        double a = phase + i * Math.PI * 2 / points;
                        ParticleFx.glow(level, target.m_20185_() + Math.cos(a) * r2, y,
                                target.m_20189_() + Math.sin(a) * r2, 0.11f, rgb);
                    }
                }
                if (l.age % 20 == 0) {
                    Vec3 cc = center(target);
                    ParticleFx.ring(level, cc.f_82479_, cc.f_82480_, cc.f_82481_, UP, 1.1, 0xFFFFFF);
                }
            }
            case 9 -> {
                if (source == null) return;
                if (every(l.age, 2)) ParticleFx.spark(level, source.m_20185_() + r.m_188583_() * 0.45,
                        source.m_20186_() + r.m_188500_() * 0.6, source.m_20189_() + r.m_188583_() * 0.45,
                        0, 0.08 + r.m_188500_() * 0.06, 0, rgb);
                if (every(l.age, 6)) ParticleFx.glint(level, source.m_20185_() + r.m_188583_() * 0.5,
                        source.m_20186_() + r.m_188500_() * source.m_20206_(), source.m_20189_() + r.m_188583_() * 0.5, 0.35f, 0xFFFFFF);
                if (l.age % 20 == 0) ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(),
                        UP, 1.1, rgb);
            }
            case 10 -> {
                if (l.age >= 5) return;
                float fade = 1.0f - l.age / 5.0f;
                glowLine(level, l.from, l.at, 0.35, 0.06f + 0.20f * fade, rgb);
                glowLine(level, l.from, l.at, 0.5, 0.05f + 0.06f * fade, 0xFFFFFF);
            }
            case 11 -> {
                if (target == null) return;
                if (l.age % 10 == 0) {
                    Vec3 c = center(target);
                    double a = r.m_188500_() * Math.PI; // un aro oblicuo girando
                    ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, new Vec3(Math.cos(a), 0, Math.sin(a)),
                            target.m_20206_() * 0.6 + 0.4, rgb);
                }
                if (every(l.age, 4)) ParticleFx.glint(level, target.m_20185_() + r.m_188583_() * target.m_20205_() * 0.5,
                        target.m_20186_() + r.m_188500_() * target.m_20206_(),
                        target.m_20189_() + r.m_188583_() * target.m_20205_() * 0.5, 0.3f, 15263999);
            }
            case 13 -> {
                // Estela desde el punto de partida hasta quien retrocede.
                if (source == null || l.age > 8) return;
                Vec3 to = center(source);
                if (l.age == 0) glowLine(level, l.at, to, 0.5, 0.2f, rgb);
                Vec3 p = to.m_82546_(l.at).m_82490_(l.age / 8.0).m_82549_(l.at);
                ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, 0.55f, rgb);
                if (l.age % 2 == 0) ParticleFx.glint(level, p.f_82479_, p.f_82480_, p.f_82481_, 0.5f, 0xFFFFFF);
                if (l.age == 8) ParticleFx.ring(level, to.f_82479_, source.m_20186_() + 0.05, to.f_82481_, UP, 1.3, rgb);
            }
            case 14 -> {
                // La bola viajando de su origen al destino, acelerando.
                double e = Math.pow(Math.min(1.0, t), 1.6);
                Vec3 p = l.at.m_82546_(l.from).m_82490_(e).m_82549_(l.from);
                float size = 0.45f + Math.max(0f, l.power) * 0.07f;
                ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, size, rgb);
                ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, size * 0.45f, 0xFFFFFF);
                for (int k = 0; k < 2; k++) {
                    double ang = l.age * 0.8 + k * Math.PI;
                    ParticleFx.spark(level, p.f_82479_ + Math.cos(ang) * size * 1.4, p.f_82480_ + Math.sin(ang * 0.5) * size,
                            p.f_82481_ + Math.sin(ang) * size * 1.4, 0, 0, 0, rgb);
                }
            }
            case 15 -> {
                double radius = Math.max(2.0, l.power);
                if (l.age == 4 || l.age == 9 || l.age == 14)
                    ParticleFx.ring(level, l.at.f_82479_, l.at.f_82480_, l.at.f_82481_, UP,
                            radius * (1.3 + l.age * 0.06), l.age == 9 ? 0xFFFFFF : rgb);
                if (l.age < 12)
                    ParticleFx.glow(level, l.at.f_82479_, l.at.f_82480_, l.at.f_82481_,
                            (float) (radius * 0.55 * (1.0f - l.age / 12.0f)) + 0.2f, rgb);
            }
            case 16 -> {
                if (source == null) return;
                if (every(l.age, 2)) {
                    int points = count(12);
                    double phase = l.age * 0.05;
                    for (int i = 0; i < points; i++) {
                        double a = phase + i * Math.PI * 2 / points;
                        ParticleFx.glow(level, source.m_20185_() + Math.cos(a) * 1.6, source.m_20186_() + 0.1,
                                source.m_20189_() + Math.sin(a) * 1.6, 0.1f, rgb);
                    }
                }
                if (every(l.age, 3)) {
                    double a = r.m_188500_() * Math.PI * 2;
                    ParticleFx.spark(level, source.m_20185_() + Math.cos(a) * 1.6, source.m_20186_() + 0.1,
                            source.m_20189_() + Math.sin(a) * 1.6, 0, 0.12, 0, r.m_188499_() ? rgb : 0xFFFFFF);
                }
                if (l.age % 20 == 0) ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(),
                        UP, 2.2, rgb);
            }
            case 17 -> {
                if (source == null || l.age > 30 || !every(l.age, 2)) return;
                double a = l.age * 0.5; // doble espiral subiendo
                double y = source.m_20186_() + (l.age / 30.0) * 2.6;
                ParticleFx.spark(level, source.m_20185_() + Math.cos(a) * 0.9, y, source.m_20189_() + Math.sin(a) * 0.9, 0, 0.05, 0, rgb);
                ParticleFx.spark(level, source.m_20185_() - Math.cos(a) * 0.9, y, source.m_20189_() - Math.sin(a) * 0.9, 0, 0.05, 0, 0xFFFFFF);
            }
            case 20 -> {
                if (source == null) return;
                if (every(l.age, 1)) for (int k = 0; k < 3; k++) { // tres hilos de luz subiendo
                    double a = l.age * 0.4 + k * Math.PI * 2 / 3;
                    double y = source.m_20186_() + ((l.age % 40) / 40.0) * 3.2;
                    ParticleFx.spark(level, source.m_20185_() + Math.cos(a) * 1.2, y, source
                            .m_20189_() + Math.sin(a) * 1.2, 0, 0.06, 0, k == 0 ? 0xFFFFFF : GOLD);
                }
                if (l.age % 20 == 0) ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(),
                        UP, 2.0 + (l.age / 20) * 0.5, GOLD);
                if (l.age == 60) {
                    Vec3 c = center(source);
                    ParticleFx.star(level, c.f_82479_, c.f_82480_, c.f_82481_, 2.6f, GOLD);
                }
            }
            case 23 -> finisherTick(level, l, source, target, r);
            case 24 -> {
                if (target == null || !every(l.age, 3)) return;
                Vec3 c = center(target);
                double r2 = target.m_20205_() * 0.8 + 0.6;
                double a = r.m_188500_() * Math.PI * 2;
                ParticleFx.glint(level, c.f_82479_ + Math.cos(a) * r2, c.f_82480_ + r.m_188583_() * 0.5,
                        c.f_82481_ + Math.sin(a) * r2, 0.4f, 0xFFFFFF);
                if (l.age % 10 == 0) ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UP, r2 + 0.3, rgb);
            }
            case 25 -> {
                if (target != null) {
                    // Remolino alrededor del atrapado y el hilo hasta la boca del tarro.
                    double r2 = target.m_20205_() * 0.9 + 0.6;
                    double h = target.m_20206_() + 1.0;
                    for (int k = 0; k < 3; k++) {
                        double ang = l.age * 0.7 + k * Math.PI * 2.0 / 3.0;
                        double y = target.m_20186_() - 0.3 + (l.age * 0.1 + k / 3.0) % 1.0 * h;
                        ParticleFx.glow(level, target.m_20185_() + Math.cos(ang) * r2, y,
                                target.m_20189_() + Math.sin(ang) * r2, 0.18f, rgb);
                        if (every(l.age, 2))
                            ParticleFx.wind(level, target.m_20185_() + Math.cos(ang) * r2, y,
                                    target.m_20189_() + Math.sin(ang) * r2, new Vec3(-Math.sin(ang), 0.4, Math.cos(ang)),
                                    1.4, rgb);
                    }
                    Vec3 c = center(target);
                    Vec3 mouth = l.from.m_82520_(0, 1.0, 0);
                    if (every(l.age, 2)) glowLine(level, c, mouth, 0.6, 0.1f, rgb);
                    if (source != null && every(l.age, 3)) glowLine(level, hand(source), c, 0.9, 0.07f, 13172696);
                }
                if (every(l.age, 3))
                    ParticleFx.ring(level, l.from.f_82479_, l.from.f_82480_ + 1.05, l.from.f_82481_, UP,
                            0.5 + 0.3 * (l.age % 6) / 6.0, rgb);
            }
            case 26 -> {
                if (l.age > 24 || l.age % 6 != 0) return;
                double r2 = Math.max(2.0, l.power) * (l.age / 24.0) + 1.0;
                double y = source != null ? source.m_20186_() + 0.1 : l.at.f_82480_;
                ParticleFx.ring(level, l.at.f_82479_, y, l.at.f_82481_, UP, r2, l.age % 12 == 0 ? rgb : 0xFFFFFF);
            }
            case 27 -> {
                // Orbes apareciendo alrededor del objetivo y cerrándose al final.
                if (target == null) return;
                Vec3 c = center(target);
                int orbs = Math.max(1, Math.round(l.power));
                int shown = Math.min(orbs, 1 + l.age * orbs / Math.max(1, l.ticks / 2));
                float closing = Mth.m_14036_((l.age - (l.ticks - 8)) / 8.0f, 0f, 1f);
                double r2 = (2.6 + target.m_20205_()) * (1.0 - closing * 0.9);
                double spin = l.age * 0.05;
                for (int i = 0; i < shown; i++) {
                    double yy = 1.0 - 2.0 * (i + 0.5) / orbs;
                    double rr = Math.sqrt(Math.max(0.0, 1.0 - yy * yy));
                    double ang = i * 2.39996 + spin;
                    double x = c.f_82479_ + Math.cos(ang) * rr * r2;
                    double y = c.f_82480_ + yy * r2 * 0.8;
                    double z = c.f_82481_ + Math.sin(ang) * rr * r2;
                    ParticleFx.glow(level, x, y, z, 0.3f, rgb);
                    if (every(l.age, 2)) ParticleFx.glow(level, x, y, z, 0.14f, 0xFFFFFF);
                }
            }
            case 28 -> {
                if (l.age != 3 && l.age != 7) break;
                ParticleFx.ring(level, l.at.f_82479_, l.at.f_82480_, l.at.f_82481_, UP,
                        Math.max(1.5, l.power) * (1.3 + l.age * 0.1), l.age == 3 ? rgb : 0xFFFFFF);
            }
            case 29 -> {
                if (source == null) return;
                if (every(l.age, 2)) {
                    double a = r.m_188500_() * Math.PI * 2;
                    ParticleFx.spark(level, source.m_20185_() + Math.cos(a) * 0.6,
                            source.m_20186_() + r.m_188500_() * 0.4, source.m_20189_() + Math.sin(a) * 0.6, 0,
                            0.12 + r.m_188500_() * 0.08, 0, r.m_188503_(3) == 0 ? 0xFFFFFF : rgb);
                }
                if (every(l.age, 7)) { // pequeño relámpago en dos tramos
                    Vec3 a = new Vec3(source.m_20185_() + r.m_188583_() * 0.5,
                            source.m_20186_() + r.m_188500_() * source.m_20206_(),
                            source.m_20189_() + r.m_188583_() * 0.5);
                    Vec3 mid = a.m_82520_(r.m_188583_() * 0.35, 0.3 + r.m_188500_() * 0.3, r.m_188583_() * 0.35);
                    Vec3 b = mid.m_82520_(r.m_188583_() * 0.35, 0.3 + r.m_188500_() * 0.3, r.m_188583_() * 0.35);
                    glowLine(level, a, mid, 0.12, 0.05f, 0xFFFFFF);
                    glowLine(level, mid, b, 0.12, 0.05f, rgb);
                }
                if (l.age % 20 == 0) ParticleFx.ring(level, source.m_20185_(), source.m_20186_() + 0.05, source.m_20189_(),
                        UP, 1.5, rgb);
            }
            case 30 -> {
                if (l.power < 0.5f) { // carga delante de la mano
                    if (source == null) return;
                    Vec3 h = hand(source).m_82549_(source.m_20154_().m_82490_(0.3));
                    float size = 0.2f + 0.5f * t;
                    ParticleFx.glow(level, h.f_82479_, h.f_82480_, h.f_82481_, size, rgb);
                    ParticleFx.glow(level, h.f_82479_, h.f_82480_, h.f_82481_, size * 0.5f, 0xFFFFFF);
                    if (every(l.age, 2)) {
                        Vec3 dir = new Vec3(r.m_188583_(), r.m_188583_(), r.m_188583_()).m_82541_();
                        Vec3 p = h.m_82549_(dir.m_82490_(1.6));
                        Vec3 v = h.m_82546_(p).m_82490_(0.18);
                        ParticleFx.spark(level, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_, rgb);
                    }
                } else { // el rayo del origen al destino
                    if (l.age >= 8) return;
                    float fade = 1.0f - l.age / 8.0f;
                    glowLine(level, l.from, l.at, 0.3, 0.18f + 0.35f * fade, rgb);
                    glowLine(level, l.from, l.at, 0.45, 0.08f + 0.12f * fade, 0xFFFFFF);
                }
            }
            case 31 -> {
                if (l.age != 2 && l.age != 5) break;
                ParticleFx.ring(level, l.at.f_82479_, l.at.f_82480_, l.at.f_82481_, UP, 1.0 + l.age * 0.35,
                        l.age == 2 ? 0xFFFFFF : rgb);
            }
            case 32 -> {
                // Esfera de puntos alrededor de quien se defiende.
                if (source == null) return;
                Vec3 c = center(source);
                double r2 = Math.max(1.1, source.m_20206_() * 0.7);
                if (every(l.age, 2)) {
                    int pts = count(10);
                    for (int i = 0; i < pts; i++) {
                        double theta = l.age * 0.12 + i * Math.PI * 2.0 / pts;
                        double cosPhi = 1.0 - 2.0 * ((i * 0.618 + l.age * 0.01) % 1.0);
                        double sinPhi = Math.sqrt(Math.max(0.0, 1.0 - cosPhi * cosPhi));
                        ParticleFx.glow(level, c.f_82479_ + Math.cos(theta) * sinPhi * r2, c.f_82480_ + cosPhi * r2,
                                c.f_82481_ + Math.sin(theta) * sinPhi * r2, 0.09f, rgb);
                    }
                }
                if (l.age % 10 == 0) ParticleFx.ring(level, c.f_82479_, c.f_82480_, c.f_82481_, UP, r2, 0xFFFFFF);
            }
            case 34 -> {
                if (l.age > 30) return;
                double r2 = Math.max(2.0, l.power);
                if (every(l.age, 2)) {
                    for (int k = 0; k < 2; k++) { // motas cayendo dentro de la zona
                        double a = r.m_188500_() * Math.PI * 2;
                        double d = Math.sqrt(r.m_188500_()) * r2;
                        double x = l.at.f_82479_ + Math.cos(a) * d;
                        double z = l.at.f_82481_ + Math.sin(a) * d;
                        double y = l.at.f_82480_ + 1.0 + r.m_188500_() * 1.5;
                        ParticleFx.glow(level, x, y, z, 0.2f, 3801168);
                        ParticleFx.spark(level, x, y, z, 0, -0.06, 0, rgb);
                    }
                }
                if (l.age != 10 && l.age != 20) break;
                ParticleFx.ring(level, l.at.f_82479_, ground(level, l.at) + 0.05, l.at.f_82481_, UP,
                        r2 * (0.8 + l.age * 0.02), rgb);
            }
            case 35 -> {
                if (every(l.age, 3)) ParticleFx.spark(level, l.at.f_82479_ + r.m_188583_() * 0.12,
                        l.at.f_82480_ + 1.05, l.at.f_82481_ + r.m_188583_() * 0.12, r.m_188583_() * 0.04,
                        0.08 + r.m_188500_() * 0.06, r.m_188583_() * 0.04, rgb);
                if (l.age % 14 == 0) {
                    ParticleFx.ring(level, l.at.f_82479_, l.at.f_82480_ + 0.6, l.at.f_82481_, UP, 0.9, 0xFFFFFF);
                    ParticleFx.debrisBurst(level, l.at.f_82479_, l.at.f_82480_ + 0.05, l.at.f_82481_, count(3), 0.15);
                }
            }
            default -> {
            }
        }
    }

    /** Persistente de cada acabado de combo. */
    private static void finisherTick(ClientLevel level, Live l, @Nullable Entity source,
                                     @Nullable Entity target, RandomSource r) {
        int rgb = l.color;
        switch (l.text) {
            case "drain" -> {
                if (source == null || l.age > 16) return;
                Vec3 from = target != null ? center(target) : l.at;
                Vec3 to = center(source);
                for (int i = 0; i < count(2); i++) { // hilos de energía del rival hacia quien drena
                    double s = r.m_188500_();
                    Vec3 p = to.m_82546_(from).m_82490_((l.age / 16.0 + s * 0.2) % 1.0).m_82549_(from);
                    ParticleFx.glow(level, p.f_82479_ + r.m_188583_() * 0.15, p.f_82480_ + r.m_188583_() * 0.15,
                            p.f_82481_ + r.m_188583_() * 0.15, 0.18f, rgb);
                }
            }
            case "regen" -> {
                if (source == null || l.age > 16 || !every(l.age, 2)) return;
                ParticleFx.spark(level, source.m_20185_() + r.m_188583_() * 0.4, source.m_20186_() + 0.2,
                        source.m_20189_() + r.m_188583_() * 0.4, 0, 0.1, 0, 10289072);
            }
            case "mark" -> {
                if (target == null || !every(l.age, 4)) return;
                ParticleFx.glint(level, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.5,
                        target.m_20189_(), 0.45f, rgb);
            }
            case "meteor" -> {
                if (target == null || l.age > 10) return;
                Vec3 c = center(target);
                ParticleFx.glow(level, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 0.4f, rgb);
                if (target.m_20096_() && l.age > 2) { // impacto al tocar suelo
                    ParticleFx.ring(level, target.m_20185_(), target.m_20186_() + 0.05, target.m_20189_(), UP, 2.4, rgb);
                    ParticleFx.debrisBurst(level, target.m_20185_(), target.m_20186_(), target.m_20189_(), count(8), 0.5);
                    l.age = l.ticks;
                }
            }
            default -> {
            }
        }
    }

    /* === Pantalla === */

    private static void render(GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Font font = GalaxyUi.font();
        boolean text = !mc.f_91066_.f_92062_;

        // === Enloquecido: bordes que laten ===
        if (rageTicks > 0) {
            float raw = fade(rageTicks, rageTotal, pt, 8, 10);
            float flicker = 0.7f + 0.3f * Mth.m_14031_((mc.f_91074_.f_19797_ + pt) * 0.4f);
            edges(g, sw, sh, rageColor, 0.18f * raw * flicker);
        }

        // === Percepción extendida ===
        if (senseTicks > 0) edges(g, sw, sh, senseColor, 0.14f * fade(senseTicks, senseTotal, pt, 4, 20));

        // === Presión: la pantalla se oscurece ===
        if (pressureTicks > 0) {
            float a = fade(pressureTicks, pressureTotal, pt, 4, 10);
            g.m_280509_(0, 0, sw, sh, GalaxyColors.argb(Math.round(55 * a), 1179676));
            edges(g, sw, sh, 1703974, 0.6f * a);
            if (text) status(g, font, sw, sh, "\u2620", Component.m_237115_("evsatec.masters.fx.fear"),
                    pressureColor, pressureTicks - pt, a);
        }

        // === Postura defensiva: bordes y bloqueos restantes ===
        if (guardTicks > 0) {
            float a = fade(guardTicks, guardTotal, pt, 3, 6);
            edges(g, sw, sh, guardColor, 0.16f * a);
            if (text && pressureTicks <= 0) // el aviso de miedo tiene prioridad
                status(g, font, sw, sh, "\u25C7",
                        Component.m_237110_("evsatec.masters.fx.guard", Math.max(0, guardBlocks)),
                        guardColor, guardTicks - pt, a);
        }

        // === Ritual en curso: pulso lento en los bordes ===
        if (ritualTicks > 0) {
            float a = fade(ritualTicks, ritualTotal, pt, 10, 10);
            float flicker = 0.75f + 0.25f * Mth.m_14031_((mc.f_91074_.f_19797_ + pt) * 0.15f);
            edges(g, sw, sh, ritualColor, 0.16f * a * flicker);
        }

        // === Tenido ===
        if (heldTicks > 0) {
            float a = fade(heldTicks, heldTotal, pt, 4, 6);
            edges(g, sw, sh, heldColor, 0.35f * a);
            if (text) status(g, font, sw, sh, "\u2727", Component.m_237115_("evsatec.masters.fx.held"),
                    heldColor, heldTicks - pt, a);
        }

        // === Atrapado ===
        if (boundTicks > 0) {
            float a = fade(boundTicks, boundTotal, pt, 4, 6);
            edges(g, sw, sh, boundColor, 0.4f * a);
            // Tres bandas horizontales sobre la pantalla.
            int bands = 3;
            for (int i = 0; i < bands; i++) {
                int y = Math.round(sh * (0.3f + i * 0.2f));
                g.m_280509_(0, y, sw, y + 2, GalaxyColors.argb(Math.round(70 * a), boundColor));
            }
            if (text) status(g, font, sw, sh, "\u25C8", Component.m_237115_("evsatec.masters.fx.bound"),
                    boundColor, boundTicks - pt, a);
        }

        if (TimeStopFx.active()) timeClock(g, sw, sh);
        if (frozenTicks > 0) frozen(g, font, sw, sh, pt, text);
        if (rewindTicks > 0) rewind(g, sw, sh, pt);

        if (flashTicks > 0) {
            float a = flashAlpha * Mth.m_14036_((flashTicks - pt) / flashTotal, 0f, 1f);
            g.m_280509_(0, 0, sw, sh, GalaxyColors.argb(Math.round(255 * a), flashColor));
        }
        if (!text) return; // con la interfaz oculta no se dibujan textos ni recuadros

        if (clockTicks > 0 && fade(clockTicks, clockTotal, pt, 3, 10) > 0.02f) {
            float a = fade(clockTicks, clockTotal, pt, 3, 10);
            Component c = Component.m_237110_("evsatec.masters.fx.time_skip", MastersScreen.fmt(clockSeconds));
            int w = font.m_92852_(c) + mc.f_91062_.m_92895_("\u231B ");
            int x = (sw - w) / 2;
            int y = sh / 2 + 22;
            g.m_280056_(mc.f_91062_, "\u231B", x, y, GalaxyColors.argb(Math.round(255 * a), clockColor), true);
            g.m_280614_(font, c, x + mc.f_91062_.m_92895_("\u231B "), y, GalaxyColors.argb(Math.round(255 * a), 0xFFFFFF), true);
        }

        if (trialTicks > 0) trial(g, font, sw, pt);
        // El anuncio del combo se coloca debajo de la tarjeta de resultado.
        int resultBottom = comboResult != null ? comboResult(g, font, sw, sh, comboResult, pt) : 0;
        if (comboBanner != null) comboBanner(g, font, sw, sh, comboBanner, pt, resultBottom);

        if (banner != null) banner(g, font, sw, sh, banner, pt);
    }

    /** Tarjeta del resultado del combo; devuelve su borde inferior (0 si no se ve). */
    private static int comboResult(GuiGraphics g, Font font, int sw, int sh, ComboResult r, float pt) {
        float left = r.ticks - pt;
        float age = r.total - left;
        float in = Mth.m_14036_(age / 5f, 0f, 1f);
        float out = Mth.m_14036_(left / 12f, 0f, 1f);
        float a = Math.min(in, out);
        if (a <= 0.02f) return 0;
        Minecraft mc = Minecraft.m_91087_();
        boolean aborted = r.result == 3;
        int accent = r.result == 2 ? -10934 : r.result == 1
                ? GalaxyColors.lerpArgb(r.color, -8586126, 0.35f)
                : aborted ? -5194043 : -1353897;

        // Destello dorado en los bordes al hacerlo perfecto.
        if (r.result == 2 && age < 16) edges(g, sw, sh, GOLD, 0.22f * (1f - age / 16f));

        Component head = Component.m_237115_("evsatec.masters.fx.combo").m_6881_()
                .m_130946_("  \u00b7  ").m_7220_(GalaxyUi.bold(MasterText.of(r.nameKey, r.nameText)));
        String key = r.result == 2 ? "evsatec.masters.fx.result.perfect"
                : r.result == 1 ? (r.ko && r.landed < r.steps ? "evsatec.masters.fx.result.ko" : "evsatec.masters.fx.result.complete")
                : aborted ? "evsatec.masters.fx.result.aborted" : "evsatec.masters.fx.result.broken";
        Component big = GalaxyUi.bold(Component.m_237115_(key));
        Component count = Component.m_237110_("evsatec.masters.fx.result.arrows", r.landed, r.steps);
        if (r.perfects > 0) count = count.m_6881_().m_130946_("  ").m_7220_(
                Component.m_237110_("evsatec.masters.fx.result.perfects", r.perfects)
                        .m_130938_(s -> s.m_178520_(GOLD)));
        Component line4 = null;
        boolean hasFinisher = !r.finisher.isEmpty() && !"none".equals(r.finisher);
        Component line3;
        if (aborted) line3 = Component.m_237115_("evsatec.masters.fx.result.aborted_why");
        else if (r.result > 0) {
            line3 = hasFinisher
                    ? Component.m_237110_(r.result == 2 ? "evsatec.masters.fx.result.finisher_perfect"
                            : "evsatec.masters.fx.result.finisher",
                            Component.m_237115_("evsatec.masters.finisher." + r.finisher))
                    : Component.m_237115_("evsatec.masters.fx.result.no_finisher");
            if (r.result == 1 && r.perfects < r.steps)
                line4 = Component.m_237115_("evsatec.masters.fx.result.tip_perfect");
        } else { // dónde falló
            line3 = Component.m_237110_("evsatec.masters.fx.result.missed", Math.min(r.steps, r.landed + 1), r.steps);
            line4 = Component.m_237110_("evsatec.masters.fx.result.tip_controls", moveKeys(mc));
        }
        float bigScale = 2f;
        // El título entra algo más grande y se asienta.
        float pop = Mth.m_14036_((age - 3f) / 5f, 0f, 1f);
        float bigNow = bigScale * (1f + 0.2f * (1f - pop) * (1f - pop));
        int pipsW = r.steps * 11; // un rombo por paso
        int w = Math.max(Math.max(font.m_92852_(head), Math.round(font.m_92852_(big) * bigScale * 1.2f)),
                Math.max(pipsW + 8 + font.m_92852_(count), font.m_92852_(line3)));
        if (line4 != null) w = Math.max(w, Math.min(font.m_92852_(line4), 300));
        w = Math.min(sw - 16, w + 24);
        int h = 64 + (line4 != null ? GalaxyUi.wrappedHeight(line4, w - 16) + 2 : 0);
        int x = (sw - w) / 2;
        int y = Math.max(Math.round(sh * 0.17f), trialTicks > 0 ? 88 : 0) - Math.round((1f - in) * 8);
        GalaxyUi.card(g, x, y, w, h, GalaxyColors.argb(Math.round(200 * a), 526351),
                GalaxyColors.fade(accent, a));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 14, GalaxyColors.fade(accent, 0.35f * a),
                GalaxyColors.fade(accent, 0f));
        g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, GalaxyColors.fade(r.color, a)); // color del maestro
        GalaxyUi.clipped(g, head, x + 8, y + 4, w - 16, GalaxyColors.fade(-4671284, a));
        float bigAlpha = a * pop;
        if (bigAlpha > 0.05f) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2f, y + 17f, 0f);
            g.m_280168_().m_85841_(bigNow, bigNow, 1f);
            g.m_280614_(font, big, -font.m_92852_(big) / 2, 0,
                    GalaxyColors.fade(GalaxyColors.lerpArgb(accent, -1, 0.15f), bigAlpha), true);
            g.m_280168_().m_85849_();
        }
        int rowW = pipsW + 8 + font.m_92852_(count);
        int px = x + (w - rowW) / 2, py = y + 40;
        for (int i = 0; i < r.steps; i++) {
            // Los rombos aparecen uno tras otro.
            float show = Mth.m_14036_((age - 2f - i * 1.5f) / 3f, 0f, 1f);
            int cx = px + i * 11 + 4;
            // Perfecto en oro, acierto en el color del maestro, el fallo en rojo.
            int c = i < r.landed ? (i < r.perfects ? -10934 : r.color)
                    : i == r.landed && r.result == 0 ? -1353897 : 1358954495;
            float sz = 3f + (i < r.landed ? 1f * (1f - show) : 0f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, py + 4f, 0f);
            g.m_280168_().m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(45f));
            g.m_280168_().m_85841_(sz, sz, 1f);
            g.m_280509_(-1, -1, 1, 1, GalaxyColors.fade(c, a * Math.max(0.25f, show)));
            g.m_280168_().m_85849_();
            if (i == r.landed && r.result == 0 && show > 0.5f)
                g.m_280056_(mc.f_91062_, "\u2715", cx - mc.f_91062_.m_92895_("\u2715") / 2, py,
                        GalaxyColors.fade(-1, a), false);
        }
        g.m_280614_(font, count, px + pipsW + 8, py, GalaxyColors.fade(-1644816, a), true);
        int ly = y + 52;
        int line3Color = aborted ? -3092260 : r.result > 0 ? GalaxyColors.lerpArgb(r.color, -1, 0.45f) : -20304;
        GalaxyUi.centered(g, line3, x + w / 2, ly, GalaxyColors.fade(line3Color, a));
        if (line4 != null) GalaxyUi.wrapped(g, line4, x + 8, ly + 12, w - 16, GalaxyColors.fade(-4671284, a));
        return y + h;
    }

    /** Viñeteo: bandas arriba, abajo y a los lados que se desvanecen hacia el centro. */
    private static void edges(GuiGraphics g, int sw, int sh, int rgb, float alpha) {
        if (alpha <= 0.01f) return;
        int a = GalaxyColors.argb(Math.round(255 * Mth.m_14036_(alpha, 0f, 1f)), rgb);
        int clear = rgb & 0xFFFFFF;
        int bandY = Math.max(16, sh / 6);
        int bandX = Math.max(16, sw / 7);
        g.m_280024_(0, 0, sw, bandY, a, clear); // techo
        g.m_280024_(0, sh - bandY, sw, sh, clear, a); // suelo
        GalaxyUi.hGradient(g, 0, 0, bandX, sh, a, clear); // izquierda
        GalaxyUi.hGradient(g, sw - bandX, 0, sw, sh, clear, a); // derecha
    }

    /** Esfera de reloj del tiempo parado, con los segundos que quedan. */
    private static void timeClock(GuiGraphics g, int sw, int sh) {
        float s = Math.min(1f, TimeStopFx.strength() * 1.4f);
        if (s <= 0.02f) return;
        int cx = sw / 2, cy = sh / 2;
        int r = Math.max(30, Math.min(sw, sh) / 6);
        int marks = GalaxyColors.argb(Math.round(110 * s), 0xFFFFFF);
        for (int i = 0; i < 12; i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0f);
            g.m_280168_().m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(i * 30f));
            int len = i % 3 == 0 ? 7 : 4;
            g.m_280509_(-1, -r, 1, -r + len, marks);
            g.m_280168_().m_85849_();
        }
        int sec = (int) TimeStopFx.elapsedSeconds();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(sec * 30f)); // manecilla: un salto por segundo
        g.m_280509_(-1, -r + 10, 1, 2, GalaxyColors.argb(Math.round(170 * s), 0xFFFFFF));
        g.m_280168_().m_85849_();
        g.m_280509_(cx - 2, cy - 2, cx + 2, cy + 2, GalaxyColors.argb(Math.round(200 * s), 0xFFFFFF));
        String left = String.format(java.util.Locale.ROOT, "%.1f", TimeStopFx.remainingSeconds());
        Font mf = Minecraft.m_91087_().f_91062_;
        g.m_280056_(mf, left, cx - mf.m_92895_(left) / 2, cy + r + 6,
                GalaxyColors.argb(Math.round(200 * s), 0xFFFFFF), true);
    }

    /** Congelado: viñeteo frío, rayas y el contador grande. */
    private static void frozen(GuiGraphics g, Font font, int sw, int sh, float pt, boolean text) {
        float a = fade(frozenTicks, frozenTotal, pt, 3, 6);
        if (a <= 0.02f) return;
        if (!TimeStopFx.active()) // con la parada de tiempo activa el oscurecido ya lo pone ella
            g.m_280509_(0, 0, sw, sh, GalaxyColors.argb(Math.round(95 * a), 4869724));
        for (int y = 0; y < sh; y += 3) g.m_280509_(0, y, sw, y + 1, GalaxyColors.argb(Math.round(18 * a), 0x000000));
        edges(g, sw, sh, frozenColor, 0.45f * a);
        if (!text) return;

        Minecraft mc = Minecraft.m_91087_();
        float secs = Math.max(0f, (frozenTicks - pt) / 20f);
        int cy = Math.round(sh * 0.2f);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, cy, 0f);
        g.m_280168_().m_85841_(2.5f, 2.5f, 1f);
        String clock = "\u231B";
        g.m_280056_(mc.f_91062_, clock, -mc.f_91062_.m_92895_(clock) / 2, -4, GalaxyColors.argb(Math.round(255 * a), frozenColor), true);
        g.m_280168_().m_85849_();
        Component title = GalaxyUi.bold(Component.m_237115_("evsatec.masters.fx.frozen"));
        GalaxyUi.centered(g, title, sw / 2, cy + 14, GalaxyColors.argb(Math.round(255 * a), 0xFFFFFF));
        Component time = Component.m_237113_(String.format(java.util.Locale.ROOT, "%.1fs", secs));
        GalaxyUi.centered(g, time, sw / 2, cy + 26, GalaxyColors.argb(Math.round(255 * a), GalaxyColors.lerp(frozenColor, 0xFFFFFF, 0.5f)));
    }

    /** Retroceso del tiempo: bandas subiendo por la pantalla y el icono. */
    private static void rewind(GuiGraphics g, int sw, int sh, float pt) {
        float a = fade(rewindTicks, rewindTotal, pt, 2, 8);
        if (a <= 0.02f) return;
        g.m_280509_(0, 0, sw, sh, GalaxyColors.argb(Math.round(40 * a), rewindColor));
        float age = rewindTotal - rewindTicks + pt;
        for (int k = 0; k < 7; k++) {
            float pos = 1f - (((k / 7f) + age * 0.09f) % 1f);
            int y = Math.round(pos * sh);
            g.m_280509_(0, y, sw, y + 2, GalaxyColors.argb(Math.round(90 * a), 0xFFFFFF));
            g.m_280509_(0, y + 2, sw, y + 5, GalaxyColors.argb(Math.round(60 * a), rewindColor));
        }
        Font mf = Minecraft.m_91087_().f_91062_;
        String icon = "\u21BA"; // flecha de retroceso
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, sh * 0.22f, 0f);
        g.m_280168_().m_85841_(2.5f, 2.5f, 1f);
        g.m_280056_(mf, icon, -mf.m_92895_(icon) / 2, -4, GalaxyColors.argb(Math.round(255 * a), rewindColor), true);
        g.m_280168_().m_85849_();
    }

    /** Recuadro de estado: icono + etiqueta + segundos restantes. */
    private static void status(GuiGraphics g, Font font, int sw, int sh, String icon, Component label,
                               int rgb, float ticks, float a) {
        if (a <= 0.02f) return;
        Minecraft mc = Minecraft.m_91087_();
        Component line = GalaxyUi.bold(label)
                .m_7220_(Component.m_237113_("  " + String.format(java.util.Locale.ROOT, "%.1fs", Math.max(0f, ticks / 20f))));
        int w = font.m_92852_(line) + mc.f_91062_.m_92895_(icon) + 18;
        int x = (sw - w) / 2;
        int y = Math.round(sh * 0.2f);
        GalaxyUi.card(g, x, y, w, 16, GalaxyColors.argb(Math.round(190 * a), 0x0A0A12),
                GalaxyColors.argb(Math.round(220 * a), rgb));
        g.m_280056_(mc.f_91062_, icon, x + 6, y + 4, GalaxyColors.argb(Math.round(255 * a), rgb), true);
        g.m_280614_(font, line, x + 12 + mc.f_91062_.m_92895_(icon), y + 4,
                GalaxyColors.argb(Math.round(255 * a), 0xFFFFFF), true);
    }

    /** Número de fases de la prueba: un corte cada {@code trialEvery}% de vida perdida por encima de la meta. */
    private static int trialPhases() {
        if (trialEvery <= 0) return 1;
        float goal = trialGoal >= 100 ? 0f : 1f - trialGoal / 100f;
        int n = 1;
        for (int lost = trialEvery; lost < 100; lost += trialEvery)
            if (1f - lost / 100f > goal + 0.02f) n++;
        return n;
    }

    /** Contrarreloj de la prueba y, si el rival está vivo, su vida con la meta y las fases. */
    private static void trial(GuiGraphics g, Font font, int sw, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity rival = null;
        if (mc.f_91073_ != null && trialNpc >= 0 && mc.f_91073_.m_6815_(trialNpc) instanceof LivingEntity le && le.m_6084_())
            rival = le;
        int w = 196, x = (sw - w) / 2, y = 30;
        int h = rival != null ? 52 : 28;
        float secs = Math.max(0f, (trialTicks - pt) / 20f);
        boolean urgent = secs < 10f;
        long now = System.currentTimeMillis();
        float pulse = urgent ? 0.6f + 0.4f * Mth.m_14031_((now % 100000L) / 110f) : 1f; // parpadeo en los últimos 10 s
        int accent = 0xFF000000 | trialColor;
        GalaxyUi.card(g, x, y, w, h, -1073083886, GalaxyColors.fade(urgent ? -42406 : accent, pulse));
        Component title = Component.m_237110_("evsatec.masters.fx.trial_timer",
                MasterText.of(trialMasterKey, trialMasterText), trialRank);
        GalaxyUi.clipped(g, GalaxyUi.bold(title), x + 6, y + 4, w - 12, GalaxyColors.lerpArgb(accent, -1, 0.3f));
        int s = (int) Math.ceil(secs);
        Component time = Component.m_237113_(String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60));
        float p = trialTotal <= 0 ? 0f : (trialTicks - pt) / trialTotal;
        MasterUi.labeledBar(g, x + 6, y + 15, w - 12, 9, p, urgent ? -42406 : accent,
                urgent ? -24416 : GalaxyColors.lerpArgb(accent, -1, 0.4f), time);
        if (rival == null) return;
        float frac = Mth.m_14036_(rival.m_21223_() / Math.max(1f, rival.m_21233_()), 0f, 1f);
        float goal = trialGoal >= 100 ? 0f : 1f - trialGoal / 100f;
        int bx = x + 6, by = y + 28, bw = w - 12, bh = 8;
        g.m_280509_(bx - 1, by - 1, bx + bw + 1, by + bh + 1, -16448246);
        g.m_280509_(bx, by, bx + bw, by + bh, -14935000);
        int fill = Math.round(bw * frac);
        int hpColor = GalaxyColors.lerpArgb(-2078648, -15539, frac);
        GalaxyUi.hGradient(g, bx, by, bx + fill, by + bh,
                GalaxyColors.lerpArgb(hpColor, -16777216, 0.25f), hpColor);
        g.m_280509_(bx, by, bx + fill, by + 1, 1358954495);
        // La meta: zona sombreada y marca que late.
        int gx = bx + Math.round(bw * goal);
        if (goal > 0) {
            g.m_280509_(bx, by, gx, by + bh, 1077071154);
            float glow = 0.6f + 0.4f * Mth.m_14031_((now % 100000L) / 160f);
            g.m_280509_(gx - 1, by - 3, gx + 1, by + bh + 3, GalaxyColors.fade(-8586126, glow));
        }
        // Marcas de cambio de fase por encima de la meta; encendidas mientras no se han pasado.
        if (trialEvery > 0)
            for (int lost = trialEvery; lost < 100; lost += trialEvery) {
                float at = 1f - lost / 100f;
                if (at <= goal + 0.02f) continue;
                int tx = bx + Math.round(bw * at);
                g.m_280509_(tx, by - 1, tx + 1, by + bh + 1, frac > at ? -1 : 1627389951);
            }
        Component goalText = trialGoal >= 100
                ? Component.m_237110_("evsatec.masters.fx.trial_hp_defeat", Math.round(frac * 100))
                : Component.m_237110_("evsatec.masters.fx.trial_hp",
                        Math.round(frac * 100), Math.round(goal * 100));
        int phases = trialPhases();
        if (phases > 1)
            goalText = goalText.m_6881_().m_7220_(Component.m_237110_("evsatec.masters.fx.trial_hp_phase",
                    Math.min(phases, trialPhase + 1), phases));
        GalaxyUi.clipped(g, goalText, x + 6, y + 40, w - 12, frac <= goal + 0.001f ? -8586126 : -2565916);
    }

    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException ex) { return fallback; }
    }

    /** Anuncio centrado: líneas de luz que se abren desde el centro + el título grande y su línea. */
    private static void banner(GuiGraphics g, Font font, int sw, int sh, Banner b, float pt) {
        float left = b.ticks - pt;
        float age = b.total - left;
        float in = Mth.m_14036_(age / 8f, 0f, 1f);
        float out = Mth.m_14036_(left / 14f, 0f, 1f);
        float a = Math.min(in, out);
        if (a <= 0.02f) return;
        int cy = Math.round(sh * 0.3f);
        int bandH = 46;
        // Franja oscura que se difumina hacia los lados.
        int shade = GalaxyColors.argb(Math.round(150 * a), 0x000000);
        GalaxyUi.hGradient(g, 0, cy - bandH / 2, sw / 2, cy + bandH / 2, 0x00000000, shade);
        GalaxyUi.hGradient(g, sw / 2, cy - bandH / 2, sw, cy + bandH / 2, shade, 0x00000000);
        int line = GalaxyColors.fade(b.color, a);
        int lineW = Math.round(sw * 0.32f * in);
        GalaxyUi.hGradient(g, sw / 2 - lineW, cy - bandH / 2, sw / 2, cy - bandH / 2 + 1,
                GalaxyColors.fade(line, 0f), line);
        GalaxyUi.hGradient(g, sw / 2, cy - bandH / 2, sw / 2 + lineW, cy - bandH / 2 + 1,
                line, GalaxyColors.fade(line, 0f));
        GalaxyUi.hGradient(g, sw / 2 - lineW, cy + bandH / 2 - 1, sw / 2, cy + bandH / 2,
                GalaxyColors.fade(line, 0f), line);
        GalaxyUi.hGradient(g, sw / 2, cy + bandH / 2 - 1, sw / 2 + lineW, cy + bandH / 2,
                line, GalaxyColors.fade(line, 0f));
        // El título entra algo más grande y se asienta.
        float scale = 2.2f * (1f + 0.35f * (1f - in));
        Component title = GalaxyUi.bold(b.title());
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sw / 2f, cy - 15f, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, GalaxyColors.fade(GalaxyColors.lerpArgb(b.color, -1, 0.15f), a), true);
        g.m_280168_().m_85849_();
        int subY = cy + 7;
        if (b.stars && b.starCount > 0) { // fila de estrellas (como mucho 9)
            Font mf = Minecraft.m_91087_().f_91062_;
            String stars = "\u2605".repeat(Math.min(9, b.starCount));
            g.m_280056_(mf, stars, sw / 2 - mf.m_92895_(stars) / 2, subY - 1, GalaxyColors.fade(-10934, a), true);
            subY += 10;
        }
        GalaxyUi.centered(g, b.sub(), sw / 2, subY, GalaxyColors.fade(-1644816, a));
    }

    /** Anuncio corto del combo; entra deslizándose y se coloca bajo la tarjeta de resultado si la hay. */
    private static void comboBanner(GuiGraphics g, Font font, int sw, int sh, Banner b, float pt, int belowY) {
        float left = b.ticks - pt;
        float age = b.total - left;
        float in = Mth.m_14036_(age / 6f, 0f, 1f);
        float out = Mth.m_14036_(left / 10f, 0f, 1f);
        float a = Math.min(in, out);
        if (a <= 0.02f) return;
        float ease = 1f - (1f - in) * (1f - in);
        int slide = Math.round((1f - ease) * 40f);
        int cy = Math.max(Math.round(sh * 0.24f), belowY > 0 ? belowY + 10 : 0);
        Component title = b.title(), sub = b.sub();
        int tw = Math.round(font.m_92852_(title) * 1.5f), sw2 = font.m_92852_(sub);
        int w = Math.max(tw, sw2) + 24;
        int x = (sw - w) / 2 + slide;
        GalaxyUi.card(g, x, cy - 4, w, 30, GalaxyColors.argb(Math.round(170 * a), 0x0A0A12),
                GalaxyColors.fade(b.color, a * 0.8f));
        g.m_280509_(x + 1, cy - 2, x + 3, cy + 24, GalaxyColors.fade(b.color, a));
        GalaxyUi.centered(g, sub, x + w / 2, cy - 1, GalaxyColors.fade(-4671284, a));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2f, cy + 10f, 0f);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280614_(font, title, -font.m_92852_(title) / 2, 0, GalaxyColors.fade(GalaxyColors.lerpArgb(b.color, -1, 0.2f), a), true);
        g.m_280168_().m_85849_();
    }

    /** Lanza un destello salvo que el actual aún brille más. */
    private static void flash(int rgb, float alpha, int ticks) {
        float current = flashTicks > 0 ? flashAlpha * flashTicks / Math.max(1, flashTotal) : 0f;
        if (current > alpha) return;
        flashColor = rgb & 0xFFFFFF;
        flashAlpha = alpha;
        flashTicks = flashTotal = Math.max(1, ticks);
    }

    /** Opacidad de un estado con entrada y salida en ticks. */
    private static float fade(int ticks, int total, float pt, int in, int out) {
        float left = ticks - pt;
        float age = total - left;
        return Mth.m_14036_(Math.min(age / Math.max(1, in), left / Math.max(1, out)), 0f, 1f);
    }

    /* === Utilidades === */

    private static int count(int base) {
        if (ParticleFx.minimal()) return Math.max(1, base / 4);
        return ParticleFx.reduced() ? Math.max(1, base / 2) : base;
    }

    private static boolean every(int age, int n) {
        int k = ParticleFx.minimal() ? n * 3 : ParticleFx.reduced() ? n * 2 : n;
        return age % Math.max(1, k) == 0;
    }

    @Nullable
    private static Entity entity(ClientLevel level, int id) {
        return id < 0 ? null : level.m_6815_(id);
    }

    private static Vec3 center(Entity e) {
        return new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_());
    }

    /** Mano derecha aproximada (delante de los ojos, algo a la derecha y más abajo). */
    private static Vec3 hand(Entity e) {
        Vec3 look = e.m_20154_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        right = right.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : right.m_82541_();
        return e.m_146892_().m_82549_(look.m_82490_(0.5)).m_82549_(right.m_82490_(0.35)).m_82520_(0, -0.4, 0);
    }

    private static boolean near(Entity e, Vec3 at, double radius) {
        return e.m_20182_().m_82557_(at) <= radius * radius;
    }

    /** Y del suelo bajo un punto (para los cráteres). */
    static double ground(ClientLevel level, Vec3 at) {
        BlockPos pos = ParticleFx.groundBelow(level, at.f_82479_, at.f_82480_, at.f_82481_);
        return pos == null ? at.f_82480_ : ParticleFx.surfaceY(level, pos) + 0.02;
    }

    /** Línea continua de puntos luminosos entre dos puntos (los "hilos" de energía). */
    private static void glowLine(ClientLevel level, Vec3 a, Vec3 b, double step, float size, int rgb) {
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1.0E-3) return;
        double s = ParticleFx.minimal() ? step * 3 : ParticleFx.reduced() ? step * 1.6 : step;
        int n = (int) Math.min(90, Math.max(1, Math.round(len / s))); // como mucho 90 puntos
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.m_82549_(d.m_82490_((double) i / n));
            ParticleFx.glow(level, p.f_82479_, p.f_82480_, p.f_82481_, size, rgb);
        }
    }

}
