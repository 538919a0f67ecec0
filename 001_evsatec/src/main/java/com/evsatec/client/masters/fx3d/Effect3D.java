package com.evsatec.client.masters.fx3d;

/** Base de los efectos 3D: vida, identidad y corte con desvanecido. */
public abstract class Effect3D {
	public final double start;
	/** Vida en ticks desde start. */
	public double life;
	/** Identidad para cut(); -1 = anonimo. */
	public int kind = -1;
	public int anchor = -1;
	private double cutAt = -1;
	protected double fadeOut = 6.0;

	protected Effect3D(double start, double life) {
		this.start = start;
		// Life is at least 1 tick.
		this.life = Math.max(1.0, life);
	}

	public final double age(Ctx c) {
		return c.time - start;
	}

	public boolean dead(Ctx c) {
		double age = age(c);
		// A cut effect dies fadeOut ticks after the cut, even if its life has not run out.
		if (cutAt >= 0 && (c.time - cutAt) >= fadeOut) return true;
		return age >= life;
	}

	/** Desvanece desde ahora en vez de morir de golpe. */
	public void cut(double now) {
		// Only the first cut counts, so repeated cuts do not restart the fade.
		if (cutAt < 0) cutAt = now;
	}

	public boolean isCut() {
		return cutAt >= 0;
	}

	/** 0..1 tras un corte; 1 si no hay corte. */
	public final float cutFade(Ctx c) {
		if (cutAt < 0) return 1f;
		// With fadeOut 6, three ticks after the cut this gives 0.5. The max(1, ...) keeps a zero
		// fadeOut from dividing by zero.
		return (float) Draw3D.clamp01(1.0 - (c.time - cutAt) / Math.max(1.0, fadeOut));
	}

	/** Distancia^2 a la cámara para el orden back-to-front. */
	public double distSq(Ctx c) {
		// Effects that keep 0 compare equal. List.sort is stable, so they keep their insertion
		// order.
		return 0;
	}

	/** age >= 0. La geometría va en coordenadas relativas a la cámara (origen = Ctx.c*). */
	public abstract void render(Ctx c, double age);
}
