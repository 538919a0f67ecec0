package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor.ArmorSkin;
import com.evsatec.armor3d.A3Registry;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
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
 * Capa GeckoLib que dibuja el modelo 3D de cada pieza sobre la parte del cuerpo.
 * Amarra todo en {@link GeoRenderEvent}: cambia la capa de armaduras de DragonMineZ cuando
 * compilan las capas, clava cada pieza al hueso (con un ajuste opcional que centra la caja de
 * la pieza en la del hueso), aplica la animación de combate del set y emite la malla de cada
 * target de la pieza.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class Armor3DRender {

    /** Slots de armadura en el orden del inventario: botas, pantalones, pechera, casco. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
    };

    /** Cantidad de slots de piezas: 4 de armadura + 2 manos. */
    private static final int HANDS = 6;

    /** Luz completa para las partes que brillan. */
    static final int FULL_BRIGHT = 0xF000F0;

    /** Estado de una sesión de dibujo: qué piezas tiene puestas y cómo se ve la animación. */
    private static final class State {
        final AbstractClientPlayer player;
        final Armor3DModels.Hit[] hits = new Armor3DModels.Hit[6]; // 0-3 armadura, 4 = mano principal, 5 = secundaria
        final boolean[] foil = new boolean[6];
        final ItemStack[] skin = new ItemStack[4]; // apariencia visual 2D sin modelo 3D, por slot
        /** Primera persona del jugador local. */
        boolean firstPerson;
        /** Renders anidados de esta misma entidad: solo el de fuera cierra la sesión. */
        int depth;
        /** Pose animada por slot — una sola evaluación aunque se dibuje N veces. */
        final float[][][] pose = new float[6][][]; // 4 slots de armadura + 2 manos
        final boolean[] posed = new boolean[6];
        /** Set de combate elegido en esta sesión. */
        Armor3DModels.@Nullable SetPlay set;
        /** Clip de combate principal y su tiempo (s). */
        A3Anim.@Nullable Clip combat;
        double combatT;
        /** Tiempo total (s) del clip principal. */
        double combatLife;
        /** Hasta 3 clips mezclados por peso. */
        final Blend[] blends = new Blend[3];
        int blendCount;
        /** El set pide ocultar la cola propia del jugador. */
        boolean hideTail;
        /** Colas originales escondidas este frame (se restauran al terminar el render). */
        @Nullable
        List<Object[]> hiddenTail;

        State(AbstractClientPlayer player) {
            this.player = player;
        }
    }

    /** Clip mezclado: fuente, tiempo (pose/loop), tiempo total y peso; tiempos en segundos. */
    record Blend(A3Anim.Clip clip, double t, double life, float weight) { }

    /** Máquina de estado de combate por jugador (clave = UUID). */
    private static final class Tracker {
        /** "", "attack", "walk", "fly", "ki" — lo que se está reproduciendo. */
        String kind = "";
        A3Anim.@Nullable Clip clip;
        double since;        // tick en que arrancó el estado actual
        int hit = -1;        // índice de golpe dentro de attacks (combo)
        double hitStart = -1e9;
        float lastSwing;     // swingProgress del frame anterior (detección de golpe nuevo)
        boolean wasAttacking;
        // Estado previo mientras se funde hacia el nuevo (crossfade). El freeze es el punto
        // congelado (s) de un ataque; los no-ataque siguen en loop hasta el final del crossfade.
        A3Anim.@Nullable Clip prevClip;
        String prevKind = "";
        double prevSince;
        /**
         * prevEnd is the tick at which the outgoing clip started to fade. prevWeight is the weight
         * it had at that point.
         */
        double prevFreeze = -1; // >=0 = t congelado; -1 = en loop
        double prevEnd;
        float prevWeight;

    }

    /**
     * The state is kept per player across frames. It is removed when the player has no set and
     * cleared on logout.
     */
    private static final Map<UUID, Tracker> TRACK = new HashMap<>();
    private static long lastCombatError;
    private static long lastError;

    // === Swap de la capa de armadura de DragonMineZ =========================================

    @SubscribeEvent(priority = EventPriority.LOW)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        GeoRenderer renderer = (GeoRenderer) event.getRenderer();
        List layers = renderer.getRenderLayers();
        for (Object l : layers) {
            // Layers may compile again for the same renderer. Returning here keeps a second Layer
            // from being added.
            if (l instanceof Layer) return; // este renderer ya tiene la capa
        }
        // La capa de DMZ se intercambia por SkipArmorLayer, que hereda todo de
        // DMZPlayerArmorLayer pero no devuelve la armadura de los huesos que cubre un modelo 3D.
        // Si la lista es inmutable (otro mod ya la envolvió) solo se avisa.
        boolean swapped = false;
        for (int i = 0; i < layers.size(); i++) {
            Object l = layers.get(i);
            // Only the exact DMZ class is swapped. A subclass installed by another mod is left
            // alone and only triggers the warning below.
            if (l == null || l.getClass() != DMZPlayerArmorLayer.class) continue;
            try {
                layers.set(i, new SkipArmorLayer<>(renderer));
                swapped = true;
            } catch (UnsupportedOperationException e) {
                // An immutable list rejects set(). The loop stops, and the warning below reports
                // the DMZ layer that stayed in place.
                break; // lista inmutable
            }
        }
        // warnedNoSwap is static, so this warning is logged at most once per game run.
        if (!swapped && !warnedNoSwap) {
            for (Object l : layers) {
                if (l instanceof DMZPlayerArmorLayer) {
                    warnedNoSwap = true;
                    EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] la capa de armaduras de DMZ ya fue cambiada por otro mod ({}): la netherite se va a ver debajo de los modelos 3D",
                            l.getClass().getName());
                    break;
                }
            }
        }
        // La capa propia va al final. Si no hay pieza para un target, no dibuja nada.
        event.addLayer(new Layer<>(renderer));
    }

    private static boolean warnedNoSwap;

    /** Capa de armaduras de DMZ que omite las piezas reemplazadas por un modelo 3D y usa la
     *  apariencia guardada de las que no tienen modelo. */
    static final class SkipArmorLayer<T extends AbstractClientPlayer & GeoAnimatable> extends DMZPlayerArmorLayer<T> {
        SkipArmorLayer(GeoRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        @Nullable
        protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) {
            ItemStack stack = super.getArmorItemForBone(bone, animatable);
            if (stack == null || ACTIVE.isEmpty()) return stack;
            int slot = slotOf(targetOf(bone.getName()));
            if (slot < 0) return stack;
            State st = find(animatable);
            if (st == null) return stack;
            Armor3DModels.Hit h = st.hits[slot];
            // A null result keeps DMZ from drawing its own armor on a bone that the 3D model
            // replaces. Without replace, a saved 2D look takes the place of the real item.
            if (h != null && h.entry().replace()) return null;
            if (st.skin[slot] != null) return st.skin[slot];
            return stack;
        }
    }

    /** Vacía los cachés de ajuste y de piernas por hueso. */
    static void clearFit() {
        FIT.clear();
        LEGS.clear();
    }

    // === Capa ================================================================================

    static final class Layer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        Layer(GeoRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone,
                                  @Nullable RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            if (ACTIVE.isEmpty()) return;
            // La pose de combate se aplica sobre los hijos de este hueso, antes de que se dibujen.
            if (!bone.getChildBones().isEmpty()) {
                State cs = find(animatable);
                if (cs != null) {
                    // Combat poses are applied only in third person and only while some blend is
                    // active.
                    boolean attached = cs.blendCount > 0 && !cs.firstPerson;
                    if (attached) applyCombat(cs, bone);
                    if (cs.hideTail) hideTail(cs, bone);
                }
            }
            int target = targetOf(bone.getName());
            if (target < 0) return; // es un hueso cualquiera del cuerpo
            State st = find(animatable);
            // En primera persona no se dibuja la pieza de la cabeza.
            if (st == null || (target == 0 && st.firstPerson)) return;
            boolean drew = false;
            try {
                float[] legs = null;
                for (int slot = 0; slot < 6; slot++) {
                    Armor3DModels.Hit h = st.hits[slot];
                    if (h == null || !hasTarget(h, target)) continue;
                    drew = true;
                    // Leg angles are computed at most once per bone call, and only when some piece
                    // has a skirt for this target.
                    if (legs == null && hasSkirt(h, target)) legs = legAngles(bone);
                    drawHit(poseStack, bone, target, h, st.foil[slot], st.firstPerson, legs,
                            poseOf(st, slot, h, partialTick), bufferSource, packedLight);
                }
            } catch (RuntimeException e) {
                long now = System.currentTimeMillis();
                // Draw errors are logged at most once every 10 seconds, so a failing piece cannot
                // flood the log every frame.
                if (now - lastError > 10_000) {
                    lastError = now;
                    EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] error dibujando {}: {}", bone.getName(), e.toString());
                }
            } finally {
                // Si se dibujó algo, se vuelve a pedir el buffer del render type de la entidad
                // para que lo que siga del modelo se emita después de nuestras piezas.
                if (drew && renderType != null) bufferSource.m_6299_(renderType);
            }
        }
    }

    // === Estado de la sesión =================================================================

    /** Sesiones de jugador en curso. Es una lista porque en un frame el mismo jugador puede
     * renderizarse anidado dentro de su propio render: con un mapa por UUID el render anidado
     * machacaría la sesión del externo. */
    private static final ArrayDeque<State> ACTIVE = new ArrayDeque<>();

    static boolean hasTarget(Armor3DModels.Hit h, int target) {
        A3Baker.Baked b = h.model().baked();
        for (int p : h.pieces()) {
            // A target counts when any piece has a non-empty rigid, skirt or animated mesh for it.
            float[] q = b.quads[p][target];
            if (q != null && q.length > 0) return true;
            float[] k = b.skirt[p][target];
            if (k != null && k.length > 0) return true;
            float[] a = b.anim[p][target];
            if (a != null && a.length > 0) return true;
        }
        return false;
    }

    /**
     * Pose animada de la pieza del {@code slot}, evaluada una sola vez por sesión, o null si no
     * anima nada. Si el set pide animar también sus piezas, se usa el clip de la pieza con el
     * mismo nombre que el combate actual; si no, el clip propio de la pieza.
     */
    private static float @Nullable [][] poseOf(State st, int slot, Armor3DModels.Hit h, float partialTick) {
        A3Anim.Clip clip = h.clip();
        A3Anim.Rig rig = h.model().baked().rig;
        if (rig == null) return null;
        // Con alsoParts, las piezas del mismo modelo que el set siguen el combate si su rig
        // tiene un clip homónimo que mueve algo; si no, cae al clip propio de la pieza.
        if (st.combat != null && st.set != null && st.set.cfg().alsoParts()
                && st.set.cfg().model().equalsIgnoreCase(h.entry().model())) {
            // The part follows combat only when its own rig has a clip with the same name that
            // moves something. Otherwise it falls through to its own clip below.
            A3Anim.Clip own = Armor3DModels.clipNamed(rig, st.combat.name);
            if (own != null && own.movesSomething()) {
                // A pose is computed at most once per session and slot. Every target that draws
                // this slot reuses it, so the partialTick of the first call wins.
                if (!st.posed[slot]) {
                    st.posed[slot] = true;
                    st.pose[slot] = A3Anim.deltas(rig, own, st.combatT);
                }
                return st.pose[slot];
            }
        }
        if (clip == null) return null;
        if (!st.posed[slot]) {
            st.posed[slot] = true;
            // The clock here is tickCount plus partialTick, converted to seconds. At tick 40,
            // partial 0.5 and speed 2 this gives (40.5 / 20) × 2 = 4.05 s.
            double seconds = ((double) st.player.f_19797_ + partialTick) / 20.0
                    * h.entry().animationSpeed();
            st.pose[slot] = A3Anim.deltas(rig, clip, seconds);
        }
        return st.pose[slot];
    }

    // === Combate =============================================================================

    /** Huesos del cuerpo que mueve la animación de combate. */
    private static final Set<String> COMBAT_BONES =
            Set.of("waist", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    // Controllers de DragonMineZ que, mientras reproducen algo, dejan el cuerpo a DMZ y no se
    // aplica el combate.
    private static final String[] DMZ_BUSY = {
            "ki_controller", "dash_controller", "block_controller", "shield_controller",
            "eat_controller", "mining_controller", "pose_controller"
    };
    /** Subcadenas (en minúsculas) de animaciones del controller "controller" durante las que
     * no se aplica el combate, para que el cuerpo siga las animaciones de DMZ. */
    private static final String[] DMZ_BUSY_MAIN = {
            "transf",
            "fusion",
            "meditation",
            "sit",
            "swim",
            "crawl",
            "climb",
            "faint",
            "absorb",
            "ozaru",
            "flex",
            "grab",
            "skp.",
            "ki.",
    };
    /** Crossfades (ticks): entrada de un ataque, entrada de un loop y salida del clip previo. */
    private static final float FADE_ATTACK = 1.5f;
    /**
     * FADE_LOOP and FADE_OUT are in ticks, the same unit as now in pickCombat.
     */
    private static final float FADE_LOOP = 4.0f;
    private static final float FADE_OUT = 4.0f;

    /** Set de combate del jugador: el primero de las piezas de armadura puestas que tenga set.
     * Si el set pide estar completo, solo cuenta con todas sus piezas o con una pieza "full". */
    @Nullable
    private static Armor3DModels.SetPlay chooseSet(Armor3DModels.Hit[] hits) {
        for (int i = 0; i < 4; i++) {
            Armor3DModels.Hit h = hits[i];
            if (h == null) continue;
            Armor3DModels.SetPlay cand = Armor3DModels.setPlay(h.entry().model());
            if (cand != null) {
                // Piezas distintas del mismo modelo puestas en los slots de armadura.
                Set<String> worn = new HashSet<>();
                boolean full = false;
                for (int j = 0; j < 4; j++) {
                    Armor3DModels.Hit o = hits[j];
                    if (o != null && o.entry().model().equalsIgnoreCase(h.entry().model())) {
                        worn.add(o.entry().key());
                        if ("full".equals(o.entry().piece())) full = true;
                    }
                }
                // The set is complete when a "full" piece is worn, or when the number of distinct
                // pieces of its model reaches the set's piece count. Duplicate keys count once.
                boolean complete = full || worn.size() >= cand.pieces();
                // A set that does not ask to be full plays with any one of its pieces. Otherwise
                // the next armor slot is tried.
                if (complete || !cand.cfg().fullSet()) return cand;
            }
        }
        return null;
    }

    /** Set de combate de las piezas de armadura que {@code p} tiene puestas, o null. */
    @Nullable
    public static Armor3DModels.SetPlay wornSet(AbstractClientPlayer p) {
        if (Armor3DModels.isEmpty() || p.m_5833_()) return null;
        Armor3DModels.Hit[] hits = new Armor3DModels.Hit[6];
        Inventory inv = p.m_150109_();
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            ItemStack visible = inv.f_35975_.get(i);
            boolean cosmetic = false;
            if (CosmeticArmorCompat.isLoaded()) {
                ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, SLOTS[i]);
                if (cos != null) { visible = cos; cosmetic = true; }
            }
            if (visible.m_41619_()) continue;
            // A cosmetic stack is used as it is. Only real armor is checked for a stored look.
            ItemStack look = cosmetic ? null : ArmorSkin.lookOf(visible);
            if (look != null) visible = look; // la apariencia decide qué set se ve
            hits[i] = Armor3DModels.lookup(visible, i);
            any |= hits[i] != null;
        }
        return any ? chooseSet(hits) : null;
    }

    /**
     * Elige los clips de combate del set según lo que hace el jugador (ataque con combo, ki,
     * vuelo, caminata) y los mezcla por peso con un crossfade contra el estado anterior.
     */
    private static void pickCombat(State st, AbstractClientPlayer p, float partialTick) {
        Armor3DModels.SetPlay sp = chooseSet(st.hits);
        // With no set, the tracker is dropped, so a set put on later starts with no combo or
        // crossfade state.
        if (sp == null) { TRACK.remove(p.m_20148_()); return; }
        st.hideTail = sp.cfg().hideTail();
        // hideTail is still applied in first person. The combat blends stay empty.
        if (st.firstPerson) return; // en primera persona no hay animación de combate
        float swing = p.m_21324_(partialTick);
        boolean combo = false;
        boolean flying = p.m_150110_().f_35935_ || p.m_21255_();
        try {
            if (p instanceof IPlayerAnimatable a) {
                combo = a.dragonminez$isPlayingCombatAnimation();
                flying |= a.dragonminez$isFlying();
            }
        } catch (RuntimeException | LinkageError ignored) { }
        boolean attacking = swing > 0.0f || p.f_20911_ || combo;
        boolean ki = false;
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            ki = stats != null && stats.getStatus()
                    .isChargingKi();
        } catch (RuntimeException | LinkageError ignored) { }
        double now = (double) p.f_19797_ + partialTick;

        Tracker tr = TRACK.computeIfAbsent(p.m_20148_(), u -> new Tracker());

        // Ráfaga de ataque: un golpe nuevo avanza (cíclico) si el anterior arrancó dentro de
        // combo_window; si no, arranca desde el principio.
        List<A3Anim.Clip> hits = sp.attacks();
        // A new hit starts when an attack begins, or when the swing drops by more than 0.3 from
        // the last frame, which means the swing restarted mid-attack. For example, lastSwing 0.8
        // and swing 0.1 gives 0.4 < 0.8, so it is a new hit. lastSwing is reset to 0 when not
        // attacking, so the next attack counts as a new hit through wasAttacking.
        boolean newHit = attacking && (!tr.wasAttacking || swing + 0.3f < tr.lastSwing);
        tr.wasAttacking = attacking;
        tr.lastSwing = attacking ? swing : 0.0f;
        if (newHit && !hits.isEmpty()) {
            // comboWindow is in seconds and now is in ticks, hence the ×20. A window of 0.5 allows
            // a chain when the previous hit started 10 ticks ago or less. tr.hit < 0 means there
            // was no previous hit, so the combo starts at the first attack.
            boolean chain = tr.hit >= 0 && (now - tr.hitStart) <= sp.cfg().comboWindow() * 20.0;
            // The combo wraps around. With 3 attacks, the hit after index 2 goes back to 0.
            tr.hit = chain ? (tr.hit + 1) % hits.size() : 0;
            tr.hitStart = now;
        }
        // The stored index is checked against the current list, because the set and its attack
        // list can change between frames.
        A3Anim.Clip hitClip = tr.hit >= 0 && tr.hit < hits.size() ? hits.get(tr.hit) : null;
        // hitStart and now are in ticks and clip.length is in seconds, so the difference is
        // divided by 20. hitStart starts at -1e9, so no hit plays before the first one.
        boolean hitPlaying = hitClip != null && (now - tr.hitStart) / 20.0 < hitClip.length;

        float speedWeight = 1f; // peso global por velocidad (vuelo/walk)
        A3Anim.Clip extra = null; // fly_move mezclado encima del hover
        float extraWeight = 0f;
        String kind; A3Anim.Clip clip;
        if (hitPlaying) {
            kind = "attack"; clip = hitClip;
        } else if (attacking) {
            // Ataca pero el golpe ya terminó: sin clip.
            kind = ""; clip = null;
        } else if (dmzBusy(p)) {
            // Attacking and an active hit take precedence over the DMZ check. Ki, flight and walk
            // come after it.
            kind = ""; clip = null; // DMZ reproduce su propia animación: no se pelea por el cuerpo
        } else if (ki) {
            kind = "ki"; clip = sp.ki();
        } else if (flying) {
            kind = "fly";
            // Velocidad de vuelo (la vertical cuenta menos).
            double dx = p.m_20185_() - p.f_19854_;
            double dy = p.m_20186_() - p.f_19855_;
            double dz = p.m_20189_() - p.f_19856_;
            double v = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
            // Flight speed maps to a 0..1 weight. Below 0.12 it is 0, and 0.57 or more is 1. A
            // speed of 0.345 gives (0.345 - 0.12) / 0.45 = 0.5.
            float move = (float) Math.min(1.0, Math.max(0.0, (v - 0.12) / 0.45));
            if (sp.fly() != null) {
                // Con pose de vuelo: el hover siempre y, encima, fly_move según la velocidad.
                clip = sp.fly(); speedWeight = 1f;
                // The hover clip always plays at full weight. fly_move is layered on top with the
                // speed weight.
                if (sp.flyMove() != null && move > 0f) { extra = sp.flyMove(); extraWeight = move; }
            } else {
                // Sin pose de vuelo en el set: fly_move según la velocidad.
                clip = move > 0f ? sp.flyMove() : null; speedWeight = move;
            }
        } else if (sp.walk() != null && p.m_20096_() && !p.m_6069_() && !p.m_20159_()
                && !p.m_6144_()) {
            // A pie, sin nadar, montar ni agacharse: el clip de walk según la velocidad.
            float ws = p.f_267362_.m_267711_(partialTick); // velocidad de caminata suavizada
            // Walk speed maps to a 0..1 weight. At 0.04 or less it is 0, which counts as standing
            // still, and at 0.34 or more it is 1. A speed of 0.19 gives 0.5.
            speedWeight = Math.min(1f, Math.max(0f, (ws - 0.04f) / 0.30f));
            kind = speedWeight > 0f ? "walk" : "";
            clip = speedWeight > 0f ? sp.walk() : null;
        } else { kind = ""; clip = null; } // quieto: sin clip

        // Cambió de estado: el clip anterior queda como saliente y su peso decae (crossfade).
        // Un ataque saliente se congela en el punto donde quedó; los demás siguen en loop.
        if (clip == null) kind = ""; // sin clip no es estado
        // A change of kind or clip starts a crossfade. A new hit while already attacking also
        // restarts it, even with the same clip, so every hit fades in from its own start.
        if (!kind.equals(tr.kind) || clip != tr.clip || (newHit && "attack".equals(kind))) {
            if (tr.clip != null) {
                tr.prevClip = tr.clip; tr.prevKind = tr.kind; tr.prevSince = tr.since;
                tr.prevEnd = now;
                // An outgoing attack freezes at the point it reached, clamped to [0, length] in
                // seconds. Non-attacks store -1 and keep looping while they fade out.
                tr.prevFreeze = "attack".equals(tr.kind)
                        ? Math.min(tr.clip.length, Math.max(0.0, (now - tr.since) / 20.0)) : -1;
                // The outgoing clip fades out from the weight it had reached, not from 1. If it is
                // cut off 0.75 ticks into a 1.5-tick attack fade-in, it starts fading out from
                // 0.5.
                tr.prevWeight = fade(now - tr.since, "attack".equals(tr.kind) ? FADE_ATTACK : FADE_LOOP);
            }
            tr.kind = kind; tr.clip = clip;
            // An attack's age counts from the hit start, so its fade-in and its clip time share
            // the same origin.
            tr.since = "attack".equals(kind) ? tr.hitStart : now;
        }

        // Mezcla por peso: clip saliente (peso decae) + clip actual (peso sube) + extra de vuelo.
        st.blendCount = 0;
        st.set = sp;
        if (tr.prevClip != null) {
            // The outgoing weight decays over FADE_OUT ticks. Two ticks after the change, with
            // prevWeight 1, fade(2, 4) = 0.5, so w = 0.5.
            float w = tr.prevWeight * (1f - fade(now - tr.prevEnd, FADE_OUT));
            // The outgoing entry is dropped once it has faded out. It is also dropped when it is
            // the same looping clip as the current one, so that clip is not applied twice.
            if (w <= 0.001f || (tr.prevClip == clip && !"attack".equals(kind))) tr.prevClip = null;
            else {
                double[] tl = timeOf(tr.prevKind, tr.prevClip, tr.prevFreeze, sp, p, partialTick, now);
                st.blends[st.blendCount++] = new Blend(tr.prevClip, tl[0], tl[1], w);
            }
        }
        if (clip != null) {
            double[] tl = "attack".equals(kind)
                    ? new double[]{Math.min(clip.length, Math.max(0.0, (now - tr.hitStart) / 20.0)),
                            (now - tr.hitStart) / 20.0}
                    : timeOf(kind, clip, -1, sp, p, partialTick, now);
            // The current clip's weight is its fade-in times the speed weight. A walk at
            // speedWeight 0.5 after its full fade-in weighs 0.5.
            float w = fade(now - tr.since, "attack".equals(kind) ? FADE_ATTACK : FADE_LOOP) * speedWeight;
            if (w > 0.001f) st.blends[st.blendCount++] = new Blend(clip, tl[0], tl[1], w);
            // fly_move encima del hover, ponderado por la velocidad.
            if (extra != null && extraWeight > 0.001f) {
                double[] te = timeOf("fly", extra, -1, sp, p, partialTick, now);
                // The blends array holds at most the outgoing clip, the current clip and the
                // fly_move extra. Any fourth entry would not fit in the three slots.
                st.blends[st.blendCount++] = new Blend(extra, te[0], te[1], w * extraWeight);
            }
        }
        // With nothing to blend, set stays null. The parts then fall back to their own clips in
        // poseOf, and applyCombat does nothing.
        if (st.blendCount == 0) { st.set = null; return; }
        // El clip principal es el último, salvo que otro lo supere claramente en peso.
        Blend main = st.blends[st.blendCount - 1];
        for (int i = 0; i < st.blendCount; i++) {
            if (st.blends[i].weight() > main.weight() + 0.25f) main = st.blends[i];
        }
        // st.combat and st.combatT drive the alsoParts lookup in poseOf.
        st.combat = main.clip(); st.combatT = main.t(); st.combatLife = main.life();
    }

    /** Rampa suave 0→1 sobre {@code ticks}. */
    private static float fade(double elapsed, float ticks) {
        if (ticks <= 0) return 1f;
        float x = (float) Math.min(1.0, Math.max(0.0, elapsed / ticks));
        // This is a smoothstep curve. The ramp value 0.25 gives 0.15625, 0.5 gives 0.5, and values
        // outside 0..1 clamp to 0 or 1.
        return x * x * (3f - 2f * x);
    }

    /** Largo de un ciclo de caminata en unidades de posición de caminata. */
    private static final double WALK_CYCLE = 9.431379926718082;

    /** Tiempos (t = pose dentro del clip, life = tiempo total) de un clip según su kind:
     *   - congelado → su t congelado en ambos;
     *   - walk → según la posición de caminata del jugador;
     *   - resto → ticks del frame /20 × speed, en loop. */
    private static double[] timeOf(String kind, A3Anim.Clip clip, double freeze,
                                   Armor3DModels.SetPlay sp, AbstractClientPlayer p,
                                   float partialTick, double now) {
        // Ataque saliente congelado → su t congelado en ambos.
        if (freeze >= 0) return new double[]{freeze, freeze};
        // A zero-length clip would make the modulo below divide by zero, so its pose time is fixed
        // at 0.
        if (clip.length <= 0) return new double[]{0, now / 20.0};
        if ("walk".equals(kind)) {
            // The walk time follows the player's walk position, not the clock, so the clip keeps
            // pace with the legs. Only the fraction of the cycle picks the pose within the clip.
            double cycles = p.f_267362_.m_267590_(partialTick) / WALK_CYCLE * sp.cfg().walkSpeed();
            double f = cycles - Math.floor(cycles);
            return new double[]{f * clip.length, cycles * clip.length};
        }
        double seconds = (now / 20.0) * sp.cfg().speed();
        // The clip loops by the modulo. Life keeps the unwrapped seconds.
        double t = seconds % clip.length;
        return new double[]{t, seconds};
    }

    /** true si DragonMineZ está reproduciendo una animación propia (disparo de ki, controllers
     * ocupados o una animación pesada del controller principal). */
    private static boolean dmzBusy(AbstractClientPlayer p) {
        try {
            if (!(p instanceof GeoAnimatable geo)) return false;
            // While DMZ shoots ki it owns the body, whatever its controllers report.
            if (p instanceof IPlayerAnimatable a && a.dragonminez$isShootingKi()) return true;
            AnimatableManager<GeoAnimatable> manager = geo.getAnimatableInstanceCache()
                    .getManagerForId(p.m_19879_());
            if (manager == null) return false;
            Map<String, AnimationController<GeoAnimatable>> ctrls = manager.getAnimationControllers();
            // Controllers secundarios: cualquiera que esté reproduciendo manda.
            for (String n : DMZ_BUSY) {
                AnimationController<GeoAnimatable> c = ctrls.get(n);
                if (c != null && c.getCurrentAnimation() != null
                        && c.getAnimationState() != AnimationController.State.STOPPED) return true;
            }
            // Controller principal: solo las animaciones de DMZ_BUSY_MAIN mandan.
            AnimationController<GeoAnimatable> main = ctrls.get("controller");
            if (main != null && main.getCurrentAnimation() != null) {
                String name = main.getCurrentAnimation().animation().name();
                if (name != null) {
                    String low = name.toLowerCase(Locale.ROOT);
                    for (String b : DMZ_BUSY_MAIN) if (low.contains(b)) return true;
                    // A named main animation that matches none of the substrings leaves the body
                    // to combat. Returning here skips the catch-all below, which has the same
                    // result.
                    return false;
                }
            }
        } catch (RuntimeException | LinkageError ignored) { }
        return false;
    }

    /** Aplica los clips mezclados a los huesos de combate hijos de {@code parent}. Si falla,
     * apaga el combate de esta sesión. */
    private static void applyCombat(State st, GeoBone parent) {
        Armor3DModels.SetPlay sp = st.set;
        if (sp == null) return;
        try {
            for (GeoBone child : parent.getChildBones()) {
                String name = child.getName();
                if (!COMBAT_BONES.contains(name)) continue;
                for (int i = 0; i < st.blendCount; i++) applyBlend(sp, st.blends[i], child, name);
            }
        } catch (RuntimeException e) {
            long now = System.currentTimeMillis();
            if (now - lastCombatError > 10_000) {
                lastCombatError = now;
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] animacion de combate del set {}: {}",
                        sp.cfg().model(), e.toString());
            }
            // After a failure, the remaining bones of this session get no combat. The next session
            // tries again.
            st.blendCount = 0; st.combat = null; // apagado en esta sesión
        }
    }

    /** Un clip de la mezcla sobre un hueso: rotación, posición y escala ponderadas por el peso.
     * Con replace se mezcla hacia la pose inicial del hueso más el clip; si no, se suma a la pose
     * actual. Sin canales en el clip, no se toca el hueso. */
    private static void applyBlend(Armor3DModels.SetPlay sp, Blend b,
                                   GeoBone bone, String name) {
        float[] deg = A3Anim.limbRotation(b.clip(), name, b.t(), b.life());
        float[] pos = A3Anim.limbChannel(b.clip(), name, 1, b.t(), b.life());
        float[] scl = A3Anim.limbChannel(b.clip(), name, 2, b.t(), b.life());
        if (deg == null && pos == null && scl == null) return;
        float w = b.weight();
        // Ángulos en grados a radianes, con la inversión de ejes del set; la posición X se invierte.
        float rx = deg == null ? 0f : (float) Math.toRadians(deg[0]) * (sp.cfg().invertX() ? -1f : 1f);
        float ry = deg == null ? 0f : (float) Math.toRadians(deg[1]) * (sp.cfg().invertY() ? -1f : 1f);
        float rz = deg == null ? 0f : (float) Math.toRadians(deg[2]);
        // The X position is always negated, whatever the set config says.
        float px = pos == null ? 0f : -pos[0];
        float py = pos == null ? 0f : pos[1];
        float pz = pos == null ? 0f : pos[2];
        // With replace, each blend moves the bone toward its initial pose plus the clip, by the
        // blend's weight. Without it, the weighted clip is added on top of the current pose.
        if (sp.cfg().replace()) {
            BoneSnapshot init = bone.getInitialSnapshot(); // pose inicial del hueso
            bone.setRotX(mix(bone.getRotX(), init.getRotX() + rx, w));
            bone.setRotY(mix(bone.getRotY(), init.getRotY() + ry, w));
            bone.setRotZ(mix(bone.getRotZ(), init.getRotZ() + rz, w));
            bone.setPosX(mix(bone.getPosX(), init.getOffsetX() + px, w));
            bone.setPosY(mix(bone.getPosY(), init.getOffsetY() + py, w));
            bone.setPosZ(mix(bone.getPosZ(), init.getOffsetZ() + pz, w));
            bone.setScaleX(mix(bone.getScaleX(), init.getScaleX() * (scl == null ? 1f : scl[0]), w));
            bone.setScaleY(mix(bone.getScaleY(), init.getScaleY() * (scl == null ? 1f : scl[1]), w));
            bone.setScaleZ(mix(bone.getScaleZ(), init.getScaleZ() * (scl == null ? 1f : scl[2]), w));
        } else { // se suma sobre lo que GeckoLib ya armó
            bone.setRotX(bone.getRotX() + rx * w);
            bone.setRotY(bone.getRotY() + ry * w);
            bone.setRotZ(bone.getRotZ() + rz * w);
            bone.setPosX(bone.getPosX() + px * w);
            bone.setPosY(bone.getPosY() + py * w);
            bone.setPosZ(bone.getPosZ() + pz * w);
            if (scl != null) { // multiplicada sobre la escala actual
                // Scale is blended from 1, then multiplied. With scl 2 and w 0.5 the bone grows by
                // 1.5.
                bone.setScaleX(bone.getScaleX() * mix(1f, scl[0], w));
                bone.setScaleY(bone.getScaleY() * mix(1f, scl[1], w));
                bone.setScaleZ(bone.getScaleZ() * mix(1f, scl[2], w));
            }
        }
    }

    private static float mix(float a, float b, float w) {
        return a + (b - a) * w;
    }

    /** Esconde los huesos hijos de {@code parent} cuyo nombre empieza con "tail" y los anota
     *  para restaurarlos al terminar el render. */
    private static void hideTail(State st, GeoBone parent) {
        for (GeoBone child : parent.getChildBones()) {
            String n = child.getName();
            // The name match is a case-insensitive "tail" prefix. Bones already hidden are
            // skipped, so restoring never unhides something hidden elsewhere.
            if (n == null || !n.regionMatches(true, 0, "tail", 0, 4)
                    || child.isHidden()) continue;
            if (st.hiddenTail == null) st.hiddenTail = new ArrayList<>(4);
            // The children-hidden flag is saved so the restore can put it back as it was.
            st.hiddenTail.add(new Object[]{child, child.isHidingChildren()});
            child.setHidden(true);
        }
    }

    private static void restoreTail(State st) {
        if (st.hiddenTail == null) return;
        // The restore runs in reverse order of hiding, and the list is cleared so a second call
        // does nothing.
        for (int i = st.hiddenTail.size() - 1; i >= 0; i--) {
            Object[] o = st.hiddenTail.get(i);
            GeoBone b = (GeoBone) o[0];
            b.setHidden(false);
            b.setChildrenHidden((Boolean) o[1]);
        }
        st.hiddenTail = null;
    }

    // === Faldón contra las piernas ============================================================

    /** ¿Alguna pieza de {@code h} trae faldón para este target? Entonces sí vale la pena
     *  moverlo con las piernas. */
    private static boolean hasSkirt(Armor3DModels.Hit h, int target) {
        for (int p : h.pieces()) {
            if (h.model().baked().skirt[p][target] != null) return true;
        }
        return false;
    }

    /** Rotación X de cada pierna (derecha, izquierda) relativa al hueso de armadura: se le
     *  descuentan las rotaciones X de la cadena desde el hueso de armadura hasta el padre de la
     *  pierna. Sin piernas encontradas devuelve ceros. */
    private static float[] legAngles(GeoBone collar) {
        GeoBone[] legs = LEGS.get(collar);
        if (legs == null) {
            GeoBone top = collar;
            while (top.getParent() != null) top = top.getParent();
            GeoBone r = findBone(top, "right_leg", "rightLeg", "RightLeg", "leg_right");
            GeoBone l = findBone(top, "left_leg", "leftLeg", "LeftLeg", "leg_left");
            // A missing leg is cached as NO_LEGS, so the tree is not searched again for this bone.
            legs = r == null || l == null ? NO_LEGS : new GeoBone[]{r, l};
            LEGS.put(collar, legs);
        }
        if (legs.length < 2) return new float[]{0f, 0f}; // sin piernas el faldón queda quieto
        float[] out = new float[2];
        for (int i = 0; i < 2; i++) {
            GeoBone leg = legs[i];
            float chain = 0f;
            int guard = 0;
            // The guard limits the walk to 16 bones. It ends at the leg's parent, or at the root
            // if that parent is not an ancestor.
            for (GeoBone b = collar; b != null && b != leg.getParent() && guard++ < 16;
                 b = b.getParent()) {
                chain += b.getRotX();
            }
            // The angle is relative to the armor bone. A leg at 0.5 rad under a chain summing 0.2
            // gives 0.3.
            out[i] = leg.getRotX() - chain;
        }
        return out;
    }

    @Nullable
    private static GeoBone findBone(GeoBone from, String... names) {
        for (String n : names) if (n.equals(from.getName())) return from;
        for (GeoBone c : from.getChildBones()) {
            GeoBone f = findBone(c, names);
            if (f != null) return f;
        }
        return null;
    }

    private static final GeoBone[] NO_LEGS = new GeoBone[0];
    /** Huesos de las piernas por hueso de armadura, cacheados. */
    private static final Map<GeoBone, GeoBone[]> LEGS = new MapMaker().weakKeys().makeMap();

    /** Qué hueso de equipo es qué target; -1 si no es uno de los nueve. */
    static int targetOf(String name) {
        // Cheap rejection of ordinary bones. Every target name starts with 'a' and has at least 9
        // characters.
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

    /** Slot de armadura que dibuja cada target; -1 si no es un target. */
    static int slotOf(int target) {
        // The slot indices follow SLOTS, where 0 is feet and 3 is head.
        return switch (target) {
            case 0 -> 3;
            case 1, 2, 3 -> 2;
            case 4, 5, 6 -> 1;
            case 7, 8 -> 0;
            default -> -1;
        };
    }

    @Nullable
    private static State find(Object animatable) {
        for (State s : ACTIVE) if (s.player == animatable) return s;
        return null;
    }

    /** Regla del pelo del casco 3D que lleva la entidad en render: el keepHair de su entrada,
     *  o null si no hay sesión o no lleva casco 3D. */
    @Nullable
    public static Boolean hairRule(Object animatable) {
        if (ACTIVE.isEmpty()) return null;
        State st = find(animatable);
        if (st == null || st.hits[3] == null) return null;
        return st.hits[3].entry().keepHair();
    }

    // === Dibujo de una pieza en un target ====================================================

    /**
     * Dibuja las piezas de un Hit en un target, entre pushPose/popPose: pasa a unidades de
     * píxel, ajusta a la caja del hueso si la entrada lo pide y aplica la transformación de la
     * entrada antes de emitir.
     */
    private static void drawHit(PoseStack ps, GeoBone bone, int target, Armor3DModels.Hit h, boolean foil,
                                boolean firstPerson, float @Nullable [] legs, float @Nullable [][] pose,
                                MultiBufferSource buffers, int light) {
        A3Registry.Entry e = h.entry();
        ps.m_85836_();
        try {
            // This scales from pixel units to blocks, at 16 px per block.
            ps.m_85841_(0.0625f, 0.0625f, 0.0625f);
            if (e.fit()) {
                float[] f = fitFor(bone, target);
                // NO_FIT has length 0, so no fit is applied when it could not be computed or is
                // the identity.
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

    /** Desplazamiento, rotación (Z, Y, X) y escala de la entrada alrededor de su pivote (o del
     *  joint del target). */
    static void applyEntry(PoseStack ps, A3Registry.Entry e, int target) {
        if (!e.hasTransform()) return;
        float[] o = e.offset();
        float[] r = e.rotation();
        float[] s = e.scale();
        // Without a pivot of its own, the entry rotates and scales around the target's joint.
        float[] pv = e.pivot() != null ? e.pivot() : A3Baker.JOINT[target];
        ps.m_252880_(o[0], o[1], o[2]);
        ps.m_252880_(pv[0], pv[1], pv[2]);
        // On the pose stack the last rotation applied acts first on vertices. X is applied, then
        // Y, then Z.
        if (r[2] != 0f) ps.m_252781_(Axis.f_252403_.m_252977_(r[2]));
        if (r[1] != 0f) ps.m_252781_(Axis.f_252436_.m_252977_(r[1]));
        if (r[0] != 0f) ps.m_252781_(Axis.f_252529_.m_252977_(r[0]));
        if (s[0] != 1f || s[1] != 1f || s[2] != 1f) ps.m_85841_(s[0], s[1], s[2]);
        // This undoes the pivot shift, so rotation and scale stay centered on the pivot.
        ps.m_252880_(-pv[0], -pv[1], -pv[2]);
    }

    /** Emite las mallas rígidas, de faldón y animadas de las piezas en el target y, con
     *  encantamiento, las repite sobre el buffer de glint. */
    static void emitTarget(PoseStack ps, Armor3DModels.Hit h, int target, boolean foil, boolean firstPerson,
                           float @Nullable [] legs, float @Nullable [][] pose, MultiBufferSource buffers,
                           int light) {
        A3Baker.Baked b = h.model().baked();
        // First person uses its own rigid and animated meshes. Skirts have only one mesh.
        float[][][] rigid = firstPerson ? b.fpQuads : b.quads;
        float[][][] anim = firstPerson ? b.fpAnim : b.anim;
        int[][][] animNode = firstPerson ? b.fpAnimNode : b.animNode;
        VertexConsumer vc = buffers.m_6299_(h.model().renderType());
        for (int p : h.pieces()) {
            float[] q = rigid[p][target];
            if (q != null) emit(ps, vc, q, light, h);
            float[] k = b.skirt[p][target];
            if (k != null) emitSkirt(ps, vc, k, b.skirtMeta[p][target], legs, light, h);
            float[] a = anim[p][target];
            if (a != null) emitAnimated(ps, vc, a, animNode[p][target], pose, light, h);
        }
        if (foil) {
            // The glint pass passes no hit, so no quad gets full brightness in it.
            VertexConsumer glint = buffers.m_6299_(RenderType.m_110484_());
            for (int p : h.pieces()) {
                float[] q = rigid[p][target];
                if (q != null) emit(ps, glint, q, light, null);
                float[] k = b.skirt[p][target];
                if (k != null) emitSkirt(ps, glint, k, b.skirtMeta[p][target], legs, light, null);
                float[] a = anim[p][target];
                if (a != null) emitAnimated(ps, glint, a, animNode[p][target], pose, light, null);
            }
        }
    }

    /** Emite quads horneados: 24 floats por quad, 4 vértices (x, y, z, u, v) y la normal en 20..22. */
    private static void emit(PoseStack ps, VertexConsumer vc, float[] q, int light, Armor3DModels.@Nullable Hit h) {
        PoseStack.Pose pose = ps.m_85850_();
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        // Quads are 24 floats each. A trailing incomplete block is ignored.
        for (int i = 0; i + 24 <= q.length; i += 24) {
            float nx = q[i + 20];
            float ny = q[i + 21];
            float nz = q[i + 22];
            // Quads marked as glowing by the hit use full light and ignore the world light.
            int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            for (int c = 0; c < 4; c++) {
                int o = i + c * 5;
                vc.m_252986_(m, q[o], q[o + 1], q[o + 2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, nx, ny, nz).m_5752_();
            }
        }
    }

    /** Como {@link #emit}, pero cada quad se transforma con la matriz 3x4 de su nodo en la pose. */
    private static void emitAnimated(PoseStack ps, VertexConsumer vc, float[] q, int[] nodes,
                                     float @Nullable [][] pose, int light, Armor3DModels.@Nullable Hit h) {
        if (pose == null) {
            emit(ps, vc, q, light, h);
            return;
        }
        PoseStack.Pose last = ps.m_85850_();
        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        int k = 0;
        for (int i = 0; i + 24 <= q.length && k < nodes.length; i += 24, k++) {
            // Each quad has one node index. Nodes outside the pose draw the quad unmoved.
            float[] d = nodes[k] >= 0 && nodes[k] < pose.length ? pose[nodes[k]] : null;
            float nx = q[i + 20];
            float ny = q[i + 21];
            float nz = q[i + 22];
            int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            if (d != null) {
                // The normal is rotated by the 3x3 part of the node matrix and renormalized,
                // because a scaled matrix changes its length.
                float rx = d[0] * nx + d[1] * ny + d[2] * nz;
                float ry = d[4] * nx + d[5] * ny + d[6] * nz;
                float rz = d[8] * nx + d[9] * ny + d[10] * nz;
                float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
                if (len > 1e-6f) {
                    nx = rx / len;
                    ny = ry / len;
                    nz = rz / len;
                }
            }
            for (int c = 0; c < 4; c++) {
                int o = i + c * 5;
                float x = q[o];
                float y = q[o + 1];
                float z = q[o + 2];
                if (d != null) {
                    float x2 = d[0] * x + d[1] * y + d[2] * z + d[3];
                    float y2 = d[4] * x + d[5] * y + d[6] * z + d[7];
                    float z2 = d[8] * x + d[9] * y + d[10] * z + d[11];
                    x = x2;
                    y = y2;
                    z = z2;
                }
                vc.m_252986_(m, x, y, z).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, nx, ny, nz).m_5752_();
            }
        }
    }

    /** Faldón: cada quad gira en X alrededor de su bisagra (meta: y, z, centro x, dirección)
     *  según el ángulo de las piernas, ponderado por su posición lateral. Con las piernas
     *  quietas se emite como malla rígida. */
    private static void emitSkirt(PoseStack ps, VertexConsumer vc, float[] q, float[] meta,
                                  float @Nullable [] legs, int light, Armor3DModels.@Nullable Hit h) {
        // Two zero leg angles give a zero rotation, so the rigid path is used.
        if (legs == null || (legs[0] == 0f && legs[1] == 0f)) {
            emit(ps, vc, q, light, h);
            return;
        }
        PoseStack.Pose pose = ps.m_85850_();
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        int k = 0;
        for (int i = 0; i + 24 <= q.length && k + 4 <= meta.length; i += 24, k += 4) {
            float yh = meta[k];
            float zh = meta[k + 1];
            float xc = meta[k + 2];
            float dir = meta[k + 3];
            // The lateral weight comes from the quad's center x over 3, clamped to ±1. With xc =
            // 1.5, w = 0.5, so the angle is 0.75 of legs[0] plus 0.25 of legs[1].
            float w = Math.max(-1f, Math.min(1f, xc / 3f));
            float a = legs[0] * (1f + w) * 0.5f + legs[1] * (1f - w) * 0.5f;
            // A positive dir keeps only positive angles and any other dir keeps only negative
            // ones, so a flap never closes through the leg.
            a = dir > 0f ? Math.max(0f, a) : Math.min(0f, a); // solo se abre hacia su lado
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            float ny = q[i + 21];
            float nz = q[i + 22];
            float rny = ny * cos - nz * sin;
            float rnz = ny * sin + nz * cos;
            int l = h != null && h.glows(q, i) ? FULL_BRIGHT : light;
            for (int c = 0; c < 4; c++) {
                int o = i + c * 5;
                float dy = q[o + 1] - yh;
                float dz = q[o + 2] - zh;
                // This rotates about the X axis through the hinge (yh, zh). X stays the same.
                float y = yh + dy * cos - dz * sin;
                float z = zh + dy * sin + dz * cos;
                vc.m_252986_(m, q[o], y, z).m_85950_(1f, 1f, 1f, 1f).m_7421_(q[o + 3], q[o + 4])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(l).m_252939_(n, q[i + 20], rny, rnz).m_5752_();
            }
        }
    }

    // === Ajuste a la caja del hueso (opcional, cacheado) =====================================

    /** Ajuste por hueso (en píxeles): translate[3] + scale[3]. */
    private static final Map<GeoBone, float[]> FIT = new MapMaker().weakKeys().makeMap();
    /** Sin ajuste: no se pudo calcular o es la identidad. */
    private static final float[] NO_FIT = new float[0];

    /** Ajuste ([dx,dy,dz,sx,sy,sz] en píxeles) o NO_FIT si no aplica. */
    private static float[] fitFor(GeoBone bone, int target) {
        float[] f = FIT.get(bone);
        if (f != null) return f;
        f = computeFit(bone, target);
        // NO_FIT is cached as well, so a bone that cannot be fitted is not measured again.
        FIT.put(bone, f);
        return f;
    }

    private static float[] computeFit(GeoBone bone, int target) {
        List<GeoCube> cubes = bone.getCubes();
        if (cubes == null || cubes.isEmpty()) return NO_FIT;
        // Only the bone's first cube is measured.
        GeoCube cube = cubes.get(0);
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Límites del primer cubo del hueso, en píxeles (los vértices vienen en bloques).
        if (cube.quads() == null) return NO_FIT;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex v : quad.vertices()) {
                Vector3f p = v.position();
                float px = p.x(), py = p.y(), pz = p.z();
                mn[0] = Math.min(mn[0], px * 16f);
                mn[1] = Math.min(mn[1], py * 16f);
                mn[2] = Math.min(mn[2], pz * 16f);
                mx[0] = Math.max(mx[0], px * 16f);
                mx[1] = Math.max(mx[1], py * 16f);
                mx[2] = Math.max(mx[2], pz * 16f);
            }
        }
        // If every quad was null or had no vertices, the minimum never dropped below the maximum.
        if (mn[0] > mx[0]) return NO_FIT; // sin vértices
        Vec3 size = cube.size();
        float[] sz = size == null ? null : new float[]{
                (float) size.f_82479_, (float) size.f_82480_, (float) size.f_82481_};
        float[] std = A3Baker.STD_BOX[target];
        float[] out = new float[6];
        boolean identity = true;
        for (int a = 0; a < 3; a++) {
            // Se prefiere el tamaño declarado del cubo si es coherente con los límites (no más
            // grande, a lo sumo 4 px más chico); si no, el de los límites.
            float ext = mx[a] - mn[a];
            // Bounds of 8 px use a declared size between 4 and 8 as it is. A size of 3 or of 9
            // falls back to the 8 px bounds.
            float act = sz != null && sz[a] > 0f && sz[a] <= ext + 0.01f && sz[a] >= ext - 4f
                    ? sz[a] : ext;
            float stdSize = std[a + 3] - std[a];
            // This is the scale from the standard box to the actual one. 10 px over a standard 8
            // gives 1.25.
            float s = act / stdSize;
            // This form also rejects NaN and infinity from a standard size of 0.
            if (!(s >= 0.4f && s <= 3f)) return NO_FIT; // escala fuera de rango: sin ajuste
            // Scales within 4% of 1 snap to exactly 1.
            if (Math.abs(s - 1f) < 0.04f) s = 1f;
            float cAct = (mn[a] + mx[a]) * 0.5f;
            float cStd = (std[a] + std[a + 3]) * 0.5f;
            // After scaling, the standard center lands on the actual center. With cStd 4, s 1.25
            // and cAct 6, t = 6 - 5 = 1.
            float t = cAct - cStd * s;
            if (s == 1f && Math.abs(cAct - cStd) < 0.05f) t = 0f; // desvíos mínimos se ignoran
            out[a] = t;
            out[a + 3] = s;
            if (s != 1f || t != 0f) identity = false;
        }
        return identity ? NO_FIT : out;
    }

    // === Render lifecycle =====================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPre(GeoRenderEvent.Entity.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        State top = find(p);
        // A nested render reuses the open session. depth makes sure only the outermost Post closes
        // it.
        if (top != null) { top.depth++; return; } // render anidado: reusa la sesión ya calculada
        if (p.m_5833_() || skipForm(p)) return;
        boolean models = !Armor3DModels.isEmpty();
        Inventory inv = p.m_150109_();
        State st = null;
        for (int i = 0; i < 4; i++) {
            ItemStack visible = inv.f_35975_.get(i);
            boolean cosmetic = false;
            if (CosmeticArmorCompat.isLoaded()) {
                ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, SLOTS[i]);
                if (cos != null) { visible = cos; cosmetic = true; }
            }
            if (visible.m_41619_()) continue;
            // La apariencia decide el modelo; el brillo es el del ítem real.
            ItemStack look = cosmetic ? null : ArmorSkin.lookOf(visible);
            // The glint comes from the real item, read before the look replaces it.
            boolean foil = visible.m_41790_();
            if (look != null) visible = look;
            Armor3DModels.Hit h = models ? Armor3DModels.lookup(visible, i) : null;
            if (h == null) {
                // Sin modelo 3D pero con apariencia: se guarda para la capa de armaduras de DMZ.
                if (look != null) {
                    // A session is created for a 2D look alone, so the DMZ layer can find it.
                    if (st == null) st = new State(p);
                    st.skin[i] = look;
                }
                continue;
            }
            if (st == null) st = new State(p);
            st.hits[i] = h;
            st.foil[i] = foil;
        }
        // Manos: 0 = principal, 1 = secundaria (slots 4 y 5).
        ItemStack[] hands = {p.m_21205_(), p.m_21206_()};
        // Hands are looked up only when models are loaded.
        for (int i = 0; i < 2 && models; i++) {
            Armor3DModels.Hit h = Armor3DModels.lookupHand(hands[i]);
            if (h == null) continue;
            if (st == null) st = new State(p);
            st.hits[4 + i] = h;
            st.foil[4 + i] = hands[i].m_41790_();
        }
        // Players with nothing to draw get no session, and onPost finds nothing for them.
        if (st == null) return;
        boolean ownTail = hasOwnTail(p);
        boolean hairShown = hairShown(p, st.hits[3]);
        for (int i = 0; i < 6; i++) {
            Armor3DModels.Hit h = st.hits[i];
            if (h == null) continue;
            // Cola y grupos de pelo del modelo: "show"/"hide" fijos, o en modo automático se
            // ocultan si el jugador ya muestra los suyos.
            boolean hideTail = hide(h.entry().tailMode(), ownTail);
            boolean hideHair = hide(h.entry().hairGroupsMode(), hairShown);
            // The variant replaces the hit for the rest of the session.
            if (hideTail || hideHair)
                st.hits[i] = Armor3DModels.variant(h, hideTail, hideHair);
        }
        st.firstPerson = firstPerson(p);
        try {
            pickCombat(st, p, event.getPartialTick());
        } catch (RuntimeException | LinkageError e) {
            // The session is still pushed, so the pieces are drawn without combat.
            st.combat = null; // falló el combate: este jugador se queda sin animación, sin tumbar el render
            st.blendCount = 0;
        }
        ACTIVE.push(st);
    }

    /** "show" nunca oculta, "hide" siempre; cualquier otro modo oculta si el jugador muestra lo suyo. */
    private static boolean hide(String mode, boolean ownedDefault) {
        if ("show".equals(mode)) return false;
        if ("hide".equals(mode)) return true;
        return ownedDefault;
    }

    /** true si el jugador muestra una cola propia según su raza, forma y estado. */
    static boolean hasOwnTail(AbstractClientPlayer p) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats == null) return false;
            var c = stats.getCharacter();
            String race = c.getRaceName() == null ? "" : c.getRaceName().toLowerCase(Locale.ROOT);
            String logic = c.getRenderLogicKey() == null ? "" : c.getRenderLogicKey();
            String form = c.getActiveForm() == null ? "" : c.getActiveForm();
            // janemba_super is tested first, so it never has a tail, even with ssj4 in its key.
            if (logic.equals("janemba_super")) return false;
            if (form.contains("supersaiyan4") || logic.contains("ssj4")) return true;
            boolean configTail = false;
            try {
                RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
                configTail = rc != null && Boolean.TRUE.equals(rc.getHasSaiyanTail());
            } catch (RuntimeException | LinkageError ignored) { }
            // Saiyans, and races whose config grants a tail, show one only while the status says
            // it is visible and the character has it.
            if (race.equals("saiyan") || configTail)
                return stats.getStatus().isTailVisible() && c.isHasSaiyanTail();
            // El resto tiene cola, salvo humanos, namekianos y majin.
            boolean tailless = race.equals("human") || race.equals("namekian") || race.equals("majin")
                    || logic.equals("human") || logic.startsWith("namekian") || logic.startsWith("majin");
            return !tailless;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** true si se ve el pelo propio del jugador: solo humanos y saiyans, y con casco 3D según su
     *  keepHair; sin casco 3D, solo si el slot de la cabeza está vacío. */
    private static boolean hairShown(AbstractClientPlayer p, Armor3DModels.@Nullable Hit helmet) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats == null) return false;
            String race = stats.getCharacter().getRaceName() == null ? ""
                    : stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
            if (!race.equals("human") && !race.equals("saiyan")) return false;
        } catch (RuntimeException | LinkageError ignored) { return false; }
        // With a 3D helmet, only keepHair set to true counts. A null keepHair counts as hidden.
        if (helmet != null) return Boolean.TRUE.equals(helmet.entry().keepHair());
        ItemStack head = p.m_150109_().f_35975_.get(3);
        if (CosmeticArmorCompat.isLoaded()) {
            ItemStack cos = CosmeticArmorCompat.getCosmeticStack(p, EquipmentSlot.HEAD);
            if (cos != null) head = cos;
        }
        return head.m_41619_();
    }

    /** Primera persona del jugador local (según DMZ, o la cámara vanilla si falla). */
    private static boolean firstPerson(AbstractClientPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player can be in first person.
        if (p != mc.f_91074_) return false;
        try {
            return FirstPersonManager.shouldRenderFirstPerson(p);
        } catch (RuntimeException | LinkageError ignored) {
            // Fallback: this player is the camera entity, the camera is first person, and no
            // screen is open.
            return p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()
                    && mc.f_91080_ == null;
        }
    }

    /** Formas (candy, oozaru) que no llevan modelos 3D. */
    private static boolean skipForm(AbstractClientPlayer p) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats == null) return false;
            String key = stats.getCharacter().getRenderLogicKey();
            return key != null && (key.equals("candy") || key.contains("oozaru"));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPost(GeoRenderEvent.Entity.Post event) {
        if (ACTIVE.isEmpty()) return;
        State st = find(event.getEntity());
        if (st == null) return;
        // A nested Post only lowers depth. Tails are restored when the outermost render ends.
        if (st.depth > 0) { st.depth--; return; } // cierra el render anidado, la sesión sigue
        restoreTail(st);
        ACTIVE.remove(st);
    }

    /** Al empezar cada frame se cierran las sesiones que quedaron abiertas y se rearman los
     * modelos si hace falta. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Sessions whose Post never fired are closed here. Their tails are restored before the
        // list is cleared, so hidden bones do not stay hidden.
        for (State st : ACTIVE) restoreTail(st);
        ACTIVE.clear();
        try {
            Armor3DModels.ensure();
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo rearmar: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        for (State st : ACTIVE) restoreTail(st);
        ACTIVE.clear();
        TRACK.clear();
        // Combo state and fit caches belong to the world being left.
        FIT.clear();
    }
}
