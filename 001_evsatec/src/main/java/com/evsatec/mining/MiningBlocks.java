package com.evsatec.mining;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.RegistryObject;

/**
 * The belt's asteroid blocks: three shell rocks and six ores, all
 * {@link AsteroidBlock}s, collected in {@link #ALL} in declaration order.
 */
public final class MiningBlocks {

    /** Filled by the registrations below; exposed read-only through {@link #ALL}. */
    private static final List<RegistryObject<Block>> ALL_MUTABLE = new ArrayList<>();

    /** Every block registered here, in declaration order. */
    public static final List<RegistryObject<Block>> ALL = Collections.unmodifiableList(ALL_MUTABLE);

    /**
     * ALL_MUTABLE is declared above these fields and must stay there. Below them it would still be
     * null when rock() adds to it. Rock arguments: id, map colour, hardness, blast resistance,
     * sound, needs tool, friction.
     */
    public static final RegistryObject<Block> ASTEROID_ROCK = rock("asteroid_rock",
            MapColor.f_283947_, 2.0F, 6.0F, SoundType.f_56742_, true, 0.6F);
    public static final RegistryObject<Block> ASTEROID_REGOLITH = rock("asteroid_regolith",
            MapColor.f_283818_, 1.0F, 3.0F, SoundType.f_56739_, false, 0.6F);
    /**
     * Friction 0.98 makes both ice blocks slippery, unlike the 0.6 of the others.
     */
    public static final RegistryObject<Block> COMET_ICE = rock("comet_ice",
            MapColor.f_283828_, 1.2F, 3.0F, SoundType.f_56744_, true, 0.98F);

    /**
     * Ore arguments: id, map colour, hardness, sound, light level, XP min, XP max, friction.
     * Meteoric iron ore gives no light.
     */
    public static final RegistryObject<Block> METEORIC_IRON_ORE = ore("meteoric_iron_ore",
            MapColor.f_283877_, 3.0F, SoundType.f_56742_, 0, 1, 2, 0.6F);
    public static final RegistryObject<Block> STARDUST_ORE = ore("stardust_ore",
            MapColor.f_283832_, 2.6F, SoundType.f_56742_, 3, 1, 2, 0.6F);
    public static final RegistryObject<Block> STAR_CRYSTAL_ORE = ore("star_crystal_ore",
            MapColor.f_283869_, 3.2F, SoundType.f_154654_, 7, 2, 4, 0.6F);
    public static final RegistryObject<Block> COSMIC_ICE_CORE = ore("cosmic_ice_core",
            MapColor.f_283828_, 3.0F, SoundType.f_56744_, 5, 2, 3, 0.98F);
    public static final RegistryObject<Block> VOID_GEM_ORE = ore("void_gem_ore",
            MapColor.f_283889_, 4.5F, SoundType.f_154677_, 4, 4, 7, 0.6F);
    public static final RegistryObject<Block> KATCHIN_ASTEROID_ORE = ore("asteroid_katchin_ore",
            MapColor.f_283779_, 2.8F, SoundType.f_56742_, 1, 1, 3, 0.6F);

    private MiningBlocks() {
    }

    /** No-op: calling it loads this class, which runs the registrations above. */
    static void init() {
    }

    /** Shell rock: not an ore, no XP; needs the right tool for drops only
     *  when {@code needsTool} is set. */
    private static RegistryObject<Block> rock(String id, MapColor color, float hardness,
                                              float resistance, SoundType sound,
                                              boolean needsTool, float friction) {
        RegistryObject<Block> registered = MiningRegistry.BLOCKS.register(id,
                () -> {
                    BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_()
                            .m_284180_(color)
                            .m_60913_(hardness, resistance)
                            .m_60918_(sound)
                            .m_60911_(friction)
                            .m_280658_(NoteBlockInstrument.BASEDRUM);
                    if (needsTool) {
                        properties = properties.m_60999_();
                    }
                    // Never an ore and XP range 0..0, so getExpDrop always returns 0 for shell
                    // rock.
                    return new AsteroidBlock(properties, false, 0, 0);
                });
        // Added in call order, which makes ALL follow declaration order.
        ALL_MUTABLE.add(registered);
        return registered;
    }

    /** Ore: blast resistance 6, constant light, always needs the right tool
     *  for drops, and drops XP between {@code xpMin} and {@code xpMax}. */
    private static RegistryObject<Block> ore(String id, MapColor color, float hardness,
                                             SoundType sound, int lightEmission,
                                             int xpMin, int xpMax, float friction) {
        RegistryObject<Block> registered = MiningRegistry.BLOCKS.register(id,
                () -> new AsteroidBlock(BlockBehaviour.Properties.m_284310_()
                        .m_284180_(color)
                        .m_60913_(hardness, 6.0F)
                        .m_60918_(sound)
                        .m_60911_(friction)
                        .m_60953_(state -> lightEmission)
                        .m_60999_()
                        .m_280658_(NoteBlockInstrument.BASEDRUM),
                        true, xpMin, xpMax));
        ALL_MUTABLE.add(registered);
        return registered;
    }
}
