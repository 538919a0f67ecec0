package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Lo que lleva en la mano un patrullero mientras trabaja: herramientas, cañas y
 * la cuchara de madera.
 */
final class WorkerHands {
    private WorkerHands() {}

    /** Clase del renderer de jugador de DMZ al que se le agrega la capa de la cuchara. */
    private static final String DMZ_PLAYER_RENDERER = "com.dragonminez.client.render.DMZPlayerRenderer";

    /** El hueso de la mano derecha donde van los items. */
    private static final String RIGHT = "right_hand_item";

    /** El modelo de la cuchara. */
    static final ResourceLocation SPOON = new ResourceLocation("evsatec", "item/work_tool/wooden_spoon");

    /** Item que se presta para dibujar el modelo de la cuchara. */
    private static final ItemStack CARRIER = new ItemStack(Items.f_42398_);

    /**
     * Shared stacks cached by tool kind (0-7) and tier (0-4). Every worker gets the same instance,
     * so callers must not modify a returned stack.
     */
    private static final ItemStack[][] STACKS = new ItemStack[8][5];

    @Nullable
    private static ItemStack bowl;
    @Nullable
    private static ItemStack galacticRod;
    private static boolean warned;

    /** Los cinco niveles de cada tipo de herramienta; {@code null} si el tipo no tiene. */
    private static Item[] items(int toolKind) {
        // Kinds 4 and 5 have no entry here. stackFor handles them before calling this.
        return switch (toolKind) {
            case 1 -> new Item[] {
                Items.f_42422_, Items.f_42427_, Items.f_42385_, Items.f_42390_, Items.f_42395_ };
            case 2 -> new Item[] {
                Items.f_42423_, Items.f_42428_, Items.f_42386_, Items.f_42391_, Items.f_42396_ };
            case 3 -> new Item[] {
                Items.f_42424_, Items.f_42429_, Items.f_42387_, Items.f_42392_, Items.f_42397_ };
            case 6 -> new Item[] {
                Items.f_42421_, Items.f_42426_, Items.f_42384_, Items.f_42389_, Items.f_42394_ };
            default -> null;
        };
    }

    /** Acciones que llevan herramienta en la mano. */
    static boolean toolAction(byte action) {
        return switch (action) {
            case 1, 2, 3, 4, 5, 6, 12, 13 -> true;
            default -> false;
        };
    }

    /**
     * All conditions must hold. A speed above 0.03 counts as moving, and a tool of kind 0 means
     * nothing in hand.
     */
    static boolean working(PatrolWorkerEntity o, double speed) {
        return !o.isKnockedOut()
                && !o.isFlying()
                && o.getCharge() == 0
                && speed <= 0.03
                && toolAction(o.getAction())
                && PatrolWorkerEntity.toolKind(o.getTool()) != 0;
    }

    /** Vacía si no hay item que mostrar. */
    static ItemStack stackFor(PatrolWorkerEntity o, double speed) {
        if (!working(o, speed)) {
            return ItemStack.f_41583_;
        }

        byte t = o.getTool();
        int kind = PatrolWorkerEntity.toolKind(t);
        // Tier is clamped to 0-4 so it always indexes the five-item arrays and STACKS.
        int tier = Math.max(0, Math.min(4, PatrolWorkerEntity.toolTier(t)));

        // Returning empty when the spoon model exists leaves the hand free for SpoonLayer to draw
        // the spoon.
        if (kind == 5) {
            // Con el modelo de la cuchara la dibuja la capa; si falta, se usa el bowl de respaldo.
            if (spoonModel() != null) {
                return ItemStack.f_41583_;
            }

            if (bowl == null) {
                bowl = new ItemStack(Items.f_42399_);
            }

            return bowl;
        }

        // Below tier 3, every rod shares the single stack in slot 0.
        if (kind == 4) {
            if (tier >= 3) {
                if (galacticRod == null) {
                    // Built once. If the lookup fails, the plain rod is cached instead and the
                    // lookup is not retried.
                    try {
                        galacticRod = new ItemStack(GuildWorks.GALACTIC_ROD.get());
                    }
                    // Si el item no está disponible, caña normal.
                    catch (RuntimeException ex) {
                        galacticRod = new ItemStack(Items.f_42523_);
                    }
                }

                return galacticRod;
            }

            if (STACKS[kind][0] == null) {
                STACKS[kind][0] = new ItemStack(Items.f_42523_);
            }

            return STACKS[kind][0];
        }

        Item[] list = items(kind);

        // Also guards the STACKS index for kinds that have no row.
        if (list == null || kind >= STACKS.length) {
            return ItemStack.f_41583_;
        }

        if (STACKS[kind][tier] == null) {
            STACKS[kind][tier] = new ItemStack(list[tier]);
        }

        return STACKS[kind][tier];
    }

