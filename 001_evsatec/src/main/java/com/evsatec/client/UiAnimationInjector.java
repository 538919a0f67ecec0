package com.evsatec.client;

import com.evsatec.EvsaTec;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

// Pega las animaciones propias de la UI (p. ej. la entrada del trance de Ultra Instinto) en el
// mapa de animaciones de movimiento del jugador que ya cocio GeckoLib.
// Es idempotente (mira si ya esta), asi que se puede llamar seguido sin costo.
public final class UiAnimationInjector {
    private static final ResourceLocation SOURCE =
            EvsaTec.id("animations/entity/races/evsatec_ui.animation.json");

    private static final ResourceLocation TARGET =
            new ResourceLocation("dragonminez", "animations/entity/races/movement.animation.json");

    private static boolean warnedMissing = false;
    // Last target map that failed to patch, so that same map is not retried.
    private static Object failedTarget = null;
    private static boolean warnedFailed = false;

    private UiAnimationInjector() {}

    public static void ensureInjected() {
        // This runs before any early return below, so it is attempted on every call.
        ReferenceTransformClient.injectAnimations();
        Map<ResourceLocation, BakedAnimations> cache;
        try {
            // If the GeckoLib cache is not ready it throws. That is treated as "try again next
            // call".
            cache = GeckoLibCache.getBakedAnimations();
        } catch (RuntimeException notLoaded) {
            return;
        }
        BakedAnimations target = cache.get(TARGET);
        // The marker key makes repeat calls no-ops. The identity check skips only the exact map
        // that failed, so a rebuilt map is tried again.
        if (target == null || target == failedTarget
                || target.animations().containsKey("transf.evsatec_ui_awaken")) {
            return;
        }
        BakedAnimations source = cache.get(SOURCE);
        if (source == null) {
            // Warn once only; the lookup itself repeats on every call.
            if (!warnedMissing) {
                warnedMissing = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se encontro {}; Ultra Instinto usara las animaciones normales de DMZ", SOURCE);
            }
            return;
        }
        // Never let a failure here propagate up to the caller.
        try {
            // putAll overwrites any target animation that has the same name as a source animation.
            target.animations().putAll(source.animations());
            EvsaTec.LOGGER.info("[DB Galaxy] {} animaciones de Ultra Instinto agregadas a las del jugador", source.animations().size());
        } catch (RuntimeException failed) {
            failedTarget = target;
            if (!warnedFailed) {
                warnedFailed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron agregar las animaciones de Ultra Instinto: {}", failed.toString());
            }
        }
    }
}
