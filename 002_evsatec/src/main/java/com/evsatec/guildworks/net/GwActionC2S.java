/*
 * Carries every client-to-server GuildWorks request in one packet type. The byte `action` picks
 * the verb, and the same generic slots (two strings, three ints and a block position) carry its
 * arguments. The constructors turn null strings and a null position into defaults, so `encode`
 * never writes null. The buffer constructor reads the fields in exactly the order `encode` writes
 * them, so a new slot must be added to both. On the server, `handle` passes the packet and its
 * sender to `ServerBridge.dispatch`.
 */
package com.evsatec.guildworks.net;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A GuildWorks client action — one packet type, many verbs. The server side
 * hands every action to ServerBridge.
 */
public class GwActionC2S {
    // zone menu
    public static final byte ZONE_OPEN = 0;
    public static final byte ZONE_ASSIGN = 1;
    public static final byte ZONE_UNASSIGN = 2;
    public static final byte ZONE_COLLECT = 3;
    public static final byte ZONE_CROP = 4;
    // structures
    public static final byte ZONE_UPGRADE = 5;
    public static final byte ZONE_DISMANTLE = 6;
    // companion roster menu
    public static final byte ROSTER_OPEN = 10;
    /**
     * The action byte is the only field that tells verbs apart on the wire, so a new verb needs a
     * value that no other action constant here uses.
     */
    public static final byte HIRE = 11;
    public static final byte REROLL = 12;
    public static final byte FIRE = 13;
    public static final byte ORDER = 14;
    public static final byte RAID_TOGGLE = 15;
    public static final byte PAY = 16;
    public static final byte REVIVE = 17;
    public static final byte RENAME = 18;
    public static final byte BUY_KIT = 19;
    public static final byte RECALL = 20;
    public static final byte OBJ_DELIVER = 21;   // objective: hand over items
    public static final byte GEM_BUY = 22;
    public static final byte OBJ_REROLL = 23;    // roll a fresh objective
    public static final byte CANDIDATE_DISMISS = 24;
    // guild book
    public static final byte BOOK_OPEN = 30;
    public static final byte RESEARCH = 31;
    public static final byte DELIVER = 32;
    // cooking menu
    public static final byte STATION_OPEN = 40;
    public static final byte COOK_MANUAL = 41;
    public static final byte COOK_ORDER = 42;
    public static final byte COOK_COLLECT = 43;
    public static final byte COOK_CANCEL = 44;
    // minigames
    public static final byte MINIGAME_RESULT = 50;
    // work preview
    public static final byte PREVIEW = 51;
    // minigame sound cues
    public static final byte MINIGAME_FX = 52;
    // `a` values for MINIGAME_FX
    public static final int FX_COOK_READY = 1;
    public static final int FX_COOK_HEAT_ON = 2;
    public static final int FX_COOK_HEAT_OFF = 3;
    public static final int FX_COOK_STIR = 4;
    public static final int FX_COOK_STAGE = 5;
    public static final int FX_COOK_SCRUB_ON = 6;
    public static final int FX_COOK_SCRUB_OFF = 7;
    public static final int FX_COOK_CUT = 8;
    /**
     * These cue values travel in the int `a` of a MINIGAME_FX packet, not in `action`, which is
     * why they are ints rather than bytes.
     */
    public static final int FX_FISH_REEL_ON = 10;
    public static final int FX_FISH_REEL_OFF = 11;

    // companion order ids (ORDER)
    public static final byte ORDER_REST = 0;
    /**
     * These order ids reuse values that the action constants also use (ORDER_REST and ZONE_OPEN
     * are both 0), so they only mean something as an argument to ORDER.
     */
    public static final byte ORDER_FOLLOW = 1;
    public static final byte ORDER_GUARD = 2;
    public static final byte ORDER_ZONE = 3;
    public static final byte ORDER_SHIP = 4;
    public static final byte ORDER_COOK = 5;

    public final byte action;
    public final String id;       // at most 64 chars on the wire
    public final String arg;      // at most 64 chars on the wire
    public final int a;
    public final int b;
    public final BlockPos pos;
    public final int c;           // 3rd int, 0 unless given

    public GwActionC2S(byte action, String id, String arg, int a, int b, BlockPos pos) {
        // Delegates with `c` set to 0, so callers that need only two ints leave the third slot
        // zero.
        this(action, id, arg, a, b, pos, 0);
    }

    public GwActionC2S(byte action, String id, String arg, int a, int b, BlockPos pos, int c) {
        this.action = action;
        this.id = id == null ? "" : id;
        this.arg = arg == null ? "" : arg;
        this.a = a;
        this.b = b;
        // A null position becomes the BlockPos constant named here, so `encode` always has a
        // position to write.
        this.pos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        this.c = c;
    }

    public GwActionC2S(byte action, BlockPos pos) {
        // Shorthand for verbs that need only a position; the strings are empty and `a` and `b` are
        // 0.
        this(action, "", "", 0, 0, pos);
    }

    /**
     * The read order is action, id, arg, a, b, pos, c, mirroring `encode`; a mismatch would shift
     * every later field.
     */
    public GwActionC2S(FriendlyByteBuf buf) {
        this.action = buf.readByte();
        this.id = buf.m_130136_(64);
        this.arg = buf.m_130136_(64);
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.pos = buf.m_130135_();
        this.c = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        // Strings longer than 64 chars keep only their first 64 chars, counted as Java chars, so
        // the 64 cap passed here is never exceeded.
        buf.m_130072_(id.length() > 64 ? id.substring(0, 64) : id, 64);
        buf.m_130072_(arg.length() > 64 ? arg.substring(0, 64) : arg, 64);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.m_130064_(pos);
        buf.m_130130_(c);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Nothing is dispatched when the context has no sending player.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        // The packet is marked handled even when it was not dispatched.
        ctx.get().setPacketHandled(true);
    }
}
