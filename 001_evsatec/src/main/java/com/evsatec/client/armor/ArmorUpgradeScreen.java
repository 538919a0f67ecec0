/*
 * Client screen for upgrading the four worn armor pieces and reskinning them: the server sends a
 * full ArmorMenuS2C snapshot, and the screen only draws it and sends numbered ArmorMenuC2S
 * requests back. handle either opens the screen or passes each snapshot to accept, which replaces
 * the view, unlocks any pending action, starts the result message and card flash, and keeps the
 * selected card valid. Every render frame rebuilds the clickable areas in the shared RadarHits
 * object; the mouse handlers then click against that list. send allows only one action in flight,
 * locking the buttons until the reply arrives or WAIT_TICKS runs out. The tick method also polls
 * for a fresh snapshot every REFRESH_EVERY ticks while nothing is pending.
 */
package com.evsatec.client.armor;

import com.evsatec.armor.ArmorMenuC2S;
import com.evsatec.armor.ArmorMenuS2C;
import com.evsatec.armor.ArmorNetwork;
import com.evsatec.armor.ArmorPhases;
import com.evsatec.armor.ArmorSkin;
import com.evsatec.armor.ArmorStat;
import com.evsatec.armor.ArmorText;
import com.evsatec.armor.ArmorUpgradeItems;
import com.evsatec.client.hub.RadarHits;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.client.vip.ArmorPreviewScreen;
import com.evsatec.client.vip.VipClient;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;
import com.evsatec.vip.VipStateS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Mesa de mejora de armadura: cuatro tarjetas (una por pieza) y, para la
 * pieza seleccionada, columnas de nivel, fase y prestigio, la fila de
 * variantes y la fusión de aspecto. Todo el estado llega del servidor.
 */
public class ArmorUpgradeScreen extends Screen {

    /** Colores por nivel (0..5). */
    private static final int[] LEVEL_COLORS = {
            0xFFFFFFFF, 0xFF7CFC72, 0xFF55D6FF, 0xFFC77DFF, 0xFFFFB000, 0xFFFF3D5A};
    /**
     * Gold ARGB used for the prestige column, the prestige star in card lines and the flash after
     * a prestige action.
     */
    private static final int PRESTIGE = 0xFFFFC83D;

    /** Orden de las tarjetas arriba: cabeza / pecho / pierna / pie. */
    private static final String[] SLOT_KEYS = {"head", "chest", "legs", "feet"};

    /** Ticks máximos de espera a la respuesta del servidor. */
    private static final int WAIT_TICKS = 40;
    /** Cada cuántos ticks se pide el estado al servidor. */
    private static final int REFRESH_EVERY = 40;

    /**
     * Latest snapshot from the server; accept replaces it whole, so every panel reads its data
     * fresh each frame.
     */
    private ArmorMenuS2C view;
    /**
     * Index into view.pieces and SLOT_KEYS, or -1 when no piece can be shown; accept and
     * pickDefault re-check it after each snapshot because the piece list can change.
     */
    private int selected = -1;

    /**
     * Shared hit list that render fills each frame and mouse clicks are tested against, so a
     * button only exists while the frame that drew it is current.
     */
    private final RadarHits hits = new RadarHits();
    /**
     * Counts screen ticks; drives the refresh poll and the sine-based pulses in the portrait tag
     * and card borders.
     */
    private int ticks;
    /**
     * Set to WAIT_TICKS by send and counted down by tick; while positive, every action button is
     * disabled and the waiting line is shown.
     */
    private int waitTicks;          // >0 → acción en curso
    /**
     * Action code of the request in flight, or -1; a snapshot echoing this code ends the wait
     * early.
     */
    private int pendingAction = -1;
    /**
     * Result text from the last server reply, shown above the footer until messageTicks runs out.
     */
    @Nullable private Component message;
    /**
     * Chooses green for success or red for failure when the message is drawn.
     */
    private boolean messageOk;
    /**
     * Display countdown for message: accept sets 120 and tick lowers it; the last 20 ticks fade it
     * out.
     */
    private int messageTicks;
    /** Destello de la tarjeta recién tocada por la acción. */
    private int flashTicks;
    /**
     * ARGB of the flash overlay, picked in accept from the action that was answered.
     */
    private int flashColor;
    /**
     * Card index the flash is drawn on; flashTicks fades it out.
     */
    private int flashSlot = -1;

    /** Maniquí del jugador: girar, zoom y reinicio. */
    private final ArmorPreviewScreen.View portrait = new ArmorPreviewScreen.View(200f, 0.035f);
    /**
     * Bounds of the portrait, saved by renderPortrait for the hint and mouse handlers; portW stays
     * 0 in the narrow layout so those handlers skip the portrait.
     */
    private int portX, portY, portW, portH;

