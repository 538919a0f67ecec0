/*
 * Sends a HUD update to the client with guild-hall buff lines, a toast, or both, plus a sound cue
 * byte. `buffs()` builds a buffs-only packet whose empty title makes `hasToast` false. `toast()`
 * builds a toast-only packet with `hasBuffs` false and an empty buff list. Every field is encoded
 * either way, in the same order the buffer constructor reads them. On the client, `handle`
 * forwards the packet to `GwClient.handleHud`.
 */
package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The passive GuildWorks HUD payload (S2C): guild-hall buff lines and/or a toast.
 */
public class GwHudS2C {

    /** Sound cue played on the client when this packet lands. */
    public static final byte SOUND_NONE = 0;
    /**
     * The sound byte is sent as is; the buffer constructor does not check that it is one of these
     * values.
     */
    public static final byte SOUND_LEVEL = 1;
    public static final byte SOUND_DISCOVERY = 2;
    public static final byte SOUND_ALERT = 3;

    /** true = also (re)send the buff lines; false = toast only. */
    public final boolean hasBuffs;
    /** Active guild-hall buffs (empty when none). */
    public final List<GwViews.BuffLine> buffs;
    /** Toast item icon. */
    public final ItemStack toastIcon;
    /** Toast title; an EMPTY title means "no toast this packet". */
    public final Component toastTitle;
    /** Toast body line. */
    public final Component toastText;
    /** Toast accent color. */
    public final int toastColor;
    public final byte sound;

    public GwHudS2C(boolean hasBuffs, List<GwViews.BuffLine> buffs, ItemStack toastIcon,
                    Component toastTitle, Component toastText, int toastColor, byte sound) {
        this.hasBuffs = hasBuffs;
        this.buffs = buffs;
        this.toastIcon = toastIcon;
        this.toastTitle = toastTitle;
        this.toastText = toastText;
        this.toastColor = toastColor;
        this.sound = sound;
    }

    public static GwHudS2C buffs(List<GwViews.BuffLine> lines) {
        // Passes the empty ItemStack constant and empty components as toast parts, so `hasToast`
        // returns false, and sets the sound to SOUND_NONE.
        return new GwHudS2C(true, lines, ItemStack.f_41583_,
            Component.m_237119_(), Component.m_237119_(), 0, SOUND_NONE);
    }

    public static GwHudS2C toast(ItemStack icon, Component title, Component text, int color, byte sound) {
        // `List.of()` gives `encode` an empty, non-null list to write when no buffs are sent.
        return new GwHudS2C(false, List.of(), icon, title, text, color, sound);
    }

    /**
     * Reads in the order `encode` writes: hasBuffs, buffs, icon, title, text, color, sound.
     */
    public GwHudS2C(FriendlyByteBuf buf) {
        this.hasBuffs = buf.readBoolean();
        this.buffs = GwViews.list(buf, GwViews.BuffLine::read);
        this.toastIcon = buf.m_130267_();
        this.toastTitle = buf.m_130238_();
        this.toastText = buf.m_130238_();
        this.toastColor = buf.readInt();
        this.sound = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(hasBuffs);
        GwViews.list(buf, buffs, GwViews.BuffLine::write);
        buf.m_130055_(toastIcon);
        buf.m_130083_(toastTitle);
        buf.m_130083_(toastText);
        buf.writeInt(toastColor);
        buf.writeByte(sound);
    }

    public boolean hasToast() {
        // This checks the title's plain text, so any title whose text is empty counts as no toast.
        return !toastTitle.getString().isEmpty();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GwClient.handleHud(this));
        ctx.get().setPacketHandled(true);
    }
}
