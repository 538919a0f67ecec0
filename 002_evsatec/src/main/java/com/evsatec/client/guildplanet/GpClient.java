package com.evsatec.client.guildplanet;

import com.evsatec.guildplanet.GpActionC2S;
import com.evsatec.guildplanet.GpNetwork;
import com.evsatec.guildplanet.GpQuestsS2C;
import com.evsatec.guildplanet.GpViewS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Lado cliente de los planetas de gremio. Guarda la ultima foto del servidor y manda las acciones;
 * el cliente solo muestra.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class GpClient {

	private GpClient() {
	}

	@Nullable
	private static GpViewS2C view;
	private static long viewAt;
	private static final Map<String, GpViewS2C.Planet> BY_ID = new HashMap<>();

	// Lo ultimo que nos aviso el servidor (solo avisos no vacios).
	@Nullable
	private static Component notice;
	private static boolean noticeGood;
	private static int noticeSerial;

	public static void handleView(GpViewS2C msg) {
		view = msg;
		viewAt = System.currentTimeMillis();
		// The map is rebuilt from each snapshot. With duplicate ids, the later planet wins.
		BY_ID.clear();
		for (GpViewS2C.Planet p : msg.planets) {
			BY_ID.put(p.id(), p);
		}
		// An empty notice keeps the previous one. The serial lets screens spot a new notice even
		// when the text is the same.
		if (!msg.notice.getString().isEmpty()) {
			notice = msg.notice;
			noticeGood = msg.good;
			noticeSerial++;
		}
	}

	/** Sube cada vez que llega un aviso nuevo. */
	public static int noticeSerial() {
		return noticeSerial;
	}

	@Nullable
	public static Component notice() {
		return notice;
	}

	public static boolean noticeGood() {
		return noticeGood;
	}

	@Nullable
	private static GpQuestsS2C quests;
	private static long questsAt;
	private static int questsSerial;

	public static void handleQuests(GpQuestsS2C msg) {
		quests = msg;
		questsAt = System.currentTimeMillis();
		questsSerial++;
	}

	/** Sube en cada foto nueva de misiones. */
	public static int questsSerial() {
		return questsSerial;
	}

	@Nullable
	public static GpViewS2C view() {
		return view;
	}

	public static long viewAt() {
		return viewAt;
	}

	/** Ms restantes de un plazo, descontando el tiempo pasado desde la ultima foto. */
	public static long left(long ms) {
		// Deadlines count from when the snapshot arrived. Example: 10000 ms with 4000 ms elapsed
		// gives 6000, and the result never goes below 0.
		return Math.max(0L, ms - (System.currentTimeMillis() - viewAt));
	}

	/**
	 * El planeta con ese id en la ultima foto, o null.
	 */
	@Nullable
	public static GpViewS2C.Planet owner(String planetId) {
		// A null id gives null without touching the map.
		return planetId == null ? null : BY_ID.get(planetId);
	}

	@Nullable
	public static GpQuestsS2C quests() {
		return quests;
	}

	/** Ms restantes de un plazo, descontando el tiempo pasado desde la ultima foto de misiones. */
	public static long questsLeft(long ms) {
		return Math.max(0L, ms - (System.currentTimeMillis() - questsAt));
	}

	/** Si el servidor tiene el canal de planetas de gremio. */
	public static boolean available() {
		Minecraft mc = Minecraft.m_91087_();
		return mc.m_91403_() != null && GpNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_());
	}

	public static void send(byte action, String planetId, String target) {
		if (available()) {
			GpNetwork.sendToServer(new GpActionC2S(action, planetId, target));
		}
	}

	private static long lastRequest;

	/** Pide la foto fresca, como mucho una vez cada 500 ms. */
	public static void request() {
		long now = System.currentTimeMillis();
		// lastRequest starts at 0, so the first call always goes out. The 500 ms window starts
		// even when the channel is absent and nothing is sent.
		if (now - lastRequest < 500L) {
			return;
		}
		lastRequest = now;
		send((byte) 0, "", "");
	}

	private static long lastQuestRequest;

	/** Pide las misiones, como mucho una vez cada 500 ms. */
	public static void requestQuests() {
		long now = System.currentTimeMillis();
		if (now - lastQuestRequest < 500L) {
			return;
		}
		lastQuestRequest = now;
		send((byte) 5, "", "");
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Serials, the notice and the timestamps survive logout; only the snapshots and the map
		// are dropped.
		view = null;
		quests = null;
		BY_ID.clear();
	}
}