    /** Está cocinando de verdad, con la cuchara en la mano. */
    static boolean showsSpoon(WorkerPuppet p) {
        PatrolWorkerEntity o = p.owner;
        return o != null
                && p.handSpeed() <= 0.03
                && working(o, p.handSpeed())
                && PatrolWorkerEntity.toolKind(o.getTool()) == 5;
    }

    /**
     * El modelo horneado de la cuchara; {@code null} si falta y el ModelManager
     * devuelve su modelo de "falta".
     */
    @Nullable
    static BakedModel spoonModel() {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel m = mc.m_91304_().getModel(SPOON);
        // Compared by identity with the missing model, so a failed load counts as no spoon and
        // stackFor falls back to the bowl.
        return m != null && m != mc.m_91304_().m_119409_() ? m : null;
    }

    /** Agrega la capa de la cuchara al renderer de jugador de DMZ, una sola vez. */
    @Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
    public static final class Install {
        private Install() {}

        @SubscribeEvent
        public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
            try {
                GeoEntityRenderer renderer = event.getRenderer();

                // Matched by class name, so no compile-time reference to the DMZ renderer is
                // needed and other renderers are left alone.
                if (!renderer.getClass().getName().equals(DMZ_PLAYER_RENDERER)) {
                    return;
                }

                List<GeoRenderLayer> layers = renderer.getRenderLayers();

                // The event can fire again for the same renderer. This check keeps it to a single
                // spoon layer.
                for (GeoRenderLayer l : layers) {
                    if (l instanceof SpoonLayer) {
                        return; // ya está
                    }
                }

                renderer.addRenderLayer(new SpoonLayer<>(renderer));
            }
            // Si algo del renderer ajeno falla, se avisa una vez y se sigue sin cuchara.
            catch (RuntimeException | LinkageError e) {
                if (!warned) {
                    warned = true;
                    EvsaTec.LOGGER
                            .warn("[DB Galaxy] Patrulleros: no se pudo agregar la cuchara al dibujo de DMZ: {}",
                                    e.toString());
                }
            }
        }
    }

    /** Capa de GeckoLib que dibuja la cuchara en el hueso de la mano derecha. */
    static final class SpoonLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
        SpoonLayer(GeoRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                int packedOverlay) {
            // Only the right-hand item bone of a worker puppet gets the spoon, and only while
            // showsSpoon holds.
            if (!(animatable instanceof WorkerPuppet p) || !RIGHT.equals(bone.getName()) || p.m_20145_()
                    || !showsSpoon(p)) {
                return;
            }

            BakedModel model = spoonModel();

            if (model == null) {
                return;
            }

            // Push and pop in try/finally so the bone transform never leaks into the rest of the
            // model.
            poseStack.m_85836_();

            try {
                // Moves the pose to the bone's pivot and rotation, so the spoon follows the hand
                // animation.
                RenderUtils.translateAndRotateMatrixForBone(poseStack, bone);
                // Gira el hueso para que la cuchara quede parada en la mano.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90F));
                poseStack.m_252880_(-0.05F, 0.135F, -0.1F);
                poseStack.m_85841_(15F / 16F, 15F / 16F, 15F / 16F);

                // CARRIER only supplies a stack. What gets drawn is the spoon's baked model passed
                // here.
                Minecraft.m_91087_().m_91291_().m_115143_(CARRIER, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, model);
            } finally {
                poseStack.m_85849_();
            }

            // Vuelve a pedir el buffer de la capa para que el resto del modelo siga dibujando en él.
            bufferSource.m_6299_(renderType);
        }
    }
}
