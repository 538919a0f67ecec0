package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.evsatec.client.RiftFx;
import com.evsatec.client.realms.UltVoid;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.config.GalaxyConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pausa automatica del paquete de shaders de Oculus/Iris mientras una escena lo pide;
 * vuelve solo un rato despues de que termina.
 *
 * <p>Un archivo marcador queda mientras esta apagado: si el juego se cierra asi,
 * al volver a entrar se prende de nuevo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShaderPackPause {

	private ShaderPackPause() {
	}

	private static boolean paused;
	private static int idle;
	private static boolean recovered;

	public static boolean paused() {
		return paused;
	}

	private static Path marker() {
		return GalaxyConfig.root().resolve(".shaderpack_en_pausa");
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer p = mc.f_91074_;
		if (p == null || mc.f_91073_ == null) {
			return;
		}

		// Runs once per game run, on the first tick with a world, so a pack left off by a crash is
		// turned back on.
		if (!recovered) {
			recovered = true;
			recover();
		}

		boolean want = false;
		try {
			// LinkageError is also caught, since these calls reach into other mods.
			want = GalaxyConfig.client().sceneShaderPriority
					&& StyleClient.wantsShaderpackOff(p.m_19879_());
		} catch (RuntimeException | LinkageError ignored) {
			// Si no se puede consultar, no se apaga nada.
		}

		if (want) {
			idle = 0;
			// A request while already paused only resets the idle count.
			if (!paused && RiftFx.shadersActive()) {
				pause();
			}
			return;
		}

		if (!paused) {
			return;
		}

		// Vuelve tras los segundos configurados sin pedido (tope 60).
		float secs = Math.max(0f, Math.min(60f, GalaxyConfig.client().sceneShaderResumeSeconds));
		// Counts ticks at 20 per second: 3 s gives 60 ticks, 0 resumes on the first tick without a
		// request, and the 60 s cap is 1200 ticks.
		if (++idle >= Math.round(secs * 20f)) {
			resume();
		}
	}

	private static void pause() {
		Boolean on = IrisToggle.enabled();
		// Solo si el paquete esta prendido: un marcador sin nada que apagar no debe quedar.
		if (!Boolean.TRUE.equals(on)) {
			return;
		}
		try {
			// Primero el marcador, despues el apagado.
			Files.createDirectories(marker().getParent());
			Files.writeString(marker(),
					"El paquete de shaders esta apagado por una escena de DB Galaxy: vuelve solo.");
		} catch (IOException | RuntimeException ignored) {
		}
		IrisToggle.set(false);
		paused = true;
		idle = 0;
		UltVoid.recheckShaders();
	}

	private static void resume() {
		paused = false;
		idle = 0;
		IrisToggle.set(true);
		clearMarker();
		UltVoid.recheckShaders();
	}

	/**
	 * Si quedo el marcador de una sesion anterior, vuelve a prender el paquete
	 * y borra el marcador.
	 */
	private static void recover() {
		try {
			if (!Files.exists(marker())) {
				return;
			}
		} catch (RuntimeException e) {
			return;
		}
		// Only an explicit false is turned back on; an unknown state still has its marker removed.
		if (Boolean.FALSE.equals(IrisToggle.enabled())) {
			EvsaTec.LOGGER.info("[DB Galaxy] El paquete de shaders habia quedado apagado por una escena: se prende de nuevo");
			IrisToggle.set(true);
		}
		clearMarker();
	}

	private static void clearMarker() {
		try {
			Files.deleteIfExists(marker());
		} catch (IOException | RuntimeException ignored) {
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Al salir, el paquete vuelve a prenderse.
		if (paused) {
			resume();
		}
	}
}
