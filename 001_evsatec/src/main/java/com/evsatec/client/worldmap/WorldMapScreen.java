/*
 * Draws a pannable, zoomable map from the data held in WorldMapClient and lets the player pick a
 * zone and ask the server to travel there. m_7856_ requests fresh info, builds the shared cloud
 * texture once, centres the view on the player the first time and adds two buttons. m_86600_
 * re-requests info every five seconds and asks WorldMapClient for the tiles now in view. The mouse
 * handlers change cx, cz and scale, which screenX and screenY turn into screen positions for every
 * drawing step, and the selected zone drives the go button's label and enabled state. m_88315_
 * paints clouds, tiles, zones and the player, then the bars, buttons, hover tooltip and a short
 * fade-in.
 */
package com.evsatec.client.worldmap;

import com.evsatec.EvsaTec;
import com.evsatec.worldmap.MapActionC2S;
import com.evsatec.worldmap.MapInfoS2C;
import com.evsatec.worldmap.WorldMapNetwork;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Full-screen pannable world map with zones and fast travel. */
public class WorldMapScreen extends Screen {
    private static final int GOLD = 0xFFFFD34D;

    /**
     * Static, so the noise texture behind this location is generated and registered once per
     * client run, not each time a screen opens.
     */
    private static final ResourceLocation CLOUDS = EvsaTec.id("worldmap/clouds");
    private static boolean cloudsReady = false;

    /**
     * cx and cz are in blocks, and scale converts blocks to pixels, so the default 0.5 means one
     * pixel covers two blocks.
     */
    private double cx, cz; // world position centred on screen
    private double scale = 0.5; // screen px per block
    /**
     * If m_7856_ runs more than once on the same instance, only the first run moves the view to
     * the player, so panning is kept.
     */
    private boolean centered;
    private boolean dragging;
    /**
     * Last cursor position while dragging, so each drag event pans only by the movement since the
     * previous one.
     */
    private double dragX, dragY;
    @Nullable
    private MapInfoS2C.Zone selected;
    @Nullable
    private Button go;
    /**
     * Millisecond stamp of the last info request, used by m_86600_ to throttle requests to one
     * every five seconds.
     */
    private long lastInfo;
    /**
     * Start time for the 300 ms fade-in at the end of m_88315_.
     */
    private final long openedAt = System.currentTimeMillis();

