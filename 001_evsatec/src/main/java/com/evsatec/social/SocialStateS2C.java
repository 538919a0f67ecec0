/*
 * Server-to-client snapshot of the player's current guild (tag, colour and name) plus seven on/off
 * switches. The server builds it with the field constructor, and encode packs the switches into a
 * single byte. The buffer constructor unpacks that byte on the client, and handle forwards the
 * result to SocialClient.handleState. same compares two snapshots field by field, so a caller can
 * tell whether anything differs.
 */
package com.evsatec.social;

import com.evsatec.client.social.SocialClient;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Состояние выключателей, текущая гильдия и возможности экрана. */
public class SocialStateS2C {

    public final boolean hasGuild;
    public final String guildTag;
    public final int guildColor;
    public final String guildName;
    public final boolean tabs;
    public final boolean privateInGeneral;
    public final boolean guildInGeneral;
    public final boolean privateMessages;
    public final boolean browser;
    public final boolean bannerNametag;
    public final boolean bannerTab;

    public SocialStateS2C(final boolean hasGuild, final String guildTag, final int guildColor,
                          final String guildName, final boolean tabs,
                          final boolean privateInGeneral, final boolean guildInGeneral,
                          final boolean privateMessages, final boolean browser,
                          final boolean bannerNametag, final boolean bannerTab) {
        this.hasGuild = hasGuild;
        // Null tag and name become empty strings, which keeps the equals calls in same from being
        // made on null through these fields.
        this.guildTag = guildTag == null ? "" : guildTag;
        this.guildColor = guildColor;
        this.guildName = guildName == null ? "" : guildName;
        this.tabs = tabs;
        this.privateInGeneral = privateInGeneral;
        this.guildInGeneral = guildInGeneral;
        this.privateMessages = privateMessages;
        this.browser = browser;
        this.bannerNametag = bannerNametag;
        this.bannerTab = bannerTab;
    }

    public SocialStateS2C(final FriendlyByteBuf buf) {
        this.hasGuild = buf.readBoolean();
        this.guildTag = NetUtil.str(buf, 16);
        this.guildColor = buf.readInt();
        this.guildName = NetUtil.str(buf, 64);
        // Bit layout: 1 tabs, 2 privateInGeneral, 4 guildInGeneral, 8 privateMessages, 16 browser,
        // 32 bannerNametag, 64 bannerTab. It must stay identical to encode.
        int flags = buf.readByte();
        this.tabs = (flags & 1) != 0;
        this.privateInGeneral = (flags & 2) != 0;
        this.guildInGeneral = (flags & 4) != 0;
        this.privateMessages = (flags & 8) != 0;
        this.browser = (flags & 16) != 0;
        this.bannerNametag = (flags & 32) != 0;
        this.bannerTab = (flags & 64) != 0;
    }

    public void encode(final FriendlyByteBuf buf) {
        buf.writeBoolean(this.hasGuild);
        NetUtil.str(buf, this.guildTag, 16);
        buf.writeInt(this.guildColor);
        NetUtil.str(buf, this.guildName, 64);
        // Only the seven low bits are used, so the value is at most 127 and fits a signed byte.
        // For example, tabs and browser switched on give 1 | 16 = 17.
        int flags = (this.tabs ? 1 : 0)
                | (this.privateInGeneral ? 2 : 0)
                | (this.guildInGeneral ? 4 : 0)
                | (this.privateMessages ? 8 : 0)
                | (this.browser ? 16 : 0)
                | (this.bannerNametag ? 32 : 0)
                | (this.bannerTab ? 64 : 0);
        buf.writeByte(flags);
    }

    /** Поэлементное сравнение двух состояний. */
    public boolean same(final SocialStateS2C o) {
        // Returns false for null. Strings compare by content, and every other field compares with
        // ==.
        return o != null && o.hasGuild == this.hasGuild && o.guildTag.equals(this.guildTag)
                && o.guildColor == this.guildColor && o.guildName.equals(this.guildName)
                && o.tabs == this.tabs && o.privateInGeneral == this.privateInGeneral
                && o.guildInGeneral == this.guildInGeneral
                && o.privateMessages == this.privateMessages && o.browser == this.browser
                && o.bannerNametag == this.bannerNametag && o.bannerTab == this.bannerTab;
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        // The nested lambda means SocialClient.handleState is invoked only when running on the
        // client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SocialClient.handleState(this));
        context.get().setPacketHandled(true);
    }
}
