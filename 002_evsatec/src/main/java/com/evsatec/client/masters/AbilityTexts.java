/*
 * Turns an ability id into display text: a translation key built from the id, paired with any name
 * or description the client has received. The lookup checks MastersClient.view's ability list
 * first. A matching id there ends the search even when its text is empty. Names then fall back to
 * the four slots of MastersClient.hud.
 */
package com.evsatec.client.masters;

import com.evsatec.masters.MasterHudS2C;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/** Strings Masters sent over the wire, falling back to the lang file. */
final class AbilityTexts {
    private AbilityTexts() {
    }

    static MutableComponent name(String id) {
        String k = "evsatec.masters.ability." + id;
        String sent = sent(id, true);
        // When a received string exists, the component is built from key k together with that
        // string; otherwise it is built from k alone.
        return sent == null ? Component.m_237115_(k) : Component.m_264568_(k, sent);
    }

    static MutableComponent desc(String id) {
        String k = "evsatec.masters.ability." + id + ".desc";
        String sent = sent(id, false);
        return sent == null ? Component.m_237115_(k) : Component.m_264568_(k, sent);
    }

    /** Name or description Masters sent, or null; names also fall back to the hud slots. */
    @Nullable
    private static String sent(String id, boolean name) {
        MasterView v = MastersClient.view;
        if (id == null) {
            return null;
        }
        if (v != null) {
            for (MasterView.Ability a : v.abilities) {
                if (a.id.equals(id)) {
                    return name ? (a.name == null || a.name.isEmpty() ? null : a.name)
                            : (a.desc == null || a.desc.isEmpty() ? null : a.desc);
                }
            }
        }
        MasterHudS2C h = MastersClient.hud;
        if (name && h != null) {
            // Reads slots 0 to 3 of ids and names, so both arrays need at least four entries, and
            // names entries must be non-null.
            for (int i = 0; i < 4; i++) {
                if (id.equals(h.ids[i]) && !h.names[i].isEmpty()) {
                    return h.names[i];
                }
            }
        }
        return null;
    }
}
