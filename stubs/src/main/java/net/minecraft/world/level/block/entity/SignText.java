// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one sign face; changes give a new copy. */
public class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() { this(emptyLines(), emptyLines(), DyeColor.BLACK, false); }

    public SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean glowing) {
        this.messages = messages; this.filteredMessages = filteredMessages; this.color = color; this.hasGlowingText = glowing;
    }

    private static Component[] emptyLines() {
        Component[] c = new Component[4];
        Arrays.fill(c, Component.m_237119_());
        return c;
    }

    public Component m_277138_(int line, boolean filtered) { return (filtered ? filteredMessages : messages)[line]; }

    public SignText m_276948_(int line, Component message, Component filtered) {
        Component[] m = messages.clone();
        Component[] f = filteredMessages.clone();
        m[line] = message;
        f[line] = filtered;
        return new SignText(m, f, color, hasGlowingText);
    }
}
