package com.evsatec.events;

import com.evsatec.client.events.EventClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a timed announcement banner with a title and subtitle. Fire-and-forget: no ack,
 * the client just shows it for {@code seconds}.
 */
public class EventBannerS2C {

    /** Owning event id, or {@code ""}. */
    public final String id;
    /** Event type id, or {@code ""}. */
    public final String type;
    public final Component title;
    public final Component subtitle;
    /** ARGB accent color. */
    public final int color;
    /** Icon id, or {@code ""}. */
    public final String icon;
    /** On-screen time in seconds, clamped to 2–15 on both ends of the wire. */
    public final int seconds;

    public EventBannerS2C(String id, String type, Component title, Component subtitle,
                          int color, String icon, int seconds) {
        // Ids and icon are cut to the same limits encode writes with: 64, 64 and 128 characters.
        this.id = cut(id, 64);
        this.type = cut(type, 64);
        // A null title or subtitle becomes an empty component because encode writes both
        // unconditionally.
        this.title = title == null ? Component.m_237119_() : title;
        this.subtitle = subtitle == null ? Component.m_237119_() : subtitle;
        this.color = color;
        this.icon = cut(icon, 128);
        // Clamping to 2–15 keeps the value inside the single byte encode writes.
        this.seconds = Math.max(2, Math.min(15, seconds));
    }

    /**
     * Field order must mirror encode exactly.
     */
    public EventBannerS2C(FriendlyByteBuf buf) {
        this.id = buf.m_130136_(64);
        this.type = buf.m_130136_(64);
        this.title = buf.m_130238_();
        this.subtitle = buf.m_130238_();
        this.color = buf.readInt();
        this.icon = buf.m_130136_(128);
        // The byte is clamped again on read, so a wire value of -5 shows for 2 seconds and 100 for
        // 15.
        this.seconds = Math.max(2, Math.min(15, buf.readByte()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, 64);
        buf.m_130072_(type, 64);
        buf.m_130083_(title);
        buf.m_130083_(subtitle);
        buf.writeInt(color);
        buf.m_130072_(icon, 128);
        buf.writeByte(seconds);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The client handler runs only on the client, so a server never touches EventClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventClient.handleBanner(this));
        context.get().setPacketHandled(true);
    }

    /** Null-safe, length-safe truncate (also used by {@link EventEndS2C}). */
    static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }
}
