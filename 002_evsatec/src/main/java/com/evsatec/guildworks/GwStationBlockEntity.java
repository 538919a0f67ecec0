/*
 * Drives a station's GeckoLib animations: a "main" controller loops idle or cook depending on the
 * LIT state, and an "fx" controller holds one triggerable done animation per animated kind, fired
 * by celebrate. The animations are built lazily per station id and cached in a static map shared
 * by all instances. The station id comes from the block the entity currently sits on.
 */
package com.evsatec.guildworks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** GeckoLib de un puesto: idle/cook según el blockstate {@code lit}, y una animación
 *  {@code done} que se dispara con {@link #celebrate()}. */
public class GwStationBlockEntity extends GwDisplayBlockEntity implements GeoBlockEntity {

    /** Animaciones por id de puesto: idle, cook y done. */
    private static final Map<String, RawAnimation[]> ANIMS = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * False until the main controller's first call, so that first call keeps the zero transition
     * set in the constructor.
     */
    private boolean animStarted;

    public GwStationBlockEntity(BlockPos pos, BlockState state) {
        super(GuildWorks.STATION_BE.get(), pos, state);
    }

    private static RawAnimation[] anims(String id) {
        // The first lookup for an id builds three animations under the keys animation.<id>.idle,
        // .cook and .done; later lookups reuse the cached ones.
        return ANIMS.computeIfAbsent(id, k -> new RawAnimation[] {
                RawAnimation.begin().thenLoop("animation." + k + ".idle"),
                RawAnimation.begin().thenLoop("animation." + k + ".cook"),
                RawAnimation.begin().thenPlay("animation." + k + ".done")
        });
    }

    public String stationId() {
        // Falls back to the campfire id when the current block is not a GwStationBlock.
        return m_58900_().m_60734_() instanceof GwStationBlock sb ? sb.kind().id() : GwStationBlock.Kind.CAMPFIRE.id();
    }

    public boolean cooking() {
        BlockState s = m_58900_();
        // Both checks on LIT must pass; the first one protects the read for states that might not
        // have LIT.
        return s.m_61138_(GwStationBlock.LIT) && s.m_61143_(GwStationBlock.LIT);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            RawAnimation[] a = anims(stationId());
            // From the second call on the transition length is 8, so switching between idle and
            // cook blends instead of cutting.
            if (animStarted) state.getController().setTransitionLength(8);
            animStarted = true;
            return state.setAndContinue(cooking() ? a[1] : a[0]);
        }));
        // The predicate always returns STOP, so this controller plays only when an animation is
        // triggered.
        AnimationController<GwStationBlockEntity> fx = new AnimationController<>(this, "fx", 0, state -> PlayState.STOP);
        for (GwStationBlock.Kind k : GwStationBlock.Kind.values()) {
            // The terminal's tier is -1, so no done animation is registered for it.
            if (k.tier() >= 0) fx.triggerableAnim("done_" + k.id(), anims(k.id())[2]);
        }
        controllers.add(fx);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Dispara la animación {@code done} de este puesto. */
    public void celebrate() {
        // The name must match the "done_" + id registered in registerControllers; an id that was
        // never registered has no animation to play.
        triggerAnim("fx", "done_" + stationId());
    }
}
