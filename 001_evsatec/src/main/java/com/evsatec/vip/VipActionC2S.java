package com.evsatec.vip;

import com.evsatec.net.ServerBridge;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The meaning of arg, text and id depends on the action code. No code uses 5–9.
 */
public class VipActionC2S {
    /** Abrir el panel. */
    public static final byte OPEN = 0;
    /** Refrescar el estado. */
    public static final byte REFRESH = 1;
    /** Reclamar lo diario. */
    public static final byte DAILY = 2;
    /** Comprar el ítem del {@code text}. */
    public static final byte BUY = 3;
    /** Equipar el aura con el estilo del {@code text}. */
    public static final byte EQUIP_AURA = 4;

    // -- Sala de entrenamiento privada ----------------------------------------
    /** Crear la sala. */
    public static final byte TR_CREATE = 10;
    /** Teletransportarte a tu sala privada. */
    public static final byte TR_ENTER = 11;
    /** Salir de la sala. */
    public static final byte TR_LEAVE = 12;
    /** Invitar a un jugador por su {@link #id}. */
    public static final byte TR_INVITE = 13;
    /** Quitarle la invitación de la sala a un jugador por su {@link #id}. */
    public static final byte TR_REMOVE = 14;
    /** Expulsar a un jugador de tu sala por su {@link #id}. */
    public static final byte TR_KICK = 15;
    /** Abrir/cerrar las puertas de la sala. */
    public static final byte TR_OPEN = 16;
    /** Alternar PvP en la sala. */
    public static final byte TR_PVP = 17;
    /** Cambiar el tema del entorno según {@code arg}. */
    public static final byte TR_THEME = 18;
    /** Sacar o guardar el maniquí de entrenamiento según {@code arg}. */
    public static final byte TR_DUMMY = 19;
    /** Lanzar o reanudar una tanda de oleadas. */
    public static final byte TR_WAVES = 20;

    /** UUID vacío: la acción no apunta a ningún jugador. */
    public static final UUID NONE = new UUID(0L, 0L);

    /**
     * Text is cut to this length in the constructor and read back with the same limit.
     */
    private static final int MAX_TEXT = 64;

    public final byte action;
    public final int arg;
    /** Texto de la acción (p.ej. el ítem de la tienda o el estilo del aura). */
    public final String text;
    /** Jugador destino. {@link #NONE} si no aplica. */
    public final UUID id;

    public VipActionC2S(byte action, int arg, String text, UUID id) {
        this.action = action;
        this.arg = arg;
        // Null text becomes empty and a null id becomes NONE, so encode never writes a null.
        this.text = text == null ? "" : text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        this.id = id == null ? NONE : id;
    }

    /** Acción sin argumentos ({@link #arg} 0, sin texto). */
    public static VipActionC2S of(byte action) {
        // These helpers always send arg 0. Actions that use arg, such as TR_THEME or TR_DUMMY,
        // need the full constructor.
        return new VipActionC2S(action, 0, "", NONE);
    }

    /** Acción con texto. */
    public static VipActionC2S text(byte action, String text) {
        return new VipActionC2S(action, 0, text, NONE);
    }

    /** Acción contra un jugador concreto. */
    public static VipActionC2S player(byte action, UUID id) {
        return new VipActionC2S(action, 0, "", id);
    }

    /**
     * Read order must match encode: action, arg, text, id.
     */
    public VipActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.arg = buf.m_130242_();
        this.text = buf.m_130136_(MAX_TEXT);
        this.id = buf.m_130259_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(arg);
        buf.m_130072_(text, MAX_TEXT);
        buf.m_130077_(id);
    }

    /** Si la acción apunta a un jugador. */
    public boolean hasId() {
        // False only when id equals NONE, which is also what a null id was turned into.
        return !NONE.equals(id);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // Dispatch needs a sending player. The packet is marked handled either way.
        if (player != null) ServerBridge.dispatch(this, player);
        context.get().setPacketHandled(true);
    }
}
