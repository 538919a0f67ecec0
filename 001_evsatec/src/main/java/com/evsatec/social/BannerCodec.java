package com.evsatec.social;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;

import org.jetbrains.annotations.Nullable;

/**
 * Codificación de diseños de estandarte a un string corto.
 *
 * Formato: {@code base|patrón:color,patrón:color,...} donde el color de base (y
 * de cada capa) es el nombre de {@link DyeColor} en minúscula (p. ej.
 * {@code white}) o su índice de tinte, y el patrón es el id corto de pintura.
 * Ejemplo: {@code white|bri:red,cre:black}.
 *
 * La entrada no es de fiar: se decodifica a una lista acotada de capas válidas
 * —se descartan las que no resuelven a un patrón o color real— y se limita el
 * largo total.
 */
public final class BannerCodec {

    public static final int MAX_LAYERS = 6;
    public static final int MAX_LENGTH = 200;

    /** Una capa ya resuelta: patrón + color, listos para aplicar al ItemStack. */
    public record Layer(String pattern, DyeColor color) {}

    /** Un estandarte ya decodificado: color de base + capas válidas. */
    public record Banner(DyeColor base, List<Layer> layers) {
        public Banner {
            // The copy keeps the record immutable and stops callers from adding layers after
            // decoding. List.copyOf also rejects null layers.
            layers = List.copyOf(layers);
        }

        /** Codifica de vuelta al string canónico (útil para normalizar). */
        public String encode() {
            // Colors are always written by name, so a color given as an index comes back as a
            // name. Example: "0|bri:14" normalizes to "white|bri:red".
            StringBuilder out = new StringBuilder(base.m_41065_()).append('|');
            for (int i = 0; i < layers.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                Layer l = layers.get(i);
                out.append(l.pattern()).append(':').append(l.color().m_41065_());
            }
            return out.toString();
        }

        /** Capas como pares (patrón → color): base + capas. */
        public List<Pair<Holder<BannerPattern>, DyeColor>> patterns() {
            List<Pair<Holder<BannerPattern>, DyeColor>> out = new ArrayList<>(layers.size() + 1);
            // The base always comes first, as the base pattern in the base color. Layer patterns
            // that no longer resolve are skipped.
            out.add(Pair.of(BuiltInRegistries.f_256878_.m_246971_(BannerPatterns.f_222726_), base));
            for (Layer l : layers) {
                Holder<BannerPattern> h = BannerPattern.m_222700_(l.pattern());
                if (h != null) {
                    out.add(Pair.of(h, l.color()));
                }
            }
            return out;
        }

        /** Capas como {@link ListTag} de NBT, sin la base. */
        public ListTag toListTag() {
            // Unlike patterns(), the base is left out here, because the item type carries the base
            // color.
            ListTag list = new ListTag();
            for (Layer l : layers) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Pattern", l.pattern());
                t.m_128405_("Color", l.color().m_41060_());
                list.add(t);
            }
            return list;
        }
    }

    private BannerCodec() {}

    /** Decodifica {@code code}; devuelve {@code null} si no es un estandarte válido. */
    @Nullable
    public static Banner decode(@Nullable String code) {
        if (code == null) {
            return null;
        }
        String s = code.trim();
        // The length is checked after trimming, and a code that is too long is rejected whole
        // rather than cut.
        if (s.isEmpty() || s.length() > MAX_LENGTH) {
            return null;
        }
        int bar = s.indexOf('|');
        // Without a bar the whole text is the base. Example: "white" decodes to a white banner
        // with no layers.
        String basePart = bar < 0 ? s : s.substring(0, bar);
        DyeColor base = color(basePart);
        if (base == null) {
            return null; // sin color de base no hay estandarte válido
        }
        List<Layer> layers = new ArrayList<>();
        // A trailing bar with nothing after it also gives no layers.
        if (bar >= 0 && bar + 1 < s.length()) {
            for (String part : s.substring(bar + 1).split(",")) {
                // Layers past MAX_LAYERS are ignored, not rejected. Only valid layers count toward
                // the limit.
                if (layers.size() >= MAX_LAYERS) {
                    break;
                }
                int colon = part.indexOf(':');
                if (colon <= 0) {
                    continue; // formato roto → se ignora la capa, no el diseño entero
                }
                String hash = part.substring(0, colon).trim();
                DyeColor c = color(part.substring(colon + 1));
                // A layer is kept only when both its color and its pattern resolve. The pattern id
                // is trimmed above, and color() trims its own input.
                if (c != null && validPattern(hash)) {
                    layers.add(new Layer(hash, c));
                }
            }
        }
        return new Banner(base, layers);
    }

    /** Versión canónica de {@code code} (capas inválidas descartadas), o "" si no decodifica. */
    public static String normalize(@Nullable String code) {
        Banner b = decode(code);
        return b == null ? "" : b.encode();
    }

    /** Extrae el diseño canónico de un {@link ItemStack} de estandarte, o {@code null}. */
    @Nullable
    public static Banner fromItem(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BannerItem item)) {
            return null;
        }
        List<Layer> layers = new ArrayList<>();
        ListTag list = BannerBlockEntity.m_58487_(stack);
        if (list != null) {
            // Item NBT gets the same cap and pattern filter as a decoded string.
            for (int i = 0; i < list.size() && layers.size() < MAX_LAYERS; i++) {
                CompoundTag t = list.m_128728_(i);
                String hash = t.m_128461_("Pattern");
                if (validPattern(hash)) {
                    layers.add(new Layer(hash, DyeColor.m_41053_(t.m_128451_("Color"))));
                }
            }
        }
        // The base color comes from the banner item type, not from the NBT.
        return new Banner(item.m_40545_(), layers);
    }

    /** Ids cortos (hash) de todos los patrones de capa registrados, sin el patrón base. */
    public static List<String> patterns() {
        List<String> out = new ArrayList<>();
        BuiltInRegistries.f_256878_.m_203611_().forEach(h -> {
            if (h.m_203565_(BannerPatterns.f_222726_)) {
                return; // saltar el patrón base
            }
            out.add(h.m_203334_().m_58579_());
        });
        return out;
    }

    /** Un patrón de capa es válido sólo si existe y no es el patrón base. */
    public static boolean validPattern(@Nullable String hash) {
        // An id over 16 characters is rejected before the registry lookup.
        if (hash == null || hash.isEmpty() || hash.length() > 16) {
            return false;
        }
        Holder<BannerPattern> h = BannerPattern.m_222700_(hash);
        return h != null && !h.m_203565_(BannerPatterns.f_222726_);
    }

    /** Color de tinte por nombre ({@code white}) o por índice ({@code 0..15}); {@code null} si no resuelve. */
    @Nullable
    private static DyeColor color(@Nullable String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) {
            return null;
        }
        // The name is tried first, and only if it fails is the text parsed as an index, such as
        // "14".
        DyeColor byName = DyeColor.m_41057_(t, null);
        if (byName != null) {
            return byName;
        }
        try {
            int id = Integer.parseInt(t);
            // Only 0..15 resolve. "16" or "-1" give null.
            return (id >= 0 && id < 16) ? DyeColor.m_41053_(id) : null;
        } catch (NumberFormatException e) {
            return null; // no es ni nombre ni índice válido
        }
    }
}
