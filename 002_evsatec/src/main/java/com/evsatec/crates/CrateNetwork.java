package com.evsatec.crates;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de red de las cajas: el paquete de animación (servidor a cliente) y el de
 * salto (cliente a servidor). Acepta también a quien no tiene el canal o es vanilla. */

public final class CrateNetwork {
	private static final String PROTOCOL = "1";

	/**
	 * Both sides accept an absent or vanilla peer, so players without the mod can still connect.
	 * Sending is gated by hasChannel instead.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(EvsaTec.id("crates"),
			() -> PROTOCOL,
			v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
					|| NetworkRegistry.ACCEPTVANILLA.equals(v),
			v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
					|| NetworkRegistry.ACCEPTVANILLA.equals(v));

	private static boolean registered;

	private CrateNetwork() {
	}

	public static void register() {
		// The flag is not synchronized. It only stops a second call from registering the messages
		// again.
		if (registered) {
			return;
		}
		registered = true;
		// Message ids come from registration order. Reordering these lines changes the wire format
		// on both sides.
		int id = 0;
		CHANNEL.messageBuilder(CrateAnimS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
				.encoder(CrateAnimS2C::encode).decoder(CrateAnimS2C::new)
				.consumerMainThread(CrateAnimS2C::handle).add();
		CHANNEL.messageBuilder(CrateSkipC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
				.encoder(CrateSkipC2S::encode).decoder(CrateSkipC2S::new)
				.consumerMainThread(CrateSkipC2S::handle).add();
	}

	/** ¿El cliente del jugador tiene presente el canal de cajas? */

	public static boolean hasChannel(ServerPlayer player) {
		// False when that field is null.
		return player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
	}

	/** Cliente a servidor*/

	public static void sendToServer(Object message) {
		CHANNEL.sendToServer(message);
	}

	/** Servidor a ese cliente, solo si tiene el canal. */
	public static void sendToPlayer(Object message, ServerPlayer player) {
		// Messages to players without the channel are dropped silently.
		if (!hasChannel(player)) {
			return;
		}
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
	}
}
