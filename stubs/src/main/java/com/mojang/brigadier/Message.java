// Stand-in for the game's command library (brigadier): only what the mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
