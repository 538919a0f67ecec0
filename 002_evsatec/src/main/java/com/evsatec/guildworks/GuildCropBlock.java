/*
 * A crop block whose ground is either the vanilla block checked in m_6266_ or any
 * GalacticSoilBlock, and whose growth rate and harvest are delegated to GuildWorksHooks. Random
 * ticks ask the growth hook for a per-tick chance and, on success, advance the age by one. A
 * main-hand click on a mature crop passes the work to the harvest hook, and only on the server.
 * Both hook calls catch RuntimeException, so a throwing hook falls back to a default chance or a
 * log line instead of breaking the tick or the click.
 */
package com.evsatec.guildworks;

import com.evsatec.EvsaTec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Cultivo genérico del catálogo: se siembra en tierra galáctica o en tierra de
 * cultivo; crecimiento al azar por tick, cosecha al hacer clic cuando está
 * maduro y partículas ambientales en ese estado. La cosecha entra por
 * {@link GuildWorksHooks#harvest}.
 */
public class GuildCropBlock extends CropBlock {

    /**
     * Catalog id used for the hook calls, the log message and the senzu check; GuildWorks passes
     * the CropDef id here.
     */
    private final String cropId;
    /**
     * Held as a supplier so the seed item does not have to exist when the block is built; m_6404_
     * resolves it on every call.
     */
    private final Supplier<Item> seed;

    public GuildCropBlock(String cropId, Supplier<Item> seed, BlockBehaviour.Properties props) {
        super(props);
        this.cropId = cropId;
        this.seed = seed;
    }

    public String cropId() {
        return cropId;
    }

    @Override
    protected ItemLike m_6404_() {
        return seed.get();
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60713_(Blocks.f_50093_) || state.m_60734_() instanceof GalacticSoilBlock;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Placement needs m_45524_ of at least 8 or a true m_45527_, plus acceptable ground below.
        // Growth in m_213898_ needs 9, so a crop at exactly 8 can stay but never grows.
        return (level.m_45524_(pos, 0) >= 8 || level.m_45527_(pos))
                && m_6266_(level.m_8055_(below), level, below);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (m_52307_(state) || level.m_45524_(pos, 0) < 9) return;
        boolean galactiveSoil = level.m_8055_(pos.m_7495_()).m_60734_() instanceof GalacticSoilBlock;
        // Default used only when the growth hook throws; otherwise the hook's value replaces it,
        // e.g. 0.25 advances roughly one tick in four.
        float chance = 0.1f;
        try {
            chance = GuildWorksHooks.growth.chance(level, pos, cropId, galactiveSoil);
        } catch (RuntimeException ignored) {
            // hook failure: default growth chance
        }
        if (random.m_188501_() < chance) {
            // The age rises by exactly one stage per successful tick, so stages are never skipped.
            level.m_7731_(pos, m_52289_(m_52305_(state) + 1), 2);
        }
    }

    @Override
    public boolean m_7370_(net.minecraft.world.level.LevelReader level, BlockPos pos,
            BlockState state, boolean isClient) {
        // Senzu always answers false here, whatever the superclass would say; every other crop
        // defers to the superclass.
        return !"senzu".equals(cropId) && super.m_7370_(level, pos, state, isClient);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !m_52307_(state)) {
            return InteractionResult.PASS;
        }
        // The hook runs only for a ServerLevel with a ServerPlayer, but the return below is
        // computed on both sides.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            try {
                GuildWorksHooks.harvest.harvest(sp, sl, pos, state, cropId);
            } catch (RuntimeException e) {
                // Only the exception's string form is logged, and the click still returns its
                // normal result.
                EvsaTec.LOGGER.error("[DB Galaxy] Cosecha {} en {}: {}", cropId, pos, e.toString());
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!m_52307_(state) || random.m_188501_() >= 0.12f) return;
        // The offsets keep particles inside the block's middle: a random value of 0.5 gives x =
        // pos + 0.5 and y = pos + 0.7.
        level.m_7106_(ParticleTypes.f_123748_,
                pos.m_123341_() + 0.2D + random.m_188500_() * 0.6D,
                pos.m_123342_() + 0.5D + random.m_188500_() * 0.4D,
                pos.m_123343_() + 0.2D + random.m_188500_() * 0.6D, 0.0D, 0.0D, 0.0D);
    }
}