    // ── Fusión de aspecto (skin) ──────────────────────────────────────
    private static final int SKIN_COLOR = 0xFFB98CFF;
    /** Hueco de equipo por índice de pieza. */
    private static final EquipmentSlot[] SKIN_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET};
    /** Ventana del doble clic de confirmación (ms). */
    private static final long CONFIRM_MS = 4000;
    /**
     * True while the skin fusion panel replaces the upgrade columns; toggleSkin sets it, and
     * accept then lets a non-set piece stay selected.
     */
    private boolean skinMode;
    /** Índice de inventario del donante elegido. */
    private int skinPick = -1;
    /** Doble clic: marca de tiempo del primer clic de "Fusionar". */
    private long skinConfirmAt;
    /**
     * Timestamp of the first click on the remove-skin button; a second click within CONFIRM_MS
     * sends the removal.
     */
    private long removeConfirmAt;
    /** Hover este frame (tooltip al final de render). */
    @Nullable private ItemStack hoverStack;

    /**
     * Red ARGB for pieces whose setId begins with "mythic:"; it overrides the phase color wherever
     * pieceArgb or mythic is checked.
     */
    static final int MYTHIC = 0xFFFF3B6B;

    /**
     * Only handle calls this, with a snapshot that asked to open.
     */
    ArmorUpgradeScreen(ArmorMenuS2C view) {
        super(Component.m_237115_("evsatec.armor.menu.title"));
        // view must be set before pickDefault, which reads view.pieces.
        this.view = view;
        pickDefault();
    }

    // ── Red ───────────────────────────────────────────────────────────

    /** C2S: pide abrir el menú. */
    public static void request() {
        // Action 0 with slot -1 and an empty argument is the open request; the reply comes back
        // through handle.
        ArmorNetwork.CHANNEL.sendToServer(new ArmorMenuC2S(0, -1, ""));
    }

    /** S2C: abre el menú o refresca el estado del ya abierto. */
    public static void handle(ArmorMenuS2C msg) {
        // Routes a snapshot: refresh an open screen of this class, otherwise open a new one only
        // if the message says open, so late replies after closing don't reopen the menu.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ArmorUpgradeScreen s) s.accept(msg);
        else if (msg.open) mc.m_91152_(new ArmorUpgradeScreen(msg));
    }

    /**
     * Applies a new snapshot, then repairs the wait, the message, the flash and the selection in
     * that order.
     */
    private void accept(ArmorMenuS2C msg) {
        this.view = msg;
        // A reply with a message, or one echoing the pending code, counts as the answer; the idle
        // refresh (code 6) can't match because pendingAction is -1 when idle.
        if (msg.message != null || msg.action == pendingAction) {
            waitTicks = 0;          // llegó la respuesta: desbloquea
            pendingAction = -1;
        }
        if (msg.message != null) {
            message = msg.message;
            messageOk = msg.ok;
            // 120 ticks of display; render keeps full alpha down to 20 left, then fades, e.g. 10
            // ticks left gives alpha 0.5.
            messageTicks = 120;
            // Destello en la pieza tocada.
            if (msg.ok && selected >= 0 && selected < msg.pieces.size()) {
                // The flash goes on the selected card, taken to be the piece acted on; it needs an
                // ok reply and an in-range index.
                ArmorMenuS2C.Piece pc = msg.pieces.get(selected);
                flashSlot = selected;
                // 26 ticks, matching the divisor in renderCard, so the overlay fades from 0.55
                // alpha to 0.
                flashTicks = 26;
                // Code 2 (phase) flashes the new phase color, 3 prestige gold, 4 the variant color
                // with full alpha added, and any other code the clamped level color.
                flashColor = switch (msg.action) {
                    case 2 -> phaseArgb(pc.phase());
                    case 3 -> PRESTIGE;
                    // Variante nueva → destello del color de la variante.
                    case 4 -> 0xFF000000 | variantRgb(pc.variant());
                    // Clamping keeps LEVEL_COLORS in range even if the server sends a level above
                    // 5 or below 0.
                    default -> LEVEL_COLORS[Mth.m_14045_(pc.level(), 0, 5)];
                };
            }
        }
        // First pass: reselect when the index is out of range or the slot is now empty.
        if (selected < 0 || selected >= msg.pieces.size()
                || msg.pieces.get(selected).stack().m_41619_()) pickDefault();
        // Si la elegida no es pieza de set, cae a una que sí lo sea,
        // salvo que estés en plena fusión de aspecto.
        if ((selected < 0 || selected >= msg.pieces.size() || !msg.pieces.get(selected).isSet())
                && !skinMode) {
            // Second pass: outside skin mode only set pieces can be upgraded, so fall back to one;
            // in skin mode any non-empty piece may stay selected.
            pickDefault();
        }
    }

    /** Prioridad: pecho, cabeza, piernas, pies; primero piezas de set, luego cualquiera. */
    private void pickDefault() {
        // Indices follow SLOT_KEYS order, so 1, 0, 2, 3 tries chest, head, legs, feet; the first
        // loop wants a set piece.
        for (int i : new int[]{1, 0, 2, 3}) {
            if (i < view.pieces.size() && view.pieces.get(i).isSet()) {
                selected = i;
                return;
            }
        }
        // Second loop takes any non-empty piece in the same order, so the skin button can still be
        // offered.
        for (int i : new int[]{1, 0, 2, 3}) {
            if (i < view.pieces.size() && !view.pieces.get(i).stack().m_41619_()) {
                selected = i;
                return;
            }
        }
        // No usable piece: -1 makes render show the hint with no skin button.
        selected = -1;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Per-tick housekeeping: wait countdown, message and flash timers, and the periodic refresh.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // When the wait runs out with no reply, the pending code is dropped so a late reply can't
        // be taken for a new action.
        if (waitTicks > 0 && --waitTicks == 0) pendingAction = -1;
        if (messageTicks > 0) messageTicks--;
        if (flashTicks > 0) flashTicks--;
        // Polls with action 6 every 40 ticks, skipped while an action is pending so the reply
        // can't be mixed up.
        if (ticks % REFRESH_EVERY == 0 && waitTicks == 0) {
            ArmorNetwork.CHANNEL.sendToServer(
                    new ArmorMenuC2S(6, -1, ""));
        }
    }

    // ── Acciones ──────────────────────────────────────────────────────

    private void send(int action, int slot, String arg) {
        // Only one action may be in flight; clicks during the wait are dropped.
        if (waitTicks > 0) return;
        // Locks the buttons for up to 40 ticks; accept clears it early when the reply arrives.
        waitTicks = WAIT_TICKS;
        pendingAction = action;
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(
                        SoundEvents.f_12490_, 1.0F));
        ArmorNetwork.CHANNEL.sendToServer(new ArmorMenuC2S(action, slot, arg));
    }

    // ── Colores y palabras ────────────────────────────────────────────

    private static boolean mythic(@Nullable ArmorMenuS2C.Piece pc) {
        // Mythic status comes only from the "mythic:" prefix of the set id; null counts as not
        // mythic.
        return pc != null && pc.setId().startsWith("mythic:");
    }

    /** Color del estado: con prioridad al set mítico. */
    private static int pieceArgb(ArmorMenuS2C.Piece pc) {
        // Mythic pieces draw in MYTHIC whatever their phase; others use the phase color with full
        // alpha.
        return mythic(pc) ? MYTHIC : phaseArgb(pc.phase());
    }

    /** Nombre del estado: con prioridad al set mítico. */
    private static MutableComponent pieceName(
            ArmorMenuS2C.Piece pc) {
        return mythic(pc)
                ? Component.m_264568_(
                "evsatec.armor.phase.mythic", "Mítica")
                : ArmorPhases.name(pc.phase());
    }

    private static int phaseArgb(int phase) {
        // Forces full alpha onto the RGB that ArmorPhases.color returns, since the drawing helpers
        // expect ARGB.
        return 0xFF000000 | ArmorPhases.color(phase);
    }

    /** Color de cada variante (RGB, sin alfa). */
    private static int variantRgb(String v) {
        // Unknown or empty variant names fall to the neutral grey, which the flash for action 4
        // also uses.
        return switch (v) {
            case "beta" -> 0x5AB4FF;
            case "omega" -> 0x7CFC72;
            case "alpha" -> 0xFF6B7D;
            default -> 0xA0A0B0;          // sin variante = gris neutro
        };
    }

    private static String x2(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the client locale, e.g. 1.5
        // becomes "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static MutableComponent colored(
            Component c, int argb) {
        // Drops the alpha byte because text style colors take RGB only.
        return c.m_6881_().m_130948_(
                Style.f_131099_.m_178520_(argb & 0xFFFFFF));
    }

    /** Traduce un motivo de bloqueo "clave|arg|arg" llegado del servidor. */
    private static Component block(String block) {
        // Limit -1 keeps trailing empty fields, so "key|5|" yields key "key" and args "5" and ""
        // in that order; a bare "key" yields no args.
        String[] parts = block.split("\\|", -1);
        Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        // The first field is a translation key and the rest are its string arguments.
        return Component.m_237110_(parts[0], args);
    }

    /** Ítem por id (iconos de coste tal como llegan del servidor). */
    private static ItemStack stackOf(
            ResourceLocation id) {
        // Cost items come as registry ids; an unknown id or air gives an empty stack, and costIcon
        // draws nothing for that.
        Item item =
                ForgeRegistries.ITEMS.getValue(id);
        return item == null || item == Items.f_41852_
                ? ItemStack.f_41583_
                : new ItemStack(item);
    }

    /** Texto a escala 0.7. */
    private void small(GuiGraphics g, Component text, int x, int y, int color) {
        // Push, move to (x, y) with a depth offset of 300, scale by 0.7 and pop, so callers pass
        // the unscaled corner and the matrix is left unchanged.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 300);
        g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
        g.m_280614_(f_96547_, text, 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    // ── Render ────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Each frame starts over: the hover item is cleared and the hit list reset before any
        // widget registers itself.
        m_280273_(g);
        hoverStack = null;
        hits.begin();

        // El panel: tan grande como la pantalla permita.
        int w = Math.min(f_96543_ - 12, 480);
        int h = Math.min(f_96544_ - 12, 300);
        int x0 = (f_96543_ - w) / 2;
        int y0 = (f_96544_ - h) / 2;
        GalaxyUi.titledPanel(g, x0, y0, w, h, f_96539_);

        // Zeni arriba a la derecha.
        Component zt = Component.m_237113_(Numbers.compact(view.zeni));
        // Right-aligned: the compact amount's width plus 18 px is taken from the right edge,
        // leaving room beside the text.
        GalaxyUi.zeni(g, view.zeni, x0 + w - 18 - f_96547_.m_92852_(zt), y0 + 5,
                0xFFFFD54A);

        int left = x0 + 8;
        int top = y0 + 24;
        int bottom = y0 + h - 6;
        // From 400 px up the layout has room for the 116 px portrait column; below that the cards
        // use the full width.
        boolean wide = w >= 400;

        int portCol = wide ? 116 : 0;
        // Vertical layout from the bottom up: the totals/storage footer takes the last 22 px and
        // the message line sits 12 px above it.
        int footTop = bottom - 22;                       // bonus + banco
        int msgY = footTop - 12;                         // mensajes

        // El maniquí solo a lo ancho.
        if (wide) {
            // The portrait ends 2 px above the message line.
            renderPortrait(g, left, top, portCol - 8, msgY - top - 2);
        } else {
            // portW 0 tells portraitHint and the mouse handlers the portrait is hidden this frame.
            portW = 0;
        }

        // Las cuatro tarjetas, en fila.
        int rx = left + portCol;
        // Four cards with three 3 px gaps: at w = 480 the row is 348 px wide and each card (348 -
        // 9) / 4 = 84 px.
        int rw = (x0 + w - 8) - rx;
        int cardH = 40;
        int cardW = (rw - 9) / 4;
        for (int i = 0; i < 4; i++) {
            // Missing entries give a null piece, which renderCard draws as an empty slot.
            var pc = i < view.pieces.size() ? view.pieces.get(i) : null;
            renderCard(g, pc, i, rx + i * (cardW + 3), top, cardW, cardH,
                    mouseX, mouseY);
        }

        // Detalle, pista o fusión de aspecto.
        int dy = top + cardH + 6;
        var sel = selected >= 0 && selected < view.pieces.size()
                ? view.pieces.get(selected) : null;
        // A disabled menu replaces the whole lower area with the red notice; no action buttons are
        // registered.
        if (!view.enabled) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.armor.menu.off"),
                    rx, dy + 4, rw, 0xFFFF5A5A);
        } else if (skinMode && sel != null && !sel.stack().m_41619_()
                && view.skinEnabled) {
            // Cualquier pieza presente puede recibir aspecto, sea o no de set.
            renderSkin(g, sel, rx, dy, rw, msgY - 2, mouseX, mouseY);
        } else if (sel != null && sel.isSet()) {
            // The upgrade columns need a set piece; non-set pieces get the hint below.
            renderDetail(g, sel, rx, dy, rw, msgY - 2, mouseX, mouseY);
        } else {
            // Sin pieza de set: la pista y, si hay pieza, el botón de fusión de aspecto.
            GalaxyUi.wrapped(g,
                    Component.m_237115_("evsatec.armor.menu.need_set_hint"),
                    rx, dy + 4, rw, 0xFF8A8AA0);
            // Skin fusion works on any present piece, so the button is offered even without a set
            // piece when the server allows skins.
            if (sel != null && !sel.stack().m_41619_() && view.skinEnabled) {
                hits.button(g, rx, dy + 30, 130, 16,
                        Component.m_264568_(
                                "evsatec.armor.skin.button", "✦ Fusión de aspecto"),
                        SKIN_COLOR, false, -1, true, mouseX, mouseY,
                        () -> toggleSkin(true));
            }
        }

        // Mensajes (acción/error) o la espera ⏳.
        if (message != null && messageTicks > 0) {
            // Alpha is 1 until 20 ticks are left, then falls linearly, e.g. 5 ticks left gives
            // 0.25.
            float a = Math.min(1f, messageTicks / 20f);
            int col = messageOk ? 0xFF7CFC72 : 0xFFFF5A5A;
            GalaxyUi.clipped(g, message, rx, msgY, rw,
                    GalaxyColors.fade(col, a));
        } else if (waitTicks > 0) {
            // The waiting line shows only when no message is up, since a reply with a message ends
            // the wait.
            GalaxyUi.clipped(g,
                    Component.m_237115_("evsatec.armor.menu.waiting"),
                    rx, msgY, rw, 0xFF8A8AA0);
        }

        // ── Pie del panel: totales + el almacén ──────────────────────
        GalaxyUi.separator(g, x0 + 8, x0 + w - 8, footTop - 2, 0x60FFB84D);
        // Stays 0 when storage is unavailable, so the totals get the full footer width.
        int storeW = 0;
        if (view.storageAvailable) {
            // Casilla del almacén a la derecha; los totales ocupan el resto.
            Component label = Component.m_237113_(
                            view.useStorage ? "☑ " : "☐ ")
                    .m_7220_(Component.m_237115_("evsatec.armor.menu.storage"));
            // The clickable box is the label width plus 4 px padding on each side, right-aligned
            // to the panel edge.
            storeW = f_96547_.m_92852_(label) + 8;
            int sx = x0 + w - 8 - storeW;
            boolean hover = RadarHits.inside(mouseX, mouseY, sx, footTop + 2,
                    storeW, 11);
            g.m_280614_(f_96547_, label, sx + 4, footTop + 3,
                    hover ? 0xFFF2F2F7 : view.useStorage ? 0xFF7CFC72 : 0xFF8A8AA0, true);
            // Action 5 asks the server to flip useStorage; the checkbox only changes when the next
            // snapshot arrives.
            hits.hit(sx, footTop + 2, storeW, 11, () -> send(5, -1, ""));
            if (hover) hits.tooltip(List.of(
                    Component.m_237115_("evsatec.armor.menu.storage_tip")));
        }
        Component totals = Component.m_237110_("evsatec.armor.menu.totals",
                ArmorText.bonusList(view.totals));
        // Totals give up the storage box plus a 6 px gap when it is shown.
        int tw = w - 16 - (storeW > 0 ? storeW + 6 : 0);
        twoLines(g, totals, x0 + 8, footTop + 2, tw, 0xFF8A8AA0);

        // El hint del maniquí.
        portraitHint(mouseX, mouseY);

        // Hit handling and tooltips are finished after every widget has registered; the hovered
        // item's tooltip is drawn after that.
        hits.end(g, mouseX, mouseY);
        if (hoverStack != null && !hoverStack.m_41619_()) {
            g.m_280153_(f_96547_, hoverStack, mouseX, mouseY);
        }
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    /** Wrap a 2 líneas como máximo para el pie. */
    private void twoLines(GuiGraphics g, Component text, int x, int y,
                          int maxW, int color) {
        // Wraps to at least 20 px so a very narrow footer still gets usable lines; anything past
        // two lines is dropped.
        List<FormattedCharSequence> lines =
                f_96547_.m_92923_(text, Math.max(20, maxW));
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.m_280649_(f_96547_, lines.get(i), x, y + i * 10, color, true);
        }
    }

    /** El maniquí del jugador, giratorio y con zoom. */
    private void renderPortrait(GuiGraphics g, int x, int y, int w, int h) {
        // Bounds are saved for the hint and the mouse handlers, which run outside render.
        portX = x;
        portY = y;
        portW = w;
        portH = h;
        // Fondo oscuro con borde.
        GalaxyUi.card(g, x, y, w, h, 0x90080810, 0x40FFB84D);
        // Columna de luz de la rareza de la pieza seleccionada.
        var srel = selected >= 0 && selected < view.pieces.size()
                ? view.pieces.get(selected) : null;
        // The light column takes the selected set piece's color, or dim grey when no set piece is
        // selected.
        int glow = srel != null && srel.isSet() ? pieceArgb(srel) : 0xFF404050;
        // Vertical gradient over the lower half, from transparent to 0.28 alpha of that color.
        g.m_280024_(x + 1, y + h / 2, x + w - 1, y + h - 1,
                GalaxyColors.fade(glow, 0f), GalaxyColors.fade(glow, 0.28f));
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // 20 px at the bottom are kept for the set tag; the model is skipped when the area left is
        // 30 px or less.
        int areaH = h - 20;
        if (p != null && areaH > 30) {
            portrait.render(g, mc, p, x + 1, y + 2, w - 2, areaH);
            // Zoom actual, solo si no es 1x.
            if (portrait.zoom() != 1f) {
                // One decimal, e.g. a zoom of 1.25 reads "1.2x"; the text is right-aligned by its
                // width scaled to 0.7.
                String zt = String.format(Locale.ROOT, "%.1fx", portrait.zoom());
                small(g, Component.m_237113_(zt),
                        x + w - 4 - Math.round(f_96547_.m_92895_(zt) * 0.7f), y + 4,
                        0xFF5A5A70);
            }
        }
        // Etiqueta del set completo (épico/legendario); si no, la pista.
        int setPhase = fullSetPhase();
        Component tag;
        int tc;
        // fullSetPhase 5 gives the legendary tag, whose alpha pulses between 0.3 and 1.0 as 0.65 +
        // 0.35 times the sine term.
        if (setPhase >= 5) {
            tag = Component.m_237115_("evsatec.armor.menu.legendary_set");
            float pulse = 0.65f + 0.35f * Mth.m_14031_(ticks * 0.2f);
            tc = GalaxyColors.fade(phaseArgb(5), pulse);
        } else if (setPhase == 4) {
            tag = Component.m_237115_("evsatec.armor.menu.epic_set");
            tc = phaseArgb(4);
        } else {
            tag = Component.m_237115_("evsatec.armor.menu.drag");
            tc = 0xFF5A5A70;
        }
        GalaxyUi.centered(g, tag, x + w / 2, y + h - 14, tc);
    }

    /** El hint del maniquí al pasar el ratón (no mientras se arrastra). */
    private void portraitHint(int mouseX, int mouseY) {
        // The drag hint is shown only while the portrait is on screen, the mouse is over it and no
        // drag is under way.
        if (portW > 0 && !portrait.isDragging()
                && GalaxyUi.inside(mouseX, mouseY, portX, portY, portW, portH)) {
            hits.tooltip(List.of(ArmorPreviewScreen.View.hint()));
        }
    }

    /** Para cada set completo, su fase más baja; devuelve la mayor de ellas
     *  (0 si ninguno está completo). */
    private int fullSetPhase() {
        // Starts at 0, which render reads as "no full set" and which shows the drag hint.
        int best = 0;
        for (var a : view.pieces) {
            // Only set pieces whose set is fully worn (setWorn at least setTotal) start a check.
            if (!a.isSet() || a.setWorn() < a.setTotal()) continue;
            // 5 is the top phase, so the minimum can only go down, e.g. phases 5, 4, 5, 5 in one
            // set give 4, the epic tag.
            int min = 5;
            for (var b : view.pieces) {
                if (b.isSet() && b.setId().equals(a.setId())) {
                    min = Math.min(min, b.phase());
                }
            }
            best = Math.max(best, min);
        }
        return best;
    }

    /**
     * One of the four top cards: frame with rarity border, flash, slot label, then either the
     * empty mark or the item, its phase pips, level, prestige and variant line and the phase name;
     * it also registers the click that selects it.
     */
    private void renderCard(GuiGraphics g, @Nullable ArmorMenuS2C.Piece pc,
                            int i, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean has = pc != null && !pc.stack().m_41619_();
        boolean isSet = pc != null && pc.isSet();
        boolean sel = i == selected;
        boolean hover = RadarHits.inside(mouseX, mouseY, x, y, w, h);
        // Non-set pieces get a grey frame; set pieces the mythic or phase color.
        int col = isSet ? pieceArgb(pc) : 0xFF5A5A70;

        // El borde del color de la rareza (más apagado si no está
        // seleccionada; late desde la fase 4).
        float borderA = sel ? 1f : 0.5f;
        if (isSet && pc.phase() >= 4) {
            // From phase 4 the border pulses between 0.1 and 1.0 alpha; adding the card index
            // offsets the cards so they don't pulse in step, and max keeps at least the 0.5 or 1
            // base.
            borderA = Math.max(borderA, 0.55f + 0.45f * Mth.m_14031_(ticks * 0.15f + i));
        }
        // Background brightness: selected, then hovered set piece, then default.
        int bg = sel ? 0xD02A2A44 : hover && isSet ? 0xD0242438 : 0xC0181826;
        GalaxyUi.card(g, x, y, w, h, bg, GalaxyColors.fade(col, borderA));
        // The bright top edge marks the selected card and any card at phase 4 or higher.
        if (isSet && (sel || pc.phase() >= 4)) {
            GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 2,
                    GalaxyColors.fade(col, 0f), GalaxyColors.fade(col, 0.95f));
        }
        if (flashSlot == i && flashTicks > 0) {
            // Alpha is flashTicks / 26 of 0.55, e.g. halfway through (13 ticks) it is 0.275.
            g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1,
                    GalaxyColors.fade(flashColor, flashTicks / 26f * 0.55f));
        }
        // Etiqueta del hueco, pequeña, en la esquina superior derecha.
        small(g, Component.m_237115_("evsatec.armor.menu.slot." + SLOT_KEYS[i]),
                x + w - 4 - Math.round(f_96547_.m_92852_(Component.m_237115_(
                        "evsatec.armor.menu.slot." + SLOT_KEYS[i])) * 0.7f),
                y + 3, 0xFF5A5A70);

        // Empty slots draw only the empty label and register no hit, so the click handler below
        // never sees a null piece.
        if (!has) {
            GalaxyUi.centered(g,
                    Component.m_237115_("evsatec.armor.menu.empty"),
                    x + w / 2, y + h / 2 - 4, 0xFF5A5A70);
            return;
        }
        g.m_280480_(pc.stack(), x + 4, y + 6);
        // Marca de que lleva aspecto.
        if (ArmorSkin.has(pc.stack())) {
            // The mark is drawn when ArmorSkin.has finds a skin on the piece.
            small(g, Component.m_237113_("✦"), x + 3, y + h - 9, SKIN_COLOR);
        }

        // Text starts 23 px in, past the 16 px item icon at x + 4, and keeps a 4 px right margin.
        int tx = x + 23;
        int tw = w - 27;
        if (!isSet) {
            // Pieza que no es de set: nombre + aviso.
            GalaxyUi.clipped(g, pc.stack().m_41786_(), tx, y + 9, tw, 0xFF8A8AA0);
            small(g, Component.m_237115_("evsatec.armor.menu.not_set"),
                    tx, y + 22, 0xFF5A5A70);
        } else {
            // Pips de la fase en el color de la rareza.
            g.m_280614_(f_96547_, Component.m_237113_(ArmorPhases.pips(pc.phase())),
                    tx, y + 9, col, true);
            // Nivel siempre visible + prestigio.
            var line = Component.m_237113_(pc.level() > 0 ? "+" + pc.level() : "+0")
                    .m_130948_(Style.f_131099_
                            .m_178520_(LEVEL_COLORS[Mth.m_14045_(pc.level(), 0, 5)] & 0xFFFFFF));
            // The prestige star appears only once at least one prestige is earned.
            if (pc.prestige() > 0) {
                line.m_7220_(Component.m_237113_(" ★" + pc.prestige())
                        .m_130948_(Style.f_131099_
                                .m_178520_(PRESTIGE & 0xFFFFFF)));
            }
            // Variante: su inicial en su color.
            if (!pc.variant().isEmpty()) {
                // The variant is shown by its first letter in upper case, in its variant color,
                // e.g. "beta" gives a blue "B".
                line.m_7220_(Component.m_237113_(" "
                                + Character.toUpperCase(pc.variant().charAt(0)))
                        .m_130948_(Style.f_131099_
                                .m_178520_(variantRgb(pc.variant()))));
            }
            GalaxyUi.clipped(g, line, tx, y + 20, tw, 0xFFF2F2F7);
            small(g, pieceName(pc), tx, y + 31, col);
        }

        // Clicking selects set pieces, or any non-empty piece in skin mode; clicking the card
        // already selected does nothing and plays no sound.
        hits.hit(x, y, w, h, () -> {
            if ((pc.isSet() || (skinMode && !pc.stack().m_41619_())) && selected != i) {
                selected = i;
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance
                                .m_263171_(SoundEvents.f_12490_, 1.3F));
            }
        });
        // Passed on to the end of render, which draws the item tooltip over everything else.
        if (hover) hoverStack = pc.stack();
    }

    /** Detalle de la pieza seleccionada: nombre y poder, estrellas y set,
     *  las tres columnas de evolución, la fila de variantes y, si cabe, el
     *  bonus del set completo. */
    private void renderDetail(GuiGraphics g, ArmorMenuS2C.Piece pc,
                              int x, int y, int w, int maxY, int mouseX, int mouseY) {
        // Color shared by the name and the set line, with mythic overriding phase.
        int col = pieceArgb(pc);
        // Nombre al color de rareza; el poder a la derecha.
        Component power = Component.m_237110_(
                "evsatec.armor.menu.power", x2(pc.power()));
        // The name is clipped to leave the power text's width plus 8 px on the right.
        int pw = f_96547_.m_92852_(power);
        GalaxyUi.clipped(g, GalaxyUi.bold(pc.stack().m_41786_()),
                x, y, w - pw - 8, col);
        g.m_280614_(f_96547_, power, x + w - pw, y, 0xFFFFB84D, true);
        // Estrellas del tier y piezas del set puestas.
        Component setLine = Component.m_237110_("evsatec.armor.menu.set_line",
                Component.m_237113_(ArmorText.stars(pc.tier()))
                        .m_130948_(Style.f_131099_
                                .m_178520_(ArmorText.tierColor(pc.tier()))),
                pc.setWorn(), pc.setTotal());
        small(g, setLine, x, y + 11, 0xFF8A8AA0);

        // Fusión de aspecto: también desde el detalle.
        if (view.skinEnabled) {
            // The short skin button sits on the set-line row, right-aligned, and enters skin mode
            // like the one in the hint view.
            Component sl = Component.m_264568_(
                    "evsatec.armor.skin.button_short", "✦ Aspecto");
            int bw = f_96547_.m_92852_(sl) + 10;
            hits.button(g, x + w - bw, y + 10, bw, 11, sl, SKIN_COLOR, false,
                    -1, true, mouseX, mouseY, () -> toggleSkin(true));
        }

        // Las 3 evoluciones en columna + la fila de variantes. Si no hay
        // sitio, se omiten las líneas del bonus del set completo.
        boolean room = maxY - (y + 22) >= 150;
        // With at least 150 px below the header, the last 20 px go to the full-set bonus lines;
        // otherwise they are dropped and the columns grow.
        int fullY = room ? maxY - 20 : maxY;
        // The variant row takes 16 px above the bonus area, and the columns stop 4 px above it.
        int varY = fullY - 16;
        int colTop = y + 22;
        int colH = varY - 4 - colTop;        // aire sobre la fila de variantes
        // Three columns with two 4 px gaps, e.g. w = 348 gives columns of 113 px.
        int colW = (w - 8) / 3;
        levelColumn(g, pc, x, colTop, colW, colH, mouseX, mouseY);
        phaseColumn(g, pc, x + colW + 4, colTop, colW, colH, mouseX, mouseY);
        prestigeColumn(g, pc, x + 2 * (colW + 4), colTop, colW, colH, mouseX, mouseY);
        // Fila de variantes.
        variantRow(g, pc, x, varY, w, mouseX, mouseY);
        // Bonus lines only when there was room; the next-phase line also needs fullAscend to be
        // non-empty.
        if (room) {
            Component now = Component.m_237110_(
                    "evsatec.armor.menu.full_now", ArmorText.bonusList(pc.fullNow()));
            GalaxyUi.clipped(g, now, x, fullY, w, 0xFFF2F2F7);
            // Named after phase + 1 and colored in it; it shows what the full set gains at the
            // next phase.
            if (!pc.fullAscend().isEmpty()) {
                Component next = Component.m_237110_("evsatec.armor.menu.full_next",
                        ArmorPhases.name(pc.phase() + 1),
                        ArmorText.bonusList(pc.fullAscend()));
                GalaxyUi.clipped(g, next, x, fullY + 10, w,
                        GalaxyColors.fade(phaseArgb(pc.phase() + 1), 0.9f));
            }
        }
    }

    // ── Columnas de evolución ─────────────────────────────────────────

    /** Marco + título de columna; devuelve el y donde arranca el cuerpo. */
    private int column(GuiGraphics g, int x, int y, int w, int h,
                       Component title, int color) {
        // Shared frame for the three columns: card, a 12 px gradient title band and a bold
        // centered title; the body starts 16 px down.
        GalaxyUi.card(g, x, y, w, h, 0xA0101018, GalaxyColors.fade(color, 0.45f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 12,
                GalaxyColors.fade(color, 0.35f), GalaxyColors.fade(color, 0.04f));
        GalaxyUi.centered(g, GalaxyUi.bold(title), x + w / 2, y + 3, color);
        return y + 16;
    }

    /** Botón de columna + feedback de espera. */
    private void button(GuiGraphics g, int x, int y, int w, Component label,
                        int color, boolean enabled, int mouseX, int mouseY, Runnable action) {
        // Enabled only with no request in flight; while waiting, enabled buttons show an ellipsis
        // instead of their label.
        boolean on = enabled && waitTicks == 0;
        // A disabled button gets a null action, so clicking it does nothing.
        hits.button(g, x, y, w, 16, waitTicks > 0 && enabled
                        ? Component.m_237113_("…") : label,
                color, true, -1, on, mouseX, mouseY, on ? action : null);
    }

    /** NIVEL — sube un nivel a cambio de un orbe de nivel. */
    private void levelColumn(GuiGraphics g, ArmorMenuS2C.Piece pc,
                             int x, int y, int w, int h, int mouseX, int mouseY) {
        // Level column: current level and next, five-segment bar, power gain, orb cost, blocking
        // reason and the button that sends action 1.
        int color = 0xFF55D6FF;
        int cy = column(g, x, y, w, h,
                Component.m_237115_("evsatec.armor.menu.col.level"), color);
        // The top is detected through the server's gain for the next level: zero or less means
        // there is no next level.
        boolean max = pc.powerLevel() <= 0;
        int lvl = pc.level();
        // Estado: nivel actual → siguiente.
        var tr = Component.m_237113_("+" + lvl).m_130948_(Style.f_131099_
                .m_178520_(LEVEL_COLORS[Mth.m_14045_(lvl, 0, 5)] & 0xFFFFFF));
        // The arrow and next level are appended only below the top; the next level color is
        // clamped like the current one.
        if (!max) tr.m_7220_(Component.m_237113_(" → ").m_130948_(
                        Style.f_131099_.m_178520_(0x8A8AA0)))
                .m_7220_(Component.m_237113_("+" + (lvl + 1)).m_130948_(
                        Style.f_131099_
                                .m_178520_(LEVEL_COLORS[Mth.m_14045_(lvl + 1, 0, 5)] & 0xFFFFFF)));
        GalaxyUi.centered(g, tr, x + w / 2, cy, 0xFFF2F2F7);
        cy += 11;
        // Barra de niveles por segmentos.
        int bw = w - 16;
        // Each of the 5 segments is bw / 5 wide with a 2 px gap; segment i is lit in level i + 1's
        // color when i < level, e.g. level 3 lights three segments.
        for (int i = 0; i < 5; i++) {
            int sx = x + 8 + i * (bw / 5);
            g.m_280509_(sx, cy, sx + bw / 5 - 2, cy + 3,
                    i < lvl ? LEVEL_COLORS[Mth.m_14045_(i + 1, 0, 5)] : 0x40FFFFFF);
        }
        cy += 7;
        if (!max) {
            // Poder actual y lo que suma el siguiente nivel.
            GalaxyUi.centered(g, Component.m_237110_("evsatec.armor.menu.gain",
                            x2(pc.power()), x2(pc.powerLevel())),
                    x + w / 2, cy, 0xFF7CFC72);
            cy += 12;
            // El orbe de nivel como icono de coste.
            var orb = new ItemStack(
                    ArmorUpgradeItems.LEVEL_ORB.get());
            int have = view.levelOrbs;
            // One level orb is the cost; have counts inventory only, with no storage part.
            costIcon(g, orb, 1, have, 0, false, x + w / 2 - 9, cy, mouseX, mouseY);
        }
        // A blocking string from the server wins; otherwise having no orbs blocks; null means the
        // button is enabled.
        Component reason = !pc.levelBlock().isEmpty() ? block(pc.levelBlock())
                : view.levelOrbs <= 0 ? Component.m_237115_(
                "evsatec.armor.menu.no_level_orb") : null;
        // At the top level the reason is grey instead of red.
        footer(g, x, y, w, h, reason, max ? 0xFF8A8AA0 : 0xFFFF5A5A);
        button(g, x + 4, y + h - 20, w - 8,
                Component.m_237115_("evsatec.armor.menu.btn.level"),
                color, reason == null, mouseX, mouseY,
                () -> send(1, pc.slot(), ""));
    }

    /** FASE — sube de rareza, con su coste en ítems y zeni. */
    private void phaseColumn(GuiGraphics g, ArmorMenuS2C.Piece pc,
                             int x, int y, int w, int h, int mouseX, int mouseY) {
        // Phase column: current phase to next, power gain, item and zeni costs, reason and the
        // button that sends action 2.
        int phase = pc.phase();
        // Tope en fase 5, o si el servidor no tiene las fases activas.
        boolean max = phase >= 5 || !view.phases;
        // Capped so a phase-5 piece never asks for a phase 6 name or color.
        int next = Math.min(5, phase + 1);
        // Mythic color wins; otherwise the next phase's color, or the current one at the top.
        int color = mythic(pc) ? MYTHIC
                : phaseArgb(max ? phase : next);
        int cy = column(g, x, y, w, h,
                Component.m_237115_("evsatec.armor.menu.col.phase"), color);
        // Mythic pieces show their mythic name instead of the phase name.
        var tr = mythic(pc) ? colored(pieceName(pc), MYTHIC)
                : colored(ArmorPhases.name(phase), phaseArgb(phase));
        if (!max) {
            tr.m_7220_(Component.m_237113_(" → ").m_130948_(
                    Style.f_131099_.m_178520_(0x8A8AA0)))
                    .m_7220_(colored(ArmorPhases.name(next), phaseArgb(next)));
        }
        GalaxyUi.centered(g, tr, x + w / 2, cy, 0xFFF2F2F7);
        cy += 12;

        // Stays true when max, since no costs are checked then.
        boolean affordable = true;
        if (!max) {
            GalaxyUi.centered(g, Component.m_237110_("evsatec.armor.menu.gain",
                            x2(pc.power()), x2(pc.powerAscend())),
                    x + w / 2, cy, 0xFF7CFC72);
            cy += 12;
            List<ArmorMenuS2C.Cost> costs = pc.ascendCosts();
            // Iconos de coste, centrados.
            int n = costs.size();
            int iw = 20;
            // Icons are 20 px apart and centered as a group, e.g. 3 costs in a 113 px column start
            // (113 - 60) / 2 = 26 px in.
            int sx = x + (w - n * iw) / 2;
            for (int i = 0; i < n; i++) {
                var c = costs.get(i);
                // Each cost checks itself against the storage setting; one short item makes the
                // whole ascend unaffordable.
                boolean ok = c.enough(view.useStorage);
                affordable &= ok;
                // Storage amounts are passed only when storage is in use, so the icon and tooltip
                // match what enough() checked.
                costIcon(g, stackOf(c.item()), c.need(), c.inv(),
                        view.useStorage ? c.store() : 0, view.useStorage,
                        sx + i * iw, cy, mouseX, mouseY);
            }
            cy += 24;
            // The zeni line appears only for a positive price, red when the balance is short.
            if (pc.ascendZeni() > 0) {
                boolean zok = view.zeni >= pc.ascendZeni();
                affordable &= zok;
                Component zt = Component.m_237113_(Numbers.compact(pc.ascendZeni()));
                GalaxyUi.zeni(g, pc.ascendZeni(), x + (w - 10 - f_96547_.m_92852_(zt)) / 2,
                        cy, zok ? 0xFFFFD54A : 0xFFFF5A5A);
            }
        }
        // Server block first, then the local affordability check; the button stays enabled only
        // with no reason and below the top.
        Component reason = !pc.ascendBlock().isEmpty() ? block(pc.ascendBlock())
                : !affordable ? Component.m_237115_(
                "evsatec.armor.menu.not_enough") : null;
        // At phase 5 the reason takes the piece's own color instead of red.
        footer(g, x, y, w, h, reason, phase >= 5 ? pieceArgb(pc) : 0xFFFF5A5A);
        button(g, x + 4, y + h - 20, w - 8,
                max ? Component.m_237115_("evsatec.armor.menu.max")
                        : Component.m_237115_("evsatec.armor.menu.btn.ascend"),
                color, !max && reason == null, mouseX, mouseY,
                () -> send(2, pc.slot(), ""));
    }

    /** PRESTIGIO — una estrella más, a cambio de un orbe de prestigio. */
    private void prestigeColumn(GuiGraphics g, ArmorMenuS2C.Piece pc,
                                int x, int y, int w, int h, int mouseX, int mouseY) {
        // Prestige column: star count, bonus lines, reset warning, orb cost, reason and the button
        // that sends action 3.
        int cy = column(g, x, y, w, h,
                Component.m_237115_("evsatec.armor.menu.col.prestige"), PRESTIGE);
        int pres = pc.prestige();
        // The cap comes from the snapshot, so a maxPrestige of 0 keeps every piece at the top.
        boolean max = pres >= view.maxPrestige;
        var tr = Component.m_237113_("★" + pres).m_130948_(Style.f_131099_
                .m_178520_(PRESTIGE & 0xFFFFFF));
        if (!max) tr.m_7220_(Component.m_237113_(" → ").m_130948_(
                        Style.f_131099_.m_178520_(0x8A8AA0)))
                .m_7220_(Component.m_237113_("★" + (pres + 1)).m_130948_(
                        Style.f_131099_.m_178520_(PRESTIGE & 0xFFFFFF)));
        GalaxyUi.centered(g, tr, x + w / 2, cy, 0xFFF2F2F7);
        cy += 11;

        // Bonus actuales (en el tope) o los del próximo prestigio.
        Map<ArmorStat, Double> show = max ? pc.prestigeNow() : pc.prestigeNext();
        if (!show.isEmpty()) {
            int lines = 0;
            // Columns under 118 px tall show two lines, taller ones three; the rest of the map is
            // not shown.
            int maxLines = h >= 118 ? 3 : 2;    // columnas bajas: 2 líneas
            for (var e : show.entrySet()) {
                if (lines >= maxLines) break;
                small(g, e.getKey().line(e.getValue()), x + 6, cy, 0xFFF2F2F7);
                cy += 7;
                lines++;
            }
            cy += 2;
        }

        if (!max) {
            // The reset warning is drawn only while another prestige is possible.
            small(g, Component.m_237115_("evsatec.armor.menu.prestige_reset"),
                    x + 6, cy, 0xFF8A8AA0);
            cy += 9;
            // El orbe de prestigio centrado (igual que el de nivel).
            var orb = new ItemStack(
                    ArmorUpgradeItems.PRESTIGE_ORB.get());
            // Same layout as the level orb: 18 px slot centered in the column, one orb needed.
            costIcon(g, orb, 1, view.prestigeOrbs, 0, false, x + w / 2 - 9,
                    cy, mouseX, mouseY);
        }
        // Same order as the other columns: server block, then missing orbs, then enabled.
        Component reason = !pc.prestigeBlock().isEmpty() ? block(pc.prestigeBlock())
                : view.prestigeOrbs <= 0 ? Component.m_237115_(
                "evsatec.armor.menu.no_prestige_orb") : null;
        footer(g, x, y, w, h, reason, max ? PRESTIGE : 0xFFFF5A5A);
        button(g, x + 4, y + h - 20, w - 8,
                max ? Component.m_237115_("evsatec.armor.menu.max")
                        : Component.m_237115_("evsatec.armor.menu.btn.prestige"),
                PRESTIGE, !max && reason == null, mouseX, mouseY,
                () -> send(3, pc.slot(), ""));
    }

    /** Motivo de bloqueo en letra chica, justo encima del botón (2 líneas
     *  en las columnas altas, 1 en las bajas). */
    private void footer(GuiGraphics g, int x, int y, int w, int h,
                        @Nullable Component reason, int color) {
        // Draws nothing when the column is not blocked.
        if (reason == null) return;
        List<FormattedCharSequence> lines =
                f_96547_.m_92923_(reason, Math.round((w - 8) / 0.7f));
        // Two lines for columns at least 112 px tall, else one.
        int n = Math.min(h >= 112 ? 2 : 1, lines.size());
        // Lines are 7 px apart and end 2 px above the button at y + h - 20.
        int ly = y + h - 22 - n * 7;
        for (int i = 0; i < n; i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 4, ly + i * 7, 300);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
            g.m_280649_(f_96547_, lines.get(i), 0, 0, color, true);
            g.m_280168_().m_85849_();
        }
    }

    /** Icono de un coste + su "tienes/cuesta" (verde si alcanza); el
     *  hover da el detalle (inventario y almacén). */
    private void costIcon(GuiGraphics g, ItemStack stack,
                          int need, long inv, long store, boolean useStore,
                          int x, int y, int mouseX, int mouseY) {
        // Empty stacks, such as unknown cost ids, draw no slot, text or tooltip.
        if (stack.m_41619_()) return;
        // Storage counts only when useStore is set, e.g. 3 carried plus 10 stored for a need of 12
        // reads "13/12" in green.
        long have = inv + (useStore ? store : 0);
        boolean ok = have >= need;
        // Marco de slot.
        GalaxyUi.card(g, x, y, 18, 18, 0x80000000, ok ? 0x607CFC72 : 0x60FF5A5A);
        g.m_280480_(stack, x + 1, y + 1);
        Component t = Component.m_237113_(Numbers.compact(have) + "/" + need);
        // Width is scaled by 0.7 to center the text under the 18 px slot.
        int tw = Math.round(f_96547_.m_92852_(t) * 0.7f);
        small(g, t, x + 9 - tw / 2, y + 19, ok ? 0xFF7CFC72 : 0xFFFF5A5A);
        if (RadarHits.inside(mouseX, mouseY, x, y, 18, 18)) {
            List<Component> tip = new ArrayList<>();
            tip.add(stack.m_41786_());
            // The tooltip splits carried and stored amounts only when storage is on and holds
            // some.
            tip.add(useStore && store > 0
                    ? Component.m_237110_("evsatec.armor.menu.have_store",
                    inv, need, store)
                    : Component.m_237110_("evsatec.armor.menu.have", inv, need));
            hits.tooltip(tip);
        }
    }

    // ── Variantes ─────────────────────────────────────────────────────

    /** Fila para poner una variante (alpha/beta/omega) gastando sus kits. */
    private void variantRow(GuiGraphics g, ArmorMenuS2C.Piece pc,
                            int x, int y, int w, int mouseX, int mouseY) {
        Component label = Component.m_237115_("evsatec.armor.menu.variant_all");
        g.m_280614_(f_96547_, label, x, y + 4, 0xFF8A8AA0, true);
        // Chips start 6 px past the label and share the rest of the row, at least 40 px each even
        // if that runs past the edge.
        int cx = x + f_96547_.m_92852_(label) + 6;
        String[] vars = {"alpha", "beta", "omega"};
        int chipW = Math.max(40, (x + w - cx - 8) / vars.length);
        for (int i = 0; i < vars.length; i++) {
            String v = vars[i];
            // Kit counts line up by index with alpha, beta, omega; a short array counts as zero
            // kits.
            int kits = i < view.kits.length ? view.kits[i] : 0;
            boolean current = allVariant(v);
            int color = 0xFF000000 | variantRgb(v);
            Component name = Component.m_237113_(
                    Character.toUpperCase(v.charAt(0)) + v.substring(1));
            // Activa = ✔; si no, los kits que tienes.
            Component text = current
                    ? Component.m_237113_("✔ ").m_7220_(name)
                    : Component.m_237113_("").m_7220_(name).m_7220_(Component.m_237113_(" ×" + kits));
            // A chip is clickable only if the variant isn't already on every set piece and a kit
            // is owned.
            boolean enabled = !current && kits > 0;
            int bx = cx + i * (chipW + 4);
            hits.button(g, bx, y, chipW, 16, text,
                    color, current, -1, enabled && waitTicks == 0, mouseX, mouseY,
                    enabled ? () -> send(4, pc.slot(), v) : null);
            // Hover: la explicación + cuántos kits tienes.
            if (RadarHits.inside(mouseX, mouseY, bx, y, chipW, 16)) {
                hits.tooltip(List.of(
                        Component.m_237115_("evsatec.armor.menu.variant_tip." + v),
                        Component.m_237110_("evsatec.armor.menu.kits", kits)
                                .m_130940_(kits > 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
            }
        }
    }

    /** Todas las piezas de set ya lucen esta variante (y hay al menos una). */
    private boolean allVariant(String v) {
        // False when no set piece exists, so with no set pieces no chip shows the check mark.
        boolean any = false;
        for (var p : view.pieces) {
            if (!p.isSet()) continue;
            any = true;
            // One set piece with a different variant is enough to say no.
            if (!v.equals(p.variant())) return false;
        }
        return any;
    }

    // ── Fusión de aspecto ─────────────────────────────────────────────

    /** Entra/sale del modo fusión y limpia la elección y las confirmaciones. */
    private void toggleSkin(boolean on) {
        // Entering or leaving resets the donor and both confirmation stamps, so an old first click
        // can't confirm anything later.
        skinMode = on;
        skinPick = -1;
        skinConfirmAt = 0;
        removeConfirmAt = 0;
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance
                        .m_263171_(SoundEvents.f_12490_, 1.1F));
    }

    /** Índices del inventario que sirven como aspecto de esta pieza (lo
     *  decide ArmorSkin.fits). */
    private List<Integer> skinCandidates(ArmorMenuS2C.Piece pc) {
        // Returns indices into the player's inventory list; these are the values sent as the fuse
        // argument.
        List<Integer> out = new ArrayList<>();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Guards the SKIN_SLOTS lookup: slots outside 0..3, or no player, give an empty list.
        if (p == null || pc.slot() < 0 || pc.slot() > 3) return out;
        var slot = SKIN_SLOTS[pc.slot()];
        for (int i = 0; i < p.m_150109_().f_35974_.size(); i++) {
            var s = p.m_150109_().f_35974_.get(i);
            // Whether an item can donate a skin is left to ArmorSkin.fits, which also gets the
            // server's skinAnySource flag.
            if (ArmorSkin.fits(s, pc.stack(), slot, view.skinAnySource)) out.add(i);
        }
        return out;
    }

    /**
     * Skin fusion panel: explanation, current skin with a remove button, donor grid, gem cost, and
     * the fuse and back buttons; remove and fuse each need two clicks within CONFIRM_MS.
     */
    private void renderSkin(GuiGraphics g, ArmorMenuS2C.Piece pc, int x, int y,
                            int w, int maxY, int mouseX, int mouseY) {
        // One timestamp per frame decides whether the confirm labels show.
        long now = System.currentTimeMillis();
        GalaxyUi.card(g, x, y, w, maxY - y, 0xA0101018, GalaxyColors.fade(SKIN_COLOR, 0.5f));
        GalaxyUi.hGradient(g, x + 1, y + 1, x + w - 1, y + 13,
                GalaxyColors.fade(SKIN_COLOR, 0.35f), GalaxyColors.fade(SKIN_COLOR, 0.04f));
        GalaxyUi.centered(g, GalaxyUi.bold(Component.m_264568_(
                "evsatec.armor.skin.title", "FUSIÓN DE ASPECTO")), x + w / 2, y + 3, SKIN_COLOR);

        int cy = y + 17;
        // La explicación corta.
        small(g, Component.m_264568_(
                "evsatec.armor.skin.explain",
                "Tu pieza toma el aspecto de otra del mismo hueco. Su rareza, nivel, prestigio y bonus NO cambian."),
                x + 6, cy, 0xFF8A8AA0);
        cy += 9;

        // Aspecto actual + quitar (con confirmación).
        Component current = ArmorSkin.nameOf(pc.stack());
        // A null name from ArmorSkin.nameOf means no skin is applied.
        Component curLine = current == null
                ? Component.m_264568_(
                "evsatec.armor.skin.current_none", "Aspecto actual: el suyo")
                : Component.m_264642_(
                "evsatec.armor.skin.current", "Aspecto actual: %s", current);
        // 100 px are kept on the right for the remove button.
        GalaxyUi.clipped(g, curLine, x + 6, cy + 2, w - 100, 0xFFF2F2F7);
        if (current != null) {
            // The label turns to the confirm prompt for 4 s after the first click, then reverts.
            boolean conf = now - removeConfirmAt < CONFIRM_MS;
            Component label = conf
                    ? Component.m_264568_(
                    "evsatec.armor.skin.confirm", "¿Seguro? Clic otra vez")
                    : Component.m_264568_(
                    "evsatec.armor.skin.remove", "Quitar aspecto");
            int bw = f_96547_.m_92852_(label) + 10;
            hits.button(g, x + w - bw - 6, cy, bw, 12, label,
                    conf ? 0xFFFF5A5A : 0xFF8A8AA0, conf, -1, waitTicks == 0, mouseX, mouseY,
                    () -> {
                        // The second click within 4 s clears the stamp and sends action 8; any
                        // other click restarts the window.
                        if (System.currentTimeMillis() - removeConfirmAt < CONFIRM_MS) {
                            removeConfirmAt = 0;
                            send(8, pc.slot(), "");
                        } else {
                            removeConfirmAt = System.currentTimeMillis();
                        }
                    });
            // The gem cost tooltip shows only when removal costs something.
            if (view.skinRemoveGems > 0
                    && RadarHits.inside(mouseX, mouseY, x + w - bw - 6, cy, bw, 12)) {
                hits.tooltip(List.of(Component.m_264642_(
                        "evsatec.armor.skin.cost", "Cuesta %s gemas",
                        Numbers.full(view.skinRemoveGems))));
            }
        }
        cy += 16;

        // Piezas del inventario que sirven de donante.
        var cands = skinCandidates(pc);
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (cands.isEmpty() || p == null) {
            GalaxyUi.wrapped(g, Component.m_264568_(
                    "evsatec.armor.skin.empty",
                    "No tienes en el inventario otra pieza de este hueco. "
                            + "Lleva la armadura cuyo aspecto quieres (una VIP, la de un set, cualquiera)."),
                    x + 6, cy, w - 12, 0xFF5A5A70);
        } else {
            small(g, Component.m_264568_(
                    "evsatec.armor.skin.pick", "Elige la pieza de la que quieres el aspecto:"),
                    x + 6, cy, 0xFF8A8AA0);
            cy += 9;
            // Each donor cell takes 21 px; at least one per row, e.g. w = 348 fits (348 - 12) / 21
            // = 16.
            int perRow = Math.max(1, (w - 12) / 21);
            // Capped at three rows; candidates past that are not shown or selectable.
            int shown = Math.min(cands.size(), perRow * 3);     // 3 filas máx
            for (int k = 0; k < shown; k++) {
                int inv = cands.get(k);
                var s = p.m_150109_().f_35974_.get(inv);
                int cx = x + 6 + (k % perRow) * 21;
                int ry = cy + (k / perRow) * 21;
                boolean picked = inv == skinPick;
                boolean hov = RadarHits.inside(mouseX, mouseY, cx, ry, 19, 19);
                GalaxyUi.card(g, cx, ry, 19, 19,
                        picked ? GalaxyColors.fade(SKIN_COLOR, 0.35f) : 0x80000000,
                        picked ? SKIN_COLOR : hov ? GalaxyColors.fade(SKIN_COLOR, 0.7f) : 0x40FFFFFF);
                g.m_280480_(s, cx + 1, ry + 1);
                hits.hit(cx, ry, 19, 19, () -> {
                    skinPick = inv;
                    // Choosing a donor resets the fuse confirmation, so the confirmation never
                    // carries over to a new donor.
                    skinConfirmAt = 0;      // el doble clic es por donante
                    Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance
                                    .m_263171_(SoundEvents.f_12490_, 1.3F));
                });
                if (hov) hoverStack = s;
            }
            // Moves down by the number of used rows, rounding up, e.g. 17 shown at 16 per row
            // takes two rows.
            cy += ((shown + perRow - 1) / perRow) * 21 + 2;
        }

        // Coste en gemas + el botón de fusionar (doble clic).
        int by = maxY - 18;
        VipStateS2C vs = VipClient.state();
        // -1 marks an unknown gem balance when no VIP state has arrived; the client then doesn't
        // block and leaves the check to the server.
        long gems = vs == null ? -1 : vs.gems;
        long cost = view.skinGems;
        boolean afford = gems < 0 || gems >= cost;
        Component costLine = gems < 0
                ? Component.m_264642_("evsatec.armor.skin.cost",
                "Cuesta %s gemas", Numbers.full(cost))
                : Component.m_264642_("evsatec.armor.skin.cost_have",
                "Cuesta %s gemas · tienes %s", Numbers.full(cost), Numbers.full(gems));
        g.m_280614_(f_96547_, costLine, x + 6, by + 3, afford ? 0xFFC68CFF : 0xFFFF5A5A, true);

        // The fuse button needs a donor still present in the current candidate list and enough
        // gems.
        boolean valid = skinPick >= 0 && cands.contains(skinPick) && afford;
        // The confirm state only counts while the choice is valid, so an invalid pick shows the
        // plain label.
        boolean conf = valid && now - skinConfirmAt < CONFIRM_MS;
        Component fuse = conf
                ? Component.m_264568_("evsatec.armor.skin.confirm", "¿Seguro? Clic otra vez")
                : Component.m_264568_("evsatec.armor.skin.fuse", "Fusionar");
        // At least 70 px wide so the label can change without the button shrinking.
        int fw = Math.max(70, f_96547_.m_92852_(fuse) + 12);
        int fx = x + w - fw - 6;
        hits.button(g, fx, by, fw, 16, fuse, conf ? 0xFFFF5A3D : SKIN_COLOR, true, -1,
                valid && waitTicks == 0, mouseX, mouseY, () -> {
                    // Second click within 4 s sends action 7 with the inventory index as text; the
                    // pick is cleared first so the panel starts clean.
                    if (System.currentTimeMillis() - skinConfirmAt < CONFIRM_MS) {
                        skinConfirmAt = 0;
                        int pick = skinPick;
                        skinPick = -1;
                        send(7, pc.slot(), String.valueOf(pick));
                    } else {
                        // First click only starts the confirmation window.
                        skinConfirmAt = System.currentTimeMillis();
                    }
                });
        if (RadarHits.inside(mouseX, mouseY, fx, by, fw, 16)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_264568_("evsatec.armor.skin.fuse_tip",
                    "La pieza elegida se gasta y tu pieza toma su aspecto."));
            if (!afford) tip.add(Component.m_264568_(
                    "evsatec.armor.skin.no_gems_short", "No te alcanzan las gemas")
                    .m_130940_(ChatFormatting.RED));
            hits.tooltip(tip);
        }
        Component back = Component.m_264568_("evsatec.armor.skin.back", "« Volver");
        int bkw = f_96547_.m_92852_(back) + 12;
        // Back sits left of the fuse button and leaves skin mode, clearing the pick.
        hits.button(g, fx - bkw - 6, by, bkw, 16, back, 0xFF8A8AA0, false, -1, true,
                mouseX, mouseY, () -> toggleSkin(false));
    }

    // ── Input ─────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks go to this frame's hit list first; only a miss reaches the portrait.
        if (button == 0 && hits.click(mouseX, mouseY)) return true;
        // The portrait takes clicks only while it is shown, since portW is 0 in the narrow layout.
        if (portW > 0 && portrait.mouseClicked(mouseX, mouseY, button, m_96638_())) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        // Drags go to the portrait with no visibility check; whether it handles them is up to the
        // portrait.
        if (portrait.mouseDragged(mouseX, mouseY)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Every release goes to the portrait so a drag can't stay stuck, and is still passed on.
        portrait.mouseReleased(button);
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll zoom applies only while the portrait is shown.
        if (portW > 0 && portrait.mouseScrolled(mouseX, mouseY, delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        var mc = Minecraft.m_91087_();
        // The key mapping checked here closes the screen.
        if (mc.f_91066_.f_92092_.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // R resets the portrait view in either layout.
        if (key == GLFW.GLFW_KEY_R) {
            portrait.reset();
            return true;
        }
        // 1-4 = seleccionar tarjeta (solo piezas de set).
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4) {
            // Number keys 1 to 4 pick a card in SLOT_KEYS order; only set pieces can be chosen,
            // but the key is used up either way.
            int i = key - GLFW.GLFW_KEY_1;
            if (i < view.pieces.size() && view.pieces.get(i).isSet()) selected = i;
            return true;
        }
        // Other keys go to the default screen handling.
        return super.m_7933_(key, scan, modifiers);
    }
}
