/*
 * Client side of a timed key prompt. The server opens a window with a RushPromptS2C whose kind is
 * 0 or more, or closes it with kind -1. handle stores the prompt id, the kind and a wall-clock
 * expiry. The tick handler expires the window and turns key presses into accept, which sends the
 * stored promptId in a RushInputC2S and records the accepted kind and time for a short
 * confirmation. render, reached through OVERLAY, draws the key box, the label, a progress ring and
 * a bar while the window is active, or a fading confirmation afterwards. All of this state is
 * static and timed with System.currentTimeMillis.
 */
package com.evsatec.client;

import com.evsatec.client.masters.ComboFx3D;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.RushInputC2S;
import com.evsatec.net.RushPromptS2C;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RushPrompt {

    /** Contexto ativo apenas durante uma janela, sem tela aberta. */
    private static final IKeyConflictContext CONTEXT = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            return RushPrompt.active() && Minecraft.m_91087_().f_91080_ == null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Reports a conflict only with the in-game context, so overlaps are flagged against
            // in-game bindings.
            return other == KeyConflictContext.IN_GAME;
        }
    };

    /**
     * Registered with CONTEXT, so the mapping is active only while a window is open and no screen
     * is shown.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.rush", CONTEXT, InputConstants.Type.KEYSYM,
            69, "key.categories.evsatec");

    private static int promptId;
    /**
     * -1 means no prompt. Non-negative values are prompt kinds, and kind 2 is drawn in the
     * cinematic style.
     */
    private static byte kind = -1;
    private static long shownMs;
    private static long expiresMs;
    private static byte acceptedKind = -1;
    /**
     * Starts far in the past, so the 260 ms confirmation check in render fails until the first
     * accept.
     */
    private static long acceptedMs = -100_000;

    private RushPrompt() {
    }

    static boolean active() {
        return kind >= 0 && System.currentTimeMillis() < expiresMs;
    }

    public static void handle(RushPromptS2C msg) {
        // A close message ignores every other field and ends the 3D prompt effect.
        if (msg.kind == -1) {
            kind = -1;
            ComboFx3D.promptEnd();
            return;
        }
        long now = System.currentTimeMillis();
        promptId = msg.promptId;
        kind = msg.kind;
        shownMs = now;
        // windowTicks is converted at 50 ms per tick, so a 20-tick window lasts 1000 ms on the
        // client clock.
        expiresMs = now + msg.windowTicks * 50L;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.8F, 1.0F));
        ComboFx3D.prompt(msg.targetId, msg.kind, msg.windowTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the START phase keeps this handler to once per tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no player, the prompt is dropped without calling ComboFx3D.promptEnd.
        if (mc.f_91074_ == null) {
            kind = -1;
            return;
        }
        // Expiry is checked before active(), so a window that just ran out is closed and its
        // effect ended rather than merely ignored.
        if (kind >= 0 && System.currentTimeMillis() >= expiresMs) {
            kind = -1;
            ComboFx3D.promptEnd();
        }
        if (active() && mc.f_91080_ == null) {
            // When the rush key shares its key with the f_92092_ mapping, a click may be counted
            // by that mapping instead, so its click also counts as a press.
            boolean sameKey = KEY.getKey().equals(mc.f_91066_.f_92092_.getKey());
            boolean pressed = KEY.m_90859_();
            if (!pressed && sameKey && mc.f_91066_.f_92092_.m_90859_()) {
                pressed = true;
            }
            if (pressed) {
                accept();
                if (sameKey) {
                    // Drena o contador para o inventário não abrir em seguida.
                    while (mc.f_91066_.f_92092_.m_90859_()) {
                    }
                }
            }
        } else {
            // Mantém o contador da tecla drenado fora da janela: sem isso, cliques acumulados
            // disparariam um aceite indevido assim que o prompt abrir.
            while (KEY.m_90859_()) {
            }
        }
    }

    /**
     * Guarded by active(), and clearing kind afterwards means later presses are ignored until the
     * next prompt arrives.
     */
    static void accept() {
        if (!active()) {
            return;
        }
        GalaxyNetwork.CHANNEL.sendToServer(new RushInputC2S(promptId));
        acceptedKind = kind;
        acceptedMs = System.currentTimeMillis();
        ComboEntryFx.accepted(kind);
        ComboFx3D.promptEnd();
        kind = -1;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12317_, 1.6F, 0.8F));
    }

    private static String labelKey(byte kind) {
        return ComboEntryFx.labelKey(kind);
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        kind = -1;
    }

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height) ->
            render(graphics, width, height);

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while the options flag f_92062_ is set.
        if (mc.f_91066_.f_92062_) {
            return;
        }
        long now = System.currentTimeMillis();
        Font font = mc.f_91062_;
        int cx = width / 2;
        int cy = (int) (height * 0.66f);

        if (active()) {
            // Entrada suave e fração restante da janela.
            float appear = Mth.m_14036_((now - shownMs) / 120.0f, 0f, 1f);
            float ease = 1f - (1f - appear) * (1f - appear);
            boolean cinematic = kind == 2;
            // frac is the fraction of the window remaining. In a 1000 ms window with 250 ms left,
            // frac=0.25, which is urgent (below 0.30) and red (not above 0.25).
            float frac = Mth.m_14036_((float) (expiresMs - now) / Math.max(1, expiresMs - shownMs), 0f, 1f);
            boolean urgent = frac < 0.30f;
            float beat = (float) Math.sin(now / (urgent ? 45.0 : 70.0));

            // Scale starts at 1.5 and settles to 1.0 as ease reaches 1, pulses by ±5% (±8% when
            // cinematic), and the cinematic kind is enlarged by a further 1.15.
            float scale = (1.5f - 0.5f * ease) * (1.0f + (cinematic ? 0.08f : 0.05f) * beat)
                    * (cinematic ? 1.15f : 1f);
            int accent = 0xFF000000 | ComboEntryFx.kindColor(kind);
            Component label = Component.m_237115_(labelKey(kind));
            // C3: o próprio rótulo pisca entre amarelo e laranja durante o QTE.
            int labelColor = cinematic
                    ? ((now / 120L) % 2 == 0 ? 0xFFFFE680 : 0xFFFFB21E)
                    : accent;

            Component key = KEY.m_90863_();
            // The key box is at least 20 px wide.
            int cap = Math.max(20, font.m_92852_(key) + 10);   // caixa da tecla
            // The label width is multiplied by 1.6 to match the scale applied when the label is
            // drawn.
            int labelW = (int) (font.m_92852_(label) * 1.6f);
            int total = cap + 12 + labelW;                     // largura total do bloco (centrada)
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            // left makes the key box, the gap and the label centred on cx after the translation.
            int left = -total / 2;

            // Halo e anéis em torno da caixa da tecla.
            float kx = left + cap / 2f, ky = 1f;
            net.minecraft.client.gui.GuiGraphics g2 = g;
            com.evsatec.client.hub.RadarArt.glow(g2, kx, ky, cap * (1.15f + 0.12f * beat),
                    (Mth.m_14045_((int) (110f * ease), 0, 255) << 24) | (accent & 0xFFFFFF), accent & 0xFFFFFF);
            if (appear < 1f) {
                // Onda de choque rápida na abertura (a "chegada" do prompt).
                com.evsatec.client.hub.RadarArt.ring(g2, kx, ky, cap * (0.7f + 1.4f * appear), 2f,
                        (Mth.m_14045_((int) (220f * (1f - appear)), 0, 255) << 24) | 0xFFFFFF, 0, 0f);
            }
            // Anel de progresso em volta da caixa.
            int ringColor = frac > 0.5f ? 0xFF55E07A : frac > 0.25f ? 0xFFF2C94C : 0xFFEB5757;
            com.evsatec.client.hub.RadarArt.ring(g2, kx, ky, cap * 0.86f, 3f, 0x90000000, 0, 0f);
            // The arc starts at -π/2 and sweeps 2π×frac.
            float a0 = -1.5707964f;
            com.evsatec.client.hub.RadarArt.arc(g2, kx, ky, cap * 0.86f, 2.4f, a0, a0 + 6.2831855f * frac, ringColor);

            // Caixa da tecla: moldura, fundo escuro, faixa de destaque e a tecla centralizada.
            g.m_280509_(left - 1, -cap / 2 - 1, left + cap + 1, cap / 2 + 3, cinematic ? 0xFF8A5A10 : 0xFF2A3140);
            g.m_280509_(left - 1, -cap / 2 - 1, left + cap + 1, cap / 2 + 1, cinematic ? 0xFFFFD34D : 0xFFFFFFFF);
            g.m_280509_(left + 1, -cap / 2 + 1, left + cap - 1, cap / 2 - 1, 0xF0141A24);
            g.m_280509_(left + 1, -cap / 2 + 1, left + cap - 1, -cap / 2 + 3,
                    (accent & 0xFFFFFF) | 0x80000000);
            g.m_280653_(font, key, left + cap / 2, -4, 0xFFFFFFFF);

            // Rótulo da ação, com respiração de 2px no modo urgente.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(left + cap + 12, -6f + (urgent ? beat : 0f), 0);
            g.m_280168_().m_85841_(1.6f, 1.6f, 1f);
            ComboEntryFx.outlined(g, font, label, 0, 0, labelColor, ease);
            g.m_280168_().m_85849_();

            // Barra que encolhe com o tempo restante (cor acompanha o anel).
            int bw = total;
            g.m_280509_(left, cap / 2 + 6, left + bw, cap / 2 + 9, 0xC0000000);
            int col = frac > 0.5f ? 0xFF55E07A : (frac > 0.25f ? 0xFFF2C94C : 0xFFEB5757);
            // The filled part of the bar shrinks in proportion to frac.
            g.m_280509_(left, cap / 2 + 6, left + (int) (bw * frac), cap / 2 + 9, col);
            g.m_280168_().m_85849_();
        } else if (now - acceptedMs < 260 && acceptedKind >= 0 && !GalaxyConfig.client().comboEntryFx) {
            // Confirmação fugaz do aceite; com o efeito principal ligado, o feedback já nasceu
            // dentro da luta no accepted(kind).
            float t = (now - acceptedMs) / 260f;
            int alpha = Mth.m_14045_((int) (255f * (1f - t)), 8, 255);
            Component label = Component.m_237115_(labelKey(acceptedKind));
            float s = 1.8f + t * 1.2f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy - 4f, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280653_(font, label, 0, 0, (alpha << 24) | 0xFFFFFF);
            g.m_280168_().m_85849_();
        }
    }
}
