package com.evsatec.slots;

import com.evsatec.client.slots.SlotsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * La foto de la ficha que el servidor le manda al cliente para pintarla.
 */
public class SlotStateS2C {

    public static final byte EVENT_NONE = 0;
    /** Evento: se cambio de slot. */
    public static final byte EVENT_SWITCHED = 1;

    /** Estado de cada slot. */
    public static final byte LOCKED = 0;
    public static final byte EMPTY = 1;
    public static final byte ACTIVE = 2;
    public static final byte STORED = 3;

    /** Maximo de slots por foto. */
    public static final int MAX_SLOTS = 4;

    /**
     * @param lastPlayed ms desde epoch del ultimo uso.
     */
    public record Card(byte state, long price, String race, String cls, int level,
                       int rebirths, boolean created, boolean mutant, long lastPlayed) {}

    public boolean open;

    public byte event = EVENT_NONE;

    /** Si los slots estan activos. */
    public boolean enabled = true;

    /** Reloj del servidor (ms desde epoch). */
    public long serverNow;

    public long gems;
    /** RGB del simbolo de las gemas. */
    public int gemColor = 0x00C68CFF;

    // --- slot activo y cooldown ---
    public int active;
    /** ms epoch hasta el que rige el cooldown. */
    public long cooldownUntil;

    /** Si se deja borrar personajes. */
    public boolean allowDelete = true;

    /** Por que el slot no es usable; vacio si se puede elegir. */
    public String blocked = "";

    /** Una ficha por slot, como mucho {@link #MAX_SLOTS}. */
    public List<Card> cards = new ArrayList<>();

    /** El aviso que el servidor acaba de decidir, para que lo pinte la interfaz. */
    public Component notice = Component.m_237119_();
    public boolean noticeOk = true;

    public SlotStateS2C() {}

    /**
     * Fields are read in the same order encode writes them, and the two must stay in step.
     */
    public SlotStateS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.event = buf.readByte();
        this.enabled = buf.readBoolean();
        this.serverNow = buf.readLong();
        this.gems = buf.m_130258_();
        this.gemColor = buf.readInt();
        // active travels as one byte, so only values in -128..127 survive the round trip.
        this.active = buf.readByte();
        this.cooldownUntil = buf.readLong();
        this.allowDelete = buf.readBoolean();
        this.blocked = buf.m_130136_(96);
        // The count is capped at MAX_SLOTS, the same cap encode applies when writing.
        int n = Math.min(MAX_SLOTS, buf.m_130242_());
        for (int i = 0; i < n; i++) {
            cards.add(new Card(buf.readByte(), buf.m_130258_(),
                    buf.m_130136_(48), buf.m_130136_(48), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean(), buf.readLong()));
        }
        this.notice = buf.m_130238_();
        this.noticeOk = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeByte(event);
        buf.writeBoolean(enabled);
        buf.writeLong(serverNow);
        // A negative balance is sent as zero.
        buf.m_130103_(Math.max(0L, gems));
        buf.writeInt(gemColor);
        buf.writeByte(active);
        buf.writeLong(cooldownUntil);
        buf.writeBoolean(allowDelete);
        // The string is clipped first because a string over the write limit fails. 96 matches the
        // read limit in the buffer constructor.
        buf.m_130072_(clip(blocked, 96), 96);
        // Cards past MAX_SLOTS are not sent. subList is a view, so cards itself is left unchanged.
        List<Card> list = cards.size() > MAX_SLOTS ? cards.subList(0, MAX_SLOTS) : cards;
        buf.m_130130_(list.size());
        for (Card c : list) {
            buf.writeByte(c.state());
            buf.m_130103_(Math.max(0L, c.price()));
            buf.m_130072_(clip(c.race(), 48), 48);
            buf.m_130072_(clip(c.cls(), 48), 48);
            buf.m_130130_(Math.max(0, c.level()));
            buf.m_130130_(Math.max(0, c.rebirths()));
            buf.writeBoolean(c.created());
            buf.writeBoolean(c.mutant());
            buf.writeLong(c.lastPlayed());
        }
        // A null notice is sent as an empty component, so the reader always gets one.
        buf.m_130083_(notice == null ? Component.m_237119_() : notice);
        buf.writeBoolean(noticeOk);
    }

    /** Recorta a {@code max} caracteres; null pasa a vacio. */
    private static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // Example: a 100-character string with max 96 keeps its first 96 characters.
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // El handler solo existe en el cliente.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SlotsClient.handleState(this));
        ctx.get().setPacketHandled(true);
    }
}
