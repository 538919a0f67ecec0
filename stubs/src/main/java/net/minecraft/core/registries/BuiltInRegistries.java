// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.core.registries;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BannerPattern;

/** The game's built-in registries. Items are the item stand-in's own table; the rest store what is registered. */
public class BuiltInRegistries {
    /** ITEM */
    public static final Registry<Item> f_257033_ = new ItemRegistry();
    /** PARTICLE_TYPE */
    public static final Registry<ParticleType<?>> f_257034_ = new MappedRegistry<>(Registries.f_256890_);
    /** CREATIVE_MODE_TAB */
    public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>(Registries.f_279569_);
    /** BANNER_PATTERN */
    public static final Registry<BannerPattern> f_256878_ = new MappedRegistry<>(Registries.f_256969_);
    /** SOUND_EVENT */
    public static final Registry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256840_);

    /** Items: a view of the item stand-in's table (an item's name is the one it was registered with). */
    private static final class ItemRegistry implements Registry<Item> {
        private final Map<Item, Holder.Reference<Item>> holders = new IdentityHashMap<>();

        @Override
        public ResourceKey<? extends Registry<Item>> m_123023_() {
            return Registries.f_256913_;
        }

        @Override
        public Item m_7745_(ResourceLocation id) {
            // An unknown or null id gives null here, whereas the game's item registry has a
            // default entry (air) and returns that instead.
            return id == null ? null : Item.byKey(id);
        }

        @Override
        public ResourceLocation m_7981_(Item value) {
            // A null item gives null here, whereas the game's defaulted item registry answers with
            // its default key.
            return value == null ? null : value.registryName();
        }

        private synchronized Holder.Reference<Item> holder(Item item) {
            return holders.computeIfAbsent(item, i -> new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256913_, i.registryName()), i));
        }

        @Override
        public Stream<Holder.Reference<Item>> m_203611_() {
            return Item.allByKey().values().stream().map(this::holder);
        }

        @Override
        public Optional<Holder.Reference<Item>> m_203636_(ResourceKey<Item> key) {
            return Optional.ofNullable(Item.byKey(key.m_135782_())).map(this::holder);
        }

        @Override
        public Iterator<Item> iterator() {
            return Item.allByKey().values().iterator();
        }
    }
}
