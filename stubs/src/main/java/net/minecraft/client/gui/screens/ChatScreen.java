// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.lwjgl.glfw.GLFW;

/** The chat input: an edit box with the initial text; Enter sends the text (a command when it starts with /). */
public class ChatScreen extends Screen {
    private EditBox input;
    private String initial;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        this.input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
        input.m_94199_(256);
        input.m_94182_(false);
        input.m_94144_(initial);
        m_142416_(input);
        m_264313_(input);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            String text = input.m_94155_().trim();
            if (!text.isEmpty() && f_96541_ != null && f_96541_.m_91403_() != null) {
                if (text.startsWith("/")) {
                    f_96541_.m_91403_().m_246623_(text.substring(1));
                } else {
                    f_96541_.m_91403_().sendChat(text);
                }
            }
            if (f_96541_ != null) {
                f_96541_.m_91152_(null);
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** A click on styled chat text; the stand-in has no click actions to run. */
    public boolean m_5561_(Style style) {
        return style != null && style.m_131182_() != null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
