package com.evsatec.masters;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One request from the ability tuning screen, as a tag: "Action" is "open" or a save ("tune" with
 * "Id", the per-stat multipliers and "Disabled", or the global values).
 */
public class AbilityAdminC2S {
    public final CompoundTag tag;

    public AbilityAdminC2S(CompoundTag tag) {
        // A null tag is replaced, so encode never has to write a null.
        this.tag = tag == null ? new CompoundTag() : tag;
    }

    public AbilityAdminC2S(FriendlyByteBuf buf) {
        CompoundTag t = buf.m_130260_();
        // A null tag from the buffer becomes an empty tag.
        this.tag = t == null ? new CompoundTag() : t;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130079_(tag);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Messages without a sending player are dropped but still marked handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
