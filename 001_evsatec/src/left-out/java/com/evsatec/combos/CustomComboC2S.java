/*
 * Carries one custom-combo request from client to server: an action byte plus six strings, any of
 * which may be empty depending on the action. Both constructors cap each string with the same MAX_
 * constants, so a built message, its encoded form and its decoded copy agree on lengths. handle
 * passes the result, with its sending player, to ServerBridge.dispatch.
 */
package com.evsatec.combos;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: custom-combo actions in one envelope, handed to the server bridge.
 */
public class CustomComboC2S {

    /**
     * Values for the action byte; nothing here range-checks it, so any byte read off the wire is
     * kept as is.
     */
    public static final byte OPEN = 0;
    public static final byte REFRESH = 1;
    public static final byte CREATE = 2;
    public static final byte EDIT = 3;
    public static final byte UPGRADE = 4;
    public static final byte DELETE = 5;

    // Length caps, applied when building, encoding and decoding.
    private static final int MAX_ID = 32;
    private static final int MAX_NAME = 64;
    private static final int MAX_INPUT = 24;
    private static final int MAX_ANIM = 96;
    private static final int MAX_EFFECT = 24;
    private static final int MAX_KI = 160;

    public final byte action;
    public final String id;
    public final String name;
    public final String input;
    public final String anim;
    public final String effect;
    public final String ki;

    /**
     * Example: a 40-char id is cut to its first 32 chars, and a null name becomes the empty
     * string.
     */
    public CustomComboC2S(byte action, String id, String name, String input, String anim, String effect, String ki) {
        this.action = action;
        // Truncate so the encode never exceeds the wire caps.
        this.id = cut(id, MAX_ID);
        this.name = cut(name, MAX_NAME);
        this.input = cut(input, MAX_INPUT);
        this.anim = cut(anim, MAX_ANIM);
        this.effect = cut(effect, MAX_EFFECT);
        this.ki = cut(ki, MAX_KI);
    }

    /**
     * Shorthand for actions that need no payload or only an id; every other field is the empty
     * string.
     */
    public static CustomComboC2S of(byte action) {
        return new CustomComboC2S(action, "", "", "", "", "", "");
    }

    public static CustomComboC2S of(byte action, String id) {
        return new CustomComboC2S(action, id, "", "", "", "", "");
    }

    private static String cut(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Reads fields in exactly the order encode writes them; changing one without the other
     * misaligns every later field.
     */
    public CustomComboC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.id = buf.m_130136_(MAX_ID);
        this.name = buf.m_130136_(MAX_NAME);
        this.input = buf.m_130136_(MAX_INPUT);
        this.anim = buf.m_130136_(MAX_ANIM);
        this.effect = buf.m_130136_(MAX_EFFECT);
        this.ki = buf.m_130136_(MAX_KI);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(id, MAX_ID);
        buf.m_130072_(name, MAX_NAME);
        buf.m_130072_(input, MAX_INPUT);
        buf.m_130072_(anim, MAX_ANIM);
        buf.m_130072_(effect, MAX_EFFECT);
        buf.m_130072_(ki, MAX_KI);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The sender is null when the context carries no server player; nothing is dispatched
        // then, but the packet is still marked handled.
        ServerPlayer sender = context.get().getSender();
        if (sender != null) {
            ServerBridge.dispatch(this, sender);
        }
        context.get().setPacketHandled(true);
    }
}
