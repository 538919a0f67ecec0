package com.evsatec.client.combos;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.armor3d.A3Anim;
import com.evsatec.client.armor3d.A3ArmorStands;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.armor3d.Armor3DRender;
import com.evsatec.client.fx.ElementFx;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.client.render.effects.AfterimageEffect;
import com.dragonminez.client.render.hair.HairRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Los clones de un combo: copias del combatiente que aparecen a su lado, rodean al enemigo
 * que tiene delante y se desvanecen. Se dibujan con el renderer de jugador de DragonMinez
 * si se puede y, si no, con un PlayerModel de Minecraft y la malla del .a3m encima.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ComboPuppets {

    private ComboPuppets() {}

    /** Un clon del combatiente, vivo: de dónde sale, a cuál persigue y cuándo acaba. */
    private static final class Puppet {

        final int owner;
        final A3Registry.ComboExtra def;
        /** Hacia dónde mira: el del dueño al salir, hacia la víctima al acercarse. */
        float yaw;
        /** Id de la víctima que el dueño tenía delante, o -1 si no había. */
        int victim = -1;
        /** Cuál de los clones es (0, 1…): decide su lado y su fila. */
        int index;
        /** Tick en el que desaparece. */
        final int total;
        /** Color del combo. */
        final int color;
        /** Desplazamiento respecto al dueño: a la derecha, arriba y delante. */
        final float right, up, forward;
        /** Edad en ticks; negativa mientras espera su turno de salir. */
        int age;
        /** Dónde está ahora: calculado en cada tic (y retocado entre medias, por frame). */
        double x, y, z;

        Puppet(int owner, A3Registry.ComboExtra def, float yaw, int total, int color,
               float right, float up, float forward, int delay) {
            this.owner = owner;
            this.def = def;
            this.yaw = yaw;
            this.total = total;
            this.color = color;
            this.right = right;
            this.up = up;
            this.forward = forward;
            this.age = -delay;
        }
    }

    private static final int APPEAR = 5;
    private static final float APPROACH = 6f;
    private static final int VANISH = 5;
    private static final int MAX = 16;
    private static final List<Puppet> LIVE = new ArrayList<>();
    /** Modelos de jugador (brazos anchos y finos), creados la primera vez que se usan. */
    @Nullable private static PlayerModel<AbstractClientPlayer> wide;
    @Nullable private static PlayerModel<AbstractClientPlayer> slim;
    private static boolean failed;
    private static long lastError;
    private static final Set<String> MISSING = new HashSet<>();
    /** Render de cuerpo de DMZ fallido: desde entonces se usa el modelo de Minecraft. */
    private static boolean dmzFailed;
    /** La bandera {@code rendering} de AfterimageEffect, leída por reflexión. */
    @Nullable private static Field ghostFlag;
    private static boolean ghostTried;

    public static void spawn(Entity owner, String id, int ticks, int color) {
        if (failed) return;
        A3Registry.ComboExtra def = Armor3DModels.parsed().comboExtras.get(id);
        if (def == null) return;
        // Repeating a combo for the same owner replaces its earlier clones of that combo instead
        // of stacking them.
        LIVE.removeIf(p -> p.owner == owner.m_19879_() && p.def.id().equals(def.id()));
        // Living owners use the body yaw rather than the head yaw, so the clones line up with the
        // torso.
        float yaw = owner instanceof LivingEntity le ? le.f_20883_ : owner.m_146908_();
        // The victim is chosen once at spawn. All clones of this burst chase that same id even if
        // the owner turns away.
        int victim = ElementFx.targetInFront(owner);
        for (int i = 0; i < def.copies(); i++) {
            // The list is capped at MAX (16). Clones are appended in spawn order, so index 0 is
            // the oldest and is dropped first.
            if (LIVE.size() >= MAX) LIVE.remove(0);
            int row = i / 2;
            float side = i % 2 == 0 ? 1f : -1f;
            // Alternan a derecha e izquierda; cada fila, más abierta y más atrás.
            float r = def.right() * side * (1f + row * 0.8f);
            // For example, with copies = 4: clones 0 and 1 sit at ±right on the first row; clones
            // 2 and 3 sit at ±1.8·right, 1.1 further back.
            float f = def.forward() - row * 1.1f;
            // Cada clon sale un poco más tarde que el anterior.
            Puppet p = new Puppet(owner.m_19879_(), def, yaw,
                Math.max(12, ticks - i * 2), color, r, def.up(), f, def.delay() + i * 2);
            p.victim = victim;
            p.index = i;
            // Nace ya en su sitio.
            place(p, owner, 1f);
            LIVE.add(p);
        }
    }

    /**
     * Dónde está y hacia dónde mira el puppet ahora mismo. Sin nadie delante, sale a los
     * costados (y delante) del combatiente; con un enemigo cerca, lo rodea de frente.
     */
    private static void place(Puppet p, Entity owner, float partial) {
        double ox = Mth.m_14139_(partial, owner.f_19854_, owner.m_20185_());
        double oy = Mth.m_14139_(partial, owner.f_19855_, owner.m_20186_());
        double oz = Mth.m_14139_(partial, owner.f_19856_, owner.m_20189_());
        float oyaw = owner instanceof LivingEntity le
            ? Mth.m_14189_(partial, le.f_20884_, le.f_20883_) : owner.m_146908_();
        // Fuera: a un lado del dueño (derecha o izquierda, según el clon) y un poco delante.
        double r = Math.toRadians(oyaw);
        // The forward and right vectors come from the yaw in degrees. At yaw 0 forward is +Z and
        // right is -X.
        double fx = -Math.sin(r), fz = Math.cos(r), rx = -Math.cos(r), rz = -Math.sin(r);
        double bx = ox + rx * p.right + fx * p.forward;
        double by = oy + p.up;
        double bz = oz + rz * p.right + fz * p.forward;
        Minecraft mc = Minecraft.m_91087_();
        Entity v = p.victim >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(p.victim) : null;
        // No victim, a dead one, or one past the 576 threshold: the clone keeps its flank spot and
        // the owner's facing.
        if (v == null || !v.m_6084_() || v.m_20280_(owner) >= 576) {
            p.x = bx;
            p.y = by;
            p.z = bz;
            p.yaw = oyaw;
            return;
        }
        double vx = Mth.m_14139_(partial, v.f_19854_, v.m_20185_());
        double vy = Mth.m_14139_(partial, v.f_19855_, v.m_20186_());
        double vz = Mth.m_14139_(partial, v.f_19856_, v.m_20189_());
        // Cada clon se coloca a un lado de la víctima, más abierto cuanto más atrás va su fila.
        double base = Math.atan2(oz - vz, ox - vx);
        int row = p.index / 2;
        double side = p.index % 2 == 0 ? 1 : -1;
        // Row 0 sits at ±75°, row 1 at ±120° and row 2 at ±165°. Later rows wrap around behind the
        // victim.
        double ang = base + side * Math.toRadians(75 + 45 * row);
        // The ring radius grows with the victim's width and the clone scale. Bigger clones do not
        // overlap the target.
        double rad = v.m_20205_() * 0.5 + 0.85 * p.def.scale();
        double ax = vx + Math.cos(ang) * rad;
        double az = vz + Math.sin(ang) * rad;
        // Mirando a la víctima.
        float ayaw = (float) Math.toDegrees(Math.atan2(-(vx - ax), vz - az));
        // Se acerca en APPROACH ticks con una curva suave.
        float progress = Mth.m_14036_((p.age + partial) / (float) APPROACH, 0f, 1f);
        // Smoothstep eases in and out: 0.25 gives 0.156, 0.5 stays 0.5, and 1 stays 1.
        progress = progress * progress * (3f - 2f * progress);
        p.x = Mth.m_14139_(progress, bx, ax);
        p.y = Mth.m_14139_(progress, by, vy + p.up);
        p.z = Mth.m_14139_(progress, bz, az);
        p.yaw = Mth.m_14189_(progress, oyaw, ayaw);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        var it = LIVE.iterator();
        while (it.hasNext()) {
            Puppet p = it.next();
            // Age is bumped before the checks, so age == 0 is the first tick the clone is visible,
            // and it puffs then.
            p.age++;
            // Si el dueño ya no está cargado, el clon se desvanece con él.
            Entity owner = mc.f_91073_.m_6815_(p.owner);
            if (owner != null) place(p, owner, 1f);
            if (p.age == 0 || p.age == p.total - VANISH) puff(mc, p);
            // A clone whose owner is gone lingers only while still waiting (age ≤ 0). It is
            // removed on its first visible tick.
            if (p.age > p.total || (owner == null && p.age > 0)) it.remove();
        }
    }

    /** Humo y sonido al aparecer y al desvanecerse. */
    private static void puff(Minecraft mc, Puppet p) {
        if (mc.f_91073_ == null) return;
        float s = p.def.scale();
        for (int i = 0; i < 14; i++) {
            double a = i * Math.PI * 2 / 14;
            mc.f_91073_.m_7106_(ParticleTypes.f_123796_,
                p.x + Math.cos(a) * 0.45 * s, p.y + 0.2 + (i % 5) * 0.38 * s,
                p.z + Math.sin(a) * 0.45 * s,
                Math.cos(a) * 0.04, 0.02, Math.sin(a) * 0.04);
        }
        mc.f_91073_.m_7785_(p.x, p.y, p.z, SoundEvents.f_12052_,
            SoundSource.PLAYERS, 0.6f, 1.3f, false);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // After a LinkageError sets failed, clones are neither drawn nor spawned again for the
        // rest of the session.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || LIVE.isEmpty() || failed) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 cam = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        try {
            for (Puppet p : LIVE) {
                Entity owner = mc.f_91073_.m_6815_(p.owner);
                // Entre tic y tic sigue su sitio por frame, no salta.
                if (owner != null) place(p, owner, partial);
                render(mc, event.getPoseStack(), buffers, cam, p, owner, partial);
            }
        } catch (RuntimeException | LinkageError e) {
            long now = System.currentTimeMillis();
            if (now - lastError > 10_000L) {
                lastError = now;
                EvsaTec.LOGGER.warn("[DB Galaxy] personaje extra de un combo: {}", e.toString());
            }
            if (e instanceof LinkageError) failed = true;
        } finally {
            // Runs even after an exception, so the shared buffer source is always closed out for
            // this frame.
            buffers.m_109911_();
        }
    }

    /**
     * Built lazily, one per arm width, and shared by every clone. Each draw therefore resets and
     * re-poses all parts.
     */
    private static PlayerModel<AbstractClientPlayer> model(boolean thin) {
        PlayerModel<AbstractClientPlayer> m = thin ? slim : wide;
        if (m == null) {
            ModelPart root = Minecraft.m_91087_().m_167973_()
                .m_171103_(thin ? ModelLayers.f_171166_ : ModelLayers.f_171162_);
            m = new PlayerModel<>(root, thin);
            if (thin) slim = m; else wide = m;
        }
        return m;
    }

    private static void render(Minecraft mc, PoseStack ps, MultiBufferSource.BufferSource buffers,
                               Vec3 cam, Puppet p, @Nullable Entity owner, float partial) {
        float t = p.age + partial;
        // Aún espera su turno de salir: no se dibuja.
        if (t < 0f) return;
        // Crece al aparecer y encoge al desvanecerse.
        float grow = Mth.m_14036_(t / APPEAR, 0f, 1f) * Mth.m_14036_((p.total - t) / APPEAR, 0f, 1f);
        grow = grow * grow * (3f - 2f * grow);
        // Near-zero sizes are skipped, so the first and last instants draw nothing.
        if (grow < 0.02f) return;
        A3Anim.Clip dmzClip = p.def.clip().isEmpty() ? null
            : Armor3DModels.findClip(p.def.clip(), null, null);
        // Primero se intenta el cuerpo del jugador con el renderer de DMZ.
        if (owner instanceof AbstractClientPlayer player
            && renderDmz(mc, ps, buffers, cam, p, player, dmzClip, t, grow, partial)) return;
        boolean thin = owner instanceof AbstractClientPlayer sp && "slim".equals(sp.m_108564_());
        ResourceLocation skin = owner instanceof AbstractClientPlayer sp
            ? sp.m_108560_() : DefaultPlayerSkin.m_118626_();
        PlayerModel<AbstractClientPlayer> m = model(thin);
        A3Anim.Clip clip = p.def.clip().isEmpty() ? null
            : Armor3DModels.findClip(p.def.clip(), null, null);
        // Si el clip no está, queda quieto y se avisa una vez por clip.
        if (clip == null && !p.def.clip().isEmpty() && MISSING.add(p.def.clip())) {
            EvsaTec.LOGGER.warn("[DB Galaxy] personaje extra '{}': no se encontro el clip '{}'"
                + " en los paquetes de animaciones (queda quieto)", p.def.id(), p.def.clip());
        }
        double life = t / 20.0;
        // Clips 0.05 s or shorter hold their first pose instead of looping. Longer ones loop on t
        // / 20, treating 20 ticks as a second.
        double sec = clip == null ? 0 : (clip.length > 0.05f ? life % clip.length : 0);
        // Reset + pose de cada hueso según el clip.
        ModelPart[] parts = {m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
        String[] bones = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
        for (int i = 0; i < parts.length; i++) {
            parts[i].m_233569_();
            if (clip == null) continue;
            float[] r = A3Anim.limbRotation(clip, bones[i], sec, life);
            if (r != null) {
                // X and Y rotations and offsets are negated while Z is not. The waist transform
                // below uses the same sign convention.
                parts[i].f_104203_ = (float) -Math.toRadians(r[0]);
                parts[i].f_104204_ = (float) -Math.toRadians(r[1]);
                parts[i].f_104205_ = (float) Math.toRadians(r[2]);
            }
            float[] o = A3Anim.limbChannel(clip, bones[i], 1, sec, life);
            if (o != null) {
                parts[i].f_104200_ -= o[0];
                parts[i].f_104201_ -= o[1];
                parts[i].f_104202_ += o[2];
            }
        }
        // The outer layer parts copy the finished base pose, so these calls must follow the posing
        // loop.
        m.f_102809_.m_104315_(m.f_102808_);
        m.f_103378_.m_104315_(m.f_102810_);
        m.f_103375_.m_104315_(m.f_102811_);
        m.f_103374_.m_104315_(m.f_102812_);
        m.f_103377_.m_104315_(m.f_102813_);
        m.f_103376_.m_104315_(m.f_102814_);
        // Giro y traslado de la cintura, que mueven la parte de arriba del cuerpo.
        float[] wr = clip == null ? null : A3Anim.limbRotation(clip, "waist", sec, life);
        float[] wp = clip == null ? null : A3Anim.limbChannel(clip, "waist", 1, sec, life);
        List<Armor3DModels.Hit> hits = Armor3DModels.hitsOfModel(p.def.model());
        boolean skinOn = !"none".equals(p.def.skin());
        int light = LevelRenderer.m_109541_(mc.f_91073_,
            BlockPos.m_274561_(p.x, p.y + 1.0, p.z));
        double seconds = t / 20.0;
        ps.m_85836_();
        try {
            ps.m_85837_(p.x - cam.f_82479_, p.y - cam.f_82480_, p.z - cam.f_82481_);
            ps.m_252781_(Axis.f_252436_.m_252977_(180f - p.yaw));
            // 0.9375: la escala con la que Minecraft dibuja al jugador.
            float s = 0.9375f * p.def.scale() * grow;
            // The negative X and Y scale flips the model upright. The -1.501 shift then puts its
            // feet at p.y.
            ps.m_85841_(-s, -s, s);
            ps.m_252880_(0, -1.501f, 0);
            if (skinOn) {
                VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(skin));
                // Piernas, sin el giro de la cintura.
                for (ModelPart part : new ModelPart[]{m.f_102813_, m.f_102814_, m.f_103377_, m.f_103376_}) {
                    // Legs are drawn before the waist transform is pushed, so waist motion never
                    // moves them.
                    part.m_104306_(ps, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
                }
            }
            if (!hits.isEmpty()) A3ArmorStands.drawOnHumanoid(ps, m, hits, false, seconds, buffers, light);
            // La cintura gira en torno a la cadera.
            ps.m_85836_();
            // Waist offsets are in model pixels, 16 per unit, like the limb offsets.
            if (wp != null) ps.m_252880_(-wp[0] / 16f, -wp[1] / 16f, wp[2] / 16f);
            if (wr != null) {
                // The waist turns around a pivot 0.75 up. It is translated there, rotated, and
                // translated back.
                ps.m_252880_(0, 0.75f, 0);
                ps.m_252781_(new Quaternionf().rotationZYX(
                    (float) Math.toRadians(wr[2]),
                    (float) -Math.toRadians(wr[1]),
                    (float) -Math.toRadians(wr[0])));
                ps.m_252880_(0, -0.75f, 0);
            }
            if (skinOn) {
                VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(skin));
                for (ModelPart part : new ModelPart[]{m.f_102808_, m.f_102809_, m.f_102810_, m.f_103378_,
                        m.f_102811_, m.f_102812_, m.f_103375_, m.f_103374_}) {
                    part.m_104306_(ps, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
                }
            }
            if (!hits.isEmpty()) A3ArmorStands.drawOnHumanoid(ps, m, hits, true, seconds, buffers, light);
            ps.m_85849_();
        } finally {
            // Pops the push made before the try, so the stack is balanced on a normal return.
            ps.m_85849_();
        }
    }

    /**
     * Dibuja el clon con el renderer de jugador de DragonMinez. Devuelve false si no se
     * puede (no hay renderer o el de DMZ falla), para que se use el modelo de Minecraft.
     */
    private static boolean renderDmz(Minecraft mc, PoseStack ps, MultiBufferSource.BufferSource buffers,
                                     Vec3 cam, Puppet p, AbstractClientPlayer owner,
                                     @Nullable A3Anim.Clip clip, float t, float grow, float partial) {
        // A single DMZ failure switches every clone to the vanilla model for the rest of the
        // session.
        if (dmzFailed) return false;
        DMZPlayerRenderer tpRenderer;
        try {
            tpRenderer = DMZRendererCache.getTPRenderer(owner);
        } catch (RuntimeException | LinkageError e) {
            dmzFailed = true;
            return false;
        }
        // A null renderer is not treated as a failure. DMZ is tried again on the next frame.
        if (tpRenderer == null) return false;
        double life = t / 20.0;
        double sec = clip == null ? 0 : (clip.length > 0.05f ? life % clip.length : 0);
        List<Armor3DModels.Hit> hits = Armor3DModels.hitsOfModel(p.def.model());
        float bodyYaw = Mth.m_14189_(partial, owner.f_20884_, owner.f_20883_);
        float entityYaw = Mth.m_14179_(partial, owner.f_19859_, owner.m_146908_());
        int light = LevelRenderer.m_109541_(mc.f_91073_,
            BlockPos.m_274561_(p.x, p.y + 1.0, p.z));
        ps.m_85836_();
        HairRenderContext.Scope hair = null;
        try {
            ps.m_85837_(p.x - cam.f_82479_, p.y - cam.f_82480_, p.z - cam.f_82481_);
            // El renderer gira el cuerpo según bodyYaw; esto lo deja mirando hacia p.yaw.
            ps.m_252781_(Axis.f_252436_.m_252977_(bodyYaw - p.yaw));
            float s = grow * p.def.scale();
            ps.m_85841_(s, s, s);
            // Set while the owner's renderer runs. The armor renderer and onNameTag read it to
            // know this draw is a clone.
            Armor3DRender.puppet = new Armor3DRender.PuppetPose(owner.m_19879_(), clip, sec, life, hits);
            ghost(true);
            hair = HairRenderContext.menuPreview();
            ((EntityRenderer) (Object) tpRenderer).m_7392_(owner, entityYaw, partial, ps, buffers, light);
            return true;
        } catch (RuntimeException | LinkageError e) {
            dmzFailed = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] clon con el cuerpo de DMZ: {} (sigue con el modelo"
                + " de Minecraft)", e.toString());
            return false;
        } finally {
            // Every override is undone even when the renderer throws. Otherwise the owner's own
            // next draw would inherit the clone pose, ghost flag or hair scope.
            if (hair != null) try { hair.close(); } catch (RuntimeException ignored) {}
            ghost(false);
            Armor3DRender.puppet = null;
            ps.m_85849_();
        }
    }

    /**
     * Pone la bandera {@code rendering} de AfterimageEffect mientras se dibuja el clon.
     * Se busca por reflexión una sola vez; si no existe o falla, ya no se toca.
     */
    public static void ghost(boolean on) {
        if (!ghostTried) {
            ghostTried = true;
            try {
                ghostFlag = AfterimageEffect.class.getDeclaredField("rendering");
                ghostFlag.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                ghostFlag = null; // sin ella no se toca
            }
        }
        if (ghostFlag == null) return;
        try {
            // A null target only works on a static field. Any failure drops the field for good,
            // and later calls do nothing.
            ghostFlag.setBoolean(null, on);
        } catch (IllegalAccessException | RuntimeException e) {
            ghostFlag = null;
        }
    }

    /** Sin rótulo de nombre mientras se dibuja un clon. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (Armor3DRender.puppet != null) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clone owners and victims are entity ids of the world being left, so they mean nothing
        // after logout.
        LIVE.clear();
    }
}
