/*
 * A server-to-client packet carrying the whole dungeon HUD state at once. The server builds it
 * with the field constructor or with off(). encode writes every field to a buffer, the buffer
 * constructor reads them back in the same order on the client, and handle passes the decoded
 * packet to DungeonHud. The phases list and the phase index together identify the current phase.
 */
package com.evsatec.dungeon;

import com.evsatec.client.dungeon.DungeonHud;
import com.evsatec.work.net.NetUtil;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Estado completo del HUD de mazmorra, enviado del servidor al cliente. */
public class DungeonHudS2C {

    /**
     * Run-state codes, sent as a single byte in the state field; off() uses FAILED.
     */
    public static final byte LOADING = 0;
    public static final byte RUNNING = 1;
    public static final byte CLEARED = 2;
    public static final byte WON = 3;
    public static final byte FAILED = 4;

    // Ids de fase.
    public static final String HORDE = "horde";
    public static final String OBJECTIVE = "objective";
    public static final String MINIBOSS = "miniboss";
    public static final String ELITE = "elite";
    public static final String BOSS = "boss";
    public static final String LOOT = "loot";

    public final boolean active;
    public final Component title;
    public final String theme;
    public final int color;
    public final int tier;
    public final List<String> phases;
    public final int phase;                // índice en curso
    public final byte state;
    public final Component objective;
    public final float progress;
    public final int lives, maxLives;
    public final int seconds;

    /**
     * Stores the values as given, except that a null theme is replaced. Title, objective and
     * phases are not checked here, and encode writes them as they are.
     */
    public DungeonHudS2C(boolean active, Component title, String theme, int color, int tier,
                         List<String> phases, int phase, byte state, Component objective,
                         float progress, int lives, int maxLives, int seconds) {
        this.active = active;
        this.title = title;
        this.theme = theme == null ? "" : theme;
        this.color = color;
        this.tier = tier;
        this.phases = phases;
        this.phase = phase;
        this.state = state;
        this.objective = objective;
        this.progress = progress;
        this.lives = lives;
        this.maxLives = maxLives;
        this.seconds = seconds;
    }

    /** Paquete que oculta el HUD. */
    public static DungeonHudS2C off() {
        // A hidden-HUD packet with empty components, an empty theme, no phases and zeroed numbers.
        // Its state is still set to FAILED.
        return new DungeonHudS2C(false, Component.m_237119_(), "", 0, 0, List.of(),
                0, FAILED, Component.m_237119_(), 0, 0, 0, 0);
    }

    /**
     * Reads the fields in exactly the order encode writes them, so any change to one side must be
     * matched on the other or decoding goes wrong. Theme and phase strings go through NetUtil with
     * limits 32 and 16, and the phase list with limit 12, the same values encode uses.
     */
    public DungeonHudS2C(FriendlyByteBuf b) {
        this.active = b.readBoolean();
        this.title = b.m_130238_();
        this.theme = NetUtil.str(b, 32);
        this.color = b.readInt();
        this.tier = b.m_130242_();
        this.phases = NetUtil.list(b, 12, s -> NetUtil.str(s, 16));
        this.phase = b.m_130242_();
        this.state = b.readByte();
        this.objective = b.m_130238_();
        this.progress = b.readFloat();
        this.lives = b.m_130242_();
        this.maxLives = b.m_130242_();
        this.seconds = b.m_130242_();
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(active);
        b.m_130083_(title);
        NetUtil.str(b, theme, 32);
        b.writeInt(color);
        // Every int sent as a variable-length value is clamped to at least 0 before writing. For
        // example, seconds of -5 arrives as 0, and tier, phase, lives and maxLives are treated the
        // same way.
        b.m_130130_(Math.max(0, tier));
        NetUtil.list(b, phases, 12, (s, v) -> NetUtil.str(s, v, 16));
        b.m_130130_(Math.max(0, phase));
        b.writeByte(state);
        b.m_130083_(objective);
        // NaN or infinite progress is sent as 0.
        b.writeFloat(Float.isFinite(progress) ? progress : 0f);
        b.m_130130_(Math.max(0, lives));
        b.m_130130_(Math.max(0, maxLives));
        b.m_130130_(Math.max(0, seconds));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The HUD update runs only on the client distribution, while the packet is marked handled
        // in every case.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DungeonHud.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
