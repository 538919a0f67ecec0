/*
 * Draws the heist overlay every frame. It shows a colour flash along the top and bottom edges.
 * Then, for each heist state HeistClient tracks, it shows a carrier panel, a hunter tracker or a
 * dropped-artifact marker, and it finishes with a fading radar sweep. A per-heist Cache, keyed by
 * heist id, holds built text so that each line is rebuilt only when the number it shows changes.
 * Hunter and dropped entries share two stacking cursors: topY for notice pills at the top and
 * labelY for labels under the ring. These are passed into each call and read back from the
 * returned pair. Arrows on a ring around screen centre point toward targets, using a bearing
 * relative to where the player faces.
 */
package com.evsatec.client.heist;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.heist.HeistStateS2C;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Heist HUD — carrier tracker, carrier panel, radar ring. GUI only. */
public final class HeistHud {

    /**
     * Adapts the overlay callback to render and ignores the gui argument.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, partial, w, h) -> render(g, partial, w, h);

    /**
     * Opaque ARGB colours (alpha byte 0xFF) reused by the panel, arrows and radar.
     */
    private static final int RED = 0xFFFF3A2E, GOLD = 0xFFFFC23D, CYAN = 0xFF7FE0FF;
    /**
     * Radius in pixels of the arrow ring around screen centre. It also sets how far below the ring
     * labels start and how far above it the radar text sits.
     */
    private static final int RING = 34;

    private HeistHud() {}

    // ---- Component caches: the HUD re-renders every frame; rebuilding Components per
    // string allocates a lot, so cache the static titles and rebuild the volatile
    // (number/clock/location) lines only when their value actually changes. ----
    private static final class Cache {
        /**
         * Built on first use and kept until this heist's entry is invalidated.
         */
        Component markTitle, markName, dropTitle;                 // static per heist
        /**
         * Each key starts at Integer.MIN_VALUE so that the first lookup always builds its line;
         * later lookups rebuild only when the int derived from the shown value differs.
         */
        Component meters;          int metersKey = Integer.MIN_VALUE;
        /**
         * hudKey is shared by the hunter and dropped label, which use separate key ranges so that
         * a switch between them forces a rebuild.
         */
        Component hudLabel;        int hudKey = Integer.MIN_VALUE;
        Component timeLine;        int timeKey = Integer.MIN_VALUE;
        Component zoneLine;        int zoneKey = Integer.MIN_VALUE;
        Component huntLine;        int huntKey = Integer.MIN_VALUE;
        /**
         * claimLine is left null while claimLeft is negative, and that removes the panel's sixth
         * row.
         */
        Component claimLine;       int claimKey = Integer.MIN_VALUE;
        /**
         * The pill is shared by the hunter and dropped paths. Its key is the ping age, -1 when no
         * ping is known, or -7 for the dropped-far text.
         */
        Component pill;            int pillKey = Integer.MIN_VALUE;
        Component title, dest;                                    // carrier static parts
    }
    /**
     * One Cache per heist id. Entries are created lazily by cache and removed only by invalidate.
     */
    private static final Map<String, Cache> CACHE = new HashMap<>();
    /**
     * Radar text is global rather than per heist because the radar sweep is a single HeistClient
     * value.
     */
    private static int radarKey = Integer.MIN_VALUE;
    private static @Nullable Component radarLine;

    static void invalidate(@Nullable String id) {
        // A null id drops every heist's cache; otherwise only that heist's cache is dropped.
        if (id == null) CACHE.clear(); else CACHE.remove(id);
    }
    private static Cache cache(HeistClient.State st) {
        // Creates the Cache the first time a heist id is seen, so callers never get null.
        return CACHE.computeIfAbsent(st.s.id, id -> new Cache());
    }

