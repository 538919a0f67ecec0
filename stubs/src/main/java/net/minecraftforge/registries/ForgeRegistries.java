// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/** The registries the mod reads and registers into, in the order registration fires them. */
public class ForgeRegistries {
    /**
     * Each registry is made empty on first lookup, so apart from items, which read through to the
     * game's own, it holds only what mods register; Forge's registries also hold the game's own
     * entries.
     */
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.get(ForgeRegistries.<Block>key("block"));
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.get(ForgeRegistries.<Item>key("item"));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = RegistryManager.get(ForgeRegistries.<MobEffect>key("mob_effect"));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = RegistryManager.get(ForgeRegistries.<SoundEvent>key("sound_event"));
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = RegistryManager.get(ForgeRegistries.<Enchantment>key("enchantment"));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.get(ForgeRegistries.<EntityType<?>>key("entity_type"));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.get(ForgeRegistries.<BlockEntityType<?>>key("block_entity_type"));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = RegistryManager.get(ForgeRegistries.<ParticleType<?>>key("particle_type"));

    private ForgeRegistries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }

    /** Keys of the loader's own registries. */
    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));

        private Keys() {
        }
    }
}
