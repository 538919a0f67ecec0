package com.evsatec.client.worldevents;

import com.evsatec.EvsaTec;
import com.evsatec.client.title.TitleText;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.WeSpeechS2C;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Comic-style speech bubbles drawn above speaking entities in world space, always facing the
 * camera. Shouts get a spiky border and tremble, thoughts trail little dot bubbles, whispers get
 * a dashed border, and announcer lines carry a microphone on their name tag.
 *
 * <p>One bubble per entity: a new line replaces the old one. Text reveals letter by letter with
 * optional voice blips, punctuation adds a pause, bubbles fade out with distance and only the
 * nearest few are drawn. The camera entity's own bubble is hidden in first person.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EventSpeech {

    private static final int MAX_VISIBLE = 4;
    private static final double RANGE = 34.0; // blocks: fade out approaching this (keep < entity tracking range)
    private static final double FADE_FROM = 22.0;
    /** Slightly smaller than nameplates. */
    private static final float SCALE = 0.0235f;

    private static final int MAX_TEXT_W = 132; // unscaled px
    private static final int MAX_LINES = 5;
    private static final int LINE_H = 10;
    private static final int PAD_H = 7;
    private static final int PAD_V = 5;
    private static final int TAIL = 5;
    private static final float CPS = 1.9f; // characters per tick (~38 cps)
    private static final int POP = 6; // pop-in ticks (easeOutBack scale)
    private static final int FADE_OUT = 9; // fade-out tail ticks
    private static final int INK = 0xFF15151D; // comic ink
    private static final int SHADOW = 0x50000000;

    private static final SoundEvent BLIP = SoundEvent.m_262824_(EvsaTec.id("worldevents.blip"));

    private static final class Bubble {
        final int entityId;
        final Component speaker; // character name shown on its label
        final byte style;
        final int color; // accent for the name tag fill
        final float voice;
        final List<String> lines;
        final int[] widths;
        final int width;
        final float[] reveal; // per character: age in ticks at which it becomes visible
        final int chars;
        final float start;
        final float total; // pop + typing + hold (at least 30) + fade out, in ticks
        int blipped;

        Bubble(WeSpeechS2C msg, List<String> lines, int[] widths, int width, float[] reveal, float start) {
            this.entityId = msg.entityId;
            this.speaker = msg.speaker;
            this.style = msg.style;
            this.color = msg.color;
            this.voice = msg.voice;
            this.lines = lines;
            this.widths = widths;
            this.width = width;
            this.reveal = reveal;
            this.chars = reveal.length;
            this.start = start;
            // The pause added after the final character is not counted, so typing ends at the last
            // reveal time. Ten plain letters end at 10 / 1.9 ≈ 5.26 ticks; with a hold of 30 or
            // less the total is 6 + 5.26 + 30 + 9 ≈ 50.3 ticks.
            float typed = chars == 0 ? 0f : reveal[chars - 1];
            this.total = POP + typed + Math.max(30, msg.hold) + FADE_OUT;
        }

        float age(float now) {
            return now - start;
        }
    }

    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();
    /** Cap regardless of server broadcast range: nearest 4 bubbles win the screen. */
    private static final List<Integer> VISIBLE = new ArrayList<>();
    /**
     * Counts only unpaused ticks with a level loaded; bubble ages and translation deadlines are
     * measured on it.
     */
    private static float clientTicks;
    @Nullable
    private static ClientLevel lastLevel;

    private EventSpeech() {
    }

    private record Waiting(WeSpeechS2C msg, String text, float until) {
    }

    private static final Map<Integer, Waiting> WAITING = new HashMap<>();
    private static final float WAIT_TR = 30f; // ticks to wait for a pending translation

    public static void handle(WeSpeechS2C msg) {
        if (!GalaxyConfig.client().worldEventBubbles) return;
        String text = msg.text.getString().replace('\n', ' ').trim();
        if (text.isEmpty()) return;
        // If the translation of this line is still pending, hold it for up to WAIT_TR ticks,
        // then show whatever is available (the original text as the fallback).
        String tr = TitleText.text(text);
        // Only a line that comes back unchanged and still pending waits. A newer line from the
        // same entity replaces its waiting entry, so at most one line per entity is held.
        if (tr.equals(text) && TitleText.pending(text)) {
            WAITING.put(msg.entityId, new Waiting(msg, text, clientTicks + WAIT_TR));
            return;
        }
        show(msg, tr);
    }

    /** Fire bubbles that were waiting on translation, once their translation is in or the wait ran out. */
    private static void flushWaiting() {
        if (WAITING.isEmpty()) return;
        Iterator<Map.Entry<Integer, Waiting>> it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            Waiting w = it.next().getValue();
            String tr = TitleText.text(w.text());
            // On timeout tr still equals the original text, which is shown instead. Removal goes
            // through the iterator while looping.
            if (!tr.equals(w.text()) || clientTicks >= w.until()) {
                it.remove();
                show(w.msg(), tr);
            }
        }
    }

    private static void show(WeSpeechS2C msg, String text) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // Upper-casing comes before wrapping and timing, so widths and character counts match the
        // drawn text.
        if (msg.style == 1) text = text.toUpperCase(Locale.ROOT); // shouts are caps
        // Checked again because a translated text was not tested in handle().
        if (text.isEmpty()) return;
        // Whispers wrap 20 px narrower.
        List<String> lines = wrap(font, text, msg.style == 2 ? MAX_TEXT_W - 20 : MAX_TEXT_W); // whisper: tighter measure
        int[] widths = new int[lines.size()];
        int w = 0;
        // n counts only characters kept on the wrapped lines. Spaces dropped at wrap points get no
        // reveal slot, while a truncation "..." does; shown() and the draw loop rely on this same
        // count.
        int n = 0;
        for (int i = 0; i < lines.size(); i++) {
            widths[i] = msg.style == 1 ? font.m_92852_(Component.m_237113_(lines.get(i)).m_130940_(ChatFormatting.BOLD))
                    : font.m_92895_(lines.get(i));
            w = Math.max(w, widths[i]);
            n += lines.get(i).length();
        }
        // Reveal schedule: CPS characters per tick; comma-class marks pause a couple of ticks,
        // hard stops and ellipses pause longer.
        float[] reveal = new float[n];
        float t = 0f;
        int k = 0;
        for (String line : lines) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // The step is added before storing, so the first character appears at about 0.53
                // ticks. A pause lands after the mark and delays the next character: "Hi. Yo"
                // reveals at 0.53, 1.05, 1.58, then 6.11 for the space.
                t += 1f / CPS;
                reveal[k++] = t;
                if (c == '.' || c == '!' || c == '?' || c == '…') t += 4f;
                else if (c == ',' || c == ';' || c == ':') t += 2f;
            }
        }
        // Replaces any current bubble for this entity; the new one starts at age zero with its
        // blip count reset.
        BUBBLES.put(msg.entityId, new Bubble(msg, lines, widths, w, reveal, clientTicks));
    }

    /** Word-wrap preserving single spaces; single words wider than the cap get hard-cut. */
    private static List<String> wrap(Font font, String text, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces and skipping empties collapses runs of spaces.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String cand = line.length() == 0 ? word : line + " " + word;
            if (font.m_92895_(cand) <= max) {
                line.setLength(0);
                line.append(cand);
                continue;
            }
            if (line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
            }
            String rest = word;
            while (font.m_92895_(rest) > max) {
                String part = font.m_92834_(rest, max);
                if (part.isEmpty()) break; // font can't even fit one char: give up on this word rather than spin
                out.add(part);
                rest = rest.substring(part.length());
            }
            // A leftover fragment of a cut word starts the next line, and later words may join it.
            line.append(rest);
        }
        if (line.length() > 0) out.add(line.toString());
        if (out.size() > MAX_LINES) { // truncate with ellipsis
            List<String> cut = new ArrayList<>(out.subList(0, MAX_LINES));
            String last = cut.get(MAX_LINES - 1);
            // Lines past MAX_LINES are dropped; the last kept line is shortened so it plus "..."
            // fits within max.
            cut.set(MAX_LINES - 1, font.m_92834_(last, max - font.m_92895_("...")) + "...");
            return cut;
        }
        return out;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            BUBBLES.clear();
            VISIBLE.clear();
            WAITING.clear();
            lastLevel = null;
            return;
        }
        // Entity ids belong to one level, so a level change drops all bubbles and waiting lines;
        // VISIBLE is rebuilt below.
        if (level != lastLevel) {
            BUBBLES.clear();
            WAITING.clear();
            lastLevel = level;
        }
        // While paused clientTicks stays put, so bubbles neither age nor type, and VISIBLE keeps
        // its last contents for rendering.
        if (mc.m_91104_()) return; // paused
        clientTicks++;
        // Released lines become bubbles before visibility is worked out, so they can be drawn this
        // tick.
        flushWaiting();

        VISIBLE.clear();
        if (BUBBLES.isEmpty()) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        List<Bubble> live = new ArrayList<>();
        Iterator<Bubble> it = BUBBLES.values().iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            // Expiry comes before the entity lookup, so bubbles of entities not currently loaded
            // still expire; they are just not drawn.
            if (b.age(clientTicks) > b.total) {
                it.remove();
                continue;
            }
            Entity e = level.m_6815_(b.entityId);
            // Squared distances avoid a square root: 34 * 34 = 1156.
            if (e == null || e.m_20182_().m_82557_(cam) > RANGE * RANGE) continue;
            live.add(b);
        }
        live.sort((a, c) -> Double.compare(dist(level, a, cam), dist(level, c, cam)));
        for (int i = 0; i < live.size() && i < MAX_VISIBLE; i++) VISIBLE.add(live.get(i).entityId);

        // Voice blip: just the nearest visible speaker, every couple of letters,
        // with a touch of pitch jitter.
        if (!GalaxyConfig.client().worldEventVoiceBlips || live.isEmpty()) return;
        // live is sorted nearest first, so this speaker is always among the visible ones. A voice
        // of zero or below turns blips off.
        Bubble b = live.get(0);
        if (b.voice <= 0f) return;
        int shown = shown(b, clientTicks);
        // A blip needs at least two more letters than the last one, and none plays once the whole
        // text is shown. blipped stores the count actually reached, so after a jump of three
        // letters the spacing restarts from there.
        if (shown < b.blipped + 2 || shown >= b.chars) return;
        b.blipped = shown;
        Entity e = level.m_6815_(b.entityId);
        if (e == null) return;
        RandomSource r = level.m_213780_();
        // The jitter factor spans 0.9 to 1.12 for a random float from 0 to 1; shouts add a further
        // 1.12.
        float pitch = b.voice * (0.9f + r.m_188501_() * 0.22f) * (b.style == 1 ? 1.12f : 1f); // shouts pitch up a touch
        float vol = b.style == 2 ? 0.12f : b.style == 1 ? 0.42f : 0.3f; // whispers quieter, shouts louder
        mc.m_91106_().m_120367_(new SimpleSoundInstance(BLIP, SoundSource.NEUTRAL, vol,
                pitch, r, e.m_20185_(), e.m_20188_(), e.m_20189_()));
    }

    private static double dist(ClientLevel level, Bubble b, Vec3 cam) {
        Entity e = level.m_6815_(b.entityId);
        // A missing entity sorts last.
        return e == null ? Double.MAX_VALUE : e.m_20182_().m_82557_(cam);
    }

    /** How many characters are revealed right now, counting the pop-in lead so reading trails popping. */
    private static int shown(Bubble b, float now) {
        // Reading lags the pop-in by 0.6 * POP = 3.6 ticks, so the first letter appears at an age
        // of about 4.1 ticks. A linear scan works because reveal times only grow.
        float t = b.age(now) - (POP * 0.6f);
        int n = 0;
        while (n < b.chars && b.reveal[n] <= t) n++;
        return n;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BUBBLES.clear();
        VISIBLE.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || VISIBLE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return; // F1 hides the HUD: speech follows

        float pt = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        float now = clientTicks + pt;

        for (int id : VISIBLE) {
            Bubble b = BUBBLES.get(id);
            Entity e = mc.f_91073_.m_6815_(id);
            if (b == null || e == null || e.m_20145_()) continue;
            // The camera entity's own lines show in third person only.
            if (e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
            // Interpolated position keeps bubbles smooth between ticks; the offset is taken from
            // the camera because the pose is camera-relative.
            Vec3 p = e.m_20318_(pt);
            pose.m_85836_();
            // try/finally keeps push and pop balanced even if drawing throws.
            try {
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                draw(b, e, pose, buffers, camera, mc.f_91062_, now, Math.sqrt(p.m_82557_(cam)));
            } finally {
                pose.m_85849_();
            }
        }
        // Everything batched above is flushed once, after all bubbles.
        buffers.m_109911_();
    }

    private static void draw(Bubble b, Entity e, PoseStack pose, MultiBufferSource buffers, Camera camera,
                             Font font, float now, double dist) {
        float t = b.age(now);
        if (t < 0 || t > b.total) return;
        float in = Math.min(1f, t / POP);
        float pop = easeOutBack(in);
        float out = t > b.total - FADE_OUT ? (b.total - t) / FADE_OUT : 1f;
        // 1 up to FADE_FROM, 0 at RANGE; at 28 blocks it is (34 - 28) / 12 = 0.5.
        float far = (float) Mth.m_14008_((RANGE - dist) / (RANGE - FADE_FROM), 0.0, 1.0);
        // Full opacity at t = POP / 1.6 = 3.75 ticks; the last FADE_OUT ticks ramp linearly to 0.
        float alpha = Math.min(in * 1.6f, 1f) * out * far;
        if (alpha < 0.02f) return;

        boolean shout = b.style == 1;
        boolean whisper = b.style == 2;
        boolean think = b.style == 3;
        boolean announcer = b.style == 4;

        // easeOutBack starts at 0 and overshoots 1 before settling, so the bubble grows from 55%
        // of its size, past full and back.
        float scale = SCALE * (whisper ? 0.85f : shout ? 1.08f : 1f) * (0.55f + 0.45f * pop);
        float lift = (1f - out) * 0.15f + (float) Math.sin(now * 0.08f) * 0.015f; // hover + drift up on the way out
        pose.m_252880_(0f, e.m_20206_() + 0.62f + lift, 0f);
        pose.m_252781_(camera.m_253121_()); // billboard: always face the camera
        // Negative x and y scale give screen orientation with y growing downward, so negative y is
        // above the anchor and the body ends TAIL pixels above it.
        pose.m_85841_(-scale, -scale, scale);
        // Shouts tremble for their first 10 ticks.
        if (shout && t < 10f) {
            float k = (10f - t) / 10f;
            pose.m_85837_(Math.sin(t * 2.7f) * 2.2f * k, Math.cos(t * 3.1f) * 1.4f * k, 0);
        }

        Matrix4f m = pose.m_85850_().m_252922_();
        // The gap after the last line is dropped: three lines give 3 * 10 - 1 = 29 px.
        int textH = b.lines.size() * LINE_H - 1;
        int w = Math.max(34, b.width + PAD_H * 2);
        // w / 2 truncates, so an odd width would lose a pixel: 35 becomes 36, giving x0 = -18 and
        // x1 = 18.
        if ((w & 1) == 1) w++; // even width so the body centers on integer pixels
        int h = textH + PAD_V * 2;
        int x0 = -w / 2;
        int x1 = w / 2;
        // Thought bubbles sit 4 px higher to leave room for the dots.
        int y1 = -TAIL - (think ? 4 : 0);
        int y0 = y1 - h;

        // Smaller z covers larger z here: shadow 0.7, border 0.55, fill 0.4, sheen 0.32, name tab
        // 0.3 and 0.22, microphone 0.16. A new layer that must sit on top needs a smaller z.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269166_());

        // Palette. The accent picks the character's tag color.
        int accent = 0xFF000000 | (b.color & 0xFFFFFF);
        int fill;
        int fill2;
        int text;
        int border;
        if (announcer) { // dark navy body, cream type, gold rim
            fill = 0xF0182344;
            fill2 = 0xF00E1530;
            text = 0xFFF6F1E2;
            border = 0xFFE3B341;
        } else if (shout) { // pale yellow body, dark brown type
            fill = 0xFAFFF7CF;
            fill2 = 0xFAFFE89A;
            text = 0xFF3A1208;
            border = INK;
        } else if (whisper) { // light and translucent
            fill = 0xC8EEF1F6;
            fill2 = 0xC8DCE2EC;
            text = 0xFF4A5060;
            border = 0xFF5B6070;
        } else { // default: near-white paper, dark ink
            fill = 0xF8FFFDF6;
            fill2 = 0xF8F1EBDD;
            text = 0xFF20202A;
            border = INK;
        }

        // Soft drop shadow floats with the bubble.
        round(vc, m, x0 + 2, y0 + 2, x1 + 2, y1 + 2, 0.7f, fade(SHADOW, alpha), fade(SHADOW, alpha));
        // Border body (inset fill on top = rim). Shouts also get a spiky outline.
        if (shout) spikes(vc, m, x0, y0, x1, y1, 0.62f, fade(border, alpha), now);
        if (whisper) dashed(vc, m, x0, y0, x1, y1, 0.55f, fade(border, alpha));
        else round(vc, m, x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0.55f, fade(border, alpha), fade(border, alpha));
        round(vc, m, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0.4f, fade(fill, alpha), fade(fill2, alpha));
        // Top sheen line.
        if (!whisper) quad(vc, m, x0 + 4, y0 + 2, x1 - 4, y0 + 3, 0.32f, fade(announcer ? 0x803A5A92 : 0x90FFFFFF, alpha),
                fade(announcer ? 0x803A5A92 : 0x90FFFFFF, alpha));

        // Tail / thought dots, slightly left of center under the body; the tail tapers to a point.
        int tx = Math.max(x0 + 8, Math.min(x1 - 8, -4));
        if (think) {
            bead(vc, m, tx, y1 + 3, 3, 0.4f, fade(border, alpha), fade(fill, alpha));
            bead(vc, m, tx - 3, y1 + 8, 2, 0.4f, fade(border, alpha), fade(fill, alpha));
        } else {
            tail(vc, m, tx, y1, 0.55f, 0.4f, fade(border, alpha), fade(fill2, alpha));
        }

        // Name tag: gold for announcers, the character's accent for everyone else.
        String name = b.speaker.getString();
        if (!name.isEmpty()) {
            Component nc = Component.m_237113_(name).m_130940_(ChatFormatting.BOLD);
            // Announcer tabs are 10 px wider to fit the microphone at x2 + 4 to x2 + 10; their
            // name starts at x2 + 15.
            int nw = font.m_92852_(nc) + (announcer ? 20 : 10);
            int x2 = x0 + 4; // hang off the left corner of the body
            int tabX1 = x2 + nw;
            int tabY1 = y0 + 3; // poke just over the top edge
            // The tab is 11 px tall and overlaps the body top by 3 px.
            int tabY0 = tabY1 - 11;
            int tabFill = announcer ? 0xFFE3B341 : darker(accent, 0.82f);
            round(vc, m, x2 - 1, tabY0 - 1, tabX1 + 1, tabY1 + 1, 0.3f, fade(announcer ? 0xFF6A4A10 : INK, alpha), fade(announcer ? 0xFF6A4A10 : INK, alpha));
            round(vc, m, x2, tabY0, tabX1, tabY1, 0.22f, fade(lighter(tabFill, 1.15f), alpha), fade(tabFill, alpha));
            if (announcer) mic(vc, m, x2 + 4, tabY0 + 2, 0.16f, fade(0xFF2A2A30, alpha));
            if (alpha > 0.06f) {
                // Light text on dark tabs, dark text on light tabs.
                int nameColor = announcer ? 0xFF2A1A04 : luma(tabFill) > 0.62f ? INK : 0xFFFFFFFF;
                font.m_272077_(nc, x2 + (announcer ? 15 : 5), tabY0 + 2, fade(nameColor, alpha), false, m, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
            }
        }

        // Text: revealed per letter; shouts bold, whispers italic.
        if (alpha > 0.06f) {
            int shown = shown(b, now);
            int color = fade(text, alpha);
            float ty = y0 + PAD_V + 1;
            for (int i = 0; i < b.lines.size() && shown > 0; i++) {
                String line = b.lines.get(i);
                // shown is spent line by line; the loop stops once nothing is left.
                String part = shown >= line.length() ? line : line.substring(0, shown);
                shown -= line.length();
                Component c = shout ? Component.m_237113_(part).m_130940_(ChatFormatting.BOLD)
                        : whisper ? Component.m_237113_(part).m_130940_(ChatFormatting.ITALIC)
                        : Component.m_237113_(part);
                // Each line is placed from its full width, so partly revealed text grows rightward
                // from a fixed left edge instead of re-centering every tick.
                float lx = -b.widths[i] / 2f;
                font.m_272077_(c, lx, ty, color, false, m, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
                ty += LINE_H;
            }
        }
    }

    private static float easeOutBack(float x) {
        // At x = 0 this gives 1 - 2.70158 + 1.70158 = 0; at x = 1 it gives 1.
        final float c1 = 1.70158f, c3 = c1 + 1f;
        float k = x - 1f;
        return 1f + c3 * k * k * k + c1 * k * k;
    }

    private static int fade(int argb, float alpha) {
        // Scales the color's own alpha: 0xF8 at 0.5 becomes 124. alpha is clamped to 0..1.
        int a = Math.round(((argb >>> 24) & 0xFF) * Mth.m_14036_(alpha, 0f, 1f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Alpha is kept. Nothing clamps here, so only k up to 1 keeps channels in range; 255 at 0.82
     * becomes 209.
     */
    private static int darker(int argb, float k) {
        int r = Math.round(((argb >> 16) & 0xFF) * k);
        int g = Math.round(((argb >> 8) & 0xFF) * k);
        int b = Math.round((argb & 0xFF) * k);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static int lighter(int argb, float k) {
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((argb & 0xFF) * k));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static float luma(int argb) { // perceived luminance for label text contrast
        return (0.299f * ((argb >> 16) & 0xFF) + 0.587f * ((argb >> 8) & 0xFF) + 0.114f * (argb & 0xFF)) / 255f;
    }

    /** Rounded rect from five horizontal strips with stepped corners; vertical gradient from top to bottom. */
    private static void round(VertexConsumer vc, Matrix4f m, int x0, int y0, int x1, int y1, float z,
                              int top, int bottom) {
        int h = y1 - y0;
        // Boxes under 5 px either way are too small for stepped corners and fall back to one quad.
        if (h < 5 || x1 - x0 < 5) { quad(vc, m, x0, y0, x1, y1, z, top, bottom); return; }
        // Each strip takes the gradient stops of its own rows, so color runs continuously: for h =
        // 10 the stops are 0.1, 0.2, 0.8 and 0.9.
        quad(vc, m, x0 + 2, y0, x1 - 2, y0 + 1, z, top, lerp(top, bottom, 1f / h));
        quad(vc, m, x0 + 1, y0 + 1, x1 - 1, y0 + 2, z, lerp(top, bottom, 1f / h), lerp(top, bottom, 2f / h));
        quad(vc, m, x0, y0 + 2, x1, y1 - 2, z, lerp(top, bottom, 2f / h), lerp(top, bottom, (h - 2f) / h));
        quad(vc, m, x0 + 1, y1 - 2, x1 - 1, y1 - 1, z, lerp(top, bottom, (h - 2f) / h), lerp(top, bottom, (h - 1f) / h));
        quad(vc, m, x0 + 2, y1 - 1, x1 - 2, y1, z, lerp(top, bottom, (h - 1f) / h), bottom);
    }

    /** Comic-book burst outline: outward points around all four edges. */
    private static void spikes(VertexConsumer vc, Matrix4f m, int x0, int y0, int x1, int y1, float z, int color, float now) {
        int step = 9;
        for (int x = x0 + 5; x < x1 - 4; x += step) {
            // & 3 keeps the extra height in 0..3 even for negative x, and tying it to x keeps each
            // spike's size stable between frames.
            int hTop = 4 + ((x * 7) & 3) + (int) (Math.sin(now * 0.5f + x) * 0.8f); // top points shimmer
            tri(vc, m, x - 3, y0, x + 3, y0, x, y0 - hTop, z, color);
            int hBot = 3 + ((x * 5) & 3);
            tri(vc, m, x - 3, y1, x + 3, y1, x + 1, y1 + hBot, z, color);
        }
        for (int y = y0 + 4; y < y1 - 3; y += 7) {
            int hl = 4 + ((y * 3) & 3);
            tri(vc, m, x0, y - 3, x0, y + 3, x0 - hl, y, z, color);
            tri(vc, m, x1, y - 3, x1, y + 3, x1 + hl, y, z, color);
        }
    }

    /** Dashed rect outline for whispers. */
    private static void dashed(VertexConsumer vc, Matrix4f m, int x0, int y0, int x1, int y1, float z, int color) {
        // 3 px dashes with 2 px gaps; the last dash is clipped at the corner.
        for (int x = x0; x < x1; x += 5) {
            quad(vc, m, x, y0 - 1, Math.min(x1, x + 3), y0, z, color, color);
            quad(vc, m, x, y1, Math.min(x1, x + 3), y1 + 1, z, color, color);
        }
        for (int y = y0; y < y1; y += 5) {
            quad(vc, m, x0 - 1, y, x0, Math.min(y1, y + 3), z, color, color);
            quad(vc, m, x1, y, x1 + 1, Math.min(y1, y + 3), z, color, color);
        }
    }

    /** Pointed tail: rows narrowing to a point, each shifted a little left, so the tail leans left. */
    private static void tail(VertexConsumer vc, Matrix4f m, int cx, int top, float zBorder, float zFill,
                             int border, int fill) {
        // Border rows narrow from 12 px to 2 px, each shifted left by k / 2.
        for (int k = 0; k < 6; k++) { // border rows
            int hw = 6 - k;
            int off = k / 2;
            quad(vc, m, cx - hw - off, top + k, cx + hw - off, top + k + 1, zBorder, border, border);
        }
        // Paints the body's bottom rim row above the tail with fill, so the body opens into the
        // tail.
        quad(vc, m, cx - 5, top - 1, cx + 5, top, zFill, fill, fill); // cover the border seam with the body
        // Fill rows are 1 px narrower each side and one row shorter than the border rows, leaving
        // a rim.
        for (int k = 0; k < 5; k++) {
            int hw = 5 - k;
            int off = k / 2;
            quad(vc, m, cx - hw - off, top + k, cx + hw - off, top + k + 1, zFill, fill, fill);
        }
    }

    /** A thought dot with its own rim. */
    private static void bead(VertexConsumer vc, Matrix4f m, int cx, int cy, int r, float z, int border, int fill) {
        // The rim sits 1 px out and at a larger z, behind the fill.
        round(vc, m, cx - r - 1, cy - r - 1, cx + r + 1, cy + r + 1, z + 0.12f, border, border);
        round(vc, m, cx - r, cy - r, cx + r, cy + r, z, fill, fill);
    }

    /** The announcer's little microphone icon on the name tag. */
    private static void mic(VertexConsumer vc, Matrix4f m, int x, int y, float z, int color) {
        quad(vc, m, x + 1, y, x + 6, y + 4, z, color, color);
        quad(vc, m, x + 2, y + 4, x + 5, y + 5, z, color, color);
        quad(vc, m, x + 3, y + 5, x + 4, y + 7, z, color, color);
        quad(vc, m, x + 1, y + 7, x + 6, y + 8, z, color, color);
    }

    /** A triangle drawn as a quad with its last vertex repeated. */
    private static void tri(VertexConsumer vc, Matrix4f m, float ax, float ay, float bx, float by, float cx, float cy,
                            float z, int color) {
        float a = ((color >>> 24) & 0xFF) / 255f, r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f,
                bl = (color & 0xFF) / 255f;
        vc.m_252986_(m, ax, ay, z).m_85950_(r, g, bl, a).m_5752_();
        vc.m_252986_(m, cx, cy, z).m_85950_(r, g, bl, a).m_5752_();
        vc.m_252986_(m, bx, by, z).m_85950_(r, g, bl, a).m_5752_();
        vc.m_252986_(m, bx, by, z).m_85950_(r, g, bl, a).m_5752_();
    }

    private static int lerp(int a, int b, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = 0;
        // All four channels interpolate, alpha included; >>> reads alpha unsigned and the shift
        // back restores the top bit.
        for (int s = 0; s <= 24; s += 8) {
            int ca = (a >>> s) & 0xFF, cb = (b >>> s) & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << s;
        }
        return r;
    }

    static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                     int top, int bottom) {
        float ta = ((top >>> 24) & 0xFF) / 255f, tr = ((top >> 16) & 0xFF) / 255f, tg = ((top >> 8) & 0xFF) / 255f, tb = (top & 0xFF) / 255f;
        float ba = ((bottom >>> 24) & 0xFF) / 255f, br = ((bottom >> 16) & 0xFF) / 255f, bg = ((bottom >> 8) & 0xFF) / 255f, bb = (bottom & 0xFF) / 255f;
        // Top color goes on the y0 corners and bottom color on the y1 corners, so gradients run
        // vertically.
        vc.m_252986_(m, x0, y0, z).m_85950_(tr, tg, tb, ta).m_5752_();
        vc.m_252986_(m, x0, y1, z).m_85950_(br, bg, bb, ba).m_5752_();
        vc.m_252986_(m, x1, y1, z).m_85950_(br, bg, bb, ba).m_5752_();
        vc.m_252986_(m, x1, y0, z).m_85950_(tr, tg, tb, ta).m_5752_();
    }
}
