// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

public class CommonComponents {
    /** GUI_DONE */
    public static final Component f_130656_ = Component.m_237115_("gui.done");
}
