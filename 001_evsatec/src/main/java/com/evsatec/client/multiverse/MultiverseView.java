/*
 * Lays out and draws a clickable map of twelve numbered universes inside a screen zone. layout
 * picks one of four grid shapes by scoring the sphere radius each one allows. It then fills the
 * centre arrays, the per-cell hit rectangles and the grid order that at and neighbor read, so it
 * must run before them; until then every cell is null and order holds zeros. render draws in
 * layers: a row separator, hourglasses between twins k and 13-k, the spheres, all labels, then
 * player badges, so text sits above every sphere. Hover blending is kept per universe across
 * frames and timed by the lastFrame timestamp.
 */
package com.evsatec.client.multiverse;

import com.evsatec.client.space.ClientGalaxy;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.space.Universe;
import com.evsatec.util.GalaxyColors;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Карта двенадцати вселенных. Раскладка выбирается под размер окна; между близнецами рисуются
 * песочные часы, у каждой сферы - подпись со звёздами, а при включённом присутствии - значок
 * с числом игроков.
 */
public final class MultiverseView {

    /** {колонки, ряды, форма}. */
    private static final int[][] SHAPES = {
            {6, 2, 0},
            {4, 3, 2},
            {3, 4, 2},
            {2, 6, 1}
    };

    /**
     * Bounds of the map zone from the last layout call; x and y fall back to their centre, and the
     * badge and the own-universe pointer are kept inside them.
     */
    private int ax0, ay0, ax1, ay1;
    private int cols = 6, rows = 2;
    /**
     * 0 is the two-row layout with twins stacked, 1 is two columns with twins side by side, 2 is a
     * plain row-major grid; numberAt, twin drawing, label placement and the separator all branch
     * on it.
     */
    private int shape;

    private float cellW, cellH;
    /**
     * Base sphere radius chosen by layout; hover and focus scale it per frame without changing
     * this field.
     */
    private float radius = 10;
    private float labelScale = 1;
    /** Короткие названия, если полные не влезают в ячейку. */
    private boolean shortNames;
    /** Влезает ли под полоской звёзд ещё и строка с девизом бога. */
    private boolean showGod;

    /**
     * Sphere centres indexed by universe number 1..12; slot 0 is unused so numbers index directly.
     */
    private final float[] cx = new float[13];
    private final float[] cy = new float[13];
    /** У верхнего ряда строчной раскладки подпись лежит над сферой, а не под ней. */
    private final boolean[] labelAbove = new boolean[13];
    /**
     * Hit rectangle {left, top, width, height} per universe, with sizes rounded up; null until
     * layout runs, which makes at return 0.
     */
    private final int[][] cell = new int[13][];
    /**
     * Per-universe hover blend, stepped each frame toward 1 while hovered and toward 0 otherwise;
     * it scales radius, rings, label colour and badge position.
     */
    private final float[] hoverAnim = new float[13];
    /**
     * Time of the previous render in the caller's now units (divided by 1000 to get seconds); 0
     * means no frame has been drawn yet.
     */
    private long lastFrame;
    /** Вселенные в порядке сетки - соседи считаются по нему. */
    private final int[] order = new int[12];

