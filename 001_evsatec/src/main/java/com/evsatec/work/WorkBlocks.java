/*
 * Creates the block DeferredRegister for the evsatec namespace and adds five entries whose
 * suppliers build the blocks only when the register fires. One entry is a ScrapPileBlock. The
 * other four are DropExperienceBlock ores, each copying properties from an existing Blocks field,
 * overriding some of them and giving an experience range from 1–4 up to 3–7. BLOCKS is declared
 * before the entries because static initializers run in text order and each entry calls
 * BLOCKS.register. The entries resolve only after BLOCKS is attached to the mod bus by
 * WorkRegistry.register, and WorkItems builds a block item for each one under the same id.
 */
package com.evsatec.work;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 5 个自定方块：废金属堆与四种矿石。
 */
public final class WorkBlocks {

    /** 方块注册表。 */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "evsatec");

    /**
     * The class only holds static registry fields, and the private constructor stops it from being
     * instantiated.
     */
    private WorkBlocks() {
    }

    /** 废金属堆，见 {@link ScrapPileBlock}。 */
    public static final RegistryObject<Block> SCRAP_PILE = BLOCKS.register(
            "scrap_pile",
            () -> new ScrapPileBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283748_)
                            .m_60913_(0.8f, 1.5f)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_278166_(PushReaction.DESTROY)));

    /** 凯红晶矿。需正确工具采掘，给 1~4 经验。 */
    public static final RegistryObject<Block> KATCHIN_ORE = BLOCKS.register(
            "katchin_ore",
            () -> new DropExperienceBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_49996_)
                            .m_284180_(MapColor.f_283947_)
                            .m_60913_(3.5f, 6f)
                            .m_60999_(),
                    UniformInt.m_146622_(1, 4)));

    /** 深板岩凯红晶矿。 */
    public static final RegistryObject<Block> DEEPSLATE_KATCHIN_ORE = BLOCKS.register(
            "deepslate_katchin_ore",
            () -> new DropExperienceBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_152468_)
                            .m_284180_(MapColor.f_283875_)
                            .m_60913_(5f, 6f)
                            .m_60918_(SoundType.f_154677_)
                            .m_60999_(),
                    UniformInt.m_146622_(1, 4)));

    /**
     * 能量晶矿。硬度 3.5、亮度 6，需正确工具采掘，给 2~5 经验。
     */
    public static final RegistryObject<Block> ENERGY_CRYSTAL_ORE = BLOCKS.register(
            "energy_crystal_ore",
            () -> new DropExperienceBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50089_)
                            .m_284180_(MapColor.f_283869_)
                            .m_60913_(3.5f, 4f)
                            .m_60953_(state -> 6)
                            .m_60999_(),
                    UniformInt.m_146622_(2, 5)));

    /**
     * 外星矿。硬度 4.5、亮度 4，需正确工具采掘，给 3~7 经验。
     */
    public static final RegistryObject<Block> ALIEN_ORE = BLOCKS.register(
            "alien_ore",
            () -> new DropExperienceBlock(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50089_)
                            .m_284180_(MapColor.f_283889_)
                            .m_60913_(4.5f, 9f)
                            .m_60953_(state -> 4)
                            .m_60999_(),
                    UniformInt.m_146622_(3, 7)));
}
