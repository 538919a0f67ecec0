// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

/** The server's copy of a player's stats, sent to the clients that see the player. */
public class StatsSyncS2C {
    private static final Gson GSON = new Gson();

    private final int entityId;
    private final UUID playerId;
    /** The stats as JSON. */
    private final String data;

    public StatsSyncS2C(ServerPlayer player) {
        this.entityId = player.m_19879_();
        this.playerId = player.m_20148_();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        this.data = stats == null ? "" : GSON.toJson(stats);
    }

    public StatsSyncS2C(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
        this.playerId = buf.m_130259_();
        this.data = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130077_(playerId);
        buf.m_130070_(data);
    }

    /** On the client: copies the values into the stats of the player (found by UUID, else by entity id). */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || data.isEmpty()) return;
            Entity entity = mc.f_91073_.m_46003_(playerId);
            if (entity == null) entity = mc.f_91073_.m_6815_(entityId);
            StatsData target = entity == null ? null : StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
            if (target != null) target.copyFrom(GSON.fromJson(data, StatsData.class));
        });
        ctx.get().setPacketHandled(true);
    }
}
