package com.evsatec.client.armor;

import com.evsatec.armor.ArmorBonus;
import com.evsatec.armor.ArmorBonusTable;
import com.evsatec.armor.ArmorCatalog;
import com.evsatec.armor.ArmorEquip;
import com.evsatec.armor.ArmorPhases;
import com.evsatec.armor.ArmorRolls;
import com.evsatec.armor.ArmorSets;
import com.evsatec.armor.ArmorStat;
import com.evsatec.armor.ArmorText;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item tooltips for the DragonMineZ catalog.
 *
 * <p>The title shows the set's name and tier stars, followed by its theme and tier, and the
 * stored phase when phases are on. Then the piece bonus, the 2-piece bonus and the full-set
 * bonus, each dimmed until you reach it. Hold SHIFT to see the set's pieces and which are
 * missing.
 *
 * <p>With the catalog disabled a single line saying so replaces the bonuses. The 2-piece bonus
 * is only listed on sets of four or more pieces.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ArmorTooltips {

    private ArmorTooltips() {}

    /** Everything the tooltip depends on; built lines are cached per key. */
    private record Key(String set, int wornMask, boolean shift, int version, int phase, boolean rolled) {}

    /**
     * Concurrent because tooltips may be built off the render thread, as the SHIFT check allows.
     */
    private static final Map<Key, List<Component>> CACHE = new ConcurrentHashMap<>();

    static void clear() { CACHE.clear(); }

    /**
     * LOW priority adds these lines after handlers at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack();
        if (st.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(st.m_41720_());
        // Only items in the dragonminez namespace that belong to a known set get these lines.
        if (id == null || !"dragonminez".equals(id.m_135827_())) return;
        ArmorSets.ArmorSet set = ArmorSets.byItem(id);
        if (set == null) return;
        if (!ArmorClientConfig.get().tooltips) return;

        // The key holds the pieces worn (1 bit each), whether SHIFT is held, the table version,
        // the stored phase and whether the piece was rolled.
        int mask = wornMask(set);
        // SHIFT is read only on the render thread; elsewhere it counts as not held and the short
        // form is built.
        boolean shift = RenderSystem.isOnRenderThread() && Screen.m_96638_();
        boolean phases = ArmorBonusTable.client().phasesOn();
        // -1 means phases are off and suppresses the phase line; a stored 0 still shows the line
        // but is not scaled.
        int phase = phases ? ArmorPhases.stored(st) : -1;
        boolean rolled = ArmorRolls.has(st);
        Key key = new Key(set.id(), mask, shift, ArmorBonusTable.clientVersion(), phase, rolled);
        List<Component> lines = CACHE.get(key);
        if (lines == null) {
            lines = build(set, mask, shift, phase, rolled);
            // Past 512 entries the whole cache is dropped and lines are rebuilt on demand; nothing
            // is evicted singly.
            if (CACHE.size() > 512) CACHE.clear();
            CACHE.put(key, lines);
        }
        // Cached lists are immutable and shared, so only their elements are copied into the
        // tooltip.
        e.getToolTip().addAll(lines);
    }

    private static int wornMask(ArmorSets.ArmorSet set) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        int mask = 0;
        for (EquipmentSlot slot : ArmorEquip.SLOTS) {
            ResourceLocation k = ArmorEquip.key(p.m_6844_(slot));
            if (k == null) continue;
            // Bit i is the piece at index i in set.pieces(); wearing pieces 1 and 3 of four gives
            // mask 0b1010 = 10.
            int i = set.pieces().indexOf(k);
            if (i >= 0) mask |= 1 << i;
        }
        return mask;
    }

    /** The stat map scaled by the given factor. A factor of 1.0 returns the SAME map untouched.
     *  Negative values are kept as they are. */
    private static Map<ArmorStat, Double> scale(Map<ArmorStat, Double> in, double factor) {
        // The tolerance lets a ratio such as 0.9999999 return the stock map as well. With factor
        // 0.5, 12.0 becomes round(6.0) while -3.0 stays -3.0.
        if (Math.abs(factor - 1.0) < 1e-6) return in;
        Map<ArmorStat, Double> out = new EnumMap<>(ArmorStat.class);
        for (Map.Entry<ArmorStat, Double> en : in.entrySet()) {
            double v = en.getValue();
            out.put(en.getKey(), v < 0 ? v : ArmorCatalog.round(v * factor));
        }
        return out;
    }

    private static List<Component> build(ArmorSets.ArmorSet set, int mask, boolean shift,
                                        int storedPhase, boolean rolled) {
        List<Component> out = new ArrayList<>();
        ArmorBonusTable table = ArmorBonusTable.client();
        ArmorBonus stock = table.get(set);
        // A stored phase scales the bonuses to that phase; otherwise the set's own tier and values are shown.
        int phase = storedPhase > 0 ? storedPhase : ArmorCatalog.clampTier(set.tier());
        // A stored phase of 0 counts as none here, so the factor stays 1.0.
        double f = storedPhase > 0 ? table.phaseRatio(storedPhase, set.tier()) : 1.0;
        ArmorBonus bonus = new ArmorBonus(stock.enabled(), scale(stock.piece(), f),
            scale(stock.two(), f), scale(stock.full(), f));
        // Mask 0b1010 gives 2 pieces worn.
        int worn = Integer.bitCount(mask);
        int total = set.pieces().size();
        int tier = set.tier();
        int color = ArmorText.tierColor(tier);

        out.add(Component.m_237119_());
        // Title: the set's name in its tier colour.
        MutableComponent header = Component.m_237110_("evsatec.armor.tooltip.header", ArmorText.setName(set))
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color)));
        // Tier stars after the name, in the same colour.
        header.m_7220_(Component.m_237113_("  " + ArmorText.stars(tier))
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(color))));
        out.add(header);
        out.add(Component.m_237110_("evsatec.armor.tooltip.style", ArmorText.themeName(set.theme()),
            ArmorText.tierName(tier)).m_130940_(ChatFormatting.GRAY));
        // Phase line whenever phases are on; without a stored phase the set's tier is used.
        if (storedPhase >= 0) {
            out.add(Component.m_237110_("evsatec.armor.tooltip.phase", ArmorPhases.label(phase),
                String.format(Locale.ROOT, "%.2f", table.phaseIndex(phase)))
                .m_130940_(ChatFormatting.GRAY));
        }

        // The table-wide switch wins over the set's own enabled flag.
        if (!table.enabled()) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.disabled").m_130940_(ChatFormatting.DARK_GRAY));
        } else if (!bonus.enabled()) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.set_disabled").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            if (rolled) {
                // Rolled pieces show a single line instead of the set's piece bonus.
                out.add(Component.m_237115_("evsatec.armor.tooltip.piece_rolled").m_130940_(ChatFormatting.AQUA));
            } else {
                out.add(Component.m_237110_("evsatec.armor.tooltip.piece", ArmorText.bonusList(bonus.piece()))
                    .m_130940_(ChatFormatting.AQUA));
            }
            // The 2-piece bonus is only listed for sets of four or more pieces.
            if (total >= 4 && !bonus.two().isEmpty()) {
                // The count shown is capped at 2, so wearing three pieces reads 2.
                boolean on2 = worn >= 2;
                out.add(Component.m_237110_("evsatec.armor.tooltip.two", Math.min(worn, 2),
                    ArmorText.bonusList(bonus.two()))
                    .m_130940_(on2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            boolean full = worn >= total;
            out.add(Component.m_237110_("evsatec.armor.tooltip.full", worn, total,
                ArmorText.bonusList(bonus.full())).m_130940_(full ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        }

        if (shift) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.pieces").m_130940_(ChatFormatting.GRAY));
            for (int i = 0; i < total; i++) {
                Item it = ForgeRegistries.ITEMS.getValue(set.pieces().get(i));
                // An unregistered piece falls back to the path of its id.
                Component name = it != null ? it.m_41466_()
                    : Component.m_237113_(set.pieces().get(i).m_135815_());
                boolean on = (mask & (1 << i)) != 0;
                out.add(Component.m_237110_(on ? "evsatec.armor.tooltip.worn" : "evsatec.armor.tooltip.missing", name)
                    .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            out.add(Component.m_237115_("evsatec.armor.tooltip.catalog").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            out.add(Component.m_237115_("evsatec.armor.tooltip.shift").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Immutable so the cached list cannot be altered by any caller that later receives it.
        return List.copyOf(out);
    }
}
