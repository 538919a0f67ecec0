/*
 * Draws the local player's limb-status HUD and a smaller box for the current target's body, and
 * lets the player move, rescale and switch the own box while chat is open. Each frame, render lays
 * out the self box from the client config, stores its on-screen rectangle in placed, then draws
 * the enemy box. The mouse handlers read placed to hit-test clicks and scrolls and write position,
 * scale and mode back into the same config. The key, the /bodyhud command and the corner buttons
 * all change that shared mode string, and each change is saved with GalaxyConfig.saveClient.
 */
package com.evsatec.client.limbs;

import com.evsatec.client.EnemyTarget;
import com.evsatec.client.GalaxyHud;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.limbs.LimbPart;
import com.evsatec.limbs.LimbStatus;
import com.evsatec.util.GalaxyColors;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * HUD corporal del jugador local.
 *
 * Modos:
 * - FULL (silueta con células) + lista de estados por parte con números.
 * - MINI (silueta a escala reducida) — solo avatar.
 * - OCULTO — solo se ve, translúcido, con el chat abierto.
 *
 * Con el chat abierto se mueve con clic-izquierdo-y-arrastrar y se escala con
 * la rueda. Un botón rápido [ - ][ x ] en la esquina cambia de modo.
 *
 * Comandos del cliente:
 *   /bodyhud                      → alterna FULL → MINI → OCULTO
 *   /bodyhud full | mini | hidden → cambia el modo
 *   /bodyhud auto                 → se oculta cuando no hay daño ni combate
 *   /bodyhud always               → se muestra siempre
 *   /bodyhud enemy                → muestra/oculta el HUD del objetivo
 *   /bodyhud reset                → vuelve a la posición y escala por defecto
 *
 * Tecla: LIMB HUD (sin asignar por defecto) alterna FULL → MINI → OCULTO.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class LimbHud {

    /**
     * Overlay entry point; it passes only the graphics and the screen size on to render, which
     * decides what is drawn.
     */
    public static final IGuiOverlay OVERLAY =
            (gui, graphics, partialTick, width, height) -> render(graphics, width, height);

    /**
     * Key that cycles the modes; it is polled in onTick and switches nothing while any screen is
     * open.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.limb_hud", KeyConflictContext.IN_GAME, InputConstants.f_84822_,
            "key.categories.evsatec");

    private static final float FULL_SCALE = 1.0F;
    /**
     * The MINI silhouette is drawn at 0.6 times the user scale, so at scale 1 the body is 19.2 by
     * 38.4 pixels instead of 32 by 64.
     */
    private static final float MINI_SCALE = 0.6F;
    private static final int PAD = 4;
    /**
     * Width kept for the name/value text column in FULL mode, multiplied by the user scale.
     */
    private static final int TEXT_W = 112;

    /** Cuántos ms mantenerse visible después del último cambio en AUTOHIDE. */
    private static final long SHOW_AFTER_CHANGE_MS = 6000L;

    /** Caja en pantalla del HUD del propio jugador, en la última frame renderizada. */
    private record Placed(float x, float y, float w, float h, float scale) {
        /**
         * Side length of each corner button; the buttons sit in a strip BTN + 1 pixels tall just
         * above the box.
         */
        static final float BTN = 8.0F;

        boolean contains(double mx, double my) {
            // The hit area reaches BTN + 1 pixels above the box top so that clicks on the corner
            // buttons also count as inside.
            return mx >= x && my >= y - BTN - 1 && mx < x + w && my < y + h;
        }

        float buttonY() {
            return y - BTN - 1;
        }

        /**
         * Buttons are right-aligned in 9-pixel steps: with x = 10 and w = 152, button 0 starts at
         * 144 and button 1 starts at 153, so both end at the right edge.
         */
        float buttonX(int i) {
            // Botón 0 a la izquierda (-/+), botón 1 a la derecha (x).
            return x + w - (2 - i) * (BTN + 1);
        }

        /** Devuelve 0 si el clic es sobre el botón de alternar, 1 sobre el cerrar, -1 si fuera. */
        int button(double mx, double my) {
            float by = buttonY();
            // A click outside the button strip's height can't hit any button, so the horizontal
            // test is skipped.
            if (my < by || my >= by + BTN) return -1;
            for (int i = 0; i < 2; i++) {
                if (mx >= buttonX(i) && mx < buttonX(i) + BTN) return i;
            }
            return -1;
        }
    }

    /**
     * Rectangle of the self box from the last frame it was drawn; it is set to null whenever the
     * box is not drawn, so the mouse handlers ignore clicks while it is absent.
     */
    @Nullable private static Placed placed;
    /** Cuándo se dibujó {@link #placed} por última vez. */
    private static long drawnMs;
    /**
     * True from a left-press inside the box, away from its buttons, until the release or the
     * screen closes; dragDX and dragDY keep the cursor's offset from the box corner so the box
     * does not jump under the cursor.
     */
    private static boolean dragging;
    private static double dragDX, dragDY;

    private LimbHud() {
    }

    /** Screen box of the self HUD as last drawn (x, y, w, h), or null if not drawn within 500 ms; for the HUD edit mode. */
    @Nullable
    public static float[] editBounds() {
        // Reads the field once into a local so both checks and the returned values come from the
        // same rectangle.
        Placed p = placed;
        return p == null || System.currentTimeMillis() - drawnMs >= 500 ? null : new float[] {p.x(), p.y(), p.w(), p.h()};
    }

    private static com.evsatec.config.ClientConfig.Limbs cfg() {
        return GalaxyConfig.client().limbs;
    }

    private static String mode() {
        // A null mode or an unknown string falls back to "full", and matching ignores case, so a
        // config value of "MINI" still selects mini.
        String m = cfg().mode == null ? "full" : cfg().mode.toLowerCase(java.util.Locale.ROOT);
        return switch (m) {
            case "hidden", "mini" -> m;
            default -> "full";
        };
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no local player, either of the two option flags set, or limbs disabled in
        // LimbClient, nothing is drawn and placed is cleared so clicks no longer hit a stale box.
        if (player == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || !LimbClient.enabled()) {
            placed = null;
            return;
        }
        long now = System.currentTimeMillis();
        drawSelf(g, mc, player, width, height, now);
        drawEnemy(g, mc, player, width, now);
    }

    private static void drawSelf(GuiGraphics g, Minecraft mc, LocalPlayer player, int width, int height,
                                 long now) {
        com.evsatec.config.ClientConfig.Limbs cfg = cfg();
        boolean chat = mc.f_91080_ instanceof ChatScreen;
        String mode = mode();
        LimbClient.Body body = LimbClient.self();

        // "hidden" solo se ve con el chat abierto.
        boolean hidden = mode.equals("hidden");
        // Hidden mode draws only while chat is open, so the box can still be clicked to bring it
        // back.
        if (hidden && !chat) { placed = null; return; }
        // Autooculto: sin datos del cuerpo, sin cambios recientes, sin combate y con el chat cerrado.
        if (!hidden && !chat && cfg.autoHide && body == null
                && now - LimbClient.selfChangedMs() > SHOW_AFTER_CHANGE_MS
                && !fighting(mc)) {
            placed = null; return;
        }

        boolean full = mode.equals("full");
        // The user scale is bounded by 0.5 and 3.0, the same limits the scroll handler keeps.
        float scale = Mth.m_14036_(cfg.scale, 0.5F, 3.0F);
        float bodyScale = (full ? FULL_SCALE : MINI_SCALE) * scale;
        float bw = 32.0F * bodyScale, bh = 64.0F * bodyScale;
        // At scale 1 FULL gives w = 8 + 32 + 112 = 152 and h = 72, while MINI gives w = 27.2 and h
        // = 46.4 because it has no text column.
        float w = PAD * 2 + bw + (full ? TEXT_W * scale : 0);
        float h = PAD * 2 + bh;

        float[] pos = position(cfg, w, h, width, height);
        float x = pos[0], y = pos[1];
        // The rectangle is stored before drawing so that the mouse handlers and editBounds see
        // exactly the box laid out in this frame.
        placed = new Placed(x, y, w, h, scale);
        drawnMs = now;

        // Si el HUD está OCULTO pero estás en el chat, lo dibujamos translúcido.
        float alpha = hidden ? 0.35F : 1.0F;

        // The top edge takes the worst part's color, or a neutral grey when there is no body data.
        int border = body == null ? 0x3A3A48 : worstColor(body);
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h),
                GalaxyColors.argb(Math.round(alpha * 150), 0x0B0B12));
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y) + 1,
                GalaxyColors.argb(Math.round(alpha * 220), border));
        LimbBodyDraw.draw(g, x + PAD, y + PAD, bodyScale, body, null, null, alpha, now);

        Font font = mc.f_91062_;
        if (full) {
            float tx = x + PAD * 2 + bw;
            // Each row gets an equal share of the silhouette height, with a floor of 8 pixels so
            // the text lines never overlap.
            float lineH = Math.max(8, (bh - PAD) / LimbPart.COUNT);
            // Text shrinks with the HUD but never grows past normal size: scale 1 gives 0.85, and
            // scale 2 gives 1.0.
            float ts = Math.min(1.0F, 0.85F * scale);
            for (int i = 0; i < LimbPart.COUNT; i++) {
                LimbPart p = LimbPart.ALL[i];
                // Without body data every part is shown as healthy at 100%.
                LimbStatus st = body == null ? LimbStatus.HEALTHY : body.status(p);
                Component name = Component.m_237115_(p.nameKey());
                Component value = switch (st) {
                    case BROKEN -> Component.m_237115_("evsatec.limbs.status.broken");
                    // A severed part that is regrowing shows its regrow progress instead of the
                    // severed label, for example 0.42 becomes "42%↑".
                    case SEVERED -> body != null && body.regrow(p) > 0
                            ? Component.m_237113_(Math.round(body.regrow(p) * 100) + "%↑")
                            : Component.m_237115_("evsatec.limbs.status.severed");
                    default -> Component.m_237113_((body == null ? 100
                            : body.hp(p)) + "%");
                };
                // Severed rows use a fixed grey instead of the status color; worstColor handles
                // severed in its own way.
                int color = st == LimbStatus.SEVERED ? 0x9A9AA8 : st.color;
                float ly = y + PAD + 2 + i * lineH;
                text(g, font, name, tx, ly, GalaxyColors.argb(Math.round(alpha * 255), 0xD8D8E0),
                        ts, false);
                text(g, font, value, x + w - PAD, ly, GalaxyColors.argb(Math.round(alpha * 255), color),
                        ts, true);
            }
            if (body != null && body.regenerating()) {
                // The pulse runs from 0 to 1 along a sine wave, and now / 160 gives one cycle
                // roughly every second.
                float pulse = (float) (0.5 + 0.5 * Math.sin(now / 160.0));
                text(g, font, Component.m_237115_("evsatec.limbs.hud.regenerating"),
                        x + PAD, y + h + 2,
                        GalaxyColors.argb(255, GalaxyColors.lerp(0x3CE06A, 0xC8FFD8, pulse)), ts, false);
            } else if (LimbClient.settings().regenRace && body != null && needsRegen(body)) {
                text(g, font, Component.m_237115_("evsatec.limbs.hud.regen_hint"),
                        x + PAD, y + h + 2, GalaxyColors.argb(Math.round(alpha * 200), 0x8FD9A0),
                        Math.min(0.8F, ts), false);
            }
        }
        // Buttons are drawn only while chat is open and the mode is not hidden; in hidden mode any
        // click on the box already restores FULL.
        if (chat && !hidden) {
            Placed pl = placed;
            button(g, font, pl.buttonX(0), pl.buttonY(), full ? "-" : "+");
            button(g, font, pl.buttonX(1), pl.buttonY(), "x");
        }
    }

    /** True if any part is in a disabled status. */
    private static boolean needsRegen(LimbClient.Body body) {
        for (LimbPart p : LimbPart.ALL) {
            if (body.status(p).disabled()) return true;
        }
        return false;
    }

    /**
     * Worst status color among all parts — used to tint the top border of the box.
     */
    private static int worstColor(LimbClient.Body body) {
        LimbStatus worst = LimbStatus.HEALTHY;
        for (LimbPart p : LimbPart.ALL) {
            // The comparison treats a higher LimbStatus ordinal as worse, so this relies on the
            // enum being declared from mildest to most severe.
            if (body.status(p).ordinal() > worst.ordinal()) worst = body.status(p);
        }
        // Severed is given a stronger red here, while in the rows it uses grey.
        return worst == LimbStatus.SEVERED ? 0xB03030 : worst.color;
    }

    private static void button(GuiGraphics g, Font font, float x, float y, String label) {
        int ix = Math.round(x), iy = Math.round(y);
        // Each button is an 8×8 translucent square with a 1-pixel lighter line along its top, and
        // the label is centered horizontally.
        g.m_280509_(ix, iy, ix + 8, iy + 8, 0xC0202030);
        g.m_280509_(ix, iy, ix + 8, iy + 1, 0xFF5A5A78);
        g.m_280056_(font, label, ix + 4 - font.m_92895_(label) / 2, iy, 0xFFFFFFFF, false);
    }

    /**
     * True if the current target is a non-player entity, or a player we are
     * fighting — used by AUTOHIDE to keep the HUD visible during a fight.
     */
    private static boolean fighting(Minecraft mc) {
        net.minecraft.world.entity.LivingEntity t = EnemyTarget.current(mc);
        // Non-player targets always count as a fight; a targeted player counts only while
        // EnemyTarget reports combat with them.
        return t != null && (!(t instanceof Player) || EnemyTarget.isFighting(t));
    }

    private static float[] position(com.evsatec.config.ClientConfig.Limbs cfg, float w, float h,
                                     int screenW, int screenH) {
        // Sin posición guardada: debajo del HUD principal si está encendido,
        // si no, en la esquina superior izquierda.
        float x, y;
        // A negative coordinate marks "no saved position"; the reset command writes -1 for both to
        // get back to automatic placement.
        if (cfg.x < 0 || cfg.y < 0) {
            com.evsatec.config.ClientConfig c = GalaxyConfig.client();
            float hudScale = Mth.m_14036_(c.hudScale, 0.3F, 4.0F);
            if (c.hudEnabled) {
                x = Math.max(2, c.hudX);
                // The box is placed 58 × hudScale + 4 pixels below the main HUD's top, for example
                // y = 10 + 62 = 72 at hud scale 1.
                float otherBase = 58.0F * hudScale + 4.0F;
                y = c.hudY + otherBase;
                // Si el HUD del objetivo está visible debajo, lo respetamos.
                if (GalaxyHud.enemyBoxId >= 0
                        && System.currentTimeMillis() - GalaxyHud.enemyBoxMs < 500L
                        && GalaxyHud.enemyBoxX < x + w
                        && GalaxyHud.enemyBoxY + GalaxyHud.enemyBoxH > y - 2
                        && GalaxyHud.enemyBoxY < y + h) {
                    y = GalaxyHud.enemyBoxY + GalaxyHud.enemyBoxH + 4;
                }
            } else {
                x = 6; y = 6;
            }
        } else {
            x = cfg.x; y = cfg.y;
        }
        // The final position is kept on screen, and the Math.max keeps the bounds valid when the
        // box is wider or taller than the screen.
        x = Mth.m_14036_(x, 0, Math.max(0, screenW - w));
        // Margen de 10 px arriba y abajo.
        y = Mth.m_14036_(y, 10, Math.max(10, screenH - h - 10));
        return new float[]{x, y};
    }

    /**
     * HUD del OBJETIVO (cuerpo del enemigo), arriba a la derecha o debajo de la
     * caja del objetivo. Muestra el estado de sus partes y la parte marcada.
     */
    private static void drawEnemy(GuiGraphics g, Minecraft mc, LocalPlayer player, int screenW, long now) {
        if (!cfg().showEnemy) return;
        net.minecraft.world.entity.LivingEntity target = LimbAimClient.aimTarget();
        if (target == null) target = EnemyTarget.current(mc);
        // The aimed entity wins over the current target, and the player's own body is never shown
        // here.
        if (target == null || target == player) return;
        LimbClient.Body body = LimbClient.body(target);
        LimbPart marked = LimbFxClient.markOn(target);
        // A target with no body data and no mark has nothing to show.
        if (body == null && marked == null) return;

        // The enemy silhouette uses 55% of the user scale, so at scale 1 the box is 25.6 by 43.2
        // pixels.
        float scale = Mth.m_14036_(cfg().scale, 0.5F, 3.0F) * 0.55F;
        float bw = 32.0F * scale, bh = 64.0F * scale;
        float w = PAD * 2 + bw, h = PAD * 2 + bh;
        float x, y;
        // Si el HUD de Combat Info está visible y mostrando este mismo target,
        // colgamos debajo.
        if (GalaxyHud.enemyBoxId == target.m_19879_()
                && now - GalaxyHud.enemyBoxMs < 500L) {
            // It is right-aligned 2 pixels inside the combat box and hangs 3 pixels below it, but
            // only when that box showed this same entity within the last 500 ms.
            x = GalaxyHud.enemyBoxX + GalaxyHud.enemyBoxW - w - 2;
            y = GalaxyHud.enemyBoxY + GalaxyHud.enemyBoxH + 3;
        } else {
            x = screenW - w - 6; y = 6;
        }
        // A marked target without body data gets a yellow edge instead of a status color.
        int border = body == null ? 0xFFE066 : worstColor(body);
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), 0x960B0B12);
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y) + 1,
                GalaxyColors.argb(220, border));
        LimbBodyDraw.draw(g, x + PAD, y + PAD, scale, body, null, marked, 1.0F, now);
    }

    private static void text(GuiGraphics g, Font font, Component text, float x, float y,
                             int argb, float scale, boolean right) {
        // The pose is pushed before the shift and scale, and popped in finally, so the shared
        // matrix stack stays balanced even if drawing throws.
        g.m_280168_().m_85836_();
        try {
            float w = font.m_92852_(text) * scale;
            // For right alignment the scaled width is subtracted, so the text ends exactly at x.
            g.m_280168_().m_252880_(right ? x - w : x, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280614_(font, text, 0, 0, argb, true);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // ----- Interacción (solo con el chat abierto) -----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only left clicks inside the chat screen are handled; other buttons and screens pass
        // through untouched.
        if (!(event.getScreen() instanceof ChatScreen) || event.getButton() != 0) return;
        Placed p = placed;
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        com.evsatec.config.ClientConfig.Limbs cfg = cfg();
        int b = p.button(event.getMouseX(), event.getMouseY());
        String mode = mode();
        // En estado OCULTO, cualquier clic sobre la caja del HUD vuelve a FULL.
        if (mode.equals("hidden")) {
            cfg.mode = "full";
            GalaxyConfig.saveClient();
        } else if (b == 0) {
            cfg.mode = mode.equals("full") ? "mini" : "full";
            GalaxyConfig.saveClient();
        } else if (b == 1) {
            cfg.mode = "hidden";
            GalaxyConfig.saveClient();
        } else {
            // A press inside the box but off both buttons starts a drag.
            dragging = true;
            dragDX = event.getMouseX() - p.x();
            dragDY = event.getMouseY() - p.y();
        }
        // Cancelling keeps the chat screen from also acting on a click that the HUD has handled.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!dragging) return;
        if (!(event.getScreen() instanceof ChatScreen)) {
            dragging = false;
            return;
        }
        com.evsatec.config.ClientConfig.Limbs cfg = cfg();
        // The position is written live, without saving, and is never negative, so from then on
        // position() uses it as a saved position; saving waits for release or close.
        cfg.x = Math.max(0, (int) Math.round(event.getMouseX() - dragDX));
        cfg.y = Math.max(0, (int) Math.round(event.getMouseY() - dragDY));
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!dragging) return;
        dragging = false;
        GalaxyConfig.saveClient();
        // The save happens even if the release arrives on another screen, but only the chat
        // screen's event is cancelled.
        if (event.getScreen() instanceof ChatScreen) event.setCanceled(true);
    }

    /** Safety net: if the chat closes while a drag is in progress, stop and save. */
    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        // Without this, a drag cut short by closing chat would leave dragging set and the last
        // position unsaved.
        if (dragging) {
            dragging = false;
            GalaxyConfig.saveClient();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        Placed p = placed;
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        com.evsatec.config.ClientConfig.Limbs cfg = cfg();
        // Each wheel notch changes the scale by 0.1 in its direction, whatever the size of the
        // delta, bounded by 0.5 and 3.0, and saves at once.
        cfg.scale = Mth.m_14036_(cfg.scale + (event.getScrollDelta() > 0 ? 0.1F : -0.1F), 0.5F, 3.0F);
        GalaxyConfig.saveClient();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // The hint tooltip is hidden during a drag so it does not follow the moving box.
        if (!(event.getScreen() instanceof ChatScreen) || dragging) return;
        Placed p = placed;
        if (p == null || !p.contains(event.getMouseX(), event.getMouseY())) return;
        Minecraft mc = Minecraft.m_91087_();
        event.getGuiGraphics().m_280557_(mc.f_91062_,
                Component.m_237115_("evsatec.limbs.hud.hint"), event.getMouseX(), event.getMouseY());
    }

    // ----- Tecla y modos -----

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Key presses are read once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The loop drains every queued press; presses made while a screen is open are taken off
        // the queue but ignored, so they are not applied after the screen closes.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ != null) continue;
            cycle();
        }
    }

    private static void cycle() {
        cfg();
        // The cycle goes full → mini → hidden → full, and an unknown stored mode reads as full, so
        // it moves on to mini.
        String next = switch (mode()) {
            case "full" -> "mini";
            case "mini" -> "hidden";
            default -> "full";
        };
        setMode(next);
    }

    /**
     * Writes and saves the mode, then tells the player the new mode through a localized message in
     * gray.
     */
    private static void setMode(String mode) {
        cfg().mode = mode;
        GalaxyConfig.saveClient();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("evsatec.limbs.hud.mode." + mode)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
        }
    }

    // ----- Comandos del cliente -----

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(command("bodyhud"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        // Without an argument the command cycles like the key; with one it applies the named
        // action, and Spanish aliases are accepted as well.
        return Commands.m_82127_(name)
                .executes(ctx -> { cycle(); return 1; })
                .then(Commands.m_82129_("mode", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                new String[]{"full", "mini", "hidden", "auto", "always",
                                        "enemy", "reset"}, b))
                        .executes(ctx -> {
                            String arg = StringArgumentType.getString(ctx, "mode")
                                    .toLowerCase(java.util.Locale.ROOT);
                            com.evsatec.config.ClientConfig.Limbs cfg = cfg();
                            switch (arg) {
                                case "full", "completo" -> setMode("full");
                                case "mini" -> setMode("mini");
                                case "hidden", "oculto", "off" -> setMode("hidden");
                                case "auto" -> {
                                    cfg.autoHide = true;
                                    // Changing the autohide policy also brings a hidden HUD back
                                    // to FULL, so the change is visible at once; otherwise the
                                    // current mode is kept and announced again.
                                    setMode(mode().equals("hidden") ? "full" : mode());
                                }
                                case "always", "siempre" -> {
                                    cfg.autoHide = false;
                                    setMode(mode().equals("hidden") ? "full" : mode());
                                }
                                case "reset", "reiniciar" -> {
                                    // The -1 coordinates bring back automatic placement in
                                    // position(), and setMode saves the cleared values together
                                    // with the mode.
                                    cfg.x = -1; cfg.y = -1; cfg.scale = 1.0F; setMode("full");
                                }
                                case "enemy", "enemigo" -> {
                                    // This toggles the target box on or off and saves at once,
                                    // since the mode is not changed here.
                                    cfg.showEnemy = !cfg.showEnemy;
                                    GalaxyConfig.saveClient();
                                    Minecraft mc = Minecraft.m_91087_();
                                    if (mc.f_91074_ != null) {
                                        mc.f_91074_.m_5661_(Component.m_237115_(cfg.showEnemy
                                                        ? "evsatec.limbs.hud.enemy_on"
                                                        : "evsatec.limbs.hud.enemy_off")
                                                .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
                                    }
                                }
                                default -> {
                                    Minecraft mc = Minecraft.m_91087_();
                                    if (mc.f_91074_ != null) {
                                        mc.f_91074_.m_5661_(Component.m_237115_("evsatec.limbs.hud.usage")
                                                .m_130940_(net.minecraft.ChatFormatting.RED), false);
                                    }
                                    // Returning 0 marks the command as failed after the usage text
                                    // is shown in red.
                                    return 0;
                                }
                            }
                            return 1;
                        }));
    }
}