    public WorldMapScreen() {
        super(Component.m_237115_("evsatec.worldmap.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        WorldMapClient.requestInfo();
        // Stamping here makes m_86600_ wait a full five seconds before asking again.
        lastInfo = System.currentTimeMillis();
        // Must run before any drawing, since drawCloudLayer and drawCloudPuff both bind CLOUDS.
        ensureClouds();
        if (!centered && f_96541_ != null && f_96541_.f_91074_ != null) {
            cx = f_96541_.f_91074_.m_20185_();
            cz = f_96541_.f_91074_.m_20189_();
            centered = true;
        }
        // The go button spans from 90 left of centre to 30 right of it, and the centre button
        // starts at +34, leaving a 4 px gap; both sit 26 px above the bottom edge.
        go = m_142416_(
                Button.m_253074_(Component.m_237115_("evsatec.worldmap.go"), b -> teleport())
                        .m_252987_(this.f_96543_ / 2 - 90, this.f_96544_ - 26, 120, 20)
                        .m_253136_());
        m_142416_(
                Button.m_253074_(Component.m_237115_("evsatec.worldmap.center"), b -> {
                            // Only the position is reset; the zoom level is kept.
                            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                                cx = f_96541_.f_91074_.m_20185_();
                                cz = f_96541_.f_91074_.m_20189_();
                            }
                        })
                        .m_252987_(this.f_96543_ / 2 + 34, this.f_96544_ - 26, 56, 20)
                        .m_253136_());
        // Sets the label at once rather than waiting for the first m_86600_ call.
        updateButton();
    }

    private void updateButton() {
        if (go == null) return;
        MapInfoS2C info = WorldMapClient.info;
        MapInfoS2C.Zone z = selected;
        int cd = cooldown(info);
        // Enabled only when info exists, allows teleport, is in the same dimension, a known zone
        // is selected and the cooldown has run out; the label below checks these cases in priority
        // order.
        boolean ok = info != null && info.teleport && info.sameDimension && z != null && z.known() && cd <= 0;
        go.f_93623_ = ok;
        if (z == null) go.m_93666_(Component.m_237115_("evsatec.worldmap.pick"));
        else if (!z.known()) go.m_93666_(Component.m_237115_("evsatec.worldmap.unknown"));
        else if (info != null && !info.sameDimension) go.m_93666_(Component.m_237115_("evsatec.worldmap.other_dim"));
        else if (cd > 0) go.m_93666_(Component.m_237110_("evsatec.worldmap.wait", clock(cd)));
        else go.m_93666_(Component.m_237110_("evsatec.worldmap.go_to", zoneName(z))
                .m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Remaining seconds are cooldownSeconds minus whole seconds since WorldMapClient.infoMs,
     * floored at zero; for example 30 with info 12.7 s old gives 30 - 12 = 18. Null info gives 0.
     */
    private static int cooldown(@Nullable MapInfoS2C info) {
        if (info == null) return 0;
        return Math.max(0, info.cooldownSeconds
                - (int) ((System.currentTimeMillis() - WorldMapClient.infoMs) / 1000L));
    }

    private void teleport() {
        MapInfoS2C.Zone z = selected;
        // Repeats the selection checks so a call without a known zone sends nothing.
        if (z == null || !z.known()) return;
        WorldMapNetwork.sendToServer(new MapActionC2S((byte) 2, z.id(), null));
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.4F, 0.8F));
        m_7379_();
    }

    @Override
    public void m_86600_() {
        long now = System.currentTimeMillis();
        if (now - lastInfo > 5000) {
            lastInfo = now;
            WorldMapClient.requestInfo();
        }
        MapInfoS2C info = WorldMapClient.info;
        // Recomputed on every call so panning and zooming update the tile request list; skipped
        // until info arrives because the tile span depends on it.
        if (info != null) WorldMapClient.want(visibleTiles(info));
        // Calling this each time keeps the cooldown countdown in the label current.
        updateButton();
    }

    /** Tile keys covering the current viewport, nearest-first so the centre fills in before edges. */
    private List<Long> visibleTiles(MapInfoS2C info) {
        List<Long> out = new ArrayList<>();
        // Blocks covered by one tile: tileSize pixels times blocksPerPixel, for example 128 × 4 =
        // 512 blocks.
        double span = (double) info.tileSize * info.blocksPerPixel;
        // Half the viewport in blocks; at scale 0.5 an 854 px wide screen gives halfW = 854.
        double halfW = (this.f_96543_ / 2.0) / scale;
        double halfH = (this.f_96544_ / 2.0) / scale;
        // Math.floor rather than a cast, so negative positions land in the right tile: -100 with
        // span 512 gives tile -1, not 0.
        int tx0 = (int) Math.floor((cx - halfW) / span);
        int tx1 = (int) Math.floor((cx + halfW) / span);
        int tz0 = (int) Math.floor((cz - halfH) / span);
        int tz1 = (int) Math.floor((cz + halfH) / span);
        int ctx = (int) Math.floor(cx / span), ctz = (int) Math.floor(cz / span);
        // Expanding rings so the view fills centre-out.
        for (int ring = 0; ring <= Math.max(Math.max(ctx - tx0, tx1 - ctx), Math.max(ctz - tz0, tz1 - ctz)); ring++) {
            for (int x = ctx - ring; x <= ctx + ring; x++) {
                for (int z = ctz - ring; z <= ctz + ring; z++) {
                    // Keeps only the border cells of the square at this distance, so each tile is
                    // added once; ring 1 around (0,0) yields its eight neighbours.
                    if (Math.max(Math.abs(x - ctx), Math.abs(z - ctz)) != ring) continue;
                    // Rings are square around the centre while the viewport usually is not, so
                    // cells outside the visible range are dropped.
                    if (x < tx0 || x > tx1 || z < tz0 || z > tz1) continue;
                    out.add(MapActionC2S.key(x, z));
                }
            }
        }
        return out;
    }

    /**
     * World to screen: with cx = 100, scale 0.5 and an 800 px width, block 300 lands at 400 + 200
     * × 0.5 = 500. Dragging and zooming use the inverse of this.
     */
    private double screenX(double bx) {
        return this.f_96543_ / 2.0 + (bx - cx) * scale;
    }

    private double screenY(double bz) {
        return this.f_96544_ / 2.0 + (bz - cz) * scale;
    }

    @Nullable
    private MapInfoS2C.Zone zoneAt(double mx, double my) {
        MapInfoS2C info = WorldMapClient.info;
        if (info == null) return null;
        MapInfoS2C.Zone best = null;
        // Squared distance, so only zones within 14 px count and the nearest wins; the strict
        // comparison means the first listed zone wins a tie.
        double bestD = 196; // 14px radius
        for (MapInfoS2C.Zone z : info.zones) {
            double dx = screenX(z.x()) - mx, dy = screenY(z.z()) - my;
            double d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = z;
            }
        }
        return best;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The parent is asked first, so buttons get their clicks before the map does.
        if (super.m_6375_(mx, my, button)) return true;
        if (button == 0) {
            MapInfoS2C.Zone z = zoneAt(mx, my);
            if (z != null) {
                selected = z;
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), z.known() ? 1.2F : 0.7F));
                updateButton();
                return true;
            }
            // Any other left press starts panning; other mouse buttons fall through and return
            // false.
            dragging = true;
            dragX = mx;
            dragY = my;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Cleared on the release of any button.
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Subtracting makes the map follow the cursor: moving 10 px right at scale 0.5 moves
            // cx 20 blocks left.
            cx -= (mx - dragX) / scale;
            cz -= (my - dragY) / scale;
            dragX = mx;
            dragY = my;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        double before = scale;
        // Each wheel step multiplies scale by 1.25 to zoom in or 0.8 to zoom out, clamped to
        // 0.03–6; a delta of zero counts as zooming out.
        double next = Mth.m_14008_(scale * (delta > 0 ? 1.25 : 0.8), 0.03, 6.0);
        // Zoom toward the cursor: keep the world point under it fixed.
        double bx = cx + (mx - this.f_96543_ / 2.0) / before;
        double bz = cz + (my - this.f_96544_ / 2.0) / before;
        scale = next;
        cx = bx - (mx - this.f_96543_ / 2.0) / next;
        cz = bz - (my - this.f_96544_ / 2.0) / next;
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF0B1220);
        MapInfoS2C info = WorldMapClient.info;
        long now = System.currentTimeMillis();
        Font font = this.f_96547_;

        // Before the first info only the loading text shows, and cooldown(null) is 0, so no
        // cooldown line appears either.
        if (info == null) {
            Component wait = Component.m_237115_("evsatec.tmenu.loading");
            g.m_280614_(font, wait, (this.f_96543_ - font.m_92852_(wait)) / 2, this.f_96544_ / 2, 0xFFAAAAAA, false);
        } else {
            // The order sets the layering: clouds under tiles, zones over tiles, the player marker
            // on top.
            drawCloudLayer(g, now);
            drawTiles(g, info);
            drawZones(g, font, info, now, mouseX, mouseY);
            drawPlayer(g, font, info, now);
        }

        // Top bar.
        g.m_280024_(0, 0, this.f_96543_, 26, 0xE0060A14, 0x00060A14);
        Component title = Component.m_237115_("evsatec.worldmap.title").m_130940_(ChatFormatting.BOLD);
        g.m_280614_(font, title, 8, 7, GOLD, true);
        Component help = Component.m_237115_("evsatec.worldmap.help");
        g.m_280614_(font, help, this.f_96543_ - 8 - font.m_92852_(help), 8, 0xFF9AA3BE, false);

        // Bottom selection bar.
        g.m_280024_(0, this.f_96544_ - 40, this.f_96543_, this.f_96544_, 0x00060A14, 0xE8060A14);
        if (selected != null) {
            MapInfoS2C.Zone z = selected;
            Component sel = Component.m_237113_(zoneName(z))
                    .m_130940_(z.known() ? ChatFormatting.WHITE : ChatFormatting.GRAY);
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                // Horizontal distance over x and z only, truncated to whole blocks.
                int dist = (int) Math.sqrt(Math.pow(f_96541_.f_91074_.m_20185_() - z.x(), 2)
                        + Math.pow(f_96541_.f_91074_.m_20189_() - z.z(), 2));
                sel = sel.m_6881_().m_7220_(Component.m_237113_(" · " + dist + " m")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            g.m_280614_(font, sel, 8, this.f_96544_ - 20, 0xFFFFFFFF, true);
        }
        int cd = cooldown(info);
        if (cd > 0) {
            Component c = Component.m_237110_("evsatec.worldmap.cooldown", clock(cd));
            g.m_280614_(font, c, this.f_96543_ - 8 - font.m_92852_(c), this.f_96544_ - 20, 0xFFFFB13A, false);
        }

        // Drawn after the bars so the buttons sit above them, and before the tooltip so it covers
        // the buttons.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Tooltip on hover.
        if (info != null) {
            // Uses the same 14 px hit test as a click, so the hovered zone is the one a click
            // would select.
            MapInfoS2C.Zone hover = zoneAt(mouseX, mouseY);
            if (hover != null) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.m_237113_(zoneName(hover))
                        .m_130940_(hover.known() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                lines.add(Component.m_237115_(hover.kind() == 1 ? "evsatec.worldmap.kind_master"
                        : hover.kind() == 2 ? "evsatec.worldmap.kind_spawn" : "evsatec.worldmap.kind_zone")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                lines.add(Component.m_237115_(hover.known() ? "evsatec.worldmap.tip_known" : "evsatec.worldmap.tip_unknown")
                        .m_130940_(hover.known() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
                g.m_280666_(font, lines, mouseX, mouseY);
            }
        }

        // Fade-in on open.
        long age = now - openedAt;
        // The overlay alpha falls linearly from 255 at open to 0 at 300 ms; at 150 ms it is 127.
        if (age < 300) {
            int a = (int) (255 * (1 - age / 300f));
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (a << 24) | 0x0B1220);
        }
    }

    /**
     * Tiles not yet in TILES are skipped, so those areas show the cloud layer until they load.
     * Each tile sits at its index times span blocks and is scaled from tileSize pixels to span ×
     * scale pixels; span 512, scale 0.5 and tileSize 128 give 256 px, so s = 2.
     */
    private void drawTiles(GuiGraphics g, MapInfoS2C info) {
        double span = (double) info.tileSize * info.blocksPerPixel;
        for (Long key : visibleTiles(info)) {
            WorldMapClient.TileTex t = WorldMapClient.TILES.get(key);
            if (t == null) continue;
            double x = screenX(MapActionC2S.tx(key) * span);
            double y = screenY(MapActionC2S.tz(key) * span);
            float s = (float) (span * scale / info.tileSize);
            // Push and pop keep each tile's translate and scale from adding up across tiles.
            g.m_280168_().m_85836_();
            g.m_280168_().m_85837_(x, y, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            RenderSystem.enableBlend();
            g.m_280163_(t.location, 0, 0, 0, 0, info.tileSize, info.tileSize, info.tileSize, info.tileSize);
            g.m_280168_().m_85849_();
        }
    }

    private void drawZones(GuiGraphics g, Font font, MapInfoS2C info, long now, int mouseX, int mouseY) {
        for (MapInfoS2C.Zone z : info.zones) {
            double sx = screenX(z.x()), sy = screenY(z.z());
            // A 60 px margin keeps labels and cloud puffs drawn while their marker is just off
            // screen.
            if (sx < -60 || sy < -60 || sx > this.f_96543_ + 60 || sy > this.f_96544_ + 60) continue;
            int col = 0xFF000000 | z.color();
            if (!z.known()) {
                // Unknown zones get a cloud puff at least 18 px in radius, otherwise 2.2 times the
                // zone radius on screen; hashing the id gives each zone its own drift phase and
                // texture offset, and the continue hides its ring and name.
                float r = (float) Math.max(18, z.radius() * 2.2 * scale);
                drawCloudPuff(g, sx, sy, r, now, z.id().hashCode());
                drawDiamond(g, (int) sx, (int) sy, 4, 0xFF6B7280);
                g.m_280137_(font, "???", (int) sx, (int) sy - 14, 0xFFB0B8C8);
                continue;
            }
            int rr = (int) Math.max(4, z.radius() * scale);
            // The outline ring is drawn only when the zone is wider than 8 px on screen.
            if (rr > 8) ring(g, (int) sx, (int) sy, rr, 0x50000000 | z.color());
            boolean sel = selected != null && selected.id().equals(z.id());
            // Pulse runs 0–1 with a period of about 1.57 s, so the selected diamond grows between
            // 6 and 8.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 250.0);
            int size = sel ? 6 + (int) (pulse * 2) : 5;
            // A black diamond one size larger is drawn first as an outline.
            drawDiamond(g, (int) sx, (int) sy, size + 1, 0xFF000000);
            drawDiamond(g, (int) sx, (int) sy, size, col);
            if (z.kind() == 1) g.m_280137_(font, "M", (int) sx, (int) sy - 3, 0xFF1A1A1A);
            Component label = Component.m_237113_(zoneName(z));
            int lw = font.m_92852_(label);
            // Label backdrop is the text width plus 2 px padding on each side.
            g.m_280509_((int) sx - lw / 2 - 2, (int) sy - 19, (int) sx + lw / 2 + 2, (int) sy - 8, 0xA0000000);
            g.m_280653_(font, label, (int) sx, (int) sy - 17, sel ? GOLD : 0xFFFFFFFF);
        }
    }

    private void drawPlayer(GuiGraphics g, Font font, MapInfoS2C info, long now) {
        Minecraft mc = Minecraft.m_91087_();
        // The marker is drawn only when the player's dimension id string equals info.dimension.
        if (mc.f_91074_ == null || !mc.f_91074_.m_9236_().m_46472_().m_135782_().toString().equals(info.dimension)) return;
        int sx = (int) screenX(mc.f_91074_.m_20185_()), sy = (int) screenY(mc.f_91074_.m_20189_());
        float yaw = mc.f_91074_.m_146908_();
        // Direction wedge.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, sy, 0);
        // Rotates by yaw + 180 degrees about the player's screen position; the rectangles below
        // describe the wedge before rotation.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(yaw + 180));
        g.m_280509_(-1, -6, 2, 4, 0xFF000000);
        g.m_280509_(-4, 0, 5, 3, 0xFF000000);
        g.m_280509_(0, -5, 1, 3, 0xFFFFFFFF);
        g.m_280509_(-3, 1, 4, 2, 0xFFFFFFFF);
        g.m_280168_().m_85849_();
        // Pulse ring.
        float pulse = (now % 1200) / 1200f;
        ring(g, sx, sy, 4 + (int) (pulse * 10), ((int) (180 * (1 - pulse)) << 24) | 0xFFFFFF);
        g.m_280653_(font, Component.m_237115_("evsatec.worldmap.you"), sx, sy + 8, 0xFFFFFFFF);
    }

    /**
     * If the texture's image is null, the blank texture is still registered and cloudsReady still
     * becomes true.
     */
    private static void ensureClouds() {
        if (cloudsReady) return;
        int size = 128;
        DynamicTexture tex = new DynamicTexture(size, size, true);
        NativeImage img = tex.m_117991_();
        if (img != null) {
            // Value noise: random grid on a coarse lattice, smoothstep-interpolated, three octaves.
            Random r = new Random(52);
            float[][] grid = new float[9][9];
            for (int i = 0; i < 9; i++)
                for (int j = 0; j < 9; j++) grid[i][j] = r.nextFloat();
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float v = 0, amp = 1, tot = 0;
                    for (int o = 0; o < 3; o++) {
                        // Octave frequencies give 8, 16 and 32 lattice cells across 128 pixels,
                        // and noise wraps indices modulo 8, so every octave repeats at the edge
                        // and the texture tiles seamlessly. Amplitudes 1, 0.5 and 0.25 sum to
                        // 1.75, which v is divided by.
                        float f = (1 << o) * 8f / size;
                        v += amp * noise(grid, x * f, y * f);
                        tot += amp;
                        amp *= 0.5f;
                    }
                    v /= tot;
                    // Values up to 0.25 are fully transparent and values from 0.875 reach the
                    // maximum of 235; v = 0.5 gives 0.4 × 235 = 94. Brightness runs from 200 to
                    // 255.
                    int a = (int) (Mth.m_14036_((v - 0.25f) * 1.6f, 0, 1) * 235);
                    int c = 200 + (int) (v * 55);
                    img.m_84988_(x, y, (a << 24) | (c << 16) | (c << 8) | c);
                }
            }
            // Uploads once, after every pixel has been written.
            tex.m_117985_();
        }
        Minecraft.m_91087_().m_91097_().m_118495_(CLOUDS, tex);
        cloudsReady = true;
    }

    /**
     * Bilinear blend of the four surrounding lattice values with smoothstep weights 3t² - 2t³, so
     * shading has no visible creases at cell borders; t = 0.25 becomes 0.15625.
     */
    private static float noise(float[][] grid, float x, float y) {
        int x0 = Mth.m_14143_(x), y0 = Mth.m_14143_(y);
        float fx = x - x0, fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = grid[Math.floorMod(x0, 8)][Math.floorMod(y0, 8)];
        float b = grid[Math.floorMod(x0 + 1, 8)][Math.floorMod(y0, 8)];
        float c = grid[Math.floorMod(x0, 8)][Math.floorMod(y0 + 1, 8)];
        float d = grid[Math.floorMod(x0 + 1, 8)][Math.floorMod(y0 + 1, 8)];
        return Mth.m_14179_(fy, Mth.m_14179_(fx, a, b), Mth.m_14179_(fx, c, d));
    }

    /** Slow-drifting, parallaxed cloud plate behind the map terrain. */
    private void drawCloudLayer(GuiGraphics g, long now) {
        RenderSystem.enableBlend();
        int tile = 256;
        // The layer moves at 0.35 of the map's pan for parallax and also drifts one pixel per 120
        // ms. The modulo keeps the offset within one tile either way, so starting the loops one
        // tile earlier always covers the screen.
        int ox = (int) ((-cx * scale * 0.35 + now / 120.0) % tile);
        int oy = (int) (-cz * scale * 0.35 % tile);
        // Tints the layer; the colour is reset after the loops so later drawing is untinted.
        RenderSystem.setShaderColor(0.55f, 0.6f, 0.72f, 0.85f);
        for (int x = ox - tile; x < this.f_96543_ + tile; x += tile)
            for (int y = oy - tile; y < this.f_96544_ + tile; y += tile)
                g.m_280411_(CLOUDS, x, y, tile, tile, 0, 0, 128, 128, 128, 128);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /** Three offset cloud layers to cover an undiscovered zone. */
    private void drawCloudPuff(GuiGraphics g, double sx, double sy, float r, long now, int seed) {
        RenderSystem.enableBlend();
        // Drift swings by 8% of the radius with a period of about 11.3 s, and the seed sets its
        // phase.
        float drift = (float) Math.sin(now / 1800.0 + seed) * r * 0.08f;
        for (int i = 0; i < 3; i++) {
            // Layers shrink to 100%, 78% and 56% and fade from 0.9 to 0.6 alpha; the factor i - 1
            // leaves the middle layer still and moves the outer two in opposite directions.
            float k = 1 - i * 0.22f;
            int size = (int) (r * 2 * k);
            // The seed picks a 64 × 64 window within the 128 px texture, so puffs differ between
            // zones.
            int u = Math.floorMod(seed + i * 37, 64);
            RenderSystem.setShaderColor(0.92f, 0.94f, 1f, 0.9f - i * 0.15f);
            g.m_280411_(CLOUDS, (int) (sx - size / 2f + drift * (i - 1)), (int) (sy - size / 2f), size, size,
                    u, Math.floorMod(seed >> 3, 64), 64, 64, 128, 128);
        }
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Unknown names are masked here, so labels, tooltips and the selection bar never show them;
     * spawn zones use a translated name.
     */
    private static String zoneName(MapInfoS2C.Zone z) {
        if (!z.known()) return "???";
        if (z.kind() == 2) return Component.m_237115_("evsatec.worldmap.spawn").getString();
        return z.name();
    }

    /**
     * Minutes and zero-padded seconds: 125 gives "2:05".
     */
    private static String clock(int secs) {
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }

    /**
     * Row i is r - |i| pixels to each side of centre, so r = 2 gives rows 1, 3, 5, 3 and 1 wide.
     */
    private static void drawDiamond(GuiGraphics g, int x, int y, int r, int color) {
        for (int i = -r; i <= r; i++) {
            int w = r - Math.abs(i);
            g.m_280509_(x - w, y + i, x + w + 1, y + i + 1, color);
        }
    }

    private static void ring(GuiGraphics g, int x, int y, int r, int color) {
        // At least 16 dots, or three per pixel of radius, so dots on larger rings sit about two
        // pixels apart.
        int steps = Math.max(16, r * 3);
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            int px = x + (int) Math.round(Math.cos(a) * r), py = y + (int) Math.round(Math.sin(a) * r);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }
}
