/*
 * Draws 3D armor, hand-item models and combat animation on top of the GeckoLib player render, and
 * bends the base player model to match. At compile time `onCompileLayers` replaces DMZ's armor
 * layer with `SkipArmorLayer` and adds `Layer`. For each frame, `onPre` builds a `State` from
 * armor slots, cosmetic stacks, skins and held items, picks the clip blend (puppet, GUI snapshot
 * or live `pickCombat`) and pushes it on `ACTIVE`. `Layer.renderForBone` then looks that `State`
 * up by entity to pose child bones and emit quads, and `onPost` restores hidden bones and pops it.
 * Per-player combat progress lives in `TRACK` across frames, and `onRenderTick` clears leftover
 * `State` objects at the start of each frame.
 */
package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor.ArmorSkin;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.ChargeClient;
import com.evsatec.client.GalaxyHud;
import com.evsatec.client.combos.HeavyClient;
import com.evsatec.client.kiweapon.SlashFx;
import com.evsatec.client.motion.MotionBend;
import com.evsatec.client.motion.MotionFlex;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.render.compat.CosmeticArmorCompat;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.client.render.layer.DMZPlayerArmorLayer;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Dibuja las armaduras 3D dentro del render GeckoLib del jugador, colgadas de los huesos de
 * armadura del modelo de DMZ, y mueve el modelo base con las animaciones de combate de los sets.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class Armor3DRender {

    /** Ranuras de armadura en el orden del inventario (botas, piernas, pecho, casco). */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };
    private static final int HANDS = 6;
    /**
     * Packed light given to a quad when `Hit.glows` reports it as glowing, in place of the light
     * passed in by the renderer.
     */
    static final int FULL_BRIGHT = 15728880;

    /**
     * Estado de dibujo de un jugador. Se guarda en una pila y se busca por la criatura del
     * Pre/Post, para que cada jugador use y libere su propio estado.
     */
    private static final class State {
        final AbstractClientPlayer player;
        /**
         * Indexes 0 to 3 follow the `SLOTS` order, which is also the order of the inventory armor
         * list read in `onPre`; 4 and 5 hold the main-hand and off-hand models.
         */
        final Armor3DModels.Hit[] hits = new Armor3DModels.Hit[6]; // 4 armaduras + 2 manos
        /**
         * Taken from the real item, not from its skin appearance, so an enchanted item keeps its
         * glint even when it shows another look.
         */
        final boolean[] foil = new boolean[6];
        /**
         * Set only when a skin appearance exists but no 3D model matched it; `SkipArmorLayer` then
         * hands this stack to DMZ's layer instead of the real item.
         */
        final ItemStack[] skin = new ItemStack[4];    // apariencia de cada armadura
        final boolean[] hide = new boolean[4];        // armadura ocultada por skin
        /** En primera persona se dibuja sin animación de combate. */
        boolean firstPerson;
        /** Reentrancia: Pre/Post anidados del mismo jugador. */
        int depth;
        /**
         * Holds one pose per slot, built lazily by `poseOf` for the first bone that needs it and
         * reused by every other bone of the same frame.
         */
        final float[][][] pose = new float[6][][]; // postura por slot, calculada una vez por estado
        /**
         * Kept apart from `pose` because a computed pose may be null; without this flag a null
         * result would be recomputed for every armor bone.
         */
        final boolean[] posed = new boolean[6];
        /**
         * The set whose clips drive the body, or the weapon play when no set is worn; `poseOf`
         * compares its model with each piece for the alsoParts rule.
         */
        Armor3DModels.@Nullable SetPlay set;
        A3Anim.@Nullable Clip combat;
        double combatT;          // segundo dentro del clip dominante
        double combatLife;       // tiempo total transcurrido del clip dominante
        /** Clips mezclados con su peso (el que sale y el que entra). */
        final Blend[] blends = new Blend[3];
        /**
         * At most three entries: the outgoing clip, the incoming clip and the extra fly-move clip
         * layered on the incoming one.
         */
        int blendCount;
        /** La cola del modelo base se oculta mientras el set lo pide. */
        boolean hideTail;
        /** Huesos de cola escondidos y su estado original, para restaurarlos. */
        @Nullable List<Object[]> hiddenTail;
        /** La cabeza base se vacía; se guarda qué cubos se quitó cada hueso. */
        boolean hideHead;
        /**
         * Each entry is {bone, copy of its cube list}; `restoreHead` puts the cubes back and then
         * nulls the list.
         */
        List<Object[]> hiddenHead;
        /**
         * Every other field starts empty, so a fresh `State` has no blends and no hidden bones
         * until `onPre` fills it.
         */
        State(AbstractClientPlayer player) { this.player = player; }
    }

    /**
     * Holds the `State` of each player between its `Pre` and `Post`; `push` puts the newest at the
     * head, so `find` meets nested or recent renders first.
     */
    private static final ArrayDeque<State> ACTIVE = new ArrayDeque<>();

    /**
     * Ajuste de calce por hueso: {offX,offY,offZ,scX,scY,scZ}. Se calcula del cubo del modelo
     * base una vez por hueso; si algo sale raro queda {@link #NO_FIT}.
     */
    private static final Map<GeoBone, float[]> FIT = new MapMaker().weakKeys().makeMap();
    /**
     * Has length 0, so `drawHit`, which only applies arrays of length 6, leaves the piece at its
     * baked position.
     */
    private static final float[] NO_FIT = new float[0];
    /** Los dos huesos-pierna del modelo, por hueso de armadura (para el faldón). */
    private static final Map<GeoBone, GeoBone[]> LEGS = new MapMaker().weakKeys().makeMap();
    /**
     * Stored when the model has no pair of leg bones, so the tree search is not repeated;
     * `legAngles` then returns zeros.
     */
    private static final GeoBone[] NO_LEGS = new GeoBone[0];
    /**
     * Keeps the warning about a replaced DMZ layer to one message per session.
     */
    private static boolean warnedNoSwap;
    /**
     * Time of the last drawing error logged; later errors within 10 s of it are dropped.
     */
    private static long lastError;

    private Armor3DRender() {}

    /**
     * Adds `Layer` once per renderer: a renderer that already carries it is left alone, so a
     * repeated compile event does not stack a second copy. The DMZ layer is swapped only on an
     * exact class match, so a subclass from another mod keeps its place. The instanceof scan
     * afterwards detects that case and logs the warning.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCompileLayers(final GeoRenderEvent.Entity.CompileRenderLayers event) {
        final GeoRenderer renderer = event.getRenderer();
        // The list is taken raw because its element type depends on the renderer's generic type.
        final List layers = renderer.getRenderLayers();
        for (Object l : layers) {
            if (l instanceof Layer) return; // este renderer ya quedó preparado
        }
        boolean swapped = false;
        for (int i = 0; i < layers.size(); i++) {
            final Object l = layers.get(i);
            if (l != null && l.getClass() == DMZPlayerArmorLayer.class) {
                try {
                    layers.set(i, new SkipArmorLayer<>(renderer));
                    swapped = true;
                } catch (final UnsupportedOperationException e) {
                    // With an immutable list nothing can be swapped; the swapped flag stays false,
                    // which may lead to the warning below.
                    break; // lista inmutable: no hay nada que cambiar
                }
            }
        }
        if (!swapped && !warnedNoSwap) {
            for (Object l : layers) {
                if (l instanceof DMZPlayerArmorLayer) {
                    warnedNoSwap = true;
                    EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] la capa de armaduras de DMZ ya fue cambiada por otro mod ({}): la netherite se va a ver debajo de los modelos 3D", l.getClass().getName());
                    break;
                }
            }
        }
        // Added even when the swap failed, so the 3D pieces still draw, only then over the vanilla
        // armor.
        event.addLayer(new Layer<>(renderer));
    }

    /** La capa de DMZ sin las piezas que vamos a dibujar nosotros, para no ver dos cascos. */
    static final class SkipArmorLayer<T extends AbstractClientPlayer & GeoAnimatable>
            extends DMZPlayerArmorLayer<T> {
        /**
         * Keeps DMZ's own bone lookup and only filters its result in the override below.
         */
        SkipArmorLayer(GeoRenderer<T> renderer) { super(renderer); }

        /**
         * Decides what DMZ's layer draws on an armor bone. A hidden skin returns nothing, a
         * replacing 3D piece returns nothing, a skin look returns that look, and anything else
         * passes through unchanged. Example: bone "armor_right_arm" maps to target 2 and slot 2
         * (chest), so a replacing chest model suppresses the vanilla chestplate on both arms.
         */
        @Override
        protected @Nullable ItemStack getArmorItemForBone(GeoBone bone, T animatable) {
            final ItemStack stack = super.getArmorItemForBone(bone, animatable);
            // A null stack or an empty `ACTIVE` means no player of this frame has a `State`, so
            // DMZ's choice stands.
            if (stack == null || ACTIVE.isEmpty()) return stack;
            final int slot = slotOf(targetOf(bone.getName()));
            if (slot < 0) return stack;
            final State st = find(animatable);
            if (st == null) return stack;
            if (st.hide[slot]) return null; // skin activa: la armadura queda invisible
            // La pieza 3D reemplaza a la vanilla: no se dibujan las dos.
            final Armor3DModels.Hit h = st.hits[slot];
            if (h != null && h.entry().replace()) return null;
            if (st.skin[slot] != null) return st.skin[slot];
            return stack;
        }
    }

    /** Dibuja las piezas 3D sobre cada hueso de armadura del modelo. */
    static final class Layer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        /**
         * Forwards the renderer to `GeoRenderLayer`; the layer keeps no fields of its own.
         */
        Layer(final GeoRenderer<T> renderer) { super(renderer); }

        /**
         * Called once per bone with the pose stack at that bone. Parent bones first change their
         * children (combat blend, hidden tail and head, `MotionBend` turns), so the edits must
         * land before those children are processed. Armor bones then draw every hit whose pieces
         * have quads for that target.
         */
        @Override
        public void renderForBone(final PoseStack poseStack, final T animatable, final GeoBone bone,
                                  final RenderType renderType, final MultiBufferSource bufferSource,
                                  final VertexConsumer buffer, final float partialTick, final int packedLight,
                                  final int packedOverlay) {
            if (ACTIVE.isEmpty()) return;
            // Only bones with children reach this block, because the combat, tail and head edits
            // act on child bones by name.
            if (!bone.getChildBones().isEmpty()) {
                final State cs = find(animatable);
                if (cs != null) {
                    // Combat poses are skipped in first person, where `pickCombat` also leaves
                    // `blendCount` at zero.
                    if (cs.blendCount > 0 && !cs.firstPerson) applyCombat(cs, bone);
                    if (cs.hideTail) hideTail(cs, bone);
                    if (cs.hideHead) hideHead(cs, bone);
                }
                // Los giros de MotionBend se aplican a los hijos antes de que se dibujen.
                MotionBend.beforeChildren(animatable, bone);
            }
            // Bones that are not armor bones end here, after any child edits above.
            final int target = targetOf(bone.getName());
            if (target < 0) return;
            final State st = find(animatable);
            if (st == null || (target == 0 && st.firstPerson)) return; // sin casco en primera persona
            boolean drew = false;
            try {
                // Ángulo de las piernas para el faldón: se calcula una vez y se comparte entre slots.
                float[] legs = null;
                // Loops over all six slots, hand models included, because any of them may have
                // quads baked for this armor bone.
                for (int slot = 0; slot < 6; slot++) {
                    final Armor3DModels.Hit h = st.hits[slot];
                    if (h == null || !hasTarget(h, target)) continue;
                    drew = true;
                    if (legs == null && hasSkirt(h, target)) legs = legAngles(bone);
                    // `emitTarget` reads this static while drawing; the finally block clears it,
                    // so the next entity cannot use a stale pose.
                    BEND = MotionBend.poseOf(animatable);
                    // Each call pushes and pops its own pose stack entry, so slots do not affect
                    // each other's transforms.
                    drawHit(poseStack, bone, target, h, st.foil[slot], st.firstPerson, legs, poseOf(st, slot, h, partialTick), bufferSource, packedLight);
                }
            } catch (final RuntimeException e) {
                final long now = System.currentTimeMillis();
                if (now - lastError > 10_000L) {
                    lastError = now;
                    EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] error dibujando {}: {}", bone.getName(), e.toString());
                }
            } finally {
                BEND = null;
                // Se vuelve a pedir el buffer del modelo base solo si este hueso dibujó algo.
                if (drew && renderType != null) bufferSource.m_6299_(renderType);
            }
        }
    }

    /**
     * Reports whether any piece of the hit has rigid, skirt or animated quads for the target. It
     * reads only the third-person arrays, and a zero-length array counts as no quads.
     */
    static boolean hasTarget(final Armor3DModels.Hit h, final int target) {
        final A3Baker.Baked b = h.model().baked();
        for (int p : h.pieces()) {
            final float[] q = b.quads[p][target];
            if (q != null && q.length > 0) return true;
            final float[] k = b.skirt[p][target];
            if (k != null && k.length > 0) return true;
            final float[] a = b.anim[p][target];
            if (a != null && a.length > 0) return true;
        }
        return false;
    }

    /** Postura por nodo de la pieza: solo si trae animación, calculada una vez por estado. */
    private static float @Nullable [][] poseOf(final State st, final int slot, final Armor3DModels.Hit h, final float partialTick) {
        final A3Anim.Clip clip = h.clip();
        final A3Anim.Rig rig = h.model().baked().rig;
        // Con alsoParts, las piezas del mismo modelo del set siguen el clip de combate que juega.
        if (rig != null && st.combat != null && st.set != null && st.set.cfg().alsoParts()
                && st.set.cfg().model().equalsIgnoreCase(h.entry().model())) {
            final A3Anim.Clip own = Armor3DModels.clipNamed(rig, st.combat.name);
            // A same-named clip that moves nothing falls through to the piece's own clip below.
            if (own != null && own.movesSomething()) {
                if (!st.posed[slot]) {
                    st.posed[slot] = true;
                    st.pose[slot] = A3Anim.deltas(rig, own, st.combatT);
                }
                return st.pose[slot];
            }
        }
        // Pieces without a rig or their own clip get null, and `emitAnimated` then draws them
        // unposed.
        if (clip == null || rig == null) return null;
        if (!st.posed[slot]) {
            st.posed[slot] = true;
            final double seconds = ((double) st.player.f_19797_ + partialTick) / 20d * h.entry().animationSpeed();
            st.pose[slot] = A3Anim.deltas(rig, clip, seconds);
        }
        return st.pose[slot];
    }

    // --- Animación de combate: mueve los huesos del modelo base ---

    /** Huesos del modelo base que mueve la animación de combate. */
    private static final Set<String> COMBAT_BONES =
            Set.of("waist", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    /** Controladores del modelo base que mandan por encima del combate. */
    private static final String[] DMZ_BUSY = {
            "ki_controller", "dash_controller", "block_controller", "shield_controller",
            "eat_controller", "mining_controller", "pose_controller" };
    /** Animaciones del controlador principal que tapan al combate. */
    private static final String[] DMZ_BUSY_MAIN = {
            "transf", "fusion", "meditation", "sit", "swim", "crawl", "climb", "faint", "absorb", "ozaru", "flex", "grab", "skp.", "ki." };

    /** Duraciones de los fundidos, en ticks. */
    private static final float FADE_ATTACK = 1.5f;
    private static final float FADE_LOOP = 4.0f;
    private static final float FADE_OUT = 4.0f;

    /** Distancia de caminata que equivale a un ciclo completo del clip de andar. */
    private static final double WALK_CYCLE = 9.431379926718082;

    /** Un clip con su tiempo y su peso dentro de la mezcla del combate. */
    record Blend(A3Anim.Clip clip, double t, double life, float weight, A3Registry.SetAnim cfg) {}

    /** Cfg del camino forzado. */
    static final A3Registry.SetAnim FORCED_CFG =
            new A3Registry.SetAnim("forced", null, null, null, true, false, 1f, false, false, false, null, null, null, null, false, 1f, 1f, null, null);

    /**
     * Counts render ticks; snapshot freshness in `fromSnapshot` is measured in these frames.
     */
    private static long frame;
    /** Postura que se impone a una entidad concreta (clip, tiempos y piezas propias). */
    @Nullable public static PuppetPose puppet;

    /** Seguimiento por jugador del combate: qué golpe va, cuándo empezó y el clip que sale. */
    private static final class Tracker {
        /**
         * An empty string means no clip is playing; `pickCombat` compares kinds to detect a clip
         * change.
         */
        String kind = "";
        A3Anim.@Nullable Clip clip;
        double since;
        /**
         * The index into the current attack list, or -1 when no hit has started since the source
         * changed.
         */
        int hit = -1;
        /**
         * Starts far in the past, so the first hit never falls inside a combo window.
         */
        double hitStart = -1E09;
        float lastSwing;
        boolean wasAttacking;
        Armor3DModels.@Nullable SetPlay hitSrc;
        /**
         * Bit i is set once effect i of the weapon has fired for the current hit; it is reset at
         * each new hit.
         */
        int fxFired; // bits de los efectos de golpe ya disparados
        A3Registry.SetAnim cfg = FORCED_CFG;
        A3Registry.SetAnim prevCfg = FORCED_CFG;
        double forcedT;
        A3Anim.@Nullable Clip prevClip;
        String prevKind = "";
        double prevSince;
        /**
         * A value of -1 means the outgoing clip keeps running; a value of 0 or more is the frozen
         * time it holds while fading.
         */
        double prevFreeze = -1.0;
        double prevEnd;
        /**
         * The weight the outgoing clip had when it was replaced; the fade-out scales down from
         * this value, not from 1.
         */
        float prevWeight;
        final Blend[] snapBlends = new Blend[3];
        int snapCount;
        Armor3DModels.@Nullable SetPlay snapSet;
        A3Anim.@Nullable Clip snapCombat;
        double snapCombatT;
        double snapCombatLife;
        MotionBend.@Nullable Pose snapPose;
        /**
         * Far enough below zero that `frame - snapFrame` is above 2 without overflowing `long`, so
         * a new tracker never replays an empty snapshot.
         */
        long snapFrame = -4611686018427387904L;
    }

    /**
     * Read by `onPre` each frame while the `puppet` field is set. A non-empty `hits` list replaces
     * the worn armor pieces.
     */
    public record PuppetPose(int entityId, A3Anim.@Nullable Clip clip, double t, double life,
                             List<Armor3DModels.Hit> hits) {}

    /**
     * Maps an entry's piece name to a `SLOTS` index; "full" takes the chest slot, and unknown
     * names give -1 and are skipped by the caller.
     */
    private static int slotOf(final String piece) {
        return switch (piece) {
            case "boots" -> 0;
            case "leggings" -> 1;
            case "chestplate", "full" -> 2;
            case "helmet" -> 3;
            default -> -1;
        };
    }

    /** Combate impuesto por {@link #puppet}: un solo clip con peso completo. */
    private static void puppetCombat(final State st, final AbstractClientPlayer p, final PuppetPose pz) {
        MotionBend.clear(p.m_19879_());
        final Armor3DModels.SetPlay sp = chooseSet(st.hits);
        st.hideTail = sp != null && sp.cfg().hideTail();
        st.hideHead = headHidden(sp, st.hits);
        st.blendCount = 0;
        st.set = null;
        st.combat = null;
        if (pz.clip() == null) return;
        st.blends[0] = new Blend(pz.clip(), pz.t(), pz.life(), 1f, FORCED_CFG);
        st.blendCount = 1;
        st.set = sp;
        st.combat = pz.clip();
        st.combatT = pz.t();
        st.combatLife = pz.life();
        try {
            bends(st, p, "forced", 0f);
        } catch (final RuntimeException | LinkageError e) { MotionBend.clear(p.m_19879_()); }
    }

    /** ¿El render actual es un dibujo de GUI (retrato o proyección ortográfica)? */
    static boolean guiRender() {
        if (GalaxyHud.portraitRendering) return true;
        try {
            return RenderSystem.getProjectionMatrix().m33() != 0f;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Guarda el estado del combate del frame de mundo para repetirlo en la GUI. */
    private static void snapshot(final State st, final AbstractClientPlayer p) {
        final Tracker tr = TRACK.get(p.m_20148_());
        if (tr == null) return;
        tr.snapCount = st.blendCount;
        for (int i = 0; i < st.blendCount; i++) tr.snapBlends[i] = st.blends[i];
        tr.snapSet = st.set;
        tr.snapCombat = st.combat;
        tr.snapCombatT = st.combatT;
        tr.snapCombatLife = st.combatLife;
        tr.snapPose = st.blendCount > 0 ? MotionBend.poseOf(p) : null;
        tr.snapFrame = frame;
    }

    /** Repite el último combate guardado si es de hace como mucho dos frames. */
    private static void fromSnapshot(final State st, final AbstractClientPlayer p) {
        MotionBend.clear(p.m_19879_());
        final Armor3DModels.SetPlay sp = chooseSet(st.hits);
        st.hideTail = sp != null && sp.cfg().hideTail();
        st.hideHead = headHidden(sp, st.hits);
        st.blendCount = 0;
        st.set = null;
        st.combat = null;
        final Tracker tr = TRACK.get(p.m_20148_());
        if (tr == null || st.firstPerson || tr.snapCount == 0 || frame - tr.snapFrame > 2) return;
        for (int i = 0; i < tr.snapCount; i++) st.blends[i] = tr.snapBlends[i];
        st.blendCount = tr.snapCount;
        st.set = tr.snapSet;
        st.combat = tr.snapCombat;
        st.combatT = tr.snapCombatT;
        st.combatLife = tr.snapCombatLife;
        MotionBend.restore(p.m_19879_(), tr.snapPose);
    }

    /** Seguimiento de combate por jugador. */
    private static final Map<UUID, Tracker> TRACK = new HashMap<>();
    /** Si el jugador local ya se siguió en el render este frame, el tick lo salta. */
    private static boolean localTracked;
    private static long lastCombatError;

    /** Golpes del arma del jugador local cuando no se dibujó en tercera persona. */
    private static void localHits(final float partialTick) {
        final Minecraft mc = Minecraft.m_91087_();
        final AbstractClientPlayer p = mc.f_91074_;
        if (p == null || mc.m_91104_() || A3Forced.any(p.m_19879_())) return;
        final Armor3DModels.SetPlay wp = Armor3DModels.weaponPlay(p.m_21205_(), Armor3DModels.fullSets(p));
        if (wp == null || wp.weapon() == null || wp.attacks().isEmpty() || wp.weapon().hitFx().isEmpty()) return;
        final double now = (double) p.f_19797_ + partialTick;
        final float swing = p.m_21324_(partialTick);
        boolean combo = false;
        try { if (p instanceof IPlayerAnimatable a) combo = a.dragonminez$isPlayingCombatAnimation(); }
        catch (final RuntimeException | LinkageError ignored) {}
        final boolean attacking = swing > 0f || p.f_20911_ || combo;
        final Tracker tr = TRACK.computeIfAbsent(p.m_20148_(), u -> new Tracker());
        // A different weapon source restarts the combo at no hit.
        if (tr.hitSrc != wp) { tr.hitSrc = wp; tr.hit = -1; }
        // A hit starts on the first attacking frame or when the swing falls back. Example:
        // lastSwing 0.8 and swing 0.1 give 0.1 + 0.3 < 0.8, so it is a new hit; 0.6 after 0.8 is
        // not.
        final boolean newHit = attacking && (!tr.wasAttacking || swing + 0.3f < tr.lastSwing);
        tr.wasAttacking = attacking;
        tr.lastSwing = attacking ? swing : 0f;
        final List<A3Anim.Clip> hits = wp.attacks();
        if (newHit) {
            // `comboWindow` is in seconds and the clock is in ticks, hence × 20. Example: a window
            // of 0.5 s allows 10 ticks; with three attacks, a chained hit after index 2 wraps back
            // to 0.
            final boolean chain = tr.hit >= 0 && now - tr.hitStart <= wp.cfg().comboWindow() * 20.0;
            tr.hit = chain ? (tr.hit + 1) % hits.size() : 0;
            tr.hitStart = now;
            tr.fxFired = 0;
        }
        final A3Anim.Clip c = tr.hit >= 0 && tr.hit < hits.size() ? hits.get(tr.hit) : null;
        // Effects fire only while the hit's clip is still within its length in seconds.
        if (c != null && (now - tr.hitStart) / 20.0 < c.length) weaponHitFx(p, wp.weapon(), tr, now);
    }

    /** ¿La entidad está en medio de un golpe, un swing o un clip forzado? */
    static boolean combatActive(final LivingEntity e, final float partialTick) {
        if (e.f_20911_ || A3Forced.any(e.m_19879_())) return true;
        final Tracker tr = TRACK.get(e.m_20148_());
        if (tr == null || tr.hit < 0 || tr.hitSrc == null) return false;
        final List<A3Anim.Clip> hits = tr.hitSrc.attacks();
        if (tr.hit >= hits.size()) return false;
        return (((double) e.f_19797_ + partialTick) - tr.hitStart) / 20.0 < hits.get(tr.hit).length + 0.1;
    }

    /** El set que toma el cuerpo: el primero de las armaduras que esté completo o no exija set entero. */
    private static Armor3DModels.@Nullable SetPlay chooseSet(final Armor3DModels.Hit[] hits) {
        for (int i = 0; i < 4; i++) { // botas, piernas, pecho, cabeza
            final Armor3DModels.Hit h = hits[i];
            if (h == null) continue;
            final Armor3DModels.SetPlay cand = Armor3DModels.setPlay(h.entry().model());
            if (cand == null) continue;
            // Piezas distintas de este modelo que se llevan puestas; "full" cuenta como set entero.
            final Set<String> worn = new HashSet<>();
            boolean full = false;
            for (int j = 0; j < 4; j++) {
                final Armor3DModels.Hit o = hits[j];
                if (o != null && o.entry().model().equalsIgnoreCase(h.entry().model())) {
                    worn.add(o.entry().key());
                    if ("full".equals(o.entry().piece())) full = true;
                }
            }
            final boolean complete = full || worn.size() >= cand.pieces();
            if (complete || !cand.cfg().fullSet()) return cand;
        }
        return null;
    }

    /** El set que viste el jugador, calculado desde su inventario. */
    @Nullable
    public static Armor3DModels.SetPlay wornSet(final AbstractClientPlayer p) {
        if (Armor3DModels.isEmpty() || p.m_5833_()) return null;
        final Armor3DModels.Hit[] hits = new Armor3DModels.Hit[6];
        final Inventory inv = p.m_150109_();
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            ItemStack visible = inv.f_35975_.get(i);
            boolean cosmetic = false;
            if (CosmeticArmorCompat.isLoaded()) {
                final ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, SLOTS[i]);
                if (cos != null) { visible = cos; cosmetic = true; }
            }
            if (visible.m_41619_()) continue;
            // Con skin, el modelo se busca por la apariencia.
            final ItemStack look = cosmetic ? null : ArmorSkin.lookOf(visible);
            hits[i] = Armor3DModels.lookup(look != null ? look : visible, i);
            any |= hits[i] != null;
        }
        return any ? chooseSet(hits) : null;
    }

    /**
     * Runs once per world render of a player. It finds the set and weapon sources, asks for a
     * forced clip, clears old bends and sets the hide flags, then tracks hits. Next it picks one
     * clip by priority, moves a replaced clip into the fading prev* fields, builds `st.blends` and
     * hands the dominant clip and the limb bends on.
     */
    private static void pickCombat(final State st, final AbstractClientPlayer p,
                                   final float partialTick) {
        final Armor3DModels.SetPlay sp = chooseSet(st.hits);
        Armor3DModels.SetPlay wp = Armor3DModels.weaponPlay(p.m_21205_(), Armor3DModels.fullSets(st.hits));
        // Un arma sin ningún clip no aporta nada al combate.
        if (wp != null && wp.attacks().isEmpty() && wp.idle() == null && wp.walk() == null
                && wp.ki() == null && wp.fly() == null) {
            wp = null;
        }
        final double now = (double) p.f_19797_ + partialTick;
        // The returned array is read as the clip at index 0, its time at index 1 and a tick count
        // at index 2, which is later divided by 20 for the blend's life.
        final Object[] forced = A3Forced.any(p.m_19879_()) ? A3Forced.current(p.m_19879_(), now, wp, sp) : null;
        // Siempre fuera los giros del frame anterior: si toca usarlos se vuelven a poner.
        MotionBend.clear(p.m_19879_());
        st.hideTail = sp != null && sp.cfg().hideTail();
        st.hideHead = headHidden(sp, st.hits);
        // Removing the tracker means a later return of set or weapon starts with no combo and no
        // fading clip.
        if (sp == null && wp == null && forced == null) { TRACK.remove(p.m_20148_()); return; }
        // Returns with hide flags set but `blendCount` still at the 0 of a fresh `State`.
        if (st.firstPerson) return; // en primera persona no hay clips
        if (p == Minecraft.m_91087_().f_91074_) localTracked = true;

        final float swing = p.m_21324_(partialTick); // 0..1 mientras la mano hace el swing
        boolean combo = false;
        // Starts from two vanilla flags and also takes DMZ's flying state, unless asking DMZ
        // fails.
        boolean flying = p.m_150110_().f_35935_ || p.m_21255_();
        try {
            if (p instanceof IPlayerAnimatable a) {
                combo = a.dragonminez$isPlayingCombatAnimation();
                flying |= a.dragonminez$isFlying();
            }
        } catch (final RuntimeException | LinkageError ignored) {}
        final boolean attacking = swing > 0f || p.f_20911_ || combo;
        boolean ki = false;
        try {
            final StatsData stats = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            ki = stats != null && stats.getStatus().isChargingKi();
        } catch (final RuntimeException | LinkageError ignored) {}

        final Tracker tr = TRACK.computeIfAbsent(p.m_20148_(), u -> new Tracker());
        // With an empty main hand and a set that has attacks, the set's attacks act as fist
        // combos.
        final boolean fists = p.m_21205_().m_41619_() && sp != null && !sp.attacks().isEmpty();
        final Armor3DModels.SetPlay hitSrc = wp != null && !wp.attacks().isEmpty() && !fists ? wp : sp;
        final List<A3Anim.Clip> hits = hitSrc == null ? List.of() : hitSrc.attacks();
        // Switching between weapon and set attacks restarts the combo, so an index from the other
        // list is never used.
        if (tr.hitSrc != hitSrc) { tr.hitSrc = hitSrc; tr.hit = -1; }

        // Un golpe nuevo al empezar a atacar o cuando el swing se reinicia.
        final boolean newHit = attacking && (!tr.wasAttacking || swing + 0.3f < tr.lastSwing);
        tr.wasAttacking = attacking;
        tr.lastSwing = attacking ? swing : 0f;
        if (newHit && !hits.isEmpty()) {
            // `hitSrc` is non-null here because `hits` is not empty.
            final boolean chain = tr.hit >= 0 && now - tr.hitStart <= hitSrc.cfg().comboWindow() * 20.0;
            tr.hit = chain ? (tr.hit + 1) % hits.size() : 0;
            tr.hitStart = now;
            tr.fxFired = 0; // cada golpe trae sus efectos
        }

        // The clip that is playing comes from the tracked index, and it counts as playing while
        // the elapsed seconds are below its length.
        A3Anim.Clip hitClip = tr.hit >= 0 && tr.hit < hits.size() ? hits.get(tr.hit) : null;
        boolean hitPlaying = hitClip != null && (now - tr.hitStart) / 20.0 < hitClip.length;
        boolean hitCut = false;
        // Un golpe largo se corta si el jugador se mueve después de pasada parte del clip.
        if (hitPlaying && hitSrc != null && hitClip.length > 1f) {
            final double hdx = p.m_20185_() - p.f_19854_, hdz = p.m_20189_() - p.f_19856_;
            final double since = (now - tr.hitStart) / 20.0;
            if (hdx * hdx + hdz * hdz > 0.0064 && since > Math.max(0.45, hitClip.length * 0.4)) {
                hitPlaying = false;
                hitCut = true;
            }
        }
        // Forced clips suppress weapon hit effects even when a hit is tracked.
        if (hitPlaying && hitSrc != null && hitSrc.weapon() != null && forced == null) {
            weaponHitFx(p, hitSrc.weapon(), tr, now);
        }

        A3Anim.Clip chargeClip = null;
        if (ChargeClient.charging(p.m_19879_())) {
            final String hold = HeavyClient.chargeHold(p, Armor3DModels.fullSets(st.hits));
            if (hold != null) chargeClip = Armor3DModels.findClip(hold, wp, sp);
        }

        // Prioridad: forzado, ceder a DMZ, golpe, carga, ataque sin clip, DMZ ocupado, ki, vuelo, suelo.
        String kind;
        A3Anim.Clip clip;
        A3Registry.SetAnim cfg = FORCED_CFG;
        float speedWeight = 1f;
        A3Anim.Clip extra = null;   // segundo clip (fly-move) que se mezcla encima
        float extraWeight = 0f;
        if (forced != null) {
            kind = "forced";
            clip = (A3Anim.Clip) forced[0];
            tr.forcedT = (double) forced[1];
        } else if (yieldToDmz(p)) {
            // An empty kind with no clip lets the current clip fade out while DMZ's animation
            // shows.
            kind = ""; clip = null;
        } else if (hitPlaying) {
            kind = "attack"; clip = hitClip; cfg = hitSrc.cfg();
        } else if (chargeClip != null) {
            kind = "charge"; clip = chargeClip;
            if (wp != null) cfg = wp.cfg();
        } else if (attacking && !hitCut) {
            kind = ""; clip = null;
        } else if (dmzBusy(p)) {
            kind = ""; clip = null;
        } else if (ki) {
            final Armor3DModels.SetPlay src = pickSrc(wp, sp, s -> s.ki());
            kind = "ki"; clip = src == null ? null : src.ki();
            if (src != null) cfg = src.cfg();
        } else if (flying) {
            kind = "fly";
            final Armor3DModels.SetPlay src = pickSrc(wp, sp, s -> s.fly() != null ? s.fly() : s.flyMove());
            // Velocidad de vuelo normalizada a 0..1: pesa el clip de vuelo en movimiento.
            double dx = p.m_20185_() - p.f_19854_;
            double dy = p.m_20186_() - p.f_19855_;
            double dz = p.m_20189_() - p.f_19856_;
            // Vertical motion counts half, since dy² is scaled by 0.25. Example: dx 0.3, dz 0.4,
            // dy 0 give v = 0.5, and move = (0.5 − 0.12) / 0.45 ≈ 0.84.
            final double v = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
            final float move = (float) Math.min(1.0, Math.max(0.0, (v - 0.12) / 0.45));
            clip = null;
            if (src != null) {
                cfg = src.cfg();
                // When a hover clip exists it plays at full weight and fly-move is layered on top
                // with weight `move`; otherwise fly-move alone plays, weighted by `move`.
                if (src.fly() != null) {
                    clip = src.fly();
                    if (src.flyMove() != null && move > 0f) { extra = src.flyMove(); extraWeight = move; }
                } else {
                    clip = move > 0f ? src.flyMove() : null;
                    speedWeight = move;
                }
            }
        } else if (p.m_20096_() && !p.m_6069_() && !p.m_20159_() && !p.m_6144_()) {
            final float ws = p.f_267362_.m_267711_(partialTick); // velocidad de caminata del juego
            // Example: a walk speed of 0.19 gives (0.19 − 0.04) / 0.3 = 0.5, so walk plays at half
            // weight; idle would need walkW below 0.5 and weigh 1 − walkW.
            final float walkW = Math.min(1f, Math.max(0f, (ws - 0.04f) / 0.3f));
            final Armor3DModels.SetPlay walkSrc = pickSrc(wp, sp, s -> s.walk());
            final Armor3DModels.SetPlay runSrc = p.m_20142_() ? pickSrc(wp, sp, s -> s.run()) : null;
            // Idle clips come only from a weapon that is not attacks-only.
            final Armor3DModels.SetPlay idleSrc = wp != null && !wp.weapon().attacksOnly() && wp.idle() != null ? wp : null;
            if (runSrc != null && walkW > 0f) { kind = "run"; clip = runSrc.run(); cfg = runSrc.cfg(); speedWeight = walkW; }
            else if (walkSrc != null && walkW > 0f) { kind = "walk"; clip = walkSrc.walk(); cfg = walkSrc.cfg(); speedWeight = walkW; }
            else if (idleSrc != null && walkW < 0.5f) { kind = "idle"; clip = idleSrc.idle(); cfg = idleSrc.cfg(); speedWeight = 1f - walkW; }
            else { kind = ""; clip = null; }
        } else {
            kind = ""; clip = null;
        }
        // Keeps "no clip" as one kind, so the change check below sees it as equal across frames.
        if (clip == null) kind = "";

        // Cambio de clip: el anterior pasa a salir congelado (golpes y forzados) o corriendo, y se apaga.
        if (!kind.equals(tr.kind) || clip != tr.clip
                || (newHit && "attack".equals(kind))) {
            if (tr.clip != null) {
                tr.prevClip = tr.clip;
                tr.prevKind = tr.kind;
                tr.prevSince = tr.since;
                tr.prevEnd = now;
                tr.prevCfg = tr.cfg;
                // An attack freezes at its elapsed time, capped at its length; a forced clip
                // freezes at its last forced time; other clips keep running while they fade.
                tr.prevFreeze = "attack".equals(tr.kind)
                        ? Math.min(tr.clip.length, Math.max(0.0, (now - tr.since) / 20.0))
                        : "forced".equals(tr.kind) ? tr.forcedT : -1.0;
                // Taking the weight the outgoing clip had reached avoids a jump when a clip is
                // replaced before its fade-in finished.
                tr.prevWeight = fade(now - tr.since, "attack".equals(tr.kind) || "forced".equals(tr.kind) ? FADE_ATTACK : FADE_LOOP);
            }
            tr.kind = kind;
            tr.clip = clip;
            tr.cfg = cfg;
            // An attack's fade and time count from the hit's start; other kinds count from this
            // frame.
            tr.since = "attack".equals(kind) ? tr.hitStart : now;
        }

        // Mezcla: el clip que sale (apagándose) y el que entra.
        st.blendCount = 0;
        st.set = sp != null ? sp : wp;
        if (tr.prevClip != null) {
            // Example: prevWeight 1 and 2 ticks after the switch with `FADE_OUT` 4 give 1 × (1 −
            // 0.5) = 0.5.
            final float w = tr.prevWeight * (1f - fade(now - tr.prevEnd, FADE_OUT));
            // A loop clip that returns is not blended with itself; a restarted attack keeps its
            // old frozen frame fading under the new one.
            if (w <= 0.001f || tr.prevClip == clip && !"attack".equals(kind)) {
                tr.prevClip = null; // terminó de salir, o es el mismo clip que entra
            } else {
                final double[] tl = timeOf(tr.prevKind, tr.prevClip, tr.prevFreeze, tr.prevCfg, p, partialTick, now);
                st.blends[st.blendCount++] = new Blend(tr.prevClip, tl[0], tl[1], w, tr.prevCfg);
            }
        }
        if (clip != null) {
            // Attack time is capped at the clip's length, while life keeps growing, so channels
            // that read life do not stop.
            final double[] tl = "attack".equals(kind)
                    ? new double[]{Math.min(clip.length, Math.max(0.0, (now - tr.hitStart) / 20.0)), (now - tr.hitStart) / 20.0}
                    : "forced".equals(kind)
                    ? new double[]{tr.forcedT, (double) forced[2] / 20.0}
                    : timeOf(kind, clip, -1.0, cfg, p, partialTick, now);
            // The incoming weight is the fade-in times the speed factor; below 0.001 the clip is
            // left out of the blend.
            final float w = fade(now - tr.since, "attack".equals(kind) || "forced".equals(kind) ? FADE_ATTACK : FADE_LOOP) * speedWeight;
            if (w > 0.001f) st.blends[st.blendCount++] = new Blend(clip, tl[0], tl[1], w, cfg);
            if (extra != null && extraWeight > 0.001f) {
                final double[] te = timeOf("fly", extra, -1.0, cfg, p, partialTick, now);
                // Fly-move gets the incoming weight times its own `move` weight and shares the cfg
                // of its source.
                st.blends[st.blendCount++] = new Blend(extra, te[0], te[1], w * extraWeight, cfg);
            }
        }

        // A blend needs a set or a forced clip to show; weapon-only plays count because `st.set`
        // falls back to the weapon.
        if (st.blendCount != 0 && (st.set != null || forced != null)) {
            // El clip dominante: el último, salvo que otro pese claramente más.
            Blend main = st.blends[st.blendCount - 1];
            // Example: weights 0.9 (outgoing) and 0.5 (last) pick the outgoing clip, since 0.9 >
            // 0.75; weights 0.3 and 0.9 keep the last.
            for (int i = 0; i < st.blendCount; i++) if (st.blends[i].weight() > main.weight() + 0.25f) main = st.blends[i];
            st.combat = main.clip();
            st.combatT = main.t(); st.combatLife = main.life();
            try {
                bends(st, p, kind, extra != null ? extraWeight : 0f);
            } catch (final RuntimeException | LinkageError e) { MotionBend.clear(p.m_19879_()); }
            return;
        }
        st.blendCount = 0; st.set = null; // sin mezcla no hay combate: se dibuja el modelo base
    }

    /** Animaciones de DMZ (golpes recibidos, agarres, choques) ante las que la armadura cede. */
    private static final String[] DMZ_YIELD =
            {"hurt", "stun", "skp.", "rush", "grab", "clash", "parried", "knock", "launch", "juggle"};

    /** ¿El jugador recibe un golpe, está aturdido o juega una animación de DMZ que manda? */
    private static boolean yieldToDmz(final AbstractClientPlayer p) {
        // Primeros ticks tras recibir daño.
        if (p.f_20916_ > 0 && p.f_20917_ > 0 && p.f_20917_ - p.f_20916_ < 6) return true;
        try {
            final StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data != null && data.getStatus().isStunned()) return true;
        } catch (final RuntimeException | LinkageError ignored) {}
        // Scans every controller, not only the main one, and skips those that are stopped or have
        // no current animation.
        try {
            if (!(p instanceof GeoAnimatable ga)) return false;
            final AnimatableManager<GeoAnimatable> manager = ga.getAnimatableInstanceCache().getManagerForId(p.m_19879_());
            if (manager == null) return false;
            for (AnimationController<GeoAnimatable> c : manager.getAnimationControllers().values()) {
                if (c == null || c.getCurrentAnimation() == null
                        || c.getAnimationState() == AnimationController.State.STOPPED) continue;
                final String n = c.getCurrentAnimation().animation().name();
                if (n == null) continue;
                final String low = n.toLowerCase(Locale.ROOT);
                for (String k : DMZ_YIELD) if (low.contains(k)) return true;
            }
        } catch (final RuntimeException | LinkageError ignored) {}
        return false;
    }

    /**
     * Channel names read for elbows (arms) and knees (legs); only the X angle of each is used.
     */
    private static final String[][] LIMBS = {
            {"right_arm", "left_arm"}, // codos
            {"right_leg", "left_leg"} // rodillas
    };

    /** Postura de MotionBend de la entidad que se está dibujando (solo durante el dibujo). */
    private static MotionBend.@Nullable Pose BEND;

    /** Mezcla los giros de articulaciones, codos, rodillas y manos de los clips y los pasa a MotionBend. */
    private static void bends(final State st, final AbstractClientPlayer p,
                              final String kind, final float flyFast) {
        final ClientConfig cc = GalaxyConfig.client();
        if (!cc.bendLimbs || st.blendCount == 0) {
            MotionBend.clear(p.m_19879_());
            return;
        }
        // Joints 0 to 4 use `MotionBend.KEYS[0..4]`; the hand item turns use `KEYS[5]` and
        // `KEYS[6]`.
        final int joints = 5;
        final float[][] rot = new float[joints][];
        // NaN marks a limb with no channel in any clip, so it stays apart from a true zero angle.
        final float[] arm = {Float.NaN, Float.NaN}, leg = {Float.NaN, Float.NaN}; // codos / rodillas (rad)
        final float[] armW = new float[2], legW = new float[2];
        final Quaternionf[] itemQ = new Quaternionf[2];
        final float[][] item = new float[2][];
        final float[] itemW = new float[2]; // peso acumulado del giro de cada mano
        for (int i = 0; i < st.blendCount; i++) {
            final Blend b = st.blends[i];
            final float w = b.weight();
            final float sx = b.cfg().invertX() ? -1f : 1f, sy = b.cfg().invertY() ? -1f : 1f;
            // Giro de los ítems de cada mano: cuaterniones mezclados por peso.
            for (int side = 0; side < 2; side++) {
                final float[] deg = A3Anim.limbRotation(b.clip(), MotionBend.KEYS[5 + side], b.t(), b.life());
                if (deg == null || w <= 0f) continue;
                final Quaternionf q = new Quaternionf().setFromNormalized(
                        MotionBend.euler((float) Math.toRadians(deg[0]) * sx,
                                (float) Math.toRadians(deg[1]) * sy, (float) Math.toRadians(deg[2])));
                if (itemQ[side] == null) itemQ[side] = new Quaternionf(q);
                else itemQ[side].slerp(q, w / (itemW[side] + w));
                itemW[side] += w;
            }
            // Articulaciones: suma ponderada de ángulos.
            for (int j = 0; j < joints; j++) {
                final float[] deg = A3Anim.limbRotation(b.clip(), MotionBend.KEYS[j], b.t(), b.life());
                if (deg == null) continue;
                if (rot[j] == null) rot[j] = new float[3];
                rot[j][0] += (float) Math.toRadians(deg[0]) * sx * w;
                rot[j][1] += (float) Math.toRadians(deg[1]) * sy * w;
                rot[j][2] += (float) Math.toRadians(deg[2]) * w;
            }
            // Codos y rodillas: eje X de brazos y piernas.
            for (int side = 0; side < 2; side++) {
                final float[] a = A3Anim.limbRotation(b.clip(), LIMBS[0][side], b.t(), b.life());
                if (a != null) { arm[side] = (Float.isNaN(arm[side]) ? 0f : arm[side]) + (float) Math.toRadians(a[0]) * sx * w; armW[side] += w; }
                final float[] l = A3Anim.limbRotation(b.clip(), LIMBS[1][side], b.t(), b.life());
                if (l != null) { leg[side] = (Float.isNaN(leg[side]) ? 0f : leg[side]) + (float) Math.toRadians(l[0]) * sx * w; legW[side] += w; }
            }
        }
        for (int side = 0; side < 2; side++) {
            if (armW[side] > 0f) arm[side] /= armW[side];
            if (legW[side] > 0f) leg[side] /= legW[side];
            if (itemQ[side] != null) {
                item[side] = MotionBend.toEuler(new Matrix3f().set(itemQ[side]));
            }
        }
        // With `bendAuto`, MotionFlex receives the kind and the fly-move weight along with the
        // arrays, before the result goes to MotionBend.
        if (cc.bendAuto) MotionFlex.fill(rot, kind, p, arm, leg, flyFast);
        MotionBend.set(p.m_19879_(), rot, item, itemW);
    }

    /** El arma (si no es solo de ataques) o el set, el primero que tenga el clip pedido. */
    private static Armor3DModels.@Nullable SetPlay pickSrc(
            final Armor3DModels.@Nullable SetPlay wp,
            final Armor3DModels.@Nullable SetPlay sp,
            final Function<Armor3DModels.SetPlay, A3Anim.Clip> get) {
        if (wp != null && wp.weapon() != null && !wp.weapon().attacksOnly() && get.apply(wp) != null) return wp;
        if (sp != null && get.apply(sp) != null) return sp;
        return null;
    }

    /** Dispara una vez por golpe los efectos (sonido, corte, empuje) cuyo instante ya pasó. */
    private static void weaponHitFx(final AbstractClientPlayer p,
                                    final A3Registry.WeaponAnim wa, final Tracker tr, final double now) {
        if (wa.hitFx().isEmpty()) return;
        final double t = (now - tr.hitStart) / 20.0;
        for (int i = 0; i < wa.hitFx().size() && i < 31; i++) {
            final A3Registry.HitFx fx = wa.hitFx().get(i);
            if ((tr.fxFired & (1 << i)) != 0) continue;
            if (fx.hit() > 0 && fx.hit() != tr.hit + 1) continue;
            if (t < fx.at()) continue;
            // The bit is set before the effect runs, so an effect that throws is not retried on
            // every later frame.
            tr.fxFired |= 1 << i;
            try {
                StyleClient.weaponFx(p, fx.sound(), fx.volume(), fx.pitch(),
                        fx.shake(), fx.fx(), fx.color(), fx.power());
                final A3Registry.Slash sl = fx.slash();
                if (sl != null) {
                    final float pt = Minecraft.m_91087_().m_91296_();
                    // Feet position is interpolated with the client's partial tick between the
                    // f_19790_/f_19791_/f_19792_ fields and the current position.
                    final Vec3 feet = new Vec3(
                            p.f_19790_ + (p.m_20185_() - p.f_19790_) * pt,
                            p.f_19791_ + (p.m_20186_() - p.f_19791_) * pt,
                            p.f_19792_ + (p.m_20189_() - p.f_19792_) * pt);
                    SlashFx.playFollow(p.m_19879_(), sl.kind(),
                            feet, p.m_146908_(), sl.yaw(), sl.pitch(), sl.roll(),
                            sl.radius(), sl.sweep(), sl.reverse(),
                            sl.big(), sl.color(), sl.forward(), sl.up(), sl.count(),
                            sl.every(), sl.spread(), sl.speed(), sl.range(),
                            (long) p.m_19879_() * 131L + i * 7L + tr.hit * 1013L);
                }
                // Empuje hacia adelante y salto, solo para el jugador local.
                if ((fx.lunge() > 0f || fx.hop() > 0f) && p == Minecraft.m_91087_().f_91074_
                        && !p.m_20159_() && !p.m_5833_()) {
                    final Vec3 look = p.m_20154_();
                    // The look vector is flattened to the horizontal plane and normalized; when
                    // looking straight up or down its length is near zero and no push is given.
                    final double fl = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
                    final double dx = fl < 1.0E-4 ? 0 : look.f_82479_ / fl;
                    final double dz = fl < 1.0E-4 ? 0 : look.f_82481_ / fl;
                    final Vec3 v = p.m_20184_();
                    final double along = v.f_82479_ * dx + v.f_82481_ * dz;
                    // Se empuja hasta llegar al lunge, no encima; en el aire, la mitad.
                    final double add = Math.max(0, fx.lunge() * (p.m_20096_() ? 1 : 0.5) - along);
                    p.m_20334_(v.f_82479_ + dx * add,
                            fx.hop() > 0f ? Math.max(v.f_82480_, fx.hop()) : v.f_82480_,
                            v.f_82481_ + dz * add);
                }
            } catch (final RuntimeException | LinkageError e) {
                final long ms = System.currentTimeMillis();
                if (ms - lastCombatError > 10_000L) {
                    lastCombatError = ms;
                    EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] efecto de golpe del arma {}: {}", wa.model(), e.toString());
                }
            }
        }
    }

    /** Peso del fundido: 0 al arrancar, 1 a la duración del fade. */
    private static float fade(final double elapsed, final float ticks) {
        if (ticks <= 0f) return 1f;
        final float x = (float) Math.min(1.0, Math.max(0.0, elapsed / ticks));
        return x * x * (3f - 2f * x); // smoothstep
    }

    /** Tiempo dentro del clip y tiempo total: congelado, por reloj o, al andar, por distancia caminada. */
    private static double[] timeOf(final String kind, final A3Anim.Clip clip, final double freeze,
                                   final A3Registry.SetAnim cfg, final AbstractClientPlayer p,
                                   final float partialTick, final double now) {
        if (freeze >= 0) return new double[]{freeze, freeze};
        if (clip.length <= 0f) return new double[]{0d, now / 20d};
        if ("walk".equals(kind) || "run".equals(kind)) {
            final double cycles = p.f_267362_.m_267590_(partialTick) / WALK_CYCLE * cfg.walkSpeed();
            final double f = cycles - Math.floor(cycles);
            return new double[]{f * clip.length, cycles * clip.length};
        }
        final double seconds = now / 20d * cfg.speed();
        return new double[]{seconds % clip.length, seconds};
    }

    /** ¿DMZ está jugando una animación propia (ki, bloqueo, transformación…) que manda sobre el combate? */
    private static boolean dmzBusy(final AbstractClientPlayer p) {
        try {
            if (!(p instanceof GeoAnimatable ga)) return false;
            if (p instanceof IPlayerAnimatable a && a.dragonminez$isShootingKi()) return true;
            final AnimatableManager<GeoAnimatable> manager = ga.getAnimatableInstanceCache().getManagerForId(p.m_19879_());
            if (manager == null) return false;
            final Map<String, AnimationController<GeoAnimatable>> ctrls = manager.getAnimationControllers();
            for (String n : DMZ_BUSY) {
                final AnimationController<GeoAnimatable> c = ctrls.get(n);
                if (c != null && c.getCurrentAnimation() != null
                        && c.getAnimationState() != AnimationController.State.STOPPED) return true;
            }
            final AnimationController<GeoAnimatable> main = ctrls.get("controller");
            if (main != null && main.getCurrentAnimation() != null) {
                final String name = main.getCurrentAnimation().animation().name();
                if (name == null) return false;
                final String low = name.toLowerCase(Locale.ROOT);
                for (String b : DMZ_BUSY_MAIN) if (low.contains(b)) return true;
                return false;
            }
        } catch (final RuntimeException | LinkageError ignored) {}
        return false;
    }

    /** Aplica la mezcla de combate a los hijos de combate del hueso dado. */
    private static void applyCombat(final State st, final GeoBone parent) {
        final Armor3DModels.SetPlay sp = st.set;
        try {
            for (GeoBone child : parent.getChildBones()) {
                final String name = child.getName();
                if (!COMBAT_BONES.contains(name)) continue;
                for (int i = 0; i < st.blendCount; i++) applyBlend(sp, st.blends[i], child, name);
            }
        } catch (final RuntimeException e) {
            final long now = System.currentTimeMillis();
            if (now - lastCombatError > 10_000L) {
                lastCombatError = now;
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] animacion de combate del set {}: {}",
                        sp == null ? "(ultimate)" : sp.cfg().model(), e.toString());
            }
            st.blendCount = 0;
            st.combat = null;
        }
    }

    /** Un clip sobre un hueso: con replace mezcla hacia la pose del clip; si no, suma encima. */
    private static void applyBlend(final Armor3DModels.@Nullable SetPlay sp, final Blend b, final GeoBone bone, final String name) {
        final float[] deg = A3Anim.limbRotation(b.clip(), name, b.t(), b.life());
        final float[] pos = A3Anim.limbChannel(b.clip(), name, 1, b.t(), b.life());
        final float[] scl = A3Anim.limbChannel(b.clip(), name, 2, b.t(), b.life());
        if (deg == null && pos == null && scl == null) return;
        final float w = b.weight();
        final float rx = deg == null ? 0f : (float) Math.toRadians(deg[0]) * (b.cfg().invertX() ? -1f : 1f);
        final float ry = deg == null ? 0f : (float) Math.toRadians(deg[1]) * (b.cfg().invertY() ? -1f : 1f);
        final float rz = deg == null ? 0f : (float) Math.toRadians(deg[2]);
        // The clip's X position is negated before use; Y and Z are used as they are.
        final float px = pos == null ? 0f : -pos[0];
        final float py = pos == null ? 0f : pos[1];
        final float pz = pos == null ? 0f : pos[2];
        if (b.cfg().replace()) {
            final BoneSnapshot init = bone.getInitialSnapshot();
            if (deg != null) {
                final Quaternionf from = new Quaternionf()
                        .setFromNormalized(MotionBend.euler(bone.getRotX(), bone.getRotY(), bone.getRotZ()));
                final Quaternionf to = new Quaternionf()
                        .setFromNormalized(MotionBend.euler(init.getRotX() + rx, init.getRotY() + ry, init.getRotZ() + rz));
                final float[] e = MotionBend.toEuler(new Matrix3f().set(from.slerp(to, Math.min(1f, w))));
                bone.setRotX(e[0]);
                bone.setRotY(e[1]);
                bone.setRotZ(e[2]);
            }
            bone.setPosX(mix(bone.getPosX(), init.getOffsetX() + px, w));
            bone.setPosY(mix(bone.getPosY(), init.getOffsetY() + py, w));
            bone.setPosZ(mix(bone.getPosZ(), init.getOffsetZ() + pz, w));
            bone.setScaleX(mix(bone.getScaleX(), init.getScaleX() * (scl == null ? 1f : scl[0]), w));
            bone.setScaleY(mix(bone.getScaleY(), init.getScaleY() * (scl == null ? 1f : scl[1]), w));
            bone.setScaleZ(mix(bone.getScaleZ(), init.getScaleZ() * (scl == null ? 1f : scl[2]), w));
        } else {
            bone.setRotX(bone.getRotX() + rx * w);
            bone.setRotY(bone.getRotY() + ry * w);
            bone.setRotZ(bone.getRotZ() + rz * w);
            bone.setPosX(bone.getPosX() + px * w);
            bone.setPosY(bone.getPosY() + py * w);
            bone.setPosZ(bone.getPosZ() + pz * w);
            if (scl != null) {
                bone.setScaleX(bone.getScaleX() * mix(1f, scl[0], w));
                bone.setScaleY(bone.getScaleY() * mix(1f, scl[1], w));
                bone.setScaleZ(bone.getScaleZ() * mix(1f, scl[2], w));
            }
        }
    }

    /**
     * Linear blend: mix(2, 6, 0.25) = 3.
     */
    private static float mix(final float a, final float b, final float w) {
        return a + (b - a) * w;
    }

    /** Oculta los hijos "tail*" del hueso y guarda su estado para restaurarlo. */
    private static void hideTail(final State st, final GeoBone parent) {
        for (GeoBone child : parent.getChildBones()) {
            final String n = child.getName();
            if (n != null && n.regionMatches(true, 0, "tail", 0, 4) && !child.isHidden()) {
                if (st.hiddenTail == null) st.hiddenTail = new ArrayList<>(4);
                st.hiddenTail.add(new Object[]{child, child.isHidingChildren(),
                        new float[]{child.getScaleX(), child.getScaleY(), child.getScaleZ()}});
                child.setHidden(true);
                child.setScaleX(0.0001f);
                child.setScaleY(0.0001f);
                child.setScaleZ(0.0001f);
            }
        }
    }

    /** ¿El set o alguna pieza puesta pide ocultar la cabeza del modelo base? */
    private static boolean headHidden(final Armor3DModels.@Nullable SetPlay sp, final Armor3DModels.Hit[] hits) {
        final A3Registry.Parsed reg = Armor3DModels.parsed();
        if (reg.hideHeadSets.isEmpty() && reg.hideHeadModels.isEmpty()) return false;
        if (sp != null && reg.hideHeadSets.contains(sp.cfg().model())) return true;
        if (reg.hideHeadModels.isEmpty()) return false;
        for (Armor3DModels.Hit h : hits) {
            final String m = h != null && h.entry() != null ? h.entry().model() : null;
            if (m != null && reg.hideHeadModels.contains(m.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** Vacía los cubos del hijo "head" y los guarda para restaurarlos. */
    private static void hideHead(final State st, final GeoBone parent) {
        for (GeoBone child : parent.getChildBones()) {
            if (!"head".equalsIgnoreCase(child.getName())) continue;
            final List<GeoCube> cubes = child.getCubes();
            if (cubes != null && !cubes.isEmpty()) {
                if (st.hiddenHead == null) st.hiddenHead = new ArrayList<>(1);
                st.hiddenHead.add(new Object[]{child, new ArrayList<>(cubes)});
                cubes.clear();
            }
        }
    }

    /**
     * Walks entries in reverse and refills only lists that are still empty, so cubes that are
     * already back are not added twice.
     */
    private static void restoreHead(final State st) {
        if (st.hiddenHead == null) return;
        for (int i = st.hiddenHead.size() - 1; i >= 0; i--) {
            final Object[] o = st.hiddenHead.get(i);
            final List<GeoCube> cubes = ((GeoBone) o[0]).getCubes();
            if (cubes != null && cubes.isEmpty()) cubes.addAll((List<GeoCube>) o[1]);
        }
        st.hiddenHead = null;
    }

    /** Devuelve la cola y la cabeza ocultas a su estado original. */
    private static void restoreTail(final State st) {
        restoreHead(st);
        if (st.hiddenTail == null) return;
        for (int i = st.hiddenTail.size() - 1; i >= 0; i--) {
            final Object[] o = st.hiddenTail.get(i);
            final GeoBone b = (GeoBone) o[0];
            b.setHidden(false);
            b.setChildrenHidden((Boolean) o[1]);
            if (o.length > 2 && o[2] instanceof float[] sc) {
                b.setScaleX(sc[0]);
                b.setScaleY(sc[1]);
                b.setScaleZ(sc[2]);
            }
        }
        st.hiddenTail = null;
    }

    /**
     * Counts any non-null skirt array, even an empty one, which only makes `legAngles` run.
     */
    private static boolean hasSkirt(final Armor3DModels.Hit h, final int target) {
        for (int p : h.pieces()) {
            if (h.model().baked().skirt[p][target] != null) return true;
        }
        return false;
    }

    /** Ángulo X de cada pierna relativo a la cadena de huesos desde el hueso de armadura. */
    private static float[] legAngles(final GeoBone armorBone) {
        GeoBone[] legs = LEGS.get(armorBone);
        if (legs == null) {
            GeoBone top = armorBone;
            while (top.getParent() != null) top = top.getParent();
            final GeoBone r = findBone(top, "right_leg", "rightLeg", "RightLeg", "leg_right");
            final GeoBone l = findBone(top, "left_leg", "leftLeg", "LeftLeg", "leg_left");
            legs = r != null && l != null ? new GeoBone[]{r, l} : NO_LEGS;
            LEGS.put(armorBone, legs);
        }
        if (legs.length < 2) return new float[]{0f, 0f};
        final float[] out = new float[2];
        for (int i = 0; i < 2; i++) {
            final GeoBone leg = legs[i];
            float chain = 0f;
            int guard = 0;
            for (GeoBone b = armorBone; b != null && b != leg.getParent() && guard++ < 16; b = b.getParent()) {
                chain += b.getRotX();
            }
            out[i] = leg.getRotX() - chain;
        }
        return out;
    }

    /** Busca un hueso por nombre exacto en el subárbol dado (en profundidad, raíz primero). */
    @Nullable private static GeoBone findBone(final GeoBone from, final String... names) {
        for (String n : names) if (n.equals(from.getName())) return from;
        for (GeoBone c : from.getChildBones()) {
            final GeoBone f = findBone(c, names);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Maps armor bone names in camelCase or snake_case to targets 0 to 8; the length and
     * first-letter checks skip most bones before the switch.
     */
    static int targetOf(final String name) {
        if (name == null || name.length() < 8 || name.charAt(0) != 'a') return -1;
        return switch (name) {
            case "armorHead", "armor_head" -> 0;
            case "armorBody", "armor_body" -> 1;
            case "armorRightArm", "armor_right_arm" -> 2;
            case "armorLeftArm", "armor_left_arm" -> 3;
            case "armorLeggingsBody", "armor_leggings_body" -> 4;
            case "armorRightLeg", "armor_right_leg" -> 5;
            case "armorLeftLeg", "armor_left_leg" -> 6;
            case "armorRightBoot", "armor_right_boot" -> 7;
            case "armorLeftBoot", "armor_left_boot" -> 8;
            default -> -1;
        };
    }

    /**
     * Maps a target to the `SLOTS` index whose armor covers it; the body and both arms all belong
     * to the chest.
     */
    static int slotOf(final int target) {
        return switch (target) {
            case 0 -> 3; // helmet
            case 1, 2, 3 -> 2; // chest (body + both arms)
            case 4, 5, 6 -> 1; // legs
            case 7, 8 -> 0; // boots
            default -> -1;
        };
    }

    /**
     * Matches by identity against the rendered entity, newest `State` first.
     */
    @Nullable private static State find(final Object animatable) {
        for (State s : ACTIVE) if (s.player == animatable) return s;
        return null;
    }

    /** Regla de pelo del casco 3D que se está dibujando; null = usar lo normal. */
    @Nullable
    public static Boolean hairRule(final Object animatable) {
        if (ACTIVE.isEmpty()) return null;
        final State st = find(animatable);
        return st != null && st.hits[3] != null ? st.hits[3].entry().keepHair() : null;
    }

    /**
     * Push and pop pair up in the finally block, so a drawing error never leaves the pose stack
     * unbalanced.
     */
    private static void drawHit(final PoseStack ps, final GeoBone bone, final int target, final Armor3DModels.Hit h,
                                final boolean foil, final boolean firstPerson, final float @Nullable [] legs,
                                final float @Nullable [][] pose, final MultiBufferSource buffers, final int light) {
        final A3Registry.Entry e = h.entry();
        ps.m_85836_();
        try {
            ps.m_85841_(0.0625f, 0.0625f, 0.0625f); // píxeles a bloques
            // Fit runs before the entry's own transform, so entry offsets are given in the
            // standard box space.
            if (e.fit()) {
                final float[] f = fitFor(bone, target);
                if (f.length == 6) {
                    ps.m_252880_(f[0], f[1], f[2]);
                    ps.m_85841_(f[3], f[4], f[5]);
                }
            }
            applyEntry(ps, e, target);
            emitTarget(ps, h, target, foil, firstPerson, legs, pose, buffers, light);
        } finally {
            ps.m_85849_();
        }
    }

    /** Desplazamiento, rotación (Z, Y, X) y escala de la entrada alrededor de su pivote. */
    static void applyEntry(final PoseStack ps, final A3Registry.Entry e, final int target) {
        if (!e.hasTransform()) return;
        final float[] o = e.offset();
        final float[] r = e.rotation();
        final float[] s = e.scale();
        final float[] pv = e.pivot() != null ? e.pivot() : A3Baker.JOINT[target];
        ps.m_252880_(o[0], o[1], o[2]);
        ps.m_252880_(pv[0], pv[1], pv[2]);
        if (r[2] != 0f) ps.m_252781_(Axis.f_252403_.m_252977_(r[2]));
        if (r[1] != 0f) ps.m_252781_(Axis.f_252436_.m_252977_(r[1]));
        if (r[0] != 0f) ps.m_252781_(Axis.f_252529_.m_252977_(r[0]));
        if (s[0] != 1f || s[1] != 1f || s[2] != 1f) ps.m_85841_(s[0], s[1], s[2]);
        ps.m_252880_(-pv[0], -pv[1], -pv[2]);
    }

    /**
     * First person switches to the first-person rigid and animated arrays but keeps the normal
     * skirt arrays. MotionBend bends only rigid quads and only in third person. The glint pass
     * repeats the geometry with no hit, so no quad gets full brightness there.
     */
    static void emitTarget(final PoseStack ps, final Armor3DModels.Hit h, final int target, final boolean foil,
                           final boolean firstPerson, final float @Nullable [] legs, final float @Nullable [][] pose,
                           final MultiBufferSource buffers, final int light) {
        final A3Baker.Baked b = h.model().baked();
        final float[][][] rigid = firstPerson ? b.fpQuads : b.quads;
        final float[][][] anim = firstPerson ? b.fpAnim : b.anim;
        final int[][][] animNode = firstPerson ? b.fpAnimNode : b.animNode;
        final VertexConsumer vc = buffers.m_6299_(h.model().renderType());
        MotionBend.Joint bj = null;
        Vector3f bc = null;
        if (BEND != null && !firstPerson) {
            final int jt = bendJoint(target);
            bj = jt < 0 ? null : BEND.joint(jt);
            if (bj != null) bc = bendCenter(target);
        }
        for (int p : h.pieces()) {
            float[] q = rigid[p][target];
            if (q != null && bj != null) q = bentQuads(q, bc, bj);
            if (q != null) emit(ps, vc, q, light, h);
            final float[] k = b.skirt[p][target];
            if (k != null) emitSkirt(ps, vc, k, b.skirtMeta[p][target], legs, light, h);
            final float[] a = anim[p][target];
            if (a != null) emitAnimated(ps, vc, a, animNode[p][target], pose, light, h);
        }
        if (foil) {
            // Segunda pasada con el brillo de encantamiento.
            final VertexConsumer glint = buffers.m_6299_(RenderType.m_110484_());
            for (int p : h.pieces()) {
                float[] q = rigid[p][target];
                // Bent quads are built again for the glint pass, since the first pass does not
                // keep them.
                if (q != null && bj != null) q = bentQuads(q, bc, bj);
                if (q != null) emit(ps, glint, q, light, null);
                final float[] k = b.skirt[p][target];
                if (k != null) emitSkirt(ps, glint, k, b.skirtMeta[p][target], legs, light, null);
                final float[] a = anim[p][target];
                if (a != null) emitAnimated(ps, glint, a, animNode[p][target], pose, light, null);
            }
        }
    }

    /** Articulación de MotionBend que dobla cada hueso de armadura (-1 = ninguna). */
    private static int bendJoint(final int target) {
        return switch (target) {
            case 1, 4 -> 4;
            case 2 -> 0;
            case 3 -> 1;
            case 5, 7 -> 2;
            case 6, 8 -> 3;
            default -> -1;
        };
    }

    /**
     * `STD_BOX` entries hold min x, y, z then max x, y, z, so the center is the midpoint on each
     * axis.
     */
    private static Vector3f bendCenter(final int target) {
        final float[] b = A3Baker.STD_BOX[target];
        return new Vector3f((b[0] + b[3]) / 2f, (b[1] + b[4]) / 2f, (b[2] + b[5]) / 2f);
    }

    /**
     * Joins the bent quads into one flat array of 24 floats per quad; a null result keeps the
     * original quads.
     */
    private static float[] bentQuads(final float[] q, final Vector3f center, final MotionBend.Joint j) {
        final List<float[]> out = MotionBend.bendQuads(q, center, j);
        if (out == null) return q;
        final float[] all = new float[out.size() * 24];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, all, i * 24, 24);
        return all;
    }

    /** Quads de 24 floats: 4 vértices (x, y, z, u, v) + normal. */
    private static void emit(final PoseStack ps, final VertexConsumer vc, final float[] q, final int light,
                             final Armor3DModels.@Nullable Hit h) {
        final PoseStack.Pose pose = ps.m_85850_();
        final Matrix4f m = pose.m_252922_();
        final Matrix3f n = pose.m_252943_();
        for (int i = 0; i + 24 <= q.length; i += 24) {
            final float nx = q[i + 20];
            final float ny = q[i + 21];
            final float nz = q[i + 22];
            final int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            for (int c = 0; c < 4; c++) {
                final int o = i + c * 5;
                vc.m_252986_(m, q[o], q[o + 1], q[o + 2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, nx, ny, nz).m_5752_();
            }
        }
    }

    /** Como {@link #emit}, transformando cada quad con la matriz 3x4 de su nodo en la postura. */
    private static void emitAnimated(final PoseStack ps, final VertexConsumer vc, final float[] q, final int[] nodes,
                                     final float @Nullable [][] pose, final int light,
                                     final Armor3DModels.@Nullable Hit h) {
        if (pose == null) {
            emit(ps, vc, q, light, h);
            return;
        }
        final PoseStack.Pose last = ps.m_85850_();
        final Matrix4f m = last.m_252922_();
        final Matrix3f n = last.m_252943_();
        int k = 0;
        for (int i = 0; i + 24 <= q.length && k < nodes.length; i += 24, k++) {
            final float[] d = nodes[k] >= 0 && nodes[k] < pose.length ? pose[nodes[k]] : null;
            float nx = q[i + 20];
            float ny = q[i + 21];
            float nz = q[i + 22];
            final int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            if (d != null) {
                final float rx = d[0] * nx + d[1] * ny + d[2] * nz;
                final float ry = d[4] * nx + d[5] * ny + d[6] * nz;
                final float rz = d[8] * nx + d[9] * ny + d[10] * nz;
                final float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
                if (len > 1e-6f) {
                    nx = rx / len;
                    ny = ry / len;
                    nz = rz / len;
                }
            }
            for (int c = 0; c < 4; c++) {
                final int o = i + c * 5;
                float x = q[o];
                float y = q[o + 1];
                float z = q[o + 2];
                if (d != null) {
                    final float x2 = d[0] * x + d[1] * y + d[2] * z + d[3];
                    final float y2 = d[4] * x + d[5] * y + d[6] * z + d[7];
                    final float z2 = d[8] * x + d[9] * y + d[10] * z + d[11];
                    x = x2;
                    y = y2;
                    z = z2;
                }
                vc.m_252986_(m, x, y, z).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, nx, ny, nz).m_5752_();
            }
        }
    }

    /**
     * Faldón: cada quad gira en X alrededor de su bisagra según el ángulo de las piernas.
     * meta por quad: {altura bisagra, z bisagra, x centro, sentido}.
     */
    private static void emitSkirt(final PoseStack ps, final VertexConsumer vc, final float[] q, final float[] meta,
                                  final float @Nullable [] legs, final int light,
                                  final Armor3DModels.@Nullable Hit h) {
        if (legs == null || (legs[0] == 0f && legs[1] == 0f)) {
            emit(ps, vc, q, light, h);
            return;
        }
        final PoseStack.Pose pose = ps.m_85850_();
        final Matrix4f m = pose.m_252922_();
        final Matrix3f n = pose.m_252943_();
        int k = 0;
        for (int i = 0; i + 24 <= q.length && k + 4 <= meta.length; i += 24, k += 4) {
            final float yh = meta[k];
            final float zh = meta[k + 1];
            final float xc = meta[k + 2];
            final float dir = meta[k + 3];
            // Mezcla entre pierna derecha e izquierda según la posición lateral del quad.
            final float w = Math.max(-1f, Math.min(1f, xc / 3f));
            float a = legs[0] * (1f + w) * 0.5f + legs[1] * (1f - w) * 0.5f;
            a = dir > 0f ? Math.max(0f, a) : Math.min(0f, a);
            final float cos = (float) Math.cos(a);
            final float sin = (float) Math.sin(a);
            final float ny = q[i + 21];
            final float nz = q[i + 22];
            // The normal turns by the same angle as the vertices; its X part is unchanged.
            final float rny = ny * cos - nz * sin;
            final float rnz = ny * sin + nz * cos;
            final int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            for (int c = 0; c < 4; c++) {
                final int o = i + c * 5;
                final float dy = q[o + 1] - yh;
                final float dz = q[o + 2] - zh;
                final float y = yh + dy * cos - dz * sin;
                final float z = zh + dy * sin + dz * cos;
                vc.m_252986_(m, q[o], y, z).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, q[i + 20], rny, rnz).m_5752_();
            }
        }
    }

    /**
     * Failed fits are cached as `NO_FIT` too, so they are not retried until `clearFit` runs.
     */
    private static float[] fitFor(final GeoBone bone, final int target) {
        float[] f = FIT.get(bone);
        if (f != null) return f;
        f = computeFit(bone, target);
        FIT.put(bone, f);
        return f;
    }

    /**
     * Both caches depend on the bones of the loaded models, so they are emptied together.
     */
    static void clearFit() {
        FIT.clear();
        LEGS.clear();
    }

    /** Escala = tamaño real del cubo / caja estándar; offset = centro real − centro estándar escalado. */
    private static float[] computeFit(final GeoBone bone, final int target) {
        final List<GeoCube> cubes = bone.getCubes();
        if (cubes == null || cubes.isEmpty()) return NO_FIT;
        final GeoCube cube = cubes.get(0);
        final float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        final float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        if (cube.quads() == null) return NO_FIT;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex v : quad.vertices()) {
                final Vector3f p = v.position();
                mn[0] = Math.min(mn[0], p.x() * 16f);
                mn[1] = Math.min(mn[1], p.y() * 16f);
                mn[2] = Math.min(mn[2], p.z() * 16f);
                mx[0] = Math.max(mx[0], p.x() * 16f);
                mx[1] = Math.max(mx[1], p.y() * 16f);
                mx[2] = Math.max(mx[2], p.z() * 16f);
            }
        }
        // With no vertices the minimum stays above the maximum, which marks an empty cube.
        if (mn[0] > mx[0]) return NO_FIT;
        final Vec3 size = cube.size();
        final float[] sz = size == null ? null
                : new float[]{(float) size.f_82479_, (float) size.f_82480_, (float) size.f_82481_};
        final float[] std = A3Baker.STD_BOX[target];
        final float[] out = new float[6];
        boolean identity = true;
        for (int a = 0; a < 3; a++) {
            final float ext = mx[a] - mn[a];
            // El tamaño declarado del cubo vale si es coherente con la extensión de sus vértices.
            final float act = sz != null && sz[a] > 0f && sz[a] <= ext + 0.01f && sz[a] >= ext - 4f ? sz[a] : ext;
            final float stdSize = std[a + 3] - std[a];
            float s = act / stdSize;
            if (!(s >= 0.4f) || !(s <= 3f)) return NO_FIT;
            if (Math.abs(s - 1f) < 0.04f) s = 1f;
            final float cAct = (mn[a] + mx[a]) * 0.5f;
            final float cStd = (std[a] + std[a + 3]) * 0.5f;
            float t = cAct - cStd * s;
            if (s == 1f && Math.abs(cAct - cStd) < 0.05f) t = 0f;
            out[a] = t;
            out[a + 3] = s;
            if (s != 1f || t != 0f) identity = false;
        }
        return identity ? NO_FIT : out;
    }

    /**
     * Runs at lowest priority, after other mods have changed the render. A second `Pre` for a
     * player already in `ACTIVE` only raises its depth. Otherwise it reads armor (cosmetic stacks
     * first, then skins) and both hands, applies the puppet, swaps tail and hair variants, and
     * picks combat. The `State` is pushed last, so the layer never sees a half-built one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPre(final GeoRenderEvent.Entity.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        // Pre anidado del mismo jugador: solo se cuenta la profundidad.
        final State top = find(p);
        if (top != null) { top.depth++; return; }
        if (p.m_5833_()) return;
        if (skipForm(p)) return; // formas en las que no se dibuja armadura
        final boolean models = !Armor3DModels.isEmpty();
        final Inventory inv = p.m_150109_();
        State st = null;
        // Inventory armor index i is the same as `SLOTS[i]` and `State` slot i.
        for (int i = 0; i < 4; i++) {
            ItemStack visible = inv.f_35975_.get(i);
            boolean cosmetic = false;
            if (CosmeticArmorCompat.isLoaded()) {
                final ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, SLOTS[i]);
                if (cos != null) { visible = cos; cosmetic = true; }
            }
            if (visible.m_41619_()) continue;
            // Hidden skins on real armor set only `hide`; cosmetic stacks are never treated as
            // hidden.
            if (!cosmetic && ArmorSkin.hidden(visible)) {
                if (st == null) st = new State(p);
                st.hide[i] = true;
            } else {
                final ItemStack look = cosmetic ? null : ArmorSkin.lookOf(visible);
                final boolean foil = visible.m_41790_(); // el brillo es del objeto real, no de la apariencia
                final ItemStack drawn = look != null ? look : visible;
                final Armor3DModels.Hit h = models ? Armor3DModels.lookup(drawn, i) : null;
                if (h != null) {
                    if (st == null) st = new State(p);
                    st.hits[i] = h;
                    st.foil[i] = foil;
                } else if (look != null) {
                    if (st == null) st = new State(p);
                    st.skin[i] = look;
                }
            }
        }
        final ItemStack[] hands = {p.m_21205_(), p.m_21206_()};
        for (int i = 0; i < 2 && models; i++) {
            final Armor3DModels.Hit h = Armor3DModels.lookupHand(hands[i]);
            if (h != null) {
                if (st == null) st = new State(p);
                st.hits[4 + i] = h;
                st.foil[4 + i] = hands[i].m_41790_();
            }
        }
        // Sin piezas pero con clip forzado o arma animada: hace falta estado para el combate.
        if (st == null && models && (A3Forced.any(p.m_19879_()) || Armor3DModels.weaponPlay(p.m_21205_()) != null)) {
            st = new State(p);
        }
        final PuppetPose pz = puppet != null && puppet.entityId() == p.m_19879_() ? puppet : null;
        if (pz != null) {
            if (st == null) st = new State(p);
            // Si la postura trae piezas propias, reemplazan a las armaduras.
            if (!pz.hits().isEmpty()) {
                // Only the armor slots are reset; hand models stay as read above, and when several
                // puppet pieces share a slot the first one wins.
                for (int i = 0; i < 4; i++) { st.hits[i] = null; st.skin[i] = null; st.hide[i] = false; }
                for (Armor3DModels.Hit h : pz.hits()) {
                    final int slot = slotOf(h.entry().piece());
                    if (slot >= 0 && st.hits[slot] == null) st.hits[slot] = h;
                }
            }
        }
        if (st == null) return;
        // Variantes sin cola o sin grupos de pelo según la entrada y lo que muestra el jugador.
        final boolean ownTail = hasOwnTail(p);
        final boolean hairShown = hairShown(p, st.hits[3]);
        for (int i = 0; i < 6; i++) {
            final Armor3DModels.Hit h = st.hits[i];
            if (h == null) continue;
            final boolean hideTail = hide(h.entry().tailMode(), ownTail);
            final boolean hideHair = hide(h.entry().hairGroupsMode(), hairShown);
            if (hideTail || hideHair) st.hits[i] = Armor3DModels.variant(h, hideTail, hideHair);
        }
        // A puppet pose is never drawn as first person, so its clip always shows.
        st.firstPerson = pz == null && firstPerson(p);
        try {
            // GUI renders reuse the world snapshot; only world renders advance the tracker and
            // take a new snapshot.
            if (pz != null) puppetCombat(st, p, pz);
            else if (guiRender()) fromSnapshot(st, p);
            else {
                pickCombat(st, p, event.getPartialTick());
                snapshot(st, p);
            }
        } catch (final RuntimeException | LinkageError e) {
            // A failure while picking combat still pushes the `State`, so armor draws without
            // animation.
            st.combat = null; st.blendCount = 0;
        }
        ACTIVE.push(st);
    }

    /**
     * Runs at highest priority so bones are restored before other handlers see the model. Each
     * nested `Pre` is matched by one `Post` that only lowers the depth.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPost(final GeoRenderEvent.Entity.Post event) {
        if (ACTIVE.isEmpty()) return;
        final State st = find(event.getEntity());
        if (st == null) return;
        if (st.depth > 0) { st.depth--; return; } // Post de un Pre anidado
        restoreTail(st);
        MotionBend.endEntity(event.getEntity());
        // `State` has no `equals` of its own, so this removes this exact object.
        ACTIVE.remove(st);
    }

    /** "show" y "hide" fuerzan; cualquier otro modo oculta si el jugador muestra lo suyo. */
    private static boolean hide(final String mode, final boolean playerShowsOwn) {
        if ("show".equals(mode)) return false;
        if ("hide".equals(mode)) return true;
        return playerShowsOwn;
    }

    /** ¿El jugador muestra su propia cola según raza, forma y configuración? */
    static boolean hasOwnTail(final AbstractClientPlayer p) {
        try {
            final StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data == null) return false;
            final var c = data.getCharacter();
            final String race = c.getRaceName() == null ? "" : c.getRaceName().toLowerCase(Locale.ROOT);
            final String logic = c.getRenderLogicKey() == null ? "" : c.getRenderLogicKey();
            final String form = c.getActiveForm() == null ? "" : c.getActiveForm();
            if (logic.equals("janemba_super")) return false;
            if (form.contains("supersaiyan4") || logic.contains("ssj4")) return true;
            boolean configTail = false;
            try {
                final RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
                configTail = rc != null && Boolean.TRUE.equals(rc.getHasSaiyanTail());
            } catch (final RuntimeException | LinkageError ignored) {}
            if (race.equals("saiyan") || configTail) return data.getStatus().isTailVisible() && c.isHasSaiyanTail();
            final boolean tailless = race.equals("human") || race.equals("namekian")
                    || race.equals("majin") || logic.equals("human")
                    || logic.startsWith("namekian") || logic.startsWith("majin");
            return !tailless;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** ¿Se ve el pelo del jugador? Solo humanos y saiyans; con casco 3D decide su keepHair, si no, cabeza vacía. */
    private static boolean hairShown(final AbstractClientPlayer p,
                                     final Armor3DModels.@Nullable Hit helmet) {
        try {
            final StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data == null) return false;
            final String race = data.getCharacter().getRaceName() == null ? ""
                    : data.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
            if (!race.equals("human") && !race.equals("saiyan")) return false;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
        if (helmet != null) return Boolean.TRUE.equals(helmet.entry().keepHair());
        ItemStack head = p.m_150109_().f_35975_.get(3);
        if (CosmeticArmorCompat.isLoaded()) {
            final ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, EquipmentSlot.HEAD);
            if (cos != null) head = cos;
        }
        return head.m_41619_();
    }

    /**
     * If `FirstPersonManager` fails, the fallback needs the local player as camera entity, the
     * first-person camera setting, and no open screen.
     */
    private static boolean firstPerson(final AbstractClientPlayer p) {
        final Minecraft mc = Minecraft.m_91087_();
        if (p != mc.f_91074_) return false; // solo el jugador local puede estar en primera persona
        try {
            return FirstPersonManager.shouldRenderFirstPerson(p);
        } catch (final RuntimeException | LinkageError e) {
            return p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_() && mc.f_91080_ == null;
        }
    }

    /** Formas en las que no se dibuja la armadura 3D. */
    private static boolean skipForm(final AbstractClientPlayer p) {
        try {
            final StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (data == null) return false;
            final String key = data.getCharacter().getRenderLogicKey();
            return key != null && (key.equals("candy") || key.contains("oozaru"));
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onRenderTick(final TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        frame++;
        for (State s : ACTIVE) restoreTail(s); // un Post perdido no puede dejar huesos ocultos
        ACTIVE.clear();
        // Golpes del arma local si el jugador no se dibujó en tercera persona el frame anterior.
        try {
            if (!localTracked) localHits(event.renderTickTime);
        } catch (final RuntimeException | LinkageError e) {
            final long now = System.currentTimeMillis();
            if (now - lastCombatError > 10_000L) {
                lastCombatError = now;
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] golpes del arma en primera persona: {}", e.toString());
            }
        }
        localTracked = false;
        try {
            Armor3DModels.ensure();
        } catch (final RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo rearmar: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        for (State s : ACTIVE) restoreTail(s);
        ACTIVE.clear();
        TRACK.clear();
        FIT.clear();
        A3Forced.clear();
    }
}
