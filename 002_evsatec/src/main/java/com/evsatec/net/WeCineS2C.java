package com.evsatec.net;

import com.evsatec.client.worldevents.EventCine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-authored cinematic: a sequence of camera shots sent in one packet.
 *
 *  Opcodes: OP_PLAY starts a cinematic, OP_STOP tears it down.
 *
 *  `bars` false turns the letterbox off. */
public class WeCineS2C {
    public static final byte OP_PLAY = 0, OP_STOP = 1;

    public static final byte ORBIT = 0, DOLLY = 1, PUSH = 2, FIXED = 3, TWO_SHOT = 4, OVER_SHOULDER = 5;

    public static final byte GRADE_NONE = 0, GRADE_WARM = 1, GRADE_COLD = 2, GRADE_MENACE = 3,
            GRADE_SUNSET = 4, GRADE_NIGHT = 5, GRADE_TINT = 6;

    /** Easing curves for a shot's progress: 0 in-out, 1 ease-out, 2 linear, 3 ease-in. */
    public static final byte EASE_INOUT = 0, EASE_OUT = 1, EASE_LINEAR = 2, EASE_IN = 3;

    public final byte op;
    public final Component title;
    public final Component subtitle;
    public final int color;
    public final byte grade;
    /**
     * titleAt, titleFor and bars are mutable so the builder calls can set them after construction.
     * scene() starts them at 8 and 70, and stop() leaves both at 0.
     */
    public int titleAt;
    public int titleFor;
    public boolean bars = true;
    public final List<Shot> shots = new ArrayList<>();

    /** One camera shot. target: entity id, or -1 for none.
     *  Parameter slots in `p` depend on the shot type. */
    public static final class Shot {
        public byte type;
        public int ticks;
        public int target = -1;
        public int other = -1;             // second entity (TWO_SHOT, OVER_SHOULDER)
        public double ax, ay, az;          // anchor point
        /**
         * Always eight floats on the wire, whatever the shot type. Slots a shot type does not set
         * stay 0.
         */
        public final float[] p = new float[8];
        public byte ease = EASE_INOUT;
        public float fov = 1f;             // FOV multiplier (1 = the player's)
        public float roll;                 // Dutch tilt in degrees
        public float shake;                // handheld shake strength

        void write(FriendlyByteBuf buf) {
            buf.writeByte(type);
            buf.m_130130_(ticks);
            // Entity ids travel shifted by one, so -1 (none) goes out as 0. read subtracts the one
            // again.
            buf.m_130130_(target + 1);
            buf.m_130130_(other + 1);
            buf.writeDouble(ax); buf.writeDouble(ay); buf.writeDouble(az);
            for (float v : p) buf.writeFloat(v);
            buf.writeByte(ease);
            buf.writeFloat(fov); buf.writeFloat(roll); buf.writeFloat(shake);
        }

        static Shot read(FriendlyByteBuf buf) {
            Shot s = new Shot();
            s.type = buf.readByte();
            // Only the receiving side clamps ticks. A shot built with 0 ticks plays for 1 and one
            // built with 500 plays for 400, so length() can differ between sender and receiver.
            s.ticks = Math.max(1, Math.min(400, buf.m_130242_()));
            s.target = buf.m_130242_() - 1;
            s.other = buf.m_130242_() - 1;
            s.ax = buf.readDouble(); s.ay = buf.readDouble(); s.az = buf.readDouble();
            for (int i = 0; i < s.p.length; i++) s.p[i] = buf.readFloat();
            s.ease = buf.readByte();
            s.fov = buf.readFloat(); s.roll = buf.readFloat(); s.shake = buf.readFloat();
            return s;
        }
    }

    private WeCineS2C(byte op, Component title, Component subtitle, int color, byte grade) {
        this.op = op;
        this.title = title;
        this.subtitle = subtitle;
        this.color = color;
        this.grade = grade;
    }

    public static WeCineS2C scene(Component title, Component subtitle, int color, byte grade) {
        // default title card timing
        WeCineS2C c = new WeCineS2C(OP_PLAY, title, subtitle, color, grade);
        c.titleAt = 8;
        c.titleFor = 70;
        return c;
    }

    public static WeCineS2C stop() {
        // A stop carries empty texts, colour 0, GRADE_NONE and no shots.
        return new WeCineS2C(OP_STOP, Component.m_237119_(), Component.m_237119_(), 0, GRADE_NONE);
    }

    /** Total timeline length in ticks. */
    public int length() {
        // Sums the ticks as stored, before any receive-side clamp. For example, 40 + 60 + 20 gives
        // 120, and no shots gives 0.
        int t = 0;
        for (Shot s : shots) t += s.ticks;
        return t;
    }

    public WeCineS2C title(int at, int forTicks) {
        // Negative values become 0. There is no upper bound.
        this.titleAt = Math.max(0, at);
        this.titleFor = Math.max(0, forTicks);
        return this;
    }

    /** Disables the letterbox bars. */
    public WeCineS2C noBars() { this.bars = false; return this; }

    private Shot add(byte type, int ticks, Entity target) {
        // ticks is stored as given. With a null target, target stays -1 and the anchor stays at
        // 0,0,0 unless the caller sets it, as orbitPoint and fixed do.
        Shot s = new Shot();
        s.type = type;
        s.ticks = ticks;
        s.target = target == null ? -1 : target.m_19879_();
        if (target != null) {
            s.ax = target.m_20185_(); s.ay = target.m_20186_(); s.az = target.m_20189_();
        }
        // last() and the fov, roll, shake and ease modifiers act on this newest entry. Calling
        // them before any shot is added throws IndexOutOfBoundsException.
        shots.add(s);
        return s;
    }

