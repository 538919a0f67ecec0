/*
 * Creates a Forge deferred register for the 'evsatec' namespace and adds three entity types to it,
 * each built from a constructor reference, a mob category, a size, a tracking value and, for the
 * two MISC types, further builder settings. onRegisterAttributes supplies attributes only for the
 * NPC type, since the other two classes are not living entities.
 */
package com.evsatec.npc;

import com.evsatec.ship.ShipExteriorEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity types registered by EvsaTec.
 *
 *   galaxy_npc     Configurable NPCs (see NpcProfile).
 *
 *   ship_exterior  Large ship hull (see ShipExteriorEntity).
 *
 *   event_prop     Animated event props (see EventPropEntity).
 */
public final class GalaxyEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "evsatec");

    /**
     * The builder suppliers run only when the register fires, so a RegistryObject's get() works
     * only after registration.
     */
    public static final RegistryObject<EntityType<GalaxyNpcEntity>> GALAXY_NPC =
            ENTITY_TYPES.register("galaxy_npc",
                    () -> EntityType.Builder.<GalaxyNpcEntity>m_20704_(GalaxyNpcEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.8f)
                            .m_20702_(10)
                            .m_20712_("evsatec:galaxy_npc"));

    public static final RegistryObject<EntityType<ShipExteriorEntity>> SHIP_EXTERIOR =
            ENTITY_TYPES.register("ship_exterior",
                    () -> EntityType.Builder.<ShipExteriorEntity>m_20704_(ShipExteriorEntity::new, MobCategory.MISC)
                            .m_20699_(96f, 49f)
                            .m_20702_(64)
                            .m_20717_(2)
                            .m_20719_()
                            .m_20712_("evsatec:ship_exterior"));

    /**
     * The size 0.9 by 1.1 equals EventPropEntity's BOX_W and BOX_H defaults; its m_6972_ rebuilds
     * the size from those synced values.
     */
    public static final RegistryObject<EntityType<EventPropEntity>> EVENT_PROP =
            ENTITY_TYPES.register("event_prop",
                    () -> EntityType.Builder.<EventPropEntity>m_20704_(EventPropEntity::new, MobCategory.MISC)
                            .m_20699_(0.9f, 1.1f)
                            .m_20702_(10)
                            .m_20717_(1)
                            .m_20719_()
                            .m_20712_("evsatec:event_prop"));

    private GalaxyEntities() {
    }

    /**
     * Reads GALAXY_NPC.get(), so it must run after ENTITY_TYPES has registered; the attribute
     * builder is finished with m_22265_ before being stored for that type.
     */
    public static void onRegisterAttributes(EntityAttributeCreationEvent event) {
        // GalaxyNpcEntity uses DragonMineZ's saga entity attributes.
        event.put(GALAXY_NPC.get(), DBSagasEntity.createAttributes().m_22265_());
        // Props and ships carry no attributes (no living state).
    }
}
