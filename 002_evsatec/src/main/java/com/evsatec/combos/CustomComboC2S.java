/*
 * Carries one custom-combo request from client to server: an action byte followed by nine strings.
 * The Java constructors cut the six main fields to their limits. encode writes all ten fields in a
 * fixed order, each with its maximum, and the buffer constructor reads them back in that same
 * order. handle then passes the decoded request and its sender to ServerBridge.dispatch.
 */
package com.evsatec.combos;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server custom-combo request. One packet, an action byte + fixed-size string fields,
 * handed to the server bridge together with the sending player.
 */
public class CustomComboC2S {

    /**
     * Action codes carried in the first byte; the decoder does not check the value against this
     * set.
     */
    public static final byte OPEN    = 0;
    public static final byte REFRESH = 1;
    public static final byte CREATE  = 2;
    public static final byte EDIT    = 3;
    public static final byte UPGRADE = 4;
    public static final byte DELETE  = 5;

    /**
     * Per-field limits shared by cut and by the wire reads and writes, so a cut field always fits
     * its wire maximum.
     */
    private static final int MAX_ID = 32, MAX_NAME = 64, MAX_INPUT = 24,
            MAX_ANIM = 96, MAX_EFFECT = 24, MAX_KI = 160;

    public final byte action;
    public final String id;
    public final String name;
    public final String input;
    public final String anim;
    public final String effect;
    public final String ki;
    // Optional extra fields carried on the same packet; empty by default.
    public final String move;
    public final String realm;
    public final String extra;

    public CustomComboC2S(byte action, String id, String name, String input,
                          String anim, String effect, String ki) {
        this(action, id, name, input, anim, effect, ki, "", "", "");
    }

    public CustomComboC2S(byte action, String id, String name, String input,
                          String anim, String effect, String ki,
                          String move, String realm, String extra) {
        // move, realm and extra are only null-replaced here, not cut; encode writes them with
        // maxima 96, 64 and 32.
        this.move = move == null ? "" : move;
        this.realm = realm == null ? "" : realm;
        this.extra = extra == null ? "" : extra;
        this.action = action;
        this.id = cut(id, MAX_ID);
        this.name = cut(name, MAX_NAME);
        this.input = cut(input, MAX_INPUT);
        this.anim = cut(anim, MAX_ANIM);
        this.effect = cut(effect, MAX_EFFECT);
        this.ki = cut(ki, MAX_KI);
    }

    /**
     * Shortcuts for actions that need no fields, or only an id; every other string is empty.
     */
    public static CustomComboC2S of(byte action) {
        return new CustomComboC2S(action, "", "", "", "", "", "");
    }

    public static CustomComboC2S of(byte action, String id) {
        return new CustomComboC2S(action, id, "", "", "", "", "");
    }

    /**
     * Null becomes an empty string; a longer string keeps its first max characters, so a
     * 40-character id becomes its first 32.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Reads fields in exactly the order encode writes them; a change to one method must be
     * mirrored in the other.
     */
    public CustomComboC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.id = buf.m_130136_(MAX_ID);
        this.name = buf.m_130136_(MAX_NAME);
        this.input = buf.m_130136_(MAX_INPUT);
        this.anim = buf.m_130136_(MAX_ANIM);
        this.effect = buf.m_130136_(MAX_EFFECT);
        this.ki = buf.m_130136_(MAX_KI);
        this.move = buf.m_130136_(96);
        this.realm = buf.m_130136_(64);
        this.extra = buf.m_130136_(32);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(id, MAX_ID);
        buf.m_130072_(name, MAX_NAME);
        buf.m_130072_(input, MAX_INPUT);
        buf.m_130072_(anim, MAX_ANIM);
        buf.m_130072_(effect, MAX_EFFECT);
        buf.m_130072_(ki, MAX_KI);
        buf.m_130072_(move, 96);
        buf.m_130072_(realm, 64);
        buf.m_130072_(extra, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // Only a packet with a sending player is dispatched; it is marked handled either way.
        if (p != null) ServerBridge.dispatch(this, p);
        ctx.get().setPacketHandled(true);
    }
}
