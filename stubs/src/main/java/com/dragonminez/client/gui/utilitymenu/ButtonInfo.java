// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.utilitymenu;

import net.minecraft.network.chat.Component;

/** What one slot of the utility menu shows: a title and a second line. */
public class ButtonInfo {
    private final Component title;
    private final Component subtitle;

    public ButtonInfo(Component title, Component subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public Component getTitle() { return title; }
    public Component getSubtitle() { return subtitle; }
}
