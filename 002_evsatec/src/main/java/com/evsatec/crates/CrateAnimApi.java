package com.evsatec.crates;

import com.evsatec.EvsaTec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * API pública para que los addons de DBG Crates muestren la animación en vivo de
 * apertura (carrusel con frenada, pausa de tensión y reveal de premios) sin
 * duplicar la maquinaria de red.
 *
 * <p>Es <strong>opcional</strong>: si el jugador no tiene el canal,
 * {@link #play} no envía nada y devuelve 0.
 *
 * <pre>{@code
 * if (CrateAnimApi.canPlay(player)) {
 *     List<ItemStack> iconos = ...;   // hasta 64
 *     List<Component> nombres = ...;  // hasta 64
 *     int[] c = ...;                  // colores RGB de cada símbolo
 *     List<Component> rar = ...;      // etiqueta de rareza de cada símbolo
 *     List<String> sonidos = ...;     // de cada símbolo (vacío = silencio)
 *     float[] pitches = ...;          // de cada símbolo
 *     boolean[] big = ...;            // símbolo "tenso"
 *     float[] chances = ...;          // probabilidad de caída (weighted)
 *     int[] ganadores = ...;          // ÍNDICES de los premios a revelar (1..6)
 *     int ticks = CrateAnimApi.play(player, titulo, color, iconoTitulo, iconos,
 *             nombres, c, rar, sonidos, pitches, big, chances, ganadores,
 *             speed, "", "");
 * }
 * }</pre>
 *
 * El ritmo lo decide {@link CrateTiming}. Soporta hasta
 * {@link CrateTiming#MAX_PRIZES} premios por apertura, cada uno con su icono,
 * nombre, color, rareza y sonido. El aviso de cierre del cliente llega por
 * {@link #onClosed}.
 */
public final class CrateAnimApi {
	/** Versión de la API. */
	public static final int VERSION = 1;

	/**
	 * Volatile because the listener is set from one thread and read from another. Only one
	 * listener is kept, and each call to onClosed replaces it.
	 */
	private static volatile Consumer<ServerPlayer> onClosed;

	private CrateAnimApi() {}

	/** ¿Este jugador tiene el canal y puede recibir la animación? */
	public static boolean canPlay(ServerPlayer player) {
		return player != null && CrateNetwork.hasChannel(player);
	}

	/**
	 * Envía la animación COMPLETA (intro, carrusel por premio con parada en el
	 * ganador, reveal, hold) y devuelve la duración total en ticks de servidor
	 * (más un margen de 10). No bloquea. Devuelve 0 si el jugador no tiene el
	 * canal, si faltan iconos o ganadores, o si algún ganador está fuera de rango.
	 *
	 * @param iconos     icono de cada premio posible (en el orden que referencian
	 *                   los nombres/colores y los ganadores)
	 * @param nombres    nombre renderizado de cada premio (mismo orden que el resto)
	 * @param colores    color RGB de cada premio (mismo orden)
	 * @param rarezas    etiqueta de rareza renderizada de cada premio (mismo orden)
	 * @param sonidos    id del sonido de cada símbolo (mismo orden; vacío = silencio)
	 * @param pitches    pitch del sonido de cada símbolo (mismo orden)
	 * @param tensos     símbolo "tenso" por índice
	 * @param chances    probabilidad de caída (weighted) por índice; pesa el rollo
	 * @param ganadores  índices de los premios a revelar (se usan hasta 6)
	 */
	public static int play(ServerPlayer player, Component titulo, int colorTitulo, ItemStack iconoTitulo,
			List<ItemStack> iconos, List<Component> nombres, int[] colores, List<Component> rarezas,
			List<String> sonidos, float[] pitches, boolean[] tensos, float[] chances, int[] ganadores,
			double speed, String soundTick, String soundStop) {
		// A return of 0 means nothing was sent, so callers should not wait for an animation.
		if (!canPlay(player) || iconos == null || iconos.isEmpty() || ganadores == null || ganadores.length == 0) {
			return 0;
		}
		// Symbols past MAX_SYMBOLS are dropped. A winner index at or above that cap makes the
		// whole call return 0.
		int n = Math.min(CrateAnimS2C.MAX_SYMBOLS, iconos.size());
		List<CrateAnimS2C.Symbol> syms = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// Missing or null entries fall back to an empty name or rarity, white, silence, pitch
			// 1.0, not tense, and chance 0. The color is masked to 24 bits, so alpha bits are
			// dropped.
			syms.add(new CrateAnimS2C.Symbol(
					iconos.get(i),
					nombres != null && i < nombres.size() && nombres.get(i) != null ? nombres.get(i) : Component.m_237119_(),
					colores != null && i < colores.length ? colores[i] & 0xFFFFFF : 0xFFFFFF,
					rarezas != null && i < rarezas.size() && rarezas.get(i) != null ? rarezas.get(i) : Component.m_237119_(),
					sonidos != null && i < sonidos.size() && sonidos.get(i) != null ? sonidos.get(i) : "",
					pitches != null && i < pitches.length ? pitches[i] : 1.0f,
					tensos != null && i < tensos.length && tensos[i],
					chances != null && i < chances.length ? chances[i] : 0f));
		}
		// Only the first MAX_PRIZES winners are used. Any further ones are neither checked nor
		// sent.
		int rev = Math.min(CrateTiming.MAX_PRIZES, ganadores.length);
		int[] wi = new int[rev];
		for (int i = 0; i < rev; i++) {
			// A single out-of-range winner aborts the call before anything is sent.
			if (ganadores[i] < 0 || ganadores[i] >= n) {
				return 0;
			}
			wi[i] = ganadores[i];
		}
		double sp = CrateTiming.speed(speed);
		// Tension depends only on the last revealed prize, matching how CrateTiming adds the pause
		// to the last stop only.
		boolean tenso = syms.get(wi[rev - 1]).big();
		// The seed only shapes the filler strip, not the winners. Mixing in UUID bits keeps two
		// players in the same nanosecond from getting the same strip.
		long seed = System.nanoTime() ^ player.m_20148_().getLeastSignificantBits();
		CrateNetwork.sendToPlayer(new CrateAnimS2C(
				titulo == null ? Component.m_237119_() : titulo, colorTitulo & 0xFFFFFF,
				iconoTitulo == null ? ItemStack.f_41583_ : iconoTitulo, syms, wi, seed,
				(float) sp, soundTick, soundStop), player);
		// For example, 1 prize, no tension, speed 1.0 gives 6550 ms, which is 131 ticks, plus 10
		// for 141.
		return CrateTiming.ticks(CrateTiming.total(rev, tenso, sp)) + 10;
	}

	/**
	 * Registra UN oyente de "el jugador cerró el overlay". Un nuevo registro
	 * reemplaza al anterior.
	 */
	public static void onClosed(Consumer<ServerPlayer> handler) {
		onClosed = handler;
	}

	/** Reenvía al oyente registrado un cierre recibido del cliente; los errores
	 *  del oyente solo se registran en el log. */
	static void closed(ServerPlayer player) {
		Consumer<ServerPlayer> h = onClosed;
		if (h == null) {
			return;
		}
		// A failing listener is logged here instead of reaching the packet handling path.
		try {
			h.accept(player);
		} catch (RuntimeException | LinkageError e) {
			EvsaTec.LOGGER.warn("[DB Galaxy] Crates: no se pudo avisar el cierre de la apertura ({})", e.toString());
		}
	}
}
