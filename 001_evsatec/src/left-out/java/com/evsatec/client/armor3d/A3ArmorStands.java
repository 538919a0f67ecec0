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
 * Modelos 3D propios de armadura en los soportes de armadura.
 *
 * Minecraft también dibuja las armaduras normales del soporte con una capa
 * que no sabe nada de los mallados 3D: sin sustituirla, la armadura de vanilla
 * se ve debajo de los modelos 3D. Por eso hacen falta DOS piezas:
 *   1) {@link SkipArmorLayer} sustituye la capa de armaduras y oculta los
 *      slots que tenemos cubiertos.
 *   2) {@link StandLayer} añade nuestro render de mallados, con los bones y la
 *      animación del modelo.
 *
 * La capa se instala reemplazando la {@link HumanoidArmorLayer} del renderer de
 * armor stand. Si no se encuentra, las armaduras de vanilla se ven debajo de
 * los modelos 3D.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class A3ArmorStands {

    /** Orden por índice de slot de armadura: feet, legs, chest, head. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS,
            EquipmentSlot.CHEST, EquipmentSlot.HEAD};

    /**
     * Shared by every StandLayer draw failure. It limits the warning to one per 10 seconds (10_000
     * ms), so a broken piece does not flood the log on every frame.
     */
    private static long lastError;

    private A3ArmorStands() {}

    // ---------------- instalación vía event bus de mod ----------------------

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Otro mod puede haber puesto su propio renderer para el soporte.
        Object raw = event.getRenderer(EntityType.f_20529_);
        // Only a renderer of the vanilla ArmorStandRenderer type is patched. A renderer of another
        // type gets no 3D layer and falls through to the warning below.
        if (raw instanceof ArmorStandRenderer renderer) {
            // StandLayer is added even when the swap fails. The meshes still draw, but the vanilla
            // armor shows underneath them.
            boolean swapped = swapArmorLayer(renderer, event.getEntityModels());
            renderer.m_115326_(new StandLayer(renderer));
            if (!swapped) {
                EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] no se pudo cambiar la capa "
                        + "de armaduras del soporte: la netherite se va a ver "
                        + "debajo de los modelos 3D");
            }
            return;
        }
        // A null renderer is skipped silently; only a foreign renderer type is reported.
        if (raw != null) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] el soporte de armadura lo "
                    + "dibuja otro mod ({}): sin armaduras 3D en los soportes",
                    raw.getClass().getName());
        }
    }

    /**
     * Busca en la lista de capas del renderer (el primer campo List no-static
     * de {@link LivingEntityRenderer}) la {@link HumanoidArmorLayer} y la
     * sustituye por una equivalente que oculta los slots cubiertos.
     */
    private static boolean swapArmorLayer(ArmorStandRenderer renderer,
            EntityModelSet models) {
        // Any reflective or runtime failure is reported as false, so renderer setup continues
        // instead of aborting.
        try {
            @SuppressWarnings("rawtypes")
            List layers = null;
            // The first non-static field assignable to List is taken as the layer list, and the
            // loop stops there.
            for (Field f : LivingEntityRenderer.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !List.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                f.setAccessible(true);
                layers = (List) f.get(renderer);
                break;
            }
            // With no such field nothing is swapped, and the caller logs the warning.
            if (layers == null) return false;
            for (int i = 0; i < layers.size(); i++) {
                // Match EXACTO de clase: solo se sustituye la capa de vanilla;
                // las subclases se dejan como están.
                if (layers.get(i) != null && layers.get(i).getClass() == HumanoidArmorLayer.class) {
                    // Replacing at the same index keeps the layer draw order. Only the first exact
                    // match is replaced.
                    layers.set(i, new SkipArmorLayer(renderer,
                            new ArmorStandArmorModel(models.m_171103_(ModelLayers.f_171208_)),
                            new ArmorStandArmorModel(models.m_171103_(ModelLayers.f_171261_)),
                            Minecraft.m_91087_().m_91304_()));
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] capa de armaduras del soporte: {}",
                    e.toString());
            return false;
        }
    }

    /** ¿Tenemos modelo 3D para este slot del soporte con reemplazo activo? */
    static boolean covered(ArmorStand stand, EquipmentSlot slot) {
        // Non-armor slots and an empty registry are never covered, so vanilla draws them as usual.
        if (slot.m_20743_() != EquipmentSlot.Type.ARMOR || Armor3DModels.isEmpty()) return false;
        ItemStack stack = stand.m_6844_(slot);
        if (stack.m_41619_()) return false;
        // The lookup is keyed by the slot's index. StandLayer looks up by its position in SLOTS,
        // so SLOTS must keep that same order or the two would consult different entries.
        Armor3DModels.Hit h = Armor3DModels.lookup(stack, slot.m_20749_());
        // Only entries with replace() hide the vanilla armor; other entries draw the mesh on top
        // of it.
        return h != null && h.entry().replace();
    }

    // ---------------- capa de armaduras de vanilla, con los 3D --------------

    /**
     * Igual que la {@link HumanoidArmorLayer} de vanilla pero sin pintar el
     * modelo posicional para los slots cubiertos por un 3D.
     */
    static final class SkipArmorLayer extends HumanoidArmorLayer<ArmorStand, ArmorStandArmorModel, ArmorStandArmorModel> {
        // La visibilidad por slot (m_117125_) no recibe el soporte: lo
        // guardamos durante el render de la capa para consultar la cobertura.
        @Nullable
        private ArmorStand current;

        SkipArmorLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent,
                ArmorStandArmorModel inner, ArmorStandArmorModel outer, ModelManager models) {
            super(parent, inner, outer, models);
        }

        @Override
        public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light,
                ArmorStand stand, float limbSwing, float limbSwingAmount,
                float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // current is set only for the length of this call and cleared in finally, even if
            // super throws, so a stale stand is never consulted.
            this.current = stand;
            try {
                super.m_6494_(ps, buffers, light, stand, limbSwing, limbSwingAmount,
                        partialTick, ageInTicks, netHeadYaw, headPitch);
            } finally {
                this.current = null;
            }
        }

        @Override
        protected void m_117125_(ArmorStandArmorModel model, EquipmentSlot slot) {
            // Antes de pintar la pieza posicional ocultamos el slot si lo
            // cubre un 3D; así vanilla no dibuja el modelo "genérico".
            super.m_117125_(model, slot);
            // super runs first because it sets the visibility; hiding afterwards is what makes the
            // hide stick. A null current means the call came from outside m_6494_, and vanilla
            // visibility is kept.
            ArmorStand stand = this.current;
            if (stand == null) return;
            try {
                if (covered(stand, slot)) model.m_8009_(false);
            } catch (RuntimeException ignored) {
                // mejor dejar el modelo vanilla que crashear el render del soporte
            }
        }
    }

    // ---------------- dibujo de los mallados sobre el soporte ---------------

    static final class StandLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {
        StandLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light,
                ArmorStand stand, float limbSwing, float limbSwingAmount,
                float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (Armor3DModels.isEmpty()) return;
            ArmorStandArmorModel model = this.m_117386_();
            // i is both the SLOTS position and the lookup index, in the order feet, legs, chest,
            // head.
            for (int i = 0; i < SLOTS.length; i++) {
                ItemStack stack = stand.m_6844_(SLOTS[i]);
                if (stack.m_41619_()) continue;
                // Failures are caught per slot, so the remaining slots still draw.
                try {
                    Armor3DModels.Hit h = Armor3DModels.lookup(stack, i);
                    if (h == null) continue;
                    draw(ps, model, stand, h, stack.m_41790_(), partialTick, buffers, light);
                } catch (RuntimeException e) {
                    // una pieza mala no debe tirar abajo el render del soporte
                    long now = System.currentTimeMillis();
                    if (now - lastError > 10_000) {
                        lastError = now;
                        EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] error dibujando un soporte de armadura: {}",
                                e.toString());
                    }
                }
            }
        }
    }

    /**
     * Replica la posición de las partes del modelo (escala de soporte pequeño y
     * rotación/posición de cada {@code ModelPart}) y dibuja cada bone de la
     * pieza 3D debajo de su parte.
     */
    private static void draw(PoseStack ps, ArmorStandArmorModel model, ArmorStand stand,
            Armor3DModels.Hit h, boolean foil, float partialTick, MultiBufferSource buffers, int light) {
        // Pose animada de este frame (por bone); null sin clip o sin rig.
        float[][] pose = null;
        A3Anim.Clip clip = h.clip();
        A3Anim.Rig rig = h.model().baked().rig;
        if (clip != null && rig != null) {
            // Ticks are converted to seconds at 20 per second and scaled by the entry's speed. For
            // example, 100 ticks + 0.5 partial = 5.025 s, and at speed 2 that gives 10.05 s.
            double seconds = (((double) stand.f_19797_ + partialTick) / 20.0) * h.entry().animationSpeed();
            pose = A3Anim.deltas(rig, clip, seconds);
        }

        for (int target = 0; target < 9; target++) {
            // Targets 0..8 map to parts through partOf; targets without geometry are skipped.
            if (!Armor3DRender.hasTarget(h, target)) continue;
            ModelPart part = partOf(model, target);

            // Pop runs in finally so a throwing target cannot leave the stack unbalanced for later
            // targets.
            ps.m_85836_();
            try {
                // (1) escala de soporte pequeño: cabeza aparte del resto.
                if (model.f_102610_) {
                    // The translate comes after the scale, so it is in scaled units: head 1.0 ×
                    // 0.75 = 0.75, others 1.5 × 0.5 = 0.75.
                    if (target == 0) {
                        ps.m_85841_(0.75F, 0.75F, 0.75F);
                        ps.m_252880_(0.0F, 1.0F, 0.0F);
                    } else {
                        ps.m_85841_(0.5F, 0.5F, 0.5F);
                        ps.m_252880_(0.0F, 1.5F, 0.0F);
                    }
                }
                // (2) rotación/posición de la parte
                part.m_104299_(ps);
                // (3) px → bloques (1/16) y giro de 180° en Z
                ps.m_85841_(1F / 16F, 1F / 16F, 1F / 16F);
                // This flip and the joint offset match A3IconMath.standMatrix, so keep the two in
                // step.
                ps.m_252781_(Axis.f_252403_.m_252977_(180.0F));
                // (4) llevar el origen a la articulación de la parte
                float[] j = A3Baker.JOINT[target];
                // The joint is given in pixels, which is valid only because the 1/16 scale is
                // already applied.
                ps.m_252880_(-j[0], -j[1], -j[2]);
                // (5) override por entrada + bones + skirt + anim
                Armor3DRender.applyEntry(ps, h.entry(), target);
                Armor3DRender.emitTarget(ps, h, target, foil, false, null, pose, buffers, light);
            } finally {
                ps.m_85849_();
            }
        }
    }

    /**
     * Targets 5/7 and 6/8 share a leg part. Targets 1, 4 and any other value use the body.
     */
    private static ModelPart partOf(ArmorStandArmorModel model, int target) {
        return switch (target) {
            case 0 -> model.f_102808_;   // cabeza
            case 2 -> model.f_102811_;   // brazo derecho
            case 3 -> model.f_102812_;   // brazo izquierdo
            case 5, 7 -> model.f_102813_; // pierna derecha / pie derecho
            case 6, 8 -> model.f_102814_; // pierna izquierda / pie izquierdo
            default -> model.f_102810_;  // cuerpo
        };
    }
}