    static Component markTitle(HeistClient.State st) {
        Cache c = cache(st);
        if (c.markTitle == null) c.markTitle = GalaxyUi.bold(Component.m_237115_("evsatec.heist.mark.title"));
        return c.markTitle;
    }
    static Component markName(HeistClient.State st) {
        Cache c = cache(st);
        if (c.markName == null) c.markName = Component.m_237113_(st.s.carrierName)
                .m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(st.artifactName.m_6881_().m_130940_(ChatFormatting.GOLD));
        return c.markName;
    }
    static Component dropTitle(HeistClient.State st) {
        Cache c = cache(st);
        if (c.dropTitle == null) c.dropTitle = GalaxyUi.bold(Component.m_237115_("evsatec.heist.mark.dropped"));
        return c.dropTitle;
    }
    static Component meters(HeistClient.State st, double blocks) {
        Cache c = cache(st);
        // Truncates to whole blocks, so 12.1 and 12.9 share key 12 and reuse one Component.
        int b = (int) blocks;
        if (b != c.metersKey || c.meters == null) {
            c.metersKey = b;
            c.meters = Component.m_237110_("evsatec.heist.hud.meters", b);
        }
        return c.meters;
    }

    private static void render(GuiGraphics g, float partial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn, not even the flash, until both client fields checked here are present.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        long now = Util.m_137550_();
        // The flash is drawn before the checks below, so it still plays when the remaining HUD is
        // skipped.
        flash(g, w, h, now);
        // Everything after the flash is skipped under these conditions, including when HeistClient
        // has no states.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || HeistClient.isEmpty()) return;
        String dim = HeistClient.currentDim();

        int topY = 4;
        // Labels start 8 px below the ring's bottom edge; for h = 240 that is 120 + 34 + 8 = 162.
        int labelY = h / 2 + RING + 8;
        for (HeistClient.State st : HeistClient.states()) {
            HeistStateS2C s = st.s;
            if (s == null) continue;
            // In phase 1, role 2 gets the carrier panel and every other role gets the hunter
            // tracker. Phase 2 is drawn only when the drop location is known, and other phases
            // draw nothing. The carrier panel does not move either cursor.
            if (s.role == 2 && s.phase == 1) {
                carrierPanel(g, mc, st, w, h, now, partial, dim);
            } else if (s.phase == 1) {
                int[] y = hunter(g, mc, st, w, h, now, partial, dim, topY, labelY);
                topY = y[0]; labelY = y[1];
            } else if (s.phase == 2 && s.dropKnown) {
                int[] y = dropped(g, mc, st, w, h, partial, dim, topY, labelY);
                topY = y[0]; labelY = y[1];
            }
        }
        // The radar is drawn last so it sits over every heist entry.
        radar(g, mc, w, h, now, partial);
    }

    private static void flash(GuiGraphics g, int w, int h, long now) {
        if (HeistClient.flashAt < 0) return;
        // Progress from 0 to 1 across the flash. The max with 1 avoids dividing by zero when
        // flashDur is 0.
        float k = (float) (now - HeistClient.flashAt) / Math.max(1L, HeistClient.flashDur);
        // Resets flashAt to -1 once the flash ends, so later frames return at the first check.
        if (k >= 1f) { HeistClient.flashAt = -1L; return; }
        // Quadratic ease-out from alpha 170: at k = 0.5 this gives 170 * 0.25 = 42.
        int a = (int) (170 * (1f - k) * (1f - k));
        // Skips drawing once the flash is almost invisible.
        if (a <= 2) return;
        int rgb = HeistClient.flashColor & 0xFFFFFF;
        // Each band covers a fifth of the screen height, at least 12 px; for h = 240 it is 48 px.
        int band = Math.max(12, h / 5);
        g.m_280024_(0, 0, w, band,     (a << 24) | rgb, rgb);       // top  → transparent
        g.m_280024_(0, h - band, w, h, rgb, (a << 24) | rgb);       // transparent → bottom
    }

