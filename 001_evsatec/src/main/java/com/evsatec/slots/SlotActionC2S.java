package com.evsatec.slots;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Una accion de la ficha de slots que el cliente manda al servidor, que la
 * despacha para validarla y ejecutarla.
 */
public class SlotActionC2S {

    /** Abrir la ficha. */
    public static final byte OPEN = 0;
    /** Pedir de nuevo el estado. */
    public static final byte REFRESH = 1;
    /** Cambiar a otro slot de la cuenta. */
    public static final byte SWITCH = 2;
    /** Crear el personaje en un slot vacio. */
    public static final byte CREATE = 3;
    /** Desbloquear un slot bloqueado. */
    public static final byte UNLOCK = 4;
    /** Borrar un personaje. */
    public static final byte DELETE = 5;

    public final byte action;
    /** Indice del slot, o -1 si no aplica. */
    public final byte slot;

    public SlotActionC2S(byte action, int slot) {
        this.action = action;
        // The slot is clamped to -1..15 so it fits in a byte, with -1 meaning no slot.
        this.slot = (byte) Math.max(-1, Math.min(15, slot));
    }

    public SlotActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        // The received byte is not clamped, so the -1..15 range holds only for messages built
        // locally.
        this.slot = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeByte(slot);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // When there is no sender, the action is dropped, but the packet is still marked handled.
        if (sp != null) {
            ServerBridge.dispatch(this, sp);
        }
        ctx.get().setPacketHandled(true);
    }
}
