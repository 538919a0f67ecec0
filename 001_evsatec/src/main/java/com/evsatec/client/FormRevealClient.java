/*
 * Runs the client side of a transformation reveal sent as a FormRevealS2C packet. handle builds
 * one Reveal per entity id and stores it in REVEALS. onClientTick then ages every entry on each
 * unpaused tick and drives world effects through tickWorld, removing an entry once it outlives its
 * duration or its entity has been missing for more than five ticks. When the reveal belongs to the
 * local player and the cinematic setting is on, a Marker entity becomes the camera entity and
 * tickCamera moves it through shots chosen by age, until stopCamera gives the view back. The
 * static fields mine, camera, camPos and the chosen arc tie the tick handler, camera code and
 * overlay together, and logout or level unload clears them.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.fight.RevealGradeFx;
import com.evsatec.client.masters.fx3d.fx.FormRevealFx;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.FormStyles;
import com.evsatec.net.FormRevealS2C;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Revelación de una transformación en el cliente: efectos en el mundo para quien mira,
 * cámara cinemática para el propio jugador ({@code cfg.formRevealCinematic}) y el nombre
 * de la forma en pantalla.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FormRevealClient {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private FormRevealClient() {
    }

    /**
     * Per-entity reveal state: the fields derived from the packet are fixed at construction, while
     * age and the once-only markers are advanced by onClientTick and tickWorld.
     */
    private static final class Reveal {
        final FormRevealS2C msg;
        /**
         * Tick at which the old form gives way to the new one; every phase test in tickWorld,
         * auraLook, shot and render is measured against it.
         */
        final int burst;
        /**
         * Bit mask read through has(): 1 marks an upgrade from a real form, 4 a bulky model, 8
         * adds the test tag, 32 marks a chained scene and 64 shows the mystery name; legacy
         * packets also get 0x10 for style 2 or 3.
         */
        final int flags;
        final int oldRgb;
        final int boltRgb;
        /**
         * Mixes entity id, form hash and the current Fx3D time, so the same form on the same
         * entity gets a different lightning layout each time.
         */
        final long seed;
        /**
         * True only when the old and new states share model, shader, head bones and scale, so the
         * old one can be shown in place of the new one until the burst.
         */
        final boolean holdOld;
        final boolean chained;
        /** Tipo de aura de cada estado; null en formas apiladas o si falla la configuración. */
        @Nullable final String oldType;
        @Nullable final String newType;
        /**
         * Incremented in onClientTick before tickWorld runs, so tickWorld first sees age 1 and the
         * burst branch fires when age equals burst.
         */
        int age;
        /**
         * Set once the watcher chat warning has been sent, so it is posted only once per reveal.
         */
        boolean announced;
        /**
         * Set by spawn3d; when the entity was not loaded as the packet arrived, tickWorld sees
         * false and spawns the 3D effects late.
         */
        boolean spawned;
        /** Última forma activa comprobada y si puede mostrarse como la revelada. */
        @Nullable String heldFor;
        /**
         * Cached result of isForm plus sameModel for heldFor, so holdRevealed only re-reads
         * configuration when the active form string changes.
         */
        boolean heldOk;

        @Nullable private Component name;
        @Nullable private Component subtitle;
        /**
         * Marks that subtitle has been computed, which lets a null result be cached too.
         */
        private boolean subtitleDone;

        /**
         * Derives everything from the packet; the config lookups here run once per reveal rather
         * than per tick.
         */
        Reveal(FormRevealS2C msg) {
            this.msg = msg;
            // Clamps burst between 20 and max(21, duration - 20): duration 100 with burst 95 gives
            // 80, while duration 30 caps the upper bound at 21.
            this.burst = net.minecraft.util.Mth.m_14045_(
                    msg.burst(), 20, Math.max(21, msg.duration - 20));
            // Paquete antiguo sin instante de estallido: las banderas se deducen en el cliente.
            boolean legacy = msg.burstAt <= 0;
            int f = msg.flags;
            if (legacy) {
                // Old packets carry no flags, so the upgrade, bulky and style bits are rebuilt
                // from config and style; new packets keep the server's flags unchanged.
                if (FormRevealClient.isForm(msg.oldForm)) f |= 1;
                if (!msg.stack && FormRevealClient.bulkyModel(msg.race, msg.group, msg.form)) f |= 4;
                if (msg.style == 2 || msg.style == 3) f |= 0x10;
            }
            this.flags = f;
            // Legacy packets read the old aura color from config; otherwise the packet color is
            // used with its top byte masked off.
            this.oldRgb = legacy ? FormRevealClient.legacyOldColor(msg) : (msg.oldRgb & 0xFFFFFF);
            this.boltRgb = msg.boltRgb & 0xFFFFFF;
            this.seed = (long) msg.entityId * -7046029254386353131L
                    ^ msg.form.hashCode() * 31L ^ (long) com.evsatec.client.masters.fx3d.Fx3D.now();
            // La forma vieja solo se sigue mostrando si el modelo no cambia entre los dos estados.
            this.holdOld = !msg.stack && FormRevealClient.sameModel(msg.race, msg.group, msg.form,
                    msg.oldGroup, msg.oldForm);
            this.chained = msg.has(32);
            // Tipo de aura de cada estado, para el cambio de aspecto alrededor del estallido.
            String ot = null, nt = null;
            // Aura types are only resolved for non-stacked forms; stacked reveals keep both null.
            if (!msg.stack) {
                try {
                    com.dragonminez.common.config.FormConfig.FormData nf =
                            com.dragonminez.common.config.ConfigManager.getForm(msg.race, msg.group, msg.form);
                    // A form without an aura type falls back to the "kakarot" type.
                    nt = nf != null && nf.getAuraType() != null && !nf.getAuraType().isEmpty()
                            ? nf.getAuraType() : "kakarot";
                    // A base old state has no form entry, so its aura type comes from the race
                    // character config.
                    if (FormRevealClient.isForm(msg.oldForm)) {
                        com.dragonminez.common.config.FormConfig.FormData of =
                                com.dragonminez.common.config.ConfigManager.getForm(msg.race, msg.oldGroup, msg.oldForm);
                        ot = of != null && of.getAuraType() != null && !of.getAuraType().isEmpty()
                                ? of.getAuraType() : "kakarot";
                    } else {
                        com.dragonminez.common.config.RaceCharacterConfig rc =
                                com.dragonminez.common.config.ConfigManager.getRaceCharacter(msg.race);
                        ot = rc != null && rc.getAuraType() != null && !rc.getAuraType().isEmpty()
                                ? rc.getAuraType() : "kakarot";
                    }
                } catch (RuntimeException ignored) {
                    ot = null;
                    nt = null;
                }
            }
            this.oldType = ot;
            this.newType = nt;
            // Los estilos serenos no llevan rayos.
            if (!FormStyles.serene(msg.style)) {
                // Seeded with the reveal seed, so strike ticks are fixed for the reveal; only
                // their positions are randomised later in lightning.
                Random r = new Random(seed);
                double sky = FormRevealFx.skyAmount(msg.style, f);
                // Near-strike count grows with sky amount: sky 0 gives 2, sky 1 gives 5, and the
                // 1.6 cap gives round(6.8) = 7.
                int n = (int) Math.round(2 + 3 * Math.min(1.6, sky));
                for (int i = 0; i < n; i++) {
                    // Rayos cercanos repartidos por la carga, más juntos hacia el final.
                    double u = (i + r.nextDouble() * 0.7) / n;
                    strikes.add(new int[]{(int) (burst * (0.20 + 0.70 * Math.sqrt(u))), 0});
                }
                // One strike lands on the entity two ticks before the burst, followed by near
                // strikes 12 ticks after it and, with four or more near strikes, 27 ticks after
                // it.
                strikes.add(new int[]{burst - 2, 1});
                strikes.add(new int[]{burst + 12, 0});
                if (n >= 4) strikes.add(new int[]{burst + 27, 0});
                // Far strikes number 3 to 6 and fall anywhere from 10% to 95% of the charge.
                int far = 3 + (int) Math.round(3 * Math.min(1.0, sky));
                for (int i = 0; i < far; i++) {
                    strikes.add(new int[]{(int) (burst * (0.10 + 0.85 * r.nextDouble())), 2});
                }
                // Two more far strikes land one and three ticks after the burst.
                strikes.add(new int[]{burst + 1, 2});
                strikes.add(new int[]{burst + 3, 2});
            }
        }

        /** Rayos de la escena: {tick, tipo}; tipo 0 cercano, 1 sobre la entidad, 2 lejano. */
        final List<int[]> strikes = new java.util.ArrayList<>();


        boolean has(int flag) {
            return (flags & flag) != 0;
        }

        /**
         * Bit 1, set by the server or, for legacy packets, when the old state is a real form.
         */
        boolean upgrade() {
            return has(1);
        }

        /** Nombre de la forma; con la bandera 64 se muestra un nombre misterioso. */
        Component name() {
            if (has(64)) {
                return Component.m_237113_(mysteryName(age, burst)).m_130940_(ChatFormatting.BOLD);
            }
            if (name == null) {
                name = formName(msg.race, msg.stack, msg.group, msg.form)
                        .m_6881_().m_130940_(ChatFormatting.BOLD);
            }
            return name;
        }

        /**
         * Built on the first call: flag 64 gives the mystery line, an upgrade gives the old-to-new
         * line, otherwise the group name if it has a translation; flag 8 appends the test tag
         * after two spaces.
         */
        @Nullable
        Component subtitle() {
            if (subtitleDone) return subtitle;
            subtitleDone = true;
            if (has(64)) {
                subtitle = Component.m_237115_("evsatec.reveal.mystery_sub")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
                return subtitle;
            }
            MutableComponent line = null;
            if (upgrade()) {
                Component before = formName(msg.race, msg.stack, msg.oldGroup, msg.oldForm)
                        .m_6881_().m_130940_(ChatFormatting.GRAY);
                Component after = formName(msg.race, msg.stack, msg.group, msg.form)
                        .m_6881_().m_130940_(ChatFormatting.WHITE);
                line = Component.m_237110_("evsatec.reveal.upgrade_line", before, after);
            } else {
                Component group = groupName(msg);
                if (group != null) line = group.m_6881_().m_130940_(ChatFormatting.GRAY);
            }
            if (has(8)) {
                MutableComponent tag = Component.m_237115_("evsatec.reveal.test_tag")
                        .m_130940_(ChatFormatting.DARK_GRAY);
                line = line == null ? tag : line.m_7220_(Component.m_237113_("  ")).m_7220_(tag);
            }
            subtitle = line;
            return subtitle;
        }
    }

    /**
     * Overlay callback that ignores the gui argument and draws through render.
     */
    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) -> FormRevealClient.render(graphics, partialTick, width, height);

    /** Overlays que siguen visibles mientras corre la cámara. */
    private static final net.minecraft.resources.ResourceLocation OVERLAY_ID =
            com.evsatec.EvsaTec.id("form_reveal");
    /**
     * FLARE_ID, UI_FX_ID and IMPACT_ID join OVERLAY_ID in the whitelist checked by onOverlayPre.
     */
    private static final net.minecraft.resources.ResourceLocation FLARE_ID =
            com.evsatec.EvsaTec.id("form_flare");
    private static final net.minecraft.resources.ResourceLocation UI_FX_ID =
            com.evsatec.EvsaTec.id("ui_fx");
    private static final net.minecraft.resources.ResourceLocation IMPACT_ID =
            com.evsatec.EvsaTec.id("impact_frame");
    private static final net.minecraft.resources.ResourceLocation SPEED_LINES =
            com.evsatec.EvsaTec.id("textures/gui/speed_lines.png");

    /** Revelaciones en curso por id de entidad. */
    private static final java.util.Map<Integer, Reveal> REVEALS = new HashMap<>();

    /**
     * Non-null exactly while the cinematic runs; cameraActive and the input, name tag, roll and
     * overlay handlers all key off it.
     */
    @Nullable
    private static Marker camera;
    /**
     * Perspective captured when the camera first starts, restored by stopCamera only if the player
     * left it on third person back.
     */
    @Nullable
    private static CameraType previousType;
    /**
     * The local player's reveal: tickCamera follows it, render draws only it, and its removal
     * stops the camera.
     */
    @Nullable
    private static Reveal mine;

    /**
     * Smoothed eye position, yaw and pitch; tickCamera eases them toward the current shot, and
     * place turns them into the Marker pose.
     */
    private static Vec3 camPos = Vec3.f_82478_;
    private static double camYaw;
    private static double camPitch;
    /** Inclinación de la cámara en grados. */
    private static float roll;
    /** Ángulo elegido como frente de la escena. */
    private static double frontAngle;
    /** Arco libre de paredes por donde puede orbitar la cámara. */
    private static double arcMin;
    /**
     * Bounds of the free arc in radians around frontAngle, set by chooseSides and read only by
     * orbit.
     */
    private static double arcMax;
    /** Último plano; al cambiar de plano la cámara salta sin suavizado. */
    private static int lastShot = -1;

    /**
     * Vertical axis used as the normal of the ground rings.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Distancia de la vista en tercera persona: el Marker va así de adelante para que la vista quede en camPos. */
    private static final double THIRD_PERSON_DISTANCE = 4.0;
    /** Direcciones sondeadas a tu alrededor y largo de la sonda. */
    private static final int DIRECTIONS = 24;
    /**
     * Also returned when a probe hits nothing, so clearance values run from 0 to 9 blocks.
     */
    private static final double PROBE = 9.0;

    /** Canal de Fx3D para los efectos de la revelación. */
    private static final int K_REVEAL = 1490;
    private static final Matrix4f ITALIC = new Matrix4f().m10(-0.18F);
    /** Ids negativos para los rayos que solo existen en el cliente. */
    private static int fakeId = -0x3A000000;

    /**
     * Packet entry point: other reveal systems get first claim; an existing reveal for the entity
     * is always cut before a new one starts; duration 0 or less ends the scene.
     */
    public static void handle(FormRevealS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Computed before the hand-offs because the epic branch and the end branch both need it.
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        // Otras escenas de transformación tienen prioridad sobre esta.
        if (ReferenceTransformClient.handle(msg)) return;
        if (EpicRevealClient.handle(msg)) {
            // The epic scene takes over, so any running reveal's 3D effects and the local
            // cinematic are dropped.
            if (REVEALS.remove(msg.entityId) != null) cut3d(msg.entityId);
            if (self && mine != null) {
                mine = null;
                stopCamera();
            }
            return;
        }
        if (REVEALS.remove(msg.entityId) != null) cut3d(msg.entityId);
        if (msg.duration <= 0) {
            // Fin de la revelación.
            FormFxClient.clearShowAs(msg.entityId);
            if (self) {
                mine = null;
                stopCamera();
            }
            return;
        }
        Reveal reveal = new Reveal(msg);
        REVEALS.put(msg.entityId, reveal);
        // Holding the old look for burst ticks hides the new model until the burst; otherwise any
        // earlier show-as override is removed.
        if (reveal.holdOld) FormFxClient.showAs(msg.entityId, msg.oldGroup, msg.oldForm, reveal.burst);
        else FormFxClient.clearShowAs(msg.entityId);
        net.minecraft.world.entity.Entity entity = mc.f_91073_.m_6815_(msg.entityId);
        // When the entity is not loaded yet, spawned stays false and tickWorld creates the effects
        // later.
        if (entity != null) spawn3d(mc.f_91073_, entity, reveal);
        if (self) {
            ClientConfig cfg = GalaxyConfig.client();
            // Set even with the cinematic off, so the title overlay and self-only effects still
            // play.
            mine = reveal;
            // Solo una cámara cinemática a la vez.
            if (cfg.formRevealCinematic && !CinematicCamera.active() && !ComboCinemaClient.cameraActive() && !SceneCamera.any()) {
                startCamera(mc);
            }
        }
    }

    /**
     * ¿Comparten las dos formas modelo, sombreado, huesos de la cabeza y escala? Solo entonces
     * puede mostrarse una en lugar de la otra.
     */
    private static boolean sameModel(String race, String group, String form,
                                     String showGroup, String showForm) {
        // Returns false on any config failure, a missing entry, a different custom model
        // (case-insensitive, null counting as empty), an enabled outline shader on the new form,
        // or a head-bone mismatch.
        try {
            com.dragonminez.common.config.FormConfig.FormData now =
                    com.dragonminez.common.config.ConfigManager.getForm(race, group, form);
            if (now == null) return false;
            boolean base = !isForm(showForm);
            com.dragonminez.common.config.FormConfig.FormData before = base ? null
                    : com.dragonminez.common.config.ConfigManager.getForm(race, showGroup, showForm);
            if (!base && before == null) return false;
            String a = now.getCustomModel() == null ? "" : now.getCustomModel();
            String b = before == null || before.getCustomModel() == null ? "" : before.getCustomModel();
            if (!a.equalsIgnoreCase(b)) return false;
            if (now.getOutlineShader() != null && now.getOutlineShader().isEnabled()) return false;
            if (before != null && before.isKeepBaseFormHeadBones() != now.isKeepBaseFormHeadBones()) return false;
            // La forma base usa la escala por defecto de la raza.
            Float[] scaleBefore = before == null ? raceScaling(race) : before.getModelScaling();
            return sameScale(now.getModelScaling(), scaleBefore);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Escala por defecto del modelo de la raza. */
    @Nullable
    private static Float[] raceScaling(String race) {
        com.dragonminez.common.config.RaceCharacterConfig cfg =
                com.dragonminez.common.config.ConfigManager.getRaceCharacter(race);
        return cfg == null ? null : cfg.getDefaultModelScaling();
    }

    private static boolean sameScale(@Nullable Float[] a, @Nullable Float[] b) {
        // Needs at least three non-null components within 0.001 of each other: {1.0, 1.0, 1.0}
        // against {1.0005, 1.0, 1.0} counts as the same.
        if (a == null || b == null || a.length < 3 || b.length < 3) return false;
        for (int i = 0; i < 3; i++) {
            if (a[i] == null || b[i] == null || Math.abs(a[i] - b[i]) > 0.001F) return false;
        }
        return true;
    }

    /** ¿El modelo personalizado de la forma es uno «buffed»? */
    private static boolean bulkyModel(String race, String group, String form) {
        // Case-insensitive substring match on the custom model name; a missing form, no model or a
        // config failure counts as not bulky.
        try {
            com.dragonminez.common.config.FormConfig.FormData f =
                    com.dragonminez.common.config.ConfigManager.getForm(race, group, form);
            return f != null && f.getCustomModel() != null
                    && f.getCustomModel().toLowerCase(java.util.Locale.ROOT).contains("buffed");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Color del aura vieja para paquetes antiguos, leído de la configuración de la forma. */
    private static int legacyOldColor(FormRevealS2C msg) {
        // Stacked or base old states have no form color, so they get the pale default, which is
        // also the fallback on a missing entry, empty color or failure.
        if (msg.stack || !isForm(msg.oldForm)) return 0xE8F4FF;
        try {
            com.dragonminez.common.config.FormConfig.FormData f =
                    com.dragonminez.common.config.ConfigManager.getForm(msg.race, msg.oldGroup, msg.oldForm);
            if (f == null || f.getAuraColor() == null || f.getAuraColor().isEmpty()) return 0xE8F4FF;
            return com.evsatec.util.GalaxyColors.parse(f.getAuraColor(), 0xE8F4FF);
        } catch (RuntimeException e) {
            return 0xE8F4FF;
        }
    }

    /**
     * Null, empty, "base" and "androidbase" (any case) count as no form.
     */
    private static boolean isForm(@Nullable String form) {
        return form != null && !form.isEmpty() && !"base".equalsIgnoreCase(form)
                && !"androidbase".equalsIgnoreCase(form);
    }

    public static boolean cameraActive() {
        return camera != null;
    }

    // ─── 3D ───

    private static void spawn3d(ClientLevel level, net.minecraft.world.entity.Entity e, Reveal r) {
        // Marked first, so a disabled transformFx setting or a failed effect does not make
        // tickWorld retry every tick.
        r.spawned = true;
        DmzAuraForce.force(e.m_19879_(), Math.max(1, r.msg.duration - r.age) + 4,
                r.oldRgb, Math.max(0, r.burst - 1 - r.age));
        // Aura forcing above always happens; only the 3D effects depend on this setting.
        if (!GalaxyConfig.client().transformFx) return;
        FormRevealS2C m = r.msg;
        // Los efectos arrancan en el inicio de la escena aunque se creen tarde.
        double now = com.evsatec.client.masters.fx3d.Fx3D.now() - r.age;
        int id = e.m_19879_();
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
        double h = e.m_20206_();
        int rgb = m.rgb & 0xFFFFFF;
        int b = r.burst;
        int life = m.duration;
        try {
            FormRevealFx.Aura aura = new FormRevealFx.Aura(now, id, b, life, r.oldRgb, rgb,
                    r.boltRgb, m.style, r.flags, r.seed);
            // The aura effect is told whether the entity is a player.
            aura.dmzAura = e instanceof net.minecraft.world.entity.player.Player;
            add(aura, id);
            // Grietas solo con suelo cerca y en estilos no tranquilos.
            boolean calm = FormRevealFx.calm(m.style);
            // With depth 3 the result comes from ParticleFx.groundBelow alone, because groundY
            // only ray-casts for depths above 4.
            Double ground = groundY(level, e, x, y, z, 3);
            // Cracks need ground within 2.5 blocks under the feet.
            if (ground != null && (y - ground) < 2.5 && !calm) {
                boolean bulky = r.has(4);
                // Size follows height: 1.8 gives 1.0 and 2.7 gives 1.5, with a cap at 2.0, so a
                // bulky 2.7-tall entity gets radius 3.6 × 1.5 = 5.4.
                double size = net.minecraft.util.Mth.m_14008_(h / 1.8, 1.0, 2.0);
                add(new FormRevealFx.Cracks(now, x, ground, z, b, life,
                        rgb, (bulky ? 3.6 : 3.2) * size, FormRevealFx.crushOf(m.style, r.flags),
                        r.seed ^ 0x7777L), id);
            }
        } catch (RuntimeException ex) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Sin efectos 3D de la forma nueva: {}", ex.toString());
        }
    }

    /**
     * Made once on the burst tick; without ground within 2.5 blocks the ground level falls back to
     * the entity's own y.
     */
    private static void burst3d(ClientLevel level, net.minecraft.world.entity.Entity e, Reveal r) {
        if (!GalaxyConfig.client().transformFx) return;
        FormRevealS2C m = r.msg;
        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
        Double ground = groundY(level, e, x, y, z, 3);
        double gy = ground != null && (y - ground) < 2.5 ? ground : y;
        try {
            add(new FormRevealFx.Burst(com.evsatec.client.masters.fx3d.Fx3D.now(), e.m_19879_(), x, y, z, gy,
                    e.m_20206_(), e.m_20205_(), m.rgb & 0xFFFFFF, r.oldRgb, m.style, r.flags,
                    r.seed ^ 0xB0B0L), e.m_19879_());
        } catch (RuntimeException ex) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Sin estallido 3D de la forma nueva: {}", ex.toString());
        }
    }

    /** Ancla el efecto a la entidad y lo registra en el canal de la revelación. */
    private static void add(com.evsatec.client.masters.fx3d.Effect3D effect, int entityId) {
        // The anchor must be set before registration, because cut3d removes effects by channel and
        // entity id.
        effect.anchor = entityId;
        com.evsatec.client.masters.fx3d.Fx3D.add(K_REVEAL, effect);
    }

    /**
     * Removes every reveal effect anchored to the entity on the reveal channel.
     */
    private static void cut3d(int entityId) {
        com.evsatec.client.masters.fx3d.Fx3D.cut(K_REVEAL, entityId);
    }

    /** Altura del suelo bajo la entidad, o null si no hay suelo cerca. */
    @Nullable
    private static Double groundY(ClientLevel level, net.minecraft.world.entity.Entity e,
                                  double x, double y, double z, int depth) {
        // The block-based lookup is tried first; a hit returns its surface height.
        BlockPos pos = ParticleFx.groundBelow(level, x, y + 0.3, z);
        if (pos != null) return ParticleFx.surfaceY(level, pos);
        // Shallow searches stop here, so only depths above 4 fall through to the collider ray.
        if (depth <= 4) return null;
        net.minecraft.world.phys.BlockHitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(
                new Vec3(x, y + 0.1, z), new Vec3(x, y - depth, z),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, e));
        // The ray runs from 0.1 above the feet down by depth blocks; a miss means no ground close
        // enough.
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? null : hit.m_82450_().f_82480_;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level nothing can be ticked, so all reveals, the local reveal and the camera
        // are dropped.
        if (level == null) {
            REVEALS.clear();
            mine = null;
            if (camera != null) stopCamera();
            return;
        }
        // En pausa no avanzan las edades.
        if (mc.m_91104_()) return;

        java.util.Iterator<Map.Entry<Integer, Reveal>> it = REVEALS.entrySet().iterator();
        java.util.List<Runnable> later = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Integer, Reveal> entry = it.next();
            Reveal r = entry.getValue();
            // Age rises before the expiry test, so a reveal of duration D is processed last at age
            // D and removed when it reaches D + 1.
            r.age++;
            net.minecraft.world.entity.Entity entity = level.m_6815_(r.msg.entityId);
            // A missing entity gets five ticks of grace, which covers packets that arrive before
            // the entity loads.
            if (r.age > r.msg.duration || (entity == null && r.age > 5)) {
                it.remove();
                int id = entry.getKey();
                // 3D effects are cut only here, when the entity is gone.
                if (entity == null) later.add(() -> cut3d(id));
                if (r == mine) later.add(() -> {
                    mine = null;
                    stopCamera();
                });
                continue;
            }
            // Entity work is queued too, because tickWorld and its callees may touch shared state
            // while the iterator is open.
            if (entity != null) later.add(() -> tickWorld(level, entity, r));
        }
        // Se ejecuta fuera del recorrido para no modificar REVEALS mientras se itera.
        later.forEach(Runnable::run);

        // The camera runs after the reveals so it reads this tick's age.
        if (camera != null) tickCamera(mc);
    }

    /**
     * Per-tick world work for one reveal: the aura look and lightning run every tick; charge work
     * ends with a return before the burst, the burst tick returns, and later ticks run the after
     * effects.
     */
    private static void tickWorld(ClientLevel level, net.minecraft.world.entity.Entity e, Reveal r) {
        Minecraft mc = Minecraft.m_91087_();
        // La entidad pudo no estar cargada al llegar el paquete.
        if (!r.spawned) spawn3d(level, e, r);
        RandomSource random = level.m_213780_();
        ClientConfig cfg = cfg();
        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();
        boolean fx3d = cfg.transformFx;
        int rgb = r.msg.rgb & 0xFFFFFF;
        // Halfway between the aura color and white, used for highlights.
        int bright = GalaxyColors.lerp(rgb, 0xFFFFFF, 0.5F);
        double x = e.m_20185_();
        double y = e.m_20186_();
        double z = e.m_20189_();
        double chest = y + e.m_20206_() * 0.55;
        double eyes = y + e.m_20206_() * 0.90;
        boolean self = mc.f_91074_ != null && e == mc.f_91074_;
        boolean calm = FormStyles.serene(r.msg.style);
        int burst = r.burst;

        // These two run in every phase and select their own windows by age.
        auraLook(e, r);
        lightning(level, e, r);

        // ─── Grado de color y cielo ──────────────────────────────────────────
        // La propia escena, o la de otro cercano si no hay una propia en curso.
        double camDist = mc.f_91074_ == null ? 999.0 : Math.sqrt(mc.f_91074_.m_20275_(x, y, z));
        // The grade follows your own reveal, or another within 56 blocks while you have none of
        // your own.
        if (fx3d && ((self && r == mine) || (!self && mine == null && camDist < 56.0))) {
            // Watchers get full strength up to 8 blocks, fading to 0 at 56: at 32 blocks, 1 -
            // 24/48 = 0.5.
            float near = self ? 1.0F : (float) net.minecraft.util.Mth.m_14008_(1.0 - (camDist - 8.0) / 48.0, 0.0, 1.0);
            float in = net.minecraft.util.Mth.m_14036_(r.age / 10.0F, 0.0F, 1.0F);
            float outK = net.minecraft.util.Mth.m_14036_((r.msg.duration - r.age) / 12.0F, 0.0F, 1.0F);
            // Grade strength climbs from 0.55 to 0.90 over the charge (0.725 halfway), then holds
            // at 0.78; the first 10 and last 12 ticks scale it in and out.
            float level0 = r.age < burst
                    ? 0.55F + 0.35F * net.minecraft.util.Mth.m_14036_((float) r.age / burst, 0.0F, 1.0F) : 0.78F;
            // Storm strength is full by 35% of the charge, tick 21 with burst 60, and is softened
            // for serene styles.
            float stormK = net.minecraft.util.Mth.m_14036_(r.age / (burst * 0.35F), 0.0F, 1.0F)
                    * outK * (calm ? 0.8F : 1.0F);
            // The old-to-new color wipe runs over the 18 ticks after the burst.
            float wipeK = r.age < burst ? 0.0F : net.minecraft.util.Mth.m_14036_((r.age - burst) / 18.0F, 0.0F, 1.0F);
            RevealGradeFx.target(level0 * in * outK * (self ? 1.0F : 0.6F * near), stormK * near,
                    r.msg.rgb & 0xFFFFFF, r.oldRgb, wipeK, x, chest, z);
            // Only the burst tick triggers the blast.
            if (r.age == burst) RevealGradeFx.blast((calm ? 0.6F : 1.0F) * (self ? 1.0F : 0.5F * near));

            // Charge follows progress^1.5, then decays over 40 ticks with a floor of 0.45, reached
            // 22 ticks after the burst.
            float chargeK = r.age < burst
                    ? (float) Math.pow(net.minecraft.util.Mth.m_14036_((float) r.age / burst, 0.0F, 1.0F), 1.5)
                    : Math.max(0.45F, 1.0F - (r.age - burst) / 40.0F);
            float after = r.age - burst;
            // Las grietas del cielo se abren tras el estallido.
            float crackLen = after < 0.0F ? 0.0F
                    : 1.0F - (float) Math.pow(1.0 - net.minecraft.util.Mth.m_14036_(after / 7.0F, 0.0F, 1.0F), 3.0);
            // Glow is 1.4 for four ticks after the burst, then fades to 0 by 40 ticks after it.
            float crackGlowK = after < 0.0F ? 0.0F
                    : (after < 4.0F ? 1.4F : Math.max(0.0F, 1.0F - (after - 4.0F) / 36.0F))
                    * (calm ? 0.6F : 1.0F);
            RevealGradeFx.sky(chargeK, crackLen, crackGlowK * near);
        }

        // ─── Aviso en el chat para quien mira ────────────────────────────────
        if (!self && mc.f_91074_ != null
                && camDist < 64.0) {
            if (!r.announced && r.age >= 2) {
                r.announced = true;
                // An old color of 0 would be black text, so it becomes white.
                int warn = r.oldRgb == 0 ? 0xFFFFFF : r.oldRgb;
                mc.f_91065_.m_93063_(
                        Component.m_237110_("evsatec.reveal.watch_charge", e.m_5446_())
                                .m_130938_(st -> st.m_178520_(warn).m_131136_(true)), false);
            }
            // The completion line fires exactly two ticks after the burst and uses name(), which
            // may be the mystery text.
            if (r.age == burst + 2) {
                mc.f_91065_.m_93063_(
                        Component.m_237110_("evsatec.reveal.watch_done", e.m_5446_(), r.name())
                                .m_130938_(st -> st.m_178520_(rgb).m_131136_(true)), false);
            }
        }

        // ─── Carga ───────────────────────────────────────────────────────────
        if (r.age < burst) {
            float progress = (float) r.age / burst;
            if (!minimal) {
                // Sparks per tick scale from half to double the base: 4 without reduction at
                // progress 0.5 gives 4 × 1.25 = 5.
                int count = (int) ((reduced ? 2 : 4) * (0.5F + progress * 1.5F));
                for (int i = 0; i < count; i++) {
                    double a = random.m_188500_() * Math.PI * 2.0;
                    double dist = 3.5 + random.m_188500_() * 3.0;
                    double py = chest + (random.m_188500_() - 0.4) * 3.0;
                    double px = x + Math.cos(a) * dist;
                    double pz = z + Math.sin(a) * dist;
                    // Sparks start 3.5 to 6.5 blocks out and move 11% of their offset toward the
                    // chest each step; every third one is white.
                    Vec3 to = new Vec3(x - px, chest - py, z - pz).m_82490_(0.11);
                    ParticleFx.spark(level, px, py, pz, to.f_82479_, to.f_82480_, to.f_82481_,
                            i % 3 == 0 ? 0xFFFFFF : rgb);
                }
                // A gust every fourth tick, growing with progress.
                if (r.age % 4 == 0) {
                    double a = random.m_188500_() * Math.PI * 2.0;
                    ParticleFx.wind(level, x, y + 0.2 + random.m_188500_() * 1.5, z,
                            new Vec3(Math.cos(a), 0.15, Math.sin(a)),
                            2.5 + progress * 2.0, bright);
                }
            }
            BlockPos ground = ParticleFx.groundBelow(level, x, y + 0.3, z);
            if (ground != null && !calm) {
                double gy = ParticleFx.surfaceY(level, ground);
                // Integer thirds of the charge: burst 60 cracks the ground at ages 20 and 40, the
                // second crack wider.
                if (r.age == burst / 3) ParticleFx.crack(level, x, gy, z, 2.0F, rgb, 160);
                if (r.age == burst * 2 / 3) ParticleFx.crack(level, x, gy, z, 3.4F, rgb, 160);
                if (r.age % 10 == 0) {
                    // A dust ring every 10 ticks, widening with progress.
                    UiFxClient.dustRing(level, x, gy + 0.05, z, reduced ? 6 : 14, 0.12 + progress * 0.20);
                }
            }
            if (r.age > burst - 14) {
                // The glow grows by 0.22 per tick over the last 14 ticks, from 0.8 up to about
                // 3.66.
                ParticleFx.glow(level, x, chest, z, 0.8F + (r.age - (burst - 14)) * 0.22F, bright);
            }
            // Con efectos 3D los relámpagos van por el aura 3D.
            if (!fx3d && r.age > burst - 10 && r.age % 3 == 0 && !minimal && !calm) {
                ParticleFx.bolt(level, x, chest, z,
                        new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_()),
                        1.5 + random.m_188500_(), bright);
            }
            // Parpadeo entre la forma vieja y la nueva en los últimos ticks de la carga.
            if (r.holdOld) {
                // During the last 14 ticks the model alternates: with 14 to 8 left the period is 3
                // (left 12 shows old, 9 shows new), below that 2, and at 1 left always new.
                int left = burst - r.age;
                if (left <= 14) {
                    int period = left > 7 ? 3 : 2;
                    boolean old = left > 1 && (left / period) % 2 == 0;
                    // The 2-tick override is renewed every old tick, so it lapses on its own after
                    // the last one.
                    if (old) FormFxClient.showAs(e.m_19879_(), r.msg.oldGroup, r.msg.oldForm, 2);
                    else FormFxClient.clearShowAs(e.m_19879_());
                }
            }
            // Preaviso en pantalla para el propio jugador.
            if (self) {
                // Self-only cues land 12, 6, 5 and 2 ticks before the burst; the last is for
                // upgrades only, and impact frames are skipped with the gentle setting.
                if (r.age == burst - 12) {
                    UiFxClient.fov(0.12F, 14);
                    ui(net.minecraft.sounds.SoundEvents.f_215762_, 0.7F, 0.9F);
                }
                if (r.age == burst - 6) ui(net.minecraft.sounds.SoundEvents.f_215762_, 0.8F, 1.0F);
                if (r.age == burst - 5 && !cfg.impactFramesGentle) {
                    ImpactFrameFx.play((byte) 0, (byte) 1, calm ? 0.55F : 0.9F, 0, x, eyes, z);
                }
                if (r.age == burst - 2 && r.upgrade() && !cfg.impactFramesGentle) {
                    ImpactFrameFx.play((byte) 4, (byte) 0, 0.85F, r.oldRgb, x, chest, z);
                }
            }
            // Ends the charge tick, so burst and after code never run before the burst.
            return;
        }

        // ─── Estallido ───────────────────────────────────────────────────────
        if (r.age == burst) {
            // The override is cleared so the new form shows from the burst tick on.
            FormFxClient.clearShowAs(e.m_19879_());
            TransformFxClient.burst(e.m_19879_(), x, y, z, rgb, 2.0F, false, r.msg.style);
            if (r.upgrade()) FormFxClient.clearShowAs(e.m_19879_());
            burst3d(level, e, r);
            // Con efectos 3D la columna de partículas es más fina.
            ParticleFx.pillar(level, x, y, z, fx3d ? 30.0F : 55.0F, fx3d ? 1.6F : 3.4F, bright, fx3d ? 26 : 46);
            ParticleFx.ring(level, x, y + 0.08, z, UP, 14.0, rgb);
            // A second, wider ring follows 5 ticks later at the captured burst position.
            TransformFxClient.schedule(5, () -> ParticleFx.ring(level, x, y + 0.08, z, UP, 20.0, bright));
            // The vertical ring faces frontAngle, the static set by chooseSides, so its
            // orientation follows the local camera's last setup.
            ParticleFx.ring(level, x, chest, z,
                    new Vec3(Math.cos(frontAngle), 0, Math.sin(frontAngle)), 6.0, bright);
            FormFxClient.addFlare(e.m_19879_(), x, chest, z, bright, 1.3F, 40);
            if (self) {
                // With combo impact frames on, the flash is weaker and shorter.
                if (cfg.uiScreenFlash) UiFxClient.flash(cfg.comboImpactFrames ? 0.3F : 0.7F, cfg.comboImpactFrames ? 8 : 16);
                ChargeClient.shakeAlways(calm ? 1.2F : 2.2F, 24);
                ImpactFrameFx.play((byte) 4, (byte) 2, calm ? 0.7F : 1.0F, rgb, x, chest, z);
            } else if (mc.f_91074_ != null) {
                double dist = Math.sqrt(mc.f_91074_.m_20275_(x, y, z));
                if (cfg.transformCameraShake && dist < 40.0) {
                    // Watcher shake falls off linearly to 0 at 40 blocks: at 10 blocks a normal
                    // style gives 0.75 × 1.6 = 1.2.
                    ChargeClient.shakeAlways((float) ((1.0 - dist / 40.0) * (calm ? 0.8 : 1.6)), 16);
                }
                if (dist < 14.0) {
                    ImpactFrameFx.play((byte) 4, (byte) 1, 0.55F, rgb, x, chest, z);
                }
            }
            // From the burst on, players whose active form has not yet switched keep showing the
            // revealed one.
            if (!r.msg.stack && e instanceof Player player) holdRevealed(player, r);
            return;
        }

        // ─── Después del estallido ───────────────────────────────────────────
        int after = r.age - burst;
        // After-burst sounds play only while this is still the local reveal.
        if (self && after == 4 && mine == r) {
            ui(net.minecraft.sounds.SoundEvents.f_11913_, 1.8F, 0.22F);
            ui(net.minecraft.sounds.SoundEvents.f_276532_, 0.8F, 0.6F);
        }
        if (self && after == 10 && mine == r) {
            ui(net.minecraft.sounds.SoundEvents.f_144243_, 0.7F, 0.8F);
        }
        if (after < 30 && !minimal) {
            // Over the first 30 ticks a ground ring every 6 ticks widens by 0.15 per tick: radius
            // 4.8 at 12 ticks after.
            if (after % 6 == 0) ParticleFx.ring(level, x, y + 0.08, z, UP, 3.0 + after * 0.15, rgb);
            for (int i = 0; i < (reduced ? 1 : 3); i++) {
                double a = random.m_188500_() * Math.PI * 2.0;
                double rr = 0.3 + random.m_188500_() * 0.5;
                ParticleFx.flame(level, x + Math.cos(a) * rr, y + random.m_188500_() * 0.5,
                        z + Math.sin(a) * rr, Math.cos(a) * 0.05,
                        0.35 + random.m_188500_() * 0.3, Math.sin(a) * 0.05, i == 0 ? bright : rgb);
            }
        }
        if (!r.msg.stack && e instanceof Player player) holdRevealed(player, r);
    }

    /**
     * Aspecto del aura durante la escena: aura vieja, parpadeo hacia la nueva antes del
     * estallido y, si cambia el tipo o el color, restos del aura vieja justo después.
     */
    private static void auraLook(net.minecraft.world.entity.Entity e, Reveal r) {
        int b = r.burst;
        int age = r.age;
        int oldC = r.oldRgb & 0xFFFFFF;
        int newC = r.msg.rgb & 0xFFFFFF;
        // Either a differing aura type or a differing color counts as a change.
        boolean change = (r.oldType != null && r.newType != null && !r.oldType.equalsIgnoreCase(r.newType))
                || oldC != newC;
        DmzAuraForce.Look look = null;
        if (age < b * 0.6F) {
            // For the first 60% of the charge only the old aura shows; an old color of 0 is passed
            // as -1.
            look = new DmzAuraForce.Look(oldC == 0 ? -1 : oldC, r.oldType, null, 0, -1);
        } else if (age < b - 1) {
            // El parpadeo se acelera según se acerca el estallido.
            int left = b - age;
            // Both auras show at or below 4 ticks left; otherwise they alternate by age: burst 50
            // at age 40 leaves 10, period 3, 40/3 = 13 is odd, so only the old aura shows.
            int period = left > 14 ? 4 : (left > 7 ? 3 : 2);
            boolean both = left <= 4 || (age / period) % 2 == 0;
            look = both && r.newType != null
                    ? new DmzAuraForce.Look(oldC == 0 ? -1 : oldC, r.oldType, r.newType, newC, 1)
                    : new DmzAuraForce.Look(oldC == 0 ? -1 : oldC, r.oldType, null, 0, -1);
        } else if (change && age < b + 7 && r.oldType != null) {
            // For 7 ticks after the burst the old aura lingers on every tick for the first three,
            // then on even ticks.
            int after = age - b;
            boolean show = after < 3 || after % 2 == 0;
            if (show) look = new DmzAuraForce.Look(-1, null, r.oldType,
                    oldC == 0 ? 0xE8F4FF : oldC, 2);
        }
        DmzAuraForce.look(e.m_19879_(), look, 2);
    }

    /**
     * Rayos de la escena: entidades {@code LightningBolt} solo visuales creadas en el cliente,
     * sobre la entidad, cerca o lejos de ella, con un destello de pantalla si caen cerca.
     */
    private static void lightning(ClientLevel level, net.minecraft.world.entity.Entity e, Reveal r) {
        if (!GalaxyConfig.client().transformFx || r.strikes.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        for (int[] st : r.strikes) {
            if (st[0] != r.age) continue;
            double px = e.m_20185_(), pz = e.m_20189_();
            // Off-entity strikes take a random bearing: far ones 25 to 55 blocks away, near ones 5
            // to 14.
            if (st[1] != 1) {
                double a = level.m_213780_().m_188500_() * Math.PI * 2.0;
                double d = st[1] == 2
                        ? 25.0 + level.m_213780_().m_188500_() * 30.0
                        : 5.0 + level.m_213780_().m_188500_() * 9.0;
                px += Math.cos(a) * d;
                pz += Math.sin(a) * d;
            }
            // Entity strikes use the entity's y; the others land on the heightmap surface at their
            // column.
            double py = st[1] == 1
                    ? e.m_20186_()
                    : level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                            net.minecraft.util.Mth.m_14107_(px), net.minecraft.util.Mth.m_14107_(pz));
            // Si la superficie queda muy lejos en altura, el rayo cae a la altura de la entidad.
            if (st[1] != 1 && Math.abs(py - e.m_20186_()) > (st[1] == 2 ? 30.0 : 12.0)) py = e.m_20186_();
            try {
                net.minecraft.world.entity.LightningBolt bolt =
                        (net.minecraft.world.entity.LightningBolt) net.minecraft.world.entity.EntityType
                                .f_20465_.m_20615_(level);
                // A null bolt skips the rest of the loop body, including the flash.
                if (bolt == null) continue;
                bolt.m_6027_(px, py, pz);
                // The bolt is marked visual only, and it exists only in the client level under its
                // negative id.
                bolt.m_20874_(true); // solo visual
                bolt.m_20234_(fakeId--);
                if (fakeId < -0x3F000000) fakeId = -0x3A000000;
                level.m_104627_(bolt.m_19879_(), bolt);
            } catch (RuntimeException ex) {
                EvsaTec.LOGGER.debug("[DB Galaxy] Sin rayo de la cinematica: {}", ex.toString());
            }
            // Flashes only for bolts within 96 blocks of the local player, compared as squared
            // distances.
            if (mc.f_91074_ != null
                    && mc.f_91074_.m_20275_(px, py, pz) < 96.0 * 96.0) {
                // Entity strikes flash at 1.0, near at 0.7, far at 0.4.
                RevealGradeFx.flash(st[1] == 1 ? 1.0F : (st[1] == 2 ? 0.4F : 0.7F));
            }
        }
    }

    /**
     * Mientras la forma guardada del jugador aún no es la revelada, la muestra como la revelada
     * si ambas comparten modelo.
     */
    private static void holdRevealed(Player player, Reveal r) {
        net.minecraftforge.common.util.LazyOptional<com.dragonminez.common.stats.StatsData> lazy =
                com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player);
        com.dragonminez.common.stats.StatsData data = lazy.orElse(null);
        if (data == null) return;
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        // Null group or form count as empty strings for the comparison.
        String g = c.getActiveFormGroup() == null ? "" : c.getActiveFormGroup();
        String f = c.getActiveForm() == null ? "" : c.getActiveForm();
        if (g.equalsIgnoreCase(r.msg.group) && f.equalsIgnoreCase(r.msg.form)) return;
        String now = g + "." + f;
        // The "group.form" key keeps sameModel from running every tick.
        if (!now.equals(r.heldFor)) { // solo se recalcula cuando cambia la forma activa
            r.heldFor = now;
            // A base active form is never shown as the revealed one.
            r.heldOk = isForm(f)
                    && sameModel(r.msg.race, g, f, r.msg.group, r.msg.form);
        }
        // The 2-tick override is renewed each tick for as long as the forms differ.
        if (r.heldOk) FormFxClient.showAs(player.m_19879_(), r.msg.group, r.msg.form, 2);
    }

    /** Sonido de interfaz sin posición. */
    private static void ui(net.minecraft.sounds.SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ─── Cámara ──────────────────────────────────────────────────────────────

    private static ClientConfig cfg() {
        return GalaxyConfig.client();
    }

    /**
     * A chained reveal reuses the running Marker: saved camera state and perspective are captured
     * only on the first start, while sides, shot and roll reset every time.
     */
    private static void startCamera(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        if (camera == null) {
            Camera main = mc.f_91063_.m_109153_();
            camPos = main.m_90583_();
            camYaw = main.m_90590_();
            camPitch = main.m_90589_();
            previousType = mc.f_91066_.m_92176_();
        }
        // Los lados se eligen de nuevo en cada revelación.
        chooseSides(mc, player);
        lastShot = -1;
        roll = 0.0F;
        if (camera == null) {
            camera = new Marker(EntityType.f_147036_, mc.f_91073_);
            // The first placement teleports, so the view does not slide in from the origin.
            place(true);
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            // With ShipControls active the Marker exists but does not become the camera entity,
            // and tickCamera keeps running.
            if (!ShipControls.active()) mc.m_91118_(camera);
            snapEyeHeight(mc, camera);
        }
        // Movement is also zeroed on each camera tick.
        stopInput(player);
    }

    /**
     * Gives the view back to the player only if the Marker is still the camera entity; the static
     * fields are cleared in every case.
     */
    private static void stopCamera() {
        Minecraft mc = Minecraft.m_91087_();
        boolean restore = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore) mc.m_91118_(mc.f_91074_);
        // La perspectiva anterior solo vuelve si el jugador no la cambió entretanto.
        if (camera != null && previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        // Snapping after restoring hides the eye-height blend back to the player.
        if (restore) snapEyeHeight(mc, mc.f_91074_);
        camera = null;
        previousType = null;
        roll = 0.0F;
    }

    /**
     * Elige el frente de la escena: la dirección más despejada alrededor del jugador, con
     * preferencia por la que mira. Después mide cuánto arco libre hay a cada lado.
     */
    private static void chooseSides(Minecraft mc, LocalPlayer player) {
        double[] clear = new double[DIRECTIONS];
        Vec3 base = player.m_20182_();
        double h = player.m_20206_();
        for (int i = 0; i < DIRECTIONS; i++) {
            double a = 2 * Math.PI * i / DIRECTIONS;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Se sondea a tres alturas y cuenta la más corta.
            double low = free(mc, base.m_82520_(0, 0.4, 0), dir);
            double mid = free(mc, base.m_82520_(0, h * 0.6, 0), dir);
            double high = free(mc, base.m_82520_(0, h + 0.8, 0), dir);
            // The shortest of three heights counts, so a gap only at foot level does not read as
            // open.
            clear[i] = Math.min(low, Math.min(mid, high));
        }
        // Facing is atan2(z, x), the same convention used to build the probe directions.
        double face = Math.atan2(player.m_20154_().f_82481_, player.m_20154_().f_82479_);
        int best = 0;
        double bestScore = -1;
        for (int i = 0; i < DIRECTIONS; i++) {
            double a = 2 * Math.PI * i / DIRECTIONS;
            // Clearance is weighted by up to ±45% for facing: fully clear ahead scores 1.45, fully
            // clear behind 0.55, and 6 blocks ahead 0.67 × 1.45 ≈ 0.97.
            double score = (clear[i] / PROBE) * (1.0 + 0.45 * Math.cos(a - face));
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        frontAngle = 2 * Math.PI * best / DIRECTIONS;
        double step = (2 * Math.PI / DIRECTIONS);
        final double needed = 5.0; // espacio libre mínimo para que una dirección cuente en el arco
        int left = 0;
        int right = 0;
        // Counts up to 10 neighbours on each side with at least 5 blocks free; at 15° per step
        // each side of the arc spans at most 150°.
        for (; left < 10 && clear[Math.floorMod(best - left - 1, DIRECTIONS)] >= needed; left++);
        for (; right < 10 && clear[Math.floorMod(best + right + 1, DIRECTIONS)] >= needed; right++);
        arcMin = frontAngle - left * step;
        arcMax = frontAngle + right * step;
    }

    /**
     * Distance to the first visual block along a 9-block ray, or PROBE on a miss.
     */
    private static double free(Minecraft mc, Vec3 from, Vec3 dir) {
        // Without a level or player the direction counts as fully clear.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return PROBE;
        Vec3 to = from.m_82549_(dir.m_82490_(PROBE));
        net.minecraft.world.phys.BlockHitResult hit = mc.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? PROBE : hit.m_82450_().m_82554_(from);
    }

    /** Ángulo de órbita para la fracción {@code t}, dentro del arco libre. */
    private static double orbit(double t, double maxDeg, boolean reverse) {
        double span = arcMax - arcMin;
        // With a narrow arc the camera only sways up to 7.5° out from the front and back.
        if (span < Math.toRadians(30)) {
            // Arco muy estrecho: solo un pequeño vaivén alrededor del frente.
            return frontAngle + Math.sin(t * Math.PI) * Math.min(span, Math.toRadians(15)) * 0.5;
        }
        double limit = Math.min(span, Math.toRadians(maxDeg));
        // Example: an arc from front - 45° to front + 15° with maxDeg 70 gives limit 60°, and the
        // center is clamped to front - 15°, so the sweep runs across the whole arc.
        double center = net.minecraft.util.Mth.m_14008_(frontAngle, arcMin + limit * 0.5, arcMax - limit * 0.5);
        double k = 0.5 - 0.5 * Math.cos(net.minecraft.util.Mth.m_14008_(t, 0, 1) * Math.PI);
        // Reverse sweeps from the high end to the low end.
        if (reverse) k = 1 - k;
        return center - limit * 0.5 + limit * k;
    }

    /**
     * Plano de la cinemática para esta edad. Devuelve {posición deseada, foco,
     * (suavizado, 0, 0)}.
     */
    private static Vec3[] shot(net.minecraft.world.entity.Entity target, Reveal r, int age) {
        Vec3 feet = target.m_20182_();
        double h = target.m_20206_();
        // Distances scale with height: 1.8 gives 1.0, capped at 3.0.
        double sz = net.minecraft.util.Mth.m_14008_(h / 1.8, 1.0, 3.0);
        Vec3 chest = feet.m_82520_(0, h * 0.6, 0);
        Vec3 eyes = feet.m_82520_(0, h * 0.90, 0);
        int burst = r.burst;
        int s1 = Math.max(6, Math.round(burst * 0.30f));
        int s2 = Math.max(s1 + 6, Math.round(burst * 0.58f));
        int s3 = Math.max(s2 + 4, burst - 12);
        int hero = Math.max(burst + 24, r.msg.duration - 26);

        Vec3 front = new Vec3(Math.cos(frontAngle), 0, Math.sin(frontAngle));
        // Horizontal perpendicular to the front, used for sideways offsets.
        Vec3 side = new Vec3(-front.f_82481_, 0, front.f_82479_);
        // Roll resets each call, so only the shots that set it tilt the view.
        roll = 0;
        int shotId;
        Vec3 pos;
        Vec3 look;
        double smooth;

        // Opening shot: dolly from 6.2 to 4.8 blocks in front, off to one side, with a slowly
        // growing tilt.
        if (age < s1) {
            shotId = 0;
            double t = (double) age / s1;
            double dist = net.minecraft.util.Mth.m_14139_(ease(t), 6.2, 4.8) * sz;
            pos = feet.m_82549_(front.m_82490_(dist)).m_82549_(side.m_82490_(1.1 * sz)).m_82520_(0, 0.3, 0);
            look = chest.m_82520_(0, 0.3 * sz, 0);
            roll = (float) (-2.0 * t);
            smooth = 0.25;
        } else if (age < s2) {
            shotId = 1;
            double t = (double) (age - s1) / (s2 - s1);
            double angle = orbit(t, 70, false);
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            pos = chest.m_82549_(dir.m_82490_(4.6 * sz)).m_82520_(0, 0.2 + 0.9 * t, 0);
            look = chest.m_82520_(0, 0.2, 0);
            smooth = 0.30;
        } else if (age < s3) {
            shotId = 2;
            double t = (double) (age - s2) / (s3 - s2);
            double dist = net.minecraft.util.Mth.m_14139_(ease(t), 2.8, 2.3) * sz;
            pos = feet.m_82549_(front.m_82490_(dist)).m_82549_(side.m_82490_(-0.8 * sz)).m_82520_(0, 0.12, 0);
            look = eyes.m_82520_(0, 0.9 * sz, 0);
            roll = (float) (-6.0 + 3.0 * t);
            smooth = 0.30;
        } else if (age < burst) {
            shotId = 3;
            double t = (double) (age - s3) / Math.max(1, burst - s3);
            pos = eyes.m_82549_(front.m_82490_(net.minecraft.util.Mth.m_14139_(ease(t), 1.9, 1.35) * sz))
                    .m_82549_(side.m_82490_(-0.4 * sz)).m_82520_(0, -0.05, 0);
            look = eyes.m_82520_(0, -0.08 * sz, 0);
            roll = 4;
            smooth = 0.35;
        } else if (age < burst + 12) {
            shotId = 4;
            pos = feet.m_82549_(front.m_82490_(9.0 * sz)).m_82549_(side.m_82490_(2.2 * sz)).m_82520_(0, 0.7, 0);
            look = chest.m_82520_(0, 1.4 * sz, 0);
            smooth = 0.6;
        } else if (age < hero) {
            shotId = 5;
            double t = (double) (age - burst - 12) / Math.max(1, hero - burst - 12);
            double angle = orbit(t, 160, true);
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            pos = chest.m_82549_(dir.m_82490_(5.2 * sz)).m_82520_(0, 0.6 + 1.6 * t, 0);
            look = chest;
            smooth = 0.30;
        } else {
            shotId = 6;
            double t = (double) (age - hero) / Math.max(1, r.msg.duration - hero);
            double dist = net.minecraft.util.Mth.m_14139_(ease(t), 5.6, 4.4) * sz;
            pos = feet.m_82549_(front.m_82490_(dist)).m_82549_(side.m_82490_(-1.0 * sz)).m_82520_(0, 0.1, 0);
            look = eyes.m_82520_(0, 0.45 * sz, 0);
            smooth = 0.30;
        }
        // Al cambiar de plano la cámara salta directamente a la nueva posición.
        if (shotId != lastShot) { lastShot = shotId; smooth = 1.0; }
        return new Vec3[]{pos, look, new Vec3(smooth, 0, 0)};
    }

    /**
     * Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double ease(double t) {
        t = net.minecraft.util.Mth.m_14008_(t, 0, 1);
        return t * t * (3 - 2 * t); // smoothstep
    }

    /**
     * Stops the camera when the level, player, Marker or local reveal is gone, or the Marker
     * belongs to another level.
     */
    private static void tickCamera(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null || camera == null
                || camera.m_9236_() != mc.f_91073_ || mine == null) {
            stopCamera();
            return;
        }
        if (mc.m_91288_() != camera && !ShipControls.active()) {
            // Otro sistema cambió la entidad de cámara: se cierra sin restaurarla.
            stopCamera();
            return;
        }
        // Input is cleared every tick, so held keys cannot move the player during the scene.
        stopInput(mc.f_91074_);
        Vec3[] want = shot(mc.f_91074_, mine, mine.age);
        // The target is pulled toward the focus when blocks block the line of sight.
        Vec3 target = clear(mc, want[0], want[1]);
        double k = want[2].f_82479_;
        // Moves a fraction k of the remaining gap each tick: with 0.3 the gap shrinks to 70%.
        camPos = camPos.m_82549_(target.m_82546_(camPos).m_82490_(k));
        Vec3 look = want[1].m_82546_(camPos);
        double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // Yaw uses atan2(-x, z) and pitch is positive when looking down, matching place, which
        // inverts them.
        double wantYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        double wantPitch = net.minecraft.util.Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_, Math.max(0.001, h))), -89, 89);
        // Al cambiar de plano el ángulo también salta.
        double turn = k >= 1.0 ? 1.0 : Math.min(1.0, k + 0.25);
        // The wrapped difference makes yaw turn the short way across ±180°.
        camYaw += net.minecraft.util.Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;
        place(k >= 1.0);
    }

    /** Acerca la posición deseada al foco si un bloque tapa la vista. */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        if (mc.f_91073_ == null) return want;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        return back.m_82556_() < 0.0001 ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
    }

    /**
     * Coloca el Marker delante de camPos para que la vista en tercera persona quede en camPos.
     * Con {@code tele} no hay interpolación desde la posición anterior.
     */
    private static void place(boolean tele) {
        if (camera == null) return;
        double yr = Math.toRadians(camYaw);
        double pr = Math.toRadians(camPitch);
        Vec3 f = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 m = camPos.m_82549_(f.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            net.minecraft.world.phys.BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, m,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            if (hit.m_6662_() != HitResult.Type.MISS) m = hit.m_82450_().m_82546_(f.m_82490_(0.25));
        }
        // Outside a teleport the previous pose is kept as the interpolation start; when
        // teleporting it is set after the move, so start and end match.
        if (!tele) camera.m_146867_();
        camera.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (tele) camera.m_146867_();
    }

    /**
     * Reinicia la cámara vanilla sobre la entidad y completa la interpolación de la altura de
     * los ojos para que no se vea el ajuste.
     */
    private static void snapEyeHeight(Minecraft mc, net.minecraft.world.entity.Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera main = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        main.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0F);
        for (int i = 0; i < 12; i++) main.m_90565_();
    }

    /** Detiene el movimiento y el salto del jugador. */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0;
        player.f_20902_ = 0;
        player.m_6862_(false);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (ShipControls.active()) return;
        if (camera != null && roll != 0) event.setRoll(event.getRoll() + roll);
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    /** Sin ataques ni usos mientras corre la cámara. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (camera != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /** Mientras corre la cámara solo se dibujan los overlays propios de la escena. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onOverlayPre(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        if (camera == null) return;
        net.minecraft.resources.ResourceLocation id = event.getOverlay().id();
        if (id.equals(OVERLAY_ID) || id.equals(FLARE_ID)
                || id.equals(UI_FX_ID)
                || id.equals(IMPACT_ID)) return;
        event.setCanceled(true);
    }

    // ─── Tipografía ──────────────────────────────────────────────────────────

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        Reveal r = mine;
        if (r == null) return;
        Minecraft mc = Minecraft.m_91087_();
        float age = r.age + partialTick;
        int duration = r.msg.duration;
        int bar = 0;
        if (camera != null) {
            // Franjas de cine que entran y salen; una escena encadenada empieza con ellas puestas.
            float bars;
            // Bars ease in over 10 ticks unless chained, out over the last 10, and reach 12% of
            // the height: 57 px on a 480 px screen.
            if (age < 10 && !r.chained) bars = age / 10.0F;
            else if (age > duration - 10) bars = Math.max(0.0F, (duration - age) / 10.0F);
            else bars = 1.0F;
            bars = (float) ease(bars);
            bar = (int) (height * 0.12F * bars);
            if (bar > 0) {
                g.m_280509_(0, 0, width, bar, 0xFF000000);
                g.m_280509_(0, height - bar, width, height, 0xFF000000);
            }
        }
        // El título aparece poco después del estallido y se va antes del final.
        float from = r.burst + 4.0f;
        float to = duration - 6.0f;
        if (age < from || age > to) return;
        // The title gets time measured from its own start and a span equal to the length of its
        // window.
        renderTitle(g, mc.f_91062_, r, age - from, to - from, width, height, bar);
    }

    /**
     * Título de la forma sobre una tarjeta: el grupo arriba en mayúsculas, el nombre en
     * degradado por bandas, un barrido de brillo y la línea de mejora debajo.
     */
    private static void renderTitle(GuiGraphics g, Font font, Reveal r, float t, float span,
                                    int w, int h, int bar) {
        int rgb = r.msg.rgb & 0xFFFFFF;
        // Perceived brightness below 0.3 lightens the accent colors toward white instead of grey.
        boolean darkColor = luma(rgb) < 0.30f;
        float in = net.minecraft.util.Mth.m_14036_(t / 8.0f, 0.0f, 1.0f);
        float out = net.minecraft.util.Mth.m_14036_((t - (span - 10.0f)) / 10.0f, 0.0f, 1.0f);
        float alpha = (float) ease(in) * (1.0f - out);
        if (alpha <= 0.02f) return;

        Component group = groupName(r.msg);
        // Kicker text is the mystery label, the group translation, or the upgrade/new label, in
        // that order.
        String kickText = (r.has(64) ? I18n.m_118938_("evsatec.reveal.kicker_mystery", new Object[0])
                : group != null ? group.getString()
                : I18n.m_118938_(r.upgrade() ? "evsatec.reveal.kicker_upgrade" : "evsatec.reveal.kicker_new", new Object[0]))
                .toUpperCase(java.util.Locale.ROOT);
        Component kicker = Component.m_237113_(kickText);
        Component name = Component.m_237113_(r.name().getString());

        // El nombre manda en el tamaño; el resto se mide a partir de él.
        int nameW = Math.max(1, font.m_92852_(name));
        int kickW = font.m_92852_(kicker);
        // Name scale is limited by height/105 and half the screen width, clamped to 1.6 to 3.6:
        // height 480, width 854 and a 60 px name give min(4.57, 7.1), so 3.6.
        float ns = net.minecraft.util.Mth.m_14036_(Math.min(h / 105.0f, w * 0.5f / nameW), 1.6f, 3.6f);
        // The kicker scale is 36% of the name scale, clamped to 1.0 to 1.4: name scale 3.6 gives
        // 1.296.
        float ks = net.minecraft.util.Mth.m_14036_(ns * 0.36f, 1.0f, 1.4f);
        float contentW = Math.max(nameW * ns, kickW * ks + 64.0f);
        // The card widens from the center over the first 6 ticks.
        int hw = (int) ((contentW + 40.0f) * 0.5f * (float) ease(net.minecraft.util.Mth.m_14036_(t / 6.0f, 0.0f, 1.0f)));
        int hh = (int) ((8.0f * ns + 9.0f * ks + 20.0f) * 0.5f);
        int cx = w / 2;
        // The card sits above the bottom bar, at least 34 px or 14% of the height up, and slides
        // up 10 px as it fades in.
        int cy = (int) (h - bar - Math.max(34.0f, h * 0.14f) - hh + (1.0f - (float) ease(in)) * 10.0f);
        int x0 = cx - hw, x1 = cx + hw, y0 = cy - hh, y1 = cy + hh;

        int line = darkColor ? GalaxyColors.lerp(rgb, 0xFFFFFF, 0.6f) : GalaxyColors.lerp(rgb, 0xD0D0D0, 0.55f);
        int kickColor = darkColor ? GalaxyColors.lerp(rgb, 0xFFFFFF, 0.55f) : GalaxyColors.lerp(rgb, 0xC9C2A8, 0.5f);

        // ── Tarjeta: fondo en degradado, bordes y esquinas biseladas ───────────
        if (hw > 4) {
            // Vertical gradient body inset two pixels, with darker side strips making the bevel.
            g.m_280024_(x0 + 2, y0, x1 - 2, y1, argb(alpha * 0.74F, 0x15151B), argb(alpha * 0.84F, 0x050507));
            g.m_280509_(x0, y0 + 2, x0 + 2, y1 - 2, argb(alpha * 0.80F, 0x0A0A0E));
            g.m_280509_(x1 - 2, y0 + 2, x1, y1 - 2, argb(alpha * 0.80F, 0x0A0A0E));
            int bc = argb(alpha * 0.85F, line);
            g.m_280509_(x0 + 3, y0, x1 - 3, y0 + 1, bc);
            g.m_280509_(x0 + 3, y1 - 1, x1 - 3, y1, bc);
            g.m_280509_(x0, y0 + 3, x0 + 1, y1 - 3, bc);
            g.m_280509_(x1 - 1, y0 + 3, x1, y1 - 3, bc);
            g.m_280509_(x0 + 1, y0 + 2, x0 + 2, y0 + 3, bc); // esquinas en diagonal
            g.m_280509_(x0 + 2, y0 + 1, x0 + 3, y0 + 2, bc);
            g.m_280509_(x1 - 2, y0 + 2, x1 - 1, y0 + 3, bc);
            g.m_280509_(x1 - 3, y0 + 1, x1 - 2, y0 + 2, bc);
            g.m_280509_(x0 + 1, y1 - 3, x0 + 2, y1 - 2, bc);
            g.m_280509_(x0 + 2, y1 - 2, x0 + 3, y1 - 1, bc);
            g.m_280509_(x1 - 2, y1 - 3, x1 - 1, y1 - 2, bc);
            g.m_280509_(x1 - 3, y1 - 2, x1 - 2, y1 - 1, bc);
            // Faint white highlight under the top edge, plus a vivid accent bar across the middle
            // half.
            g.m_280509_(x0 + 3, y0 + 2, x1 - 3, y0 + 3, argb(alpha * 0.18F, 0xFFFFFF));
            g.m_280509_(cx - hw / 2, y0 + 1, cx + hw / 2, y0 + 2, argb(alpha * 0.50F, vivid(rgb)));
        }

        // Text appears 2 ticks after the card and fades in over 5.
        float textA = alpha * net.minecraft.util.Mth.m_14036_((t - 2.0f) / 5.0f, 0.0f, 1.0f);
        if (textA <= 0.02f) return;

        // ── Grupo ─────────────────────────────────────────────────────────────
        int ky = y0 + 6;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, ky, 0);
        g.m_280168_().m_85841_(ks, ks, 1.0f);
        // Drawn at -kickW/2 after scaling so the kicker stays centered on cx.
        g.m_280614_(font, kicker, -kickW / 2, 0, argb(textA, kickColor), false);
        g.m_280168_().m_85849_();
        // Líneas a ambos lados del grupo.
        int kHalf = (int) (kickW * ks * 0.5f);
        int lineY = (int) (ky + 4.0f * ks);
        int la = argb(textA * 0.55f, kickColor);
        // Side rules are drawn only when there is room between the kicker and the card edges.
        if (cx - kHalf - 8 > x0 + 12) {
            g.m_280509_(x0 + 12, lineY, cx - kHalf - 8, lineY + 1, la);
            g.m_280509_(cx + kHalf + 8, lineY, x1 - 12, lineY + 1, la);
        }

        // ── Nombre: sombra y luego degradado por bandas recortadas ────────────
        float nyTop = ky + 9.0f * ks + 3.0f;
        int nx = -nameW / 2;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, nyTop, 0);
        g.m_280168_().m_85841_(ns, ns, 1.0f);
        // A one-pixel-offset black copy drawn first acts as a shadow.
        g.m_280614_(font, name, nx + 1, 1, argb(textA * 0.6f, 0x000000), false);
        g.m_280168_().m_85849_();

        int top = 0xFFFFFF;
        int low = darkColor ? GalaxyColors.lerp(rgb, 0xFFFFFF, 0.45f) : GalaxyColors.lerp(rgb, 0xB8B8C8, 0.55f);
        int bands = 4;
        // The name is redrawn four times, each clipped to a horizontal quarter, colored from white
        // to low (steps 0, 1/3, 2/3, 1); the outer bands extend 2 px to keep the glyph edges.
        for (int i = 0; i < bands; i++) {
            int sy0 = (int) Math.floor(nyTop + 8.0f * ns * i / bands);
            int sy1 = (int) Math.ceil(nyTop + 8.0f * ns * (i + 1) / bands);
            if (i == 0) sy0 -= 2;
            if (i == bands - 1) sy1 += 2;
            // Clip limits are clamped to the screen, and clipping is switched off again after each
            // band.
            g.m_280588_(0, Math.max(0, sy0), w, Math.min(h, sy1));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, nyTop, 0);
            g.m_280168_().m_85841_(ns, ns, 1.0f);
            g.m_280614_(font, name, nx, 0, argb(textA, GalaxyColors.lerp(top, low, i / (float) (bands - 1))), false);
            g.m_280168_().m_85849_();
            g.m_280618_();
        }

        // ── Barrido de brillo, dos pasadas ────────────────────────────────────
        float sw = sweep(t, 6.0f, 12.0f) * 0.8f + sweep(t, 40.0f, 14.0f) * 0.4f;
        if (sw > 0.01f) {
            // The pass is chosen by t, and its progress moves a thin clipped strip from 20 px left
            // of the name to 20 px right of it.
            float p = t < 25.0f ? (t - 6.0f) / 12.0f : (t - 40.0f) / 14.0f;
            float half = nameW * ns * 0.5f + 20.0f;
            int bx = (int) (cx - half + 2.0f * half * net.minecraft.util.Mth.m_14036_(p, 0.0f, 1.0f));
            int bw = (int) Math.max(5.0f, 3.0f * ns);
            g.m_280588_(Math.max(0, bx), Math.max(0, (int) nyTop - 2), Math.min(w, bx + bw), Math.min(h, (int) (nyTop + 8.0f * ns) + 2));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, nyTop, 0);
            g.m_280168_().m_85841_(ns, ns, 1.0f);
            g.m_280614_(font, name, nx, 0, argb(textA * sw, 0xFFFFFF), false);
            g.m_280168_().m_85849_();
            g.m_280618_();
        }

        // ── Subtítulo bajo la tarjeta ─────────────────────────────────────────
        MutableComponent sub = null;
        if (r.upgrade()) {
            sub = Component.m_237110_("evsatec.reveal.upgrade_line",
                    formName(r.msg.race, r.msg.stack, r.msg.oldGroup, r.msg.oldForm).m_6881_().m_130940_(ChatFormatting.GRAY),
                    formName(r.msg.race, r.msg.stack, r.msg.group, r.msg.form).m_6881_().m_130940_(ChatFormatting.WHITE));
        }
        if (r.has(8)) {
            MutableComponent tag = Component.m_237115_("evsatec.reveal.test_tag").m_130940_(ChatFormatting.DARK_GRAY);
            sub = sub == null ? tag : sub.m_7220_(Component.m_237113_("  ")).m_7220_(tag);
        }
        if (sub != null) {
            int sw2 = font.m_92852_(sub);
            g.m_280614_(font, sub, cx - sw2 / 2, y1 + 5, argb(textA * 0.9f, 0xFFFFFF), true);
        }
    }

    /** Pulso senoidal: sube de 0 a 1 y vuelve a 0 dentro de la ventana; fuera, 0. */
    private static float sweep(float t, float start, float len) {
        float k = (t - start) / len;
        if (k <= 0 || k >= 1) return 0;
        return net.minecraft.util.Mth.m_14031_(k * (float) Math.PI);
    }

    /** Dibuja el texto desplazado alrededor de su posición, a modo de contorno. */
    private static void ring(GuiGraphics g, Font font, Component text, int x, int y, int radius, int rgb, float alpha) {
        int color = argb(alpha, rgb);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                if ((dx != 0 || dy != 0) && (radius <= 1 || Math.abs(dx) != radius || Math.abs(dy) != radius)) {
                    g.m_280614_(font, text, x + dx, y + dy, color, false);
                }
            }
        }
    }

    /**
     * Alpha is clamped to 4..255, so fully faded text is still submitted: alpha 0.5 gives 127.
     */
    private static int argb(float alpha, int rgb) {
        return net.minecraft.util.Mth.m_14045_((int) (alpha * 255), 4, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Weighted brightness 0.30/0.59/0.11 scaled to 0..1.
     */
    private static float luma(int rgb) {
        return (((rgb >> 16) & 0xFF) * 0.30f + ((rgb >> 8) & 0xFF) * 0.59f + (rgb & 0xFF) * 0.11f) / 255.0f;
    }

    /** El mismo tono llevado al máximo brillo. */
    private static int vivid(int rgb) {
        int r = (rgb >> 16) & 0xFF, gch = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int max = Math.max(1, Math.max(r, Math.max(gch, b)));
        float k = 255.0f / max;
        return Math.min(255, (int) (r * k)) << 16 | Math.min(255, (int) (gch * k)) << 8 | Math.min(255, (int) (b * k));
    }

    /** Nombre misterioso con letras sustituidas por símbolos, menos cuanto más avanza la escena. */
    private static String mysteryName(int age, int burst) {
        String base = I18n.m_118938_("evsatec.reveal.mystery_name", new Object[0]);
        String symbols = "?\u00bf!#%&*@$\u00a7\u2591\u2592";
        java.util.Random r = new java.util.Random(System.currentTimeMillis() / 60L);
        int after = Math.max(0, age - burst);
        int chance = after < 14 ? 2 : (after < 30 ? 4 : 9);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            sb.append(c != ' ' && r.nextInt(chance) == 0 ? symbols.charAt(r.nextInt(symbols.length())) : c);
        }
        return sb.toString();
    }

    /**
     * Uses the stacked or race-specific translation key when one exists; otherwise the raw form id
     * with its first letter uppercased, or "?" for an empty id.
     */
    private static Component formName(String race, boolean stack, String group, String form) {
        String key = stack ? "race.dragonminez.stack.form." + group + "." + form
                : "race.dragonminez." + race + ".form." + group + "." + form;
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        if (form.isEmpty()) return Component.m_237113_("?");
        return Component.m_237113_(form.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + form.substring(1));
    }

    @Nullable
    private static Component groupName(FormRevealS2C msg) {
        String key = msg.stack
                ? "race.dragonminez.stack.group." + msg.group
                : "race.dragonminez." + msg.race + ".group." + msg.group;
        return I18n.m_118936_(key) ? Component.m_237115_(key) : null;
    }

    // ─── Limpieza ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        REVEALS.clear();
        mine = null;
        stopCamera();
    }
}
