// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.settings;

import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A modifier key held with a key mapping's key. */
public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE();

    private final int[] keyCodes;

    KeyModifier(int... keyCodes) {
        this.keyCodes = keyCodes;
    }

    /** Whether the key is this modifier's key. */
    public boolean matches(InputConstants.Key key) {
        if (key.m_84868_() != InputConstants.Type.KEYSYM) {
            return false;
        }
        for (int code : keyCodes) {
            if (key.m_84873_() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the modifier is held. NONE is active when no other modifier is held, or, for a
     * mapping used only in screens, always.
     */
    public boolean isActive(IKeyConflictContext conflictContext) {
        if (this == NONE) {
            if (conflictContext != null && !conflictContext.conflicts(KeyConflictContext.IN_GAME)) {
                for (KeyModifier other : values()) {
                    if (other != NONE && other.isActive(conflictContext)) {
                        return false;
                    }
                }
            }
            return true;
        }
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        for (int code : keyCodes) {
            if (InputConstants.m_84830_(window, code)) {
                return true;
            }
        }
        return false;
    }

    /** The key's name with this modifier in front, e.g. "Shift + K". */
    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        if (this == NONE) {
            return defaultLogic.get();
        }
        return Component.m_237110_("forge.controlsgui." + name().toLowerCase(java.util.Locale.ROOT), defaultLogic.get());
    }

    /** Whether the key is any modifier's key. */
    public static boolean isKeyCodeModifier(InputConstants.Key key) {
        for (KeyModifier m : values()) {
            if (m.matches(key)) {
                return true;
            }
        }
        return false;
    }
}
