/*
 * Describes one Ki Weapon effect sent from server to client: a kind code, an entity id, a weapon
 * code, an RGB color, a position, three angles, a size, two free floats a and b, and an int data
 * whose meaning depends on kind. For most kinds data holds bit flags; for TITLE it holds a title
 * key. encode and the buffer constructor must keep the same field order. handle forwards the
 * decoded packet to KiWeaponFxClient, and only on the client side.
 */
package com.evsatec.kiweapon;

import com.evsatec.client.kiweapon.KiWeaponFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → cliente: efectos visuales/audio de Ki Weapon.
 */
public class KiWeaponFxS2C {

    // ---- kind
    public static final byte CHARGE = 0;
    /**
     * Kind codes run from 0 to 10 in steps of one, so each fits in the byte field.
     */
    public static final byte SLASH = 1;
    public static final byte THRUST = 2;
    public static final byte SPIN = 3;
    public static final byte CRESCENT = 4;
    public static final byte CROSS = 5;
    public static final byte BURST = 6;
    public static final byte WAVE = 7;
    public static final byte WAVE_END = 8;
    public static final byte MAX_IMPACT = 9;
    public static final byte TITLE = 10;

    // ---- weapon
    public static final byte W_NONE = 0;
    public static final byte W_BLADE = 1;
    public static final byte W_SCYTHE = 2;
    public static final byte W_CLAWLANCE = 3;
    public static final byte W_OTHER = 4;

    // ---- bits de flags en data
    public static final int F_BIG = 1;
    public static final int F_REVERSE = 2;
    public static final int F_PULL = 4;

    // ---- claves del TITLE (en data)
    public static final int T_BLADE_WAVE = 0;
    public static final int T_SCYTHE_COMBO = 1;
    public static final int T_TRIDENT_COMBO = 2;

    public final byte kind;
    public final int entityId;
    public final byte weapon;
    /** Color RGB (24 bits). */
    public final int color;
    public final double x, y, z;
    public final float yaw, pitch, roll;
    public final float size, a, b;
    public final int data;

    public KiWeaponFxS2C(byte kind, int entityId, byte weapon, int color,
                         double x, double y, double z,
                         float yaw, float pitch, float roll,
                         float size, float a, float b, int data) {
        this.kind = kind;
        this.entityId = entityId;
        this.weapon = weapon;
        // Masking keeps only the low 24 bits, so an ARGB value of 0xFF336699 is stored as
        // 0x336699.
        this.color = color & 0xFFFFFF;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch; this.roll = roll;
        this.size = size; this.a = a; this.b = b;
        this.data = data;
    }

    public KiWeaponFxS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.entityId = buf.m_130242_();
        this.weapon = buf.readByte();
        // The mask is applied again on read, so the color field always holds 24 bits whatever int
        // arrives.
        this.color = buf.readInt() & 0xFFFFFF;
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        this.pitch = buf.readFloat();
        this.roll = buf.readFloat();
        this.size = buf.readFloat();
        this.a = buf.readFloat();
        this.b = buf.readFloat();
        this.data = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(entityId);
        buf.writeByte(weapon);
        buf.writeInt(color);
        // NaN or infinity in any of the nine float and double fields is written as 0; color and
        // data are ints and go out as they are.
        buf.writeDouble(finite(x));
        buf.writeDouble(finite(y));
        buf.writeDouble(finite(z));
        buf.writeFloat(finite(yaw));
        buf.writeFloat(finite(pitch));
        buf.writeFloat(finite(roll));
        buf.writeFloat(finite(size));
        buf.writeFloat(finite(a));
        buf.writeFloat(finite(b));
        buf.writeInt(data);
    }

    /**
     * Tests bits of data; with data = F_BIG | F_PULL (5), has(F_PULL) is true and has(F_REVERSE)
     * is false.
     */
    public boolean has(int flag) {
        return (data & flag) != 0;
    }

    /** Sustituye NaN/Inf por 0 antes de escribirlos. */
    private static double finite(double v) { return Double.isFinite(v) ? v : 0.0; }
    private static float finite(float v) { return Float.isFinite(v) ? v : 0f; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the KiWeaponFxClient reference unresolved unless running on
        // the client dist.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KiWeaponFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
