package com.evsatec.limbs;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cliente → servidor del modo puntería de extremidades: abrir sesión (START), soltar
 * (RELEASE) o cancelar (CANCEL). El servidor recibe el paquete tal cual.
 */
public class LimbAimC2S {

    public static final byte START = 0;
    public static final byte RELEASE = 1;
    public static final byte CANCEL = 2;

    public final byte action;
    public final int session;
    public final int targetId;
    public final byte part;
    /** Hora del servidor (ms) a la que llegó el paquete, antes de encolarlo. No viaja. */
    public long arrivedMs;

    public LimbAimC2S(byte action, int session, int targetId, int part) {
        this.action = action;
        this.session = session;
        this.targetId = targetId;
        // Only the low 8 bits of part are kept.
        this.part = (byte) part;
    }

    public LimbAimC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.session = buf.m_130242_();
        this.targetId = buf.m_130242_();
        this.part = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130130_(session);
        buf.m_130130_(targetId);
        buf.writeByte(part);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The time is stamped before queuing, so the wait for the main thread does not count
        // toward the measured time.
        arrivedMs = System.currentTimeMillis(); // stamp ANTES de encolar
        var context = ctx.get();
        // El despacho corre en el hilo principal del servidor.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                ServerBridge.dispatch(this, sender);
            }
        });
        // The packet is marked handled right away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
