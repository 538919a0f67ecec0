package com.evsatec.client.combos;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyModifier;

import org.jetbrains.annotations.Nullable;

/**
 * The one live "press a key to rebind" flow, shared by every rebind surface in
 * the screen: click a field, press the combination, the key gets bound. Esc
 * alone cancels, Backspace alone clears.
 */
final class KeyRebinder {
    /**
     * Called with the mapping after every bind or clear. It is not called on cancel.
     */
    private final Consumer<KeyMapping> onBound;

    @Nullable
    private KeyMapping target;
    @Nullable
    private InputConstants.Key pendingModifier;

    KeyRebinder(Consumer<KeyMapping> onBound) {
        this.onBound = onBound;
    }

    boolean active() {
        return target != null;
    }

    boolean isTarget(KeyMapping km) {
        return target == km;
    }

    @Nullable
    KeyMapping target() {
        return target;
    }

    void start(KeyMapping km) {
        target = km;
        pendingModifier = null;
    }

    void cancel() {
        target = null;
        pendingModifier = null;
    }

    /** Returns true when the press was consumed by the rebinder. */
    boolean keyPressed(int keyCode, int scanCode) {
        // When no bind is in progress, the key is left to the caller.
        if (target == null) {
            return false;
        }
        // Escape
        if (keyCode == 256) {
            cancel();
            return true;
        }
        // Backspace
        if (keyCode == 259 && pendingModifier == null) {
            finish(KeyModifier.NONE, InputConstants.f_84822_);
            return true;
        }
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        if (KeyModifier.isKeyCodeModifier(key)) {
            // A modifier press only waits. The next non-modifier key binds with the held modifier,
            // and releasing the modifier alone binds it plain. A second modifier press replaces
            // the first.
            pendingModifier = key;
        } else {
            finish(ComboKeys.heldModifier(), key);
        }
        return true;
    }

    /** Completes a modifier-alone bind (e.g. plain Shift) once released. */
    boolean keyReleased(int keyCode, int scanCode) {
        if (target == null || pendingModifier == null) {
            return false;
        }
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        // Releasing a different key leaves the pending modifier waiting.
        if (key.equals(pendingModifier)) {
            finish(KeyModifier.NONE, key);
            return true;
        }
        return false;
    }

    /** Mouse buttons bind as-is (modifier-less unless one is held). */
    boolean mouseClicked(int button) {
        if (target == null) {
            return false;
        }
        finish(ComboKeys.heldModifier(), InputConstants.Type.MOUSE.m_84895_(button));
        return true;
    }

    Component label() {
        if (pendingModifier != null) {
            return Component.m_237119_()
                    .m_7220_(pendingModifier.m_84875_())
                    .m_130946_(" + ...");
        }
        return Component.m_237115_("evsatec.combos.controls.press");
    }

    private void finish(KeyModifier modifier, InputConstants.Key key) {
        // The target is cleared before binding, so onBound sees the rebinder idle and may start
        // another bind.
        KeyMapping km = target;
        target = null;
        pendingModifier = null;
        if (km == null) {
            return;
        }
        ComboKeys.bind(km, modifier, key);
        onBound.accept(km);
    }
}
