package com.evsatec.client.guildworks;

import com.evsatec.EvsaTec;
import com.evsatec.guildworks.PatrolWorkerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Floating speech above workers — a small bubble with a tail pointing at the worker.
 * The text is typewritten in, holds for a while, then fades. Client-only cosmetics built from the
 * worker's synced speech payload.
 *
 * <ul>
 *   <li><b>Pop in</b> with a small overshoot (scale eases in) instead of an instant blit.</li>
 *   <li><b>Tinted border</b> driven by the speech's mood.</li>
 *   <li><b>Live line budget</b> — at most {@link #MAX_VISIBLE} bubbles draw at once (nearest
 *       first).</li>
 *   <li><b>Newer line wins</b> — if a worker's payload changes, the new line replaces the
 *       current bubble.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
final class WorkerSpeech {
    static final int MAX_VISIBLE = 3;   // bubbles on screen at once
    /** Talk is per-line and only matters up close: full alpha inside {@link #FADE_FROM}, gone by RANGE. */
    static final double RANGE = 22.0;
    private static final double FADE_FROM = 13.0;

    private static final float SCALE = 0.0225F;   // world units per GUI pixel
    private static final int MAX_TEXT_W = 112;    // wrap lines here (GUI px)
    private static final int MAX_LINES = 4;       // `...` beyond this.
    private static final int LINE_H = 10;
    private static final int PAD_H = 6;           // horizontal padding per side (px)
    private static final int PAD_V = 4;
    private static final int TAIL = 4;             // GUI px from box bottom to the worker's head
    private static final float CPS = 1.6F;        // characters per tick (~32/s)
    private static final int POP_TICKS = 5;       // pop-in overshoot duration
    private static final int FADE_OUT = 8;        // fade-out duration (ticks)
    private static final long MAX_AGE = 240L;     // payloads older than this (ticks) are dropped

    // ---- palette (ARGB); payload format: "<gameTime>|<mood>|<key>|<args...>"
    private static final int FILL_TOP = 0xF01C2C4E;
    private static final int FILL_BOTTOM = 0xF0111B33;
    private static final int HIGHLIGHT = 0xA03A5A92;
    private static final int SHADOW = 0x55000000;
    private static final int TEXT = 0xFFF4EFDF;
    /** Border color per mood index. */
    private static final int[] BORDER = {
            0xFFE3B341,
            0xFFFFD66B,
            0xFFE8873A,
            0xFFE5533D,
    };

    private static final ResourceLocation NEEDS_TEX = EvsaTec.id("textures/gui/worker_needs.png");

    private static final class Bubble {
        final String payload;       // the synced string this bubble was built from
        final int mood;
        final List<String> lines;
        final int[] widths;
        final int width;
        final int chars;
        final float start;          // client tick the type-on began
        final int typeTicks;

        final int total;            // full lifetime: type + hold + fade
        /**
         * start, typeTicks and total are in clientTicks, not in the level's game time used by the
         * payload.
         */
        boolean done;               // played out — no longer drawn, and the same payload must NOT re-animate it

        Bubble(String payload, int mood, List<String> lines, int[] widths, int width, int chars, float start) {
            this.payload = payload;
            this.mood = mood;
            this.lines = lines;
            this.widths = widths;
            this.width = width;
            this.chars = chars;
            this.start = start;
            // For 40 characters, typing takes ceil(40 / 1.6) + 5 = 30 ticks, hold is 30 + 52 = 82
            // (clamped to 40..150), and total is 30 + 82 + 8 = 120 ticks.
            this.typeTicks = (int) Math.ceil(chars / CPS) + POP_TICKS;
            int hold = Math.max(40, Math.min(150, 30 + (int) (chars * 1.3F)));
            this.total = typeTicks + hold + FADE_OUT;
        }
    }

