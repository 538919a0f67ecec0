/*
 * Client side of the ultimate. It keeps the slot list synced from the server, turns movement-key
 * presses into a typed combination, and matches that against each slot's input string. On a match
 * it sends a cast packet and draws the HUD. onState stores the server snapshot and pins stateAt to
 * the local tick counter so that left() can count cooldowns down between syncs. onClientTick opens
 * the typing, collects tokens through take and resolves them by hotbar slot or by combination
 * through cast. Both cast and a timeout end the attempt in stop. While input is true,
 * onMovementInput discards walking, and render reads the same static state.
 */
package com.evsatec.client.realms;

import com.evsatec.client.EnemyTarget;
import com.evsatec.client.masters.MastersClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.realms.RealmNetwork;
import com.evsatec.realms.UltCastC2S;
import com.evsatec.realms.UltInput;
import com.evsatec.realms.UltStateS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliente del Ultimate: tecla, HUD y bloqueo del movimiento mientras se escribe
 * la combinacion.
 *
 * Con {@code keyCast}, la tecla abre la escritura: la combinacion se teclea con
 * las teclas de movimiento y se lanza sola al completarse (ver {@link UltInput});
 * las teclas de la hotbar lanzan por slot. Sin {@code keyCast}, la tecla solo
 * avisa de la alternativa.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class UltimateClient {

    /**
     * The presses of this mapping are drained in while loops in onClientTick, so several presses
     * in one tick are all handled.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.ultimate", KeyConflictContext.IN_GAME, InputConstants.f_84822_,
            "key.categories.evsatec");

    /** Ticks de espera antes de lanzar una combinacion que es prefijo de otra. */
    private static final int AMBIGUOUS_WAIT = 7;

    /**
     * Replaced as a whole by onState. A slot's list index is the slot number sent with a cast and
     * shown on the HUD as index plus one.
     */
    private static List<UltStateS2C.Slot> slots = List.of();
    /**
     * Ticks allowed for one typing attempt, never below 10 after onState. It is also the span of
     * the countdown bar.
     */
    private static int window = 32;
    private static boolean keyCast = true;
    private static boolean wheel;
    /**
     * Local tick counter, incremented once at the start of every client tick. All timing below is
     * measured against it.
     */
    private static int ticks;

    // Tick local del ultimo estado recibido (base de los cooldowns).
    private static int stateAt;

    // Escritura de la combinacion en curso.
    private static boolean input;
    /**
     * Start of the attempt, used for the window timeout. lastKey instead feeds the wait before an
     * ambiguous combination.
     */
    private static int inputStart;
    private static int lastKey;
    /**
     * Holds at most 8 tokens, because take stops appending at that length.
     */
    private static final StringBuilder TYPED = new StringBuilder();
    private static String result = "";
    private static int resultColor = 0xFFFFFF;
    private static int resultUntil;

    private UltimateClient() {}

    public static void onState(UltStateS2C msg) {
        slots = List.copyOf(msg.slots);
        // For example, a synced window of 5 becomes 10.
        window = Math.max(10, msg.window);
        // Cooldowns in the message are counted from this tick. left() subtracts the ticks elapsed
        // since then.
        stateAt = ticks;
        keyCast = msg.keyCast;
        wheel = msg.wheel;
        if (!keyCast && input) stop("", 0); // el lanzamiento por tecla se desactivo en plena escritura
    }

    private static boolean anySlot() {
        // A slot with an empty id counts as empty.
        for (UltStateS2C.Slot s : slots) if (!s.id().isEmpty()) return true;
        return false;
    }

    /** Lo que resta del cooldown, descontando lo ya contado desde el sync. */
    private static int left(UltStateS2C.Slot s) {
        // For example, cooldownLeft 100 synced at tick 50 leaves 70 at tick 80 and 0 from tick 150
        // on.
        return Math.max(0, s.cooldownLeft() - (ticks - stateAt));
    }

    // ---- escritura de la combinacion ----
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only START keeps ticks advancing once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            if (input) stop("", 0); // se abrio una pantalla mientras se escribia
            // Discards pending presses so they cannot open the typing once play resumes.
            while (KEY.m_90859_()) {}
            return;
        }

        // La tecla abre o cancela la escritura; sin keyCast solo avisa.
        while (KEY.m_90859_()) {
            if (!keyCast) {
                Component k = MastersClient.COMBO_SWITCH.m_90863_();
                mc.f_91074_.m_5661_((wheel
                        ? Component.m_237110_("evsatec.ult.msg.use_wheel_key", new Object[]{k})
                        : Component.m_237115_("evsatec.ult.msg.key_off")).m_130940_(ChatFormatting.GOLD), true);
                continue;
            }
            // A second press during typing cancels it with a grey message.
            if (input) { stop("Cancelado", 0xAAAAAA); continue; }
            if (!anySlot()) {
                mc.f_91074_.m_5661_(Component.m_264568_("evsatec.ult.msg.none",
                        "No tienes ultimates: ponte un set que tenga (mira /ult)")
                        .m_130940_(ChatFormatting.GRAY), true);
                continue;
            }
            // Both timers start at the opening press.
            input = true;
            inputStart = ticks;
            lastKey = ticks;
            TYPED.setLength(0);
        }

        if (!input) return;
        Options o = mc.f_91066_;
        // Each movement option adds one letter per press. When several keys are pressed in the
        // same tick, the letters follow the order of these calls.
        take(o.f_92085_, 'W');
        take(o.f_92087_, 'S');
        take(o.f_92086_, 'A');
        take(o.f_92088_, 'D');
        take(o.f_92096_, 'C');
        take(o.f_92095_, 'U');
        take(o.f_92089_, 'J');
        // Every hotbar key is drained. A press on an index beyond the slot list is ignored.
        for (int i = 0; i < o.f_92056_.length; i++) {
            boolean pressed = false;
            while (o.f_92056_[i].m_90859_()) pressed = true;
            if (pressed && i < slots.size()) { cast(i, ""); return; }
        }
        String typed = TYPED.toString();
        if (!typed.isEmpty()) {
            // Example with slots "WA" and "WAS": typed "WA" gives exact 0 and longer true, so the
            // cast waits. Typed "WAS" casts at once. Typed "WD" matches no prefix and fails.
            boolean prefix = false, longer = false;
            int exact = -1;
            for (int i = 0; i < slots.size(); i++) {
                String in = slots.get(i).input();
                if (in.isEmpty() || slots.get(i).id().isEmpty()) continue;
                if (in.equals(typed)) exact = i;
                if (in.startsWith(typed)) prefix = true;
                if (in.length() > typed.length() && in.startsWith(typed)) longer = true;
            }
            // A non-empty combination that starts no slot's input ends the attempt in red.
            if (!prefix) { stop("\u2717 " + UltInput.display(typed), 0xFF5555); return; }
            // An exact match that is also a prefix of a longer input casts only after
            // AMBIGUOUS_WAIT ticks without a new key.
            if (exact >= 0 && (!longer || ticks - lastKey >= AMBIGUOUS_WAIT)) {
                cast(-1, typed);
                return;
            }
        }
        // The timeout ends the attempt silently, keeping any earlier result message.
        if (ticks - inputStart > window) stop("", 0); // paso el tiempo: se acabo el intento
    }

    /** Vacia las pulsaciones de una tecla, anotando {@code token} por cada una (maximo 8). */
    private static void take(KeyMapping k, char token) {
        while (k.m_90859_()) {
            if (TYPED.length() < 8) TYPED.append(token);
            // lastKey moves even when the 8-token cap drops the letter, so extra presses still
            // delay an ambiguous cast.
            lastKey = ticks;
        }
    }

    private static void cast(int slot, String typed) {
        Minecraft mc = Minecraft.m_91087_();
        // A non-negative slot means a hotbar cast. Otherwise the slot is looked up by the typed
        // string, and since the loop does not break, the last equal input wins.
        UltStateS2C.Slot s = slot >= 0 && slot < slots.size() ? slots.get(slot) : null;
        if (s == null && !typed.isEmpty()) {
            for (UltStateS2C.Slot x : slots) if (x.input().equals(typed)) s = x;
        }
        if (s == null || s.id().isEmpty()) {
            stop("Ese espacio esta vacio", 0xAAAAAA);
            return;
        }
        if (!s.usable()) {
            stop("Te falta el equipo de " + s.name(), 0xFF5555);
            return;
        }
        if (left(s) > 0) {
            // Seconds round up. For example, 45 ticks left gives 45/20+1 = 3 s.
            stop(s.name() + ": " + (left(s) / 20 + 1) + " s", 0xFFAA00);
            return;
        }
        // Blanco actual, si lo hay; si no, -1.
        LivingEntity t = null;
        // A failing target lookup leaves t null, so the packet carries -1.
        try { t = EnemyTarget.current(mc); } catch (RuntimeException | LinkageError ignored) {}
        // The packet carries either the slot index or the typed string, never both: typed is
        // blanked for slot casts and the slot is -1 for typed ones.
        RealmNetwork.sendToServer(new UltCastC2S(slot, slot >= 0 ? "" : typed,
                t == null ? -1 : t.m_19879_()));
        stop("\u2726 " + s.name(), s.color() & 0xFFFFFF);
    }

    private static void stop(String msg, int color) {
        input = false;
        TYPED.setLength(0);
        // An empty message keeps the previous result and its expiry.
        if (!msg.isEmpty()) {
            result = msg;
            resultColor = color;
            resultUntil = ticks + 30;
        }
    }

    // Mientras se escribe, las teclas de movimiento no mueven al jugador.
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!input) return;
        Input in = event.getInput();
        // Clears both movement axes and all five flags, so typed movement keys do not move the
        // player.
        in.f_108567_ = 0F;
        in.f_108566_ = 0F;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
    }

    // ---- HUD: caja de escritura, mensaje de resultado y cooldowns ----
    public static final IGuiOverlay OVERLAY = (gui, g, partialTick, width, height) -> render(g, width, height, partialTick);

    private static void render(GuiGraphics g, int width, int height, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when f_92062_ is set, when there is no player, or when the config disables
        // the HUD.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || !GalaxyConfig.client().ultimateHud) return;
        Font font = mc.f_91062_;

        // --- escritura en curso ---
        if (input) {
            int cx = width / 2, top = height / 2 + 24; // bajo la mira
            // k is the elapsed fraction of the window. The bar shows 1 - k, so 16 of 32 ticks
            // leaves 60 of its 120 px.
            float k = Mth.m_14036_((ticks - inputStart + pt) / (float) window, 0, 1);
            String typed = TYPED.length() == 0 ? "\u2026" : UltInput.display(TYPED.toString());
            // tw is the width at scale 2. Under the 2x pose, -tw/4 equals minus half the unscaled
            // width, which centres the text.
            int tw = font.m_92895_(typed) * 2;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, top, 0);
            g.m_280168_().m_85841_(2, 2, 1);
            g.m_280056_(font, typed, -tw / 4, 0, 0xFFFFFF, true);
            g.m_280168_().m_85849_();
            // La cuenta regresiva: una barrita que se vacia
            int bw = 120;
            g.m_280509_(cx - bw / 2, top + 20, cx + bw / 2, top + 22, 0x66000000);
            g.m_280509_(cx - bw / 2, top + 20, cx - bw / 2 + Math.round(bw * (1 - k)), top + 22, 0xCCFFD54F);
            // La lista de ultimates por debajo (combinacion + cooldown)
            int y = top + 28;
            for (int i = 0; i < slots.size(); i++) {
                UltStateS2C.Slot s = slots.get(i);
                if (s.id().isEmpty()) continue;
                int lt = left(s);
                // Rows whose input begins with the typed text get a lighter background.
                boolean match = TYPED.length() > 0 && s.input().startsWith(TYPED.toString());
                // Unusable slots are grey, slots on cooldown brown, and otherwise the slot's own
                // colour is used.
                int col = !s.usable() ? 0x777777 : lt > 0 ? 0xAA8844 : s.color() & 0xFFFFFF;
                String line = (i + 1) + "  " + s.name() + "   " + UltInput.display(s.input())
                        + (lt > 0 ? "   " + (lt / 20 + 1) + " s" : "");
                int lw = font.m_92895_(line);
                g.m_280509_(cx - lw / 2 - 4, y - 2, cx + lw / 2 + 4, y + 10,
                        match ? 0x44FFFFFF : 0x66000000);
                g.m_280056_(font, line, cx - lw / 2, y, col, true);
                y += 13;
            }
            return;
        }

        // --- el mensaje de resultado (alfa por tiempo remanente: aparece y se va) ---
        if (ticks < resultUntil && !result.isEmpty()) {
            int w = font.m_92895_(result);
            // The alpha fades over the last 10 ticks, for example 5 ticks left gives about 127.
            // The floor of 8 keeps the alpha byte from reaching 0.
            float a = Mth.m_14036_((resultUntil - ticks - pt) / 10f, 0, 1);
            int alpha = Math.max(8, (int) (a * 255)) << 24;
            g.m_280056_(font, result, width / 2 - w / 2, height / 2 + 30, alpha | resultColor, true);
        }

        // --- cooldowns junto a la hotbar (solo lectura) ---
        if (!keyCast) return;
        // Squares start 96 px right of centre and step 16 px per usable slot.
        int x = width / 2 + 96, y = height - 22;
        for (int i = 0; i < slots.size(); i++) {
            UltStateS2C.Slot s = slots.get(i);
            if (s.id().isEmpty() || !s.usable()) continue;
            int lt = left(s);
            // The floor of 1 keeps the division below from dividing by zero.
            int total = Math.max(1, s.cooldownTotal());
            int col = s.color() & 0xFFFFFF;
            g.m_280509_(x, y, x + 14, y + 14, 0x88000000);
            g.m_280509_(x + 1, y + 1, x + 13, y + 13, (lt > 0 ? 0x55000000 : 0xAA000000) | col);
            if (lt > 0) {
                // The dark cover shrinks with the remaining cooldown, for example 100 of 200 ticks
                // covers 6 of 12 px.
                int h = Math.round(12f * lt / total);
                g.m_280509_(x + 1, y + 1, x + 13, y + 1 + h, 0xAA000000);
            }
            g.m_280056_(font, String.valueOf(i + 1), x + 4, y + 3, lt > 0 ? 0x999999 : 0xFFFFFF, true);
            x += 16;
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout clears the slots and typing. It leaves ticks, window and the last result message
        // as they were.
        slots = List.of();
        input = false;
        keyCast = true;
        wheel = false;
        TYPED.setLength(0);
    }
}
