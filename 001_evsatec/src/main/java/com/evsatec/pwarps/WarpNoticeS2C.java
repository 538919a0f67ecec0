package com.evsatec.pwarps;

import com.evsatec.client.pwarps.WarpClient;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Aviso para el jugador (server -> cliente): una clave de texto con hasta {@value #MAX_ARGS}
 * argumentos. {@link #where} indica el destino: el menu (por defecto), el chat o la barra de accion.
 */
public class WarpNoticeS2C {

    /** Destino del aviso. */
    public static final byte MENU = 0; // popup de resultado del menu
    public static final byte CHAT = 1; // linea al chat
    /** Barra de accion sobre el hotbar. */
    public static final byte ACTION_BAR = 2;

    /** Marcadores de tipo de argumento; el cliente los resuelve al traducir. */
    public static final String NUMBER = "\u0001";      // numero
    public static final String TRANSLATE = "\u0002";   // clave traducible
    public static final String PLAYER_TEXT = "\u0003"; // texto libre de jugador: NO traducir

    private static final int MAX_ARGS = 6;

    public final byte where;
    public final boolean ok;
    public final String key;
    public final String[] args;

    public WarpNoticeS2C(boolean ok, String key, String... args) {
        this(MENU, ok, key, args);
    }

    public WarpNoticeS2C(byte where, boolean ok, String key, String... args) {
        this.where = where;
        this.ok = ok;
        this.key = key == null ? "" : key;
        String[] a = args == null ? new String[0] : args;
        this.args = a.length > MAX_ARGS ? Arrays.copyOf(a, MAX_ARGS) : a;
    }

    public WarpNoticeS2C(FriendlyByteBuf buf) {
        this.where = buf.readByte();
        this.ok = buf.readBoolean();
        this.key = buf.m_130136_(WarpView.MAX_ID);
        int n = buf.m_130242_();
        if (n < 0 || n > MAX_ARGS) {
            throw new IllegalArgumentException("WarpNoticeS2C: demasiados datos (" + n + ")");
        }
        this.args = new String[n];
        for (int i = 0; i < n; i++) {
            this.args[i] = buf.m_130136_(256);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(where);
        buf.writeBoolean(ok);
        buf.m_130072_(WarpView.clip(key, WarpView.MAX_ID), WarpView.MAX_ID);
        buf.m_130130_(args.length);
        for (String a : args) {
            buf.m_130072_(WarpView.clip(a, 256), 256);
        }
    }

    /** Cliente: muestra el aviso segun su destino. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarpClient.handleNotice(this));
        context.get().setPacketHandled(true);
    }
}
