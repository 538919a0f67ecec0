/*
 * Copies the kick animations from the kick animation file into the baked animations of the
 * player's movement file in the GeckoLib cache. ensureInjected may run repeatedly. It returns
 * early until both files are baked, once the target holds a known kick animation, or for a map it
 * already failed on, and it logs each warning only once.
 */
package com.evsatec.client.kick;

import com.evsatec.EvsaTec;
import com.evsatec.kick.KickAnims;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Agrega las animaciones de patadas (del archivo del addon) al mapa de
 * animaciones horneadas del jugador de DragonMineZ.
 */
final class KickAnimationInjector {
    private static final ResourceLocation TARGET = new ResourceLocation(
            "dragonminez", "animations/entity/races/movement.animation.json");

    /**
     * Set on the first warning so that each message is logged once, not on every call.
     */
    private static boolean warnedMissing;
    private static boolean warnedFailed;
    /** Mapa sobre el que ya fallo, para no reintentar en vano. */
    private static Object failedTarget;

    private KickAnimationInjector() {
    }

    static void ensureInjected() {
        Map<ResourceLocation, BakedAnimations> baked;
        try {
            baked = GeckoLibCache.getBakedAnimations();
        } catch (RuntimeException e) {
            // The cache can't be read yet. Nothing is recorded, so a later call simply tries
            // again.
            return;
        }
        if (baked == null) {
            return;
        }

        BakedAnimations target = baked.get(TARGET);
        // Sin archivo del jugador, ya fallido o ya inyectado: nada que hacer.
        if (target == null || target == failedTarget
                || target.animations().containsKey("evsatec.kick_front_a_fire")) {
            return;
        }

        BakedAnimations source = baked.get(KickAnims.FILE);
        if (source == null) {
            if (!warnedMissing) {
                warnedMissing = true;
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] No se encontro {}; las patadas usaran las animaciones normales",
                        KickAnims.FILE);
            }
            return;
        }

        try {
            // Animations with the same name already in the player's map are overwritten by the
            // kick file's.
            target.animations().putAll(source.animations());
            EvsaTec.LOGGER.info("[DB Galaxy] {} animaciones de patadas agregadas a las del jugador",
                    source.animations().size());
        } catch (RuntimeException e) {
            // The check above compares by identity, so only this exact map is skipped and a
            // different baked map object is tried again.
            failedTarget = target;
            if (!warnedFailed) {
                warnedFailed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron agregar las animaciones de patadas: {}",
                        e.toString());
            }
        }
    }
}
