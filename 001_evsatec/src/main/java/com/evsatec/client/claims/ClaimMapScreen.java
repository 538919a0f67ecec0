/*
 * Shows a zoomable, draggable map of chunks around the player, colored by claim relation from the
 * latest ClaimMapS2C, and turns clicks or modifier-drags into claim and unclaim requests sent
 * through ClaimNetwork. m_7856_ lays out the panel, sets the view once and adds the buttons.
 * m_86600_ clamps the view, asks for fresh map data when the cached one falls short, and expires
 * feedback timers. The render path draws terrain via ClaimTerrain, then overlays, info strip and
 * tooltip. Sent chunks stay in pending until onNotice reports the server's verdict or their
 * four-second deadline passes, and each verdict starts a short green or red flash.
 */
package com.evsatec.client.claims;

import com.evsatec.claims.ClaimActionC2S;
import com.evsatec.claims.ClaimMapS2C;
import com.evsatec.claims.ClaimNetwork;
import com.evsatec.claims.ClaimNoticeS2C;
import com.evsatec.claims.ClaimState;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class ClaimMapScreen extends Screen {

    /** Chunks across the map square at each zoom level. */
    private static final int[] SPAN = {9, 13, 17, 21, 25};

    private static final int TITLE_H = 18;
    private static final int PAD     = 8;
    private static final int SIDE_W  = 150;
    private static final int BUTTON_H = 16;

    // fill and edge colors per chunk relation
    private static final int MINE_FILL   = 0x5CFFB84D;
    private static final int MINE_EDGE   = 0xFFFFC66B;
    private static final int TRUST_FILL  = 0x582E9BFF;
    private static final int TRUST_EDGE  = 0xFF7FD0FF;
    private static final int OTHER_FILL  = 0x58FF4040;
    private static final int OTHER_EDGE  = 0xFFFF6A6A;
    private static final int PROT_FILL   = 0x66262632;
    private static final int PROT_HATCH  = 0x80B4B4C8;
    private static final int PROT_EDGE   = 0xD0A0A0B4;

    /**
     * Static, so the chosen zoom index outlives one screen instance and is reused the next time
     * the map opens; the key and scroll handlers keep it inside SPAN's index range.
     */
    private static int zoom = 2;

    // layout
    private int px, py, pw, ph;
    /**
     * mapX/mapY are the top-left pixel of the square map area and mapSize its side, which with
     * SPAN fixes the pixel size of one chunk.
     */
    private int mapX, mapY, mapSize;
    /**
     * True when the info column sits beside the map; false puts stats, legend and buttons in a
     * footer strip under it.
     */
    private boolean side;
    private int infoX, infoY, infoW, infoH;

    // view, in world-chunk coordinates
    private double viewX, viewZ;
    /**
     * Lets the first layout center on the player while later layouts, such as after a resize, keep
     * the panned view.
     */
    private boolean viewSet;

    // requesting
    private long openedAt;
    /**
     * Time of the last map request, used by requestIfNeeded for its 250 ms debounce and 1500 ms
     * wait.
     */
    private long reqAt;
    private boolean waiting;

    // input
    private int pressButton = -1;
    private double pressX, pressY;
    /**
     * Becomes true once a press has travelled more than 3 pixels, turning it from a click into a
     * pan.
     */
    private boolean moved;
    private boolean painting;
    /**
     * 0 for claim (left button), 1 for unclaim (right button); also picks the selection outline
     * and confirm wording.
     */
    private byte paintAction;
    /**
     * Makes the claim-limit toast appear once per drag instead of for every chunk the cursor
     * crosses.
     */
    private boolean limitWarned;
    /**
     * Packed chunk keys chosen by a modifier-drag, with no duplicates and in the order they were
     * added, capped at 64 by addToSelection.
     */
    private final LongLinkedOpenHashSet selection = new LongLinkedOpenHashSet();
    /**
     * While true the confirm bar is shown, map presses are ignored and the tooltip and hover
     * outline are hidden.
     */
    private boolean confirming;

    // action feedback
    private final Long2LongOpenHashMap pending = new Long2LongOpenHashMap();
    /**
     * Chunk key to the time a result flash began; the tick drops entries older than 900 ms.
     */
    private final Long2LongOpenHashMap flashOk = new Long2LongOpenHashMap();
    private final Long2LongOpenHashMap flashBad = new Long2LongOpenHashMap();
    private final ClaimToasts toasts = new ClaimToasts();
    @Nullable
    private GalaxyButton bordersButton;
    @Nullable
    private GalaxyButton confirmButton;
    @Nullable
    private GalaxyButton cancelButton;

    public ClaimMapScreen() {
        super(Component.m_237115_("evsatec.claims.map.title"));
        // Captured here rather than at layout so a resize doesn't restart the no-server countdown.
        this.openedAt = System.currentTimeMillis();
    }

    @Override
    protected void m_7856_() {
        // Leaves a 6 px margin on each side. Example: an 800x480 screen gives aw 788, ah 468 and
        // mapSide min(360, 434) = 360; 788 >= 360 + 150 + 24 and 360 >= 150, so the side layout is
        // used with a 534x394 panel at (133, 43).
        int aw = this.f_96543_ - 12;
        int ah = this.f_96544_ - 12;
        int mapSide = Math.min(360, ah - TITLE_H - PAD * 2);

        if (aw >= mapSide + SIDE_W + PAD * 3 && mapSide >= 150) {
            this.side = true;
            this.mapSize = mapSide;
            this.pw = mapSize + SIDE_W + PAD * 3;
            this.ph = mapSize + TITLE_H + PAD * 2;
        } else {
            // Footer layout for narrow screens. Example: width 400, height 480 gives aw 388,
            // footer 44, mapSize max(64, min(360, 390)) = 360, pw min(388, 376) = 376 and ph 438.
            this.side = false;
            int footer = PAD * 2 + 28;
            this.mapSize = Math.max(64, Math.min(Math.min(360, aw - PAD * 2), ah - TITLE_H - PAD * 2 - footer));
            this.pw = Math.min(aw, Math.max(mapSize + PAD * 2, 280));
            this.ph = mapSize + TITLE_H + PAD * 2 + footer;
        }

        this.px = (f_96543_ - pw) / 2;
        this.py = Math.max(2, (f_96544_ - ph) / 2);

        this.mapY = py + TITLE_H + PAD;
        if (side) {
            this.mapX = px + PAD;
            this.infoX = mapX + mapSize + PAD;
            this.infoY = mapY;
            this.infoW = SIDE_W;
            this.infoH = mapSize;
        } else {
            this.mapX = px + (pw - mapSize) / 2;
            this.infoX = px + PAD;
            this.infoY = mapY + mapSize + PAD * 3 / 4;
            this.infoW = pw - PAD * 2;
            // The footer fills from just below the map to the panel's bottom padding.
            this.infoH = py + ph - PAD - infoY;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Only done while viewSet is false and a player exists, so the map starts on the player's
        // chunk without undoing panning on later layouts.
        if (!viewSet && mc.f_91074_ != null) {
            ChunkPos pc = mc.f_91074_.m_146902_();
            viewX = pc.f_45578_ + 0.5;
            viewZ = pc.f_45579_ + 0.5;
            viewSet = true;
        }

        // Order matters: onButton dispatches on this index, so 0 trust, 1 borders, 2 refresh, 3
        // center.
        Component[] labels = {
                Component.m_237115_("evsatec.claims.map.button.trust"),
                bordersLabel(),
                Component.m_237115_("evsatec.claims.map.button.refresh"),
                Component.m_237115_("evsatec.claims.map.button.center")
        };
        GalaxyButton[] buttons = new GalaxyButton[4];
        for (int i = 0; i < 4; i++) {
            int x;
            int w;
            int y;
            if (side) {
                x = infoX;
                w = infoW;
                // Stacked 19 px apart from 73 px above the info bottom; the fourth button starts
                // at -16 and, being 16 tall, ends exactly at the bottom edge.
                y = infoY + infoH - 73 + i * 19;
            } else {
                int gap = 4;
                // Four buttons share the row with three 4 px gaps; a 360 px strip gives each
                // button (360 - 12) / 4 = 87 px.
                w = (infoW - gap * 3) / 4;
                x = infoX + i * (w + gap);
                y = infoY + infoH - BUTTON_H;
            }
            // Copied into a local so each lambda captures its own index rather than the loop
            // variable.
            int index = i;
            int color = i == 0 ? 0xFFFFB84D : i == 1 ? bordersColor() : 0xFF8A8AA0;
            buttons[i] = m_142416_(new GalaxyButton(x, y, w, BUTTON_H, labels[i], color,
                    b -> onButton(index, b)));
        }
        // Kept so the borders label and color can be refreshed when the toggle flips.
        this.bordersButton = buttons[1];

        // Same bar geometry as renderConfirm, so the buttons land inside its 40 px card. With barW
        // 220, half is 101: confirm spans bx+6 to bx+107 and cancel bx+113 to bx+214, leaving 6 px
        // margins.
        int barW = Math.min(mapSize - PAD * 2, 220);
        int bx = mapX + (mapSize - barW) / 2;
        int by = mapY + mapSize - 44;
        int half = (barW - 18) / 2;
        this.confirmButton = (GalaxyButton) m_142416_(GalaxyButton.primary(bx + 6, by + 20, half, 15,
                Component.m_237115_("evsatec.claims.map.confirm.yes"), b -> confirm()));
        this.cancelButton = (GalaxyButton) m_142416_(GalaxyButton.secondary(bx + 12 + half, by + 20, half, 15,
                Component.m_237115_("evsatec.claims.map.confirm.no"), b -> cancelSelection()));
        // Syncs the new buttons' visibility with confirming, which survives re-layout.
        updateConfirmButtons();

        // Forced so opening or resizing always sends a request, bypassing the debounce and
        // coverage checks.
        requestIfNeeded(true);
    }

    private void onButton(int index, GalaxyButton button) {
        switch (index) {
            case 0 -> Minecraft.m_91087_().m_91152_(new ClaimTrustScreen(this));
            case 1 -> {
                ClaimClient.toggleBorders();
                button.m_93666_(bordersLabel());
                button.setColor(bordersColor());
            }
            case 2 -> {
                // Refresh drops the cached terrain as well as re-requesting the claim data.
                ClaimTerrain.reset();
                requestIfNeeded(true);
            }
            // Index 3, the center button.
            default -> center();
        }
    }

    private static Component bordersLabel() {
        return Component.m_237115_(ClaimClient.borders() ? "evsatec.claims.map.button.borders_on"
                : "evsatec.claims.map.button.borders_off");
    }

    private static int bordersColor() {
        return ClaimClient.borders() ? 0xFF7CFC72 : 0xFF8A8AA0;
    }

    /**
     * Recenters on the middle of the player's chunk; a non-forced request follows so the cache
     * check can skip it if the area is already loaded.
     */
    private void center() {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        ChunkPos pc = p.m_146902_();
        viewX = pc.f_45578_ + 0.5;
        viewZ = pc.f_45579_ + 0.5;
        requestIfNeeded(false);
    }

    private void updateConfirmButtons() {
        if (confirmButton != null) {
            // Both confirm-bar buttons are shown exactly while a multi-chunk selection awaits
            // confirmation.
            confirmButton.f_93624_ = confirming;
        }
        if (cancelButton != null) {
            cancelButton.f_93624_ = confirming;
        }
    }

    @Nullable
    private ClaimMapS2C data() {
        Minecraft mc = Minecraft.m_91087_();
        ClaimMapS2C map = ClaimClient.map();
        // Returns null when there is no cached map, no level, or the cached map belongs to another
        // dimension, so a stale map is never drawn or clicked through.
        if (map == null || mc.f_91073_ == null || !map.dimension.equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
            return null;
        }
        return map;
    }

    /**
     * Any arrival of map data ends the waiting state, letting requestIfNeeded send again without
     * the 1500 ms wait.
     */
    void onData(ClaimMapS2C msg) {
        this.waiting = false;
    }

    void onNotice(ClaimNoticeS2C msg, MutableComponent text) {
        long now = System.currentTimeMillis();
        this.toasts.add(text, msg.ok);
        for (long c : msg.chunks) {
            // The server's answer ends the pending pulse for each reported chunk and starts a
            // green or red flash from now.
            pending.remove(c);
            (msg.ok ? flashOk : flashBad).put(c, now);
        }
    }

    // view

    private float cell() {
        return mapSize / (float) SPAN[Mth.m_14045_(zoom, 0, SPAN.length - 1)];
    }

    /**
     * The visible chunk range is the view center plus or minus half the map width in chunks; these
     * bounds drive the draw loops and the coverage test.
     */
    private int minChunkX() {
        return Mth.m_14107_(viewX - mapSize / 2.0 / cell());
    }

    private int maxChunkX() {
        return Mth.m_14107_(viewX + mapSize / 2.0 / cell());
    }

    private int minChunkZ() {
        return Mth.m_14107_(viewZ - mapSize / 2.0 / cell());
    }

    private int maxChunkZ() {
        return Mth.m_14107_(viewZ + mapSize / 2.0 / cell());
    }

    /**
     * World-chunk x to screen pixel, with viewX at the map's middle; sx(cx) and sx(cx + 1) bracket
     * one chunk cell.
     */
    private int sx(double chunkX) {
        return (int) Math.round(mapX + mapSize / 2.0 + (chunkX - viewX) * cell());
    }

    private int sy(double chunkZ) {
        return (int) Math.round(mapY + mapSize / 2.0 + (chunkZ - viewZ) * cell());
    }

    /**
     * Inverse of sx, turning a mouse pixel back into a chunk column.
     */
    private int chunkAtX(double mx) {
        return Mth.m_14107_(viewX + (mx - (mapX + mapSize / 2.0)) / cell());
    }

    private int chunkAtZ(double my) {
        return Mth.m_14107_(viewZ + (my - (mapY + mapSize / 2.0)) / cell());
    }

    private boolean insideMap(double mx, double my) {
        return GalaxyUi.inside(mx, my, mapX, mapY, mapSize, mapSize);
    }

    /**
     * Keeps the view center within maxDistance chunks (32 before any data) of the player's chunk
     * center on each axis, so panning can't outrun what the server will describe.
     */
    private void clampView() {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        ChunkPos pc = p.m_146902_();
        ClaimMapS2C m = data();
        // Falls back to 32 until a map for this dimension arrives.
        int max = m != null ? m.maxDistance : 32;
        viewX = Mth.m_14008_(viewX, pc.f_45578_ + 0.5 - max, pc.f_45578_ + 0.5 + max);
        viewZ = Mth.m_14008_(viewZ, pc.f_45579_ + 0.5 - max, pc.f_45579_ + 0.5 + max);
    }

    private void requestIfNeeded(boolean force) {
        long now = System.currentTimeMillis();
        ClaimMapS2C m = data();
        // Forced requests skip every check below and always send.
        if (!force) {
            // debounce while panning or zooming
            if (now - reqAt < 250) {
                return;
            }
            // give a request its time before asking again
            if (waiting && now - reqAt < 1500) {
                return;
            }
            // nothing to gain while the cached response already covers the view
            boolean covered = m != null
                    && minChunkX() >= m.centerX - m.radius && maxChunkX() <= m.centerX + m.radius
                    && minChunkZ() >= m.centerZ - m.radius && maxChunkZ() <= m.centerZ + m.radius;
            // Best means the cache already has the largest radius the server allows, centered on
            // the view's chunk, so a new request couldn't return more.
            boolean best = m != null && m.radius >= m.maxRadius
                    && m.centerX == Mth.m_14107_(viewX) && m.centerZ == Mth.m_14107_(viewZ);
            // Either reason suppresses a request only while the cached map is under 8 seconds old,
            // so claim data still refreshes periodically.
            if ((covered || best) && ClaimClient.mapAge() < 8000) {
                return;
            }
        }
        int maxR = m != null ? m.maxRadius : 12;
        // Radius is half the visible span plus a 3-chunk margin, capped by the server's limit.
        // Zoom 2 gives 17 / 2 + 3 = 11; zoom 4 gives 15, cut to 12 before any data arrives.
        int radius = Math.min(maxR, SPAN[zoom] / 2 + 3);
        // Stamped before sending so the debounce and wait checks count from this request.
        this.reqAt = now;
        this.waiting = true;
        ClaimClient.requestMap(Mth.m_14107_(viewX), Mth.m_14107_(viewZ), radius);
    }

    // update & render

    @Override
    public void m_86600_() {
        // Runs every tick, so a changed maxDistance or a moving player pulls the view back in
        // range even without input.
        clampView();
        requestIfNeeded(false);
        long now = System.currentTimeMillis();
        // Pending values are deadlines, so entries drop once the 4-second window set by send has
        // passed with no notice.
        pending.long2LongEntrySet().removeIf(e -> e.getLongValue() < now);
        // Flash values are start times; entries older than the 900 ms fade are removed.
        flashOk.long2LongEntrySet().removeIf(e -> now - e.getLongValue() > 900);
        flashBad.long2LongEntrySet().removeIf(e -> now - e.getLongValue() > 900);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GalaxyUi.dim(g, f_96543_, f_96544_);
        GalaxyUi.titledPanel(g, px, py, pw, ph, f_96539_);

        ClaimMapS2C m = data();
        long now = System.currentTimeMillis();
        renderMap(g, m, mouseX, mouseY, now);
        renderInfo(g, m);

        if (confirming) {
            renderConfirm(g);
        }

        // Widgets draw after the map and info so the buttons sit on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // toasts after the widgets, so they sit on top inside the map
        toasts.render(g, mapX + PAD - 2, mapY + PAD - 2, Math.min(mapSize - 12, 240));

        // No tooltip while confirming or while any map press is held, so dragging and painting
        // aren't covered by it.
        if (!confirming && pressButton < 0 && insideMap(mouseX, mouseY)) {
            List<Component> tip = tooltip(m, chunkAtX(mouseX), chunkAtZ(mouseY));
            if (!tip.isEmpty()) {
                g.m_280666_(f_96547_, tip, mouseX, mouseY);
            }
        }
    }

    private void renderMap(GuiGraphics g, @Nullable ClaimMapS2C m, int mouseX, int mouseY, long now) {
        // Frame drawn 2 px outside the map square, before clipping starts.
        GalaxyUi.card(g, mapX - 2, mapY - 2, mapSize + 4, mapSize + 4, 0xFF08080E, GalaxyColors.fade(0xFFFFB84D, 0.55f));

        int x0 = minChunkX();
        int x1 = maxChunkX();
        int z0 = minChunkZ();
        int z1 = maxChunkZ();

        g.m_280588_(mapX, mapY, mapX + mapSize, mapY + mapSize);
        // The map-rectangle call above is paired with the call in finally, so the pairing holds
        // even if terrain or overlay drawing throws.
        try {
            for (int cz = z0; cz <= z1; cz++) {
                for (int cx = x0; cx <= x1; cx++) {
                    // Every visible chunk is registered first so ClaimTerrain.process can work on
                    // this frame's area before the ready checks below.
                    ClaimTerrain.want(cx, cz, now);
                }
            }
            ClaimTerrain.process(10, now);

            g.m_280262_();
            ClaimTerrain.Batch batch = new ClaimTerrain.Batch(g.m_280168_().m_85850_().m_252922_());
            for (int cz = z0; cz <= z1; cz++) {
                for (int cx = x0; cx <= x1; cx++) {
                    if (ClaimTerrain.ready(cx, cz)) {
                        // Only chunks whose terrain is ready go into the batch; overlays later
                        // paint a checkerboard where it isn't.
                        batch.add(cx, cz, sx(cx), sy(cz), sx(cx + 1), sy(cz + 1));
                    }
                }
            }
            batch.draw();

            g.m_286007_(() -> overlays(g, m, x0, x1, z0, z1, mouseX, mouseY, now));
            drawPlayer(g);
        } finally {
            g.m_280618_();
        }

        g.m_280056_(f_96547_, "N", mapX + mapSize / 2 - 2, mapY + 2, 0xC0FFFFFF, true);

        // Status messages go in priority order: no data, then flag 1 missing (disabled), then flag
        // 2 missing (dimension).
        if (m == null) {
            // Loading turns to no-server once a request is outstanding and more than 4 seconds
            // have passed since the screen opened.
            boolean silent = waiting && System.currentTimeMillis() - openedAt > 4000;
            status(g, Component.m_237115_(silent ? "evsatec.claims.map.no_server" : "evsatec.claims.map.loading"),
                    silent ? 0xFFFF5A5A : 0xFF8A8AA0);
        } else if (!m.has(1)) {
            status(g, Component.m_237115_("evsatec.claims.map.disabled"), 0xFFFFD54A);
        } else if (!m.has(2)) {
            status(g, Component.m_237115_("evsatec.claims.map.dimension"), 0xFFFFD54A);
        }
    }

    private void status(GuiGraphics g, Component text, int color) {
        // Width fits the text plus padding but never more than the map minus padding; longer text
        // wraps inside.
        int w = Math.min(mapSize - PAD * 2, f_96547_.m_92852_(text) + PAD * 2);
        int h = GalaxyUi.wrappedHeight(text, w - 12) + 8;
        int x = mapX + (mapSize - w) / 2;
        int y = mapY + mapSize - h - PAD;
        GalaxyUi.card(g, x, y, w, h, 0xE8101018, GalaxyColors.fade(color, 0.7f));
        GalaxyUi.wrapped(g, text, x + 6, y + 4, w - 12, color);
    }

    /**
     * Key used to decide where borders go: neighbors with equal keys form one region. Claimed
     * chunks get 1 in bit 40 plus their ref, so chunk runs with the same ref merge. Protected
     * chunks add their state byte at bit 32, so a state-5 area with ref 3 gives (2 << 40) | (5 <<
     * 32) | 3 and never merges with a different kind. Anything else, or no data, is 0.
     */
    private static long group(@Nullable ClaimMapS2C m, int cx, int cz) {
        if (m == null) {
            return 0;
        }
        byte st = m.state(cx, cz);
        if (ClaimState.claimed(st)) {
            return ((long) 1 << 40) | (m.ref(cx, cz) & 0xFFFFFFFFL);
        }
        if (ClaimState.protectedArea(st)) {
            return ((long) 2 << 40) | ((long) st << 32) | (m.ref(cx, cz) & 0xFFFFFFFFL);
        }
        return 0;
    }

    private void overlays(GuiGraphics g, @Nullable ClaimMapS2C m, int x0, int x1, int z0, int z1,
                          int mouseX, int mouseY, long now) {
        float cell = cell();
        // Borders thicken to 2 px once a chunk is at least 18 px wide.
        int edge = cell >= 18 ? 2 : 1;
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player the range math falls back to chunk (0, 0).
        ChunkPos pc = player != null ? player.m_146902_() : new ChunkPos(0, 0);
        // Flag 4 marks bypass: range dimming and the range outline are skipped.
        boolean bypass = m != null && m.has(4);
        int range = m != null ? m.claimRange : 0;

        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                int ax = sx(cx);
                int bx = sx(cx + 1);
                int ay = sy(cz);
                int by = sy(cz + 1);

                if (!ClaimTerrain.ready(cx, cz)) {
                    // Checkerboard placeholder, since + binds tighter than &: (cx + cz) & 1
                    // alternates between neighbors.
                    int base = (cx + cz & 1) == 0 ? 0xFF14141C : 0xFF18181F;
                    g.m_280509_(ax, ay, bx, by, base);
                }

                byte st = m == null ? (byte) -1 : m.state(cx, cz);
                // Negative states, or no data at all, get a dark veil and skip the relation fill.
                if (st < 0) {
                    g.m_280509_(ax, ay, bx, by, 0x60000000);
                    continue;
                }
                switch (st) {
                    case 1 -> g.m_280509_(ax, ay, bx, by, MINE_FILL);
                    case 2 -> g.m_280509_(ax, ay, bx, by, TRUST_FILL);
                    case 3 -> g.m_280509_(ax, ay, bx, by, OTHER_FILL);
                    // States 4 to 7 are the protected kinds: a dark fill plus diagonal hatching.
                    case 4, 5, 6, 7 -> {
                        g.m_280509_(ax, ay, bx, by, PROT_FILL);
                        hatch(g, ax, ay, bx - ax, by - ay);
                    }
                    default -> {
                        // Free chunks beyond claim range are dimmed, using the larger of the x and
                        // z distances; with range 5, a chunk 6 columns away is dimmed even if it
                        // is on the player's row.
                        if (!bypass && Math.max(Math.abs(cx - pc.f_45578_), Math.abs(cz - pc.f_45579_)) > range) {
                            g.m_280509_(ax, ay, bx, by, 0x46000000);
                        }
                    }
                }
            }
        }

        // chunk grid, only when zoomed enough for it to be readable
        if (cell >= 7) {
            // x1 + 1 and z1 + 1 draw the closing line on the far side of the last visible chunk.
            for (int cx = x0; cx <= x1 + 1; cx++) {
                g.m_280509_(sx(cx), mapY, sx(cx) + 1, mapY + mapSize, 0x16FFFFFF);
            }
            for (int cz = z0; cz <= z1 + 1; cz++) {
                g.m_280509_(mapX, sy(cz), mapX + mapSize, sy(cz) + 1, 0x16FFFFFF);
            }
        }

        // relation borders on the edges that separate groups
        for (int cz = z0; cz <= z1; cz++) {
            for (int cx = x0; cx <= x1; cx++) {
                long gr = group(m, cx, cz);
                // The m null test is redundant with gr == 0, since group returns 0 without data,
                // but it lets m be used below.
                if (gr == 0 || m == null) {
                    continue;
                }
                byte st = m.state(cx, cz);
                int color = switch (st) {
                    case 1 -> MINE_EDGE;
                    case 2 -> TRUST_EDGE;
                    case 3 -> OTHER_EDGE;
                    default -> PROT_EDGE;
                };
                int ax = sx(cx);
                int bx = sx(cx + 1);
                int ay = sy(cz);
                int by = sy(cz + 1);
                // An edge is drawn only where the neighbor's group differs, so a connected claim
                // gets one outline instead of per-chunk boxes.
                if (group(m, cx, cz - 1) != gr) {
                    g.m_280509_(ax, ay, bx, ay + edge, color);
                }
                if (group(m, cx, cz + 1) != gr) {
                    g.m_280509_(ax, by - edge, bx, by, color);
                }
                if (group(m, cx - 1, cz) != gr) {
                    g.m_280509_(ax, ay, ax + edge, by, color);
                }
                if (group(m, cx + 1, cz) != gr) {
                    g.m_280509_(bx - edge, ay, bx, by, color);
                }

                // protected-area icons; large areas only get one every fourth chunk
                if (ClaimState.protectedArea(st) && cell >= 9
                        && (st != 4 && st != 7 || ((cx & 3) == 0 && (cz & 3) == 0))) {
                    // Icon scale grows by one step for each 11 px of cell width, starting at 1.
                    int p = Math.max(1, Mth.m_14143_(cell / 11f));
                    ClaimIcons.draw(g, st, (ax + bx) / 2, (ay + by) / 2, p, 0xF0E6E6F0);
                }
            }
        }

        // your claim range, from your own chunk
        if (m != null && !bypass && m.has(2)) {
            int rx0 = sx(pc.f_45578_ - range);
            int rx1 = sx(pc.f_45578_ + range + 1);
            int rz0 = sy(pc.f_45579_ - range);
            int rz1 = sy(pc.f_45579_ + range + 1);
            int c = 0x70FFE7A8;
            g.m_280509_(rx0, rz0, rx1, rz0 + 1, c);
            g.m_280509_(rx0, rz1 - 1, rx1, rz1, c);
            g.m_280509_(rx0, rz0, rx0 + 1, rz1, c);
            g.m_280509_(rx1 - 1, rz0, rx1, rz1, c);
        }

        // drag-selection
        int selColor = paintAction == 1 ? 0xFFFF7A7A : 0xFFFFE27A;
        for (long key : selection) {
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            int ax = sx(cx);
            int bx = sx(cx + 1);
            int ay = sy(cz);
            int by = sy(cz + 1);
            g.m_280509_(ax, ay, bx, by, 0x38FFFFFF);
            outline(g, ax, ay, bx, by, selColor);
        }

        // requests waiting on the server
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 120.0);
        for (long key : pending.keySet()) {
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            outline(g, sx(cx), sy(cz), sx(cx + 1), sy(cz + 1), GalaxyColors.fade(0xFFFFFFFF, 0.35f + 0.65f * pulse));
        }

        // fading results
        flash(g, flashOk, 0x7CFC72, now);
        flash(g, flashBad, 0xFF5A5A, now);

        // hovered chunk
        if (!confirming && insideMap(mouseX, mouseY) && !moved) {
            int cx = chunkAtX(mouseX);
            int cz = chunkAtZ(mouseY);
            outline(g, sx(cx), sy(cz), sx(cx + 1), sy(cz + 1), 0xE0FFFFFF);
        }
    }

    private void flash(GuiGraphics g, Long2LongOpenHashMap map, int rgb, long now) {
        for (Long2LongMap.Entry e : map.long2LongEntrySet()) {
            // t falls from 1 to 0 over 900 ms and sets alpha as 150 × t, so a flash 450 ms old
            // draws at alpha 75.
            float t = 1 - Mth.m_14036_((now - e.getLongValue()) / 900f, 0, 1);
            if (t <= 0) {
                continue;
            }
            int cx = ChunkPos.m_45592_(e.getLongKey());
            int cz = ChunkPos.m_45602_(e.getLongKey());
            g.m_280509_(sx(cx), sy(cz), sx(cx + 1), sy(cz + 1), GalaxyColors.argb((int) (150 * t), rgb));
        }
    }

    /**
     * One-pixel border drawn inside the given rectangle.
     */
    private static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        g.m_280509_(x0, y0, x1, y0 + 1, color);
        g.m_280509_(x0, y1 - 1, x1, y1, color);
        g.m_280509_(x0, y0, x0 + 1, y1, color);
        g.m_280509_(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Diagonal stripes made of s-sized squares stepping down and right from start offsets spaced
     * by period. A 20x20 cell gives s = 2 and period 6; cells under 4 px get nothing.
     */
    private static void hatch(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 4 || h < 4) {
            return;
        }
        int s = Math.min(w, h) >= 8 ? Math.max(2, Math.min(w, h) / 8) : 1;
        int period = Math.max(4, Math.min(w, h) / 3);
        for (int d = -h; d < w; d += period) {
            for (int t = 0; t < h; t += s) {
                int xx = d + t;
                // Squares are skipped where the stripe leaves the cell horizontally, and the
                // Math.min calls trim the last square to the cell.
                if (xx < 0 || xx >= w) {
                    continue;
                }
                g.m_280509_(x + xx, y + t, Math.min(x + w, x + xx + s), Math.min(y + h, y + t + s), PROT_HATCH);
            }
        }
    }

    private void drawPlayer(GuiGraphics g) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        // Uses the player's exact position in chunk units (block coordinate / 16), so the arrow
        // moves smoothly inside its chunk.
        float x = (float) (mapX + mapSize / 2.0 + (p.m_20185_() / 16.0 - viewX) * cell());
        float y = (float) (mapY + mapSize / 2.0 + (p.m_20189_() / 16.0 - viewZ) * cell());
        float size = Mth.m_14036_(cell() * 0.55f, 7f, 12f);

        // Push and pop bracket the translate and rotate so later drawing keeps the unrotated pose,
        // even if drawing throws.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y, 0);
            // Rotated by 180 degrees plus the player's yaw so the arrow points in the facing
            // direction.
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180f + p.m_146908_()));
            // A dark arrow 3 px larger drawn first forms the outline around the yellow one.
            arrow(g, size + 3, 0xE0000000);
            arrow(g, size, 0xFFFFD86B);
            g.m_280509_(-1, -1, 1, 1, 0xFFFFFFFF);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Draws a filled triangle one row at a time, centered on the origin and widening from the top
     * to 0.42 × size on each side, with a notch cut in the last fifth of its rows. Example size
     * 10: rows -5 to 4, notch on rows 8 and 9; the last row has half 4 and inner 2, so it fills -4
     * to -2 and 3 to 5.
     */
    private static void arrow(GuiGraphics g, float size, int color) {
        int h = Math.max(3, Math.round(size));
        int top = -h / 2;
        for (int i = 0; i < h; i++) {
            float t = i / (float) (h - 1);
            int half = Math.round(t * size * 0.42f);
            if (i >= h - Math.max(1, h / 5) && half > 1) {
                // notch in the last rows, depth scales with the size
                int inner = Math.max(0, half - Math.max(1, Math.round(size * 0.18f)));
                g.m_280509_(-half, top + i, -inner, top + i + 1, color);
                g.m_280509_(inner + 1, top + i, half + 1, top + i + 1, color);
            } else {
                g.m_280509_(-half, top + i, half + 1, top + i + 1, color);
            }
        }
    }

    private void renderInfo(GuiGraphics g, @Nullable ClaimMapS2C m) {
        int used = m != null ? m.used : 0;
        int max = m != null ? m.max : 0;
        boolean bypass = m != null && m.has(4);
        Component value = GalaxyUi.medium(Component.m_237113_(used + " / " + max));

        if (side) {
            int y = infoY;
            g.m_280614_(f_96547_, GalaxyUi.medium(Component.m_237115_("evsatec.claims.map.chunks")), infoX, y,
                    0xFF8A8AA0, true);
            g.m_280614_(f_96547_, value, infoX + infoW - f_96547_.m_92852_(value), y,
                    used >= max && max > 0 ? 0xFFFFD54A : 0xFFFFB84D, true);
            y += PAD + 3;
            // Fill fraction is 0 when max is 0, avoiding a division by zero.
            GalaxyUi.bar(g, infoX, y, infoW, 6, max <= 0 ? 0 : used / (float) max, 0xFFFFB84D, 0xFFFF5A3D);
            y += PAD + 3;

            if (bypass) {
                GalaxyUi.pill(g, Component.m_237115_("evsatec.claims.map.bypass"), infoX, y, 0xC0301040, 0xFFC68CFF);
                y += 14;
            }

            int buttonsTop = infoY + infoH - 73;
            // Five legend rows at 11 px each; the legend is left out when it wouldn't clear the
            // buttons' top.
            int legendNeed = 5 * (9 + 2);
            if (y + legendNeed + 4 <= buttonsTop) {
                GalaxyUi.separator(g, infoX, infoX + infoW, y, 0x40FFFFFF);
                y += 5;
                y = legend(g, infoX, y);
            }

            Component help = Component.m_237115_("evsatec.claims.map.help");
            int helpH = GalaxyUi.wrappedHeight(help, infoW);
            // The help text sits just above the buttons and only appears if it fits below whatever
            // was drawn above.
            if (y + 4 + helpH <= buttonsTop - 4) {
                GalaxyUi.wrapped(g, help, infoX, buttonsTop - 4 - helpH, infoW, 0xFF5A5A70);
            }
        } else {
            // bottom strip: stats and legend on one row, help when the footer has room
            int y = infoY;
            Component label = GalaxyUi.medium(Component.m_237115_("evsatec.claims.map.chunks"));
            int x = infoX;
            g.m_280614_(f_96547_, label, x, y, 0xFF8A8AA0, true);
            x += f_96547_.m_92852_(label) + 5;
            g.m_280614_(f_96547_, value, x, y, used >= max && max > 0 ? 0xFFFFD54A : 0xFFFFB84D, true);
            x += f_96547_.m_92852_(value) + PAD - 2;
            // The usage bar takes up to 70 px of what's left on the row and is left out when 20 px
            // or less remain.
            int barW = Math.min(70, infoX + infoW - x);
            if (barW > 20) {
                GalaxyUi.bar(g, x, y + 1, barW, 6, max <= 0 ? 0 : used / (float) max, 0xFFFFB84D, 0xFFFF5A3D);
                x += barW + PAD;
            }
            if (bypass && x + 50 < infoX + infoW) {
                x += GalaxyUi.pill(g, Component.m_237115_("evsatec.claims.map.bypass"), x, y - 1, 0xC0301040, 0xFFC68CFF) + PAD - 2;
            }
            // Legend entries fill the rest of the row, as many as fit.
            legendCompact(g, x, y, infoX + infoW);
            Component help = Component.m_237115_("evsatec.claims.map.help_short");
            // The short help line appears only when the footer has at least 10 px free between the
            // stats row and the buttons.
            if (infoY + infoH - BUTTON_H - 12 >= y + 10) {
                GalaxyUi.clipped(g, help, infoX, infoY + infoH - BUTTON_H - 11, infoW, 0xFF5A5A70);
            }
        }
    }

    /**
     * One legend entry: name, swatch fill and border colors, and an icon state byte, where -1
     * means no icon.
     */
    private record Legend(Component name, int fill, int border, byte icon) {
    }

    private static List<Legend> legendItems() {
        return List.of(
                new Legend(Component.m_237115_("evsatec.claims.map.legend.mine"), 0xFFFFB84D, 0xFFFFC66B, (byte) -1),
                new Legend(Component.m_237115_("evsatec.claims.map.legend.trusted"), 0xFF2E9BFF, 0xFF7FD0FF, (byte) -1),
                new Legend(Component.m_237115_("evsatec.claims.map.legend.other"), 0xFFFF4040, 0xFFFF6A6A, (byte) -1),
                new Legend(Component.m_237115_("evsatec.claims.map.legend.protected"), 0xFF2A2A36, PROT_EDGE, (byte) 5),
                new Legend(Component.m_237115_("evsatec.claims.map.legend.free"), 0xFF2E4A2A, 0xFF5A7A50, (byte) -1)
        );
    }

    private int legend(GuiGraphics g, int x, int y) {
        for (Legend it : legendItems()) {
            swatch(g, x, y, it.fill(), it.border(), it.icon());
            g.m_280614_(f_96547_, it.name(), x + 13, y + 1, 0xFFF2F2F7, true);
            y += 9 + 2;
        }
        return y;
    }

    private void legendCompact(GuiGraphics g, int x, int y, int right) {
        for (Legend it : legendItems()) {
            // Entry width is the 9 px swatch, a 3 px gap, the name and 6 px spacing.
            int w = 9 + 3 + f_96547_.m_92852_(it.name()) + 6;
            // Returns at the first entry that doesn't fit, so every entry after it is left out
            // too.
            if (x + w > right) {
                return;
            }
            swatch(g, x, y - 1, it.fill(), it.border(), it.icon());
            g.m_280614_(f_96547_, it.name(), x + 12, y, 0xFFF2F2F7, true);
            x += w;
        }
    }

    /**
     * 9x9 swatch: a 1 px border in the border color around a 7x7 fill, with the icon drawn inside
     * when icon is 0 or more.
     */
    private static void swatch(GuiGraphics g, int x, int y, int fill, int border, byte icon) {
        g.m_280509_(x, y, x + 9, y + 9, border);
        g.m_280509_(x + 1, y + 1, x + 8, y + 8, fill);
        if (icon >= 0) {
            ClaimIcons.small(g, icon, x + 1, y + 1, 0xFFDCDCE6);
        }
    }

    private void renderConfirm(GuiGraphics g) {
        int barW = Math.min(mapSize - PAD * 2, 220);
        int x = mapX + (mapSize - barW) / 2;
        int y = mapY + mapSize - 44;
        boolean unclaim = paintAction == 1;
        GalaxyUi.card(g, x, y, barW, 40, 0xF0101018, GalaxyColors.fade(unclaim ? 0xFFFF5A5A : 0xFFFFB84D, 0.8f));
        // The selection count is passed into the confirm text.
        Component text = Component.m_237110_(unclaim ? "evsatec.claims.map.confirm.unclaim"
                : "evsatec.claims.map.confirm.claim", selection.size());
        GalaxyUi.clipped(g, GalaxyUi.medium(text), x + 6, y + 6, barW - 12, 0xFFF2F2F7);
    }

    private List<Component> tooltip(@Nullable ClaimMapS2C m, int cx, int cz) {
        List<Component> lines = new ArrayList<>();
        Player player = Minecraft.m_91087_().f_91074_;
        // Marks the player's own chunk in the heading.
        boolean here = player != null && player.m_146902_().f_45578_ == cx && player.m_146902_().f_45579_ == cz;

        MutableComponent head = GalaxyUi.medium(Component.m_237110_("evsatec.claims.map.tip.chunk", cx, cz));
        if (here) {
            head.m_7220_(Component.m_237113_("  ")).m_7220_(Component.m_237115_("evsatec.claims.map.tip.you").m_130940_(ChatFormatting.YELLOW));
        }
        lines.add(head);
        // Block span of the chunk, 16 blocks wide: chunk -2 covers -32 to -17.
        lines.add(Component.m_237110_("evsatec.claims.map.tip.blocks", cx * 16, cx * 16 + 15, cz * 16, cz * 16 + 15)
                .m_130940_(ChatFormatting.DARK_GRAY));

        byte st = m == null ? (byte) -1 : m.state(cx, cz);
        // Unknown state or no data ends the tooltip with a loading line.
        if (st < 0 || m == null) {
            lines.add(Component.m_237115_("evsatec.claims.map.loading").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        switch (st) {
            case 0 -> lines.add(Component.m_237115_("evsatec.claims.map.tip.free").m_130940_(ChatFormatting.GREEN));
            case 8 -> lines.add(Component.m_237115_("evsatec.claims.map.tip.unchecked").m_130940_(ChatFormatting.GREEN));
            case 1 -> lines.add(Component.m_237115_("evsatec.claims.map.tip.mine").m_130940_(ChatFormatting.GOLD));
            case 2 -> lines.add(Component.m_237110_("evsatec.claims.map.tip.trusted", m.ownerName(cx, cz))
                    .m_130940_(ChatFormatting.AQUA));
            case 3 -> lines.add(Component.m_237110_("evsatec.claims.map.tip.other", m.ownerName(cx, cz))
                    .m_130940_(ChatFormatting.RED));
            default -> lines.add(Component.m_237110_("evsatec.claims.map.tip.protected", reason(m, cx, cz, st))
                    .m_130940_(ChatFormatting.GRAY));
        }

        // With flag 1 missing, no claim or unclaim hint is shown.
        if (!m.has(1)) {
            return lines;
        }

        boolean bypass = m.has(4);
        Component hint = null;
        // A free chunk gets the claim hint only when claimError finds nothing. Otherwise only
        // distance is explained, and only without bypass, so other blocking reasons add no hint
        // here.
        if (ClaimState.free(st)) {
            Component problem = claimError(m, cx, cz, st);
            if (problem == null) {
                hint = Component.m_237115_("evsatec.claims.map.tip.claim");
            } else if (!bypass && far(m, cx, cz)) {
                hint = Component.m_237110_("evsatec.claims.map.tip.far", m.claimRange);
            }
        } else if (st == 1) {
            hint = far(m, cx, cz) && !bypass
                    ? Component.m_237110_("evsatec.claims.map.tip.far", m.claimRange)
                    : Component.m_237115_("evsatec.claims.map.tip.unclaim");
        } else if (ClaimState.claimed(st) && bypass) {
            hint = Component.m_237115_("evsatec.claims.map.tip.admin_unclaim");
        }
        if (hint != null) {
            lines.add(hint.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /**
     * Each protected kind is explained from its own label: none for state 4, a formatted id for 5,
     * a translation key for 6, raw text for 7; other states get an empty component.
     */
    private static Component reason(ClaimMapS2C m, int cx, int cz, byte st) {
        String label = m.label(cx, cz);
        return switch (st) {
            case 4 -> Component.m_237115_("evsatec.claims.map.reason.spawn");
            case 5 -> Component.m_237110_("evsatec.claims.map.reason.structure",
                    ClaimState.prettyId(label));
            case 6 -> Component.m_237110_("evsatec.claims.map.reason.master", Component.m_237115_(label));
            case 7 -> Component.m_237110_("evsatec.claims.map.reason.zone", label);
            default -> Component.m_237119_();
        };
    }

    /**
     * Out of range when the larger axis distance from the player's chunk exceeds claimRange; with
     * no player every chunk counts as far.
     */
    private static boolean far(ClaimMapS2C m, int cx, int cz) {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return true;
        }
        ChunkPos pc = p.m_146902_();
        return Math.max(Math.abs(pc.f_45578_ - cx), Math.abs(pc.f_45579_ - cz)) > m.claimRange;
    }

    // null when the click is worth sending to the server

    @Nullable
    private static Component claimError(ClaimMapS2C m, int cx, int cz, byte st) {
        // Checks run in a fixed order and the first failure wins: disabled, wrong dimension,
        // already yours, someone else's, protected, too far, then the limit. Bypass skips the
        // dimension, protection, distance and limit checks but not the first four about state.
        boolean bypass = m.has(4);
        if (!m.has(1)) {
            return Component.m_237115_("evsatec.claims.err.disabled");
        }
        if (!m.has(2) && !bypass) {
            return Component.m_237115_("evsatec.claims.err.dimension");
        }
        if (st == 1) {
            return Component.m_237110_("evsatec.claims.err.yours", cx, cz);
        }
        if (ClaimState.claimed(st)) {
            return Component.m_237110_("evsatec.claims.err.taken", m.ownerName(cx, cz));
        }
        if (ClaimState.protectedArea(st) && !bypass) {
            return Component.m_237110_("evsatec.claims.map.cant", reason(m, cx, cz, st));
        }
        if (!bypass && far(m, cx, cz)) {
            return Component.m_237110_("evsatec.claims.err.far", m.claimRange);
        }
        // Checked against the count the server last reported, so claims still pending aren't
        // counted here; addToSelection adds the selection size itself.
        if (!bypass && m.used >= m.max) {
            return Component.m_237110_("evsatec.claims.err.limit", m.max);
        }
        return null;
    }

    @Nullable
    private static Component unclaimError(ClaimMapS2C m, int cx, int cz, byte st) {
        boolean bypass = m.has(4);
        // Unclaiming needs a claimed chunk that is yours (state 1) unless bypassing, and within
        // range unless bypassing.
        if (!ClaimState.claimed(st)) {
            return Component.m_237115_("evsatec.claims.err.not_claimed");
        }
        if (st != 1 && !bypass) {
            return Component.m_237110_("evsatec.claims.err.not_yours", m.ownerName(cx, cz));
        }
        if (!bypass && far(m, cx, cz)) {
            return Component.m_237110_("evsatec.claims.err.far", m.claimRange);
        }
        return null;
    }

    // input

    private void click(double mx, double my, int button) {
        ClaimMapS2C m = data();
        if (m == null || button != 0 && button != 1) {
            return;
        }
        int cx = chunkAtX(mx);
        int cz = chunkAtZ(my);
        byte st = m.state(cx, cz);
        if (st < 0) {
            return;
        }
        long key = ChunkPos.m_45589_(cx, cz);
        // Left button claims, right button unclaims, matching paintAction.
        byte action = button == 0 ? (byte) 0 : (byte) 1;
        Component err = action == 0 ? claimError(m, cx, cz, st) : unclaimError(m, cx, cz, st);
        if (err != null) {
            toasts.add(err, false);
            flashBad.put(key, System.currentTimeMillis());
            return;
        }
        send(action, new long[] {key});
    }

    /**
     * Marks every chunk pending for 4 seconds before sending, so the pulse shows at once and stops
     * by itself if the server never answers.
     */
    private void send(byte action, long[] chunks) {
        long until = System.currentTimeMillis() + 4000;
        for (long c : chunks) {
            pending.put(c, until);
        }
        ClaimNetwork.sendToServer(new ClaimActionC2S(action, chunks));
    }

    /**
     * Adds the chunk under the cursor if it passes the same checks as a single click, up to 64
     * chunks. For claims, room is counted as used plus already selected: with 8 used of 10, two
     * chunks go in and the third is refused with one toast per drag.
     */
    private void addToSelection(double mx, double my) {
        ClaimMapS2C m = data();
        if (m == null || !insideMap(mx, my) || selection.size() >= 64) {
            return;
        }
        int cx = chunkAtX(mx);
        int cz = chunkAtZ(my);
        long key = ChunkPos.m_45589_(cx, cz);
        if (selection.contains(key)) {
            return;
        }
        byte st = m.state(cx, cz);
        if (st < 0) {
            return;
        }
        if (paintAction == 0) {
            if (claimError(m, cx, cz, st) != null) {
                return;
            }
            // Bypass removes the limit for drag claims, as in claimError.
            if (!m.has(4) && m.used + selection.size() >= m.max) {
                if (!limitWarned) {
                    toasts.add(Component.m_237110_("evsatec.claims.err.limit", m.max), false);
                }
                limitWarned = true;
                return;
            }
        } else if (unclaimError(m, cx, cz, st) != null) {
            return;
        }
        selection.add(key);
    }

    /**
     * One selected chunk is sent at once; two or more open the confirm bar and wait for confirm or
     * cancel.
     */
    private void finishSelection() {
        if (selection.isEmpty()) {
            return;
        }
        if (selection.size() == 1) {
            send(paintAction, selection.toLongArray());
            selection.clear();
            return;
        }
        confirming = true;
        updateConfirmButtons();
    }

    private void confirm() {
        if (!selection.isEmpty()) {
            send(paintAction, selection.toLongArray());
        }
        // Cancelling afterwards clears the selection and hides the bar whether or not anything was
        // sent.
        cancelSelection();
    }

    private void cancelSelection() {
        selection.clear();
        confirming = false;
        updateConfirmButtons();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the press first, so buttons over the map (the confirm bar) take their
        // clicks.
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        // Presses outside the map or while confirming aren't tracked, so the confirm bar has to be
        // answered first.
        if (!insideMap(mx, my) || confirming) {
            return false;
        }
        this.pressButton = button;
        this.pressX = mx;
        this.pressY = my;
        this.moved = false;
        // Painting starts only when m_96638_() is true and the button is left or right; any other
        // press just pans or clicks.
        this.painting = m_96638_() && (button == 0 || button == 1);
        if (painting) {
            this.paintAction = button == 0 ? (byte) 0 : (byte) 1;
            this.limitWarned = false;
            // Each paint drag starts a fresh selection, so an unconfirmed older one is dropped.
            selection.clear();
            addToSelection(mx, my);
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dragX, double dragY) {
        // Drags of other buttons or without a map press go to the default handling.
        if (pressButton < 0 || button != pressButton) {
            return super.m_7979_(mx, my, button, dragX, dragY);
        }
        if (painting) {
            addToSelection(mx, my);
            return true;
        }
        // A 3 px Manhattan move separates a click from a pan, so small jitter still counts as a
        // click.
        if (!moved && Math.abs(mx - pressX) + Math.abs(my - pressY) > 3) {
            this.moved = true;
        }
        if (moved) {
            // Pixels become chunks by dividing by cell; the view moves against the drag so the map
            // follows the cursor.
            viewX -= dragX / cell();
            viewZ -= dragY / cell();
            clampView();
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (pressButton < 0 || button != pressButton) {
            return super.m_6348_(mx, my, button);
        }
        // Cleared first so the tooltip and further drags stop tracking this press whatever branch
        // follows.
        pressButton = -1;
        if (painting) {
            painting = false;
            finishSelection();
            return true;
        }
        // Only an unmoved press counts as a click, and only if released inside the map.
        if (!moved && insideMap(mx, my)) {
            click(mx, my, button);
        }
        if (moved) {
            // Panning skips requests while dragging; one non-forced request follows the release.
            requestIfNeeded(false);
        }
        moved = false;
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!insideMap(mx, my)) {
            return super.m_6050_(mx, my, delta);
        }
        // Scrolling up (positive delta) lowers the index to zoom in; at either end nothing changes
        // but the event is still consumed.
        int next = Mth.m_14045_(zoom + (delta > 0 ? -1 : 1), 0, SPAN.length - 1);
        if (next == zoom) {
            return true;
        }
        // keep the chunk under the cursor in place
        double cx = mapX + mapSize / 2.0;
        double cy = mapY + mapSize / 2.0;
        // The world point under the cursor is taken at the old cell size and the view recomputed
        // with the new one, so the chunk under the mouse stays put while the zoom changes.
        double wx = viewX + (mx - cx) / cell();
        double wz = viewZ + (my - cy) / cell();
        zoom = next;
        viewX = wx - (mx - cx) / cell();
        viewZ = wz - (my - cy) / cell();
        clampView();
        requestIfNeeded(false);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While confirming, Escape cancels the selection instead of closing the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && confirming) {
            cancelSelection();
            return true;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && confirming) {
            confirm();
            return true;
        }
        // the map key closes the screen again
        if (ClaimClient.KEY.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // Arrow keys move the view by one chunk; the plus and minus keys change zoom around the
        // view center, without the cursor anchoring the scroll wheel uses.
        double step = 1;
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> viewX -= step;
            case GLFW.GLFW_KEY_RIGHT -> viewX += step;
            case GLFW.GLFW_KEY_UP -> viewZ -= step;
            case GLFW.GLFW_KEY_DOWN -> viewZ += step;
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> zoom = Math.max(0, zoom - 1);
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> zoom = Math.min(SPAN.length - 1, zoom + 1);
            case GLFW.GLFW_KEY_C -> center();
            default -> {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
        // Every handled key goes through the clamp and a non-forced request, as panning does.
        clampView();
        requestIfNeeded(false);
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
