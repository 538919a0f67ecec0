package com.evsatec.armor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Skins de apariencia para piezas de armadura.
 *
 * Una referencia ligera al ítem que se imita (id + CustomModelData y, opcionalmente,
 * un nombre en JSON) viaja en el compuesto `evsatec_skin` del NBT de la pieza.
 */
public final class ArmorSkin {

    public static final String TAG = "evsatec_skin";
    /** Clave de traducción de la línea de apariencia. */
    public static final String LORE_KEY = "evsatec.armor.skin.line";

    /** id+cmd → ItemStack ya construido. */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private ArmorSkin() {}

    /** Si la pieza lleva el compuesto de apariencia. */
    public static boolean has(ItemStack piece) {
        CompoundTag t = (piece == null || piece.m_41619_()) ? null : piece.m_41783_();
        return t != null && t.m_128425_(TAG, 10); // 10 = compuesto
    }

    /** ItemStack a imitar, o null si no hay skin o el ítem no existe. */
    public static @Nullable ItemStack lookOf(ItemStack piece) {
        if (!has(piece)) return null;
        CompoundTag sk = piece.m_41783_().m_128469_(TAG);
        String id = sk.m_128461_("id");
        // A missing cmd reads as 0, and then no CustomModelData is added.
        int cmd = sk.m_128451_("cmd");
        String key = id + "#" + cmd;
        ItemStack cached = CACHE.get(key);
        // A cached empty stack stands for an item that doesn't exist and is reported as null.
        if (cached != null) return cached.m_41619_() ? null : cached;

        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl != null ? ForgeRegistries.ITEMS.getValue(rl) : null;
        ItemStack out = ItemStack.f_41583_;
        // An unknown id resolves to the registry default, air, so air counts as a missing item
        // too.
        if (item != null && item != Items.f_41852_) {
            out = new ItemStack(item);
            if (cmd > 0) out.m_41784_().m_128405_("CustomModelData", cmd);
        }
        // Once more than 256 entries are cached, the whole map is cleared, not just the oldest
        // entries.
        if (CACHE.size() > 256) CACHE.clear(); // cota simple del tamaño de la caché
        // The cached instance itself is returned on later calls, so callers must not modify the
        // stack they get back.
        CACHE.put(key, out);
        return out.m_41619_() ? null : out;
    }

    /**
     * Nombre de la apariencia, o {@code null} si no hay skin: el nombre guardado en JSON,
     * si no el del ítem imitado y, si tampoco existe, el id en crudo.
     */
    public static @Nullable Component nameOf(ItemStack piece) {
        if (!has(piece)) return null;
        CompoundTag sk = piece.m_41783_().m_128469_(TAG);
        String json = sk.m_128461_("name");
        if (!json.isEmpty()) {
            try {
                Component c = Component.Serializer.m_130701_(json);
                if (c != null) return c;
            } catch (RuntimeException ignored) { /* JSON inválido → caer al ítem imitado */ }
        }
        ItemStack look = lookOf(piece);
        // If there is neither a readable stored name nor an existing item, the raw id string is
        // shown.
        return look != null ? look.m_41786_() : Component.m_237113_(sk.m_128461_("id"));
    }

    /** Slot de armadura de un stack (según el slot de equipo, no por {@code instanceof}).
     *  Null si no se lleva como prenda. */
    public static @Nullable EquipmentSlot slotOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        // Items that aren't worn map to a hand slot, and those give null.
        EquipmentSlot s = Mob.m_147233_(stack);
        return s.m_20743_() == EquipmentSlot.Type.ARMOR ? s : null;
    }

    /**
     * Si {@code source} puede servir de apariencia para {@code piece} en {@code slot}:
     * mismo slot, un {@code ArmorItem} salvo con {@code anySource}, y que se vea distinto
     * de la pieza (otro ítem u otro CustomModelData).
     */
    public static boolean fits(ItemStack source, ItemStack piece, EquipmentSlot slot, boolean anySource) {
        if (source == null || source.m_41619_() || piece == null || piece.m_41619_()) return false;
        if (slotOf(source) != slot) return false;
        if (!anySource && !(source.m_41720_() instanceof ArmorItem)) return false;
        // A source with the same item and the same CustomModelData is rejected, because it would
        // not change the look.
        return source.m_41720_() != piece.m_41720_() || cmd(source) != cmd(piece);
    }

    /** CustomModelData del stack (0 si no lo tiene). */
    public static int cmd(ItemStack s) {
        CompoundTag t = s.m_41783_();
        return t != null && t.m_128425_("CustomModelData", 99) ? t.m_128451_("CustomModelData") : 0; // 99 = cualquier número
    }
}
