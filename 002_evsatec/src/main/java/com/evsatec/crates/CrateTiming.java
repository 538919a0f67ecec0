package com.evsatec.crates;

import java.util.Random;

/** Tiempos de la animación. SERVIDOR y CLIENTE calculan desde acá con las mismas
 *  funciones: el server para saber cuánto va a durar la apertura y el cliente para
 *  saber cuándo frena cada premio y cuándo revelar. */

public final class CrateTiming {
	// Fases del secuencial: intro -> rollo de cada premio (en orden) -> reveal de todos
	// -> hold (leer) -> salida.
	public static final long INTRO = 900;
	/**
	 * FIRST_STOP and STOP_GAP are multiplied by speed, so a larger speed value means slower rolls.
	 * INTRO and TENSION_EXTRA are not scaled.
	 */
	public static final long FIRST_STOP = 1500;
	public static final long STOP_GAP = 800;
	/** Pausa extra de TENSIÓN antes de frenar el ÚLTIMO premio cuando es "tenso". */
	public static final long TENSION_EXTRA = 1200;

	/**
	 * None of the reveal, hold or exit times are scaled by speed.
	 */
	public static final long PULSE = 650;
	public static final long REVEAL_FIRST = 250;
	public static final long REVEAL_GAP = 700;
	public static final long REVEAL_MS = 550;
	public static final long HOLD = 2400;
	public static final long EXIT = 300;
	public static final long SETTLE_MS = 320;

	/** Máximo de premios por apertura. */
	public static final int MAX_PRIZES = 6;
	public static final int SIDE = 4;

	private CrateTiming() {
	}

	/** Velocidad acotada a [0.4, 3.0]; NaN cuenta como 1.0. */
	public static double speed(double speed) {
		// NaN has to be checked first, because Math.max and Math.min would pass it through.
		return Double.isNaN(speed) ? 1.0 : Math.max(0.4, Math.min(3.0, speed));
	}

	/** Cantidad efectiva de premios, acotada a [1, {@link #MAX_PRIZES}]. */
	public static int count(int prizes) {
		return Math.max(1, Math.min(MAX_PRIZES, prizes));
	}

	/** ms hasta frenar el premio {@code index}:
	 *  {@code INTRO + (FIRST_STOP + STOP_GAP * k) * speed}, más
	 *  {@link #TENSION_EXTRA} si es el último y hay tensión. */
	public static long stopAt(int index, int prizes, boolean big, double speed) {
		int n = count(prizes);
		// Out-of-range indices map to the first or last prize.
		int k = Math.max(0, Math.min(n - 1, index));
		// For example, index 2 of 3 at speed 1.5 gives 900 + round(3100 × 1.5) = 5550, or 6750
		// with tension.
		long core = INTRO + Math.round((FIRST_STOP + STOP_GAP * k) * speed(speed));
		return core + ((big && k == n - 1) ? TENSION_EXTRA : 0L);
	}

	/** ms donde ARRANCA el reveal secuencial (tras frenar el último rollo). */
	public static long revealStart(int prizes, boolean big, double speed) {
		return stopAt(count(prizes) - 1, prizes, big, speed) + PULSE;
	}

	/** ms donde el premio {@code index} queda revelado. */
	public static long revealAt(int index, int prizes, boolean big, double speed) {
		int n = count(prizes);
		int k = Math.max(0, Math.min(n - 1, index));
		return revealStart(prizes, big, speed) + REVEAL_FIRST + REVEAL_GAP * k;
	}

	/** ms donde arranca el hold final (todos revelados, listo para leer). */
	public static long holdStart(int prizes, boolean big, double speed) {
		return revealAt(count(prizes) - 1, prizes, big, speed) + REVEAL_MS;
	}

	/** Duración TOTAL en ms de la apertura. */
	public static long total(int prizes, boolean big, double speed) {
		return holdStart(prizes, big, speed) + HOLD + EXIT;
	}

	/** ms a ticks de servidor, redondeando hacia arriba (mínimo 1). */
	public static int ticks(long ms) {
		// For example, 6550 ms gives 131 ticks, 6551 ms gives 132, and 0 ms gives 1.
		return (int) Math.max(1, (ms + 49) / 50);
	}

	/** Celdas que recorre el carrusel de UN premio: 26 base + 8 por índice, +1 si
	 *  ese premio gira con la pausa de tensión. */
	public static int cells(int index, boolean big, int prizes) {
		int n = count(prizes);
		int k = Math.max(0, Math.min(n - 1, index));
		// For example, index 2 of 3 with tension gives 26 + 16 + 1 = 43 cells. The extra cell is
		// the one crawled during the tension pause.
		return 26 + 8 * k + ((big && k == n - 1) ? 1 : 0);
	}

