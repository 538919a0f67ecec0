// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.util;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's key mappings (names "key.dragonminez.*", category "key.categories.dragonminez"). */
public final class KeyBinds {
    private static final String CATEGORY = "key.categories.dragonminez";

    public static final KeyMapping KI_CHARGE = key("ki_charge", GLFW.GLFW_KEY_C);
    public static final KeyMapping ACTION_KEY = key("action", GLFW.GLFW_KEY_G);
    public static final KeyMapping BLOCK_KEY = key("block", GLFW.GLFW_KEY_R);
    public static final KeyMapping DASH_KEY = key("dash", GLFW.GLFW_KEY_H);
    public static final KeyMapping FLY_KEY = key("fly", GLFW.GLFW_KEY_X);
    public static final KeyMapping LOCK_ON = key("lock_on", GLFW.GLFW_KEY_J);
    public static final KeyMapping LOWER_RELEASE = key("lower_release", GLFW.GLFW_KEY_MINUS);
    public static final KeyMapping DESCEND = key("descend", GLFW.GLFW_KEY_LEFT_CONTROL);
    public static final KeyMapping SECOND_FUNCTION_KEY = key("second_function", GLFW.GLFW_KEY_LEFT_ALT);
    public static final KeyMapping UTILITY_MENU = key("utility_menu", GLFW.GLFW_KEY_Z);
    public static final KeyMapping STATS_MENU = key("stats_menu", GLFW.GLFW_KEY_V);
    public static final KeyMapping INSTANT_TRANSFORM = key("instant_transform", GLFW.GLFW_KEY_Y);
    public static final KeyMapping INSTANT_TRANSMISSION = key("instant_transmission", GLFW.GLFW_KEY_U);
    public static final KeyMapping[] TECHNIQUE_SLOTS = {
            key("technique_slot_1", GLFW.GLFW_KEY_KP_1),
            key("technique_slot_2", GLFW.GLFW_KEY_KP_2),
            key("technique_slot_3", GLFW.GLFW_KEY_KP_3),
            key("technique_slot_4", GLFW.GLFW_KEY_KP_4)
    };

    private KeyBinds() {
    }

    private static KeyMapping key(String name, int glfwKey) {
        return new KeyMapping("key.dragonminez." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, glfwKey, CATEGORY);
    }

    /** Every mapping above, in order. */
    public static List<KeyMapping> all() {
        List<KeyMapping> out = new ArrayList<>(List.of(KI_CHARGE, ACTION_KEY, BLOCK_KEY, DASH_KEY, FLY_KEY, LOCK_ON,
                LOWER_RELEASE, DESCEND, SECOND_FUNCTION_KEY, UTILITY_MENU, STATS_MENU, INSTANT_TRANSFORM,
                INSTANT_TRANSMISSION));
        out.addAll(Arrays.asList(TECHNIQUE_SLOTS));
        return out;
    }

    /** Registers the mappings with the game (the host's client mod-bus listener). */
    public static void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping k : all()) event.register(k);
    }
}
