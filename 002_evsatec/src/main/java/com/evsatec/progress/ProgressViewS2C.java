/*
 * Carries a progression view from server to client as a kind byte, an open flag and a compound
 * tag, and on the client hands itself to ProgressClient.handle. The wire order is kind, flag, then
 * tag, and decoding mirrors encoding, so the two must change together.
 */
package com.evsatec.progress;

import com.evsatec.client.progress.ProgressClient;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a progression view. One packet shape carries every kind;
 * the payload travels as a compound tag.
 */
public class ProgressViewS2C {

    public static final byte LINEAGE = 0;
    public static final byte PERFECTION = 1;
    public static final byte HUD = 2;
    public static final byte MILESTONE = 3;
    public static final byte INSTINCT = 4;

    public final byte kind;
    public final boolean open;
    /** Payload whose shape depends on kind; never null. */
    public final CompoundTag tag;

    public ProgressViewS2C(byte kind, boolean open, CompoundTag tag) {
        this.kind = kind;
        this.open = open;
        // A null tag is replaced with an empty one here, and the same happens after decoding, so
        // the field's non-null guarantee holds on both sides.
        this.tag = tag == null ? new CompoundTag() : tag;
    }

    public ProgressViewS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.open = buf.readBoolean();
        CompoundTag t = buf.m_130260_();
        this.tag = t == null ? new CompoundTag() : t;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.writeBoolean(open);
        buf.m_130079_(tag);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // unsafeRunWhenOn runs the inner supplier only on the client dist, so the call to
        // ProgressClient is made only there. The packet is marked handled on either side.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ProgressClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