    private static void carrierPanel(GuiGraphics g, Minecraft mc, HeistClient.State st, int w, int h,
                                     long now, float partial, String dim) {
        HeistStateS2C s = st.s;
        Cache c = cache(st);
        Font f = GalaxyUi.font();
        LocalPlayer me = mc.f_91074_;
        if (me == null) return;

        // Title and destination are built together on first use, so only the title is
        // null-checked.
        if (c.title == null) {
            c.title = GalaxyUi.bold(Component.m_237115_("evsatec.heist.hud.carrying"));
            c.dest = Component.m_237110_("evsatec.heist.hud.dest",
                    s.destName.m_6881_().m_130940_(ChatFormatting.GOLD));
        }
        int left = secondsLeft(st, now);
        if (left != c.timeKey || c.timeLine == null) {
            c.timeKey = left;
            c.timeLine = Component.m_237110_("evsatec.heist.hud.time", clock(left));
        }

        // The zone is targeted only when it is known and lies in the player's current dimension.
        boolean here = s.zoneKnown && s.zoneDim.equals(dim);
        Vec3 zone = here ? new Vec3(s.zoneX + 0.5, s.zoneY, s.zoneZ + 0.5) : null;
        int zm = zone == null ? -1 : (int) Math.sqrt(horizontal2(me.m_20318_(partial), zone));
        // -2 means the zone is known but elsewhere and -3 means it is unknown. Real distances are
        // 0 or more, so the three line variants never share a key.
        int zKey = zone == null ? (s.zoneKnown ? -2 : -3) : zm;
        if (zKey != c.zoneKey || c.zoneLine == null) {
            c.zoneKey = zKey;
            c.zoneLine = zone != null
                    ? Component.m_237110_("evsatec.heist.hud.zone", zm)
                    : (s.zoneKnown
                    ? Component.m_237110_("evsatec.heist.hud.fly", s.destName.m_6881_())
                    : Component.m_237115_("evsatec.heist.hud.zone_unknown"));
        }
        if (s.huntersNear != c.huntKey || c.huntLine == null) {
            c.huntKey = s.huntersNear;
            c.huntLine = s.huntersNear > 0
                    ? Component.m_237110_("evsatec.heist.hud.hunted", s.huntersNear)
                    : Component.m_237115_("evsatec.heist.hud.safe");
        }
        // Compares only the key, because a null claimLine is a valid result for negative
        // claimLeft.
        if (s.claimLeft != c.claimKey) {
            c.claimKey = s.claimLeft;
            c.claimLine = s.claimLeft >= 0 ? Component.m_237110_("evsatec.heist.hud.claim", s.claimLeft) : null;
        }

        // Panel width is a third of the screen, clamped to 120..176 px: w = 480 gives 160, w = 300
        // gives 120 and w = 900 gives 176.
        int panelW = Math.min(176, Math.max(120, w / 3));
        int lines = 5 + (c.claimLine != null ? 1 : 0);
        boolean delivering = s.deliver > 0f;
        // Height is 8 px padding plus 11 px per line and 14 px for the delivery bar: 63 px with
        // five lines, 88 px with a claim line and a delivery.
        int panelH = 8 + 11 * lines + (delivering ? 14 : 0);
        int rx = w - panelW - 6;
        // Centres the panel on a quarter of the screen height, but never less than 4 px from the
        // top.
        int ry = Math.max(4, h / 4 - panelH / 2);
        // A 0..1 sine pulse with a period of about 2π × 220 ≈ 1382 ms, which drives the pulsing
        // colours.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 220.0);

        GalaxyUi.panel(g, rx, ry, panelW, panelH, 0, RED, 0xFFFFB84D, 1f);
        int ty = ry + 5, tx = rx + 7, maxW = panelW - 14;
        GalaxyUi.clipped(g, c.title, tx, ty, maxW, lerpColor(0xFFFF6A5A, 0xFFFFE0D0, pulse)); ty += 11;
        GalaxyUi.clipped(g, st.artifactName, tx, ty, maxW, GOLD); ty += 11;
        GalaxyUi.clipped(g, c.dest, tx, ty, maxW, 0xFFF2F2F7); ty += 11;
        GalaxyUi.clipped(g, c.zoneLine, tx, ty, maxW, zone != null ? 0xFFFFE07A : CYAN); ty += 11;
        GalaxyUi.clipped(g, c.huntLine, tx, ty, maxW, s.huntersNear > 0 ? lerpColor(0xFFFF5A5A, 0xFFFFB0A0, pulse) : 0xFF7CFC72); ty += 11;
        if (c.claimLine != null) { GalaxyUi.clipped(g, c.claimLine, tx, ty, maxW, 0xFFFFD54A); ty += 11; }

        int tw = f.m_92852_(c.timeLine);
        // The clock is right-aligned on the title row and turns red at 60 seconds or less.
        g.m_280614_(f, c.timeLine, rx + panelW - tw - 6, ry + 5, left <= 60 ? 0xFFFF5A5A : 0xFF8A8AA0, true);

        if (delivering) {
            // The progress bar sits under the last text row, because ty has already moved past
            // every drawn line.
            GalaxyUi.bar(g, tx, ty + 2, maxW, 7, s.deliver, 0xFFFFB84D, 0xFFFFF0A0);
            Component dtxt = Component.m_237115_("evsatec.heist.hud.delivering");
            GalaxyUi.centered(g, dtxt, w / 2, h / 2 + RING + 10, lerpColor(GOLD, 0xFFFFFFFF, pulse));
        }

        // The gold zone arrow is drawn only when the zone is in this dimension.
        if (zone != null) ringArrow(g, w / 2, h / 2, bearing(me, zone, partial), GOLD, 1f);
    }

