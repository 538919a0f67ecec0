// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/**
 * Nothing can be edited here: no text lines, no Done button and no sign update on close, unlike
 * the game.
 */
public abstract class AbstractSignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private final boolean isFrontText;

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        this(sign, isFrontText, filtered, Component.m_237115_("sign.edit"));
    }

    public AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered, Component title) {
        super(title);
        this.sign = sign;
        this.isFrontText = isFrontText;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
