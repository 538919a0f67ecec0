/*
 * Converts packed 0xRRGGBB ints to and from 0..1 float channels and blends them; rgb clamps and
 * rounds each channel, so derived colours stay valid.
 */
package com.evsatec.client.masters.fx3d;

/** Utilidades para paleta */
public final class Pal {
	private Pal() {}

	public static float r(int c) {
		// Bits above the low 24 are ignored.
		return ((c >> 16) & 0xFF) / 255f;
	}

	public static float g(int c) {
		return ((c >> 8) & 0xFF) / 255f;
	}

	public static float b(int c) {
		return (c & 0xFF) / 255f;
	}

	public static int rgb(float r, float g, float b) {
		// Example: 0.5 * 255 = 127.5 rounds to 128.
		int ri = (int) Math.round(clamp(r) * 255f);
		int gi = (int) Math.round(clamp(g) * 255f);
		int bi = (int) Math.round(clamp(b) * 255f);
		return (ri << 16) | (gi << 8) | bi;
	}

	public static int mix(int a, int b, float t) {
		t = clamp(t);
		// mix(0x000000, 0xFFFFFF, 0.5) gives 0.5 per channel, 128 each, 0x808080.
		return rgb(r(a) + (r(b) - r(a)) * t, g(a) + (g(b) - g(a)) * t, b(a) + (b(b) - b(a)) * t);
	}

	/** Aclara hacia blanco. */
	public static int light(int c, float t) {
		return mix(c, 0xFFFFFF, t);
	}

	/** Oscurece hacia negro. */
	public static int dark(int c, float t) {
		return mix(c, 0x000000, t);
	}

	/** Normaliza el canal dominante a 1 para que queden colores vivos. */
	public static int vivid(int c) {
		float r = r(c), g = g(c), b = b(c);
		float max = Math.max(r, Math.max(g, b));
		// Near-black is returned unchanged to avoid a huge k.
		if (max <= 0.001f) return c;
		float k = 1f / max;
		// vivid(0x804020): k ≈ 1.99 gives 0xFF8040.
		return rgb(r * k, g * k, b * k);
	}

	public static float clamp(float v) {
		return v < 0f ? 0f : Math.min(1f, v);
	}

	/** Smoothstep entre e0 y e1. */
	public static float smooth(float e0, float e1, float x) {
		float t = clamp((x - e0) / (e1 - e0));
		// smooth(0, 1, 0.25) = 0.0625 * 2.5 = 0.15625.
		return t * t * (3f - 2f * t);
	}
}
