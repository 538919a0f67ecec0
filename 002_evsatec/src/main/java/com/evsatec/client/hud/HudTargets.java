/*
 * Builds the HUD elements that HudDrag edits and registers them with it the first time ensure() is
 * called; HudDrag calls it on every mouse press, scroll and render and before each reset-all. Each
 * editable element turns a drag delta, a scroll step or a reset into writes on the shared
 * ClientConfig, and HudDrag saves that config afterwards. Bounds come from suppliers that return
 * null while a panel is hidden or has not been drawn recently. The "main" and "enemy" elements
 * share one sub-pixel remainder, which works because HudDrag drags only one element at a time.
 */
package com.evsatec.client.hud;

import com.evsatec.client.GalaxyHud;
import com.evsatec.client.limbs.LimbHud;
import com.evsatec.client.masters.AbilityHud;
import com.evsatec.client.mining.AsteroidRadarClient;
import com.evsatec.client.work.ZeniHud;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.function.Supplier;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** The registered HUD elements for in-world edit mode ({@link HudDrag}). Registered once, lazily,
 *  the first time drag code runs. Each element: a bounds supplier plus setters writing
 *  {@link ClientConfig}. */
final class HudTargets {
    private HudTargets() {}

    /**
     * Set before registering, so every later call returns at once; register also replaces by id,
     * so a repeat would not add duplicates.
     */
    private static boolean done;

    /** Sub-pixel drag deltas accumulate here so slow drags don't stall on rounding. */
    private static float restX;
    private static float restY;

    /**
     * Must run before HudDrag reads its target list; if it has not run yet, that list is empty and
     * nothing can be outlined or edited.
     */
    static void ensure() {
        if (done) return;
        done = true;

        HudDrag.register(new Target("main", HudTargets::mainBounds) {
            @Override
            public void move(float dx, float dy) {
                ClientConfig c = GalaxyConfig.client();
                restX += dx;
                restY += dy;
                // The (int) cast truncates toward zero, so the sign-carrying remainder stays below
                // one pixel: drag steps of 0.4 px give 0.4, then 0.8, then 1.2, which moves 1 px
                // and keeps 0.2; a step of -1.3 moves -1 px and keeps -0.3.
                int ix = (int) restX;
                int iy = (int) restY;
                restX -= ix;
                restY -= iy;
                // A hidden panel returns null, so a fallback size of 100x30 feeds the clamp.
                float[] b = mainBounds(); // use the panel's current size for the clamp
                float w = b == null ? 100 : b[2];
                float h = b == null ? 30 : b[3];
                c.hudX = Math.round(HudDrag.clampX(c.hudX + ix, w));
                c.hudY = Math.round(HudDrag.clampY(c.hudY + iy, h));
            }

            @Override
            public void scale(int dir) {
                ClientConfig c = GalaxyConfig.client();
                // Each scroll step adds or subtracts 0.05, is rounded to two decimals so repeated
                // float steps do not drift, and is then held in 0.3 to 2.5; for example 0.6
                // becomes 0.65.
                c.hudScale = Mth.m_14036_(
                        Math.round((c.hudScale + dir * 0.05F) * 100f) / 100f, 0.3F, 2.5F);
            }

            @Override
            public void reset() {
                ClientConfig c = GalaxyConfig.client();
                c.hudX = 6;
                c.hudY = 6;
                c.hudScale = 0.6f;
            }
        });

        HudDrag.register(new Target("enemy", HudTargets::enemyBounds) {
            @Override
            public void move(float dx, float dy) {
                ClientConfig c = GalaxyConfig.client();
                restX += dx;
                restY += dy;
                int ix = (int) restX;
                int iy = (int) restY;
                restX -= ix;
                restY -= iy;
                // the box is anchored to the right edge: the offset grows leftwards
                c.enemyHudOffsetX = Math.max(0, c.enemyHudOffsetX - ix);
                c.enemyHudY = Math.max(0, c.enemyHudY + iy);
            }

            @Override
            public void scale(int dir) {
                ClientConfig c = GalaxyConfig.client();
                c.enemyHudScale = Mth.m_14036_(
                        Math.round((c.enemyHudScale + dir * 0.05F) * 100f) / 100f, 0.5F, 2.0F);
            }

            @Override
            public void reset() {
                ClientConfig c = GalaxyConfig.client();
                c.enemyHudOffsetX = 6;
                c.enemyHudY = 6;
                c.enemyHudScale = 1.0f;
            }
        });

        HudDrag.register(new Target("abilities", AbilityHud::editBounds) {
            @Override
            public void move(float dx, float dy) {
                ClientConfig c = GalaxyConfig.client();
                // Clamps the new on-screen position, then adds only the clamped change to the
                // stored offset: with x = 10 and dx = 5 the offset grows by 5, and with a clamp
                // limit of 12 it grows by only 2. Unlike "main", no remainder is carried between
                // steps.
                float[] b = bounds();
                float w = b == null ? 100 : b[2];
                float h = b == null ? 30 : b[3];
                float x = b == null ? 0 : b[0];
                float y = b == null ? 0 : b[1];
                c.abilityHudX += HudDrag.clampX(x + dx, w) - x;
                c.abilityHudY += HudDrag.clampY(y + dy, h) - y;
            }

            @Override
            public void scale(int dir) {
                ClientConfig c = GalaxyConfig.client();
                c.abilityHudScale = Mth.m_14036_(
                        Math.round((c.abilityHudScale + dir * 0.05F) * 100f) / 100f, 0.4F, 1.5F);
            }

            @Override
            public void reset() {
                ClientConfig c = GalaxyConfig.client();
                c.abilityHudX = 0;
                c.abilityHudY = 0;
                c.abilityHudScale = 0.7f;
            }
        });

        HudDrag.register(new Target("radar", AsteroidRadarClient::editBounds) {
            @Override
            public void move(float dx, float dy) {
                ClientConfig c = GalaxyConfig.client();
                float[] b = bounds();
                float w = b == null ? 100 : b[2];
                float h = b == null ? 30 : b[3];
                float x = b == null ? 0 : b[0];
                float y = b == null ? 0 : b[1];
                c.radarX += HudDrag.clampX(x + dx, w) - x;
                c.radarY += HudDrag.clampY(y + dy, h) - y;
            }

            @Override
            public void scale(int dir) {
                ClientConfig c = GalaxyConfig.client();
                // The radar scales in 0.1 steps, rounded to one decimal and held in 0.5 to 2.5.
                c.radarScale = Mth.m_14036_(
                        Math.round((c.radarScale + dir * 0.1F) * 10f) / 10f, 0.5F, 2.5F);
            }

            @Override
            public void reset() {
                ClientConfig c = GalaxyConfig.client();
                c.radarX = 0;
                c.radarY = 0;
                c.radarScale = 1.0f;
            }
        });

        // outline-only panels: outlined and named in edit mode, but not movable here
        HudDrag.register(new OutlineOnly("board", BoardBounds.BOARD));
        HudDrag.register(new OutlineOnly("zeni", BoardBounds.ZENI));
        HudDrag.register(new OutlineOnly("body", BoardBounds.BODY));
    }