    /** @return {topY, labelY} ys used after this entry. */
    private static int[] hunter(GuiGraphics g, Minecraft mc, HeistClient.State st, int w, int h,
                                long now, float partial, String dim, int topY, int labelY) {
        HeistStateS2C s = st.s;
        Cache c = cache(st);
        LocalPlayer me = mc.f_91074_;
        if (me == null) return new int[]{topY, labelY};

        Vec3 actual = HeistClient.carrierPos(st, partial);
        Vec3 myPos = me.m_20318_(partial);
        // A live position farther than markerDistance is discarded by comparing squared distances,
        // so no square root is needed.
        if (actual != null && actual.m_82557_(myPos) > (double) s.markerDistance * s.markerDistance)
            actual = null;

        Vec3 lastKnown = actual;
        // Age at receipt plus whole seconds since the packet arrived: pingAge 5 received 3.4 s ago
        // gives 8.
        int ago = s.pingAge + (int) ((now - st.receivedAt) / 1000L);
        // Falls back to the last ping only when no live position survives and the ping is in this
        // dimension.
        if (lastKnown == null && s.pingKnown && s.pingDim.equals(dim))
            lastKnown = new Vec3(s.pingX + 0.5, s.pingY, s.pingZ + 0.5);

        if (lastKnown != null) {
            int dist = (int) Math.sqrt(horizontal2(myPos, lastKnown));
            // Live labels key on distance alone; seen-ago labels on distance and age, in a separate range.
            int key = actual != null ? dist : -1_000_000 - dist * 1000 - Math.min(999, ago);
            if (key != c.hudKey || c.hudLabel == null) {
                c.hudKey = key;
                c.hudLabel = actual != null
                        ? Component.m_237110_("evsatec.heist.hud.carrier", s.carrierName, dist)
                        : Component.m_237110_("evsatec.heist.hud.carrier_seen", s.carrierName, ago, dist);
            }

            ringArrow(g, w / 2, h / 2, bearing(me, lastKnown, partial),
                    actual != null ? RED : 0xFFB05050, actual != null ? 1f : 0.7f);
            GalaxyUi.centered(g, c.hudLabel, w / 2, labelY, actual != null ? 0xFFFF8070 : 0xFFC08A80);
            // Each label moves the label cursor down 11 px and leaves the pill cursor unchanged.
            return new int[]{topY, labelY + 11};
        }

        // With no ping the pill text has no changing number, so -1 is enough as a key.
        int key = s.pingKnown ? ago : -1;
        if (key != c.pillKey || c.pill == null) {
            c.pillKey = key;
            c.pill = s.pingKnown
                    ? Component.m_237110_("evsatec.heist.hud.carrier_far", s.carrierName,
                    st.artifactThe.m_6881_(), s.pingWhere.m_6881_(), ago)
                    : Component.m_237110_("evsatec.heist.hud.carrier_unknown", s.carrierName, st.artifactThe.m_6881_());
        }
        // Without any position, a top pill replaces the arrow and advances topY.
        return new int[]{topPill(g, c.pill, w, topY, RED), labelY};
    }

