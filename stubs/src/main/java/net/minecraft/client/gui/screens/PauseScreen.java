// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    /** The menu's own buttons (only Back to Game here), which mods add theirs beside. */
    @Override
    protected void m_7856_() {
        if (showPauseMenu) {
            m_142416_(net.minecraft.client.gui.components.Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
        }
    }
}
