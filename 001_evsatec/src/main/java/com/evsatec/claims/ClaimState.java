package com.evsatec.claims;

import java.util.Locale;

/**
 * The per-chunk state byte the claim map carries ({@link ClaimMapS2C#states}), and small string
 * helpers shared by the claim messages.
 * <ul>
 *   <li>0 free, 8 free but not checked for protection</li>
 *   <li>1 yours, 2 a trusting player's, 3 another player's</li>
 *   <li>4 spawn, 5 structure, 6 master, 7 zone (protected areas; the ref points at a label)</li>
 * </ul>
 * A negative state means the map holds no data for the chunk.
 */
public final class ClaimState {

    private ClaimState() {}

    /** Free chunk, claimable. */
    public static boolean free(byte state) {
        return state == 0 || state == 8;
    }

    /** Claimed by someone: you (1), a player who trusts you (2) or another player (3). */
    public static boolean claimed(byte state) {
        return state >= 1 && state <= 3;
    }

    /** Protected area that nobody can claim: spawn (4), structure (5), master (6), zone (7). */
    public static boolean protectedArea(byte state) {
        return state >= 4 && state <= 7;
    }

    /**
     * Cuts a string to at most {@code max} chars so the buffer's matching read limit accepts it;
     * null becomes "". A surrogate pair cut in half is dropped whole.
     */
    public static String clip(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        int end = Math.max(0, max);
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
        return s.substring(0, end);
    }

    /**
     * A readable name for a registry id: "minecraft:village_plains" gives "Village Plains".
     * The namespace and any path prefix are dropped; empty ids give "".
     */
    public static String prettyId(String id) {
        if (id == null || id.isEmpty()) return "";
        String path = id.substring(id.indexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder(path.length());
        for (String word : path.split("[_\\-\\s]+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.length() == 0 ? id : out.toString();
    }
}