    /** @return {topY, labelY} ys used after this entry. */
    private static int[] dropped(GuiGraphics g, Minecraft mc, HeistClient.State st, int w, int h,
                                 float partial, String dim, int topY, int labelY) {
        HeistStateS2C s = st.s;
        Cache c = cache(st);
        LocalPlayer me = mc.f_91074_;
        if (me == null) return new int[]{topY, labelY};

        // Distance and arrow are shown only in the drop's dimension; otherwise a far-away pill is
        // shown.
        if (s.dropDim.equals(dim)) {
            Vec3 p = new Vec3(s.dropX, s.dropY, s.dropZ);
            int dist = (int) Math.sqrt(horizontal2(me.m_20318_(partial), p));
            // Dropped labels key on -1 - distance, apart from the live and seen-ago ranges.
            int key = -1 - dist;
            if (key != c.hudKey || c.hudLabel == null) {
                c.hudKey = key;
                c.hudLabel = Component.m_237110_("evsatec.heist.hud.dropped", st.artifactName.m_6881_(), dist);
            }
            ringArrow(g, w / 2, h / 2, bearing(me, p, partial), GOLD, 1f);
            GalaxyUi.centered(g, c.hudLabel, w / 2, labelY, GOLD);
            return new int[]{topY, labelY + 11};
        }
        // The hunter path never uses -7, so a pill cached there for this heist is always replaced.
        if (c.pill == null || c.pillKey != -7) {
            c.pillKey = -7;
            c.pill = Component.m_237110_("evsatec.heist.hud.dropped_far", st.artifactThe.m_6881_());
        }
        return new int[]{topPill(g, c.pill, w, topY, GOLD), labelY};
    }

    /** Draws a notice pill, returns the next top-y. */
    private static int topPill(GuiGraphics g, Component text, int w, int topY, int accent) {
        Font f = GalaxyUi.font();
        // Caps the pill width at the screen width minus 40 px; longer text is clipped inside it.
        int tw = Math.min(f.m_92852_(text), w - 40);
        int x = w / 2 - tw / 2 - 8;
        GalaxyUi.card(g, x, topY, tw + 16, 15, 0xC00A0A14, accent);
        GalaxyUi.clipped(g, text, x + 8, topY + 4, tw, 0xFFFFFFFF);
        // The card is 15 px tall, so the next pill starts 18 px lower, leaving a 3 px gap.
        return topY + 18;
    }

