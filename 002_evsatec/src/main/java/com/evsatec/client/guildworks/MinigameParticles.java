/*
 * Keeps a fixed ring of particle slots: emit and burst write into the slot at next, update
 * advances every live slot by the real time since its previous call, and render draws them. A slot
 * is live while its life is above zero, so clear and popAbove retire particles just by zeroing
 * life. popAbove can hand a splash particle to a second pool. Motion only advances when update is
 * called repeatedly, since each step's time comes from the previous call.
 */
package com.evsatec.client.guildworks;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Fixed-capacity particle pool stored as flat float columns; emitting past capacity
 * recycles the oldest slot, so a burst can never grow the pool.
 * Delta-time based, so it runs the same at any framerate.
 */
final class MinigameParticles {

    /**
     * Kind codes. DOT, CONFETTI and EMBER are drawn as filled rectangles in one batch; SPARK,
     * DROP, BUBBLE, PUFF and STAR are drawn as sprites afterwards.
     */
    static final int DOT = 0, SPARK = 1, BUBBLE = 2, PUFF = 3, DROP = 4, STAR = 5, CONFETTI = 6, EMBER = 7;

    private final int max;
    /**
     * Parallel columns indexed by slot. rot and spin are in degrees; seed is a per-particle phase
     * offset for wobble and flicker.
     */
    private final float[] x, y, vx, vy, grav, drag, life, maxLife, size, rot, spin, seed;
    private final int[] kind, color;
    /**
     * Slot the next emit overwrites. max must be positive, because with zero the modulo in emit
     * throws.
     */
    private int next;
    /**
     * Zero means update has not run yet, so the first call yields a zero step and only records the
     * time.
     */
    private long lastNs;
    /**
     * Seconds accumulated by update; drives the bubble sway and ember flicker.
     */
    private float clock;

    MinigameParticles(int max) {
        this.max = max;
        this.x = new float[max];
        this.y = new float[max];
        this.vx = new float[max];
        this.vy = new float[max];
        this.grav = new float[max];
        this.drag = new float[max];
        this.life = new float[max];
        this.maxLife = new float[max];
        this.size = new float[max];
        this.rot = new float[max];
        this.spin = new float[max];
        this.seed = new float[max];
        this.kind = new int[max];
        this.color = new int[max];
    }

    void emit(int kind, float x, float y, float vx, float vy, float grav, float drag,
            float lifeSec, float size, int color) {
        int i = next;
        next = (next + 1) % max; // oldest-first recycling, predictable when saturated
        this.kind[i] = kind;
        this.x[i] = x;
        this.y[i] = y;
        this.vx[i] = vx;
        this.vy[i] = vy;
        this.grav[i] = grav;
        this.drag[i] = drag;
        this.life[i] = lifeSec;
        // Storing the starting life lets render compute t = life / maxLife, which falls from 1 to
        // 0.
        this.maxLife[i] = lifeSec;
        this.size[i] = size;
        this.rot[i] = (float) (Math.random() * 360);
        // Spin lands between -270 and 270 degrees per second.
        this.spin[i] = (float) ((Math.random() - 0.5) * 540);
        this.seed[i] = (float) (Math.random() * 100);
        this.color[i] = color;
    }

    void burst(int kind, float x, float y, int count, float speedMin, float speedMax,
            float grav, float lifeSec, float size, int color) {
        for (int k = 0; k < count; k++) {
            double a = Math.random() * Math.PI * 2;
            // Each particle gets a random direction and a uniform speed; life and size are
            // jittered to 0.7–1.3 times the given values, so a lifeSec of 1 gives 0.7 to 1.3
            // seconds. Drag is fixed at 1.2.
            float sp = speedMin + (float) Math.random() * (speedMax - speedMin);
            float l = lifeSec * (0.7f + (float) Math.random() * 0.6f);
            emit(kind, x, y, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
                    grav, 1.2f, l, size * (0.7f + (float) Math.random() * 0.6f), color);
        }
    }

    /** Integrates dynamics from the wall clock, independent of the app's tick pacing. */
    void update() {
        long now = System.nanoTime();
        // The step is capped at 0.1 s, so after a two-second stall particles advance only 0.1 s
        // worth.
        float dt = lastNs == 0 ? 0f : Math.min(0.1f, (now - lastNs) / 1_000_000_000f);
        lastNs = now;
        if (dt <= 0) return;
        clock += dt;
        for (int i = 0; i < max; i++) {
            if (life[i] <= 0) continue;
            life[i] -= dt;
            // With drag 1.2 and dt 0.05, d is 0.94; the clamp at zero stops a particle rather than
            // reversing it when drag*dt exceeds 1.
            float d = Math.max(0f, 1f - drag[i] * dt); // linear drag
            vx[i] *= d;
            vy[i] = vy[i] * d + grav[i] * dt;
            // Bubbles sway sideways on a sine, at most 8 px per second, phased by their seed.
            if (kind[i] == BUBBLE) x[i] += (float) Math.sin(clock * 6 + seed[i]) * 8f * dt;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            rot[i] += spin[i] * dt;
        }
    }

