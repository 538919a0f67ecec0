package com.evsatec.client.kiweapon;

import com.evsatec.EvsaTec;
import com.evsatec.kiweapon.KiWeaponAnims;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Registers our {@code kiweapon} baked animations into the clip map of the loaded
 * {@code dragonminez:animations/entity/races/movement.animation.json} entry, so that
 * {@code evsatec.kw_*} clips can be found and played from it.
 * <p>
 * Done lazily on use rather than once, since the target map may not be loaded yet or may be
 * replaced later. The put is idempotent (same keys, same instances).
 */
public final class KiWeaponAnimationInjector {

    private static final ResourceLocation TARGET = new ResourceLocation("dragonminez",
            "animations/entity/races/movement.animation.json");

    /**
     * Each warning is logged once per session.
     */
    private static boolean warnedMissing = false;
    private static boolean warnedFailed = false;
    /** Identity of the target we already failed to merge into — avoids retrying it on every call. */
    private static Object failedTarget = null;

    private KiWeaponAnimationInjector() {}

    /** (Re)merges the kiweapon clips into the loaded player-animation map. Safe to call repeatedly. */
    static void ensureInjected() {
        final Map<ResourceLocation, BakedAnimations> target;
        try {
            // A throw here is treated as "not ready" and retried on the next call.
            target = GeckoLibCache.getBakedAnimations();
        } catch (RuntimeException e) {
            return; // GeckoLib store not ready yet
        }
        if (target == null) return;

        final BakedAnimations player = target.get(TARGET);
        if (player == null) return;                                      // player model not loaded yet
        // Compared by identity, so a freshly loaded map instance is tried again.
        if (player == failedTarget) return;                              // already failed for this one
        // One known clip stands in for the whole set. If the kiweapon file lacks this key, the
        // merge repeats on every call.
        if (player.animations().containsKey("evsatec.kw_spin_fire")) return; // we got it — done

        final BakedAnimations kiweapon = target.get(KiWeaponAnims.FILE);
        if (kiweapon == null) {
            if (!warnedMissing) {
                warnedMissing = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se encontro {}; las armas de ki usaran las animaciones normales",
                        KiWeaponAnims.FILE);
            }
            return;
        }

        try {
            // Same-named clips already in the player map are overwritten. If the map rejects
            // writes, the failure is caught below.
            player.animations().putAll(kiweapon.animations());
            EvsaTec.LOGGER.info("[DB Galaxy] {} animaciones de armas de ki agregadas a las del jugador",
                    kiweapon.animations().size());
        } catch (RuntimeException e) {
            failedTarget = player; // don't retry the same target
            if (!warnedFailed) {
                warnedFailed = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] No se pudieron agregar las animaciones de armas de ki: {}",
                        e.toString());
            }
        }
    }
}
