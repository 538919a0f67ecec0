package com.evsatec.client.cinematic;

import com.evsatec.EvsaTec;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Work tools: during a station's animations (forging, cooking) a model of
 * the corresponding tool is drawn in the right hand instead of whatever the
 * player normally holds.
 *
 * Installation: with each layer compilation
 * ({@link GeoEntityRenderer#getRenderLayers}) the DMZ item layer is wrapped
 * in a {@link Gate} that hides the held items while the player has a work
 * tool, and our {@link ToolLayer} is added after it. If no DMZ item layer
 * is found, nothing is wrapped.
 *
 * A tool stays for {@code LINGER_TICKS} after its animation ends.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WorkTools {

    /**
     * Matched by class name, so nothing here links against these DMZ classes. Any other name
     * simply does not match.
     */
    private static final String DMZ_ITEM_LAYER =
            "com.dragonminez.client.render.layer.DMZPlayerItemInHandLayer";
    private static final String DMZ_PLAYER_RENDERER =
            "com.dragonminez.client.render.DMZPlayerRenderer";

    /**
     * NONE and null differ. NONE is one of our animations without a tool: held items are hidden
     * and nothing is drawn. null means the animation is not ours.
     */
    public enum Tool {
        NONE(null),
        HAMMER("forge_hammer"),
        KNIFE("kitchen_knife"),
        SPOON("wooden_spoon"),
        PAN("frying_pan");

        /** null for NONE. Baked model location resolved through the
         *  {@code ModelManager}; registered with ModelEvent.RegisterAdditional. */
        @Nullable
        final ResourceLocation model;

        /**
         * Example: HAMMER resolves to evsatec:item/work_tool/forge_hammer.
         */
        Tool(@Nullable String name) {
            this.model = name == null ? null
                    : new ResourceLocation("evsatec", "item/work_tool/" + name);
        }
    }

    /** How many game ticks a tool stays per entity (id) after its animation
     *  ends. */
    private static final int LINGER_TICKS = 10;

    /**
     * The last tool seen for one entity and the game time it was last seen.
     */
    private static final class Linger {
        Tool tool = Tool.NONE;
        long tick;
    }

    /**
     * Keyed by entity id. Cleared on logout and swept every 200 ticks.
     */
    private static final Map<Integer, Linger> LINGER = new HashMap<>();

    /** Stack passed to the item renderer together with the tool's baked model. */
    private static final ItemStack CARRIER = new ItemStack(Items.f_42398_);

    /** If DMZ's API turns out incompatible, it is not called again for the
     *  rest of the session. */
    private static boolean kiApiBroken;
    /**
     * Separate flags, so a failure of the play call does not stop reading animations, and the
     * reverse.
     */
    private static boolean playApiBroken;
    private static boolean warned;

    private WorkTools() {
    }

    /** The DMZ ki animation this entity is playing, or "" if none. */
    public static String kiAnimation(Entity e) {
        // LinkageError covers NoSuchMethodError and AbstractMethodError, thrown when DMZ's
        // interface no longer matches.
        if (kiApiBroken || !(e instanceof IPlayerAnimatable animatable)) {
            return "";
        }
        try {
            String anim = animatable.dragonminez$getCurrentKiAnimation();
            return anim == null ? "" : anim;
        } catch (LinkageError err) {
            kiApiBroken = true; // incompatible DMZ: no animation, no tool
            return "";
        }
    }

    /** The tool a given animation corresponds to, or null (not one of ours). */
    @Nullable
    public static Tool toolFor(String anim) {
        // Order matters: the specific cook_ prefixes must come before the plain cook_ check.
        // Examples: "evsatec.cook_taste_x" gives SPOON, "evsatec.cook_wash" gives NONE, any
        // other "evsatec.cook_" name gives PAN.
        if (!anim.startsWith("evsatec.")) return null;
        String suffix = anim.substring("evsatec.".length());
        if (suffix.startsWith("forge_")) return Tool.HAMMER;
        if (suffix.startsWith("cook_cut")) return Tool.KNIFE;
        if (suffix.startsWith("cook_wash") || suffix.startsWith("cook_scrub")
                || suffix.startsWith("cook_burnt")) return Tool.NONE;
        if (suffix.startsWith("cook_taste")) return Tool.SPOON;
        if (suffix.startsWith("cook_")) return Tool.PAN;
        return null; // other animations: no tool
    }

    /** The tool a player is working with right now. While an animation
     *  gives a tool it is remembered; afterwards it lingers for
     *  {@link #LINGER_TICKS} ticks. */
    @Nullable
    public static Tool current(AbstractClientPlayer player) {
        // NONE is non-null too, so it is remembered and lingers like a real tool.
        Tool tool = toolFor(kiAnimation(player));
        long now = player.m_9236_().m_46467_();
        Linger linger = LINGER.get(player.m_19879_());
        if (tool != null) {
            if (linger == null) {
                linger = new Linger();
                LINGER.put(player.m_19879_(), linger);
            }
            linger.tool = tool;
            linger.tick = now; // refreshed while working
            return tool;
        }
        // Example: last seen at tick 100, the tool still shows at 110 and is dropped at 111.
        if (linger != null) {
            // A stored tick later than the current game time counts as
            // expired and is removed right away.
            if (now >= linger.tick && now - linger.tick <= LINGER_TICKS) {
                return linger.tool;
            }
            LINGER.remove(player.m_19879_());
        }
        return null;
    }

    /** Plays an animation on the local player, if it implements DMZ's
     *  interface. */
    public static boolean playLocal(String animation, boolean hold) {
        Minecraft mc = Minecraft.m_91087_();
        if (playApiBroken || !(mc.f_91074_ instanceof IPlayerAnimatable animatable)) {
            return false;
        }
        try {
            animatable.dragonminez$playKiAnimation(animation, hold);
            return true;
        } catch (LinkageError err) {
            playApiBroken = true;
            return false;
        }
    }

    /** Installs the Gate and ToolLayer on each layer compilation. */
    @SubscribeEvent
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        // A failure here must not break layer compilation. It is logged once per session and the
        // player renders without tools.
        try {
            install(event.getRenderer());
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Utensilios de trabajo: no se pudo agregar la capa al jugador de DMZ", e);
            }
        }
    }

    private static void install(GeoEntityRenderer renderer) {
        List<GeoRenderLayer> layers = renderer.getRenderLayers();
        // The DMZ player renderer gets the ToolLayer even when no item layer is found to wrap.
        boolean player = renderer.getClass().getName().equals(DMZ_PLAYER_RENDERER);
        for (int i = 0; i < layers.size(); i++) {
            GeoRenderLayer layer = layers.get(i);
            // Compilation can run again on the same renderer. Returning at the first Gate or
            // ToolLayer prevents double wrapping.
            if (layer instanceof Gate || layer instanceof ToolLayer) {
                return; // already installed
            }
            if (layer.getClass().getName().equals(DMZ_ITEM_LAYER)) {
                // Replaced at the same index, so the order relative to other layers holds.
                layers.set(i, new Gate<>(renderer, layer));
                player = true;
            }
        }
        if (player) {
            // Appended last, so the tool is painted after every other layer.
            renderer.addRenderLayer(new ToolLayer<>(renderer));
        }
    }

    /** Wraps DMZ's item layer: during a work tool, nothing of the real item
     *  shows in either hand; otherwise it delegates. */
    static final class Gate<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        private final GeoRenderLayer<T> inner;

        Gate(GeoRenderer<T> renderer, GeoRenderLayer<T> inner) {
            super(renderer);
            this.inner = inner;
        }

        @Override
        public void preRender(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
            inner.preRender(poseStack, animatable, bakedModel,
                    renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }

        @Override
        public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            inner.render(poseStack, animatable, bakedModel,
                    renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  float partialTick, int packedLight, int packedOverlay) {
            // Both hands are hidden, also for NONE, even though only the right hand gets a tool.
            if (animatable instanceof AbstractClientPlayer player && hand(bone) && current(player) != null) {
                return; // the tool occupies its place: nothing real in the hand
            }
            inner.renderForBone(poseStack, animatable, bone,
                    renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }

    /** Paints the tool model at the right hand bone. Added after DMZ's
     *  item layer. */
    static final class ToolLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        ToolLayer(GeoRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  float partialTick, int packedLight, int packedOverlay) {
            // The tool is drawn only at the right-hand item bone.
            if (!RIGHT.equals(bone.getName()) || !(animatable instanceof AbstractClientPlayer player)) {
                return;
            }
            // Invisible players show no tool.
            if (player.m_20145_()) {
                return;
            }
            Tool tool = current(player);
            if (tool == null || tool.model == null) {
                return; // no tool to draw
            }
            Minecraft mc = Minecraft.m_91087_();
            BakedModel model = mc.m_91304_().getModel(tool.model);
            if (model == null || model == mc.m_91304_().m_119409_()) {
                return; // not loaded / missing model: does not paint a cube
            }
            // Every early return comes before this push, so each push is paired with the pop
            // below.
            poseStack.m_85836_();
            // Move to the bone's pivot and apply its rotation.
            RenderUtils.translateAndRotateMatrixForBone(poseStack, bone);
            // Orient and offset the item so it sits in the hand.
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            poseStack.m_252880_(-0.05F, 0.135f, -0.1F);
            mc.m_91291_().m_115143_(CARRIER, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false,
                    poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, model);
            poseStack.m_85849_();
            // Rebind the model's buffer for the remaining bones.
            bufferSource.m_6299_(renderType);
        }
    }

    /**
     * Must match the bone names in DMZ's player model, or nothing is hidden or drawn.
     */
    private static final String RIGHT = "right_hand_item";
    private static final String LEFT = "left_hand_item";

    private static boolean hand(GeoBone bone) {
        String name = bone.getName();
        return RIGHT.equals(name) || LEFT.equals(name);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from a previous session could match unrelated entities.
        LINGER.clear();
    }

    /** Sweeps expired lingering tools, so entries of entities that are no
     *  longer rendered do not pile up. Runs every 200 ticks. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || LINGER.isEmpty()) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Sweeps only when game time is a multiple of 200.
        if (now % 200 != 0) {
            return;
        }
        // Uses the same expiry as current(): older than LINGER_TICKS or stamped later than now.
        LINGER.values().removeIf(linger -> now - linger.tick > LINGER_TICKS || now < linger.tick);
    }

    /** Registers the tool models as additional models so they get baked. */
    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Models {
        private Models() {
        }

        @SubscribeEvent
        public static void onRegisterModels(ModelEvent.RegisterAdditional event) {
            // NONE has no model and is skipped.
            for (Tool t : Tool.values()) {
                if (t.model != null) {
                    event.register(t.model);
                }
            }
        }
    }
}
