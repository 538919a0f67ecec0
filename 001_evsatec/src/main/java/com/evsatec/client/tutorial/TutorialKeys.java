package com.evsatec.client.tutorial;

import com.evsatec.client.MoveKeys;
import com.evsatec.client.RushPrompt;
import com.evsatec.client.ZenkaiClient;
import com.evsatec.client.claims.ClaimClient;
import com.evsatec.client.combos.ComboClient;
import com.evsatec.client.kick.KickClient;
import com.evsatec.client.space.SpaceInput;
import com.evsatec.client.work.WorkClient;
import com.evsatec.tutorial.TutorialCatalog;
import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the key symbols used by tutorial steps to the player's CURRENT bindings, so the
 * guide keeps working when the keybinds are remapped.
 *
 * <p>A symbol whose action has no key bound renders as a red "unbound" label.
 */
public final class TutorialKeys {

    private static final int KEY_RGB = 0xFFD27A;
    private static final int UNBOUND_RGB = 0xFF6A5A;

    private TutorialKeys() {
    }

    /**
     * Authoring symbol → the binding it follows, or {@code null} for an unknown symbol.
     */
    @Nullable
    static KeyMapping mapping(String symbol) {
        Options o = Minecraft.m_91087_().f_91066_;
        // Looked up on every call, so a remapped key shows up in the guide at once. Unknown
        // symbols yield null, which key() renders as unbound.
        return switch (symbol) {
            case "attack" -> o.f_92096_;
            case "sneak" -> o.f_92090_;
            case "jump" -> o.f_92089_;
            case "block" -> KeyBinds.BLOCK_KEY;
            case "dash" -> KeyBinds.DASH_KEY;
            case "fly" -> KeyBinds.FLY_KEY;
            case "lock" -> KeyBinds.LOCK_ON;
            case "ki" -> KeyBinds.KI_CHARGE;
            case "action" -> KeyBinds.ACTION_KEY;
            case "descend" -> KeyBinds.DESCEND;
            case "utility" -> KeyBinds.UTILITY_MENU;
            case "stats" -> KeyBinds.STATS_MENU;
            case "slot1" -> KeyBinds.TECHNIQUE_SLOTS[0];
            // Index 3, or the last slot when fewer than four technique slots exist.
            case "slot4" -> KeyBinds.TECHNIQUE_SLOTS[Math.min(3, KeyBinds.TECHNIQUE_SLOTS.length - 1)];
            case "rush" -> RushPrompt.KEY;
            case "vanish" -> MoveKeys.VANISH;
            case "kick" -> KickClient.KEY;
            case "racial" -> ZenkaiClient.KEY;
            case "combos" -> ComboClient.KEY;
            case "map" -> SpaceInput.MAP;
            case "work" -> WorkClient.KEY;
            case "claims" -> ClaimClient.KEY;
            case "tutorial" -> TutorialClient.KEY;
            default -> null;
        };
    }

    /** {@code [key]} in gold, or a red "Unbound" when nothing is bound to it. */
    public static Component key(String symbol) {
        return key(mapping(symbol));
    }

    public static Component key(@Nullable KeyMapping km) {
        // A missing mapping and one with no key bound render the same red label.
        if (km == null || km.m_90862_()) {
            return Component.m_237115_("evsatec.tutorial.key.unbound")
                    .m_130938_(s -> s.m_178520_(UNBOUND_RGB));
        }
        // The gold color covers the brackets as well as the key name.
        MutableComponent c = Component.m_237113_("[").m_7220_(km.m_90863_()).m_130946_("]");
        return c.m_130938_(s -> s.m_178520_(KEY_RGB));
    }

    /**
     * The positional arguments for a step's translation: the first is the required count
     * (at least 1), followed by one key label per symbol of the step, in order.
     */
    static Object[] args(TutorialCatalog.Step step, int amount) {
        Object[] out = new Object[1 + step.keys.size()];
        // The count is passed as text and raised to at least 1, and key labels follow in step
        // order. Example: amount 0 with keys jump and dash gives "1", [jump], [dash].
        out[0] = String.valueOf(Math.max(1, amount));
        for (int i = 0; i < step.keys.size(); i++) {
            out[i + 1] = key(step.keys.get(i));
        }
        return out;
    }
}
