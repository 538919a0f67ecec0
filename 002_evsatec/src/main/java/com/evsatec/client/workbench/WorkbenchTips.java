/*
 * Loads an optional recommended-recipe catalog from a JSON resource into static state, kept both
 * as an ordered list of groups and as a lookup from recipe id to tip. groups() and tip() trigger
 * the load on first use, and clear() resets everything so the next call reads the resource again.
 * A missing resource or any read or parse failure leaves both collections empty.
 */
package com.evsatec.client.workbench;

import com.evsatec.EvsaTec;
import com.evsatec.client.title.TitleText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class WorkbenchTips {

    /**
     * text is a key suffix; the short and long labels come from two keys derived from it.
     */
    public record Tip(ResourceLocation recipe, String text, String group) {
        public Component shortText() {
            return Component.m_237113_(TitleText.raw("evsatec.workbench.rec." + text));
        }
        public Component longText() {
            return Component.m_237113_(TitleText.raw("evsatec.workbench.rec." + text + ".desc"));
        }
    }

    public record Group(String id, ResourceLocation icon, List<Tip> tips) {
        public Component name() {
            return Component.m_237113_(TitleText.raw("evsatec.workbench.rec.group." + id));
        }
    }

    /**
     * Groups keep file order; for a recipe listed more than once, the lookup keeps the first tip
     * read.
     */
    private static final List<Group> GROUPS = new ArrayList<>();
    private static final Map<ResourceLocation, Tip> BY_RECIPE = new HashMap<>();
    private static boolean loaded;

    private WorkbenchTips() {}

    public static List<Group> groups() {
        load();
        return GROUPS;
    }

    @Nullable
    public static Tip tip(@Nullable ResourceLocation recipe) {
        if (recipe == null) return null;
        load();
        return BY_RECIPE.get(recipe);
    }

    public static void clear() {
        loaded = false;
        GROUPS.clear();
        BY_RECIPE.clear();
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a failed load isn't retried until clear() runs.
        loaded = true;
        GROUPS.clear();
        BY_RECIPE.clear();
        try {
            Optional<Resource> res = Minecraft.m_91087_().m_91098_()
                    .m_213713_(EvsaTec.id("workbench/recomendados.json"));
            if (res.isEmpty()) return;
            JsonObject o;
            try (Reader r = res.get().m_215508_()) {
                o = JsonParser.parseReader(r).getAsJsonObject();
            }
            for (JsonElement ge : o.getAsJsonArray("grupos")) {
                JsonObject g = ge.getAsJsonObject();
                String id = g.get("id").getAsString();
                // Without an "icono" field the crafting table is used; an id that doesn't parse or
                // isn't a registered item also falls back to it below.
                ResourceLocation icon = ResourceLocation.m_135820_(g.has("icono")
                        ? g.get("icono").getAsString() : "minecraft:crafting_table");
                List<Tip> tips = new ArrayList<>();
                JsonArray arr = g.getAsJsonArray("recetas");
                for (JsonElement te : arr) {
                    JsonObject t = te.getAsJsonObject();
                    ResourceLocation recipe = ResourceLocation.m_135820_(t.get("receta").getAsString());
                    // Recipe ids that fail to parse are skipped instead of aborting the whole
                    // group.
                    if (recipe == null) continue;
                    Tip tip = new Tip(recipe, t.get("texto").getAsString(), id);
                    tips.add(tip);
                    BY_RECIPE.putIfAbsent(recipe, tip);
                }
                // Groups whose recipes list ends up empty are left out entirely.
                if (!tips.isEmpty()) {
                    GROUPS.add(new Group(id, icon != null && ForgeRegistries.ITEMS.containsKey(icon)
                            ? icon : new ResourceLocation("minecraft", "crafting_table"), tips));
                }
            }
        } catch (Exception e) {
            // el catálogo es opcional: si falla, la lista se pinta sin él
            EvsaTec.LOGGER.warn("[DB Galaxy] Mesa de trabajo: no se pudieron leer los crafteos recomendados: {}", e.toString());
            // Discards whatever was read before the failure, so a half-loaded catalog is never
            // shown.
            GROUPS.clear();
            BY_RECIPE.clear();
        }
    }
}
