package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.cinematic.WorkTools;
import com.dragonminez.client.render.layer.DMZPlayerItemInHandLayer;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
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

/**
 * Armas dobles en el jugador de DMZ: si el arma de la mano principal es doble y la
 * otra mano está vacía, la misma arma se dibuja también en la otra mano.
 *
 * No se copia con una herramienta de trabajo activa ni cuando el jugador lleva el
 * arma a dos manos.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class A3DualWield {

    /**
     * The renderer is compared by class name only.
     */
    private static final String DMZ_PLAYER_RENDERER = "com.dragonminez.client.render.DMZPlayerRenderer";
    private static final String RIGHT = "right_hand_item";
    private static final String LEFT = "left_hand_item";
    /**
     * When set, later failures to add the layer are not logged again.
     */
    private static boolean warned;

    private A3DualWield() {}

    /** ¿El arma tiene un modelo 3D de mano marcado como doble? */
    public static boolean dual(final ItemStack stack) {
        // A null or empty stack is never dual.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        final Armor3DModels.Hit h = Armor3DModels.lookupHeld(stack);
        if (h == null) {
            return false;
        }
        final A3Registry.Held held = h.entry().held();
        // A hit without held settings does not count as dual.
        return held != null && held.dual();
    }

    @SubscribeEvent
    public static void onCompileLayers(final GeoRenderEvent.Entity.CompileRenderLayers event) {
        try {
            install(event.getRenderer());
        } catch (final RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Armas dobles: no se pudo agregar la capa al jugador de DMZ", e);
            }
        }
    }

    private static void install(final GeoEntityRenderer<?> renderer) {
        // El renderer del jugador de DMZ se reconoce por el nombre de la clase o por sus capas.
        boolean player = renderer.getClass().getName().equals(DMZ_PLAYER_RENDERER);
        for (final GeoRenderLayer layer : renderer.getRenderLayers()) {
            // A renderer that already has the copy is left alone, so compiling again adds no
            // duplicate.
            if (layer instanceof OffhandCopy<?>) {
                return;
            }
            // La capa de la mano de DMZ o la capa WorkTools$Gate.
            if (layer instanceof DMZPlayerItemInHandLayer<?>
                    || layer.getClass().getName().endsWith("WorkTools$Gate")) {
                player = true;
            }
        }
        // Other Geo renderers never get the layer.
        if (player) {
            renderer.addRenderLayer(new OffhandCopy(renderer));
        }
    }

    /** Pone el arma doble de la mano principal en el hueso de la otra mano. */
    static final class OffhandCopy<T extends AbstractClientPlayer & GeoAnimatable>
            extends DMZPlayerItemInHandLayer<T> {

        OffhandCopy(final GeoRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        @Nullable
        protected ItemStack getStackForBone(final GeoBone bone, final T animatable) {
            final String name = bone.getName();
            // When m_5737_ is RIGHT the off bone is LEFT; otherwise it is RIGHT.
            final boolean offBone = animatable.m_5737_() == HumanoidArm.RIGHT
                    ? LEFT.equals(name) : RIGHT.equals(name); // el hueso de la mano que no es la principal
            // Nothing is copied when the bone is another one or the off hand holds something.
            if (!offBone || !animatable.m_21206_().m_41619_()) {
                return null;
            }
            final ItemStack main = animatable.m_21205_();
            if (!dual(main)) {
                return null;
            }
            // Con una herramienta de trabajo activa no se copia.
            if (WorkTools.current(animatable) != null) {
                return null;
            }
            try {
                // A dos manos tampoco.
                if (!PlayerAttackHelper.isTwoHandedWielding(animatable)) {
                    return main;
                }
            } catch (final RuntimeException | LinkageError e) {
                return main;
            }
            return null;
        }
    }
}
