package com.evsatec.combos;

import com.evsatec.client.combos.ComboFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client combo FX trigger. Carries the performing entity and the combo's layered
 * visuals - move, realm and extra effect, each with its loop length - plus an optional effect
 * token with up to 8 tick offsets, for the client FX renderer.
 */
public final class ComboFxS2C {

    public final int entityId;        // who is performing the combo
    public final String move;         // move animation id
    public final int moveTicks;       // move loop length
    public final String realm;        // realm token, or ""
    public final int realmTicks;      // realm loop length
    public final String extra;        // extra effect token, or ""
    public final int extraTicks;      // extra effect loop length
    public final int color;           // colour value
    // Optional effect token and its tick offsets (at most 8 are sent; empty by default).
    public final String fx;
    public final int[] fxAt;

    public ComboFxS2C(int entityId, String move, int moveTicks, String realm, int realmTicks,
                      String extra, int extraTicks, int color) {
        this(entityId, move, moveTicks, realm, realmTicks, extra, extraTicks, color, "", new int[0]);
    }

    public ComboFxS2C(int entityId, String move, int moveTicks, String realm, int realmTicks,
                      String extra, int extraTicks, int color, String fx, int[] fxAt) {
        // The caller's fxAt array is kept by reference. Null strings and arrays become empty
        // values.
        this.fx = fx == null ? "" : fx;
        this.fxAt = fxAt == null ? new int[0] : fxAt;
        this.entityId = entityId;
        this.move = move == null ? "" : move;
        this.moveTicks = moveTicks;
        this.realm = realm == null ? "" : realm;
        this.realmTicks = realmTicks;
        this.extra = extra == null ? "" : extra;
        this.extraTicks = extraTicks;
        this.color = color;
    }

    public ComboFxS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.move = buf.m_130136_(96);
        // Decoded tick lengths are clamped: move and extra to 1..400, realm to 1..600. For
        // example, 0 becomes 1 and 1000 becomes 400. The encoder sends them unclamped.
        this.moveTicks = Math.max(1, Math.min(400, buf.m_130242_()));
        this.realm = buf.m_130136_(64);
        this.realmTicks = Math.max(1, Math.min(600, buf.m_130242_()));
        this.extra = buf.m_130136_(32);
        this.extraTicks = Math.max(1, Math.min(400, buf.m_130242_()));
        this.color = buf.readInt();
        this.fx = buf.m_130136_(24);
        // The offset count is capped at 8, matching the encoder's cap.
        int n = Math.min(8, buf.m_130242_());
        this.fxAt = new int[n];
        // Each offset is clamped to 0..400 on read. The encoder only raises negatives to 0.
        for (int i = 0; i < n; i++) fxAt[i] = Math.max(0, Math.min(400, buf.m_130242_()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130072_(move, 96);
        buf.m_130130_(moveTicks);
        buf.m_130072_(realm, 64);
        buf.m_130130_(realmTicks);
        buf.m_130072_(extra, 32);
        buf.m_130130_(extraTicks);
        buf.writeInt(color);
        // Only fx is cut here, to 24 characters. The move, realm and extra strings must already
        // fit 96, 64 and 32.
        buf.m_130072_(fx.length() > 24 ? fx.substring(0, 24) : fx, 24);
        int n = Math.min(8, fxAt.length);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130130_(Math.max(0, fxAt[i]));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier means ComboFxClient is referenced only when running on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ComboFxClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
