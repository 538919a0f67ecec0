/*
 * Helpers that every packet here uses to write and read strings, resource ids and length-prefixed
 * lists. Writers normalize their input: null strings become empty, null ids become minecraft:air,
 * null lists become empty, and long strings and lists are cut. Readers enforce the limit they are
 * given.
 */
package com.evsatec.work.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class NetUtil {
    /**
     * Default character limit for short text such as names, keys and the items of string lists.
     */
    public static final int SHORT = 128;
    public static final int TEXT = 1024;
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    private NetUtil() {}

    public static void str(FriendlyByteBuf buf, String s, int max) {
        String v = s == null ? "" : s;
        // The string is cut here so it fits the same max passed to the buffer write below.
        if (v.length() > max) v = v.substring(0, max);
        buf.m_130072_(v, max);
    }

    public static String str(FriendlyByteBuf buf, int max) { return buf.m_130136_(max); }

    public static void id(FriendlyByteBuf buf, ResourceLocation id) {
        buf.m_130085_(id == null ? AIR : id);
    }

    public static ResourceLocation id(FriendlyByteBuf buf) { return buf.m_130281_(); }

    /**
     * Escribe el numero de elementos, min(max, size), y despues esos elementos.
     */
    public static <T> void list(FriendlyByteBuf buf, Collection<T> list, int max,
                                BiConsumer<FriendlyByteBuf, T> writer) {
        int n = Math.min(max, list == null ? 0 : list.size());
        buf.m_130130_(n);
        if (n == 0) return;
        // Elements past n are dropped in iteration order, e.g. 300 offers with max 256 send only
        // the first 256.
        int i = 0;
        for (T t : list) {
            if (i++ >= n) break;
            writer.accept(buf, t);
        }
    }

    public static <T> List<T> list(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int n = buf.m_130242_();
        // A count outside 0..max rejects the packet before the list is allocated, so a bad length
        // cannot request a huge ArrayList.
        if (n < 0 || n > max) throw new IllegalArgumentException("Lista demasiado larga: " + n);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(buf));
        return out;
    }

    public static void strings(FriendlyByteBuf buf, Collection<String> list, int max) {
        // Each element is cut to SHORT characters; max limits only how many elements are sent.
        list(buf, list, max, (b, s) -> str(b, s, SHORT));
    }

    public static List<String> strings(FriendlyByteBuf buf, int max) { return list(buf, max, b -> str(b, SHORT)); }
}
