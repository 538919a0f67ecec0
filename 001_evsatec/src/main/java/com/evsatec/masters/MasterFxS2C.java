/*
 * Pushes one ability or combat visual to the client: a kind byte picks the effect, alongside
 * source and target ints, a position, a tick count, a colour, a power value and two optional
 * strings. The constructors bound both strings so encode stays within the 96- and 160-character
 * limits that the reader uses. encode writes every field in order, and the reader also accepts a
 * buffer that ends before the key. handle passes the result to the client-side effect code.
 */
package com.evsatec.masters;

import com.evsatec.client.masters.MasterFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A cosmetic FX push to the client; {@code kind} picks the effect. */
public class MasterFxS2C 
{
    /**
     * Numbered 0 to 48 without gaps; each is sent as a raw byte, so existing values must keep
     * their numbers.
     */
    public static final byte ZANZOKEN_ARM = 0;
    public static final byte ZANZOKEN_DODGE = 1;
    public static final byte GENKI = 2;
    public static final byte DEMON_HAND = 3;
    public static final byte EXPLOSIVE_WAVE = 4;
    public static final byte TELEPORT = 5;
    public static final byte TELEKINESIS = 6;
    public static final byte TELEKINESIS_THROW = 7;
    public static final byte BIND = 8;
    public static final byte REGEN = 9;
    public static final byte GOD_SHOT = 10;
    public static final byte TIME_SKIP = 11;
    public static final byte TIME_SKIP_END = 12;
    public static final byte REWIND = 13;
    public static final byte SPHERE = 14;
    public static final byte SPHERE_BOOM = 15;
    public static final byte RITUAL = 16;
    public static final byte RANK_UP = 17;
    public static final byte TRIAL_START = 18;
    public static final byte TRIAL_END = 19;
    public static final byte REBIRTH = 20;
    public static final byte COMBO_NAME = 21;
    public static final byte LEARN = 22;
    public static final byte FINISHER = 23;

    public static final byte TRIAL_PHASE = 24;
    
    public static final byte MAFUBA = 25;
    public static final byte KAIO_SENSE = 26;
    
    public static final byte HELLZONE = 27;
    public static final byte HELLZONE_BOOM = 28;

    public static final byte SAIYAN_RAGE = 29;

    public static final byte KAME_BEAM = 30;
    public static final byte INVISIBLE_STRIKE = 31;
    public static final byte ANGEL_GUARD = 32;

    public static final byte GUARD_BLOCK = 33;
    public static final byte PRESSURE = 34;
    
    public static final byte MAFUBA_JAR = 35;
    public static final byte MAFUBA_BREAK = 36;
    public static final byte DEMON_GRAB = 37;

    public static final byte COMBO_RESULT = 38;

    public static final byte ELECTROSHOCK = 39;
    
    public static final byte GRAVITY = 40;
    
    public static final byte TIME_CAGE = 41;
    public static final byte TIME_CAGE_BREAK = 42;
    
    public static final byte NECK_CHOP = 43;
    
    public static final byte Z_SWORD = 44;
    
    public static final byte NAMEK_REGEN = 45;
    
    public static final byte COMBO_LINK = 46;
    public static final byte COMBO_BREAK = 47;
    
    public static final byte MOMENTUM = 48;

    public final byte kind;
    public final int source;
    public final int target;
    public final double x;
    public final double y;
    public final double z;
    public final int ticks;
    public final int color;
    public final float power;
    /** A short line, at most 96 chars; "" for none. */
    public final String text;
    /** A lang key, at most 160 chars; "" for none. */
    public final String textKey;

    public MasterFxS2C(byte kind, int source, int target,
                       double x, double y, double z, int ticks, int color, float power,
                       String text) 
                       {
        // Shorter form for effects without a lang key; it delegates with textKey set to "".
        this(kind, source, target, x, y, z, ticks, color, power, text, "");
    }

    public MasterFxS2C(byte kind, int source, int target,
                       double x, double y, double z, int ticks, int color, float power,
                       String text, String textKey) 
                       {
        this.kind = kind;
        this.source = source;
        this.target = target;
        this.x = x;
        this.y = y;
        this.z = z;
        this.ticks = ticks;
        this.color = color;
        this.power = power;
        // text is cut to its first 96 chars, but a textKey longer than 160 chars is dropped
        // entirely, so a 200-char key becomes "" rather than a truncated key.
        this.text = text == null ? ""
                : (text.length() > 96 ? text.substring(0, 96) : text);
        this.textKey = textKey == null || textKey.length() > 160 ? "" : textKey;
    }

    public MasterFxS2C(FriendlyByteBuf b) 
    {
        kind = b.readByte();
        source = b.m_130242_();
        target = b.m_130242_();
        x = b.readDouble();
        y = b.readDouble();
        z = b.readDouble();
        ticks = b.m_130242_();
        color = b.readInt();
        power = b.readFloat();
        text = b.m_130136_(96);
        // The key is read only if bytes remain, so a buffer that ends after text decodes with an
        // empty key; encode always writes it.
        textKey = b.isReadable() ? b.m_130136_(160) : "";
    }

    public void encode(FriendlyByteBuf b) 
    {
        b.writeByte(kind);
        b.m_130130_(source);
        b.m_130130_(target);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.m_130130_(ticks);
        b.writeInt(color);
        b.writeFloat(power);
        // Both strings go out with the same limits the reader enforces on them.
        b.m_130072_(text, 96);
        b.m_130072_(textKey, 160);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) 
    {
        // Runs only on the client distribution; the packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MasterFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
