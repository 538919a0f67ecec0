// Stand-in for the game (client side): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    /** Whether a key (GLFW key code) is held in the window; the stand-in's input sets it with setDown. */
    public static boolean m_84830_(long window, int key) {
        // The window handle is ignored here, while the game asks GLFW for that window's key state.
        synchronized (DOWN) {
            return DOWN.contains(key);
        }
    }

    public static void setDown(int key, boolean down) {
        synchronized (DOWN) {
            if (down) {
                DOWN.add(key);
            } else {
                DOWN.remove(key);
            }
        }
    }

    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> byValue = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) {
            synchronized (byValue) {
                return byValue.computeIfAbsent(value,
                        v -> new Key(prefix + "." + (v == -1 ? "unknown" : String.valueOf(v)), this, v));
            }
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() {
            return type;
        }

        public Type getType() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component m_84875_() {
            return Component.m_237115_(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
