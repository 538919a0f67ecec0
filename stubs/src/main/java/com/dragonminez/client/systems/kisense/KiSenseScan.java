// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.world.entity.LivingEntity;

/** Ki sense: the battle power the local player senses in an entity. */
public final class KiSenseScan {
    private KiSenseScan() {
    }

    /** A player's battle power, a saga fighter's set power, or ten times another creature's health. */
    public static float getEntityBP(LivingEntity entity) {
        if (entity == null) return 0F;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
        if (data != null) return (float) data.getBattlePowerExact();
        if (entity instanceof DBSagasEntity saga) return saga.getBattlePower();
        return entity.m_21233_() * 10F;
    }
}
