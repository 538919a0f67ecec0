package com.evsatec.mining;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jetbrains.annotations.Nullable;

/**
 * The belt's asteroid blocks: shell rock and ores. Ores drop their own XP
 * range (none under silk touch) and get extra drops from the
 * {@link SpacePickaxeItem}'s fortune. On the server, harvesting, placing and
 * removing are reported to {@link MiningHooks}.
 */
public class AsteroidBlock extends Block {

    /** Whether this block is an ore. */
    private final boolean ore;
    private final int xpMin;
    private final int xpMax;

    public AsteroidBlock(BlockBehaviour.Properties properties, boolean ore,
                         int xpMin, int xpMax) {
        super(properties);
        this.ore = ore;
        // Clamped so 0 ≤ xpMin ≤ xpMax. (-2, -5) becomes (0, 0), and (3, 1) becomes (3, 3).
        this.xpMin = Math.max(0, xpMin);
        this.xpMax = Math.max(this.xpMin, xpMax);
    }

    public boolean isOre() {
        return ore;
    }

    public int getExpDrop(BlockState state, LevelReader level, RandomSource random,
                          BlockPos pos, int fortuneLevel, int silkTouchLevel) {
        // No XP for shell rock, under silk touch, or when the clamped range is 0..0.
        if (!this.ore || silkTouchLevel > 0 || this.xpMax <= 0) {
            return 0;
        }
        return Mth.m_216271_(random, this.xpMin, this.xpMax);
    }

    /**
     * Ore drops broken with a {@link SpacePickaxeItem} grow by the pickaxe's
     * fortune bonus: floor of count × bonus, plus one more by the chance of
     * the fraction, capped at the stack's max size. Non-ore blocks, other
     * tools and a zero bonus pass the drops through untouched.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.m_49635_(state, params);
        if (this.ore && !drops.isEmpty()) {
            ItemStack tool = params.m_287159_(LootContextParams.f_81463_);
            if (tool != null && tool.m_41720_() instanceof SpacePickaxeItem) {
                Entity breaker = params.m_287159_(LootContextParams.f_81455_);
                double bonus = MiningSettings.get()
                        .fortune(SpacePickaxeItem.effectiveLevel(tool, breaker));
                if (bonus <= 0.0) {
                    return drops;
                }
                RandomSource random = params.m_287258_().m_213780_();
                List<ItemStack> out = new ArrayList<>(drops.size());
                for (ItemStack stack : drops) {
                    // Empty stacks are left out of the result instead of being copied.
                    if (stack.m_41619_()) {
                        continue;
                    }
                    // Works on a copy so the stacks from the parent loot stay unchanged.
                    ItemStack copy = stack.m_41777_();
                    // Example: count 2 and bonus 0.75 give raw 1.5. That is one extra for sure and
                    // a second with chance 0.5. A count of 60 with max 64 and 6 extra grows only
                    // by 4.
                    double raw = copy.m_41613_() * bonus;
                    int extra = (int) Math.floor(raw);
                    // The fractional part becomes the chance of one more item.
                    if (random.m_188500_() < raw - extra) {
                        extra++;
                    }
                    if (extra > 0) {
                        // Never grow past the stack's max size.
                        copy.m_41769_(Math.min(extra,
                                Math.max(0, copy.m_41741_() - copy.m_41613_())));
                    }
                    out.add(copy);
                }
                return out;
            }
        }
        return drops;
    }

    /**
     * Server-side harvest: awards the mined stat and exhaustion, then either
     * drops the loot or, with the pickaxe's auto-pickup, puts it into the
     * inventory and drops only what does not fit. Spawns the XP and reports
     * the harvest afterwards.
     */
    @Override
    public void m_6240_(Level level, Player player, BlockPos pos,
                        BlockState state, @Nullable BlockEntity blockEntity,
                        ItemStack tool) {
        // Client side, or a player that is not a ServerPlayer, falls back to the default harvest.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            player.m_36246_(Stats.f_12949_.m_12902_(this));
            player.m_36399_(0.005F);
            // Decided once per harvest, before any drop is handled.
            boolean captured = SpacePickaxeItem.autoPickup(tool, player);
            boolean absorbed = false;
            for (ItemStack drop : Block.m_49874_(state, serverLevel, pos,
                    blockEntity, player, tool)) {
                if (drop.m_41619_()) {
                    continue;
                }
                if (captured) {
                    ItemStack copy = drop.m_41777_();
                    // absorbed is set when the add reports success. It only controls the pickup
                    // sound. Whatever is left in copy is dropped at the block.
                    if (player.m_150109_().m_36054_(copy)) {
                        absorbed = true;
                    }
                    if (!copy.m_41619_()) {
                        Block.m_49840_(level, pos, copy);
                    }
                } else {
                    Block.m_49840_(level, pos, drop);
                }
            }
            // The sound plays once per harvest, not once per stack.
            if (absorbed) {
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12019_, SoundSource.PLAYERS, 0.2F,
                        ((level.f_46441_.m_188501_() - level.f_46441_.m_188501_()) * 0.7F + 1.0F) * 2.0F);
            }
            // Runs before the hook, so a failing hook cannot skip it.
            state.m_222967_(serverLevel, pos, tool, true);
            // A failing hook must not undo the drops and XP already given.
            try {
                MiningHooks.harvest.onHarvest(serverPlayer, pos, state, tool);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] Mineria: error al cosechar en {}: {}", pos, e.toString());
            }
        } else {
            super.m_6240_(level, player, pos, state, blockEntity, tool);
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                        BlockState oldState, boolean movedByPiston) {
        // Super runs first, so the hook sees the result of the default placement handling.
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // Only real placements on the server: piston moves and state changes of the same block are skipped.
        if (!movedByPiston && !oldState.m_60713_(state.m_60734_()) && level instanceof ServerLevel serverLevel) {
            try {
                MiningHooks.placed.onPlaced(serverLevel, pos, state);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] Mineria: error al poner un bloque en {}: {}", pos, e.toString());
            }
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState,
                        boolean movedByPiston) {
        // Only when the block really changes on the server, and not while block snapshots are restored.
        if (!state.m_60713_(newState.m_60734_())
                && level instanceof ServerLevel serverLevel
                && !serverLevel.restoringBlockSnapshots) {
            // The hook runs before super. A RuntimeException is only logged, so the removal still
            // goes ahead.
            try {
                MiningHooks.removed.onRemoved(serverLevel, pos, state);
            } catch (RuntimeException e) {
                EvsaTec.LOGGER.warn(
                        "[DB Galaxy] Mineria: error al quitar un bloque en {}: {}", pos, e.toString());
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