    private static void radar(GuiGraphics g, Minecraft mc, int w, int h, long now, float partial) {
        if (HeistClient.radarAt < 0 || mc.f_91074_ == null) return;
        long elapsed = now - HeistClient.radarAt;
        // Each radar sweep lasts 1600 ms from radarAt.
        long dur = 1600;
        if (elapsed > dur) return;
        float k = elapsed / (float) dur;
        float fade = 1f - k;
        int cx = w / 2, cy = h / 2;
        // The ring grows from 0.6 to 1.4 times RING, about 20 px to 47 px, while it fades.
        int r = (int) (RING * (0.6f + 0.8f * k));
        int a = (int) (fade * 200);
        int col = (a << 24) | 0x7FE0FF;
        // The ring is made of 40 one-pixel dots, spaced 9 degrees apart.
        int segs = 40;
        for (int i = 0; i < segs; i++) {
            double ang = Math.PI * 2 * i / segs;
            int x = cx + (int) Math.round(Math.cos(ang) * r);
            int y = cy + (int) Math.round(Math.sin(ang) * r);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
        Vec3 c = HeistClient.radarPos;
        int dist = (int) Math.sqrt(horizontal2(mc.f_91074_.m_20318_(partial), c));
        if (dist != radarKey || radarLine == null) {
            radarKey = dist;
            radarLine = Component.m_237110_("evsatec.heist.hud.radar", dist);
        }
        ringArrow(g, cx, cy, bearing(mc.f_91074_, c, partial), CYAN, fade);
        // Text alpha is floored at 8 so it stays faintly visible while the dots fade toward zero.
        GalaxyUi.centered(g, radarLine, cx, cy - RING - 16, (Math.max(8, a) << 24) | 0x7FE0FF);
    }

    // ---------- shared math / draw helpers ----------

    private static int secondsLeft(HeistClient.State st, long now) {
        // A negative secondsLeft means there is no timer; -1 makes clock print "--:--".
        if (st.s.secondsLeft < 0) return -1;
        // Counts down locally from the packet time and floors at 0: 90 received 2.5 s ago gives
        // 88.
        return Math.max(0, st.s.secondsLeft - (int) ((now - st.receivedAt) / 1000L));
    }

    private static String clock(int sec) {
        if (sec < 0) return "--:--";
        // Minutes without padding and seconds padded to two digits: 125 becomes "2:05".
        return (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    private static double horizontal2(Vec3 a, Vec3 b) {
        // Squared distance in X and Z only, so height differences do not change the shown meters.
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Screen bearing of {@code to} relative to where you're facing, in degrees:
     * 0 = dead ahead, 90 = right, ±180 = behind, -90 = left. This is the clock
     * position — a target dead-left reads as −90 and rotates the arrow to −90.
     */
    private static float bearing(LocalPlayer me, Vec3 to, float partial) {
        Vec3 m = me.m_20318_(partial);
        double dx = to.f_82479_ - m.f_82479_, dz = to.f_82481_ - m.f_82481_;
        // Minecraft yaw: 0 = south (+z), +90 = west (-x), i.e. +x is yaw -90.
        float absolute = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90f;
        // Subtracting the player's yaw turns the world heading into the screen-relative bearing.
        return Mth.m_14177_(absolute - me.m_5675_(partial));
    }

    /** Triangle pointing up at rotation 0, clockwise, on a ring of {@code RING}, ringed in dark outline. */
    private static void ringArrow(GuiGraphics g, int cx, int cy, float relDeg, int color, float alpha) {
        // Converts degrees to radians (π / 180).
        float rad = relDeg * 0.017453292f;
        // Uses (sin, -cos) so that 0 points up the screen, where y decreases, and positive angles
        // turn clockwise.
        float sx = Mth.m_14031_(rad), sy = -Mth.m_14089_(rad);
        float bx = cx + sx * RING, by = cy + sy * RING;
        float size = 7f;
        // A unit perpendicular to the pointing direction, used to spread the back corners.
        float px = -sy, py = sx;

        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        int rCol = (color >> 16) & 0xFF, gCol = (color >> 8) & 0xFF, bCol = color & 0xFF;
        float a = Mth.m_14036_(alpha, 0f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        float o = 1.2f; // dark outline triangle, slightly larger
        // The dark outline triangle is queued first so the coloured triangle is drawn over it. Its
        // tip reaches 1.2 px farther and its back corners are wider.
        bb.m_252986_(pose, bx + sx * (size + o), by + sy * (size + o), 0).m_85950_(0, 0, 0, a * 0.6f).m_5752_();
        bb.m_252986_(pose, bx - sx * size * 0.7f - px * (size + o), by - sy * size * 0.7f - py * (size + o), 0).m_85950_(0, 0, 0, a * 0.6f).m_5752_();
        bb.m_252986_(pose, bx - sx * size * 0.7f + px * (size + o), by - sy * size * 0.7f + py * (size + o), 0).m_85950_(0, 0, 0, a * 0.6f).m_5752_();
        bb.m_252986_(pose, bx + sx * size, by + sy * size, 0).m_85950_(rCol / 255f, gCol / 255f, bCol / 255f, a).m_5752_();
        // The coloured back corners are at 85% alpha, so the tip reads brightest.
        bb.m_252986_(pose, bx - sx * size * 0.6f - px * size * 0.75f, by - sy * size * 0.6f - py * size * 0.75f, 0).m_85950_(rCol / 255f, gCol / 255f, bCol / 255f, a * 0.85f).m_5752_();
        bb.m_252986_(pose, bx - sx * size * 0.6f + px * size * 0.75f, by - sy * size * 0.6f + py * size * 0.75f, 0).m_85950_(rCol / 255f, gCol / 255f, bCol / 255f, a * 0.85f).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        // Turns blending back off after the draw so later HUD drawing starts with blending
        // disabled.
        RenderSystem.disableBlend();
    }

    /** Per-channel ARGB blend from {@code a} to {@code b}, {@code t} clamped to [0, 1]. */
    private static int lerpColor(int a, int b, float t) {
        float k = Mth.m_14036_(t, 0f, 1f);
        // Unsigned shift for alpha, so an alpha byte of 0x80 or more does not sign-extend.
        int aa = (int) Mth.m_14179_(k, (a >>> 24) & 0xFF, (b >>> 24) & 0xFF);
        int r = (int) Mth.m_14179_(k, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int gg = (int) Mth.m_14179_(k, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bb = (int) Mth.m_14179_(k, a & 0xFF, b & 0xFF);
        // Example: 0xFFFF6A5A to 0xFFFFE0D0 at 0.5 gives green (106 + 224) / 2 = 165 and blue (90
        // + 208) / 2 = 149.
        return (aa << 24) | (r << 16) | (gg << 8) | bb;
    }
}