	/** Posición (en celdas) del rollo del premio {@code index} en el tiempo t (ms).
	 *  0 hasta {@link #INTRO}, luego ease-out cúbico hasta la puerta de la tensión
	 *  y, si hay tensión, un avance suave de la última celda. Sin overshoot. */
	public static double position(long t, int index, int prizes, boolean big, double speed) {
		int n = count(prizes);
		int k = Math.max(0, Math.min(n - 1, index));
		int cells = cells(k, big, n);
		long stop = stopAt(k, n, big, speed);
		if (t <= INTRO) {
			return 0;
		}
		if (t >= stop) {
			return cells;
		}
		boolean tense = big && k == n - 1;
		// The cubic ease-out reaches cells - 1 at the gate, and smoothstep covers the last cell.
		// Both curves have zero velocity at the gate, so the motion does not jump.
		long gate = tense ? stop - TENSION_EXTRA : stop;
		double gateCells = tense ? cells - 1 : cells;
		if (t < gate) {
			double u = (t - INTRO) / (double) Math.max(1, gate - INTRO);
			double inv = 1.0 - u;
			return gateCells * (1.0 - inv * inv * inv);
		}
		double q = (t - gate) / (double) TENSION_EXTRA;
		double easeInOut = q * q * (3.0 - 2.0 * q);
		return gateCells + easeInOut;
	}

	/** Bob de asentado al frenar. 0 fuera de la ventana de {@link #SETTLE_MS}. */
	public static double settle(long elapsedInCore) {
		if (elapsedInCore <= 0 || elapsedInCore >= SETTLE_MS) {
			return 0.0;
		}
		double p = elapsedInCore / (double) SETTLE_MS;
		// This is 0 at both ends of the window, so the bob starts and ends level.
		return 0.14 * Math.sin(Math.PI * p) * (1.0 - p);
	}

	/** Genera la tira de UN rollo ({@code cells + 6} celdas), determinista según
	 *  {@code seed} e {@code index}: relleno al azar, el ganador en la celda
	 *  {@code cells} y, con probabilidad 0.4, {@code secondBest} en la celda siguiente.
	 *
	 *  <p>{@code chances} (opcional, índice = símbolo, hasta {@code symbols}) pesa
	 *  el azar del relleno: un símbolo de % ínfimo casi no sale en el rollo. Si es
	 *  null o suma 0, el relleno queda uniforme. */
	public static int[] strip(long seed, int index, int prizes, boolean big, int symbols, float[] chances,
			int winner, int secondBest) {
		int cells = cells(index, big, prizes);
		// The 6 cells after the winner fill what is still visible past the stop.
		int[] s = new int[cells + 4 + 2];
		if (symbols <= 0) {
			return s;
		}
		// java.util.Random with the same seed and index always yields the same strip.
		Random r = new Random(seed * 31L + index * 7919L + 17L);
		double sum = 0;
		if (chances != null) {
			// Negative chances count as 0, and entries beyond symbols are ignored.
			for (int i = 0; i < Math.min(symbols, chances.length); i++) {
				sum += Math.max(0f, chances[i]);
			}
		}
		for (int k = 0; k < s.length; k++) {
			int sym;
			if (sum > 0) {
				double x = r.nextDouble() * sum;
				sym = 0;
				// This walks the cumulative weights. For example, with {1, 3} and x = 2.5, x drops
				// to 1.5 and then to -1.5, so symbol 1 is picked. If rounding leaves x ≥ 0, the
				// last index is kept.
				for (int i = 0; i < Math.min(symbols, chances.length); i++) {
					x -= Math.max(0f, chances[i]);
					sym = i;
					if (x < 0) break;
				}
			} else {
				sym = r.nextInt(symbols);
			}
			s[k] = sym;
		}
		// An out-of-range winner is clamped into the symbol range rather than rejected.
		int w = Math.max(0, Math.min(symbols - 1, winner));
		s[cells] = w;
		// The 0.4 draw happens only when the earlier conditions hold. Changing the order of draws
		// changes every later strip.
		if (secondBest >= 0 && secondBest < symbols && secondBest != w && r.nextDouble() < 0.4) {
			s[cells + 1] = secondBest;
		}
		return s;
	}

	/** Celda del carrusel con vuelta circular sobre la tira (también para índices
	 *  negativos); 0 si la tira está vacía. */
	public static int at(int[] strip, int cell) {
		// floorMod wraps negative cells, so -1 reads the last cell.
		return strip.length == 0 ? 0 : strip[Math.floorMod(cell, strip.length)];
	}

}
