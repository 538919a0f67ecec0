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
 * The visual skin: the piece looks like another item of the same slot, but keeps its own
 * stats. The skin lives on the piece's own NBT.
 */
public final class ArmorSkin {

    /**
     * Compound holding the skin: {@code {id, cmd, name}}.
     */
    public static final String TAG = "evsatec_skin";
    public static final String LORE_KEY = "evsatec.armor.skin.line";
    /**
     * Shared across all pieces and keyed by "id#cmd". An unresolvable source is cached as an empty
     * stack, so it is not looked up again.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private ArmorSkin() {
    }

    /**
     * The piece's own "hide" flag.
     */
    public static final String HIDE_TAG = "evsatec_hide";

    /**
     * Whether this piece is currently hidden (own flag).
     */
    public static boolean hidden(ItemStack piece) {
        CompoundTag tag = piece == null || piece.m_41619_() ? null : piece.m_41783_();
        return tag != null && tag.m_128471_(HIDE_TAG);
    }

    /**
     * Shows/hides the piece (drops the whole tag when it ends up empty). Returns
     * whether it CHANGED anything.
     */
    public static boolean setHidden(ItemStack piece, boolean hide) {
        // Asking for the current state is a no-op and returns false. Null and empty stacks are
        // never touched.
        if (piece == null || piece.m_41619_() || hidden(piece) == hide) return false;
        if (hide) {
            piece.m_41784_().m_128379_(HIDE_TAG, true);
        } else {
            CompoundTag tag = piece.m_41783_();
            tag.m_128473_(HIDE_TAG);
            // Removing the last key drops the tag entirely, rather than leaving an empty compound
            // behind.
            if (tag.m_128456_()) piece.m_41751_(null);
        }
        return true;
    }

    /**
     * True if the piece carries a skin.
     */
    public static boolean has(ItemStack piece) {
        CompoundTag tag = piece == null || piece.m_41619_() ? null : piece.m_41783_();
        return tag != null && tag.m_128425_(TAG, 10);
    }

    /**
     * The skin's source item (cached), or null if the piece has no skin or the source item
     * doesn't resolve ({@code id} + {@code cmd}).
     */
    @Nullable
    public static ItemStack lookOf(ItemStack piece) {
        if (!has(piece)) return null;
        CompoundTag d = piece.m_41783_().m_128469_(TAG);
        String id = d.m_128461_("id");
        int cmd = d.m_128451_("cmd");
        // E.g. id minecraft:diamond_helmet with cmd 3 gives the key "minecraft:diamond_helmet#3".
        // A missing cmd reads as 0.
        String key = id + "#" + cmd;
        ItemStack hit = CACHE.get(key);
        // An empty cached stack records a known miss.
        if (hit != null) return hit.m_41619_() ? null : hit;
        // An id that does not parse leaves rl null and ends up cached as a miss.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        ItemStack out = ItemStack.f_41583_;
        if (item != null && item != Items.f_41852_) {
            out = new ItemStack(item);
            // With cmd 0 or less the look is the plain item.
            if (cmd > 0) out.m_41784_().m_128405_("CustomModelData", cmd);
        }
        // The cache is cleared wholesale once it exceeds 256 entries, so it never holds more than
        // 257.
        if (CACHE.size() > 256) CACHE.clear();
        CACHE.put(key, out);
        // The returned stack is the cached instance itself, shared with every later lookup of the
        // same key. Callers must not modify it.
        return out.m_41619_() ? null : out;
    }

    /**
     * The name to show while the piece wears the skin: the recorded override, else the source
     * item's name, else the raw id; null without a skin.
     */
    @Nullable
    public static Component nameOf(ItemStack piece) {
        if (!has(piece)) return null;
        CompoundTag d = piece.m_41783_().m_128469_(TAG);
        String json = d.m_128461_("name");
        if (!json.isEmpty()) {
            try {
                // A null result and a parse exception both fall through to the source item's name.
                Component c = Component.Serializer.m_130701_(json);
                if (c != null) return c;
            } catch (RuntimeException ignored) {
                // corrupt override: fall through to the source item's name
            }
        }
        ItemStack look = lookOf(piece);
        // When the source item does not resolve, the stored id string itself is shown.
        return look == null ? Component.m_237113_(d.m_128461_("id")) : look.m_41786_();
    }

    /**
     * The armor slot a piece belongs to (by its Mob mapping), or null for non-wearable
     * items.
     */
    @Nullable
    public static EquipmentSlot slotOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        EquipmentSlot slot = Mob.m_147233_(stack);
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? slot : null;
    }

    /**
     * True if {@code source} may serve as a skin source for {@code piece}: same armor slot,
     * an {@link ArmorItem} unless {@code anySource}, and a distinct item or design.
     */
    public static boolean fits(ItemStack source, ItemStack piece, EquipmentSlot slot, boolean anySource) {
        if (source == null || source.m_41619_() || piece == null || piece.m_41619_()) return false;
        if (slotOf(source) != slot) return false;                                // same slot only
        if (!anySource && !(source.m_41720_() instanceof ArmorItem)) return false; // non-armor: filter off
        // The same item with the same CustomModelData is rejected because it would change nothing.
        // The same item with cmd 0 versus cmd 2 is accepted.
        return source.m_41720_() != piece.m_41720_() || cmd(source) != cmd(piece); // distinct item OR design
    }

    /**
     * The stack's CustomModelData (0 = none).
     */
    public static int cmd(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing or non-numeric CustomModelData counts as 0.
        return tag != null && tag.m_128425_("CustomModelData", 99) ? tag.m_128451_("CustomModelData") : 0;
    }
}
