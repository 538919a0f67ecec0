/*
 * Sends one entity id from server to client, where handle passes it to EnemyTarget.hint on the
 * client dist only, and the packet is marked handled either way.
 */
package com.evsatec.net;

import com.evsatec.client.EnemyTarget;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Target hint, server to one player: the id of the entity to highlight.
 */
public class TargetHintS2C {

    public final int entityId;

    public TargetHintS2C(int entityId) {
        this.entityId = entityId;
    }

    public TargetHintS2C(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EnemyTarget.hint(entityId));
        context.get().setPacketHandled(true);
    }
}
