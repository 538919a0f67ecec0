// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui;

import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD's state: chat, the message above the hotbar, title and subtitle with their times. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    @Nullable
    private Component f_92990_;
    private int f_92991_;
    private boolean animateOverlayMessageColor;
    @Nullable
    private Component f_93001_;
    @Nullable
    private Component f_93002_;
    private int f_93000_;
    private int titleFadeInTime = 10;
    private int titleStayTime = 70;
    private int titleFadeOutTime = 20;
    private int tickCount;

    /** For subclasses made without the client (the loader's); uses the running one. */
    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public int m_93079_() {
        return tickCount;
    }

    public ChatComponent m_93076_() {
        return chat;
    }

    public void m_93063_(Component message, boolean animateColor) {
        this.f_92990_ = message;
        this.f_92991_ = 60;
        this.animateOverlayMessageColor = animateColor;
    }

    public void m_168714_(Component newTitle) {
        this.f_93001_ = newTitle;
        this.f_93000_ = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    public void m_168711_(Component newSubtitle) {
        this.f_93002_ = newSubtitle;
    }

    public void m_168684_(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) {
            titleFadeInTime = fadeIn;
        }
        if (stay >= 0) {
            titleStayTime = stay;
        }
        if (fadeOut >= 0) {
            titleFadeOutTime = fadeOut;
        }
        if (f_93000_ > 0) {
            f_93000_ = titleFadeInTime + titleStayTime + titleFadeOutTime;
        }
    }

    public void clearTitles(boolean resetTimes) {
        f_93001_ = null;
        f_93002_ = null;
        f_93000_ = 0;
        if (resetTimes) {
            titleFadeInTime = 10;
            titleStayTime = 70;
            titleFadeOutTime = 20;
        }
    }

    @Nullable
    public Component overlayMessage() {
        return f_92991_ > 0 ? f_92990_ : null;
    }

    @Nullable
    public Component title() {
        return f_93000_ > 0 ? f_93001_ : null;
    }

    @Nullable
    public Component subtitle() {
        return f_93000_ > 0 ? f_93002_ : null;
    }

    /**
     * Unlike the game's HUD tick, this one only advances the tick count and the overlay and title
     * timers; nothing else on the HUD is updated.
     */
    public void tick() {
        tickCount++;
        if (f_92991_ > 0) {
            f_92991_--;
        }
        if (f_93000_ > 0) {
            f_93000_--;
            if (f_93000_ <= 0) {
                f_93001_ = null;
                f_93002_ = null;
            }
        }
    }
}
