package com.evsatec.rhythm;

import com.evsatec.client.rhythm.ClientRhythm;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Paquete del servidor al cliente para tocar ({@link #PLAY}) o parar ({@link #STOP}) una cancion de ritmo.
 * El cliente lo pasa a {@code ClientRhythm.onPlay}.
 */
public class RhythmPlayS2C {

    public static final int PLAY = 0;
    public static final int STOP = 1;

    public final int action;
    /** Id de la cancion (hasta 64 caracteres en el paquete). */
    public final String id;
    /** Volumen con el que se toca. */
    public final float volume;
    /** Ticks de espera antes de empezar. */
    public final int delayTicks;
    public final boolean announce;

    public RhythmPlayS2C(int action, String id, float volume, int delayTicks, boolean announce) {
        this.action = action;
        // A null id becomes empty so encode always has a string to write.
        this.id = id == null ? "" : id;
        this.volume = volume;
        this.delayTicks = delayTicks;
        this.announce = announce;
    }

    public RhythmPlayS2C(FriendlyByteBuf buf) {
        // Reads must follow encode field for field, with the same 64 limit. action travels as one
        // byte, so only values from -128 to 127 survive; PLAY and STOP fit.
        this.action = buf.readByte();
        this.id = buf.m_130136_(64);
        this.volume = buf.readFloat();
        this.delayTicks = buf.m_130242_();
        this.announce = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.m_130072_(id, 64);
        buf.writeFloat(volume);
        buf.m_130130_(delayTicks);
        buf.writeBoolean(announce);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The double supplier keeps ClientRhythm from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRhythm.onPlay(this));
        context.get().setPacketHandled(true);
    }
}
