/*
 * Registers two entity types under the "evsatec" namespace, one for the warrior NPC and one for
 * the ship exterior, and supplies the NPC's attribute set. ENTITY_TYPES has to be attached to the
 * mod event bus so the builders run during registration. onRegisterAttributes has to be subscribed
 * to the attribute creation event.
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

public final class GalaxyEntities {

    /**
     * The builder suppliers below run only when Forge fires entity registration, so calling get()
     * on either RegistryObject before then throws.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "evsatec");

    /** Guerrero NPC; su configuracion viene de un perfil. */
    public static final RegistryObject<EntityType<GalaxyNpcEntity>> GALAXY_NPC =
            ENTITY_TYPES.register("galaxy_npc", () -> EntityType.Builder.m_20704_(
                            (EntityType<GalaxyNpcEntity> type, net.minecraft.world.level.Level level) ->
                                    new GalaxyNpcEntity(type, level), MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("evsatec:galaxy_npc"));

    /** Estructura exterior de la nave. */
    public static final RegistryObject<EntityType<ShipExteriorEntity>> SHIP_EXTERIOR =
            ENTITY_TYPES.register("ship_exterior", () -> EntityType.Builder.m_20704_(
                            ShipExteriorEntity::new, MobCategory.MISC)
                    .m_20699_(96.0F, 49.0F)
                    .m_20702_(64)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("evsatec:ship_exterior"));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private GalaxyEntities() {
    }

    /**
     * Forge requires an attribute set for every living entity type. The NPC reuses the builder
     * from DBSagasEntity, so its base attributes follow that class rather than the profile values.
     */
    public static void onRegisterAttributes(EntityAttributeCreationEvent event) {
        event.put(GALAXY_NPC.get(), DBSagasEntity.createAttributes().m_22265_());
    }
}
