package com.evsatec.npc;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Ganchos reemplazables para los NPC; por defecto no hacen nada. */
public final class NpcHooks {
    /**
     * Static holder only. The hooks are volatile so that a replacement assigned on one thread is
     * seen by others. Each default does nothing: no hit is blocked and guards target nothing.
     */
    private NpcHooks() {
    }

    /**
     * Especial de una fase de un boss al entrar en ella; por defecto no hace nada.
     */
    public static volatile BiConsumer<GalaxyNpcEntity, String> phaseSpecial = (npc, spec) -> {
    };

    /** Tag que marca a un NPC como guardia. */
    public static final String GUARD_TAG = "evsatec_guard";

    /** Decide si un golpe al NPC queda bloqueado; por defecto ninguno. */
    public static volatile BiPredicate<GalaxyNpcEntity, DamageSource> blockedHit = (npc, src) -> false;

    /** Decide si el NPC guardia debe atacar a este objetivo; por defecto no. */
    public static volatile BiPredicate<GalaxyNpcEntity, LivingEntity> guardTarget = (npc, t) -> false;
}
