package com.evsatec.armor3d;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Resuelve los filtros "items" elegantes contra un ItemStack (mano principal). */
public final class A3Items {

    /**
     * Static helpers only; never instantiated.
     */
    private A3Items() {}

    /** true si {@code stack} cumple alguno de los filtros (vacío = solo match-empty). */
    public static boolean matches(List<String> items, @Nullable ItemStack stack) {
        // An empty or null stack can only satisfy the empty-hand tokens below.
        boolean empty = stack == null || stack.m_41619_();
        String id = null;
        // Any filter may match; an empty list always gives false.
        for (String m : items) {
            if (m.equals("empty") || m.equals("vacio") || m.equals("vacia") || m.equals("punos") || m.equals("fists")) {
                // These tokens only match a bare hand and never a held item.
                if (empty) return true; continue;
            }
            if (empty) continue;
            try {
                // "#ns:path" is tested as an item tag, with the leading '#' stripped before
                // parsing.
                if (m.startsWith("#")) {
                    ResourceLocation tag = ResourceLocation.m_135820_(m.substring(1));
                    if (tag != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tag))) return true;
                } else if (m.startsWith("@")) {
                    Item it = stack.m_41720_();
                    // Unknown "@" categories simply do not match.
                    boolean hit = switch (m) {
                        case "@sword", "@espada" -> it instanceof SwordItem;
                        case "@axe", "@hacha" -> it instanceof AxeItem;
                        case "@trident", "@tridente" -> it instanceof TridentItem;
                        case "@bow", "@arco" -> it instanceof BowItem;
                        case "@tool", "@herramienta" -> it instanceof TieredItem;
                        default -> false;
                    };
                    if (hit) return true;
                } else {
                    // The registry id is looked up at most once per call, and only when a plain or
                    // glob filter needs it.
                    if (id == null) {
                        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                        // Unregistered items get "", which only a pattern such as "*" can match.
                        id = key == null ? "" : key.toString();
                    }
                    // Without '*' the match is exact, e.g. "minecraft:stick"; "minecraft:*"
                    // matches any id in that namespace.
                    if (m.indexOf('*') >= 0 ? glob(m, id) : id.equals(m)) return true;
                }
            } catch (RuntimeException ignored) { /* filtro inválido */ }
        }
        return false;
    }

    /** Coincidencia glob con único comodín {@code *}. */
    private static boolean glob(String pattern, String text) {
        StringBuilder re = new StringBuilder();
        // Each non-'*' character is quoted on its own, so '.' or ':' stay literal.
        for (char c : pattern.toCharArray()) {
            if (c == '*') re.append(".*");
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        // String.matches anchors both ends, so the whole id must fit the pattern.
        return text.matches(re.toString());
    }

    /** Devuelve el NOMBRE del primer moveset (con anim definido) cuyo filtro casa y cuyos sets requeridos
     * el jugador ya tiene, o null si ninguno casa. */
    @Nullable
    public static String movesetOf(A3Registry.Parsed reg, @Nullable ItemStack stack, java.util.Set<String> fullSets) {
        // The first qualifying moveset in the map's iteration order wins.
        for (var m : reg.movesets.values()) {
            if (!m.enabled() || m.anim() == null) continue;
            if (!setsOk(m.sets(), fullSets)) continue;
            if (matches(m.items(), stack)) return m.name();
        }
        return null;
    }

    /** true si el moveset no tiene sets, o el jugador completó al menos uno de ellos. */
    public static boolean setsOk(java.util.List<String> sets, @Nullable java.util.Set<String> fullSets) {
        // No required sets always passes, even when fullSets is null.
        if (sets.isEmpty()) return true;
        if (fullSets == null) return false;
        for (String s : sets) if (fullSets.contains(s)) return true;
        return false;
    }

    /** Evalúa una lista elegante de condiciones {@code from} contra el estado del jugador; basta con que
     * una se cumpla. Condiciones: {@code any|todos|cualquiera}, {@code empty|vacio} (mano vacía),
     * {@code moveset:X|estilo:X} (estilo del item de la mano), {@code set:Nombre} (armadura completada),
     * {@code weapon:Tipo|arma:Tipo}. Comparación exacta, case-sensitive. */
    public static boolean meets(List<String> from, A3Registry.Parsed reg, @Nullable ItemStack mainHand,
                                java.util.Set<String> fullSets, @Nullable String weapon) {
        String moveset = null;
        boolean movesetDone = false;
        for (String f : from) {
            // A match-all token returns true at once, whatever comes after it.
            if (f.equals("any") || f.equals("todos") || f.equals("cualquiera")) return true;
            if (f.equals("empty") || f.equals("vacio")) {
                if (mainHand == null || mainHand.m_41619_()) return true;
                continue;
            }
            int colon = f.indexOf(':');
            // Tokens without ':' or starting with ':' are skipped.
            if (colon <= 0) continue; // token mal formado -> no coincide
            String kind = f.substring(0, colon);
            String what = f.substring(colon + 1);
            switch (kind) {
                case "moveset", "estilo" -> {
                    // The moveset is resolved lazily and only once, however many moveset tokens
                    // appear.
                    if (!movesetDone) {
                        moveset = movesetOf(reg, mainHand, fullSets);
                        movesetDone = true;
                    }
                    // A null moveset or weapon never equals a token value.
                    if (what.equals(moveset)) return true;
                }
                // Unlike setsOk, this dereferences fullSets, so callers must pass a non-null set.
                case "set" -> { if (fullSets.contains(what)) return true; }
                case "weapon", "arma" -> { if (what.equals(weapon)) return true; }
                default -> {}
            }
        }
        return false;
    }
}
