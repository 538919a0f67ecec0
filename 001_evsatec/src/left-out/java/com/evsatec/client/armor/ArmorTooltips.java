package com.evsatec.client.armor;

import com.evsatec.armor.ArmorBonus;
import com.evsatec.armor.ArmorBonusTable;
import com.evsatec.armor.ArmorCatalog;
import com.evsatec.armor.ArmorEquip;
import com.evsatec.armor.ArmorPhases;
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
 * Tooltip del armor: en cada pieza de un set muestra sus bonus (pieza / 2 piezas / set completo), las
 * piezas que lleva equipadas el jugador y la temática. Con el armor desactivado se avisa en vez de mostrar
 * bonus que no se aplican.
 *
 * <p>Las lineas se cachean por (set, piezas equipadas, shift, version de la tabla, fase) porque se
 * intercepta en TODO tooltip.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ArmorTooltips {

    /** Clave de cache: solo los datos que cambian qué lineas se emiten/colorean. */
    private record Key(String set, int wornMask, boolean shift, int version, int phase) {}

    /**
     * Concurrent map because tooltip events may build and read entries from more than one thread;
     * a cached list is never modified after it is stored.
     */
    private static final Map<Key, List<Component>> CACHE = new ConcurrentHashMap<>();

    private ArmorTooltips() {}

    /**
     * Empties the cache, so the next tooltip for each set rebuilds its lines from the current
     * table.
     */
    static void clear() {
        CACHE.clear();
    }

    /**
     * LOW priority, so these lines are appended after handlers at normal priority have added
     * theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only items in this one namespace that map to a known set get lines; any other item keeps
        // its tooltip unchanged.
        if (id == null || !"dragonminez".equals(id.m_135827_())) return;
        ArmorSets.ArmorSet set = ArmorSets.byItem(id);
        if (set == null || !ArmorClientConfig.get().tooltips) return;
        int mask = wornMask(set);
        // Shift is read only on the render thread and counts as released anywhere else.
        boolean shift = RenderSystem.isOnRenderThread() && Screen.m_96638_();
        boolean phases = ArmorBonusTable.client().phasesOn();
        int phase = phases ? ArmorPhases.stored(stack) : -1; // -1 = sin linea de fase
        // The table version is part of the key, so a new table version misses the old entries
        // without a clear.
        Key key = new Key(set.id(), mask, shift, ArmorBonusTable.clientVersion(), phase);
        List<Component> lines = CACHE.get(key);
        if (lines == null) {
            lines = build(set, mask, shift, phase);
            // Tope simple para que la cache no crezca sin limite.
            if (CACHE.size() > 512) CACHE.clear();
            // Stored after the wipe, so the entry just built survives it.
            CACHE.put(key, lines);
        }
        // The same immutable list can be appended to many tooltips.
        e.getToolTip().addAll(lines);
    }

    /** Bit i = la pieza i del set (segun {@code pieces()}) esta equipada. */
    private static int wornMask(ArmorSets.ArmorSet set) {
        // With no local player, nothing counts as worn and the mask is 0.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;
        int mask = 0;
        for (EquipmentSlot slot : ArmorEquip.SLOTS) {
            ResourceLocation worn = ArmorEquip.key(player.m_6844_(slot));
            if (worn == null) continue;
            // The bit follows the set's piece order: wearing pieces 0 and 2 gives 0b101 = 5. Int
            // shifts use only the low five bits, so index 32 would land on bit 0.
            int i = set.pieces().indexOf(worn);
            if (i >= 0) mask |= 1 << i;
        }
        return mask;
    }

    /** Escala los valores por {@code factor} con redondeo; los negativos se dejan igual y con factor 1 se devuelve el mismo mapa. */
    private static Map<ArmorStat, Double> scale(Map<ArmorStat, Double> m, double factor) {
        // A factor within 1e-6 of 1 returns the input map itself, so callers must not modify the
        // result.
        if (Math.abs(factor - 1.0) < 1.0e-6) return m;
        Map<ArmorStat, Double> out = new EnumMap<>(ArmorStat.class);
        for (Map.Entry<ArmorStat, Double> e : m.entrySet()) {
            double v = e.getValue();
            // Only non-negative values are scaled: with factor 1.5, 4 becomes round(6.0) and -2
            // stays -2.
            out.put(e.getKey(), v < 0 ? v : ArmorCatalog.round(v * factor));
        }
        return out;
    }

    private static List<Component> build(ArmorSets.ArmorSet set, int mask, boolean shift, int storedPhase) {
        List<Component> out = new ArrayList<>();
        ArmorBonusTable table = ArmorBonusTable.client();
        // La fase registrada en el item manda; sin ella se rotula la fase disponible por tier, sin escalar.
        int phaseShown = storedPhase > 0 ? storedPhase : ArmorCatalog.clampTier(set.tier());
        // Phase 0 or -1 gives factor 1; only a stored positive phase rescales through phaseRatio.
        double factor = storedPhase > 0 ? table.phaseRatio(storedPhase, set.tier()) : 1.0;
        ArmorBonus base = table.get(set);
        ArmorBonus bonus = new ArmorBonus(base.enabled(), scale(base.piece(), factor),
            scale(base.two(), factor), scale(base.full(), factor));
        // n counts only worn pieces that belong to this set.
        int n = Integer.bitCount(mask);
        int total = set.pieces().size();
        int tierColor = ArmorText.tierColor(set.tier());

        // Cabecera: nombre del set + estrellas de tier.
        out.add(Component.m_237119_());
        MutableComponent header = Component.m_237110_("evsatec.armor.tooltip.header", ArmorText.setName(set))
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(tierColor)));
        header.m_7220_(Component.m_237113_("  " + ArmorText.stars(set.tier()))
            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(tierColor))));
        out.add(header);
        out.add(Component.m_237110_("evsatec.armor.tooltip.style",
            ArmorText.themeName(set.theme()), ArmorText.tierName(set.tier())).m_130940_(ChatFormatting.GRAY));
        // Fase de poder de esta pieza (etiqueta + indice); solo con fases activas.
        if (storedPhase >= 0)
            out.add(Component.m_237110_("evsatec.armor.tooltip.phase",
                ArmorPhases.label(phaseShown), String.format(Locale.ROOT, "%.2f", table.phaseIndex(phaseShown)))
                .m_130940_(ChatFormatting.GRAY));

        // The global switch is checked before the per-set one, so with the table off only that
        // notice is shown.
        if (!table.enabled()) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.disabled").m_130940_(ChatFormatting.DARK_GRAY));
        } else if (!bonus.enabled()) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.set_disabled").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            out.add(Component.m_237110_("evsatec.armor.tooltip.piece", ArmorText.bonusList(bonus.piece()))
                .m_130940_(ChatFormatting.AQUA));
            if (total >= 4 && !bonus.two().isEmpty()) { // 2 piezas solo aplica si hay 4+ piezas
                boolean on = n >= 2;
                // The worn count is capped at 2, so 3 of 4 worn reads as 2.
                out.add(Component.m_237110_("evsatec.armor.tooltip.two", Math.min(n, 2), ArmorText.bonusList(bonus.two()))
                    .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            // The full bonus lights up only once every piece of the set is worn.
            boolean all = n >= total;
            out.add(Component.m_237110_("evsatec.armor.tooltip.full", n, total, ArmorText.bonusList(bonus.full()))
                .m_130940_(all ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        }

        if (shift) {
            out.add(Component.m_237115_("evsatec.armor.tooltip.pieces").m_130940_(ChatFormatting.GRAY));
            for (int i = 0; i < total; i++) {
                Item item = ForgeRegistries.ITEMS.getValue(set.pieces().get(i));
                // An unregistered piece id falls back to its path, so the list keeps one line per
                // piece.
                Component name = item == null ? Component.m_237113_(set.pieces().get(i).m_135815_()) : item.m_41466_();
                boolean on = (mask & (1 << i)) != 0;
                out.add(Component.m_237110_(on ? "evsatec.armor.tooltip.worn" : "evsatec.armor.tooltip.missing", name)
                    .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            out.add(Component.m_237115_("evsatec.armor.tooltip.catalog").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            out.add(Component.m_237115_("evsatec.armor.tooltip.shift").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Immutable because the list is cached and shared between tooltips.
        return List.copyOf(out);
    }
}