    /** Раскладка на окно по границам зоны. */
    public void layout(int x0, int y0, int x1, int y1) {
        ax0 = x0;
        ay0 = y0;
        ax1 = x1;
        ay1 = y1;
        // Sizes below 20 are raised to 20 so cell sizes stay positive for a collapsed zone.
        float w = Math.max(20, x1 - x0), h = Math.max(20, y1 - y0);
        float best = -1;
        // Each shape is scored by the radius it allows: the sphere may take 30% of cell width and
        // must leave room for margins and a label block 17k+7 high. For a 600x200 zone, 6x2 gives
        // 100x100 cells and r = min(30, (100-10-24-3)/2) = 30, scored 48; 4x3 gives about 17.3,
        // 3x4 gives 9 and 2x6 under 1, so 6x2 wins.
        for (int[] s : SHAPES) {
            float cw = w / s[0], ch = h / s[1];
            float k = cw >= 64 ? 1f : 0.75f;
            float labels = (17 * k) + 7;
            float r = s[2] == 0
                    ? Math.min(cw * 0.30f, (ch - margin(ch) - labels - 3) * 0.5f)
                    : Math.min(cw * 0.30f, (ch - labels - 8) * 0.5f);
            // строчная раскладка получает преимущество, если сфера в ней не слишком мала
            float cost = s[2] == 0 && r >= 8 ? r * 1.6f : r;
            // Strict comparison keeps the earlier shape when scores are equal.
            if (cost > best) {
                best = cost;
                cols = s[0];
                rows = s[1];
                shape = s[2];
                radius = r;
            }
        }
        radius = Mth.m_14036_(radius, 5, 34);
        cellW = w / cols;
        cellH = h / rows;
        labelScale = cellW >= 64 ? 1f : 0.75f;
        // если самое длинное имя не влезает в ячейку - берём короткие
        Font font = GalaxyUi.font();
        int maxName = 0;
        for (Universe u : Universe.values()) {
            maxName = Math.max(maxName, font.m_92852_(UniverseText.name(u)));
        }
        // In the example a name wider than 96 px at scale 1 switches every universe to short
        // names, since one flag covers all labels.
        shortNames = maxName * labelScale > cellW - 4;
        // строка бога - только если под подписью остаётся место
        float labelH = (17 * labelScale) + 4;
        float free = shape == 0
                ? cellH - margin(cellH) - radius * 2 - labelH
                : cellH - (radius * 2) - labelH - 8;
        // In the 600x200 example free = 100-10-60-21 = 9, below the 11 needed, so the god line is
        // hidden.
        showGod = !shortNames && free >= (8 * labelScale) + 3;
        if (showGod) labelH += 8 * labelScale;
        float spare = cellH - radius * 2 - labelH;
        // Margin takes 30% of the leftover height, at least 7; in the example spare is 19, so
        // margin is 7.
        float margin = Math.max(7f, spare * 0.3f);
        int i = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int n = numberAt(row, col);
                if (n < 1 || n > 12) continue;
                // order is filled in row-major visiting order, so order[row*cols+col] is the
                // universe at that cell, which neighbor relies on.
                order[i++] = n;
                float left = x0 + col * cellW, top = y0 + row * cellH;
                cx[n] = left + cellW / 2;
                if (shape == 0 && row == 0) {
                    // верхний ряд: подпись над сферой
                    labelAbove[n] = true;
                    // Top-row spheres sit at the bottom of their cell and bottom-row spheres at
                    // the top, pulling both rows toward the separator with labels on the outer
                    // sides; in the example cy is top+63 and top+37.
                    cy[n] = top + cellH - margin - radius;
                } else if (shape == 0) {
                    labelAbove[n] = false;
                    cy[n] = top + margin + radius;
                } else {
                    // в сетке блок из сферы и подписи центрируется в ячейке
                    labelAbove[n] = false;
                    float block = radius * 2 + labelH;
                    // The max keeps at least 4 px between the sphere and the cell top when the
                    // block is taller than the cell.
                    cy[n] = top + Math.max(radius + 4, (cellH - block) / 2 + radius);
                }
                cell[n] = new int[]{(int) left, (int) top, (int) Math.ceil(cellW), (int) Math.ceil(cellH)};
            }
        }
    }

    /** Отступ сферы от края ячейки в строчной раскладке. */
    private static float margin(float cellH) {
        return Math.max(7f, cellH * 0.10f);
    }

    private int numberAt(int row, int col) {
        return switch (shape) {
            // верхний ряд 1..6, нижний - 12..7, близнецы друг под другом
            case 0 -> row == 0 ? col + 1 : 12 - col;
            // Column layout: the left column holds 1..6 downward and the right column 12..7, so
            // twins k and 13-k share a row; the default numbers cells row by row.
            case 1 -> col == 0 ? row + 1 : 12 - row;
            default -> row * cols + col + 1;
        };
    }

    /** Центр сферы {@code n} или центр зоны для неизвестного номера. */
    public float x(int n) {
        return n >= 1 && n <= 12 ? cx[n] : (ax0 + ax1) / 2f;
    }

    public float y(int n) {
        return n >= 1 && n <= 12 ? cy[n] : (ay0 + ay1) / 2f;
    }

    public float radius() {
        return radius;
    }

    /** Номер под курсором или {@code 0}. Считается по полям ячеек, а не по сфере. */
    public int at(double mx, double my) {
        // Each rectangle is shrunk by 1 px per side, so the seams between cells match no universe;
        // on overlap the lowest number wins.
        for (int n = 1; n <= 12; n++) {
            int[] c = cell[n];
            if (c != null && mx >= c[0] + 1 && mx < c[0] + c[2] - 1
                    && my >= c[1] + 1 && my < c[1] + c[3] - 1) return n;
        }
        return 0;
    }

    /** Сосед в сетке для навигации стрелками, с заворотом; для неизвестного номера - первая в сетке. */
    public int neighbor(int from, int dx, int dy) {
        // Example in the 6x2 layout: from 3 (index 2, row 0, col 2) with dy=1 lands on order[8] =
        // 10, its twin; dx=-1 from 1 wraps to column 5, universe 6.
        int idx = -1;
        for (int i = 0; i < order.length; i++) if (order[i] == from) idx = i;
        if (idx < 0) return order[0];
        int row = idx / cols, col = idx % cols;
        row = Math.floorMod(row + dy, rows);
        col = Math.floorMod(col + dx, cols);
        return order[row * cols + col];
    }

    /**
     * @param reveal 0 - закрыта целиком, 1 - открыта; {@code null} - все открыты.
     * @param heads рисовать ли значки игроков во вселенных
     */
    public void render(GuiGraphics g, long now, float alpha, int hovered, int focused, int mine,
            float[] reveal, boolean heads) {
        if (alpha <= 0.01f) return;
        // dt is the frame gap in seconds, with 0.016 used on the first frame while lastFrame is
        // still 0; it sets the hover step below.
        float dt = lastFrame == 0 ? 0.016f : Mth.m_14036_((now - lastFrame) / 1000f, 0, 0.1f);
        lastFrame = now;
        for (int n = 1; n <= 12; n++) {
            float target = n == hovered ? 1f : 0f;
            // The step is dt*7, so the hover change per second does not depend on frame rate.
            hoverAnim[n] = Mth.m_14121_(hoverAnim[n], target, dt * 7f);
        }
        // время анимации в секундах, с заворотом каждые десять минут
        float time = (now % 600_000L) / 1000f;

        // в строчной раскладке - разделительная линия между рядами со свечением
        if (shape == 0) {
            // In the row layout 1 and 12 open each row, so the midpoint of their centres lies
            // between the rows.
            float midY = (cy[1] + cy[12]) / 2;
            float midX = (ax0 + ax1) / 2f;
            MapDraw.glow(g, MapDraw.GLOW, midX, midY, (ax1 - ax0) * 0.60f, 0, 0x7A6AFF, alpha * 0.10f);
            int line = GalaxyColors.argb((int) (70 * alpha), 0xD8CCFF);
            int clear = GalaxyColors.argb(0, 0xD8CCFF);
            // The line is drawn as two halves fading from transparent at the ends to full strength
            // at the centre.
            int y = Math.round(midY), x0 = ax0 + 4, x1 = ax1 - 4, mid = (x0 + x1) / 2;
            GalaxyUi.hGradient(g, x0, y, mid, y + 1, clear, line);
            GalaxyUi.hGradient(g, mid, y, x1, y + 1, line, clear);
        }

        if (shape == 0 || shape == 1) {
            // Pairs 1-12, 2-11 up to 6-7 are adjacent only in shapes 0 and 1, so the grid shape
            // gets no hourglasses.
            for (int k = 1; k <= 6; k++) twin(g, k, 13 - k, alpha, time);
        }
        for (int n = 1; n <= 12; n++) {
            // reveal is indexed by universe number, so a non-null array needs at least 13 entries.
            orb(g, n, now, time, alpha, n == focused, n == mine, reveal != null ? reveal[n] : 1f);
        }
        // Текст поверх всех сфер.
        Font font = GalaxyUi.font();
        for (int n = 1; n <= 12; n++) labels(g, font, n, alpha, n == mine);
        // Badges need presence to be enabled and the map to be mostly faded in.
        if (heads && alpha > 0.6f && Presence.enabled()) {
            for (int n = 1; n <= 12; n++) badge(g, font, n);
        }
        MapDraw.end();
    }

    /** Песочные часы между двумя близнецами. */
    private void twin(GuiGraphics g, int a, int b, float alpha, float time) {
        Universe ua = Universe.of(a), ub = Universe.of(b);
        // A twin end is drawn at 0.26 opacity only if that universe is both unlocked and enabled,
        // otherwise at 0.10; both ends then scale by the shared pulse.
        boolean va = ClientGalaxy.unlocked(a) && ClientGalaxy.universeEnabled(a);
        boolean vb = ClientGalaxy.unlocked(b) && ClientGalaxy.universeEnabled(b);
        float pulse = 0.85f + 0.15f * Mth.m_14031_(time * 1.3f + a);
        int ca = GalaxyColors.argb((int) (255 * alpha * (va ? 0.26f : 0.10f) * pulse), ua.color());
        int cb = GalaxyColors.argb((int) (255 * alpha * (vb ? 0.26f : 0.10f) * pulse), ub.color());
        float r = radius;
        if (shape == 0) {
            float x = cx[a];
            // Ends start 0.92r from each centre so the hourglass meets the sphere edges; a span
            // shorter than 2 px is skipped.
            float y0 = cy[a] + r * 0.92f, y1 = cy[b] - r * 0.92f;
            if (y1 - y0 < 2) return;
            MapDraw.hourglass(g, x, y0, x, y1, r * 0.72f, ca, cb, true);
            // свечение в перетяжке
            MapDraw.glow(g, MapDraw.GLOW, x, (y0 + y1) / 2, Math.max(3f, r * 0.45f), 0,
                    GalaxyColors.lerp(ua.color(), ub.color(), 0.5f),
                    alpha * (0.35f + 0.2f * Mth.m_14031_(time * 2.1f + a)));
        } else {
            float y = cy[a];
            float x0 = cx[a] + r * 0.92f, x1 = cx[b] - r * 0.92f;
            if (x1 - x0 < 2) return;
            MapDraw.hourglass(g, x0, y, x1, y, r * 0.60f, ca, cb, false);
        }
    }

    private void orb(GuiGraphics g, int n, long now, float time, float alpha, boolean focused,
            boolean mine, float revealK) {
        Universe u = Universe.of(n);
        boolean enabled = ClientGalaxy.universeEnabled(n);
        boolean unlocked = ClientGalaxy.unlocked(n);
        // lockedK is 1 for a disabled or still locked universe; for an unlocked one it follows
        // MapDraw.smooth over revealK 0..0.6. vivid then runs from 0.28 at lockedK 1 to 1 at
        // lockedK 0.
        float lockedK = !enabled ? 1f : unlocked ? 1f - MapDraw.smooth(0, 0.6f, revealK) : 1f;

        float h = hoverAnim[n];
        // Example: radius 30, fully hovered and focused, gives 30*(1+0.12+0.04) = 34.8.
        float r = radius * (1 + 0.12f * h + (focused ? 0.04f : 0f));
        float x = cx[n], y = cy[n];
        int color = enabled ? u.color() : 0x5A5A66;
        // закрытые сферы тускнеют
        float vivid = 1f - 0.72f * lockedK;
        float breathe = 0.9f + 0.1f * Mth.m_14031_(time * 1.7f + n * 0.9f);

        // 1) подсветка за телом
        MapDraw.glow(g, MapDraw.GLOW, x, y, r * 3.4f, 0, color,
                alpha * (0.20f + 0.25f * h) * vivid * breathe);

        // 2) корона
        MapDraw.glow(g, MapDraw.CORONA, x, y, r * 2.25f, time * 0.12f + n,
                UniverseText.lighten(color, 0.3f), alpha * (0.42f + 0.30f * h) * vivid);

        // 3) само тело
        int tint = GalaxyColors.lerp(UniverseText.lighten(color, 0.22f), 0x24242E, 0.74f * lockedK);
        // Spin speed grows slightly with n, and n*1.7 offsets the phase so the spheres do not turn
        // in step.
        float spin = time * (0.25f + n * 0.013f) + n * 1.7f;
        MapDraw.sphere(g, x, y, r, MapDraw.ORB, spin,
                -0.55f, -0.65f, true, tint, alpha, 0.90f * vivid);

        // 4) свечение поверх тела
        MapDraw.glow(g, MapDraw.GLOW, x, y, r * 1.3f, 0, UniverseText.lighten(color, 0.4f),
                alpha * 0.28f * vivid * (0.8f + 0.4f * h));

        // 5) чёткий обод
        MapDraw.ring(g, x, y, r + 0.6f, 1.0f,
                GalaxyColors.argb((int) (150 * alpha * (0.4f + 0.6f * vivid)), color), 48, 0, 0);

        // 6) своя вселенная - двойное кольцо и указатель слева
        if (mine) {
            float pulse = 0.5f + 0.5f * Mth.m_14031_(time * 3.2f);
            MapDraw.ring(g, x, y, r + 3.5f, 1.5f,
                    GalaxyColors.argb((int) (235 * alpha), 0xFFB84D), 56, 0, 0);
            MapDraw.ring(g, x, y, r + 6 + pulse * 1.5f, 1.0f,
                    GalaxyColors.argb((int) (150 * alpha * (1 - pulse * 0.5f)), 0xFFD27A), 56, 14, time * 0.6f);
            // указатель - только если не вылезает за левый край
            float px = x - r - 9;
            // The pointer's left end is r+9 left of the centre; it is drawn only while that stays
            // right of ax0+1.
            if (px > ax0 + 1) {
                float bob = 1.2f * Mth.m_14031_(time * 4f);
                // острым к сфере
                MapDraw.triangle(g, px + 5 + bob, y, px + bob, y - 3.5f, px + bob, y + 3.5f,
                        GalaxyColors.argb((int) (255 * alpha), 0xFFD27A));
            }
        } else if (focused || h > 0.05f) {
            // кольцо наведения или фокуса с клавиатуры
            MapDraw.ring(g, x, y, r + 3, 1.0f,
                    GalaxyColors.argb((int) (200 * alpha * Math.max(h, focused ? 0.8f : 0f)), 0xFFFFFF), 48, 0, 0);
        }

        // 7) открытие - кольцо расходится от сферы и гаснет
        if (unlocked && revealK < 1f) {
            // As k goes from 0 to 1 the ring grows from r+2 to r+2+2.2r, thins from 2.5 to 0.5 and
            // fades to zero alpha, along with a widening glow.
            float k = MapDraw.easeOut(revealK);
            MapDraw.ring(g, x, y, r + 2 + k * r * 2.2f, 2 * (1 - k) + 0.5f,
                    GalaxyColors.argb((int) (230 * alpha * (1 - k)), UniverseText.lighten(color, 0.5f)),
                    56, 0, 0);
            MapDraw.glow(g, MapDraw.GLOW, x, y, r * (2 + 3 * k), 0, color, alpha * 0.6f * (1 - k));
        }

        // 8) замок поверх сферы
        if (lockedK > 0.01f) {
            // The lock grows by up to 25% as it opens, from a base size of r/18 that never drops
            // under 0.5; disabled universes get a darker lock.
            float open = unlocked ? MapDraw.smooth(0, 0.5f, revealK) : 0;
            int lc = enabled ? 0xDCDCE8 : 0x9A9AA8;
            MapDraw.lock(g, x, y + r * 0.04f,
                    Math.max(0.5f, r / 18) * (1 + 0.25f * open),
                    GalaxyColors.argb((int) (225 * alpha * lockedK), lc), open);
        }
    }

    private void labels(GuiGraphics g, Font font, int n, float alpha, boolean mine) {
        int a = (int) (255 * alpha);
        // a below 12 means alpha under about 0.047, where the text is skipped.
        if (a < 12) return;
        Universe u = Universe.of(n);
        boolean enabled = ClientGalaxy.universeEnabled(n);
        boolean unlocked = ClientGalaxy.unlocked(n);
        float h = hoverAnim[n];
        float k = labelScale;

        Component name = shortNames ? UniverseText.shortName(u) : UniverseText.name(u);
        // Colour priority: disabled first, then own universe, then locked, then normal; hover then
        // blends it toward white.
        int nameColor = !enabled ? 0x5A5A70 : mine ? 0xFFE6B0 : !unlocked ? 0x9A9AB0 : 0xE8ECF4;
        nameColor = GalaxyColors.lerp(nameColor, 0xFFFFFF, h);

        float r = radius * (1 + 0.12f * h);
        float block = (15.5f + (showGod ? 8 : 0)) * k;
        // The own universe gets an 8-px gap because its extra rings are drawn at r+3.5 and beyond
        // r+6; labels above the sphere also subtract the whole block height.
        float gap = mine ? 8 : 4;
        float top = labelAbove[n] ? cy[n] - r - gap - block : cy[n] + r + gap;

        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(cx[n], top, 0);
            g.m_280168_().m_85841_(k, k, 1);
            Component shown = mine ? (shortNames ? UniverseText.shortName(u) : UniverseText.nameBold(u)) : name;
            int nw = font.m_92852_(shown);
            // Each line is drawn at minus half its width from the sphere's x, which centres it
            // under the sphere.
            g.m_280614_(font, shown, -nw / 2, 0, (a << 24) | nameColor, true);

            // вторая строка мельче
            g.m_280168_().m_252880_(0, 9.5f, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1);
            if (u.isHome()) {
                // у дома вместо звёзд подпись
                int hw = font.m_92852_(HOME_LABEL);
                g.m_280614_(font, HOME_LABEL, -hw / 2, 0, (a << 24) | 0x7FE0FF, true);
            } else {
                String stars = UniverseText.stars(u);
                int sw = font.m_92895_(stars);
                // The star colour is reduced to RGB so alpha a can go in the top byte; locked
                // universes blend it 45% toward grey.
                int sc = UniverseText.starsColor(u) & 0xFFFFFF;
                if (!unlocked) sc = GalaxyColors.lerp(sc, 0x6A6A80, 0.45f);
                g.m_280056_(font, stars, -sw / 2, 0, (a << 24) | sc, true);
            }

            if (showGod) {
                Component god = UniverseText.god(u);
                int gw = font.m_92852_(god);
                // The god line uses 85% of the label alpha and has no shadow.
                g.m_280614_(font, god, -gw / 2, 11, ((int) (a * 0.85f) << 24) | 0x9AA4B8, false);
            }
        } finally {
            // This call pairs with the one before try and runs even if a draw throws.
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Built once from the key and reused by every home label.
     */
    private static final Component HOME_LABEL = Component.m_237115_("evsatec.multiverse.map.home");

    /** Значок с числом игроков во вселенной. */
    private void badge(GuiGraphics g, Font font, int n) {
        int count = Presence.count(n);
        if (count <= 0) return;
        // Counts above 99 show as 99+ to keep the badge narrow.
        String text = count > 99 ? "99+" : String.valueOf(count);
        int tw = font.m_92895_(text);
        float r = radius * (1 + 0.12f * hoverAnim[n]);
        Universe u = Universe.of(n);
        // в узких ячейках - маленький кружок с числом у сферы, без лица
        if (cellW < 52) {
            // 0.72r on both axes puts the disc centre near the lower-right rim of the sphere.
            float bx = cx[n] + r * 0.72f, by = cy[n] + r * 0.72f;
            // The disc radius fits the text at 0.75 scale plus 2 px, at least 4.5; text 12 px wide
            // gives 12*0.375+2 = 6.5.
            float br = Math.max(4.5f, tw * 0.75f * 0.5f + 2);
            MapDraw.disc(g, bx, by, br + 0.8f, 0xFF000000 | u.color());
            MapDraw.disc(g, bx, by, br, 0xF0101018);
            MapDraw.end();
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(bx, by - 2.8f, 0);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1);
                g.m_280056_(font, text, -tw / 2, 0, 0xFFFFFFFF, false);
            } finally {
                g.m_280168_().m_85849_();
            }
            return;
        }
        // Card width is 9 for the face, a gap of 4, the text and 3 of padding; the text is placed
        // at x+13 to match.
        int w = 9 + 4 + tw + 3;
        int x = Math.round(cx[n] + r * 0.45f);
        // над сферой, а у ряда с подписью сверху - у нижнего края сферы
        int y = labelAbove[n] ? Math.round(cy[n] + r - 5) : Math.round(cy[n] - r - 7);
        // These limits keep the card inside the zone's right and top edges.
        x = Math.min(x, ax1 - w - 1);
        y = Math.max(y, ay0 + 1);
        GalaxyUi.card(g, x, y, w, 12, 0xE0101018, GalaxyColors.fade(0xFF000000 | u.color(), 0.8f));
        // The face comes from the first presence row in this universe; with none, only the count
        // is shown.
        UUID face = firstIn(n);
        if (face != null) {
            PlayerFaceRenderer.m_280354_(g, Presence.skin(face), x + 2, y + 2, 8);
        }
        g.m_280056_(font, text, x + 9 + 4, y + 2, 0xFFFFFFFF, false);
    }

    @Nullable
    private static UUID firstIn(int n) {
        // Rows are scanned in Presence.rows() order, so the first match wins; null when no row is
        // in universe n.
        for (Presence.Row row : Presence.rows()) if (row.entry().universe() == n) return row.entry().id();
        return null;
    }
}
