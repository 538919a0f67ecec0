package com.evsatec.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/**
 * NPC roles. A profile's behavior string holds a comma-separated list of typed
 * roles of the form {@code kind:id}, where kind is one of {@code merchant},
 * {@code shop}, {@code contracts}, {@code miner} or {@code command}.
 */
public final class NpcRoles {

    public static final String MERCHANT = "merchant";
    public static final String SHOP = "shop";
    public static final String CONTRACTS = "contracts";
    public static final String MINER = "miner";
    public static final String COMMAND = "command";

    public static final String LEAVE_AT_TAG = "evsatec_work_leave_at";

    /**
     * '*' is allowed in role ids. Every other character outside a-z, 0-9, '_' and '-' becomes '_'.
     */
    private static final Pattern BAD_ID = Pattern.compile("[^a-z0-9_\\-*]");

    /**
     * Interaction listener; a no-op until replaced.
     */
    public static volatile BiConsumer<GalaxyNpcEntity, ServerPlayer> onInteract =
            (npc, player) -> { };

    private NpcRoles() {
    }

    /** A resolved role: {@code kind} is one of the constants above; {@code id} is the payload. */
    public record Role(String kind, String id) {
        /** The canonical form, {@code kind:id}. */
        public String raw() {
            return kind + ":" + id;
        }
    }

    /**
     * Canonical comma-separated behavior string for storage ("" when empty
     * or unreadable).
     */
    public static String clean(String raw) {
        List<Role> roles = parse(raw);
        if (roles.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Role r : roles) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r.raw());
        }
        return sb.toString();
    }

    /** Parses a behavior string into roles (bad payloads are sanitized, unknown kinds dropped). */
    public static List<Role> parse(String raw) {
        if (raw == null || raw.isBlank()) return Collections.emptyList();
        List<Role> out = new ArrayList<>(3);
        for (String part : raw.split(",")) {
            String p = part.trim().toLowerCase(Locale.ROOT);
            int colon = p.indexOf(':');
            // Skips entries with no kind or no id, such as ":x" or "merchant:".
            if (colon <= 0 || colon >= p.length() - 1) continue;
            String kind = p.substring(0, colon).trim();
            // "shop: Armas Raras" becomes kind "shop" and id "armas_raras".
            String id = BAD_ID.matcher(p.substring(colon + 1).trim()).replaceAll("_");
            if (id.isEmpty() || !(kind.equals(MERCHANT) || kind.equals(SHOP)
                    || kind.equals(CONTRACTS) || kind.equals(MINER) || kind.equals(COMMAND))) {
                continue;
            }
            Role role = new Role(kind, id);
            // Duplicates are dropped and the first occurrence keeps its place. At most six roles
            // are kept; the rest are ignored.
            if (!out.contains(role)) out.add(role);
            if (out.size() >= 6) break;  // at most six roles
        }
        return out;
    }

    /** True when the NPC's PRIMARY interaction is fieldworking (empty behavior = no). */
    public static boolean isMiner(String raw) {
        List<Role> roles = parse(raw);
        // Only the first role counts, so "shop:a,miner:b" is not a miner.
        return !roles.isEmpty() && MINER.equals(roles.get(0).kind());
    }

    /** True when the NPC's PRIMARY interaction is the command bridge. */
    public static boolean isCommand(String raw) {
        List<Role> roles = parse(raw);
        return !roles.isEmpty() && COMMAND.equals(roles.get(0).kind());
    }

    /** True when the behavior list includes the given kind+id. */
    public static boolean has(String raw, String kind, String id) {
        for (Role r : parse(raw)) {
            // Compares against parsed ids, which are lowercased and sanitized, so callers must
            // pass ids in that form.
            if (r.kind.equals(kind) && r.id.equals(id)) return true;
        }
        return false;
    }

}