    boolean any() {
        for (int i = 0; i < max; i++) if (life[i] > 0) return true;
        return false;
    }

    void clear() {
        for (int i = 0; i < max; i++) life[i] = 0;
    }

    /** Pops bubbles that surfaced above {@code surfaceY}, leaving a small splash. */
    void popAbove(float surfaceY, MinigameParticles splash) {
        for (int i = 0; i < max; i++) {
            // Screen y grows downward, so y at or below surfaceY means the bubble has reached the
            // surface.
            if (life[i] <= 0 || kind[i] != BUBBLE || y[i] > surfaceY) continue;
            life[i] = 0;
            // The splash dot starts at the surface moving up at 12, is pulled down by gravity 60,
            // and lasts 0.25 s.
            if (splash != null)
                splash.emit(DOT, x[i], surfaceY, 0, -12, 60, 0, 0.25f, 1f, 0xC0E8FFFF);
        }
    }

    void render(GuiGraphics g) {
        // The first pass batches the rectangle kinds; the sprite kinds are drawn in the loop after
        // it.
        MinigameArt.batch(g, () -> {
            for (int i = 0; i < max; i++) {
                if (life[i] <= 0) continue;
                int k = kind[i];
                if (k != DOT && k != CONFETTI && k != EMBER) continue;
                float t = life[i] / maxLife[i];
                int px = Math.round(x[i]), py = Math.round(y[i]);
                if (k == DOT) {
                    // A dot is 2 px only while its size is at least 1.5 and more than 40% of its
                    // life remains.
                    int s = size[i] >= 1.5f && t > 0.4f ? 2 : 1;
                    g.m_280509_(px, py, px + s, py + s, MinigameArt.alpha(color[i], Math.min(1f, t * 1.6f)));
                } else if (k == EMBER) {
                    float flick = 0.6f + 0.4f * (float) Math.sin(clock * 30 + seed[i]);
                    g.m_280509_(px, py, px + 1, py + 1, MinigameArt.alpha(color[i], Math.min(1f, t * 1.5f) * flick));
                } else {
                    // Confetti: pixel strip whose width narrows with its spin, for a flipping flake.
                    float c = Math.abs((float) Math.cos(Math.toRadians(rot[i])));
                    // For size 3, edge-on (c = 0) gives width round(0.9) = 1, and face-on gives 3.
                    int w = Math.max(1, Math.round(size[i] * (0.3f + 0.7f * c)));
                    int h = Math.max(1, Math.round(size[i] * 0.6f));
                    g.m_280509_(px - w / 2, py, px - w / 2 + w, py + h, MinigameArt.alpha(color[i], Math.min(1f, t * 2f)));
                }
            }
        });
        for (int i = 0; i < max; i++) {
            if (life[i] <= 0) continue;
            int k = kind[i];
            float t = life[i] / maxLife[i];
            switch (k) {
                case SPARK -> MinigameArt.sprite(g, MinigameArt.SPARK, x[i], y[i], size[i] * (0.4f + 0.6f * t),
                        rot[i] * 0.25f, MinigameArt.alpha(color[i], Math.min(1f, t * 1.8f)));
                case DROP -> MinigameArt.sprite(g, MinigameArt.DROP, x[i], y[i], size[i], 0,
                        MinigameArt.alpha(color[i], Math.min(1f, t * 2.5f)));
                case BUBBLE -> MinigameArt.sprite(g, MinigameArt.BUBBLE, x[i], y[i], size[i], 0,
                        MinigameArt.alpha(color[i], Math.min(1f, t * 3f)));
                case PUFF -> {
                    // Puffs grow as they age. Their alpha sin(pi*min(1, 1.1t)) is 0 at birth,
                    // peaks near t ≈ 0.45 and fades to 0.
                    float grow = 1f - t;
                    MinigameArt.soft(g, MinigameArt.PUFF, x[i], y[i], size[i] * (0.6f + 0.9f * grow),
                            rot[i] * 0.1f, MinigameArt.alpha(color[i],
                                    (float) Math.sin(Math.PI * Math.min(1f, t * 1.1f))));
                }
                // Stars ignore their stored colour and are always tinted white.
                case STAR -> MinigameArt.sprite(g, MinigameArt.STAR_FULL, x[i], y[i], size[i] * (0.5f + 0.5f * t),
                        rot[i], MinigameArt.alpha(0xFFFFFFFF, Math.min(1f, t * 2f)));
                default -> { }
            }
        }
    }

}
