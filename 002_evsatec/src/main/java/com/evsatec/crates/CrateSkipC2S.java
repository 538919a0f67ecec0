package com.evsatec.crates;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: the player closed or skipped the opening animation. No payload. */
public class CrateSkipC2S {
	public CrateSkipC2S() {
	}

	/**
	 * Empty payload: encode writes nothing, so this constructor reads nothing.
	 */
	public CrateSkipC2S(FriendlyByteBuf buf) {
	}

	public void encode(FriendlyByteBuf buf) {
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ServerPlayer player = ctx.get().getSender();
		// Packets with no sending player are ignored but still marked handled.
		if (player != null) {
			// The registered close listener hears it first, then the server module.
			CrateAnimApi.closed(player);
			ServerBridge.dispatch(this, player);
		}
		ctx.get().setPacketHandled(true);
	}
}
