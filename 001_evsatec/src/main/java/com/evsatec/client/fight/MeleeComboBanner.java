/*
 * Draws the client-side melee combo notifications and keeps the combo list that the combo menu
 * screens use. Server messages come in through handle and handleList and are stored in static
 * fields. The OVERLAY lambda redraws from those fields every frame and times each show against the
 * wall clock. A show expires when its age leaves its window, or when the clock runs backwards. The
 * class also sends list requests with a one-second cooldown and a four-second timeout, and it
 * exposes chip-measuring and chip-drawing helpers so that menus can lay out the same sequences.
 * Logging out clears all shows and the list.
 */
package com.evsatec.client.fight;

import com.evsatec.EvsaTec;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.client.kick.KickClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.MeleeComboS2C;
import com.evsatec.fight.MeleeListC2S;
import com.evsatec.fight.MeleeListS2C;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the client event bus so that onLoggedOut runs automatically. Every member is
 * static, so each client has one shared set of state.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MeleeComboBanner {

    // ====================================================================
    //  Estado do show (último toast DONE / TAKEN / hint de menu ativo)
    // ====================================================================

    /** Barrinhas cinéticas radiais (tingidas pela cor do combo). */
    private static final ResourceLocation SPEED_LINES =
            EvsaTec.id("textures/gui/speed_lines.png");

    /**
     * Full lifetime of a completion show in milliseconds; renderDone also begins its fade 380 ms
     * before this.
     */
    private static final long DONE_MS = 2200;
    /**
     * Lifetime of the being-hit banner; renderTaken starts fading 320 ms before it ends.
     */
    private static final long TAKEN_MS = 1800;
    /**
     * A request with no reply after this long makes listStatus report UNSUPPORTED instead of
     * LOADING.
     */
    private static final long LIST_TIMEOUT_MS = 4_000;

    /**
     * These heights match the two values drawChip picks: 23 with a caption, 13 without one.
     */
    public static final int CHIP_H = 23;
    public static final int CHIP_SMALL_H = 13;

    /**
     * Holds one received message together with its resolved display name, its start time and a
     * fixed angle, so a show looks the same on every frame.
     */
    private static final class Shown {
        final MeleeComboS2C msg;
        final Component name;
        final long start;
        final float angle; // rotação fixa de cada show

        Shown(MeleeComboS2C msg, long start) {
            this.msg = msg;
            this.name = comboName(msg.nameKey, msg.name);
            this.start = start;
            // Turns the start time into an angle from 0 to 359.9 degrees; for example 1234567 %
            // 3600 = 3367, which gives 336.7. That angle sets the phase of the shake and the
            // rotation of the flash.
            this.angle = (float) ((start % 3600) / 10.0);
        }
    }

    /**
     * At most one show of each kind exists, and a newer message of the same kind replaces the
     * older one.
     */
    @Nullable private static Shown done;
    @Nullable private static Shown taken;
    @Nullable private static Shown hint;
    /**
     * Wall-clock time at which the hint is due to end; the hint fades out over the 250 ms on
     * either side of it.
     */
    private static long hintUntil;

    // Lista pedida pelo menu.
    @Nullable private static MeleeListS2C list;
    /**
     * Time the last list arrived, used by listAgeMs.
     */
    private static long listAt;
    /**
     * Goes up on every received list and on every logout, so screens can tell that their cached
     * view of the list is stale.
     */
    private static int listVersion;
    /**
     * Time of the last request actually sent; 0 means none since login, which listStatus reports
     * as NONE.
     */
    private static long requestedAt;
    /**
     * Set when the connection is missing or the server side does not have the fight channel.
     */
    private static boolean noChannel;

    private MeleeComboBanner() {}

    // ====================================================================
    //  Overlay
    // ====================================================================

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    /**
     * Sends each combo message to a show by its type. Type 0 is the performer's completion, type 1
     * is being hit, and type 3 is the menu hint. Every other type only forces the aura.
     */
    public static void handle(MeleeComboS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        switch (msg.type) {
            case 0 -> {
                done = new Shown(msg, now);
                // The aura is forced on the performer when the completion arrives. hint is then
                // cleared, so the completion banner replaces the menu hint at once.
                DmzAuraForce.force(msg.performerId, 40, msg.color, 40); // aura de 2s no acerto
                hint = null; // some o hint na hora
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        MainSounds.CRITICO2.get(), 0.80f, 0.70f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12314_, 0.60f, 1.0f));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12316_, 0.70f, 0.80f));
            }
            // A new hit replaces the previous taken banner and restarts its timer.
            case 1 -> {
                taken = new Shown(msg, now);
                // Impacto na vítima.
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        MainSounds.KNOCKBACK_CHARACTER.get(), 0.7f, 0.6f));
            }
            case 3 -> { // hint das sequências de menu (reutiliza o banner)
                // A step of zero or below, or an empty combo id, means the sequence has ended or
                // been cancelled, so the hint is dropped.
                if (msg.step <= 0 || msg.comboId.isEmpty()) {
                    hint = null;
                } else {
                    hint = new Shown(msg, now);
                    // The message's ticks are converted to milliseconds at 50 per tick, with a
                    // floor of 500: 20 ticks give 1000 ms, and 5 ticks would give 250 ms, so the
                    // floor applies.
                    hintUntil = now + Math.max(500L, msg.ticks * 50L);
                }
            }
            default -> {
                // A zero performer id is taken to mean there is no one to apply the aura to.
                if (msg.performerId != 0) {
                    DmzAuraForce.force(msg.performerId, 40, msg.color, 40);
                }
            }
        }
    }

    /**
     * Keeps the latest list and its arrival time. A reply proves the channel works, so noChannel
     * is cleared.
     */
    public static void handleList(MeleeListS2C msg) {
        list = msg;
        listAt = System.currentTimeMillis();
        listVersion++;
        noChannel = false;
    }

    /** Pede a lista de combos ao servidor (cooldown anti-spam de 1s; sem canal = sem suporte). */
    public static void requestList() {
        // Without a connection, or when the remote side lacks the fight channel, the request is
        // dropped and the status becomes UNSUPPORTED.
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        if (conn == null || !FightNetwork.CHANNEL.isRemotePresent(conn.m_104910_())) {
            noChannel = true;
            return;
        }
        noChannel = false;
        long now = System.currentTimeMillis();
        // Calls made within a second of the last sent request do nothing, so a screen can call
        // this every frame.
        if (now - requestedAt < 1000) return;
        requestedAt = now;
        FightNetwork.sendToServer(new MeleeListC2S());
    }

    /** Estado da lista. */
    public enum ListStatus { NONE, LOADING, READY, UNSUPPORTED }

    /**
     * The order of checks matters: a missing channel beats a cached list, and a cached list beats
     * any pending request. UNSUPPORTED is also returned after a request has gone unanswered for
     * more than four seconds.
     */
    public static ListStatus listStatus() {
        if (noChannel) return ListStatus.UNSUPPORTED;
        if (list != null) return ListStatus.READY;
        if (requestedAt <= 0L) return ListStatus.NONE;
        return System.currentTimeMillis() - requestedAt > LIST_TIMEOUT_MS
                ? ListStatus.UNSUPPORTED : ListStatus.LOADING;
    }

    @Nullable
    public static MeleeListS2C list() {
        return list;
    }

    public static int listVersion() {
        return listVersion;
    }

    /**
     * Returns 0 when there is no list. The result is clamped at 0, so a clock that moved backwards
     * does not give a negative age.
     */
    public static long listAgeMs() {
        if (list == null) return 0L;
        return Math.max(0L, System.currentTimeMillis() - listAt);
    }

    /**
     * Atualiza a lista se ela nunca veio OU está mais velha que {@code maxAgeMs} (com o cooldown
     * ainda segurando spam de rede).
     */
    public static void refreshIfOlder(long maxAgeMs) {
        // Goes through requestList, so the one-second cooldown and the channel check still apply.
        if (list == null || listAgeMs() > maxAgeMs) requestList();
    }

    /**
     * Clears the shows and the list. It resets requestedAt to 0 so the status returns to NONE, and
     * it bumps listVersion so open screens drop the old list. hintUntil and listAt are left as
     * they are; they are only read while a hint or a list exists.
     */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        done = null;
        taken = null;
        hint = null;
        list = null;
        requestedAt = 0L;
        noChannel = false;
        listVersion++;
    }

    // ====================================================================
    //  Helpers compartilhados com o menu de combos (telas)
    // ====================================================================

    /** Nome exibível: tradução do nameKey se existir; senão o name literal do wire. */
    public static Component comboName(String nameKey, String name) {
        // The translation key is used only if it is non-null, non-empty and has a translation
        // loaded.
        if (nameKey != null && !nameKey.isEmpty() && I18n.m_118936_(nameKey)) {
            return Component.m_237115_(nameKey);
        }
        // The fallback is the literal wire name, and a null name becomes an empty literal.
        return Component.m_237113_(name == null ? "" : name);
    }

    /** Nome do dono do combo (chave traduzível ou nome literal). */
    public static Component masterName(String masterKey, String masterName) {
        return comboName(masterKey, masterName);
    }

    /**
     * The key is built from the lower-cased token, so 'K' and 'k' use the same key.
     */
    public static Component tokenName(char token) {
        return Component.m_237115_("evsatec.melee.token."
                + Character.toLowerCase(token));
    }

    /**
     * ARGB with full alpha. Any character not listed here, including 'P', gets the near-white
     * default.
     */
    public static int tokenColor(char token) {
        return switch (token) {
            case 'K' -> 0xFFFF9A3D; // kick — laranja
            case 'U' -> 0xFFFFD54A; // uppercut — amarelo
            case 'C' -> 0xFFFF5A5A; // crush (hold) — vermelho
            case 'R' -> 0xFF7FE0FF; // rush — ciano
            default -> 0xFFF2F2F7; // punch e demais
        };
    }

    /** Tokens válidos (PKUCR) de uma string de input, em ordem. */
    public static char[] tokens(String input) {
        // Keeps only the route letters, upper-cased and in their original order. For example
        // "pkXr" becomes P, K, R; a null input gives an empty array.
        StringBuilder sb = new StringBuilder();
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                char c = Character.toUpperCase(input.charAt(i));
                if ("PKUCR".indexOf(c) >= 0) sb.append(c);
            }
        }
        return sb.toString().toCharArray();
    }

    // ---- Teclas reais das rotas ----

    private static KeyMapping attackKey() {
        return Minecraft.m_91087_().f_91066_.f_92096_; // atacar
    }

    private static KeyMapping sneakKey() {
        return Minecraft.m_91087_().f_91066_.f_92090_; // agachar
    }

    private static KeyMapping kickKey() {
        return KickClient.KEY; // chute (tecla do mod)
    }

    /** Botões-base de uma rota (hold/modificadores anotados à parte). */
    private static KeyMapping[] keysOf(char token) {
        // Each token maps to the bindings the player presses. Two-key routes pair the sneak
        // binding with kick or attack.
        return switch (token) {
            case 'P' -> new KeyMapping[]{attackKey()};
            case 'K' -> new KeyMapping[]{kickKey()};
            case 'U' -> new KeyMapping[]{sneakKey(), kickKey()};
            case 'R' -> new KeyMapping[]{sneakKey(), attackKey()};
            // 'C' and any other character share the attack binding. For 'C', drawChip passes the
            // hold flag so the mouse icon gets an extra mark.
            default -> new KeyMapping[]{attackKey()}; // 'C': o hold mostra o modificador via anotação
        };
    }

    /** 0 = esquerdo, 1 = direito, 2 = meio; -1 = não é mouse. */
    private static int mouseButton(KeyMapping km) {
        // Only MOUSE bindings with codes 0 to 2 count as buttons that drawMouse can picture. Any
        // other code returns -1 and is shown as text.
        InputConstants.Key key = km.getKey();
        if (key.m_84868_() != InputConstants.Type.MOUSE) return -1;
        int v = key.m_84873_();
        return v >= 0 && v <= 2 ? v : -1;
    }

    private static Component keyText(KeyMapping km) {
        // An unbound mapping is shown as a dash; drawChip colours it red.
        if (km.m_90862_()) return Component.m_237113_("—"); // não vinculada
        InputConstants.Key key = km.getKey();
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            int v = key.m_84873_();
            // These key codes are given fixed short labels; other keys use the mapping's own
            // display name.
            if (v == 340 || v == 344) return Component.m_237113_("⇧ Shift");
            if (v == 341 || v == 345) return Component.m_237113_("Ctrl");
            if (v == 342 || v == 346) return Component.m_237113_("Alt");
        }
        Component c = km.m_90863_();
        String s = c.getString();
        // Names longer than 10 characters are cut to 9 plus an ellipsis, 10 characters in all, so
        // a chip does not grow too wide.
        return s.length() > 10 ? Component.m_237113_(s.substring(0, 9) + "…") : c;
    }

    // ---- Medidas (usadas também pelo menu, para centralizar as sequências) ----

    private static int partWidth(Font font, KeyMapping km) {
        // Must match what drawChip draws: 9 px for a bound mouse button, otherwise the text width
        // plus 3 px padding on each side.
        return mouseButton(km) >= 0 && !km.m_90862_() ? 9 : font.m_92852_(keyText(km)) + 6;
    }

    /**
     * Adds the separator between keys, the width of "+" plus 4 px, so it matches the advance in
     * drawChip. With a 6 px "+", a 41 px Shift label and a 9 px mouse, 'R' measures 41 + 10 + 9 =
     * 60.
     */
    private static int keysWidth(Font font, char token) {
        KeyMapping[] keys = keysOf(token);
        int w = 0;
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) w += font.m_92895_("+") + 4;
            w += partWidth(font, keys[i]);
        }
        return w;
    }

    /** Largura de um chip; com caption, também cabe a legenda. */
    public static int chipWidth(Font font, char token, boolean caption) {
        // Key width plus 8 px margin. With a caption, the chip also fits the caption drawn at 0.75
        // scale: keys of 60 give 68, and a 100 px caption gives ceil(75) + 8 = 83, so the chip is
        // 83 wide.
        int w = keysWidth(font, token) + 8;
        if (caption) w = Math.max(w, (int) Math.ceil(font.m_92852_(captionOf(token)) * 0.75f) + 8);
        return w;
    }

    private static Component captionOf(char token) {
        return token == 'C' ? Component.m_237115_("evsatec.melee.token.c.hold")
                : tokenName(token);
    }

    /**
     * Desenha um chip (retângulo com borda da cor do botão e as teclas dentro).
     * {@code y} é o topo; {@code caption} desenha o nome embaixo (modo banner de acerto).
     * Devolve a largura desenhada.
     */
    public static int drawChip(GuiGraphics g, Font font, char token, int x, int y,
                               float alpha, boolean caption, boolean highlight) {
        // The width is computed before the alpha check, so even a chip too faint to draw still
        // returns its width and callers keep their layout.
        int w = chipWidth(font, token, caption);
        int h = caption ? 23 : 13;
        int color = tokenColor(token);
        float a = Mth.m_14036_(alpha, 0f, 1f);
        // Nearly invisible chips skip all drawing.
        if (a < 0.03f) return w;

        // The background is three overlapping strips that leave the four corner pixels empty,
        // which gives the cut corners. The border is then drawn on top along the same edges.
        int bg = RadarArt.fade(0xE40C0C14, a);
        int border = RadarArt.fade(color, a * (highlight ? 1.0f : 0.70f));
        // borda com cantos cortados + fundo
        g.m_280509_(x + 1, y, x + w - 1, y + h, bg);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, bg);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, bg);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, border);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, border);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, border);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, border);
        // A second strip in the token colour sits just inside the bottom border.
        g.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, RadarArt.fade(color, a * 0.45f)); // faixa base

        // The keys are centred inside the chip, which matters when a caption made the chip wider
        // than its keys.
        int kx = x + (w - keysWidth(font, token)) / 2;
        int ky = y + 2;
        int white = RadarArt.fade(0xFFFFFFFF, a);
        KeyMapping[] keys = keysOf(token);
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                g.m_280056_(font, "+", kx + 2, ky + 1, RadarArt.fade(0xFFB0B0C0, a), false);
                kx += font.m_92895_("+") + 4;
            }
            KeyMapping km = keys[i];
            // An unbound mapping always takes the text branch so its dash label shows, even if its
            // key is a mouse button.
            int button = km.m_90862_() ? -1 : mouseButton(km);
            if (button >= 0) {
                // Drawn 1 px inside a 9 px slot, so a 7 px wide icon is centred; the advance
                // matches partWidth.
                drawMouse(g, kx + 1, ky, button, color, a, token == 'C');
                kx += 9;
            } else {
                Component t = keyText(km);
                int tw = font.m_92852_(t) + 6;
                g.m_280509_(kx, ky, kx + tw, ky + 9, RadarArt.fade(0xFF20202C, a));
                g.m_280509_(kx, ky + 9, kx + tw, ky + 10, RadarArt.fade(color, a * 0.6f)); // faixa da cor
                g.m_280614_(font, t, kx + 3, ky + 1,
                        km.m_90862_() ? RadarArt.fade(0xFFFF6A5A, a) : white, false);
                kx += tw;
            }
        }

        // The caption is translated to the chip centre and 13 px down, then scaled to 0.75. It is
        // drawn at minus half its unscaled width, so it stays centred after scaling.
        if (caption && a > 0.05f) {
            Component cap = captionOf(token);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2f, y + 13f, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            g.m_280614_(font, cap, -font.m_92852_(cap) / 2, 0, RadarArt.fade(color, a), false);
            g.m_280168_().m_85849_();
        }
        return w;
    }

    /** Mouse minimalista pintado em pixels: 0=esquerdo, 1=direito, 2=meio. Cabe em 9x10. */
    private static void drawMouse(GuiGraphics g, int x, int y, int button, int color,
                                  float a, boolean hold) {
        // The body is drawn first and the dark inner area over it. The divider lines are then
        // redrawn in the body colour, and the chosen button area is tinted last.
        int body = RadarArt.fade(0xFFE8E8F0, a);
        int dark = RadarArt.fade(0xFF30303C, a);
        int mark = RadarArt.fade(color, a);
        g.m_280509_(x + 1, y, x + 6, y + 1, body);               // topo
        g.m_280509_(x, y + 1, x + 7, y + 9, body);               // corpo
        g.m_280509_(x + 1, y + 9, x + 6, y + 10, body);          // base
        g.m_280509_(x + 1, y + 1, x + 6, y + 9, dark);           // miolo
        g.m_280509_(x + 1, y + 4, x + 6, y + 5, body);           // divisória horizontal
        g.m_280509_(x + 3, y + 1, x + 4, y + 4, body);           // divisória vertical da scroll
        // Any value other than 0 or 1 marks the scroll area, though mouseButton only passes 0 to
        // 2.
        switch (button) {                                         // metade do botão pintada de cor
            case 0 -> g.m_280509_(x + 1, y + 1, x + 3, y + 4, mark); // esquerdo
            case 1 -> g.m_280509_(x + 4, y + 1, x + 6, y + 4, mark); // direito
            default -> g.m_280509_(x + 3, y + 1, x + 4, y + 4, mark); // scroll
        }
        // The hold mark fills part of the lower body, below the divider.
        if (hold) g.m_280509_(x + 2, y + 6, x + 5, y + 8, mark); // corpo do badge de hold
    }

    /**
     * The 10 px gap per arrow must match the x += cw + 10 step in renderDone, or a centred row
     * would drift.
     */
    private static int rowWidth(Font font, char[] tokens, boolean caption) {
        int w = 0;
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) w += 10; // seta "›"
            w += chipWidth(font, tokens[i], caption);
        }
        return w;
    }

    // ====================================================================
    //  Render
    // ====================================================================

    private static void render(GuiGraphics g, int w, int h) {
        // Draws the three shows from the back forward: hint, then taken, then done, so the
        // completion is drawn last and on top.
        Minecraft mc = Minecraft.m_91087_();
        // Returns early when the checked option flag is set or the checked client field is null.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;

        // Atrás: hint fixo da sequência ativa (menu).
        Shown hi = hint;
        // Each field is read once into a local so the null check and the drawing use the same
        // object. Expired shows are cleared here rather than by a timer.
        if (hi != null) {
            if (now > hintUntil + 250) hint = null; else renderHint(g, font, w, h, hi, now);
        }
        // An age above the lifetime, or below zero after a clock step backwards, ends the show.
        Shown tk = taken;
        if (tk != null) {
            long age = now - tk.start;
            if (age > TAKEN_MS || age < 0) taken = null;
            else renderTaken(g, font, w, h, tk, age);
        }
        Shown dn = done;
        if (dn != null) { // acima de tudo: a conclusão é o show principal
            long age = now - dn.start;
            if (age > DONE_MS || age < 0) done = null;
            else renderDone(g, font, w, h, dn, age);
        }
    }

    /** Acerto: show forte, tinto pela cor do combo. */
    private static void renderDone(GuiGraphics g, Font font, int w, int h, Shown s, long age) {
        MeleeComboS2C m = s.msg;
        // The alpha byte of the combo colour is dropped so that later (alpha << 24) | rgb values
        // carry only the computed alpha.
        int rgb = m.color & 0x00FFFFFF;
        int accent = 0xFF000000 | rgb;
        // in reaches 1 at 120 ms and drives the pop. out ramps from 0 to 1 over the last 380 ms,
        // from 1820 to 2200.
        float in = Mth.m_14036_(age / 120f, 0f, 1f);
        float out = Mth.m_14036_((age - (DONE_MS - 380)) / 380f, 0f, 1f);
        float appear = RadarArt.pop(in);
        // Opacity fades in over 50 ms and fades out on a curve. At age 2010, out = 190 / 380 =
        // 0.5, so alpha = 1 - 0.25 = 0.75.
        float alpha = Mth.m_14036_(age / 50f, 0f, 1f) * (1f - out * out);
        if (alpha <= 0.02f) return;

        // scale is 1.6 when pop gives 0 and 1.0 when it gives 1, which makes the banner shrink
        // into place.
        float scale = 1.6f - 0.6f * appear;                       // estoura por cima e assenta
        // The shake decays in a straight line from 5 px at age 0 to none at 360 ms; at 180 ms it
        // is 2.5 px.
        float shake = age < 360 ? (1f - age / 360f) * 5f : 0f;    // tremidinha pós-impacto
        // The shown angle offsets the phase, so each show shakes along its own path.
        float sx = shake * Mth.m_14031_(age * 0.9f + s.angle);
        float sy = shake * Mth.m_14089_(age * 1.3f + s.angle);
        float cx = w / 2f + sx;
        // The banner centre sits a quarter of the way down the screen and rises up to 16 px while
        // fading out.
        float cy = h * 0.25f - out * 16f + sy;

        Component name = s.name;
        // Math.max(1, ...) prevents a division by zero when the name is empty.
        int rawW = Math.max(1, font.m_92852_(name));
        // The name aims to fill 72% of the screen width, kept between 1.3 and 2.6. On a 480 px
        // screen, a 100 px name gives 3.456, clamped to 2.6; 200 px gives 1.728; 400 px gives
        // 0.864, raised to 1.3.
        float nameScale = Mth.m_14036_(Math.min(2.6f, (w * 0.72f) / rawW), 1.3f, 2.6f);
        int nameW = (int) (rawW * nameScale);
        // The band extends 64 px past each side of the scaled name.
        int bandHalfW = nameW / 2 + 64;
        // At nameScale 2.6: (int) 11.7 = 11, plus 9, gives a half-height of 20.
        int bandHalfH = (int) (9f * nameScale * 0.5f) + 9;       // a faixa acompanha a escala do nome

        // Lampejo radial de impacto pela cor do combo (some em ~0,5s, pode ficar desligado).
        if (age < 560 && GalaxyConfig.client().comboEntryFx) {
            float k = 1f - age / 560f;
            // The flash fades in a straight line over 560 ms. Its texture is drawn at 1.4 times
            // the larger screen side so the rotating square still covers the screen.
            int size = (int) (Math.max(w, h) * 1.4f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The shader colour tints the white texture with the combo colour. It is reset to
            // white afterwards; without that reset, everything drawn later would keep the tint.
            g.m_280246_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f, 0.4f * k * alpha);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(s.angle + age * 0.03f));
            g.m_280411_(SPEED_LINES, -size / 2, -size / 2, size, size, 0, 0, 512, 512, 512, 512);
            g.m_280168_().m_85849_();
            g.m_280246_(1f, 1f, 1f, 1f);
        }

        // Faixa: entra varrendo da esquerda com leve cunha,
        // painel escuro com borda na cor do combo, brilho de topo e estelinhas.
        float slide = 1f - RadarArt.ease(Mth.m_14036_(age / 150f, 0f, 1f));
        // The band is capped at 225/255 alpha, so even at full alpha it stays slightly
        // see-through.
        int ba = Mth.m_14045_((int) (alpha * 225), 0, 255);
        g.m_280168_().m_85836_();
        // slide goes from 1 to 0 over 150 ms. It starts the band 70% of the screen width to the
        // left and moves it into place.
        g.m_280168_().m_252880_(cx - slide * w * 0.7f, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-4f));
        // Every rectangle after this is drawn in band space, centred on (0, 0) and tilted -4
        // degrees.
        g.m_280509_(-bandHalfW, -bandHalfH, bandHalfW, bandHalfH, (ba << 24) | 0x07070C);
        g.m_280509_(-bandHalfW, -bandHalfH - 2, bandHalfW, -bandHalfH, (ba << 24) | rgb);
        g.m_280509_(-bandHalfW, bandHalfH, bandHalfW, bandHalfH + 2, (ba << 24) | rgb);
        g.m_280509_(-bandHalfW, -bandHalfH + 1, bandHalfW, -bandHalfH + 2,
                Mth.m_14045_((int) (ba * 0.25f), 0, 255) << 24 | 0xFFFFFF);
        // Seven 3 px columns on each side, each one 2 px shorter at top and bottom and fainter by
        // a seventh. At i = 6 the inset is 12 and the alpha is ba / 7.
        for (int i = 0; i < 7; i++) { // cunhas dos dois lados
            int c = Mth.m_14045_((int) (ba * (1f - i / 7f)), 0, 255) << 24 | 0x07070C;
            int inset = i * 2;
            g.m_280509_(bandHalfW + i * 3, -bandHalfH + inset, bandHalfW + 3 + i * 3,
                    bandHalfH - inset, c);
            g.m_280509_(-bandHalfW - 3 - i * 3, -bandHalfH + inset, -bandHalfW - i * 3,
                    bandHalfH - inset, c);
        }
        int span = bandHalfW * 2;
        for (int i = 0; i < 10; i++) { // estelinhas passando dentro da faixa
            // The modulo keeps each streak's row inside the band. The max(4, ...) keeps the
            // divisor positive when the band is very thin.
            int ly = -bandHalfH + 3 + (i * 7) % Math.max(4, bandHalfH * 2 - 6);
            int len = 24 + (i * 37) % 70;
            // Each streak moves at 1.6 px per ms from its own start offset and wraps around the
            // band width. Its right end is clipped at the band edge, and streaks 0, 3, 6 and 9 use
            // the combo colour.
            int lx = (int) ((age * 1.6f + i * 157) % span) - bandHalfW;
            g.m_280509_(lx, ly, Math.min(bandHalfW, lx + len), ly + 1,
                    Mth.m_14045_((int) (ba * 0.22f), 0, 255) << 24
                            | ((i % 3 == 0) ? rgb : 0xFFFFFF));
        }
        g.m_280168_().m_85849_();

        // Medalhão radar à esquerda: ícone, anel e corona na cor do combo.
        float ex = cx - nameW / 2f * scale - 34f;
        // The medallion sits 34 px left of the scaled name's left edge, and its radius grows and
        // shrinks with scale.
        float ey = cy;
        float er = 13f * scale;
        RadarArt.glow(g, ex, ey, er * 1.9f, RadarArt.fade(accent, 0.55f * alpha), RadarArt.fade(accent, 0f));
        RadarArt.glow(g, ex, ey, er, RadarArt.fade(0xF00A0A12, alpha), RadarArt.fade(0xF0141420, alpha));
        RadarArt.ring(g, ex, ey, er, 2.2f, RadarArt.fade(accent, alpha), 0, 0f);
        RadarArt.ring(g, ex, ey, er + 4f, 1f, RadarArt.fade(accent, 0.7f * alpha), 6, age * 0.004f);
        // An empty icon string falls back to "M".
        Component icon = Component.m_237113_(m.icon.isEmpty() ? "M" : m.icon)
                .m_130940_(ChatFormatting.BOLD);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ex, ey, 0);
        g.m_280168_().m_85841_(1.6f * scale, 1.6f * scale, 1f);
        outlined(g, font, icon, -font.m_92852_(icon) / 2, -4, rgb, alpha);
        g.m_280168_().m_85849_();

        // Título caindo em cima da faixa.
        Component title = Component.m_237115_("evsatec.melee.banner.title")
                .m_130940_(ChatFormatting.BOLD);
        // The title waits 60 ms and then eases in over 120 ms, sliding up to 40 px in from the
        // left.
        float titleIn = Mth.m_14036_((age - 60) / 120f, 0f, 1f);
        if (titleIn > 0f) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx - (1f - RadarArt.ease(titleIn)) * 40f,
                    cy - bandHalfH - 11f, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-4f));
            g.m_280168_().m_85841_(1.15f, 1.15f, 1f);
            outlined(g, font, title, -font.m_92852_(title) / 2, -4, rgb, alpha * titleIn);
            g.m_280168_().m_85849_();
        }

        // Nome do combo, inclinado, na cor do combo.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-4f));
        g.m_280168_().m_85841_(nameScale * scale, nameScale * scale, 1f);
        // Offsets are in unscaled units because the scale comes after the translate, so -rawW / 2
        // keeps the name centred.
        outlined(g, font, name, -rawW / 2, -4, rgb, alpha);
        g.m_280168_().m_85849_();

        // "por Mestre" sob o nome.
        Component master = masterName(m.masterKey, m.masterName);
        // The byline appears only when the master name resolves to a non-empty string.
        if (!master.getString().isEmpty()) {
            Component by = Component.m_237110_("evsatec.melee.banner.by", master);
            g.m_280168_().m_85836_();
            // The byline's width is multiplied by 0.8 to match its scale, so its right edge lines
            // up with the right edge of the scaled name.
            g.m_280168_().m_252880_(cx + nameW / 2f - font.m_92852_(by) * 0.8f,
                    cy + bandHalfH + 3f, 0);
            g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
            g.m_280614_(font, by, 0, 0, RadarArt.fade(0xFFD8D8E6, alpha), true);
            g.m_280168_().m_85849_();
        }

        // A sequência completa, botão a botão, pipocando um por um.
        char[] tokens = tokens(m.input);
        // The chip row is centred from rowWidth with captions on, 20 px below the band.
        if (tokens.length > 0) {
            int rowW = rowWidth(font, tokens, true);
            int x = (int) (cx - rowW / 2f);
            int y = (int) (cy + bandHalfH + 20f);
            for (int i = 0; i < tokens.length; i++) {
                // Chip i pops in from 160 + 60·i ms over 140 ms; chip 2 starts at 280 ms and is
                // full at 420 ms.
                float t = Mth.m_14036_((age - 160 - i * 60L) / 140f, 0f, 1f);
                int cw = chipWidth(font, tokens[i], true);
                if (t > 0f) {
                    float pop = RadarArt.pop(t);
                    g.m_280168_().m_85836_();
                    // Translating to the chip centre (half of the 23 px caption height) makes the
                    // pop scale around the middle of the chip, not its corner.
                    g.m_280168_().m_252880_(x + cw / 2f, y + 11.5f, 0);
                    g.m_280168_().m_85841_(pop, pop, 1f);
                    drawChip(g, font, tokens[i], -cw / 2, -11, alpha * t, true, false);
                    g.m_280168_().m_85849_();
                }
                // An arrow waits until its chip is visible enough, so arrows appear together with
                // their chips.
                if (i < tokens.length - 1 && alpha * t > 0.03f) {
                    g.m_280056_(font, "›", x + cw + 3, y + 11 - 4, RadarArt.fade(accent, alpha * t), true);
                }
                // x advances even for chips not yet shown, so every chip keeps its final position.
                x += cw + 10;
            }
        }
    }

    /** Levou hit: faixa curta na cor do combo. */
    private static void renderTaken(GuiGraphics g, Font font, int w, int h, Shown s, long age) {
        MeleeComboS2C m = s.msg;
        int rgb = m.color & 0x00FFFFFF;
        // Fades in over 110 ms and fades out in a straight line over the last 320 ms, from 1480 to
        // 1800.
        float in = Mth.m_14036_(age / 110f, 0f, 1f);
        // Unlike renderDone, the out term here is not squared.
        float out = Mth.m_14036_((age - (TAKEN_MS - 320)) / 320f, 0f, 1f);
        float alpha = in * (1f - out);
        if (alpha <= 0.02f) return;

        // Like renderDone, but gentler: a 3 px shake that decays by 260 ms, and an 8 px rise while
        // fading out.
        float scale = 1.25f - 0.25f * RadarArt.pop(in);
        float shake = age < 260 ? (1f - age / 260f) * 3f : 0f;
        float cx = w / 2f + shake * Mth.m_14031_(age * 1.1f);
        float cy = h * 0.32f + shake * Mth.m_14089_(age * 0.8f) - out * 8f;

        // An empty performer name is shown as "?". The combo name is copied so it can be
        // recoloured in the combo colour without changing the shown's own component.
        MutableComponent who = Component.m_237113_(
                m.performerName.isEmpty() ? "?" : m.performerName).m_130940_(ChatFormatting.WHITE);
        MutableComponent combo = s.name.m_6881_().m_130938_(st -> st.m_178520_(rgb));
        Component text = Component.m_237110_("evsatec.melee.banner.taken", who, combo);
        int tw = font.m_92852_(text);
        float ts = 1.3f * scale;
        // The half-width includes the 1.3 × scale text scaling plus 14 px padding on each side.
        int halfW = (int) (tw * ts / 2f) + 14;

        // The banner is capped at 200/255 alpha and tilted the other way (3 degrees) from the
        // completion band.
        int a = Mth.m_14045_((int) (alpha * 200), 0, 255);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(3f));
        g.m_280509_(-halfW, -9, halfW, 9, (a << 24) | 0x0A0608);
        g.m_280509_(-halfW, -10, halfW, -9, (a << 24) | rgb);
        g.m_280509_(-halfW, 9, halfW, 10, (a << 24) | rgb);
        g.m_280168_().m_85841_(ts, ts, 1f);
        // Uses the plain outline because the text mixes white and combo-coloured parts.
        outlinedPlain(g, font, text, -tw / 2, -4, alpha);
        g.m_280168_().m_85849_();
    }

    /** Hint fixo do menu: nome do combo + chips, acertados marcados em verde. */
    private static void renderHint(GuiGraphics g, Font font, int w, int h, Shown s, long now) {
        MeleeComboS2C m = s.msg;
        // Fades in over 120 ms. out runs from 250 ms before hintUntil to 250 ms after it, which is
        // the point where render clears the hint.
        long age = now - s.start;
        float in = Mth.m_14036_(age / 120f, 0f, 1f);
        float out = Mth.m_14036_((now - (hintUntil - 250)) / 500f, 0f, 1f);
        float alpha = in * (1f - out);
        if (alpha <= 0.02f) return;
        int rgb = m.color & 0x00FFFFFF;

        // Placed just right of the screen centre. Its size and position do not follow scale or
        // shake.
        int x = w / 2 + 42; // à direita do centro da tela
        int y = h / 2 + 2;
        // The combo name is bold in the combo colour. The step/total counter after it is reset to
        // white and not bold so that it does not inherit the name's style.
        MutableComponent head = s.name.m_6881_().m_130938_(st -> st.m_178520_(rgb).m_131136_(true))
                .m_7220_(Component.m_237113_("  " + m.step + "/" + m.total)
                        .m_130938_(st -> st.m_178520_(0xFFFFFF).m_131136_(false)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
        g.m_280614_(font, head, 0, 0, RadarArt.fade(0xFFFFFFFF, alpha), true);
        g.m_280168_().m_85849_();

        char[] tokens = tokens(m.input);
        int cx = x;
        int cy = y + 10;
        // Pulse swings between 0.2 and 1.0 of the highlight rim's strength.
        float pulse = 0.6f + 0.4f * (float) Math.sin(now / 110.0);
        for (int i = 0; i < tokens.length; i++) {
            // Tokens before the step are finished, the one at the step is next, and the rest are
            // pending. With P K U R at step 2, P and K are checked, U pulses and R is dimmed.
            boolean doneTok = i < m.step;
            boolean next = i == m.step;
            // Finished chips fade to 0.45 and pending chips to 0.7, so the next chip stands out.
            float a = alpha * (doneTok ? 0.45f : next ? 1f : 0.7f);
            int cw = chipWidth(font, tokens[i], false);
            // The pulsing rim extends 1 px around the 13 px chip.
            if (next) { // aro pulsante no próximo botão
                g.m_280509_(cx - 1, cy - 1, cx + cw + 1, cy + 13 + 1,
                        RadarArt.fade(tokenColor(tokens[i]), alpha * 0.35f * pulse));
            }
            drawChip(g, font, tokens[i], cx, cy, a, false, next);
            if (doneTok) g.m_280056_(font, "✔", cx + cw - 5, cy - 4,
                    RadarArt.fade(0xFF7CFC72, alpha), true);
            cx += cw + 3;
        }
        // The next-button caption is skipped when the step is past the last token.
        if (m.step < tokens.length) { // legenda do próximo botão
            Component nextName = Component.m_237110_("evsatec.melee.hint.next",
                    tokenName(tokens[m.step]));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, cy + 13 + 3f, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280614_(font, nextName, 0, 0,
                    RadarArt.fade(tokenColor(tokens[m.step]), alpha), true);
            g.m_280168_().m_85849_();
        }
    }

    // ---- Texto com contorno ----

    private static void outlined(GuiGraphics g, Font font, Component text, int x, int y,
                                 int rgb, float alpha) {
        // The lower clamp of 8 keeps the alpha byte from reaching 0 even when alpha is 0.
        int a = Mth.m_14045_((int) (alpha * 255), 8, 255);
        int black = a << 24;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) g.m_280614_(font, text, x + dx, y + dy, black, false);
            }
        }
        // Drawn in order: an eight-way black outline, a darker copy 1 px lower, a white pass, then
        // the combo colour at 55% alpha over the white for a light tint. At alpha 0.5, a = 127 and
        // the tint alpha is 69.
        g.m_280614_(font, text, x, y + 1, (a << 24) | dark(rgb), false);
        g.m_280614_(font, text, x, y, (a << 24) | 0xFFFFFF, false);
        g.m_280614_(font, text, x, y, (Mth.m_14045_((int) (a * 0.55f), 0, 255) << 24)
                | (rgb & 0x00FFFFFF), false);
    }

    private static void outlinedPlain(GuiGraphics g, Font font, Component text, int x, int y,
                                      float alpha) {
        int a = Mth.m_14045_((int) (alpha * 255), 8, 255);
        // The outline is drawn from the plain string so that colours set inside the component's
        // styles do not override the black outline.
        String plain = text.getString();
        int black = a << 24;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) g.m_280056_(font, plain, x + dx, y + dy, black, false);
            }
        }
        g.m_280614_(font, text, x, y, (a << 24) | 0xFFFFFF, false);
    }

    private static int dark(int rgb) {
        // Each channel is scaled to 45% and truncated. 0xFF8040 becomes 114, 57 and 28, which is
        // 0x72391C.
        int r = (int) (((rgb >> 16) & 0xFF) * 0.45f);
        int green = (int) (((rgb >> 8) & 0xFF) * 0.45f);
        int b = (int) ((rgb & 0xFF) * 0.45f);
        return (r << 16) | (green << 8) | b;
    }

}
