package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pone armadura 3D en los soportes de armadura.
 *
 * La capa de armaduras por defecto se cambia por una que se salta las piezas que
 * reemplaza un modelo 3D, y se agrega una capa propia que dibuja los modelos 3D
 * sobre las piezas del modelo del soporte.
 *
 * Si no se puede cambiar la capa, la pieza plana se ve debajo del modelo 3D.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class A3ArmorStands {

    /**
     * The order matters: StandLayer passes the position in this array to lookup as the slot
     * number, so FEET must be 0 and HEAD must be 3.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    /**
     * This holds the time in milliseconds of the last logged draw error. Every stand shares it, so
     * there is at most one warning every 10 seconds.
     */
    private static long lastError;

    private A3ArmorStands() {}

    @SubscribeEvent
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
        // This is null when no renderer is registered. A renderer of another class means another
        // mod draws armour stands.
        final Object found = event.getRenderer(EntityType.f_20529_);
        if (found instanceof ArmorStandRenderer renderer) {
            final boolean swapped = swapArmorLayer(renderer, event.getEntityModels());
            // StandLayer goes in even when the swap failed. In that case the flat piece shows
            // under the 3D model.
            renderer.m_115326_(new StandLayer(renderer));
            if (!swapped) {
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo cambiar la capa de armaduras del "
                        + "soporte: la netherite se va a ver debajo de los modelos 3D");
            }
        } else if (found != null) {
            // Nothing is added here, so that renderer keeps drawing as it did.
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] el soporte de armadura lo dibuja otro mod ({}): "
                    + "sin armaduras 3D en los soportes", found.getClass().getName());
        }
    }

    /**
     * Cambia la capa de armaduras por defecto del soporte por una {@link SkipArmorLayer}.
     *
     * La lista de capas se busca por reflexión: es el primer campo no estático de tipo
     * List de {@link LivingEntityRenderer}. Si no se encuentra, todo se queda como está.
     */
    private static boolean swapArmorLayer(final ArmorStandRenderer renderer, final EntityModelSet models) {
        try {
            List<RenderLayer<ArmorStand, ArmorStandArmorModel>> layers = null;
            // Only fields declared on LivingEntityRenderer itself are scanned, and the first
            // non-static List wins.
            for (final Field field : LivingEntityRenderer.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    // This is the renderer's own list, so setting an element changes what this
                    // renderer draws.
                    layers = (List<RenderLayer<ArmorStand, ArmorStandArmorModel>>) field.get(renderer);
                    break;
                }
            }
            if (layers == null) {
                return false;
            }
            for (int i = 0; i < layers.size(); i++) {
                final RenderLayer<ArmorStand, ArmorStandArmorModel> layer = layers.get(i);
                // This is an exact class match. A SkipArmorLayer or any other subclass is never
                // replaced, and only the first match is swapped.
                if (layer != null && layer.getClass() == HumanoidArmorLayer.class) {
                    layers.set(i, new SkipArmorLayer(renderer,
                            new ArmorStandArmorModel(models.m_171103_(ModelLayers.f_171208_)),
                            new ArmorStandArmorModel(models.m_171103_(ModelLayers.f_171261_)),
                            Minecraft.m_91087_().m_91304_()));
                    return true;
                }
            }
            return false;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] capa de armaduras del soporte: {}", e.toString());
            return false;
        }
    }

    /** ¿Esta pieza la reemplaza un modelo 3D? Lo usa la capa para saltarse esa parte. */
    static boolean covered(final ArmorStand stand, final EquipmentSlot slot) {
        // Only ARMOR-type slots can be covered. With no 3D models loaded, nothing is hidden.
        if (slot.m_20743_() != EquipmentSlot.Type.ARMOR || Armor3DModels.isEmpty()) {
            return false;
        }
        final ItemStack stack = stand.m_6844_(slot);
        if (stack.m_41619_()) {
            return false;
        }
        final Armor3DModels.Hit h = Armor3DModels.lookup(stack, slot.m_20749_());
        // Models without replace() are drawn on top of the flat piece rather than instead of it.
        return h != null && h.entry().replace();
    }

    /** La capa de armaduras normal del soporte, sin las piezas que reemplaza un modelo 3D. */
    static final class SkipArmorLayer extends HumanoidArmorLayer<ArmorStand, ArmorStandArmorModel, ArmorStandArmorModel> {

        /**
         * This is the stand being rendered. It is non-null only during m_6494_, so the visibility
         * hook knows which stand it is working for.
         */
        @Nullable
        private ArmorStand current;

        SkipArmorLayer(final RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent, final ArmorStandArmorModel inner,
                final ArmorStandArmorModel outer, final ModelManager models) {
            super(parent, inner, outer, models);
        }

        @Override
        public void m_6494_(final PoseStack ps, final MultiBufferSource buffers,
                final int light, final ArmorStand stand, final float limbSwing, final float limbSwingAmount,
                final float partialTick, final float ageInTicks, final float netHeadYaw, final float headPitch) {
            current = stand;
            try {
                super.m_6494_(ps, buffers, light, stand, limbSwing, limbSwingAmount, partialTick,
                        ageInTicks, netHeadYaw, headPitch);
            } finally {
                current = null;
            }
        }

        /**
         * Después de la visibilidad normal de la pieza, esconde todo el modelo si un
         * modelo 3D reemplaza ese slot.
         */
        @Override
        protected void m_117125_(final ArmorStandArmorModel model, final EquipmentSlot slot) {
            // super runs first, so the hiding below overrides the normal visibility for that slot.
            super.m_117125_(model, slot);
            final ArmorStand stand = current;
            // A call made outside m_6494_ has no stand, so the normal visibility stays.
            if (stand == null) {
                return;
            }
            try {
                if (covered(stand, slot)) {
                    model.m_8009_(false);
                }
            } catch (final RuntimeException ignored) {
                // La pieza plana se queda.
            }
        }
    }

    /** Las piezas 3D del soporte. */
    static final class StandLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {

        StandLayer(final RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(final PoseStack ps, final MultiBufferSource buffers,
                final int light, final ArmorStand stand, final float limbSwing, final float limbSwingAmount,
                final float partialTick, final float ageInTicks, final float netHeadYaw, final float headPitch) {
            // With no 3D models there is nothing to look up for any slot.
            if (Armor3DModels.isEmpty()) {
                return;
            }
            final ArmorStandArmorModel model = this.m_117386_();
            // This loop has four steps, one per entry of SLOTS, and i doubles as the slot number
            // for lookup.
            for (int i = 0; i < 4; i++) {
                final ItemStack stack = stand.m_6844_(SLOTS[i]);
                if (stack.m_41619_()) {
                    continue;
                }
                try {
                    final Armor3DModels.Hit h = Armor3DModels.lookup(stack, i);
                    if (h != null) {
                        draw(ps, model, stand, h, stack.m_41790_(), partialTick, buffers, light);
                    }
                } catch (final RuntimeException e) {
                    final long now = System.currentTimeMillis();
                    // The log is throttled: at most one warning every 10 seconds, across all
                    // stands.
                    if (now - lastError > 10000L) {
                        lastError = now;
                        EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] error dibujando un soporte de armadura: {}",
                                e.toString());
                    }
                }
            }
        }
    }

    private static void draw(final PoseStack ps, final ArmorStandArmorModel model,
            final ArmorStand stand, final Armor3DModels.Hit h, final boolean foil, final float partialTick,
            final MultiBufferSource buffers, final int light) {
        // A null pose draws the model unanimated. This happens when the hit has no clip or the
        // model has no rig.
        float[][] pose = null;
        final A3Anim.Clip clip = h.clip();
        final A3Anim.Rig rig = h.model().baked().rig;
        if (clip != null && rig != null) {
            // El juego va a 20 ticks por segundo, `partialTick` es la fracción del tick.
            final double seconds = ((double) stand.f_19797_ + partialTick) / 20.0 * h.entry().animationSpeed();
            pose = A3Anim.deltas(rig, clip, seconds);
        }

        // There are nine targets, 0 to 8. hasTarget skips the ones this model does not use.
        for (int target = 0; target < 9; target++) {
            if (!Armor3DRender.hasTarget(h, target)) {
                continue;
            }
            final ModelPart part = partOf(model, target);
            // The push is paired with the pop in finally, so the pose stack stays balanced when
            // drawing throws.
            ps.m_85836_();
            try {
                // Soporte pequeño: la cabeza y el resto se achican por separado.
                if (model.f_102610_) {
                    if (target == 0) {
                        ps.m_85841_(0.75F, 0.75F, 0.75F);
                        ps.m_252880_(0.0F, 1.0F, 0.0F);
                    } else {
                        ps.m_85841_(0.5F, 0.5F, 0.5F);
                        ps.m_252880_(0.0F, 1.5F, 0.0F);
                    }
                }
                // Del sistema de la pieza al del modelo 3D: en píxeles, girado 180° en Z
                // y centrado en la articulación del target.
                part.m_104299_(ps);
                // The factor 0.0625 is 1/16, one pixel of a 16-pixel block.
                ps.m_85841_(0.0625F, 0.0625F, 0.0625F);
                ps.m_252781_(Axis.f_252403_.m_252977_(180.0F));
                // JOINT is indexed by target, so it needs at least 9 entries. Subtracting the
                // joint puts it at the origin.
                final float[] j = A3Baker.JOINT[target];
                ps.m_252880_(-j[0], -j[1], -j[2]);

                // Entry offsets are applied after centring, so they are relative to the joint.
                Armor3DRender.applyEntry(ps, h.entry(), target);
                Armor3DRender.emitTarget(ps, h, target, foil, false, null, pose, buffers, light);
            } finally {
                ps.m_85849_();
            }
        }
    }

    /**
     * Dibuja los modelos 3D sobre las piezas de un {@link HumanoidModel}. `upper` elige
     * si se dibujan los targets de arriba (0 a 4) o los de abajo.
     */
    public static void drawOnHumanoid(final PoseStack ps,
            final HumanoidModel<?> model, final List<Armor3DModels.Hit> hits, final boolean upper,
            final double seconds, final MultiBufferSource buffers,
            final int light) {
        // An empty list draws nothing.
        for (final Armor3DModels.Hit h : hits) {
            float[][] pose = null;
            final A3Anim.Clip clip = h.clip();
            final A3Anim.Rig rig = h.model().baked().rig;
            if (clip != null && rig != null) {
                pose = A3Anim.deltas(rig, clip, seconds * h.entry().animationSpeed());
            }
            for (int target = 0; target < 9; target++) {
                // Targets 0 to 4 are upper and 5 to 8 are lower. Two calls, one with each value of
                // upper, draw every target exactly once.
                final boolean isUpper = target == 0 || target == 1 || target == 2 || target == 3 || target == 4;
                if (isUpper != upper || !Armor3DRender.hasTarget(h, target)) {
                    continue;
                }
                // This must match partOf. Targets 1 and 4 fall through to the body.
                final ModelPart part = switch (target) {
                    case 0 -> model.f_102808_;
                    case 2 -> model.f_102811_;
                    case 3 -> model.f_102812_;
                    case 5, 7 -> model.f_102813_;
                    case 6, 8 -> model.f_102814_;
                    default -> model.f_102810_;
                };
                ps.m_85836_();
                try {
                    part.m_104299_(ps);
                    ps.m_85841_(0.0625F, 0.0625F, 0.0625F);
                    ps.m_252781_(Axis.f_252403_.m_252977_(180.0F));
                    final float[] j = A3Baker.JOINT[target];
                    ps.m_252880_(-j[0], -j[1], -j[2]);
                    Armor3DRender.applyEntry(ps, h.entry(), target);
                    // Unlike on the stand, foil is always false here.
                    Armor3DRender.emitTarget(ps, h, target, false, false, null, pose, buffers, light);
                } finally {
                    ps.m_85849_();
                }
            }
        }
    }

    /** La pieza del soporte que le toca a un target. */
    private static ModelPart partOf(final ArmorStandArmorModel model, final int target) {
        // This must match the switch in drawOnHumanoid. Targets 1 and 4, and anything above 8, use
        // the body.
        return switch (target) {
            case 0 -> model.f_102808_; // head
            case 2 -> model.f_102811_; // right_arm
            case 3 -> model.f_102812_; // left_arm
            case 5, 7 -> model.f_102813_; // right_leg
            case 6, 8 -> model.f_102814_; // left_leg
            default -> model.f_102810_; // body
        };
    }
}
