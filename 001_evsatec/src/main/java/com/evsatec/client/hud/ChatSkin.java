/*
 * Replaces Minecraft's chat panel with a custom-drawn one, and also takes over clicks, hover and
 * some incoming system messages. When first needed, resolve() finds private ChatComponent fields
 * by their type shape and keeps them as reflective handles. render reads those fields each frame,
 * gathers settings and posts Forge's chat-position event. body then draws the backgrounds, accent
 * bars and faces with text in three batches, followed by the queue notice and the scrollbar.
 * SENDERS and the ColorText instances cache work between frames, and any reflection failure sets
 * broken, after which active() is false and vanilla chat is left alone.
 */
package com.evsatec.client.hud;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Chat propio: sustituye el panel de chat de Minecraft. Cada l\u00EDnea lleva su fondo y una
 * barra de acento; la cara del remitente se pinta s\u00F3lo en la primera l\u00EDnea del mensaje.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ChatSkin {

    /**
     * Width and height are ignored; the int from gui.m_93079_() becomes the tick that every line
     * age is measured against.
     */
    public static final IGuiOverlay OVERLAY = (gui, g, pt, w, h) -> render(gui.m_93079_(), g, pt);

    /**
     * Pixel width reserved for the 8-pixel face plus a gap; shift() returns it when heads are on,
     * and overChat always adds it to the hit width.
     */
    private static final int HEAD = 10;
    /**
     * Hour:minute pattern used only by clock().
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    // --- Campos privados de ChatComponent, por forma de tipo.
    @Nullable private static Field trimmed;     // List<GuiMessage.Line> (visibles, apiladas)
    /**
     * The existing type notes describe intent; resolve() decides each field purely by declared
     * type and uniqueness.
     */
    @Nullable private static Field scroll;      // int scrolledLines
    @Nullable private static Field newSinceScroll; // mensajes nuevos mientras hac\u00EDas scroll
    @Nullable private static Field input;       // EditBox del ChatScreen (para leer el comando)
    /**
     * resolved makes resolve() run at most once; broken, once set here or by a failed field read
     * in render, keeps active() false for the rest of the session.
     */
    private static boolean resolved, broken;

    /** Nombre y color de un remitente (-1 si su estilo no trae color). */
    private record Sender(@Nullable String name, int color) { }
    /**
     * Keyed by object identity, so two lines with equal content are cached separately; render
     * clears the whole map once it passes 600 entries.
     */
    private static final Map<GuiMessage.Line, Sender> SENDERS = new IdentityHashMap<>();
    /**
     * Cached for lines with no recognized sender, so a miss is stored and not rescanned every
     * frame.
     */
    private static final Sender NOBODY = new Sender(null, -1);

    /** Guarda el color parseado mientras el texto de la config sea el mismo. */
    private static final class ColorText {
        private String hex;
        private int value;
        private boolean read;
        int get(String hex, int fallback) {
            // Compares by reference, not text: a new String object with the same text reparses,
            // and the same object skips parsing. The read flag forces the first call to parse even
            // when hex is null and this.hex is still null.
            if (!read || hex != this.hex) { this.value = GalaxyColors.parse(hex, fallback); this.hex = hex; this.read = true; }
            return this.value;
        }
    }
    /**
     * One cache per configurable color, so each keeps its own last string and value.
     */
    private static final ColorText BG_COLOR = new ColorText(), PLAYER_COLOR = new ColorText(),
                                   SYSTEM_COLOR = new ColorText(), INPUT_COLOR = new ColorText();

    /** Reloj del mensaje: un string por minuto, no por frame. */
    private static final Map<Long, String> CLOCKS = new HashMap<>();
    /**
     * Zone that CLOCKS was filled under; null until the first call, so that call always clears and
     * records.
     */
    @Nullable private static ZoneId clockZone;

    /**
     * Example: epochMs 125000 gives minute 2, so every message within that minute shares one
     * cached string. floorDiv puts -1 ms in minute -1 rather than 0. The cache is wiped when the
     * system zone changes, or when it holds more than 256 entries before an insert.
     */
    private static String clock(long epochMs) {
        ZoneId zone = ZoneId.systemDefault();
        if (!zone.equals(clockZone)) { CLOCKS.clear(); clockZone = zone; } // cambiaste la zona horaria del SO
        long minute = Math.floorDiv(epochMs, 60_000L);
        String s = CLOCKS.get(minute);
        if (s == null) {
            if (CLOCKS.size() > 256) CLOCKS.clear();
            s = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone).format(TIME);
            CLOCKS.put(minute, s);
        }
        return s;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ChatSkin() { }

    /**
     * Walks the instance fields of ChatComponent and counts each shape, keeping the last field of
     * each kind. A handle is then dropped unless exactly one field of its shape exists, so
     * ambiguity leaves it null. Example: two int fields make ints 2 and scroll null, which sets
     * broken.
     */
    private static void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            int ints = 0, bools = 0, lists = 0;
            for (Field f : ChatComponent.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Type t = f.getGenericType();
                if (f.getType() == List.class && t instanceof ParameterizedType pt
                   && pt.getActualTypeArguments().length == 1
                   && pt.getActualTypeArguments()[0] == GuiMessage.Line.class) {
                    lists++; trimmed = f;
                } else if (f.getType() == int.class) {
                    ints++; scroll = f;
                } else if (f.getType() == boolean.class) {
                    bools++; newSinceScroll = f;
                }
            }
            if (lists != 1) trimmed = null;
            if (ints != 1) scroll = null;
            if (bools != 1) newSinceScroll = null;
            // Only the line list and scroll position are required; the boolean flag is optional,
            // and body treats a missing flag as false.
            if (trimmed == null || scroll == null) {
                broken = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Chat: no se reconocio el chat de Minecraft; se usa el de siempre");
                return;
            }
            trimmed.setAccessible(true);
            scroll.setAccessible(true);
            if (newSinceScroll != null) newSinceScroll.setAccessible(true);
            // El primer campo EditBox del ChatScreen: la caja donde se escribe.
            for (Field f : ChatScreen.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getType() == EditBox.class) {
                    f.setAccessible(true);
                    input = f;
                    break;
                }
            }
        } catch (Throwable e) {
            broken = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Chat: {}", e.toString());
        }
    }

    /**
     * Every caller reaches this only after active() has returned true; active() itself is the one
     * place that checks for a null section.
     */
    private static ClientConfig.ChatSkin cfg() { return GalaxyConfig.client().chatSkin; }

    /**
     * A disabled or missing config returns false without touching reflection; resolution happens
     * lazily on the first enabled call.
     */
    public static boolean active() {
        ClientConfig.ChatSkin c = cfg();
        if (c == null || !c.enabled) return false;
        resolve();
        return !broken;
    }

    /** Cu\u00E1nto se corre el contenido para hacer sitio a la cara. */
    private static int shift() { return cfg().heads ? HEAD : 0; }

    /**
     * Cancelling the vanilla chat panel only while active() holds means a disabled or broken skin
     * leaves Minecraft's own chat drawing.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOverlayPre(RenderGuiOverlayEvent.Pre event) {
        if (event.getOverlay().id().equals(VanillaGuiOverlay.CHAT_PANEL.id()) && active()) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------ render

    private static void render(int tick, GuiGraphics g, float partialTick) {
        if (!active()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drawing stops when the chat visibility option is HIDDEN.
        if (mc.f_91066_.m_232090_().m_231551_() == ChatVisiblity.HIDDEN) return;
        ChatComponent chat = mc.f_91065_.m_93076_();

        List<GuiMessage.Line> lines;
        int scrollPos;
        boolean newSince;
        // A failed read marks broken and skips this frame; from then on onOverlayPre stops
        // cancelling and vanilla chat returns.
        try {
            @SuppressWarnings("unchecked")
            List<GuiMessage.Line> t = (List<GuiMessage.Line>) trimmed.get(chat);
            lines = t;
            scrollPos = scroll.getInt(chat);
            newSince = newSinceScroll != null && newSinceScroll.getBoolean(chat);
        } catch (Throwable e) { broken = true; return; }

        int total = lines.size();
        // An empty chat draws nothing, not even the queued-message notice.
        if (total == 0) return;
        if (SENDERS.size() > 600) SENDERS.clear();

        ClientConfig.ChatSkin cfg = cfg();
        boolean focused = mc.f_91080_ instanceof ChatScreen;
        float scale = (float) chat.m_93815_();
        int k = Mth.m_14167_(chat.m_93813_() / scale);
        int screenH = g.m_280206_();
        int H = shift();
        Font font = mc.f_91062_;
        int perPage = chat.m_93816_();
        // Maps the text opacity option v to v*0.9+0.1, so 0 gives 0.1 and 1 gives 1.0.
        double opacity = mc.f_91066_.m_232098_().m_231551_() * 0.9D + 0.1D;
        double bgOpacity = mc.f_91066_.m_232104_().m_231551_();
        double spacing = mc.f_91066_.m_232101_().m_231551_();
        // With spacing 0, lineH is 9 and textOff is -8. With spacing 0.5, lineH is 13 (13.5
        // truncated) and textOff is round(-12+2) = -10.
        int lineH = (int) (9.0D * (spacing + 1.0D));
        int textOff = (int) Math.round(-8.0D * (spacing + 1.0D) + 4.0D * spacing);
        // The hex literals are the fallbacks handed to the parser when the config text does not
        // yield a color.
        int bgRgb = BG_COLOR.get(cfg.background, 0x0C0C16);
        int playerAccent = PLAYER_COLOR.get(cfg.playerAccent, 0xFFB84D);
        int systemAccent = SYSTEM_COLOR.get(cfg.systemAccent, 0x6E6E88);
        long now = System.currentTimeMillis();

        // La posici\u00F3n pasa por el evento de Forge: otros mods pueden moverla.
        CustomizeGuiOverlayEvent.Chat moved = new CustomizeGuiOverlayEvent.Chat(
                mc.m_91268_(), g, partialTick, 0, screenH - 40);
        MinecraftForge.EVENT_BUS.post(moved);

        PoseStack pose = g.m_280168_();
        // The pose on entry marks where the stack must return to.
        PoseStack.Pose entry = pose.m_85850_();   // marca de la pila al entrar
        pose.m_85836_();
        try {
            body(tick, g, partialTick, mc, chat, lines, scrollPos, newSince, cfg, focused, scale, k, screenH, H, font,
                    perPage, opacity, bgOpacity, lineH, textOff, bgRgb, playerAccent, systemAccent, now, moved);
        } finally {
            // Desapilamos hasta volver a la marca de entrada.
            while (pose.m_85850_() != entry && !pose.m_85851_()) pose.m_85849_();
        }
    }

    /**
     * Every value arrives precomputed from render; body only reads the pose stack, lines and
     * caches.
     */
    private static void body(int tick, GuiGraphics g, float partialTick, Minecraft mc, ChatComponent chat,
            List<GuiMessage.Line> lines, int scrollPos, boolean newSince, ClientConfig.ChatSkin cfg, boolean focused,
            float scale, int k, int screenH, int H, Font font, int perPage, double opacity, double bgOpacity, int lineH,
            int textOff, int bgRgb, int playerAccent, int systemAccent, long now, CustomizeGuiOverlayEvent.Chat moved) {
        int total = lines.size();
        // An unmoved event gives a y offset of 0. If a listener raises posY by 20, the offset is
        // -20/scale, because the translate happens before scaling.
        g.m_280168_().m_252880_(moved.getPosX(), (moved.getPosY() - screenH + 40) / scale, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280168_().m_252880_(4.0F, 0.0F, 0.0F);

        // Slot j spans y from bottom - (j+1)*lineH to bottom - j*lineH, with slot 0 at the bottom.
        // right is the panel's right edge: width k, two 4-pixel margins and the face shift.
        int bottom = Mth.m_14143_((screenH - 40) / scale);
        int right = k + 4 + 4 + H;

        // ---- Las l\u00EDneas que se pintan, con su fade.
        List<int[]> visible = new ArrayList<>();   // {slot, indice, alfa, alfa del fondo}
        int shown = 0;
        // Walks at most perPage slots starting at scrollPos. A skipped line keeps its slot number,
        // so gaps can appear, and background() rounds them.
        for (int j = 0; j + scrollPos < total && j < perPage; ++j) {
            int index = j + scrollPos;
            GuiMessage.Line line = lines.get(index);
            if (line == null) continue;
            int age = tick - line.f_240350_();
            if (age >= 200 && !focused) continue;            // 200 ticks de vida
            double fade = focused ? 1.0D : timeFactor(age);
            int a = (int) (255.0D * fade * opacity);          // fade x opacidad del texto
            int bg = (int) (255.0D * fade * bgOpacity);       // fade x opacidad del fondo
            shown++;
            // Lines with alpha 3 or less still count in shown, which feeds the scrollbar, but are
            // not drawn. Example: age 190 gives fade 0.25, so with opacity 1 a is 63.
            if (a > 3) visible.add(new int[]{j, index, a, bg});
        }

        // ---- Tres lotes: fondo, barra de acento y cara + texto.
        final List<int[]> vis = visible;
        final int ry = bottom, rlh = lineH, rright = right;
        // Each layer is handed to PanelRenderer.batch as a callback, so all backgrounds are drawn
        // before any bar or text.
        if (!vis.isEmpty()) PanelRenderer.batch(g, () -> background(g, vis, ry, rlh, rright, bgRgb));

        // Datos de cada l\u00EDnea, calculados antes de pintar.
        ClientPacketListener conn = mc.m_91403_();
        int count = vis.size();
        int[] tas = new int[count], tops = new int[count], accents = new int[count];
        float[] slides = new float[count];
        Sender[] senders = new Sender[count];
        for (int v = 0; v < count; v++) {
            int[] e = vis.get(v);
            int index = e[1], a = e[2];
            GuiMessage.Line line = lines.get(index);
            // Slide-in de 6t con ease *out*: entra r\u00E1pido y frena.
            float ageF = (tick - line.f_240350_()) + partialTick;
            float slide = 0.0F, appear = 1.0F;
            if (cfg.animations && ageF < 6.0F && ageF >= 0.0F && !focused) {
                float t = ageF / 6.0F;
                slide = (1.0F - t) * (1.0F - t) * 14.0F;
                appear = t;   // y vamos apareciendo
            }
            // Alpha never drops below 4, so a line that has just arrived is faint rather than
            // invisible.
            int ta = Math.max(4, Math.round(a * appear));
            // Sender, face and clock come from the message's first line, so continuation lines
            // share its accent.
            int top = topOfEntry(lines, index);
            Sender sender = sender(lines.get(top), conn);
            GuiMessageTag tag = line.f_240351_();
            boolean specialTag = tag != null && tag.f_240386_() != 0 && !"System".equals(tag.f_240342_());
            // Accent priority: a tag with a non-zero f_240386_() and an f_240342_() other than
            // "System" wins. Next comes the sender's own style color, then playerAccent for a
            // sender without color, then systemAccent when there is no sender.
            int accent = specialTag ? tag.f_240386_() : (sender.name != null ? (sender.color >= 0 ? sender.color : playerAccent) : systemAccent);
            tas[v] = ta; tops[v] = top; accents[v] = accent; slides[v] = slide; senders[v] = sender;
        }

        // ---- Barra de acento.
        if (count > 0) PanelRenderer.batch(g, () -> {
            for (int v = 0; v < count; v++) {
                // The accent bar is two pixels wide at x -4..-2, covering exactly one line, and z
                // is raised 50 to sit over the background.
                int y1 = ry - vis.get(v)[0] * rlh;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 50.0F);
                g.m_280509_(-4, y1 - rlh, -2, y1, (tas[v] << 24) | (accents[v] & 0xFFFFFF));
                g.m_280168_().m_85849_();
            }
        });

        // ---- Cara + texto + hora.
        if (count > 0) PanelRenderer.batch(g, () -> {
            for (int v = 0; v < count; v++) {
                int[] e = vis.get(v);
                int index = e[1], ta = tas[v], top = tops[v];
                Sender sender = senders[v];
                GuiMessage.Line line = lines.get(index);
                int y1 = ry - e[0] * rlh, ty = y1 + textOff;

                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 50.0F);
                // This adds another 50 to z, and the x offset starts the line up to 14 pixels left
                // of its place before sliding to rest.
                g.m_280168_().m_252880_(-slides[v], 0.0F, 50.0F);
                // The face is drawn only on the first line of a message with a known sender and
                // connection, and only if conn.m_104938_ still finds that name this frame.
                if (H > 0 && index == top && sender.name != null && conn != null) {
                    PlayerInfo info = conn.m_104938_(sender.name);
                    if (info != null) {
                        RenderSystem.enableBlend();
                        // Shader alpha is set to the line's fade for the face and reset to opaque
                        // so that later draws are not tinted.
                        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, ta / 255.0F);
                        PlayerFaceRenderer.m_280354_(g, info.m_105337_(), 0, ty, 8);
                        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    }
                }
                g.m_280648_(font, line.f_240339_(), H, ty, 0xFFFFFF | (ta << 24));
                ChatImagesClient.draw(g, font, line.f_240339_(), H, ty, ta / 255.0F);

                // Hora: s\u00F3lo con el chat abierto y en la primera l\u00EDnea del mensaje;
                // se omite si no cabe junto al texto.
                if (focused && cfg.timestamps && index == top) {
                    // The time is estimated from the tick age at 50 ms per tick; for example, age
                    // 1200 means 60000 ms before now. Math.max keeps a negative age from giving a
                    // future time.
                    long when = now - Math.max(0L, tick - line.f_240350_()) * 50L;
                    String time = clock(when);
                    int tw = font.m_92895_(time);
                    int tx = rright - 3 - tw;
                    // Right-aligned 3 pixels inside the panel edge, and drawn only if at least 6
                    // pixels separate it from the end of the text; its alpha is two thirds of the
                    // line's.
                    if (H + font.m_92724_(line.f_240339_()) + 6 < tx) {
                        g.m_280056_(font, time, tx, ty, (ta * 2 / 3) << 24 | 0x8A8AA0, false);
                    }
                }
                g.m_280168_().m_85849_();
            }
        });

        // ---- Aviso de mensajes en cola.
        long queued = mc.m_240442_().m_242024_();
        // This strip is not faded with the lines: its text alpha uses half the opacity, and its
        // background uses full bgOpacity.
        if (queued > 0L) {
            int qa = (int) (128.0D * opacity);
            int qbg = (int) (255.0D * bgOpacity);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, bottom, 50.0F);
            g.m_280509_(-2, 0, k + 4 + H, 9, (qbg << 24) | bgRgb);
            g.m_280168_().m_252880_(0.0F, 0.0F, 50.0F);
            // Adding qa<<24 equals OR-ing it in, since the alpha bits and 0xFFFFFF do not overlap.
            g.m_280430_(font, Component.m_237110_("chat.queue", queued), H, 1, 0xFFFFFF + (qa << 24));
            g.m_280168_().m_85849_();
        }

        // ---- Barra de scroll, con la misma mec\u00E1nica que la de Minecraft.
        if (focused) {
            int all = total * lineH;
            int shownH = shown * lineH;
            // Drawn only when some lines are hidden. Example: total 100, lineH 9 and shown 10 give
            // all 900 and shownH 90, so barH = 90*90/900 = 9.
            if (all != shownH && all > 0) {
                int barY = scrollPos * shownH / total - bottom;
                int barH = shownH * shownH / all;
                // Rojo si hay mensajes nuevos por debajo; si no, el acento.
                int c = newSince ? 0xCC3333 : (playerAccent & 0xFFFFFF);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 100.0F);
                // Coordinates are negated because y grows upward from bottom here. The bar is
                // darker once barY is positive.
                g.m_280509_(right + 1, -barY, right + 3, -barY - barH, (barY > 0 ? 0xAA000000 : 0x60000000) | c);
                g.m_280168_().m_85849_();
            }
        }
    }

    /**
     * Fondo de las l\u00EDneas visibles: las contiguas forman una pieza y s\u00F3lo se recortan las
     * esquinas en los extremos de cada tramo.
     */
    private static void background(GuiGraphics g, List<int[]> vis, int ry, int rlh, int rright, int bgRgb) {
        // Slots in vis ascend, so the entry at v-1 is the slot below and the entry at v+1 is the
        // slot above. A neighbor whose slot is not adjacent marks a gap.
        for (int v = 0; v < vis.size(); ++v) {
            int[] e = vis.get(v);
            int y1 = ry - e[0] * rlh;
            int y0 = y1 - rlh;
            int c = (Math.min(255, e[3]) << 24) | bgRgb;
            // Extremo de tramo: primera/\u00FAltima l\u00EDnea o vecina que no est\u00E1 en el slot contiguo.
            boolean first = v == 0, last = v == vis.size() - 1;
            boolean gapBelow = !first && vis.get(v - 1)[0] != e[0] - 1;
            boolean gapAbove = !last && vis.get(v + 1)[0] != e[0] + 1;
            // Example: with slots 0, 1 and 3, slot 0 rounds at the bottom. Slot 1 rounds at the
            // top because of the gap, and slot 3 rounds at both ends.
            boolean roundBottom = first || gapBelow, roundTop = last || gapAbove;

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 50.0F);
            // A rounded end shortens the side columns by one pixel and fills that row only between
            // them, so the two corner pixels stay empty.
            g.m_280509_(-3, y0 + (roundTop ? 1 : 0), rright - 1, y1 - (roundBottom ? 1 : 0), c);
            g.m_280509_(-4, y0 + (roundTop ? 1 : 0), -3, y1 - (roundBottom ? 1 : 0), c);
            g.m_280509_(rright - 1, y0 + (roundTop ? 1 : 0), rright, y1 - (roundBottom ? 1 : 0), c);
            if (roundTop) g.m_280509_(-3, y0, rright - 1, y0 + 1, c);
            if (roundBottom) g.m_280509_(-3, y1 - 1, rright - 1, y1, c);
            g.m_280168_().m_85849_();
        }
    }

    /** Fade de los 200t de vida del mensaje: opaco casi todo el tiempo, se apaga en los \u00FAltimos 20t. */
    private static double timeFactor(int age) {
        // Age 0 through 180 gives a value of at least 1, clamped to 1, so the line is fully
        // opaque. Age 190 gives 0.5, squared to 0.25, and age 200 gives 0.
        double d = age / 200.0D;
        d = 1.0D - d;
        d *= 10.0D;
        d = Mth.m_14008_(d, 0.0D, 1.0D);
        return d * d;
    }

    /** Sube por las l\u00EDneas de continuaci\u00F3n hasta la primera l\u00EDnea del mensaje. */
    private static int topOfEntry(List<GuiMessage.Line> lines, int index) {
        int i = index;
        while (i + 1 < lines.size()) {
            GuiMessage.Line above = lines.get(i + 1);   // el slot de arriba = m\u00E1s viejo
            if (above == null || above.f_240367_()) break;
            i++;
        }
        return i;
    }

    // ------------------------------------------------------------ remitente + clic

    /**
     * Remitente de una l\u00EDnea: el primer estilo cuyo insertion es un jugador conectado.
     * Se miran como mucho 120 caracteres; el resultado se guarda por l\u00EDnea.
     */
    private static Sender sender(GuiMessage.Line line, @Nullable ClientPacketListener conn) {
        // The stored result, including NOBODY, is returned without rescanning. A line first seen
        // while conn is null therefore stays NOBODY until SENDERS is cleared.
        Sender cached = SENDERS.get(line);
        if (cached != null) return cached;
        Sender found = NOBODY;
        if (conn != null) {
            String[] name = {null};
            int[] color = {-1};
            int[] count = {0};
            // Visits code points in order and stops at the first style whose insertion
            // conn.m_104938_ resolves, taking that style's color or -1. Otherwise it gives up
            // after 120 code points.
            line.f_240339_().m_13731_((index, style, codePoint) -> {
                String insertion = style.m_131189_();
                if (insertion != null && conn.m_104938_(insertion) != null) {
                    name[0] = insertion;
                    TextColor tc = style.m_131135_();
                    color[0] = tc == null ? -1 : tc.m_131265_();
                    return false;
                }
                return ++count[0] < 120;
            });
            if (name[0] != null) found = new Sender(name[0], color[0]);
        }
        SENDERS.put(line, found);
        return found;
    }

    /** True si en la caja de texto se est\u00E1 escribiendo un comando. */
    private static boolean typingCommand(ChatScreen screen) {
        // Any reflection failure or missing field answers false, so the mouse handlers below then
        // take over clicks as normal.
        if (input == null) return false;
        try {
            Object box = input.get(screen);
            return box instanceof EditBox edit && edit.m_94155_().startsWith("/");
        } catch (Throwable e) { return false; }
    }

    private static boolean overChat(ChatScreen screen, double mx, double my) {
        ChatComponent chat = Minecraft.m_91087_().f_91065_.m_93076_();
        double scale = chat.m_93815_();
        // The horizontal limit is the chat width plus the same 16 pixels of margin as drawing,
        // plus HEAD, scaled to screen pixels.
        int k = Mth.m_14165_(chat.m_93813_() / scale);
        // Ancho del chat m\u00E1s m\u00E1rgenes y la cara.
        if (mx > (k + 16 + HEAD) * scale) return false;
        if (my >= screen.f_96544_ - 14) return false;   // zona de la caja de texto
        int count;
        int scrollPos;
        try {
            count = ((List<?>) trimmed.get(chat)).size();
            scrollPos = scroll.getInt(chat);
        } catch (Throwable e) { return false; }
        // Example: screen height 240, 10 lines, lineH 9 and scale 1 give a hit band of y 110..200.
        // count below scrollPos clamps to 0 lines, which leaves only y exactly at bottom.
        int lines = Math.min(chat.m_93816_(), Math.max(0, count - scrollPos));
        double lineH = 9.0D * (Minecraft.m_91087_().f_91066_.m_232101_().m_231551_() + 1.0D);
        double bottom = screen.f_96544_ - 40;
        return my <= bottom && my >= bottom - lines * (int) lineH * scale;
    }

    /** Evita reentrar al repintar el ChatScreen con el rat\u00F3n corrido por la cara. */
    private static boolean redispatching;

    /**
     * Runs last, so other listeners see the event first. The screen is then redrawn with the mouse
     * x shifted left by the face width in screen pixels, so hover on text drawn H pixels to the
     * right lines up. Example: shift 10 at scale 0.5 moves it 5 pixels.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (redispatching || !(event.getScreen() instanceof ChatScreen screen)
                || !active() || shift() == 0) return;
        if (!overChat(screen, event.getMouseX(), event.getMouseY()) || typingCommand(screen)) return;
        double scale = Minecraft.m_91087_().f_91065_.m_93076_().m_93815_();
        event.setCanceled(true);
        redispatching = true;
        try {
            screen.m_280264_(event.getGuiGraphics(),
                    event.getMouseX() - (int) Math.round(shift() * scale),
                    event.getMouseY(), event.getPartialTick());
        } finally {
            redispatching = false;
        }
    }

    /** Clic sobre el chat: se busca el estilo en la posici\u00F3n sin el desplazamiento de la cara. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Left button only. Command typing or a press outside the chat band passes through
        // untouched.
        if (!(event.getScreen() instanceof ChatScreen screen)
                || event.getButton() != 0 || !active() || shift() == 0) return;
        if (!overChat(screen, event.getMouseX(), event.getMouseY()) || typingCommand(screen)) return;
        ChatComponent chat = Minecraft.m_91087_().f_91065_.m_93076_();
        // The style lookup takes away the face shift in screen pixels. The event is cancelled even
        // when no style is found there.
        Style style = chat.m_93800_(event.getMouseX() - shift() * chat.m_93815_(), event.getMouseY());
        if (style != null) screen.m_5561_(style);
        event.setCanceled(true);
    }

    // ----------------------------------------------------- mensajes de sistema

    /**
     * Oculta los mensajes de sistema cuyo primer jugador (por insertion) est\u00E1 silenciado en
     * el gestor social, salvo que ese jugador seas t\u00FA.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChatReceived(ClientChatReceivedEvent event) {
        // Only non-overlay system messages are checked; player chat and action-bar text pass
        // through.
        if (!(event instanceof ClientChatReceivedEvent.System system) || system.isOverlay()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener conn = mc.m_91403_();
        if (conn == null || event.getMessage() == null) return;
        String[] name = {null};
        int[] seen = {0};   // tope de recorrido, igual que sender()
        // A non-empty Optional stops the visit: true on a known player, false once more than 120
        // characters of text have been passed.
        event.getMessage().m_7451_((style, text) -> {
            String insertion = style.m_131189_();
            if (insertion != null && conn.m_104938_(insertion) != null) {
                name[0] = insertion;
                return Optional.of(true);
            }
            seen[0] += text.length();
            return seen[0] > 120 ? Optional.of(false) : Optional.empty();
        }, Style.f_131099_);   // estilo base vac\u00EDo
        if (name[0] == null) return;
        PlayerInfo info = conn.m_104938_(name[0]);
        // Cancelled only when the player is still listed, a local player exists, the sender is not
        // that local player, and mc.m_91266_().m_100686_ is true for the sender's id.
        if (info != null && mc.f_91074_ != null
                && !info.m_105312_().getId().equals(mc.f_91074_.m_20148_())
                && mc.m_91266_().m_100686_(info.m_105312_().getId())) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------ marco del input (solo con el chat abierto)

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen) || !active()) return;
        ClientConfig.ChatSkin cfg = cfg();
        if (!cfg.inputFrame) return;
        GuiGraphics g = event.getGuiGraphics();
        int accent = INPUT_COLOR.get(cfg.inputAccent, 0xFFB84D);
        // The frame hugs the input box: x 2 to width-2, y height-14 to height-2, matching the band
        // overChat excludes.
        int x0 = 2, x1 = screen.f_96543_ - 2;
        int y0 = screen.f_96544_ - 14, y1 = screen.f_96544_ - 2;
        // The same accent gets two alphas: the top and bottom edges fade from strong on the left
        // to soft on the right, and the left side is strong while the right side is soft.
        int strong = 0xE0000000 | accent, soft = 0x30000000 | accent;
        g.m_280168_().m_85836_();                    // por encima de la caja de texto
        g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
        PanelRenderer.hGradient(g, x0, y0 - 1, x1, y0, strong, soft);
        PanelRenderer.hGradient(g, x0, y1, x1, y1 + 1, strong, soft);
        g.m_280509_(x0 - 1, y0, x0, y1, strong);
        g.m_280509_(x1, y0, x1 + 1, y1, soft);
        g.m_280168_().m_85849_();
    }
}
