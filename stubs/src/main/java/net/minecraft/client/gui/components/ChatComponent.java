// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The chat: every message, and its lines wrapped to the chat width (newest first, as the game keeps them). */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
    private boolean newMessageSinceScroll;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_93785_(Component message) {
        m_240964_(message, null, null);
    }

    public void m_240964_(Component message, @Nullable MessageSignature signature, @Nullable GuiMessageTag tag) {
        int tick = minecraft.f_91065_ == null ? 0 : minecraft.f_91065_.m_93079_();
        allMessages.add(0, new GuiMessage(tick, message, signature, tag));
        // Width 320 and scale 1.0 are fixed in this stub, so lines always wrap at 320; the game
        // reads both from the chat options.
        int width = (int) Math.floor(m_93813_() / m_93815_());
        List<FormattedCharSequence> lines = minecraft.f_91062_.m_92923_(message, width);
        for (int i = 0; i < lines.size(); i++) {
            // Unlike the game, this runs even while chat is closed, and the position grows without
            // the clamp that the game's scroll applies.
            if (chatScrollbarPos > 0) {
                newMessageSinceScroll = true;
                chatScrollbarPos++;
            }
            trimmedMessages.add(0, new GuiMessage.Line(tick, lines.get(i), tag, i == lines.size() - 1));
        }
        while (trimmedMessages.size() > 100) {
            trimmedMessages.remove(trimmedMessages.size() - 1);
        }
        while (allMessages.size() > 100) {
            allMessages.remove(allMessages.size() - 1);
        }
    }

    public List<GuiMessage> messages() {
        return allMessages;
    }

    public double m_93815_() {
        return 1.0D;
    }

    public int m_93813_() {
        return 320;
    }

    public int m_93816_() {
        return 10;
    }

    public void m_93769_() {
        chatScrollbarPos = 0;
        newMessageSinceScroll = false;
    }

    public void m_205360_(int lines) {
        chatScrollbarPos += lines;
        int max = trimmedMessages.size();
        if (chatScrollbarPos > max - m_93816_()) {
            chatScrollbarPos = max - m_93816_();
        }
        if (chatScrollbarPos <= 0) {
            chatScrollbarPos = 0;
            newMessageSinceScroll = false;
        }
    }

    /** The style of the text under the point; the stand-in keeps no per-character styles on lines, so none. */
    @Nullable
    public Style m_93800_(double x, double y) {
        return null;
    }
}
