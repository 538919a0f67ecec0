package com.evsatec.mining;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.TierSortingRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * 메테오 광부의 곡괭이. 레벨은 {@link #TAG} CompoundTag의 {@code Level}(1~10).
 *
 * <ul>
 *   <li>채광 속도: {@link #m_8102_} — 아스테로이드는 레벨 보정, 곡괭이 블록은 철/다이아 속도.</li>
 *   <li>마일스톤: 자동줍기 {@link MiningSettings#autoPickupLevel} /
 *       범위채굴 {@link MiningSettings#areaLevel} / 다이아티어 {@link MiningSettings#diamondTierLevel}.</li>
 *   <li>내구도: 1만 남으면 {@link #worn} — 아스테로이드 외 블록은 드롭 없음·채광속도 1.</li>
 *   <li>아스테로이드 밖: 레벨 ≥ {@link MiningSettings#diamondTierLevel}이면 다이아 티어, 아니면 철 티어.</li>
 * </ul>
 * 소유자: {@link #setOwner}. 다른 사람이 들면 레벨 1로 취급({@link #effectiveLevel}).
 */
public class SpacePickaxeItem extends PickaxeItem {

    public static final String TAG = "evsatec_pick";

    public SpacePickaxeItem(Item.Properties props) {
        // The speed and drop overrides below pick iron or diamond from the stored level instead of
        // using this tier.
        super(Tiers.DIAMOND, 1, -2.8F, props);   // 다이아 티어, 공격력 1, 공속 -2.8
    }

    // ==================== NBT 헬퍼 ====================

    public static boolean is(ItemStack s) {
        return s != null && !s.m_41619_() && s.m_41720_() instanceof SpacePickaxeItem;
    }

    /**
     * A missing tag or a stored value of 0 or less reads as 1, and anything above 10 reads as 10,
     * e.g. 15 gives 10.
     */
    public static int level(ItemStack s) {
        CompoundTag t = s.m_41737_(TAG);
        int lv = t == null ? 1 : t.m_128451_("Level");
        if (lv <= 0) lv = 1;
        return Mth.m_14045_(lv, 1, 10);
    }

    public static void setLevel(ItemStack s, int lv) {
        // Out-of-range input is clamped before storing, so setLevel(s, 0) stores 1 and setLevel(s,
        // 12) stores 10.
        s.m_41698_(TAG).m_128405_("Level", Mth.m_14045_(lv, 1, 10));
    }

    /** 소유자 UUID. 없으면 null. */
    @Nullable
    public static UUID owner(ItemStack s) {
        CompoundTag t = s.m_41737_(TAG);
        return t != null && t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
    }

    public static String ownerName(ItemStack s) {
        CompoundTag t = s.m_41737_(TAG);
        return t == null ? "" : t.m_128461_("OwnerName");
    }

    public static int serial(ItemStack s) {
        CompoundTag t = s.m_41737_(TAG);
        return t == null ? 0 : t.m_128451_("Serial");
    }

    public static void setOwner(ItemStack s, UUID owner, String name, int serial) {
        CompoundTag t = s.m_41698_(TAG);
        t.m_128362_("Owner", owner);
        // A null name is stored as an empty string, which the tooltip treats as no owner name; a
        // negative serial is stored as 0.
        t.m_128359_("OwnerName", name == null ? "" : name);
        t.m_128405_("Serial", Math.max(0, serial));
    }

    /** 폐기 표시가 붙었는지. */
    public static boolean obsolete(ItemStack s) {
        CompoundTag t = s.m_41737_(TAG);
        return t != null && t.m_128471_("Obsolete");
    }

    public static void markObsolete(ItemStack s) {
        CompoundTag t = s.m_41698_(TAG);
        t.m_128379_("Obsolete", true);
        // An obsolete pick therefore reads as level 1 everywhere, including milestones and the
        // tooltip.
        t.m_128405_("Level", 1);   // 폐기 시 레벨도 1로 되돌림
    }

    /** 레벨 → 등급 0~3 (1~3 / 4~6 / 7~9 / 10). */
    public static int tier(ItemStack s) {
        // Example: level 5 gives tier 1, level 9 gives tier 2, and only level 10 gives tier 3.
        int lv = level(s);
        if (lv >= 10) return 3;
        if (lv >= 7)  return 2;
        if (lv >= 4)  return 1;
        return 0;
    }

    /**
     * 이 곡괭이가 holder 소유로 인정되나. 소유자 UUID가 저장되어 있는데 holder 가 다르면 false.
     * (소유자가 없거나 holder 가 null 이면 true)
     */
    public static boolean ownedBy(ItemStack s, @Nullable Entity holder) {
        UUID o = owner(s);
        return o == null || holder == null || o.equals(holder.m_20148_());
    }

    /**
     * holder 기준 유효 레벨. 남의 곡괭이를 든 사람에겐 1.
     */
    public static int effectiveLevel(ItemStack s, @Nullable Entity holder) {
        // A non-owner loses every milestone above level 1, while the stored level itself stays
        // unchanged.
        return ownedBy(s, holder) ? level(s) : 1;
    }

    /** 자동줍기 마일스톤 — effectiveLevel 기준. */
    public static boolean autoPickup(ItemStack s, @Nullable Entity holder) {
        return is(s) && effectiveLevel(s, holder) >= MiningSettings.get().autoPickupLevel;
    }

    /** 범위채굴 마일스톤 — effectiveLevel 기준. */
    public static boolean area(ItemStack s, @Nullable Entity holder) {
        return is(s) && effectiveLevel(s, holder) >= MiningSettings.get().areaLevel;
    }

    /** 내구도 소진(1만 남음) 여부. */
    public static boolean worn(ItemStack s) {
        // Example: with a maximum of 250, the pick counts as worn from damage 249 on.
        return s.m_41763_() && s.m_41773_() >= s.m_41776_() - 1;
    }

    /** 다이아 티어 조건: 레벨 ≥ diamondTierLevel. {@code m_8102_}/{@code isCorrectToolForDrops} 공통. */
    private static boolean diamond(ItemStack s) {
        // Uses the stored level, not effectiveLevel, so a non-owner still gets the owner's tier.
        return level(s) >= MiningSettings.get().diamondTierLevel;
    }

    // ==================== 채굴 ====================

    /** 아스테로이드 = 레벨별 속도 · 곡괭이 블록 = {@link MiningSettings#ironSpeed}/{@link MiningSettings#diamondSpeed}. worn 이나 그 외 = 1. */
    @Override
    public float m_8102_(ItemStack s, BlockState state) {
        // The asteroid check comes before the worn check, so a worn pick still mines asteroids at
        // its level speed.
        if (state.m_60734_() instanceof AsteroidBlock) {
            return MiningSettings.get().speed(level(s));
        }
        if (worn(s)) return 1.0F;
        if (state.m_204336_(BlockTags.f_144282_)) {
            MiningSettings cfg = MiningSettings.get();
            return diamond(s) ? cfg.diamondSpeed : cfg.ironSpeed;   // 철 or 다이아 티어
        }
        return 1.0F;
    }

    /**
     * 드롭 판정 — 아스테로이드는 항상 OK(레벨무관), worn은 안 됨, 그 외는 레벨에 따른 티어(다이아/철)로 판정.
     */
    @Override
    public boolean isCorrectToolForDrops(ItemStack s, BlockState state) {
        // Same order as the speed check: asteroids drop even from a worn pick.
        if (state.m_60734_() instanceof AsteroidBlock) return true;     // 아스테로이드: 레벨 게이트 없음
        if (worn(s)) return false;                                      // 닳은 곡괭이 → 드롭 없음
        Tier eff = diamond(s) ? Tiers.DIAMOND : Tiers.IRON;
        // Only blocks in the f_144282_ tag qualify; a diamond-level pick passes diamond-tier
        // blocks, a lower one stops at iron-tier blocks.
        return state.m_204336_(BlockTags.f_144282_) && TierSortingRegistry.isCorrectTierForDrops(eff, state);
    }

    /** 스택 없는 판정 — 철 티어 기준. 아스테로이드 = 항상 true. */
    @Override
    public boolean m_8096_(BlockState state) {
        // Without a stack the level is unknown, so this falls back to iron tier even for a
        // diamond-level pick.
        if (state.m_60734_() instanceof AsteroidBlock) return true;
        return state.m_204336_(BlockTags.f_144282_) && TierSortingRegistry.isCorrectTierForDrops(Tiers.IRON, state);
    }

    /** 아스테로이드는 기본 처리 없이 true. 일반 블록은 바닐라. */
    @Override
    public boolean m_6813_(ItemStack s, Level level,
                           BlockState state, BlockPos pos, LivingEntity entity) {
        if (state.m_60734_() instanceof AsteroidBlock) return true;
        return super.m_6813_(s, level, state, pos, entity);
    }

    /**
     * 내구도 소모량을 남은 여유(내구도 1 남는 지점까지)로 제한 — 곡괭이가 부서지지 않고 worn 에서 멈춘다.
     */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack s, int amount, T entity, Consumer<T> onBroken) {
        // Example: maximum 250 and damage 247 leave 2, so a request of 5 applies 2 and the pick
        // stops at worn. A worn pick takes 0, and onBroken is never called.
        int left = s.m_41776_() - 1 - s.m_41773_();   // worn 경계까지 남은 여유
        return Math.max(0, Math.min(amount, left));
    }

    @Override
    public boolean m_6832_(ItemStack s, ItemStack repair) {
        return repair.m_150930_(MiningItems.RAW_METEORIC_IRON.get());
    }

    /** 인챈트 불가(테이블·책 모두). */
    @Override public boolean m_8120_(ItemStack s) { return false; }
    @Override public int m_6473_() { return 0; }
    @Override public boolean isBookEnchantable(ItemStack s, ItemStack book) { return false; }

    /** 레벨 10이면 반짝임 효과. */
    @Override public boolean m_5812_(ItemStack s) { return level(s) >= 10 || super.m_5812_(s); }

    // ==================== 설명 ====================

    @Override
    public Component m_7626_(ItemStack s) {
        return Component.m_237110_("evsatec.mining.pick.name", super.m_7626_(s), level(s));
    }

    @Override
    public void m_7373_(ItemStack s, @Nullable Level level, List<Component> out, TooltipFlag flag) {
        super.m_7373_(s, level, out, flag);
        MiningSettings cfg = MiningSettings.get();
        int lv = level(s);
        out.add(Component.m_237110_("evsatec.mining.pick.level",
                lv, 10).m_130940_(ChatFormatting.GOLD));
        if (obsolete(s)) out.add(Component.m_237115_("evsatec.mining.pick.obsolete").m_130940_(ChatFormatting.RED));
        out.add(Component.m_237110_("evsatec.mining.pick.speed",
                fmt(cfg.speed(lv))).m_130940_(ChatFormatting.GRAY));
        // Fortune is a fraction shown as a whole percent, e.g. 0.25 shows as 25.
        out.add(Component.m_237110_("evsatec.mining.pick.fortune",
                Math.round(cfg.fortune(lv) * 100)).m_130940_(ChatFormatting.GRAY));
        // 자동줍기 / 범위채굴 / 다이아급 채굴 = MiningSettings 규칙 한 줄씩
        out.add(lv >= cfg.autoPickupLevel
                ? Component.m_237115_("evsatec.mining.pick.auto_on").m_130940_(ChatFormatting.GREEN)
                : Component.m_237110_("evsatec.mining.pick.auto_off",
                        cfg.autoPickupLevel).m_130940_(ChatFormatting.DARK_GRAY));
        // Milestone lines use the stored level, not effectiveLevel, so they describe the pick as
        // its owner sees it.
        out.add(lv >= cfg.areaLevel
                ? Component.m_237115_("evsatec.mining.pick.area_on").m_130940_(ChatFormatting.GREEN)
                : Component.m_237110_("evsatec.mining.pick.area_off",
                        cfg.areaLevel).m_130940_(ChatFormatting.DARK_GRAY));
        out.add(Component.m_237115_(lv >= cfg.diamondTierLevel   // 일반지형도 철보다 강하게
                ? "evsatec.mining.pick.outside_diamond" : "evsatec.mining.pick.outside_iron")
                .m_130940_(ChatFormatting.DARK_AQUA));
        if (worn(s)) out.add(Component.m_237115_("evsatec.mining.pick.worn").m_130940_(ChatFormatting.RED));
        String on = ownerName(s);
        if (!on.isEmpty()) out.add(Component.m_237110_("evsatec.mining.pick.owner", on).m_130940_(ChatFormatting.DARK_GRAY));
        UUID o = owner(s);
        UUID me = MiningHooks.localPlayer.get();
        // Shown only above level 1, since a non-owner's effective level is 1 anyway and a level-1
        // pick loses nothing in other hands. The warning also needs the local player to be known.
        if (o != null && me != null && !o.equals(me) && lv > 1) {
            out.add(Component.m_237115_("evsatec.mining.pick.not_yours").m_130940_(ChatFormatting.RED));
        }
        out.add(Component.m_237115_("evsatec.mining.pick.hint")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static String fmt(float v) {
        // Whole values print without decimals and others with one, e.g. 2.0 shows "2" and 1.5
        // shows "1.5". ROOT keeps the dot separator in every locale.
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
