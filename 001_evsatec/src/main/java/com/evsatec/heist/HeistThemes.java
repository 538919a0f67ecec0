/*
 * Maps planet types and raw strings to the seven artifact theme ids and reads the artifact's data
 * compound from a stack. Every lookup that returns a theme passes it through clean, so callers
 * only ever see an id from ALL, with "core" for anything else. Missing stack data yields "core",
 * an empty event id or a zero nonce.
 */
package com.evsatec.heist;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Artifact themes and the artifact's stack data. */
public final class HeistThemes {

    /** All known theme ids; "core" is the fallback. */
    public static final List<String> ALL = List.of(
            "core", "namek_crystal", "saiyan_relic", "glacial_tear",
            "abyssal_pearl", "toxic_seed", "capsule_prototype");

    /** Stack-data keys. */
    public static final String TAG = "evsatec_heist";

    public static final String EVENT = "event";
    public static final String NONCE = "nonce";
    public static final String THEME = "theme";

    private HeistThemes() {}

    /** Maps a planet type key to its theme. */
    public static String forPlanetType(@Nullable String typeKey) {
        if (typeKey == null) {
            return "core";
        }
        // Matching ignores case, so "ICE" and "ice" both give glacial_tear, and unlisted types
        // fall to core.
        return switch (typeKey.toLowerCase(Locale.ROOT)) {
            case "ice" -> "glacial_tear";
            case "desert" -> "saiyan_relic";
            case "ocean" -> "abyssal_pearl";
            case "jungle" -> "namek_crystal";
            case "toxic" -> "toxic_seed";
            case "earth", "overworld" -> "capsule_prototype";
            default -> "core";
        };
    }

    /** Unknown ids fall back to "core". */
    public static String clean(@Nullable String theme) {
        // Membership is case-sensitive: "Core" or "SAIYAN_RELIC" is not in ALL and becomes "core".
        return theme != null && ALL.contains(theme) ? theme : "core";
    }

    public static int index(@Nullable String theme) {
        // indexOf gives -1 for null or unknown ids, and that is raised to 0, the position of
        // "core".
        return Math.max(0, ALL.indexOf(theme));
    }

    /** Translatable display name of a theme's artifact. */
    public static MutableComponent name(@Nullable String theme) {
        return Component.m_237115_("evsatec.heist.artifact." + clean(theme));
    }

    public static MutableComponent withArticle(@Nullable String theme) {
        return Component.m_237115_("evsatec.heist.artifact_the." + clean(theme));
    }

    @Nullable
    public static CompoundTag data(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Type 10 is the NBT compound type, so a stack whose TAG entry is absent or of another
        // type has no heist data.
        if (tag == null || !tag.m_128425_(TAG, 10)) {
            return null;
        }
        return tag.m_128469_(TAG);
    }

    public static String themeOf(ItemStack stack) {
        CompoundTag d = data(stack);
        return d == null ? "core" : clean(d.m_128461_(THEME));
    }

    public static String eventOf(ItemStack stack) {
        CompoundTag d = data(stack);
        return d == null ? "" : d.m_128461_(EVENT);
    }

    public static long nonceOf(ItemStack stack) {
        CompoundTag d = data(stack);
        return d == null ? 0L : d.m_128454_(NONCE);
    }
}
