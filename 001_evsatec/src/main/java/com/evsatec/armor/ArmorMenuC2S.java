package com.evsatec.armor;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Acciones del jugador sobre el menú de armadura; el servidor las despacha vía
 * {@link ServerBridge}.
 */
public final class ArmorMenuC2S {

    /** Abrir el menú. */
    public static final int OPEN = 0;
    /** Subir de nivel. */
    public static final int LEVEL = 1;
    /** Ascender. */
    public static final int ASCEND = 2;
    /** Prestigio. */
    public static final int PRESTIGE = 3;
    /** Cambiar variante. */
    public static final int VARIANT = 4;
    /** Alternar el uso del almacén. */
    public static final int STORAGE = 5;
    /** Pedir datos frescos. */
    public static final int REFRESH = 6;
    /** Aplicar tintado. */
    public static final int SKIN = 7;
    /** Quitar el tintado. */
    public static final int SKIN_REMOVE = 8;

    /**
     * Neither action nor slot is range-checked in this class.
     */
    public final int action;
    public final int slot;
    /** Argumento libre de la acción (máx. 16 caracteres); nunca null. */
    public final String arg;

    public ArmorMenuC2S(int action, int slot, String arg) {
        this.action = action;
        this.slot = slot;
        // Null becomes empty, so encode never writes null.
        this.arg = arg == null ? "" : arg;
    }

    /**
     * Field order and the 16-character limit must mirror encode.
     */
    public ArmorMenuC2S(FriendlyByteBuf buf) {
        this.action = buf.m_130242_();
        this.slot = buf.m_130242_();
        this.arg = buf.m_130136_(16);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130130_(slot);
        buf.m_130072_(arg, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer p = context.get().getSender();
        // A packet with no sender is dropped but still marked handled.
        if (p != null) ServerBridge.dispatch(this, p);
        context.get().setPacketHandled(true);
    }
}