    /** The most recently added shot — for chaining modifiers onto it. */
    public Shot last() { return shots.get(shots.size() - 1); }

    /** FOV multiplier for the last shot: 1 = the player's own FOV. */
    public WeCineS2C fov(float mul) { last().fov = mul; return this; }

    /** Dutch tilt in degrees for the last shot. */
    public WeCineS2C roll(float deg) { last().roll = deg; return this; }

    /** Handheld shake strength for the last shot. */
    public WeCineS2C shake(float strength) { last().shake = strength; return this; }

    /** Easing curve for this shot's progress. */
    public WeCineS2C ease(byte e) { last().ease = e; return this; }

    // —— task shots ——

    /** Orbit around an entity. lookH: height offset the camera aims at. */
    public WeCineS2C orbit(int ticks, Entity target, float r0, float r1, float h0, float h1,
                           float a0, float a1, float lookH) {
        Shot s = add(ORBIT, ticks, target);
        // This slot layout is part of the wire format and must match orbitPoint. Start radius is
        // in 0, start height in 1, angles in 2 and 3, and lookH in 4. End radius is in 5, the
        // anchor flag in 6 and end height in 7.
        s.p[0] = r0; s.p[1] = h0; s.p[2] = a0; s.p[3] = a1; s.p[4] = lookH;
        s.p[5] = r1; s.p[6] = 0; s.p[7] = h1; // p[6] = 0: anchored on the entity
        return this;
    }

    /** Orbit around a fixed world point. */
    public WeCineS2C orbitPoint(int ticks, Vec3 at, float r0, float r1, float h0, float h1,
                                float a0, float a1, float lookH) {
        Shot s = add(ORBIT, ticks, null);
        // No entity, so target is -1 and the anchor is the given point.
        s.ax = at.f_82479_; s.ay = at.f_82480_; s.az = at.f_82481_;
        s.p[0] = r0; s.p[1] = h0; s.p[2] = a0; s.p[3] = a1; s.p[4] = lookH;
        s.p[5] = r1; s.p[6] = 1; s.p[7] = h1; // p[6] = 1: anchored on the fixed point
        return this;
    }

    /** Straight camera move between two offsets around the target. */
    public WeCineS2C dolly(int ticks, Entity target, float rx0, float ry0, float rz0,
                           float rx1, float ry1, float rz1, float lookH) {
        Shot s = add(DOLLY, ticks, target);
        s.p[0] = rx0; s.p[1] = ry0; s.p[2] = rz0;
        s.p[3] = rx1; s.p[4] = ry1; s.p[5] = rz1; s.p[6] = lookH;
        return this;
    }

    /** Push toward the target from distance d0 to d1. */
    public WeCineS2C push(int ticks, Entity target, float d0, float d1, float dy, float side) {
        Shot s = add(PUSH, ticks, target);
        s.p[0] = d0; s.p[1] = d1; s.p[2] = dy; s.p[3] = side;
        return this;
    }

    /** Camera placed at the world point `at`, framing the target. */
    public WeCineS2C fixed(int ticks, Entity target, Vec3 at, float dx, float dy, float dz, float lookH) {
        Shot s = add(FIXED, ticks, target);
        // Overwrites whatever add filled in from the target, so the camera sits at `at` while
        // target is still sent.
        s.ax = at.f_82479_; s.ay = at.f_82480_; s.az = at.f_82481_;
        s.p[0] = dx; s.p[1] = dy; s.p[2] = dz; s.p[3] = lookH;
        return this;
    }

    /** One shot framing two entities at once. */
    public WeCineS2C twoShot(int ticks, Entity a, Entity b, float dist, float h, float side, float drift) {
        // a fills target and b fills other. Either may be null and is then sent as -1.
        Shot s = add(TWO_SHOT, ticks, a);
        s.other = b == null ? -1 : b.m_19879_();
        s.p[0] = dist; s.p[1] = h; s.p[2] = side; s.p[3] = drift;
        return this;
    }

    /** Over-the-shoulder: the camera sits behind `from` and aims at the target. */
    public WeCineS2C overShoulder(int ticks, Entity from, Entity target, float back, float side,
                                  float up, float lookH) {
        // Roles are the reverse of twoShot: the aimed-at entity goes in target and the camera-side
        // `from` goes in other.
        Shot s = add(OVER_SHOULDER, ticks, target);
        s.other = from == null ? -1 : from.m_19879_();
        s.p[0] = back; s.p[1] = side; s.p[2] = up; s.p[3] = lookH;
        return this;
    }

    public WeCineS2C(FriendlyByteBuf buf) {
        this.op = buf.readByte();
        this.title = buf.m_130238_();
        this.subtitle = buf.m_130238_();
        this.color = buf.readInt();
        this.grade = buf.readByte();
        // titleAt and titleFor are taken as sent, without the clamp that title() applies.
        this.titleAt = buf.m_130242_();
        this.titleFor = buf.m_130242_();
        this.bars = buf.readBoolean();
        // At most 24 shots are read, matching the cap in encode.
        int n = Math.min(24, buf.m_130242_());
        for (int i = 0; i < n; i++) shots.add(Shot.read(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(op);
        buf.m_130083_(title);
        buf.m_130083_(subtitle);
        buf.writeInt(color);
        buf.writeByte(grade);
        buf.m_130130_(titleAt);
        buf.m_130130_(titleFor);
        buf.writeBoolean(bars);
        // Shots past the 24th are dropped without error, so 30 added shots send only the first 24.
        // The count written is n, which keeps the reader aligned.
        int n = Math.min(24, shots.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) shots.get(i).write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EventCine.handle(this));
        context.get().setPacketHandled(true);
    }
}
