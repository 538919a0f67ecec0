package com.evsatec.limbs;

import com.evsatec.client.limbs.LimbClient;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Un snapshot completo del estado de extremidades de una entidad, todos los
 * miembros:
 *
 * <ul>
 *   <li>{@link #hp}: 0-100 por miembro;</li>
 *   <li>{@link #broken} / {@link #severed}: máscaras de bits (bit =
 *       {@link LimbPart});</li>
 *   <li>{@link #regrow}: regrowTicks restantes por miembro.</li>
 * </ul>
 */
public class LimbStateS2C {

    /** Bit de {@link #flags} para la regeneración. */
    public static final int FLAG_REGEN = 1;

    public final int entityId;
    public final byte[] hp;
    public final byte broken;
    public final byte severed;
    public final byte[] regrow;
    /** Bits de {@code FLAG_*}. */
    public final byte flags;

    public LimbStateS2C(int entityId, byte[] hp, int broken, int severed, byte[] regrow, int flags) {
        this.entityId = entityId;
        // fit pads or trims to COUNT so that encode always writes exactly COUNT bytes, which is
        // what the buffer constructor reads back.
        this.hp = fit(hp);
        // Only the low 8 bits of each mask survive, so masks with one bit per LimbPart hold at
        // most 8 parts.
        this.broken = (byte) broken;
        this.severed = (byte) severed;
        this.regrow = fit(regrow);
        this.flags = (byte) flags;
    }

    /**
     * Every limb at 100 hp, with no broken or severed bits, no regrowth and no flags.
     */
    public static LimbStateS2C healthy(int entityId) {
        byte[] full = new byte[LimbPart.COUNT];
        Arrays.fill(full, (byte) 100);
        return new LimbStateS2C(entityId, full, 0, 0, new byte[LimbPart.COUNT], 0);
    }

    /** Copia ajustando el tamaño a {@link LimbPart#COUNT}; lo que falte queda en 0. */
    private static byte[] fit(byte[] in) {
        byte[] out = new byte[LimbPart.COUNT];
        if (in != null) {
            System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
        }
        return out;
    }

    /**
     * Same field order as encode. The arrays have no length prefix, so both ends must agree on
     * LimbPart.COUNT.
     */
    public LimbStateS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.hp = new byte[LimbPart.COUNT];
        buf.readBytes(this.hp);
        this.broken = buf.readByte();
        this.severed = buf.readByte();
        this.regrow = new byte[LimbPart.COUNT];
        buf.readBytes(this.regrow);
        this.flags = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBytes(hp); // longitud fija: COUNT bytes
        buf.writeByte(broken);
        buf.writeByte(severed);
        buf.writeBytes(regrow);
        buf.writeByte(flags);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LimbClient.onState(this));
        context.get().setPacketHandled(true);
    }
}
