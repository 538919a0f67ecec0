/*
 * Adds extra item stacks to loot from the tables that a JSON entry lists, rolling each drop
 * against its own chance. doApply stops early when the global switch is off or the table does not
 * match. It then builds a multiplier from the group's global value and, when a player is found,
 * from playerBonus. For each Drop it adds the looting bonus only in the mob group, caps the chance
 * at 1, rolls once, picks a count and splits that count into stacks. The static fields are
 * volatile and shared, so changing them affects every instance at once.
 */
package com.evsatec.work;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数据驱动的全局战利品修改器：对列出的战利品表按概率追加额外掉落，概率与数量由 JSON 声明。
 *
 * <p>按 {@link #group} 选用倍率：mob 用 {@link #mobMultiplier}，chest 用 {@link #chestMultiplier}；
 * 再乘以 {@link #playerBonus} 给出的玩家倍率。
 */
public class WorkLootModifier extends LootModifier {

    /** 总开关。 */
    public static volatile boolean enabled = true;
    /** group=mob 的表的全局倍率。 */
    public static volatile double mobMultiplier = 1.0;
    /** group=chest 的表的全局倍率。 */
    public static volatile double chestMultiplier = 1.0;

    /**
     * 按玩家的额外倍率，默认 1.0。
     */
    public static volatile ToDoubleFunction<Player> playerBonus =
            p -> 1.0;

    /** 单条额外掉落：物品、命中概率、数量范围及每级抢夺附加概率。 */
    public record Drop(ResourceLocation item, float chance, int min, int max, float looting) {
        /**
         * chance must be present in the JSON. min and max default to 1 and looting defaults to 0,
         * so an entry with only item and chance yields one item.
         */
        public static final Codec<Drop> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.f_135803_.fieldOf("item").forGetter(Drop::item),
                Codec.FLOAT.fieldOf("chance").forGetter(Drop::chance),
                Codec.INT.optionalFieldOf("min", 1).forGetter(Drop::min),
                Codec.INT.optionalFieldOf("max", 1).forGetter(Drop::max),
                Codec.FLOAT.optionalFieldOf("looting", 0f).forGetter(Drop::looting)
        ).apply(i, Drop::new));
    }

    /**
     * Memoized so that codec() and the registry share one Codec instance. tables and drops are
     * required, and group falls back to chest.
     */
    public static final Supplier<Codec<WorkLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(i -> LootModifier.codecStart(i).and(i.group(
                    ResourceLocation.f_135803_.listOf().fieldOf("tables").forGetter(m -> m.tables),
                    Drop.CODEC.listOf().fieldOf("drops").forGetter(m -> m.drops),
                    Codec.STRING.optionalFieldOf("group", "chest").forGetter(m -> m.group)
            )).apply(i, WorkLootModifier::new))
    );

    private final List<ResourceLocation> tables;
    /** 用于快速判断表是否命中。 */
    private final Set<ResourceLocation> tableSet;
    private final List<Drop> drops;
    /** 倍率分组：mob 或 chest（默认）。 */
    private final String group;

    public WorkLootModifier(LootItemCondition[] conditions, List<ResourceLocation> tables,
                            List<Drop> drops, String group) {
        super(conditions);
        this.tables = List.copyOf(tables);
        this.tableSet = new HashSet<>(tables);
        this.drops = List.copyOf(drops);
        // Any group other than mob takes the chest path. For example, "boss" uses chestMultiplier
        // and never gets a looting bonus.
        this.group = group == null ? "chest" : group;
    }

    @NotNull
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        if (!enabled || !tableSet.contains(context.getQueriedLootTableId())) {
            return loot;
        }
        // A negative global value is clamped to 0, and so is a negative bonus. For example,
        // chestMultiplier 1.5 with a bonus of 2 gives 3.0.
        double mult = Math.max(0.0, group.equals("mob") ? mobMultiplier : chestMultiplier);
        // mob 组取击杀玩家，其他组取当前实体（若为玩家）。
        Player player =
                group.equals("mob") ? killerPlayer(context) : openerPlayer(context);
        if (player != null) {
            try {
                mult *= Math.max(0.0, playerBonus.applyAsDouble(player));
            } catch (RuntimeException ignored) {
                // 玩家倍率函数出错时忽略，沿用当前倍率。
            }
        }
        // A zero product stops here, before any random value is drawn.
        if (mult <= 0.0) {
            return loot;
        }
        int looting = group.equals("mob") ? Math.max(0, context.getLootingModifier()) : 0;
        RandomSource random = context.m_230907_();
        for (Drop d : drops) {
            // 基础概率加抢夺加成，乘倍率，上限 1.0
            double chance = (d.chance + looting * d.looting) * mult;
            // For example, chance 0.05, looting 3 at 0.02 each and mult 2 give (0.05 + 0.06) * 2 =
            // 0.22. A product above 1 is clamped to 1, so the roll always hits.
            chance = Math.min(1.0, chance);
            if (chance <= 0.0 || random.m_188500_() >= chance) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(d.item);
            // If the id is missing from the registry or resolves to Items.f_41852_, only this drop
            // is skipped.
            if (item == null || item == Items.f_41852_) {
                continue; // 未知物品：跳过
            }
            // min is raised to at least 1 and max to at least min. For example, min 0 and max -2
            // become 1 and 1, so every hit adds at least one item.
            int min = Math.max(1, d.min);
            int max = Math.max(min, d.max);
            int total = min + (max > min ? random.m_188503_(max - min + 1) : 0);
            int cap = Math.max(1, new ItemStack(item).m_41741_()); // 按最大堆叠数拆分
            // With a total of 100 and a stack limit of 64, the loop adds a stack of 64 and then a
            // stack of 36.
            while (total > 0) {
                int n = Mth.m_14045_(total, 1, cap);
                loot.add(new ItemStack(item, n));
                total -= n;
            }
        }
        // The same list comes back, with any extra stacks appended after the existing loot.
        return loot;
    }

    /**
     * 击杀玩家；没有时为 null。
     */
    @Nullable
    private static Player killerPlayer(LootContext context) {
        Object killer = context.m_78953_(LootContextParams.f_81456_);
        return killer instanceof Player p ? p : null;
    }

    /**
     * 当前实体，若为玩家；否则为 null。
     */
    @Nullable
    private static Player openerPlayer(LootContext context) {
        Entity opener = context.m_78953_(LootContextParams.f_81455_);
        return opener instanceof Player p ? p : null;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