    @Nullable
    private static float[] mainBounds() {
        ClientConfig c = GalaxyConfig.client();
        // Hidden while the HUD is disabled or the main panel has not been drawn in the last 500
        // ms; the base size of 216x58 is scaled, so a scale of 0.6 gives 129.6x34.8.
        if (!c.hudEnabled || System.currentTimeMillis() - GalaxyHud.mainDrawnMs > 500) return null;
        float s = Mth.m_14036_(c.hudScale, 0.3F, 4.0F);
        return new float[] {c.hudX, c.hudY, 216f * s, 58f * s};
    }

    @Nullable
    private static float[] enemyBounds() {
        // Reuses the position and size the enemy box was last drawn with, and treats it as hidden
        // once 400 ms pass without a draw.
        if (System.currentTimeMillis() - GalaxyHud.enemyBoxMs > 400) return null; // not drawn recently
        return new float[] {GalaxyHud.enemyBoxX, GalaxyHud.enemyBoxY,
                GalaxyHud.enemyBoxW, GalaxyHud.enemyBoxH};
    }

    /** A target with an id and a bounds supplier. */
    private abstract static class Target implements HudDrag.Target {
        private final String id;
        private final Supplier<float[]> where;

        Target(String id, Supplier<float[]> where) {
            this.id = id;
            this.where = where;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        @Nullable
        public float[] bounds() {
            return where.get();
        }
    }

    /** A target with bounds but no move/scale/reset - only outlined and named in edit mode. */
    private static final class OutlineOnly extends Target {
        OutlineOnly(String id, Supplier<float[]> where) {
            super(id, where);
        }

        @Override
        public void move(float dx, float dy) {}

        @Override
        public void scale(int dir) {}

        @Override
        public void reset() {}

        @Override
        public boolean editable() {
            return false;
        }
    }

    /** Bounds suppliers for the outline-only panels. */
    private static final class BoardBounds {
        static final Supplier<float[]> BOARD = BoardClient::editBounds;
        static final Supplier<float[]> ZENI = ZeniHud::editBounds;
        static final Supplier<float[]> BODY = LimbHud::editBounds;
    }
}
