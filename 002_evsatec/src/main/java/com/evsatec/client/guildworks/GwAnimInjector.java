/*
 * Copies the animations baked from each file in WorkAnims.FILES into the animation map of one
 * fixed player movement resource in GeckoLib's baked cache. ensureInjected can be called every
 * tick: two static identity markers record the last target object that was finished or that
 * failed, so calls return at once until a reload bakes a new target object. A failure to read the
 * cache or to write into the target ends the pass, with at most one warning logged.
 */
package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.WorkAnims;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GwAnimInjector {

    private static final ResourceLocation TARGET = new ResourceLocation(
            "dragonminez", "animations/entity/races/movement.animation.json");
    private static Object doneTarget = null;
    /**
     * Holds a target whose map rejected insertion, so that object is never retried.
     */
    private static Object failedTarget = null;
    /**
     * Never reset, so the warning is logged at most once per client run, even across reloads.
     */
    private static boolean warnedFailed = false;

    private GwAnimInjector() {}

    public static void ensureInjected() {
        final Map<ResourceLocation, BakedAnimations> all;
        try {
            all = GeckoLibCache.getBakedAnimations();
        } catch (RuntimeException e) {
            // No marker is set here, so the next call simply tries again.
            return;
        }
        if (all == null) return;

        // A reload replaces the baked object, so identity tells whether this one was handled already.
        final BakedAnimations target = all.get(TARGET);
        if (target == null || target == doneTarget || target == failedTarget) return;

        int injected = 0;
        for (ResourceLocation file : WorkAnims.FILES) {
            final BakedAnimations src = all.get(file);
            if (src == null || src.animations().isEmpty()) continue;

            // Skip files whose first animation is already present in the target.
            Iterator<String> it = src.animations().keySet().iterator();
            if (it.hasNext() && target.animations().containsKey(it.next())) continue;

            try {
                Map<String, Animation> live = target.animations();
                // putAll writes straight into the target's map and replaces same-named entries, so
                // a source animation wins over a target one of the same name.
                live.putAll(src.animations());
                injected += src.animations().size();
            } catch (RuntimeException e) {
                failedTarget = target;
                if (!warnedFailed) {
                    warnedFailed = true;
                    EvsaTec.LOGGER.warn("[DB Galaxy] Gremio: no se pudieron agregar las animaciones de {}: {}",
                            file, e.toString());
                }
                return;
            }
        }
        // Marked done even when nothing was added, for example when every source was missing or
        // already present.
        doneTarget = target;
        if (injected > 0) {
            EvsaTec.LOGGER.info("[DB Galaxy] Gremio: {} animaciones de trabajo agregadas a las del jugador", injected);
        }
    }
}
