/*
 * Carries one client effect cue from server to client: a kind byte, two integer slots, a duration,
 * a colour, a strength, a world position and a text string. The static factories fill these slots
 * for common shapes and leave unused slots at zero, -1 or empty. encode writes the fields in a
 * fixed order, and the buffer constructor reads them back in that same order, so a new field must
 * go into both at the same position. On receipt, handle passes the decoded cue to
 * BuuRaidClient.handleFx, and only on the client side.
 */
package com.evsatec.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One-shot timed / positional fx. {@link #kind} selects the effect. */
public class BuuRaidFxS2C {
    /**
     * Values of kind; each goes on the wire as a single byte, so any new kind must stay within the
     * byte range.
     */
    public static final byte POSE = 0, SHAKE = 1, FADE = 2, CANDY_CHARGE = 3, CANDY_BEAM = 4, CHOCO = 5,
        CHOCO_BREAK = 6, DEVOUR = 7, DEVOUR_END = 8, PLANET = 9, PLANET_BOOM = 10, PLANET_CUT = 11,
        ORBIT = 12, BOOM = 13, REVIVE = 14, ABSORB = 15, SHOCKWAVE = 16, HIGHFIVE = 17, GOO_BURST = 18,
        CLEAR = 19, IMPACT = 20, PUFF = 21, STEAM = 22, ZANZO = 23, SPARKS = 24, GROUND = 25,
        DUST_SWIRL = 26, CAM = 27, WARN = 28, BEAM = 29, RAIN = 30, CARD = 31, QTE = 32, FLASH = 33,
        BEAM_END = 34, QTE_RESULT = 35, CHARGE = 36, KI_SHOT = 37, BARRIER = 38, BARRIER_END = 39,
        DEBRIS = 40, PILLAR = 41, ROAR = 42, WISH = 43, FUSION = 44, AURA = 45, RIFT = 46;
    // POSE main
    public static final int POSE_NONE = 0, POSE_POINT = 1, POSE_EAT = 2, POSE_HURT = 3, POSE_SCREAM = 4,
        POSE_ROAR = 5, POSE_PLANET = 6, POSE_ABSORB = 7, POSE_TAUNT = 8, POSE_DISSOLVE = 9, POSE_PUNCH = 10,
        POSE_PUNCH_L = 11, POSE_KICK = 12, POSE_UPPER = 13, POSE_SMASH = 14, POSE_CHARGE = 15, POSE_FIRE = 16,
        POSE_RAISE = 17, POSE_GRAB = 18, POSE_HOLD = 19, POSE_DODGE_L = 20, POSE_DODGE_R = 21, POSE_DASH = 22,
        POSE_BLAST = 23, POSE_BEAM_CHARGE = 24, POSE_BEAM = 25, POSE_BEARHUG = 26, POSE_ROAR_SKY = 27,
        POSE_LIFT = 28, POSE_KNEEL = 29, POSE_LARIAT = 30, POSE_SHOULDER = 31, POSE_LYING = 32,
        POSE_FUSION_L = 33, POSE_FUSION_R = 34, POSE_PRAY = 35, POSE_WALK = 36, POSE_CATCH = 37,
        POSE_HEADBUTT = 38, POSE_POUND = 39;
    public static final int FADE_WHITE = 0, FADE_GALAXY = 1;
    // AURA main
    public static final int AURA_OFF = 0, AURA_MUI = 1, AURA_LEGEND = 2, AURA_GOD = 3, AURA_BLUE = 4,
        AURA_WRATH = 5, AURA_GOLD = 6, AURA_GOGETA_BLUE = 7, AURA_SILVER = 8, AURA_RAGE = 9;
    // CAM sub
    public static final int SHOT_END = 0, SHOT_BOSS_CLOSE = 1, SHOT_ORBIT = 2, SHOT_PARTY = 3,
        SHOT_SHOULDER = 4, SHOT_STRIKE = 5, SHOT_IMPACT = 6, SHOT_RISE = 7, SHOT_SKY = 8, SHOT_FINALE = 9,
        SHOT_COMBO = 10, SHOT_TWO = 11, SHOT_LOW = 12, SHOT_FOLLOW = 13, SHOT_DOLLY = 14, SHOT_CRANE = 15,
        SHOT_OTS = 16, SHOT_SPIN = 17, SHOT_TRACK_UP = 18, SHOT_TOP = 19, SHOT_CLASH = 20,
        SHOT_BEHIND = 21, SHOT_FACE = 22;

    public final byte kind;
    /** The {@code main} and {@code sub} values the factories take. */
    public final int a;
    /**
     * Second integer slot; as the factories fill it, it holds the shot id for CAM cues and the
     * style for CARD cues.
     */
    public final int b;
    /**
     * Duration in ticks; encode clamps negatives to 0, so a negative duration arrives as 0.
     */
    public final int ticks;
    /**
     * For CAM cues this is the only field that separates the two factories: cam sets it to 0 and
     * cut sets it to 1.
     */
    public final int color;
    public final float power;
    /**
     * World position, filled only by at and the main constructor; the other factories leave it at
     * 0, 0, 0.
     */
    public final double x, y, z;
    /**
     * The main constructor turns a null text into an empty string. CAM cues carry a number here in
     * decimal, and CARD cues carry a title and subtitle joined by a bar.
     */
    public final String text;

    public BuuRaidFxS2C(byte kind, int main, int sub, int ticks, int color, float power,
                        double x, double y, double z, String text) {
        this.kind = kind; this.a = main; this.b = sub; this.ticks = ticks; this.color = color;
        this.power = power; this.x = x; this.y = y; this.z = z; this.text = text == null ? "" : text;
    }

    /**
     * Cue without a position: main goes into a, sub goes into b, the position is zero and the text
     * is empty.
     */
    public static BuuRaidFxS2C on(byte kind, int main, int sub, int ticks, int color, float power) {
        return new BuuRaidFxS2C(kind, main, sub, ticks, color, power, 0, 0, 0, "");
    }

    /**
     * Positional cue: both integer slots are set to -1 to mark them unused, and the text is empty.
     */
    public static BuuRaidFxS2C at(byte kind, double x, double y, double z, int ticks, int color, float power) {
        return new BuuRaidFxS2C(kind, -1, -1, ticks, color, power, x, y, z, "");
    }

    /**
     * Camera shot cue: shot goes into b, main goes into a and second is sent as text. For example,
     * second 3 becomes "3", and any negative second becomes empty text.
     */
    public static BuuRaidFxS2C cam(int shot, int main, int second, int ticks, float power) {
        return new BuuRaidFxS2C(CAM, main, shot, ticks, 0, power, 0, 0, 0, second >= 0 ? Integer.toString(second) : "");
    }

    /**
     * Identical to cam except that color is 1 instead of 0.
     */
    public static BuuRaidFxS2C cut(int shot, int main, int second, int ticks, float power) {
        return new BuuRaidFxS2C(CAM, main, shot, ticks, 1, power, 0, 0, 0, second >= 0 ? Integer.toString(second) : "");
    }

    /**
     * Title card: the text is the title, a bar and then the subtitle, with a null subtitle sent as
     * empty. For example, title "Round" and sub "Fight" give "Round|Fight". a is -1 and power is
     * 1.
     */
    public static BuuRaidFxS2C card(int style, String title, String sub, int color, int ticks) {
        return new BuuRaidFxS2C(CARD, -1, style, ticks, color, 1f, 0, 0, 0, title + "|" + (sub == null ? "" : sub));
    }

    /**
     * Reads the fields in exactly the order encode writes them, with a 512 limit on the text.
     */
    public BuuRaidFxS2C(FriendlyByteBuf buf) {
        kind = buf.readByte(); a = buf.readInt(); b = buf.readInt(); ticks = buf.m_130242_();
        color = buf.readInt(); power = buf.readFloat(); x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble();
        text = buf.m_130136_(512);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind); buf.writeInt(a); buf.writeInt(b); buf.m_130130_(Math.max(0, ticks));
        buf.writeInt(color); buf.writeFloat(power); buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        // Cuts the text to 512 characters before writing, so it stays within the same 512 limit
        // the reader applies.
        String t = text == null ? "" : text; buf.m_130072_(t.length() > 512 ? t.substring(0, 512) : t, 512);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // Because of the nested supplier, the client class is only reached on the client
        // distribution and is not loaded on a dedicated server. The packet is marked handled
        // either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> com.evsatec.client.BuuRaidClient.handleFx(this));
        context.get().setPacketHandled(true);
    }
}
