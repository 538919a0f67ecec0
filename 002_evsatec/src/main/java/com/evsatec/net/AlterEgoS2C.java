/*
 * Tells the client to play or stop an alter-ego scene. The public constructor always builds a play
 * request and stop() builds a stop request. encode and the buffer constructor share the field
 * order op, scene, seed, yaw, skippable, and handle passes the packet to AlterEgoClient.handle on
 * the client only.
 */
package com.evsatec.net;

import com.evsatec.client.alterego.AlterEgoClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: alter-ego episode control: play a scene or stop it.
 */
public class AlterEgoS2C {

    public static final byte OP_PLAY = 0;
    public static final byte OP_STOP = 1;

    public final byte op;
    public final String scene;
    public final int seed;
    public final float yaw;
    /** Whether the client may skip the scene. */
    public final boolean skippable;

    public AlterEgoS2C(String scene, int seed, float yaw, boolean skippable) {
        this(OP_PLAY, scene, seed, yaw, skippable);
    }

    private AlterEgoS2C(byte op, String scene, int seed, float yaw, boolean skippable) {
        this.op = op;
        // A null scene becomes an empty string, so encode always has a string to write.
        this.scene = scene == null ? "" : scene;
        this.seed = seed;
        this.yaw = yaw;
        this.skippable = skippable;
    }

    public static AlterEgoS2C stop() {
        // A stop carries no scene, so the other fields are placeholders: an empty scene, seed 0
        // and yaw 0.
        return new AlterEgoS2C(OP_STOP, "", 0, 0F, true);
    }

    public AlterEgoS2C(FriendlyByteBuf buf) {
        this.op = buf.readByte();
        // Both sides pass the same limit of 64, which bounds the scene name.
        this.scene = buf.m_130136_(64);
        this.seed = buf.m_130242_();
        this.yaw = buf.readFloat();
        this.skippable = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(op);
        buf.m_130072_(scene, 64);
        buf.m_130130_(seed);
        buf.writeFloat(yaw);
        buf.writeBoolean(skippable);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AlterEgoClient.handle(this));
        context.get().setPacketHandled(true);
    }
}
