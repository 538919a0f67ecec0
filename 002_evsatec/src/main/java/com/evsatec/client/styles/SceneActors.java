package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.armor3d.A3Anim;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.armor3d.Armor3DRender;
import com.evsatec.client.combos.ComboPuppets;
import com.evsatec.client.snow.SnowFx;
import com.evsatec.styles.PuppetMath;
import com.evsatec.styles.StyleDef;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.client.render.hair.HairRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Los actores de una escena: copias EXTRA de un personaje (o de otra entidad) que se dibujan en una pose propia, movidas por las keys y los clips del evento, mientras dura el evento.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SceneActors {

    /** Tope de actores vivos. */
    private static final int MAX = 48;
    /** Ticks del crecimiento y de la desaparicion. */
    private static final float GROW = 4f;

    /** Una copia en escena. */
    private static final class Act {
        /**
         * Id of the scene's owner. Together with ev.actor it names the actor: spawn keeps only one
         * live actor per owner and name.
         */
        final int owner;
        final StyleDef.Ev ev;
        /** La entidad desde la que se coloca el actor. */
        final int anchorId;
        /** Entidad cuya posicion relativa al ancla se pasa a las keys, o {@code -1} si no hay. */
        final int otherId;
        /** De quien se copia el MODELO; si ya no existe, se usa el del dueno. */
        final int lookId;
        /**
         * Frame for the keys. Local offsets and angles from the keys are turned into world space
         * by this yaw.
         */
        final float yaw;
        /** Color de las particulas del puff (se usan los bits RGB). */
        final int color;
        /** El modelo extra del pack de combos (si el evento lo pide con {@code extra:}), o {@code null}. */
        final A3Registry.@org.jetbrains.annotations.Nullable ComboExtra extra;
        /** La posicion en el mundo del ultimo place (de aqui salen las particulas). */
        double x, y, z;
        /** El giro (cuaternion x, y, z, w) del ultimo place. Identidad al inicio. */
        double[] rotation = {0, 0, 0, 1};
        /**
         * Set by the first successful place and never cleared. While it is set, place and where
         * fall back to the last stored position when the anchor is gone.
         */
        boolean placed;
        /** Los clips ya resueltos, por indice de {@code ev.clips}. */
        A3Anim.@org.jetbrains.annotations.Nullable Clip[] found;

        Act(int owner, StyleDef.Ev ev, int anchorId, int otherId, int lookId, float yaw, int color, A3Registry.@org.jetbrains.annotations.Nullable ComboExtra extra) {
            this.owner = owner;
            this.ev = ev;
            this.anchorId = anchorId;
            this.otherId = otherId;
            this.lookId = lookId;
            this.yaw = yaw;
            this.color = color;
            this.extra = extra;
        }
    }

    /**
     * Kept in spawn order, so the oldest is at index 0 and is the first dropped at MAX. where
     * scans from the end to find the newest.
     */
    private static final List<Act> LIVE = new ArrayList<>();
    /** Clips que ya se reportaron como faltantes — un warning por clip, y nada mas. */
    private static final Set<String> MISSING = new HashSet<>();

    /** Modelos vanilla del jugador (brazos anchos o delgados), creados a demanda. */
    private static @org.jetbrains.annotations.Nullable PlayerModel<AbstractClientPlayer> wide, slim;
    /**
     * dmzFailed routes every later player actor to the vanilla model. failed stops spawn and
     * render for the rest of the session, because nothing here resets either flag.
     */
    private static boolean dmzFailed, failed;
    /**
     * Wall-clock time of the last logged render error. It throttles warnings to one per 10
     * seconds.
     */
    private static long lastError;
    /** El id de la entidad que se esta pintando AHORA como actor; {@code -1} si ninguna. */
    private static int drawing = -1;

    private SceneActors() {
    }

    /** {@code true} si la entidad con ese id se esta pintando ahora como actor. */
    public static boolean drawing(int entityId) {
        return drawing == entityId;
    }

    /**
     * Adds an actor and places it at once. An older actor of the same owner and name is replaced,
     * and the oldest are evicted past MAX.
     */
    static void spawn(int owner, StyleDef.Ev ev, Entity anchor, @org.jetbrains.annotations.Nullable Entity other,
                      Entity look, float yaw, int color) {
        if (failed) return;
        LIVE.removeIf(old -> old.owner == owner && old.ev.actor.equals(ev.actor));
        while (LIVE.size() >= MAX) LIVE.remove(0);
        A3Registry.ComboExtra extra = null;
        // For "extra:foo" the combo model is looked up under "foo". An unknown key leaves extra
        // null, so the actor renders with scale factor 1 and no hits.
        if (ev.look.startsWith("extra:")) {
            try {
                extra = Armor3DModels.parsed().comboExtras.get(ev.look.substring("extra:".length()));
            } catch (RuntimeException | LinkageError reviewed) {
                extra = null; // un combo sin su modelo no puede tirar abajo la escena
            }
        }
        Act act = new Act(owner, ev, anchor.m_19879_(), other == null ? -1 : other.m_19879_(), look.m_19879_(), yaw, color, extra);
        LIVE.add(act);
        // Se coloca ya, para que el puff de entrada salga en el sitio del actor.
        Minecraft mc = Minecraft.m_91087_();
        // The entry puff fires only if placement succeeded. When the scene is not running yet
        // there is no puff.
        if (mc.f_91073_ != null && place(mc.f_91073_, act, 1f))
            puff(mc.f_91073_, act);
    }

    /** Donde esta ahora el actor {@code id} de {@code owner}. {@code false} si no esta vivo o no se puede colocar. */
    public static boolean where(int owner, String id, float partial, double[] out) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || id.isEmpty()) return false;
        for (int i = LIVE.size() - 1; i >= 0; i--) { // el mas reciente con ese nombre
            Act act = LIVE.get(i);
            if (act.owner != owner || !act.ev.actor.equals(id)) continue;
            // If this frame's placement fails but the actor was placed before, the last stored
            // position is returned instead.
            if (!place(mc.f_91073_, act, partial) && !act.placed) return false;
            out[0] = act.x;
            out[1] = act.y;
            out[2] = act.z;
            return true;
        }
        return false;
    }

    /** Segundos desde que empezo el evento del actor, o NaN si la escena no corre. */
    private static float life(Act act, float partial) {
        float t = StyleClient.sceneTime(act.owner, partial);
        // Scene time and ev.at are both in ticks; dividing by 20 gives seconds. For example, t=50
        // and at=10 give 2.0 s, and a negative result means the event has not started.
        return Float.isNaN(t) ? Float.NaN : (t - act.ev.at) / 20f;
    }

    /** Lleva el actor a donde dicen sus keys en este tick. {@code false} si la escena no corre, o si el ancla no existe y nunca se coloco. */
    private static boolean place(ClientLevel level, Act act, float partial) {
        float life = life(act, partial);
        if (Float.isNaN(life)) return false;
        Entity anchor = level.m_6815_(act.anchorId);
        // With no anchor, position and rotation keep their last values. This returns true only if
        // the actor was placed at least once.
        if (anchor == null) return act.placed;
        // Interpolates the anchor between its previous-tick and current position by the partial
        // tick, so motion is smooth between ticks.
        double ax = Mth.m_14139_(partial, anchor.f_19854_, anchor.m_20185_());
        double ay = Mth.m_14139_(partial, anchor.f_19855_, anchor.m_20186_());
        double az = Mth.m_14139_(partial, anchor.f_19856_, anchor.m_20189_());
        // La posicion de la otra entidad, en el marco local del actor, se pasa a las keys.
        float[] anchorLocal = null;
        Entity oriented = act.otherId < 0 ? null : level.m_6815_(act.otherId);
        if (oriented != null) {
            anchorLocal = new float[3];
            PuppetMath.local(act.yaw,
                Mth.m_14139_(partial, oriented.f_19854_, oriented.m_20185_()) - ax,
                Mth.m_14139_(partial, oriented.f_19855_, oriented.m_20186_()) - ay,
                Mth.m_14139_(partial, oriented.f_19856_, oriented.m_20189_()) - az, anchorLocal);
        }
        float[] out = new float[6];
        // Keys are sampled at a life of at least 0, so before the event starts the actor holds its
        // first key. Without keys, out stays zero and the actor sits on the anchor turned only by
        // yaw.
        if (act.ev.keys != null) PuppetMath.sample(act.ev.keys, Math.max(0f, life), out, anchorLocal);
        double[] world = new double[3];
        PuppetMath.world(act.yaw, out[0], out[1], out[2], world);
        act.x = ax + world[0];
        act.y = ay + world[1];
        act.z = az + world[2];
        act.rotation = PuppetMath.rotation(act.yaw, out[3], out[4], out[5]);
        act.placed = true;
        return true;
    }

    /** Dispara las particulas del evento en la posicion del actor. */
    private static void puff(ClientLevel level, Act act) {
        if (act.ev.puff.isEmpty()) return;
        Entity anchor = level.m_6815_(act.anchorId);
        // Floor height for the particles: the anchor's current y, or the actor's own y if the
        // anchor is gone.
        double floor = anchor != null ? anchor.m_20186_() : act.y;
        // The mask keeps only the RGB bits of the color. The seed mixes owner, actor name and game
        // time, so different actors and different ticks get different particle seeds.
        SnowFx.playAt(act.x, act.y, act.z, floor, act.ev.puff, act.ev.puffScale * act.ev.scale,
            act.color & 0xFFFFFF, 0, act.owner * 977L + act.ev.actor.hashCode() + level.m_46467_(), act.yaw, act.owner);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END, and does nothing while no actors are live.
        if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            LIVE.clear();
            return;
        }
        // While paused, the expiry check below is skipped, so no actor is removed.
        if (mc.m_91104_()) return; // en pausa no se borra nada
        Iterator<Act> it = LIVE.iterator();
        while (it.hasNext()) {
            Act act = it.next();
            // Al acabar se coloca una ultima vez y se dispara el puff final antes de borrarlo.
            float life = life(act, 1f);
            // A NaN life means the scene stopped. Otherwise life is turned back into ticks and
            // compared with dur: with at=10 and dur=40, removal happens once scene time reaches
            // 50.
            if (Float.isNaN(life) || (life * 20f) >= act.ev.dur) {
                place(mc.f_91073_, act, 1f);
                puff(mc.f_91073_, act);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawn after entities, into the main buffer source, in the same frame as the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || LIVE.isEmpty() || failed) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Se pinta en el buffer principal y se vacia al terminar.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 cam = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        try {
            for (Act act : LIVE) {
                // place runs before the life check, so actors not yet started still update their
                // position for where.
                if (!place(mc.f_91073_, act, partial)) continue;
                float life = life(act, partial);
                // A negative life means the event has not started yet, so the actor is not drawn.
                if (Float.isNaN(life) || life < 0f) continue;
                render(mc, event.getPoseStack(), buffers, cam, act, life, partial);
            }
        } catch (RuntimeException | LinkageError reviewed) {
            long now = System.currentTimeMillis();
            if (now - lastError > 10_000L) {
                lastError = now;
                EvsaTec.LOGGER.warn("[DB Galaxy] actor de una escena: {}", reviewed.toString());
            }
            if (reviewed instanceof LinkageError) failed = true;
        } finally {
            // Reset here so that drawing() and the puppet pose never stay set after an exception
            // mid-render.
            drawing = -1;
            Armor3DRender.puppet = null;
            // Flushing in finally still submits the geometry already batched when an actor throws.
            buffers.m_109911_();
        }
    }

    /** El clip que manda en el tiempo {@code life}, y el tiempo dentro del clip. */
    private static A3Anim.@org.jetbrains.annotations.Nullable Clip clipAt(Act act, double life, double[] sec) {
        List<StyleDef.ActorClip> clips = act.ev.clips;
        if (clips == null || clips.isEmpty()) return null;
        int idx = -1;
        // Takes the last entry in list order whose start time has passed. The 1e-4 tolerance lets
        // a clip start exactly at its time despite float error.
        for (int i = 0; i < clips.size(); i++) if (clips.get(i).t <= life + 1e-4) idx = i;
        if (idx < 0) return null;
        // Lookup cache sized to the clip list and created on first use.
        if (act.found == null) act.found = new A3Anim.Clip[clips.size()];
        StyleDef.ActorClip cl = clips.get(idx);
        A3Anim.Clip clip = act.found[idx];
        if (clip == null) {
            // A failed lookup is not cached, so it is retried every frame. MISSING only limits the
            // warning to one per clip name.
            clip = Armor3DModels.findClip(cl.clip, null, null);
            if (clip == null) {
                // Sin el clip el actor se queda en su pose base; se avisa una vez por clip.
                if (MISSING.add(cl.clip)) EvsaTec.LOGGER.warn("[DB Galaxy] actor '{}': no se encontro el clip '{}' en los paquetes de animaciones", act.ev.actor, cl.clip);
                return null;
            }
            act.found[idx] = clip;
        }
        // Time inside the clip is the time since its start times speed, and never negative. For
        // example, life 3.0, start 2.0 and speed 1.5 give 1.5 s.
        double t = Math.max(0, (life - cl.t) * cl.speed);
        // Clips of 0.05 s or less are neither clamped nor wrapped. hold stops at the last frame;
        // otherwise the clip loops, so length 1.0 and t 2.5 give 0.5.
        if (clip.length > 0.05f) t = cl.hold ? Math.min(t, clip.length) : (t % clip.length);
        sec[0] = t;
        return clip;
    }

    private static void render(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                               Vec3 cam, Act act, float life, float partial) {
        Entity look = mc.f_91073_.m_6815_(act.lookId);
        // If the entity whose look is copied is gone, the owner's model is used. If the owner is
        // gone too, nothing is drawn.
        if (look == null) look = mc.f_91073_.m_6815_(act.owner);
        if (look == null) return;
        float t = life * 20f;
        float grow = 1f;
        if (act.ev.puff.isEmpty()) {
            // Sin puff, el actor aparece y desaparece con un crecimiento suave.
            grow = Mth.m_14036_(t / GROW, 0f, 1f) * Mth.m_14036_((act.ev.dur - t) / GROW, 0f, 1f);
            grow = grow * grow * (3f - 2f * grow);
            if (grow < 0.02f) return;
        }

        double[] sec = new double[1];
        A3Anim.Clip clip = clipAt(act, life, sec);
        // The final size is event scale times the grow factor times the combo model's own scale,
        // if there is one.
        float scale = act.ev.scale * grow * (act.extra != null ? act.extra.scale() : 1f);
        List<Armor3DModels.Hit> hits = act.extra != null ? Armor3DModels.hitsOfModel(act.extra.model()) : List.of();
        // Light is sampled one block above the actor's position rather than at its feet.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(act.x, act.y + 1.0, act.z));
        float bodyYaw = look instanceof LivingEntity le ? Mth.m_14189_(partial, le.f_20884_, le.f_20883_) : look.m_146908_();
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(act.x - cam.f_82479_, act.y - cam.f_82480_, act.z - cam.f_82481_);
            // The rotation pivots around a point pivot·scale above the actor's origin. The pivot
            // uses the event scale only, not grow.
            float pivot = act.ev.pivot * act.ev.scale;
            poseStack.m_252880_(0f, pivot, 0f);
            poseStack.m_252781_(new Quaternionf((float) act.rotation[0], (float) act.rotation[1], (float) act.rotation[2], (float) act.rotation[3]));
            poseStack.m_252880_(0f, -pivot, 0f);

            // Compensa el giro del cuerpo para que el modelo quede orientado con el yaw del evento.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(bodyYaw - act.yaw));
            poseStack.m_85841_(scale, scale, scale);

            if (look instanceof AbstractClientPlayer player) {
                // DMZ is tried first unless it has failed before. A false result falls through to
                // the vanilla model.
                if (!dmzFailed && renderDmz(mc, poseStack, buffers, player, clip, sec[0], life, hits, light, partial)) return;
                renderVanilla(mc, poseStack, buffers, player, clip, sec[0], life, light, bodyYaw);
                return;
            }

            EntityRenderer<? super Entity> renderer = mc.m_91290_().m_114382_(look);
            // While this entity renders, drawing(id) reports it as an actor. The finally below
            // clears it.
            drawing = look.m_19879_();
            try {
                renderer.m_7392_(look, Mth.m_14179_(partial, look.f_19859_, look.m_146908_()), partial, poseStack, buffers, light);
            } finally {
                drawing = -1; // se limpia aunque falle el render
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Pinta el actor con el render de tercera persona de DMZ, con la pose del clip.
     *
     * <p>{@code false} si no se pudo, y entonces se usa el modelo vanilla.
     */
    private static boolean renderDmz(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                     AbstractClientPlayer who, A3Anim.@org.jetbrains.annotations.Nullable Clip clip,
                                     double sec, double life, List<Armor3DModels.Hit> hits, int light, float partial) {
        DMZPlayerRenderer renderer;
        try {
            renderer = DMZRendererCache.getTPRenderer(who);
        } catch (RuntimeException | LinkageError reviewed) {
            dmzFailed = true; // DMZ no esta o no carga: no se vuelve a intentar
            return false;
        }
        // A null renderer falls back to vanilla for this frame only; dmzFailed is not set.
        if (renderer == null) return false;

        HairRenderContext.Scope hair = null;
        poseStack.m_85836_();
        try {
            // The puppet pose and drawing id must be set before the render call, which draws with
            // this pose. The finally clears both.
            Armor3DRender.puppet = new Armor3DRender.PuppetPose(who.m_19879_(), clip, sec, life, hits);
            drawing = who.m_19879_();
            ComboPuppets.ghost(true);
            // El pelo se pinta con el contexto de la vista previa del menu mientras dura el actor.
            hair = HairRenderContext.menuPreview();
            ((EntityRenderer) (Object) renderer).m_7392_(who, Mth.m_14179_(partial, who.f_19859_, who.m_146908_()), partial, poseStack, buffers, light);
            return true;
        } catch (RuntimeException | LinkageError reviewed) {
            dmzFailed = true; // no se vuelve a intentar con DMZ
            EvsaTec.LOGGER.warn("[DB Galaxy] actor con el cuerpo de DMZ: {} (sigue con el modelo de Minecraft)", reviewed.toString());
            return false;
        } finally {
            // Errors while closing the hair context are swallowed so that the resets after it
            // still run.
            if (hair != null) try {
                hair.close();
            } catch (RuntimeException reviewed) {
                // se ignora
            }
            ComboPuppets.ghost(false);
            drawing = -1;
            Armor3DRender.puppet = null;
            poseStack.m_85849_();
        }
    }

    /**
     * One model per arm type, built on first use and then shared by all actors.
     */
    private static PlayerModel<AbstractClientPlayer> model(boolean thin) {
        PlayerModel<AbstractClientPlayer> m = thin ? slim : wide;
        if (m == null) {
            ModelPart root = Minecraft.m_91087_().m_167973_().m_171103_(thin ? ModelLayers.f_171166_ : ModelLayers.f_171162_);
            m = new PlayerModel<>(root, thin);
            if (thin) slim = m;
            else wide = m;
        }
        return m;
    }

    private static void renderVanilla(Minecraft mc, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                                      AbstractClientPlayer who, A3Anim.@org.jetbrains.annotations.Nullable Clip clip,
                                      double sec, double life, int light, float bodyYaw) {
        PlayerModel<AbstractClientPlayer> pm = model("slim".equals(who.m_108564_()));
        ModelPart[] parts = {pm.f_102808_, pm.f_102810_, pm.f_102811_, pm.f_102812_, pm.f_102813_, pm.f_102814_};
        String[] bones = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
        for (int i = 0; i < parts.length; i++) {
            ModelPart part = parts[i];
            // Shared models keep the last actor's pose, so every part is reset before its clip
            // pose is applied.
            part.m_233569_();
            if (clip == null) continue;
            // Los ejes X e Y del clip van invertidos respecto al modelo vanilla.
            float[] r = A3Anim.limbRotation(clip, bones[i], sec, life);
            if (r != null) {
                part.f_104203_ = (float) -Math.toRadians(r[0]);
                part.f_104204_ = (float) -Math.toRadians(r[1]);
                part.f_104205_ = (float) Math.toRadians(r[2]);
            }
            float[] pos = A3Anim.limbChannel(clip, bones[i], 1, sec, life);
            if (pos != null) {
                // Same axis flip as the rotation: X and Y offsets are subtracted and Z is added.
                part.f_104200_ -= pos[0];
                part.f_104201_ -= pos[1];
                part.f_104202_ += pos[2];
            }
        }
        pm.f_102809_.m_104315_(pm.f_102808_);
        pm.f_103378_.m_104315_(pm.f_102810_);
        pm.f_103375_.m_104315_(pm.f_102811_);
        pm.f_103374_.m_104315_(pm.f_102812_);
        pm.f_103377_.m_104315_(pm.f_102813_);
        pm.f_103376_.m_104315_(pm.f_102814_);
        float[] waistRot = clip == null ? null : A3Anim.limbRotation(clip, "waist", sec, life);
        float[] waistPos = clip == null ? null : A3Anim.limbChannel(clip, "waist", 1, sec, life);

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(who.m_108560_()));
        poseStack.m_85836_();
        try {
            // La misma orientacion, escala y altura que usa el render vanilla del jugador.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
            poseStack.m_85841_(-0.9375f, -0.9375f, 0.9375f);
            poseStack.m_252880_(0f, -1.501f, 0f);
            // Legs are drawn before the waist transform, so waist motion never moves them.
            for (ModelPart part : new ModelPart[]{pm.f_102813_, pm.f_102814_, pm.f_103377_, pm.f_103376_}) {
                part.m_104306_(poseStack, consumer, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            }
            // The inner push undoes the waist transform before the outer pop. Waist offsets are
            // divided by 16 to turn pixels into blocks, so 8 becomes 0.5.
            poseStack.m_85836_();
            {
                // La cintura mueve y gira el torso, la cabeza y los brazos en torno a y=0.75; las piernas ya se pintaron.
                if (waistPos != null) poseStack.m_252880_(-waistPos[0] / 16f, -waistPos[1] / 16f, waistPos[2] / 16f);
                if (waistRot != null) {
                    poseStack.m_252880_(0f, 0.75f, 0f);
                    poseStack.m_252781_(new Quaternionf().rotationZYX(
                        (float) Math.toRadians(waistRot[2]), (float) -Math.toRadians(waistRot[1]), (float) -Math.toRadians(waistRot[0])));
                    poseStack.m_252880_(0f, -0.75f, 0f);
                }
                for (ModelPart part : new ModelPart[]{pm.f_102808_, pm.f_102809_, pm.f_102810_, pm.f_103378_,
                    pm.f_102811_, pm.f_102812_, pm.f_103375_, pm.f_103374_}) {
                    part.m_104306_(poseStack, consumer, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
                }
            }
            poseStack.m_85849_();
        } finally {
            poseStack.m_85849_();
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only the live actors are dropped. Cached models and the failure flags stay as they are.
        LIVE.clear();
    }
}
