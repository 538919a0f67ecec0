/*
 * Builds single-count item copies for shop messages and helpers for display names. lite starts
 * from one and, when the tag's text form exceeds LITE_MAX, rebuilds the tag from the KEEP keys and
 * then shrinks it further in steps. name and playerText mark player-typed names with an insertion
 * equal to the text, so isPlayerText can later recognize them.
 */
package com.evsatec.shops;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.world.item.ItemStack;

/** Item copies trimmed for network sync. */
public final class ShopItems {
    private static final int LITE_MAX = 1024;  // | NBT larger than this (as text) is trimmed
    /**
     * Only these top-level tag keys survive trimming in lite; every other key is dropped.
     */
    private static final List<String> KEEP = List.of(
            "display", "Enchantments", "StoredEnchantments", "Damage", "CustomModelData",
            "Potion", "CustomPotionColor", "Unbreakable", "Trim", "SkullOwner", "Fireworks", "Explosion");

    private ShopItems() {}

    /**
     * Null or empty input returns ItemStack's empty constant; anything else becomes a copy with
     * its count set to 1.
     */
    public static ItemStack one(ItemStack item) {
        if (item == null || item.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = item.m_41777_();
        copy.m_41764_(1);
        return copy;
    }

    /** `one` minus any oversized/unknown NBT. */
    public static ItemStack lite(ItemStack item) {
        ItemStack copy = one(item);
        CompoundTag tag = copy.m_41783_();
        // Tags at or below the limit pass through whole; for example, a tag whose text is 900
        // characters is kept as it is.
        if (tag == null || size(tag) <= LITE_MAX) {
            return copy;
        }
        CompoundTag small = new CompoundTag();
        for (String key : KEEP) {
            Tag t = tag.m_128423_(key);
            if (t != null) {
                small.m_128365_(key, t.m_6426_());
            }
        }
        // Fallback order: first the KEEP keys, then the display Lore is dropped, then nothing is
        // kept at all if the tag is still over the limit.
        if (size(small) > LITE_MAX && small.m_128425_("display", 10)) {
            CompoundTag display = small.m_128469_("display");
            display.m_128473_("Lore");
        }
        if (size(small) > LITE_MAX) {
            small = new CompoundTag();
        }
        // An empty trimmed tag is stored as no tag rather than as an empty one.
        copy.m_41751_(small.m_128456_() ? null : small);
        return copy;
    }

    /** Display name: renamed items become player text, others keep their own name; both colored. */
    public static MutableComponent name(ItemStack item, net.minecraft.ChatFormatting color) {
        if (item.m_41788_()) {
            return ShopItems.playerText(item.m_41786_().getString()).m_130940_(color);
        }
        return item.m_41786_().m_6881_().m_130940_(color);
    }

    /** Player-typed text as a literal, marked by carrying the same text as its insertion. */
    public static MutableComponent playerText(String raw) {
        String text = raw == null ? "" : raw;
        return Component.m_237113_(text).m_130938_(style -> style.m_131138_(text));
    }

    /**
     * Empty literals never count, so playerText("") or playerText(null) is not recognized as
     * player text.
     */
    public static boolean isPlayerText(Component text) {
        return text.m_214077_() instanceof LiteralContents literal
                && !literal.f_237368_().isEmpty()
                && literal.f_237368_().equals(text.m_7383_().m_131189_());
    }

    /** Cheap proxy for the serialized size. */
    private static int size(CompoundTag tag) {
        // Measures toString length, not bytes on the wire, so the limit is approximate.
        return tag.toString().length();
    }
}
