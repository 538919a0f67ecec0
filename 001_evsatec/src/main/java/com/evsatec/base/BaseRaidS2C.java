/*
 * Sends the client a snapshot of a raid on the player's base: phase, timer, wave progress, core
 * health, defenders, kills and the final result. The field constructor normalises its input: null
 * strings become empty, negative counts become zero, core is clamped and color is cut to 24 bits.
 * The buffer constructor reads in exactly the order encode writes, and the client handler runs
 * only on the physical client.
 */
package com.evsatec.base;

import com.evsatec.client.base.BaseClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado de una incursion a la base del jugador, enviado al cliente.
 */
public class BaseRaidS2C {

    /**
     * Phase codes travel as a raw byte; neither constructor checks their range.
     */
    public static final byte WARNING  = 0;
    public static final byte PREPARE  = 1;
    public static final byte FIGHT    = 2;
    public static final byte BREAK    = 3;
    public static final byte DONE     = 4;

    public static final byte RESULT_NONE  = 0;
    public static final byte RESULT_WON   = 1;
    public static final byte RESULT_LOST  = 2;
    /** La base no tenía defensores. */
    public static final byte RESULT_UNDEFENDED = 3;
    /** La incursión se canceló. */
    public static final byte RESULT_CANCELLED  = 4;

    public final String name;
    /** Etiqueta corta (como mucho 16 caracteres en la red). */
    public final String tag;
    public final int color, wave, waves, enemies;
    public final byte phase;
    public final int seconds;
    /** Fracción en [0,1]. */
    public final float core;
    public final int defenders, kills;
    /** Uno de los códigos {@code RESULT_*}. */
    public final byte result;
    public final int xp, lost;

    public BaseRaidS2C(String name, String tag, int color, byte phase, int seconds, int wave,
            int waves, int enemies, float core, int defenders, int kills, byte result, int xp, int lost) {
        this.name = name == null ? "" : name;
        this.tag = tag == null ? "" : tag;
        // Masking drops the top byte, for example 0xFF123456 becomes 0x123456.
        this.color = color & 0xFFFFFF;
        this.phase = phase;
        // Negative counts become zero so that the variable-length ints written by encode are
        // always non-negative.
        this.seconds = Math.max(0, seconds);
        this.wave = Math.max(0, wave);
        this.waves = Math.max(0, waves);
        this.enemies = Math.max(0, enemies);
        // Clamped into [0,1]: 1.3 becomes 1.0 and -0.2 becomes 0.0.
        this.core = Math.max(0F, Math.min(1F, core));
        this.defenders = Math.max(0, defenders);
        this.kills = Math.max(0, kills);
        this.result = result;
        this.xp = Math.max(0, xp);
        this.lost = Math.max(0, lost);
    }

    public BaseRaidS2C(FriendlyByteBuf buf) {
        // The read limits 64 and 16 match the lengths encode cuts to. Apart from the color mask,
        // decoded values are not clamped again.
        this.name = buf.m_130136_(64);
        this.tag = buf.m_130136_(16);
        this.color = buf.readInt() & 0xFFFFFF;
        this.phase = buf.readByte();
        this.seconds = buf.m_130242_();
        this.wave = buf.m_130242_();
        this.waves = buf.m_130242_();
        this.enemies = buf.m_130242_();
        this.core = buf.readFloat();
        this.defenders = buf.m_130242_();
        this.kills = buf.m_130242_();
        this.result = buf.readByte();
        this.xp = buf.m_130242_();
        this.lost = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        // Strings are cut to the limit before writing, because writing a string longer than the
        // limit fails.
        buf.m_130072_(name.length() > 64 ? name.substring(0, 64) : name, 64);
        buf.m_130072_(tag.length() > 16 ? tag.substring(0, 16) : tag, 16);
        buf.writeInt(color);
        buf.writeByte(phase);
        buf.m_130130_(seconds);
        buf.m_130130_(wave);
        buf.m_130130_(waves);
        buf.m_130130_(enemies);
        buf.writeFloat(core);
        buf.m_130130_(defenders);
        buf.m_130130_(kills);
        buf.writeByte(result);
        buf.m_130130_(xp);
        buf.m_130130_(lost);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BaseClient.handleRaid(this));
        ctx.get().setPacketHandled(true);
    }
}
