// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/**
 * Holds an entity type's factory, category, size and naming, with the vanilla types built through
 * the Builder; the key and description id come from the registry name once it is set, and are
 * looked up through the Forge registry when missing.
 */
public class EntityType<T extends Entity> {

    public static final EntityType<Marker> f_147036_ = vanilla("marker", Builder.<Marker>m_20704_(Marker::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", Builder.<net.minecraft.world.entity.player.Player>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;
    @Nullable private ResourceLocation key;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, int clientTrackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> t = builder.m_20712_(name);
        t.setRegistryName(new ResourceLocation("minecraft", name));
        return t;
    }

    /** The registry hands the type its name when it is registered. */
    public void setRegistryName(ResourceLocation key) {
        this.key = key;
        this.descriptionId = "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Nullable public static ResourceLocation m_20613_(EntityType<?> type) {
        if (type.key == null) {
            ResourceLocation k = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (k != null) type.setRegistryName(k);
        }
        return type.key;
    }

    @Nullable public T m_20615_(Level level) {
        return factory.m_20721_(this, level);
    }

    public String m_20675_() { m_20613_(this); return descriptionId; }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    public EntityDimensions m_20680_() { return dimensions; }

    /**
     * Gives the registry name when one is found, and the description id only otherwise, where the
     * game's type gives the description id.
     */
    public String toString() { return m_20613_(this) != null ? key.toString() : descriptionId; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> m_20699_(float width, float height) { this.dimensions = EntityDimensions.m_20395_(width, height); return this; }

        public Builder<T> m_20719_() { this.fireImmune = true; return this; }

        public Builder<T> m_20702_(int range) { this.clientTrackingRange = range; return this; }

        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; }

        public EntityType<T> m_20712_(String id) {
            EntityType<T> t = new EntityType<>(factory, category, dimensions, fireImmune, clientTrackingRange, updateInterval);
            t.descriptionId = "entity." + id.replace(':', '.');
            return t;
        }
    }
}