    /**
     * Keyed by entity id and holds at most one bubble per worker. Entries for workers that leave
     * the search box are dropped every tick.
     */
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();
    /** Worker IDs entitled to draw this frame (cap + nearest-first), recomputed each client tick. */
    private static final Set<Integer> ALLOWED = new HashSet<>();
    /**
     * Advances only on END ticks that pass every early return. All bubble timing is measured
     * against it.
     */
    private static long clientTicks;
    @Nullable private static ClientLevel lastLevel;

    private WorkerSpeech() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase makes each client tick advance clientTicks once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            if (!BUBBLES.isEmpty()) BUBBLES.clear();
            ALLOWED.clear();
            lastLevel = null;
            return;
        }
        // Entity ids belong to one level, so bubbles from the previous level must not carry over.
        if (level != lastLevel) {     // new level → fresh stage
            BUBBLES.clear();
            ALLOWED.clear();
            lastLevel = level;
        }
        if (mc.m_91104_()) return;

        clientTicks++;
        long now = level.m_46467_();
        Font font = mc.f_91062_;
        Set<Integer> present = new HashSet<>();
        List<PatrolWorkerEntity> near = level.m_45976_(PatrolWorkerEntity.class,
                mc.f_91074_.m_20191_().m_82400_(RANGE + 6.0));
        for (PatrolWorkerEntity e : near) {
            int id = e.m_19879_();
            present.add(id);
            String payload = e.getSpeech();
            Bubble b = BUBBLES.get(id);
            // Same payload: keep the bubble, only mark it done once it has played out.
            boolean over = b != null && clientTicks - b.start > b.total;
            // Rebuilding on an unchanged payload would restart the animation. Keeping the entry
            // with done set stops the line from replaying.
            if (b != null && b.payload.equals(payload)) {
                if (over) b.done = true;
                continue;
            }
            if (payload.isEmpty()) {
                // An empty payload does not cut a live bubble short. It is only removed after its
                // full lifetime.
                if (b != null && over) BUBBLES.remove(id);   // silence: let the fade finish, then cull
                continue;
            }
            // A null result (stale or malformed) leaves any earlier bubble in place. The payload
            // is then parsed again each tick until it changes.
            Bubble nb = parse(payload, now, font);
            if (nb != null) BUBBLES.put(id, nb);
        }
        // The search box reaches RANGE + 6 around the player, so a worker just beyond drawing
        // range keeps its bubble state.
        BUBBLES.entrySet().removeIf(ent -> !present.contains(ent.getKey()));

        // ---- live budget: at most MAX_VISIBLE drawn, nearest-first ----
        ALLOWED.clear();
        // With no bubbles, ALLOWED stays empty and render draws nothing.
        if (BUBBLES.isEmpty()) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        List<PatrolWorkerEntity> talking = new ArrayList<>();
        for (PatrolWorkerEntity e : near) {
            Bubble b = BUBBLES.get(e.m_19879_());
            // Lines that already played out cost no slot — the live cap must not be eaten by dead lines.
            if (b != null && !b.done && e.m_20182_().m_82557_(cam) < RANGE * RANGE) talking.add(e);
        }
        talking.sort((a, b) -> Double.compare(a.m_20182_().m_82557_(cam), b.m_20182_().m_82557_(cam)));
        // After the ascending sort, only the MAX_VISIBLE nearest live talkers get a slot.
        for (int i = 0; i < talking.size() && i < MAX_VISIBLE; i++) {
            ALLOWED.add(talking.get(i).m_19879_());
        }
    }

    @Nullable
    private static Bubble parse(String payload, long now, Font font) {
        // The -1 limit keeps trailing empty fields, so "5|0|key|" yields an empty last argument
        // instead of dropping it.
        String[] p = payload.split("\\|", -1);
        // Needs at least the time, mood and key fields. Arguments are optional.
        if (p.length < 3) return null;
        long said;
        int mood;
        try {
            said = Long.parseLong(p[0]);
            mood = Integer.parseInt(p[1]);
        } catch (NumberFormatException ex) {
            return null;
        }
        // Clamped at 0 so a timestamp ahead of the client's game time counts as fresh. Anything
        // older than MAX_AGE (240 ticks) is ignored.
        long age = Math.max(0L, now - said);
        if (age > MAX_AGE) return null;

        Object[] args = new Object[p.length - 3];
        Language lang = Language.m_128107_();
        for (int i = 3; i < p.length; i++) {
            String a = p[i];
            // Arguments that look like known translation keys are translated; anything else is literal.
            args[i - 3] = (a.indexOf('.') > 0 && a.indexOf(' ') < 0 && lang.m_6722_(a)) ? Component.m_237115_(a) : a;
        }
        // Newlines become spaces because wrap splits only on spaces.
        String text = Component.m_237110_(p[2], args).getString().replace('\n', ' ').trim();
        if (text.isEmpty()) return null;

        List<String> lines = wrap(font, text);
        int[] widths = new int[lines.size()];
        int w = 0;
        int chars = 0;
        for (int i = 0; i < lines.size(); i++) {
            widths[i] = font.m_92895_(lines.get(i));
            w = Math.max(w, widths[i]);
            // Counts only the characters of the wrapped lines, including any "...", so it matches
            // what the typewriter in render walks through.
            chars += lines.get(i).length();
        }
        // Backdate the start by the payload's age (at most 60 ticks) so a late arrival is already partly revealed.
        return new Bubble(payload, Math.max(0, Math.min(BORDER.length - 1, mood)), lines, widths,
                w, chars, clientTicks - Math.min(age, 60));
    }

    /** Word-wrap to MAX_TEXT_W, hard-breaking overlong words; beyond MAX_LINES the last kept line
     *  is ellipsized. */
    private static List<String> wrap(Font font, String text) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String cand = line.length() == 0 ? word : line + " " + word;
            // The candidate overflows: flush the current line, and the word starts a new one.
            if (font.m_92895_(cand) > MAX_TEXT_W) {
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // A single word wider than the box: hard break it.
                String rest = word;
                while (font.m_92895_(rest) > MAX_TEXT_W) {
                    String part = font.m_92834_(rest, MAX_TEXT_W);
                    // An empty part means not even one character fits. Breaking here prevents an
                    // endless loop, and the leftover goes on a line even though it is too wide.
                    if (part.isEmpty()) break;
                    out.add(part);
                    rest = rest.substring(part.length());
                }
                // The tail of a hard-broken word, or a word that fits alone, starts the next line.
                line.append(rest);
            } else {
                line.setLength(0);
                line.append(cand);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.size() > MAX_LINES) {
            List<String> cut = new ArrayList<>(out.subList(0, MAX_LINES));
            String last = cut.get(MAX_LINES - 1);
            // The last kept line is shortened to leave room for the width of "...".
            cut.set(MAX_LINES - 1, font.m_92834_(last, MAX_TEXT_W - font.m_92895_("...")) + "...");
            return cut;
        }
        return out;
    }

    /** Drop all cached bubbles. */
    static void clear() {
        // lastLevel and clientTicks are kept, so timing continues across a clear.
        BUBBLES.clear();
        ALLOWED.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Draw the bubble (if any) for {@code e} — only when it is in this tick's allowed set. */
    static void render(PatrolWorkerEntity e, PoseStack pose, MultiBufferSource buffers, float partialTick,
                       EntityRenderDispatcher dispatcher, Font font) {
        Bubble b = BUBBLES.get(e.m_19879_());
        // Inert unless still live and within the per-frame slot budget.
        if (b == null || b.done || !ALLOWED.contains(e.m_19879_()) || e.m_20145_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;

        // Can start above zero because parse backdates start by the payload's age.
        float t = (clientTicks + partialTick) - b.start;
        if (t < 0 || t > b.total) return;

        // in goes from 0 to 1 over POP_TICKS. The alpha below multiplies it by 1.6, so the bubble
        // is fully opaque once in reaches 0.625 (about 3 ticks).
        float in = Math.min(1.0F, t / POP_TICKS);
        float pop = easeOutBack(in);
        // Pop-in OVERSHOOTS (scale past 1), so reveal alpha ignores `pop`; fade-out is linear.
        float out = t > (b.total - FADE_OUT) ? (b.total - t) / (float) FADE_OUT : 1.0F;
        double dist = Math.sqrt(dispatcher.m_114471_(e));
        // At 13 blocks or less far is 1, at 17.5 it is 0.5, and at 22 or more it is 0.
        float far = (float) Math.max(0.0, Math.min(1.0, (RANGE - dist) / (RANGE - FADE_FROM)));
        float alpha = Math.min(in * 1.6F, 1.0F) * out * far;
        if (alpha < 0.02F) return;

        // Scale grows from 0.55 × SCALE and peaks near 1.045 × SCALE while easeOutBack overshoots
        // to about 1.10.
        float scale = SCALE * (0.55F + 0.45F * pop);
        // Fade-out inches the bubble up (0.12 blocks).
        float lift = (1.0F - out) * 0.12F;
        // Uses the same base height as WorkerTag.draw, plus 0.33 so the bubble clears the tag.
        float y = (e.isKnockedOut() ? 0.9F : e.m_20206_() + 0.5F) + 0.33F + lift;

        pose.m_85836_();
        try {
            pose.m_252880_(0.0F, y, 0.0F);
            pose.m_252781_(dispatcher.m_253208_());
            // Negative x and y flip the space into GUI orientation with y down, which is what the
            // pixel math below assumes.
            pose.m_85841_(-scale, -scale, scale);
            Matrix4f m = pose.m_85850_().m_252922_();

            // The last line has no gap below it, hence the -1. Two lines give 19 px.
            int textH = b.lines.size() * LINE_H - 1;
            int w = Math.max(28, b.width + PAD_H * 2);
            // With an odd w such as 43, -w / 2 and w / 2 give -21..21, which is only 42 px wide.
            // Rounding up to 44 gives -22..22.
            if ((w & 1) == 1) w++;                       // keep the width even so the box centres exactly
            int h = textH + PAD_V * 2;
            int x0 = -w / 2;
            int x1 = w / 2;
            // The box ends TAIL px above the anchor, so the tail rows fill the gap down to y = 0.
            int y1 = -TAIL;
            int y0 = y1 - h;

            VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());
            int border = BORDER[b.mood];

            // Drop shadow, then the tinted frame + face (all faded together).
            shape(vc, m, x0 + 1, y0 + 1, x1 + 1, y1 + 1, 0.60F, fade(SHADOW, alpha), fade(SHADOW, alpha));
            tailBorder(vc, m, 1, y1 + 1, 0.60F, fade(SHADOW, alpha));
            shape(vc, m, x0, y0, x1, y1, 0.45F, fade(border, alpha), fade(border, alpha));
            tailBorder(vc, m, 0, y1, 0.45F, fade(border, alpha));
            // The face is inset 1 px inside the full-size border rect, so the border shows as a 1
            // px frame.
            shape(vc, m, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0.30F,
                    fade(FILL_TOP, alpha), fade(FILL_BOTTOM, alpha));
            tailFill(vc, m, 0, y1, 0.30F, fade(FILL_BOTTOM, alpha));
            // Glossy top sheen.
            quad(vc, m, x0 + 3, y0 + 1, x1 - 3, y0 + 2, 0.20F, fade(HIGHLIGHT, alpha), fade(HIGHLIGHT, alpha));

            // Typewriter reveal, centered lines.
            if (alpha > 0.06F) {
                // Text begins 3 ticks into the bubble. At t = 10, (10 - 3) × 1.6 = 11 characters
                // show.
                int shown = (int) Math.max(0.0F, (t - 3.0F) * CPS);
                int color = fade(TEXT, alpha);
                float ty = y0 + PAD_V;
                for (int i = 0; i < b.lines.size() && shown > 0; i++) {
                    String line = b.lines.get(i);
                    String part = shown >= line.length() ? line : line.substring(0, shown);
                    // The reveal budget is spent line by line in order. Once it reaches zero, the
                    // loop stops.
                    shown -= line.length();
                    font.m_271703_(part, -b.widths[i] / 2.0F, ty, color, false, m, buffers,
                            Font.DisplayMode.NORMAL, 0, 0xF000F0);
                    ty += LINE_H;
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** Gentle overshoot then settle. */
    private static float easeOutBack(float x) {
        // The curve gives f(0) = 0 and f(1) = 1, and peaks at about 1.10 near x = 0.58.
        final float c1 = 1.70158F;
        final float c3 = c1 + 1;
        x -= 1.0F;
        return 1.0F + c3 * x * x * x + c1 * x * x;
    }

    /** Multiply a 0xAARRGGBB color's alpha by {@code alpha} (0..1). */
    private static int fade(int argb, float alpha) {
        // Example: SHADOW's alpha 0x55 (85) at 0.5 becomes round(42.5) = 43. The RGB bits are kept
        // unchanged.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0F, Math.min(1.0F, alpha)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    // ---- geometry: a soft-cornered GUI rect built from stacked horizontal strips ----

    /** Rounded rect: the top and bottom two rows are inset (2px, then 1px), with a stepped vertical
     *  gradient; too small a rect falls back to a plain quad. */
    private static void shape(VertexConsumer vc, Matrix4f m, int x0, int y0, int x1, int y1,
                              float z, int top, int bottom) {
        int h = y1 - y0;
        // Below 5 px in either direction, the 2 px insets on both ends would overlap.
        if (h < 5 || (x1 - x0) < 5) {
            quad(vc, m, x0, y0, x1, y1, z, top, bottom);
            return;
        }
        // Each strip takes its gradient colours at its own row's fraction of h, so the corners
        // blend into the middle band.
        quad(vc, m, x0 + 2, y0, x1 - 2, y0 + 1, z, top, lerp(top, bottom, 1.0F / h));
        quad(vc, m, x0 + 1, y0 + 1, x1 - 1, y0 + 2, z, lerp(top, bottom, 1.0F / h), lerp(top, bottom, 2.0F / h));
        quad(vc, m, x0, y0 + 2, x1, y1 - 2, z, lerp(top, bottom, 2.0F / h), lerp(top, bottom, (h - 2.0F) / h));
        quad(vc, m, x0 + 1, y1 - 2, x1 - 1, y1 - 1, z, lerp(top, bottom, (h - 2.0F) / h),
                lerp(top, bottom, (h - 1.0F) / h));
        quad(vc, m, x0 + 2, y1 - 1, x1 - 2, y1, z, lerp(top, bottom, (h - 1.0F) / h), bottom);
    }

    /** The tail's frame: a symmetric wedge descending from the box bottom to the worker. */
    private static void tailBorder(VertexConsumer vc, Matrix4f m, int cx, int top, float z, int color) {
        for (int k = 0; k < TAIL; k++) {
            // Row half-widths run 4, 3, 2, 1, giving rows 8, 6, 4 and 2 px wide.
            int hw = TAIL - k;
            quad(vc, m, cx - hw, top + k, cx + hw, top + k + 1, z, color, color);
        }
    }

    /** The tail's body, one step narrower than its frame. */
    private static void tailFill(VertexConsumer vc, Matrix4f m, int cx, int top, float z, int color) {
        quad(vc, m, cx - 3, top - 1, cx + 3, top, z, color, color);   // covers the box's bottom border row
        // Half-widths 3, 2, 1 leave one border pixel on each side and the border's 2 px tip row
        // uncovered.
        for (int k = 0; k < TAIL - 1; k++) {
            int hw = TAIL - 1 - k;
            quad(vc, m, cx - hw, top + k, cx + hw, top + k + 1, z, color, color);
        }
    }

    /** Component-wise ARGB lerp (t clamped). */
    private static int lerp(int a, int b, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        int r = 0;
        // Covers all four channels, alpha included, at shifts 0, 8, 16 and 24.
        for (int s = 0; s <= 24; s += 8) {
            int ca = (a >>> s) & 0xFF;
            int cb = (b >>> s) & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << s;
        }
        return r;
    }

    /**
     * Vertices go top-left, bottom-left, bottom-right, top-right. top colours the y0 edge and
     * bottom colours the y1 edge.
     */
    static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                              int top, int bottom) {
        float ta = ((top >>> 24) & 0xFF) / 255.0F;
        float tr = ((top >> 16) & 0xFF) / 255.0F;
        float tg = ((top >> 8) & 0xFF) / 255.0F;
        float tb = (top & 0xFF) / 255.0F;
        float ba = ((bottom >>> 24) & 0xFF) / 255.0F;
        float br = ((bottom >> 16) & 0xFF) / 255.0F;
        float bg = ((bottom >> 8) & 0xFF) / 255.0F;
        float bb = (bottom & 0xFF) / 255.0F;
        vc.m_252986_(m, x0, y0, z).m_85950_(tr, tg, tb, ta).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_85950_(br, bg, bb, ba).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_85950_(br, bg, bb, ba).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_85950_(tr, tg, tb, ta).m_5752_();
    }

    /**
     * Small hunger (row 0) and thirst (row 1) icons left of the name tag — only when a need stage
     * is non-zero. Drawn from the worker's name-tag render with the tag's matrix.
     */
    static void needIcons(PatrolWorkerEntity e, Matrix4f m, MultiBufferSource buffers, float nameLeft,
                          float nameTop, float partialTick) {
        int hs = e.hungerStage();
        int ts = e.thirstStage();
        // When both stages are 0, nothing is drawn and no buffer is requested.
        if (hs == 0 && ts == 0) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110497_(NEEDS_TEX));
        float x = nameLeft - 2.0F;   // hang off the name's left edge
        // Stage 2 and above pulse.
        float pulse = 0.65F + 0.35F * (float) Math.sin((e.f_19797_ + partialTick) * 0.35F);
        if (ts != 0) {
            // Icons are 8 px with 1 px gaps and are laid out leftward. Thirst sits next to the
            // name and hunger further out.
            x -= 9.0F;
            icon(vc, m, x, nameTop, 1, ts, ts >= 2 ? pulse : 1.0F);
        }
        if (hs != 0) {
            x -= 9.0F;
            icon(vc, m, x, nameTop, 0, hs, hs >= 2 ? pulse : 1.0F);
        }
    }

    private static void icon(VertexConsumer vc, Matrix4f m, float x, float y, int row, int stage, float alpha) {
        // The texture is a 2×2 grid. The column is chosen by stage (1 uses the left, 2 or more the
        // right), and the row by need.
        float u0 = stage >= 2 ? 0.5F : 0.0F;
        float v0 = row * 0.5F;
        float u1 = u0 + 0.5F;
        float v1 = v0 + 0.5F;
        int a = Math.round(255.0F * alpha);
        int light = 0xF000F0;   // full bright — glyphs, not shaded geometry
        float s = 8.0F;
        vc.m_252986_(m, x, y, 0.0F).m_6122_(255, 255, 255, a).m_7421_(u0, v0).m_85969_(light).m_5752_();
        vc.m_252986_(m, x, y + s, 0.0F).m_6122_(255, 255, 255, a).m_7421_(u0, v1).m_85969_(light).m_5752_();
        vc.m_252986_(m, x + s, y + s, 0.0F).m_6122_(255, 255, 255, a).m_7421_(u1, v1).m_85969_(light).m_5752_();
        vc.m_252986_(m, x + s, y, 0.0F).m_6122_(255, 255, 255, a).m_7421_(u1, v0).m_85969_(light).m_5752_();
    }
}
