package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.fight.EpicGradeFx;
import com.evsatec.client.fight.ImpactFrameFx;
import com.evsatec.client.masters.fx3d.Effect3D;
import com.evsatec.client.masters.fx3d.Fx3D;
import com.evsatec.client.masters.fx3d.fx.AuraFx;
import com.evsatec.client.masters.fx3d.fx.EpicRevealFx;
import com.evsatec.client.masters.fx3d.fx.FormRevealFx;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.EpicTimeline;
import com.evsatec.net.FormRevealS2C;
import com.evsatec.util.GalaxyColors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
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
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Revelacion epica de una transformacion: metraje 3D, gradado de pantalla, camara
 * cinematica para el propio jugador y titulo final.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EpicRevealClient {

    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(g, pt, w, h);

    // Overlays 2D que se dejan pasar con la camara activa.
    private static final ResourceLocation OVERLAY_ID = EvsaTec.id("epic_reveal");
    private static final ResourceLocation IMPACT_ID = EvsaTec.id("impact_frame");
    private static final ResourceLocation UI_FX_ID = EvsaTec.id("ui_fx");
    private static final ResourceLocation FLARE_ID = EvsaTec.id("form_flare");

    private static final int K_EPIC = 1520;
    private static final double THIRD_PERSON_DISTANCE = 4.0;
    private static final int DIRECTIONS = 24;
    private static final double PROBE = 10.0;
    private static final int SKY_BLUE = 0x8A86FF;

    /** Una revelacion en curso. */
    private static final class Reveal {
        final FormRevealS2C msg;
        final EpicTimeline tl;
        final long seed;
        /** Color sin alfa, nunca negro: el aura y el cielo se tintan de este. */
        final int rgb;
        final double riftAngle;

        int age;
        boolean spawned;
        @Nullable
        AuraFx aura;
        /** Se anuncio por chat a los espectadores. */
        boolean announced;
        /** Superficie bajo los pies. */
        double gy;
        /** Nombre traducido de la forma, resuelto una vez. */
        @Nullable
        Component name;

        Reveal(FormRevealS2C msg) {
            this.msg = msg;
            // The burst is at least 60 ticks and the duration at least the message burst plus 40.
            // The second floor uses the unclamped burst: burst 30, duration 50 gives a timeline of
            // (60, 70).
            this.tl = new EpicTimeline(Math.max(60, msg.burst()), Math.max(msg.burst() + 40, msg.duration));
            // Mixes entity id, form and the current Fx3D time, so two reveals of the same form on
            // the same entity still get different seeds.
            this.seed = msg.entityId * 0x9E3779B97F4A7C15L ^ msg.form.hashCode() * 31L
                    ^ (long) Fx3D.now();
            // Alpha is stripped; a black (zero) color falls back to a pale tint so the aura and
            // sky tint stay visible.
            int c = msg.rgb & 0x00FFFFFF;
            this.rgb = c == 0 ? 0xDCE6FF : c; // nunca negro
            // The low 16 bits of the seed map to an angle in [0, pi]; 0xFFFF gives exactly pi.
            this.riftAngle = ((seed & 0xFFFFL) / 65535.0) * Math.PI;
        }
    }

    private static final Map<Integer, Reveal> REVEALS = new HashMap<>();
    @Nullable
    private static Reveal mine; // la revelacion del jugador local, si hay

    // --- camara: tercera persona libre anclada a un Marker ---
    @Nullable
    private static Marker camera;
    @Nullable
    private static CameraType previousType;
    private static Vec3 camPos = Vec3.f_82478_;
    private static double camYaw, camPitch; // grados
    private static float roll;
    /**
     * -1 matches no shot id, so the first shot always counts as a cut.
     */
    private static int lastShot = -1;
    /** Hacia donde queda el frente elegido para la camara, en planta. */
    private static double frontAngle;

    // --- impacto: sacudida decreciente sobre la camara real ---
    private static float shake;
    private static int shakeTicks;
    private static int shakeTotal;

    private EpicRevealClient() {}

    public static boolean enabled() {
        return GalaxyConfig.client().epicRevealCinematic;
    }

    /**
     * True whenever the marker exists, even while a ship keeps the view on the player.
     */
    public static boolean cameraActive() {
        return camera != null;
    }

    // ========================================================================
    //  Recepcion y ciclo de vida por entidad
    // ========================================================================

    /** Llamado por el handler de red. true si arranca una revelacion epica cliente-side. */
    public static boolean handle(FormRevealS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a world, nothing is started and any running reveal is left as is.
        if (mc.f_91073_ == null) return false;
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entityId;
        // Any new message for the same entity first ends the running reveal, cutting its 3D
        // effects and releasing the camera if it was the local one. A "back to human" message with
        // duration <= 0 therefore still ends it.
        Reveal old = REVEALS.remove(msg.entityId);
        if (old != null) {
            // Relevo limpio: el catalogo no se sirve dos veces por entidad.
            Fx3D.cut(K_EPIC, msg.entityId);
            if (old == mine) { mine = null; stopCamera(); }
        }
        // Volver a humano: nada que montar.
        if (msg.duration <= 0) return false;
        // Solo con la flag epica del mensaje y la cinematica activada en el cliente.
        if (!msg.has(128) || !enabled()) return false;
        // Registered even if the entity is not loaded; tickWorld mounts the 3D once it appears.
        Reveal r = new Reveal(msg);
        REVEALS.put(msg.entityId, r);
        Entity e = mc.f_91073_.m_6815_(msg.entityId);
        if (e != null) {
            spawn3d(mc.f_91073_, e, r);
        }
        if (self) {
            mine = r;
            // Camara solo para la propia revelacion, y si ninguna otra camara cinematica
            // tiene ya el control.
            if (GalaxyConfig.client().formRevealCinematic
                    && !CinematicCamera.active()
                    && !ComboCinemaClient.cameraActive()
                    && !SceneCamera.any()) {
                startCamera(mc);
            }
        }
        // True even when the entity is not loaded yet.
        return true;
    }

    // ========================================================================
    //  Montaje de los efectos 3D
    // ========================================================================

    private static void add(Effect3D effect, int entityId) {
        effect.anchor = entityId;
        Fx3D.add(K_EPIC, effect);
    }

    private static void spawn3d(ClientLevel level, Entity e, Reveal r) {
        // Set before the 3D is built, so an exception below is not retried on every tick.
        r.spawned = true;
        EpicTimeline tl = r.tl;
        // Con un estilo de aura distinto de "galaxy" se fuerza el aura de DMZ hasta el final.
        String style = GalaxyConfig.client().auraStyle == null
                ? "galaxy" : GalaxyConfig.client().auraStyle;
        if (!"galaxy".equalsIgnoreCase(style)) {
            // The DMZ aura is forced for the ticks left after the hit, minimum 1, plus 4 spare.
            // Duration 200, hit 40, age 0 gives 164 ticks.
            DmzAuraForce.force(e.m_19879_(),
                    Math.max(1, tl.duration - tl.hit - r.age) + 4);
        }
        if (!GalaxyConfig.client().transformFx) return; // sin metraje 3D
        // Effects are started age ticks in the past, so a reveal mounted late plays from where the
        // timeline already is: at age 15, effects see 15 elapsed ticks.
        double now = Fx3D.now() - r.age;
        int id = e.m_19879_();
        double x = e.m_20185_();
        double y = e.m_20186_();
        double z = e.m_20189_();
        Double ground = groundY(level, e, x, y, z);
        // Without ground under the entity, the feet height is used as the surface for every later
        // ground-anchored effect.
        r.gy = ground != null ? ground : y;

        try {
            // 1) La grieta en el cielo.
            add(new EpicRevealFx.SkyRift(now, x, r.gy, z, r.riftAngle, r.rgb, SKY_BLUE,
                    tl.crack, tl.openEnd, tl.whiteOut + 30, r.seed), id);

            // 2) El haz que baja hasta el golpe.
            add(new EpicRevealFx.Beam(now, id, x, r.gy, z, r.rgb, tl.drop, tl.hit, tl.hit + 8,
                    tl.burst + 10, r.seed ^ 0x55), id);

            // 3) La ascension.
            add(new EpicRevealFx.Ascension(now, id, x, r.gy, z, r.rgb, tl.whiteFull, tl.burst,
                    tl.burst + 30, r.seed ^ 0x77), id);

            // 4) Las grietas en el suelo, solo si el suelo esta cerca de los pies.
            if (ground != null && y - ground < 2.5) {
                // Cracks only when the ground is less than 2.5 blocks below the feet.
                add(new FormRevealFx.Cracks(now, x, r.gy, z, tl.burst, tl.duration,
                        r.rgb, 3.4, 1.0, r.seed ^ 0x7777), id);
            }

            // 5) Los halos.
            add(new EpicRevealFx.Halos(now, id, r.rgb, tl.hit + 10, tl.burst + 30, r.seed ^ 0x99), id);

            // 6) El latido.
            add(new EpicRevealFx.Heartbeat(now, id, r.rgb, tl.whiteFull + 8, tl.charge, 18.0), id);

            // 7) El destello de los ojos.
            add(new EpicRevealFx.EyeGlint(now, id, r.rgb, tl.glint), id);

            // 8) Las particulas que convergen durante la carga.
            add(new EpicRevealFx.Converge(now, id, r.rgb, SKY_BLUE, tl.charge, tl.burst, r.seed ^ 0xC0), id);

            // 9) El aura de la forma: entra con la carga y se queda.
            AuraFx aura = new AuraFx(now + tl.charge, id, r.rgb, SKY_BLUE, 1, r.seed ^ 0xA0);
            // The aura starts at charge, so its life covers the rest of the timeline plus 6 ticks.
            aura.life = (tl.duration - tl.charge) + 6.0;
            aura.power = 0.5f;
            add(aura, id);
            r.aura = aura;
        } catch (RuntimeException ex) {
            // El 3D es el acabado; jamas puede tirar la revelacion entera.
            EvsaTec.LOGGER.debug("[DB Galaxy] Sin efectos 3D de la transformacion epica: {}",
                    ex.toString());
        }
    }

    /** Superficie donde apoyan los pies. */
    @Nullable
    private static Double groundY(ClientLevel level, Entity e, double x, double y, double z) {
        // The ParticleFx lookup starts 0.3 above the feet. If it finds nothing, a collider ray
        // probes 6 blocks down, and a miss yields null.
        BlockPos at = ParticleFx.groundBelow(level, x, y + 0.3, z);
        if (at != null) return ParticleFx.surfaceY(level, at);
        BlockHitResult hit = level.m_45547_(new ClipContext(new Vec3(x, y + 0.1, z),
                new Vec3(x, y - 6.0, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hit.m_6662_() == HitResult.Type.MISS ? null : hit.m_82450_().f_82480_;
    }

    // ========================================================================
    //  Tick de cliente: el metraje del mundo, igual para todos
    // ========================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Leaving the world drops every reveal and the camera.
        if (level == null) {
            REVEALS.clear();
            mine = null;
            if (camera != null) stopCamera(); // la camara no sobrevive al mundo
            return;
        }
        // While paused, neither ages nor shake countdown advance.
        if (mc.m_91104_()) return; // pausa: nada avanza

        if (shakeTicks > 0) shakeTicks--;

        Iterator<Map.Entry<Integer, Reveal>> it = REVEALS.entrySet().iterator();
        Reveal ended = null;
        while (it.hasNext()) {
            Map.Entry<Integer, Reveal> en = it.next();
            Reveal r = en.getValue();
            r.age++;
            Entity e = level.m_6815_(r.msg.entityId);
            // Vive mientras dure el reloj y exista la entidad; se toleran unos ticks sin ella.
            if (r.age > r.tl.duration || (e == null && r.age > 5)) {
                it.remove();
                // Effects are cut only when the entity is gone. A reveal that simply ran its clock
                // leaves its effects to end on their own timing.
                if (e == null) Fx3D.cut(K_EPIC, en.getKey());
                if (r == mine) ended = r;
                continue;
            }
            if (e != null) tickWorld(level, e, r);
        }
        // The camera is stopped after the loop, never while iterating REVEALS.
        if (ended != null) {
            mine = null;
            stopCamera();
        }
        // Runs after ages have advanced, so the camera reads this tick's age.
        if (camera != null) tickCamera(mc);
    }

    private static void tickWorld(ClientLevel level, Entity e, Reveal r) {
        Minecraft mc = Minecraft.m_91087_();
        // Si la entidad no estaba cargada al recibir el mensaje, se monta ahora.
        if (!r.spawned) {
            spawn3d(level, e, r);
        }
        EpicTimeline tl = r.tl;
        int age = r.age;
        boolean self = mc.f_91074_ != null && e == mc.f_91074_;
        ClientConfig cfg = GalaxyConfig.client();

        double x = e.m_20185_(), y = e.m_20186_(), z = e.m_20189_();
        double chest = y + e.m_20206_() * 0.55;
        double eyes = y + e.m_20206_() * 0.9;
        double camDist = mc.f_91074_ == null ? 999.0 : Math.sqrt(mc.f_91074_.m_20275_(x, y, z));
        RandomSource random = level.m_213780_();

        // --- Gradado de pantalla: siempre para ti; para los demas, solo cerca y sin revelacion propia. ---
        if (cfg.transformFx && ((self && r == mine) || (!self && mine == null && camDist < 64.0))) {
            // 1.0 para ti; para los demas, se atenua con la distancia.
            float near = self ? 1.0f : (float) Mth.m_14008_(1.0 - (camDist - 10.0) / 54.0, 0.0, 1.0);
            float in = Mth.m_14036_((float) age / Math.max(1, tl.crack), 0.0f, 1.0f);
            float outK = Mth.m_14036_((tl.duration - age) / 20.0f, 0.0f, 1.0f);
            float chargeK = (float) ease((double) (age - tl.charge) / Math.max(1, tl.burst - tl.charge));
            // Strength ramps to 0.75 until the hit, holds 0.15 until charge, rises to 0.65 at
            // burst, then 0.3 fading to 0 over 50 ticks after whiteOut.
            float strength = age < tl.hit ? 0.75f * in :
                    age < tl.charge ? 0.15f :
                    age < tl.burst ? 0.15f + 0.5f * chargeK :
                    0.3f * Mth.m_14036_(1.0f - (age - tl.whiteOut) / 50.0f, 0.0f, 1.0f);
            // The sky ramps in over crack + 20 ticks and fades over 40 ticks starting 30 ticks
            // after the burst.
            float sky = Mth.m_14036_((float) age / (tl.crack + 20), 0.0f, 1.0f)
                    * (age < tl.burst + 30 ? 1.0f : Mth.m_14036_(1.0f - (age - tl.burst - 30) / 40.0f, 0.0f, 1.0f));
            float white = 0.0f;
            // Only the local player gets the white-out: it ramps from hit to whiteFull, holds
            // until charge, drops to 0.15 by burst, then fades to 0 by whiteOut.
            if (self && age >= tl.hit) {
                if (age < tl.whiteFull) white = (float) (age - tl.hit) / Math.max(1, tl.whiteFull - tl.hit);
                else if (age < tl.charge) white = 1.0f;
                else if (age < tl.burst) white = 1.0f - 0.85f * chargeK;
                else white = 0.15f * Mth.m_14036_(1.0f - (float) (age - tl.burst) / Math.max(1, tl.whiteOut - tl.burst), 0.0f, 1.0f);
            }
            // Apertura de la grieta, con salida suave.
            double openK = Mth.m_14008_((double) (age - tl.crack) / Math.max(1, tl.openEnd - tl.crack), 0.0, 1.0);
            // Cubic ease-out of the rift opening; halfway through, it is already 0.875 open. After
            // whiteOut it closes over 24 ticks.
            float open = (float) (1.0 - Math.pow(1.0 - openK, 3.0))
                    * (age < tl.whiteOut ? 1.0f : Mth.m_14036_(1.0f - (age - tl.whiteOut) / 24.0f, 0.0f, 1.0f));
            // Measured from the cinematic camera position when it is active, else from the player.
            double camToChest = camera == null ? camDist : camPos.m_82554_(new Vec3(x, chest, z));
            EpicGradeFx.riftAngle((float) -r.riftAngle);
            float margin = (age >= tl.whiteFull && age < tl.charge) ? 1.5f : 2.2f;
            EpicGradeFx.target(strength * outK * near, sky * outK * near, white, open,
                    (float) camToChest + margin, r.rgb, SKY_BLUE,
                    x, chest, z, x, r.gy + 26.0, z);
            if (age == tl.hit) EpicGradeFx.flash((self ? 0.9f : 0.5f) * near);
            if (age == tl.burst) {
                EpicGradeFx.flash((self ? 1.0f : 0.6f) * near);
                EpicGradeFx.blast((self ? 1.0f : 0.5f) * near);
            }
        }

        // --- Aviso por chat a los jugadores cercanos que lo presencian.
        if (!self && mc.f_91074_ != null && camDist < 64.0) {
            // Announced once, on the first tick at age 2 or later while the viewer is within 64
            // blocks.
            if (!r.announced && age >= 2) {
                r.announced = true;
                mc.f_91065_.m_93063_(Component.m_237110_("evsatec.reveal.watch_charge",
                        new Object[]{e.m_5446_()}).m_130938_(st -> st.m_178520_(0xDCE6FF).m_131136_(true)), false);
            }
            // Only sent if the viewer is within 64 blocks on exactly that tick.
            if (age == tl.burst + 2) {
                mc.f_91065_.m_93063_(Component.m_237110_("evsatec.reveal.watch_done",
                        new Object[]{e.m_5446_(), name(r)}).m_130938_(st -> st.m_178520_(r.rgb).m_131136_(true)), false);
            }
        }

        // --- Power del aura: sube con la carga y se queda alto ---
        if (r.aura != null) {
            if (age < tl.burst) {
                // Before charge, ease clamps to 0, so power stays 0.5, then rises to 1.1 at burst.
                // From the burst it jumps to 1.5 and settles back to 1.1 over 60 ticks.
                r.aura.power = 0.5f + 0.6f * (float) ease((double) (age - tl.charge)
                        / Math.max(1, tl.burst - tl.charge));
            } else {
                r.aura.power = 1.1f + 0.4f * Mth.m_14036_(1.0f - (age - tl.burst) / 60.0f, 0.0f, 1.0f);
            }
        }

        boolean minimal = ParticleFx.minimal();
        boolean reduced = ParticleFx.reduced();

        // --- Chispas hacia el pecho durante la caida del orbe y durante la carga ---
        if (!minimal && ((age > tl.drop && age < tl.hit) || (age > tl.charge && age < tl.burst))) {
            int count = reduced ? 1 : (age > tl.charge ? 4 : 3);
            for (int i = 0; i < count; i++) {
                double a = random.m_188500_() * Math.PI * 2;
                double dist = 3.0 + random.m_188500_() * 3.0;
                double py = chest + (random.m_188500_() - 0.4) * 3.0;
                double px = x + Math.cos(a) * dist;
                double pz = z + Math.sin(a) * dist;
                // Velocity is a tenth of the offset to the chest.
                Vec3 to = new Vec3(x - px, chest - py, z - pz).m_82490_(0.1); // hacia su pecho
                // la primera de cada tanda, blanca
                ParticleFx.spark(level, px, py, pz, to.f_82479_, to.f_82480_, to.f_82481_,
                        i == 0 ? 0xFFFFFF : r.rgb);
            }
        }
        // El golpe: anillo en el suelo, polvo y pilar de luz.
        if (age == tl.hit && !minimal) {
            ParticleFx.ring(level, x, r.gy + 0.1, z, new Vec3(0, 1, 0), 9.0, 0xFFFFFF);
            UiFxClient.dustRing(level, x, r.gy + 0.05, z, reduced ? 10 : 24, 0.45);
            ParticleFx.pillar(level, x, r.gy, z, 30.0f, 2.6f, 0xFFFFFF, 30);
        }

        // --- Sacudida creciente durante la carga, solo para el propio jugador.
        if (self && age > tl.charge && age < tl.burst && age % 6 == 0) {
            // Every 6 ticks of the charge, strength grows from 0.25 to 1.15. shake() keeps a
            // stronger running shake, so each pulse only replaces one that is weaker or finished.
            shake(0.25f + 0.9f * (age - tl.charge) / Math.max(1, tl.burst - tl.charge), 6);
        }

        // --- Impactos de pantalla: solo los del propio jugador ---
        if (self) {
            if (age == tl.hit) {
                ChargeClient.shakeAlways(1.6f, 18);
                shake(1.4f, 16);
            }
            // Impact frame poco despues del destello de los ojos.
            if (age == tl.glint + 4 && !cfg.impactFramesGentle) {
                ImpactFrameFx.play((byte) 0, (byte) 1, 0.85f, 0, x, eyes, z);
            }
            // Sonido del destello.
            if (age == tl.glint) ui(SoundEvents.f_144243_, 1.8f, 0.9f);
        }

        // --- El estallido ---
        if (age == tl.burst) {
            TransformFxClient.burst(e.m_19879_(), x, y, z, r.rgb, 2.0f, false, r.msg.style);
            FormFxClient.addFlare(e.m_19879_(), x, chest, z, 0xFFFFFF, 1.5f, 46);

            if (cfg.transformFx) {
                try {
                    add(new FormRevealFx.Burst(Fx3D.now(), e.m_19879_(), x, y, z, r.gy, e.m_20206_(),
                            e.m_20205_(), r.rgb, r.msg.oldRgb & 0xFFFFFF, r.msg.style, r.msg.flags,
                            r.seed ^ 0xB0B0), e.m_19879_());
                } catch (RuntimeException ex) {
                    EvsaTec.LOGGER.debug("[DB Galaxy] Sin estallido 3D de la transformacion epica: {}",
                            ex.toString());
                }
            }

            if (self) {
                ChargeClient.shakeAlways(2.2f, 26);
                shake(2.0f, 22);
                ImpactFrameFx.play((byte) 4, (byte) 2, 1.0f, r.rgb, x, chest, z);
            } else if (camDist < 40.0 && cfg.transformCameraShake) {
                // Falls off linearly with distance: 1.6 at the entity, 0.8 at 20 blocks, none from
                // 40.
                ChargeClient.shakeAlways((float) ((1.0 - camDist / 40.0) * 1.6), 16);
            }
        }
        // Remate sonoro 4 ticks tras el estallido.
        if (self && age == tl.burst + 4 && r == mine) {
            ui(SoundEvents.f_11913_, 1.8f, 0.25f);
            ui(SoundEvents.f_276532_, 0.8f, 0.6f);
        }
    }

    private static Component name(Reveal r) {
        // Resolved lazily and cached on the reveal.
        if (r.name == null) r.name = formName(r.msg.race, r.msg.stack, r.msg.group, r.msg.form);
        return r.name;
    }

    // ========================================================================
    //  La camara cinematica
    // ========================================================================

    private static void startCamera(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // Never starts a second camera over a running one.
        if (player == null || mc.f_91073_ == null || camera != null) return;
        Camera main = mc.f_91063_.m_109153_();
        // The camera starts from the current view, so the first placement does not move the
        // viewpoint.
        camPos = main.m_90583_();
        camYaw = main.m_90590_();
        camPitch = main.m_90589_();
        // The perspective is saved before switching to third-person-back, which place() relies on.
        previousType = mc.f_91066_.m_92176_();
        chooseFront(mc, player);
        lastShot = -1;
        roll = 0.0f;
        camera = new Marker(EntityType.f_147036_, mc.f_91073_);
        place(true);
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // Pilotando una nave, la vista no se cambia al marker.
        if (!ShipControls.active()) {
            mc.m_91118_(camera);
        }
        snapEyeHeight(mc, camera);
        stopInput(player);
    }

    private static void stopCamera() {
        Minecraft mc = Minecraft.m_91087_();
        // The view is handed back only if the marker still holds it.
        boolean restore = camera != null && mc.m_91288_() == camera && mc.f_91074_ != null;
        if (restore) mc.m_91118_(mc.f_91074_);
        // The saved perspective is restored only if it is still third-person-back, so a
        // perspective the player chose meanwhile is kept.
        if (camera != null && previousType != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previousType);
        }
        if (restore) snapEyeHeight(mc, mc.f_91074_); // recoloca la camara al instante
        camera = null;
        previousType = null;
        roll = 0.0f;
        // A running shake ends with the camera.
        shakeTicks = 0;
    }

    /** Rayos en planta: gana el lado mas libre del personaje, con preferencia hacia donde mira. */
    private static void chooseFront(Minecraft mc, LocalPlayer player) {
        Vec3 base = player.m_20182_();
        double h = player.m_20206_();
        double face = Math.atan2(player.m_20154_().f_82481_, player.m_20154_().f_82479_);
        double best = -1.0;
        frontAngle = face;
        // 24 rays, 15 degrees apart, each probed at three heights: near the feet, at chest height
        // and above the head.
        for (int i = 0; i < DIRECTIONS; i++) {
            double a = Math.PI * 2 * i / DIRECTIONS;
            Vec3 dir = new Vec3(Math.cos(a), 0.0, Math.sin(a));
            double d1 = free(mc, base.m_82520_(0, 0.4, 0), dir);
            double d2 = free(mc, base.m_82520_(0, h * 0.6, 0), dir);
            double d3 = free(mc, base.m_82520_(0, h + 1.5, 0), dir);
            // Blocked length is scaled by 1.45 toward the facing direction and 0.55 away from it.
            // A ray free for 10 blocks behind (0.55) loses to one free for 4 blocks in front
            // (0.58).
            double score = Math.min(d1, Math.min(d2, d3)) / PROBE
                    * (1.0 + 0.45 * Math.cos(a - face));
            if (score > best) {
                best = score;
                frontAngle = a;
            }
        }
    }

    private static double free(Minecraft mc, Vec3 from, Vec3 dir) {
        // With no world or player, every direction counts as fully free.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return PROBE;
        Vec3 to = from.m_82549_(dir.m_82490_(PROBE));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? PROBE : hit.m_82450_().m_82554_(from);
    }

    /**
     * Smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs outside [0, 1] are clamped.
     */
    private static double ease(double t) {
        t = Mth.m_14008_(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Donde quiere estar la camara en el tick {@code age}, a que mira y con que suavizado. */
    private static Vec3[] shot(Entity target, Reveal r, int age) {
        EpicTimeline tl = r.tl;
        Vec3 feet = target.m_20182_();
        double h = target.m_20206_();
        // 1.8 blocks tall gives 1; 3.6 gives 2; the scale is clamped to [1, 3].
        double sz = Mth.m_14008_(h / 1.8, 1.0, 3.0); // escala con la estatura
        Vec3 chest = feet.m_82520_(0, h * 0.6, 0);
        Vec3 eyes = feet.m_82520_(0, h * 0.9, 0);
        // frontAngle lo fija chooseFront al arrancar la camara.
        Vec3 front = new Vec3(Math.cos(frontAngle), 0.0, Math.sin(frontAngle));
        Vec3 side = new Vec3(-front.f_82481_, 0.0, front.f_82479_);
        Vec3 rift = new Vec3(feet.f_82479_, r.gy + 26.0, feet.f_82481_);
        // Puntos que parten algunas fases en dos planos.
        int skyShot = tl.crack + Math.round((tl.drop - tl.crack) * 0.45f);
        // Midway between hit + 12 and eyes, splitting the void section into two shots.
        int voidMid = tl.hit + 12 + Math.round((tl.eyes - tl.hit - 12) * 0.5f);
        int chargeMid = tl.charge + Math.round((tl.burst - tl.charge) * 0.5f);

        // Reset each call, so shots that do not set a roll play level.
        roll = 0.0f;
        int id;
        // Cada plano tiene un id: al cambiar de plano, la camara corta sin suavizado.
        Vec3 pos;
        Vec3 look;
        double smooth;
        // The chain assumes crack < drop < hit < hit + 12 < eyes < charge < burst < burst + 14 <
        // hero < duration; a shot whose window is empty is never chosen.
        if (age < tl.crack) { // acercamiento inicial
            id = 0;
            double t = (double) age / Math.max(1, tl.crack);
            pos = feet.m_82549_(front.m_82490_(Mth.m_14139_(ease(t), 7.5, 5.2) * sz))
                    .m_82549_(side.m_82490_(1.3 * sz)).m_82520_(0, 0.35, 0);
            look = chest.m_82520_(0, 0.15 * sz, 0);
            roll = (float) (-2.0 * t); // entra inclinado y endereza
            smooth = 0.25;
        } else if (age < skyShot) { // desde los pies, mirando al cielo
            id = 1;
            double t = (double) (age - tl.crack) / Math.max(1, skyShot - tl.crack);
            pos = feet.m_82549_(front.m_82490_(2.8 * sz)).m_82549_(side.m_82490_(-1.0 * sz))
                    .m_82520_(0, 0.15, 0);
            look = eyes.m_82520_(0, Mth.m_14139_(ease(t), 0.8, 6.0) * sz, 0); // sube la mirada
            roll = (float) (-6.0 + 3.0 * t);
            smooth = 0.2;
        } else if (age < tl.drop) { // orbita mirando a la grieta
            id = 2;
            double t = (double) (age - skyShot) / Math.max(1, tl.drop - skyShot);
            double ang = frontAngle + Math.PI * 0.15 + t * 0.8;
            pos = eyes.m_82520_(Math.cos(ang) * 3.0 * sz, 0.6 * sz, Math.sin(ang) * 3.0 * sz);
            look = rift;
            smooth = 0.3;
        } else if (age < tl.hit) { // sigue al orbe en su caida
            id = 3;
            double k = Math.pow(Mth.m_14008_((double) (age - tl.drop) / Math.max(1, tl.hit - tl.drop),
                    0.0, 1.0), 2.2);
            double frontY = rift.f_82480_ + (r.gy - rift.f_82480_) * k;
            pos = feet.m_82549_(side.m_82490_(11.0 * sz)).m_82549_(front.m_82490_(3.0 * sz))
                    .m_82520_(0, 2.2 * sz, 0);
            look = new Vec3(feet.f_82479_, Math.max(chest.f_82480_, frontY), feet.f_82481_);
            smooth = 0.45;
        } else if (age < tl.hit + 12) { // plano abierto de frente tras el golpe
            id = 4;
            pos = feet.m_82549_(front.m_82490_(9.0 * sz)).m_82549_(side.m_82490_(2.4 * sz))
                    .m_82520_(0, 0.6, 0);
            look = chest.m_82520_(0, 1.6 * sz, 0);
            smooth = 0.6;
        } else if (age < voidMid) { // orbita cerrada alrededor del pecho
            id = 5;
            double t = (double) (age - tl.hit - 12) / Math.max(1, voidMid - tl.hit - 12);
            double ang = frontAngle + Math.PI * 0.35 + t * Math.PI * 0.7;
            pos = chest.m_82520_(Math.cos(ang) * 3.4 * sz, 0.3 * sz - 0.5 * t, Math.sin(ang) * 3.4 * sz);
            look = chest.m_82520_(0, 0.1, 0);
            roll = (float) (3.0 * Math.sin(t * Math.PI)); // balanceo lateral
            smooth = 0.2;
        } else if (age < tl.eyes) { // picado desde arriba que baja
            id = 6;
            double t = (double) (age - voidMid) / Math.max(1, tl.eyes - voidMid);
            double up = Mth.m_14139_(ease(t), 4.6, 2.6) * sz;
            pos = chest.m_82549_(front.m_82490_(1.2 * sz)).m_82549_(side.m_82490_(0.6 * sz))
                    .m_82520_(0, up, 0);
            look = chest;
            roll = (float) (10.0 * (1.0 - t)); // se endereza
            smooth = 0.2;
        } else if (age < tl.charge) { // primer plano de los ojos
            id = 7;
            double t = (double) (age - tl.eyes) / Math.max(1, tl.charge - tl.eyes);
            pos = eyes.m_82549_(front.m_82490_(Mth.m_14139_(ease(t), 1.0, 0.6) * sz))
                    .m_82549_(side.m_82490_(0.08 * sz)).m_82520_(0, -0.2 * sz, 0);
            look = eyes.m_82520_(0, -0.02 * sz, 0);
            smooth = 0.3;
        } else if (age < chargeMid) { // carga, primera mitad: contrapicado de perfil
            id = 8;
            double t = (double) (age - tl.charge) / Math.max(1, chargeMid - tl.charge);
            double ang = frontAngle - Math.PI * 0.55 - t * 0.35;
            pos = chest.m_82520_(Math.cos(ang) * 6.5 * sz, -0.9 * sz, Math.sin(ang) * 6.5 * sz);
            look = chest.m_82520_(0, 0.5 * sz, 0);
            roll = (float) (-4.0 * t);
            smooth = 0.25;
        } else if (age < tl.burst) { // carga, segunda mitad: acercamiento de frente
            id = 9;
            double t = (double) (age - chargeMid) / Math.max(1, tl.burst - chargeMid);
            pos = chest.m_82549_(front.m_82490_(Mth.m_14139_(ease(t), 3.6, 1.6) * sz))
                    .m_82549_(side.m_82490_(-0.5 * sz)).m_82520_(0, -0.35 * sz, 0);
            look = chest.m_82520_(0, 0.45 * sz, 0);
            smooth = 0.35;
        } else if (age < tl.burst + 14) { // estallido: plano abierto de frente
            id = 10;
            pos = feet.m_82549_(front.m_82490_(9.5 * sz)).m_82549_(side.m_82490_(-2.0 * sz))
                    .m_82520_(0, 0.6, 0);
            look = chest.m_82520_(0, 1.4 * sz, 0);
            smooth = 0.6;
        } else if (age < tl.hero) { // media vuelta que sube
            id = 11;
            double t = (double) (age - tl.burst - 14) / Math.max(1, tl.hero - tl.burst - 14);
            double ang = frontAngle - Math.PI * 0.4 + t * Math.PI * 0.8;
            pos = chest.m_82520_(Math.cos(ang) * 5.0 * sz, 0.4 + 1.4 * t, Math.sin(ang) * 5.0 * sz);
            look = chest;
            smooth = 0.3;
        } else { // plano final
            id = 12;
            double t = (double) (age - tl.hero) / Math.max(1, tl.duration - tl.hero);
            pos = feet.m_82549_(front.m_82490_(Mth.m_14139_(ease(t), 5.6, 3.8) * sz))
                    .m_82549_(side.m_82490_(-1.0 * sz)).m_82520_(0, 0.15, 0);
            look = eyes.m_82520_(0, 0.35 * sz, 0);
            smooth = 0.25;
        }
        if (id != lastShot) {
            lastShot = id;
            smooth = 1.0; // corte de plano: sin arrastre
        }
        // The smoothing factor travels in the x of the third vector.
        return new Vec3[]{pos, look, new Vec3(smooth, 0, 0)};
    }

    private static void tickCamera(Minecraft mc) {
        // Without a world, player, the marker, a local reveal, or with the marker on another
        // level, the camera is stopped.
        if (mc.f_91073_ == null || mc.f_91074_ == null || camera == null
                || camera.m_9236_() != mc.f_91073_ || mine == null) {
            stopCamera();
            return;
        }
        if (mc.m_91288_() != camera && !ShipControls.active()) {
            // Otra cosa tomo la vista: se suelta sin restaurar la entidad de camara.
            stopCamera();
            return;
        }
        // Movement input is cleared every tick, not just on start.
        stopInput(mc.f_91074_);
        Vec3[] shot = shot(mc.f_91074_, mine, mine.age);
        // Entre la grieta y el golpe, el recorte se mide desde el cuerpo, no desde el punto mirado.
        boolean overShoulder = mine.age >= mine.tl.crack && mine.age < mine.tl.hit;
        Vec3 adjusted = overShoulder
                ? clearSoft(mc, shot[0], mc.f_91074_.m_20182_().m_82520_(0, 1.0, 0))
                : clear(mc, shot[0], shot[1]);

        // Suavizado: k es la fraccion del camino que se avanza por tick; 1.0 corta en seco.
        double k = shot[2].f_82479_;
        // k = 0.25 covers a quarter of the remaining gap per tick.
        camPos = camPos.m_82549_(adjusted.m_82546_(camPos).m_82490_(k));

        Vec3 look = shot[1].m_82546_(camPos);
        double h = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        double wantYaw = Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        // Positive pitch looks down, hence the negated angle. The horizontal length is floored at
        // 0.001 so a target straight above or below still gives a finite angle.
        double wantPitch = Mth.m_14008_(-Math.toDegrees(Math.atan2(look.f_82480_, Math.max(0.001, h))),
                -89.0, 89.0); // nunca mirar recto arriba ni abajo
        // k = 0.25 turns by 0.5 of the gap per tick; a cut turns at once.
        double turn = k >= 1.0 ? 1.0 : Math.min(1.0, k + 0.25); // gira algo mas rapido de lo que se mueve
        // Yaw is wrapped so it takes the short way: from 170 to -170 it moves 20 degrees, not 340.
        camYaw += Mth.m_14175_(wantYaw - camYaw) * turn;
        camPitch += (wantPitch - camPitch) * turn;
        place(k >= 1.0);
    }

    /** El rayo al objetivo: si topa con un bloque, la camara se acerca lo justo. */
    private static Vec3 clear(Minecraft mc, Vec3 want, Vec3 lookAt) {
        if (mc.f_91073_ == null) return want;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(lookAt, want,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return want;
        Vec3 back = lookAt.m_82546_(hit.m_82450_());
        // The camera is pulled 0.4 back from the hit toward the look target. If the hit is at the
        // target itself, the hit point is used.
        return back.m_82556_() < 0.0001 ? hit.m_82450_() : hit.m_82450_().m_82549_(back.m_82541_().m_82490_(0.4));
    }

    /** Variante de {@link #clear} para el descenso; hoy se comporta igual. */
    private static Vec3 clearSoft(Minecraft mc, Vec3 want, Vec3 lookAt) {
        return clear(mc, want, lookAt);
    }

    /** Coloca el marker por delante de camPos, para que la tercera persona trasera deje la vista en camPos. */
    private static void place(boolean snap) {
        if (camera == null) return;
        double yr = Math.toRadians(camYaw), pr = Math.toRadians(camPitch);
        Vec3 forward = new Vec3(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        // The marker sits THIRD_PERSON_DISTANCE (4 blocks) ahead along the view direction, so the
        // third-person-back camera, pulled back from it, ends up at camPos.
        Vec3 m = camPos.m_82549_(forward.m_82490_(THIRD_PERSON_DISTANCE));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(camPos, m,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // When a block lies between camPos and the marker, the marker is set 0.25 short of
                // the hit point along the view direction.
                m = hit.m_82450_().m_82546_(forward.m_82490_(0.25));
            }
        }
        // Order matters: without a snap, the previous position is stored before the move so
        // rendering interpolates from the old spot; with a snap it is stored after, so previous
        // equals current and there is no drift.
        if (!snap) camera.m_146867_(); // guarda la posicion previa: se interpola hasta la nueva
        camera.m_6034_(m.f_82479_, m.f_82480_, m.f_82481_);
        camera.m_146922_((float) camYaw);
        camera.m_146926_((float) camPitch);
        if (snap) camera.m_146867_();
    }

    /** Recoloca la camara en la entidad y agota de golpe la interpolacion de la altura de ojos. */
    private static void snapEyeHeight(Minecraft mc, Entity entity) {
        if (mc.f_91073_ == null) return;
        Camera main = mc.f_91063_.m_109153_();
        CameraType type = mc.f_91066_.m_92176_();
        // The camera is set up on the entity with the current perspective.
        main.m_90575_(mc.f_91073_, entity, !type.m_90612_(), type.m_90613_(), 1.0f);
        // Twelve camera ticks run the eye-height interpolation to its end, so the view does not
        // slide.
        for (int i = 0; i < 12; i++) {
            main.m_90565_();
        }
    }

    /** Anula el movimiento lateral y de avance y el salto del jugador. */
    private static void stopInput(LocalPlayer player) {
        player.f_20900_ = 0.0f;
        player.f_20902_ = 0.0f;
        player.m_6862_(false);
    }

    // ========================================================================
    //  Sacudida y sonido
    // ========================================================================

    private static void shake(float strength, int ticks) {
        // A weaker shake never interrupts a stronger one still running; an equal or stronger one
        // replaces it and restarts the countdown.
        if (shakeTicks > 0 && shake > strength) return;
        shake = strength;
        shakeTotal = ticks;
        shakeTicks = ticks;
    }

    private static void ui(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ========================================================================
    //  Eventos: roll, sacudida, FOV, nametag, input y overlays
    // ========================================================================

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Pilotando una nave, la camara no se toca.
        if (ShipControls.active()) return;
        // Roll and shake are applied only while the marker camera exists.
        if (camera == null) return;
        float r = roll;
        if (shakeTicks > 0) {
            // Wall-clock time drives the wobble, so it changes every frame, not only every tick.
            double t = System.nanoTime() / 1e9;
            // Amplitude decays linearly with the remaining ticks. Roll reaches 2 degrees times k,
            // pitch and yaw 1.1 degrees.
            float k = shake * ((float) shakeTicks / Math.max(1, shakeTotal));
            r += (float) Math.sin(t * 61.0) * 2.0f * k;
            event.setPitch(event.getPitch() + (float) Math.sin(t * 47.0 + 1.1) * 1.1f * k);
            event.setYaw(event.getYaw() + (float) Math.sin(t * 53.0 + 2.3) * 1.1f * k);
        }
        if (r != 0.0f) event.setRoll(event.getRoll() + r);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (ShipControls.active()) return; // idem el roll
        // Only changes the configured FOV. At 70, the crack phase gives 78.4 and the eyes close-up
        // 54.6.
        if (camera == null || mine == null || !event.usedConfiguredFov()) return;
        // FOV por fase: mas abierto en la grieta, la carga y el estallido; cerrado en los ojos.
        EpicTimeline tl = mine.tl;
        int age = mine.age;
        double f = 1.0;
        if (age >= tl.crack && age < tl.drop) f = 1.12;
        else if (age >= tl.eyes && age < tl.charge) f = 0.78;
        else if (age >= tl.charge && age < tl.burst) f = 1.08;
        else if (age >= tl.burst && age < tl.burst + 14) f = 1.15;
        event.setFOV(event.getFOV() * f);
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Hides the local player's name tag while the marker camera is active.
        if (camera != null && event.getEntity() == Minecraft.m_91087_().f_91074_) {
            event.setResult(Event.Result.DENY);
        }
    }

    // --- Con la camara activa no se ataca ni se usa nada ---

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (camera != null) {
            event.setCanceled(true);
            // Also suppresses the arm swing of the cancelled use or attack.
            event.setSwingHand(false);
        }
    }

    /**
     * Runs early and cancels every GUI overlay except the four ids allowed with the camera.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (camera == null) return;
        ResourceLocation id = event.getOverlay().id();
        if (id.equals(OVERLAY_ID) || id.equals(IMPACT_ID)
                || id.equals(UI_FX_ID) || id.equals(FLARE_ID)) return;
        event.setCanceled(true);
    }

    // ========================================================================
    //  El HUD: barras y titulo final
    // ========================================================================

    private static void render(GuiGraphics g, float partialTick, int width, int height) {
        Reveal r = mine;
        if (r == null) return;
        Minecraft mc = Minecraft.m_91087_();
        EpicTimeline tl = r.tl;
        float age = r.age + partialTick;

        // --- Barras de cine mientras dura la camara; entran y salen con ease.
        int bar = 0;
        // Bars only while the camera is active. They ease in over the first 14 ticks and out over
        // the last 12; at 480 px height they are 57 px, or 96 during the eyes close-up.
        if (camera != null) {
            float bars;
            if (age < 14.0f) bars = age / 14.0f;
            else if (age > tl.duration - 12) bars = Math.max(0.0f, (tl.duration - age) / 12.0f);
            else bars = 1.0f;
            bars = (float) ease(bars);
            float wide = (age >= tl.eyes && age < tl.charge) ? 0.2f : 0.12f; // mas anchas en los ojos
            bar = (int) (height * wide * bars);
            if (bar > 0) {
                g.m_280509_(0, 0, width, bar, 0xFF000000);
                g.m_280509_(0, height - bar, width, height, 0xFF000000);
            }
        }

        // --- El titulo final, tras el estallido.
        float from = tl.burst + 6.0f;
        float to = tl.duration - 8.0f;
        if (age < from || age > to) return;
        renderTitle(g, mc.f_91062_, r, age - from, to - from, width, height, bar);
    }

    private static void renderTitle(GuiGraphics g, Font font, Reveal r, float t, float span,
            int w, int h, int bar) {
        float in = Mth.m_14036_(t / 10.0f, 0.0f, 1.0f);
        float out = Mth.m_14036_((t - (span - 12.0f)) / 12.0f, 0.0f, 1.0f);
        float alpha = (float) ease(in) * (1.0f - out);
        if (alpha <= 0.02f) return;

        String name = name(r).getString().toUpperCase(Locale.ROOT);
        String kicker = I18n.m_118938_("evsatec.epic.kicker").toUpperCase(Locale.ROOT);
        int rgb = r.rgb;
        // Height 240 gives 2.53; 480 would give 5.05, clamped to 4.2.
        float ns = Mth.m_14036_(h / 95.0f, 2.0f, 4.2f);
        int spacing = 3;
        int nameW = 0;
        // Per-character widths plus 3 spacing each, minus the trailing spacing.
        for (int i = 0; i < name.length(); i++) nameW += font.m_92895_(String.valueOf(name.charAt(i))) + spacing;
        nameW -= spacing;
        // A name wider than 90% of the screen is shrunk to fit, but never below 1.4.
        if (nameW * ns > w * 0.9f) ns = Math.max(1.4f, (w * 0.9f) / Math.max(1, nameW));
        int cx = w / 2;
        int cy = (int) (h - bar - Math.max(40.0f, h * 0.16f)); // justo sobre la barra inferior
        // Lineas finas a los lados del kicker, que se abren al entrar.
        float lineK = (float) ease(Mth.m_14036_(t / 14.0f, 0.0f, 1.0f));
        int half = (int) (w * 0.32f * lineK);
        int ky = (int) (cy - 8.0f * ns - 12.0f);
        int lc = argb(alpha * 0.8f, GalaxyColors.lerp(rgb, 0xFFFFFF, 0.5f));
        g.m_280509_(cx - half, ky + 4, cx - 6 - font.m_92895_(kicker) / 2, ky + 5, lc);
        g.m_280509_(cx + 6 + font.m_92895_(kicker) / 2, ky + 4, cx + half, ky + 5, lc);
        // El kicker, tenido del color de la forma.
        g.m_280614_(font, Component.m_237113_(kicker),
                cx - font.m_92895_(kicker) / 2, ky,
                argb(alpha * 0.9f, GalaxyColors.lerp(rgb, 0xFFFFFF, 0.65f)), false);

        // El nombre: letra a letra, cada una cae en su sitio con un leve retraso.
        float x = cx - nameW * ns * 0.5f;
        for (int i = 0; i < name.length(); i++) {
            String ch = String.valueOf(name.charAt(i));
            // Each letter starts 0.8 ticks after the previous one and fades in over 4 ticks while
            // dropping 6 px into place.
            float la = alpha * Mth.m_14036_((t - 3.0f - i * 0.8f) / 4.0f, 0.0f, 1.0f);
            if (la > 0.02f) {
                float drop = (1.0f - Mth.m_14036_((t - 3.0f - i * 0.8f) / 4.0f, 0.0f, 1.0f)) * 6.0f;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, cy - 8.0f * ns * 0.5f - drop, 0);
                g.m_280168_().m_85841_(ns, ns, 1.0f);
                int glow = argb(la * 0.35f, rgb);
                // Four one-pixel offsets at 35% alpha draw a glow ring under the white letter.
                g.m_280056_(font, ch, -1, 0, glow, false);
                g.m_280056_(font, ch, 1, 0, glow, false);
                g.m_280056_(font, ch, 0, -1, glow, false);
                g.m_280056_(font, ch, 0, 1, glow, false);
                g.m_280056_(font, ch, 0, 0, argb(la, 0xFFFFFF), false);
                g.m_280168_().m_85849_();
            }
            x += (font.m_92895_(ch) + spacing) * ns;
        }

        // La linea de abajo: que cambio. Gris = la forma anterior, blanco = la nueva.
        Component sub;
        if (isForm(r.msg.oldForm)) {
            sub = Component.m_237110_("evsatec.reveal.upgrade_line",
                    formName(r.msg.race, r.msg.stack, r.msg.oldGroup, r.msg.oldForm)
                            .m_6881_().m_130940_(ChatFormatting.GRAY),
                    formName(r.msg.race, r.msg.stack, r.msg.group, r.msg.form)
                            .m_6881_().m_130940_(ChatFormatting.WHITE));
        } else {
            Component group = groupName(r.msg);
            sub = group == null ? null : group.m_6881_().m_130940_(ChatFormatting.GRAY);
        }
        if (sub != null) {
            float sa = alpha * Mth.m_14036_((t - 10.0f) / 6.0f, 0.0f, 1.0f);
            if (sa > 0.02f) {
                g.m_280614_(font, sub, cx - font.m_92852_(sub) / 2, (int) (cy + 8.0f * ns * 0.5f + 6.0f),
                        argb(sa, 0xFFFFFF), true);
            }
        }
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to [4, 255], so it never reaches 0; callers skip drawing below 0.02
        // instead. 0.5 gives 127.
        return Mth.m_14045_((int) (alpha * 255.0f), 4, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    private static boolean isForm(@Nullable String form) {
        // Base forms do not count, so the subline shows the group instead of an upgrade line.
        return form != null && !form.isEmpty() && !"base".equalsIgnoreCase(form)
                && !"androidbase".equalsIgnoreCase(form);
    }

    private static Component formName(String race, boolean stack, String group, String form) {
        String key = stack ? "race.dragonminez.stack.form." + group + "." + form
                : "race.dragonminez." + race + ".form." + group + "." + form;
        // The stack key ignores race; the other key includes it.
        if (I18n.m_118936_(key)) return Component.m_237115_(key);
        // Sin traduccion: el id con mayuscula inicial.
        if (form.isEmpty()) return Component.m_237113_("?");
        return Component.m_237113_(form.substring(0, 1).toUpperCase(Locale.ROOT) + form.substring(1));
    }

    @Nullable
    private static Component groupName(FormRevealS2C msg) {
        String key = msg.stack ? "race.dragonminez.stack.group." + msg.group
                : "race.dragonminez." + msg.race + ".group." + msg.group;
        // Null when the group has no translation, in which case no subline is drawn.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : null;
    }

    // ========================================================================
    //  Limpieza: al salir del mundo nada vive
    // ========================================================================

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        REVEALS.clear();
        mine = null;
        stopCamera();
    }

    /** true mientras el jugador tiene una revelacion epica en curso. */
    public static boolean revealing(Player player) {
        // True for any entity id with a reveal in REVEALS, including one whose entity was not
        // loaded yet.
        return REVEALS.containsKey(player.m_19879_());
    }
}
