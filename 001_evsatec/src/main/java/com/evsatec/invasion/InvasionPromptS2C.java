/*
 * Server-to-client snapshot of a planet's invasion prompt: one of the state bytes, the planet
 * identity and a seconds value. encode writes these and the buffer constructor rebuilds them in
 * the same order. handle hands the prompt to InvasionClient.onPrompt on the client, and sameAs
 * lets a caller tell whether a new prompt differs from an earlier one by more than a small drift
 * in seconds.
 */
package com.evsatec.invasion;

import com.evsatec.client.invasion.InvasionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the invasion prompt state for a planet.
 */
public class InvasionPromptS2C {

    /**
     * State codes are sent as one signed byte, and NONE's value of -1 comes back unchanged from
     * readByte.
     */
    public static final byte NONE = -1;
    public static final byte READY = 0;
    public static final byte CONQUERED = 1;
    public static final byte DESTROYED = 2;
    public static final byte IN_PROGRESS = 3;
    public static final byte BLOCKED = 4;
    public static final byte UNSTABLE = 5;

    public final byte state;
    public final String planetId;
    public final String planetName;
    public final String typeKey;
    public final int tier;
    /** Seconds value; {@link #sameAs} tolerates a small drift in it. */
    public final int seconds;

    public InvasionPromptS2C(byte state, String planetId, String planetName, String typeKey,
                             int tier, int seconds) {
        this.state = state;
        this.planetId = planetId;
        this.planetName = planetName;
        this.typeKey = typeKey;
        this.tier = tier;
        this.seconds = seconds;
    }

    /** An empty prompt with state {@link #NONE}. */
    public static InvasionPromptS2C none() {
        return new InvasionPromptS2C(NONE, "", "", "", 0, 0);
    }

    public InvasionPromptS2C(FriendlyByteBuf buf) {
        this.state = buf.readByte();
        this.planetId = buf.m_130136_(128);
        this.planetName = buf.m_130136_(256);
        this.typeKey = buf.m_130136_(32);
        // Tier is sent as a signed byte, so it keeps its value only within -128..127.
        this.tier = buf.readByte();
        this.seconds = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(state);
        buf.m_130072_(planetId, 128);
        buf.m_130072_(planetName, 256);
        buf.m_130072_(typeKey, 32);
        buf.writeByte(tier);
        // Negative seconds are sent as 0.
        buf.m_130130_(Math.max(0, seconds));
    }

    /** True when {@code o} is the same prompt, allowing the seconds to differ by up to two. */
    public boolean sameAs(InvasionPromptS2C o) {
        return o != null && o.state == state && o.planetId.equals(planetId) && o.tier == tier
                && o.planetName.equals(planetName) && Math.abs(o.seconds - seconds) <= 2;
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InvasionClient.onPrompt(this));
        ctxSupplier.get().setPacketHandled(true);
    }
}
