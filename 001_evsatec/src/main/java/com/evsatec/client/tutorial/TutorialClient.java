package com.evsatec.client.tutorial;

import com.evsatec.client.base.BaseScreen;
import com.evsatec.client.claims.ClaimMapScreen;
import com.evsatec.client.combos.ComboMenuScreen;
import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.client.work.WorkScreen;
import com.evsatec.client.work.WorkSummaryScreen;
import com.evsatec.tutorial.TutorialActionC2S;
import com.evsatec.tutorial.TutorialCatalog;
import com.evsatec.tutorial.TutorialDims;
import com.evsatec.tutorial.TutorialEventS2C;
import com.evsatec.tutorial.TutorialNetwork;
import com.evsatec.tutorial.TutorialStateS2C;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client half of the tutorial: the cached {@link TutorialStateS2C} snapshot and the handling
 * of state/event packets. Finished steps reported by the server are echoed into the local
 * mirror so the HUD updates without waiting for the next sync.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TutorialClient {

    /**
     * Default key is O and it only conflicts with other in-game bindings. Presses are consumed in
     * onClientTick, never by a screen.
     */
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.tutorial",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O,
            "key.categories.evsatec");

    /**
     * Null until the first state packet and again after logout. Readers copy it to a local first,
     * so one call sees a single snapshot.
     */
    @Nullable private static TutorialStateS2C state;
    /**
     * Both pending flags are set from packets and consumed only on a client tick with no screen
     * open. The welcome prompt wins over the menu.
     */
    private static boolean promptPending;
    private static boolean menuPending;
    /** Last client-signal fingerprint sent, so a held open screen cannot spam the server. */
    private static String lastSignal = "";
    /**
     * Measured against ticks, not world time.
     */
    private static int lastSignalTick;
    /**
     * Counts only END-phase ticks with a player and level present, so it pauses on menus outside a
     * world.
     */
    private static int ticks;

    private TutorialClient() {
    }

    @Nullable
    public static TutorialStateS2C state() {
        return state;
    }

    /** Whether the tutorial session applies here: flagged active and in the tutorial dimension or a world chapter. */
    public static boolean inSession() {
        Minecraft mc = Minecraft.m_91087_();
        return state != null && state.has(1) && mc.f_91073_ != null
                && (TutorialDims.is(mc.f_91073_) || TutorialCatalog.worldChapter(state.chapter));
    }

    @Nullable
    public static TutorialCatalog.Step currentStep() {
        TutorialStateS2C s = state;
        return s == null ? null : TutorialCatalog.step(s.chapter, s.step);
    }

    /** Step status from the current mirror; 0 when there is no active state. */
    public static byte stepStatus(int chapter, int step) {
        TutorialStateS2C s = state;
        // The status arrays come from the server and may be ragged, shorter than the catalog or
        // hold null rows. Any miss reads as 0.
        if (s == null || chapter < 0 || chapter >= s.stepStatus.length
                || s.stepStatus[chapter] == null
                || step < 0 || step >= s.stepStatus[chapter].length) {
            return 0;
        }
        return s.stepStatus[chapter][step];
    }

    /**
     * Target from the mirror (at least 1), or the catalog amount before any state arrived.
     */
    public static int target(int chapter, int step) {
        TutorialStateS2C s = state;
        if (s != null && chapter >= 0 && chapter < s.stepTarget.length
                && s.stepTarget[chapter] != null
                && step >= 0 && step < s.stepTarget[chapter].length) {
            // A stored 0 or negative target reads as 1. The catalog fallback below is not clamped.
            return Math.max(1, s.stepTarget[chapter][step]);
        }
        TutorialCatalog.Step st = TutorialCatalog.step(chapter, step);
        return st == null ? 1 : st.amount;
    }

    /** Whether the current step is waiting for the player to acknowledge it. */
    public static boolean awaitingAck() {
        TutorialCatalog.Step st = currentStep();
        TutorialStateS2C s = state;
        return s != null && st != null && st.ack && inSession()
                && stepStatus(st.chapter, st.index) == 0
                && !TutorialHud.pausing();
    }

    /** Tutorial action to the server. */
    public static void send(byte action, int arg) {
        TutorialNetwork.sendToServer(new TutorialActionC2S(action, arg, ""));
    }

    /** Shows the welcome prompt once no screen is open, as the server's prompt event does. */
    public static void askWelcome() {
        promptPending = true;
    }

    /** Tells the server the menu is being opened, then shows it. */
    public static void openMenu(@Nullable Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 0 goes out before the screen is set, so the server hears of every menu open.
        send((byte) 0, 0);
        mc.m_91152_(new TutorialScreen(parent));
    }

    public static void handleState(TutorialStateS2C msg) {
        TutorialStateS2C old = state;
        state = msg;
        // A first state always counts as a step change.
        boolean stepChanged = old == null || old.chapter != msg.chapter || old.step != msg.step;
        if (stepChanged) {
            // Without this reset, a throttled signal for the new step could wait up to 40 ticks.
            lastSignal = ""; // step advanced: the next step may ask for the same screen
        }
        TutorialText.invalidate();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TutorialScreen screen) {
            screen.refresh();
        }
        // Flag 16 asks for the tutorial menu; deferred while another screen is open.
        if (msg.has(16) && !(mc.f_91080_ instanceof TutorialScreen)) {
            if (mc.f_91080_ == null) {
                mc.m_91152_(new TutorialScreen(null));
            } else {
                menuPending = true;
            }
        }
        // Without flag 1 the session has ended, so the HUD drops its session data.
        if (!msg.has(1)) {
            TutorialHud.clearSession();
        }
    }

    public static void handleEvent(TutorialEventS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        TutorialStateS2C s = state;
        switch (msg.kind) {
            case 0 -> promptPending = true;
            case 1 -> {
                if (s != null && msg.a >= 0 && msg.a < s.stepStatus.length
                        && s.stepStatus[msg.a] != null
                        && msg.b >= 0 && msg.b < s.stepStatus[msg.a].length) {
                    // Patches the cached snapshot in place: c 0 gives 1, c 2 gives 3, any other c
                    // gives 2.
                    s.stepStatus[msg.a][msg.b] = msg.c == 0
                            ? (byte) 1
                            : msg.c == 2
                                    ? (byte) 3 : (byte) 2;
                    // Only a c-0 finish of the current step fills count up to its target.
                    if (msg.c == 0
                            && msg.a == s.chapter && msg.b == s.step) {
                        s.count = target(msg.a, msg.b);
                    }
                }
                // The HUD is told even when the indexes fall outside the mirror.
                TutorialHud.stepDone(msg.a, msg.b, msg.c, msg.key);
            }
            case 2 -> TutorialHud.chapterStart(msg.a, msg.b == 1);
            case 3 ->
                    TutorialHud.chapterDone(msg.a, msg.b == 1, msg.c == 1, msg.zeni, msg.tp);
            case 4 ->
                    TutorialHud.allDone(msg.b == 1, msg.c == 1, msg.zeni, msg.tp);
            case 5 -> {
                if (s != null) {
                    // Server progress overwrites the local count directly.
                    s.count = msg.a;
                }
                TutorialHud.progress(msg.a, msg.b);
            }
            case 6 -> TutorialHud.warn(msg.a, msg.b);
            case 7 -> TutorialHud.notice(msg.key, msg.a);
            case 8 -> TutorialHud.defeat(msg.a);
            case 9 -> {
                if (mc.f_91080_ == null) {
                    openMenu(null);
                } else {
                    menuPending = true; // opened once the current screen closes
                }
            }
            default -> {
            }
        }
        // Every event, including unknown kinds, refreshes an open tutorial screen.
        if (mc.f_91080_ instanceof TutorialScreen screen) {
            screen.refresh();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // END phase only, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        ticks++;
        // Each call consumes one queued click, so the loop empties the queue this tick.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ != null) {
                continue; // drain without firing — presses must not queue up
            }
            // While a step awaits acknowledgement, the key sends the acknowledgement instead of
            // opening the menu.
            if (awaitingAck()) {
                send((byte) 9, 0);
            } else {
                openMenu(null);
            }
        }
        if (mc.f_91080_ == null) {
            // A pending menu waits at least one more tick behind the welcome screen.
            if (promptPending) {
                promptPending = false;
                mc.m_91152_(new TutorialWelcomeScreen());
            } else if (menuPending) {
                menuPending = false;
                openMenu(null);
            }
        }
        // 40 ticks is about two seconds at 20 ticks per second.
        if (ticks % 40 == 0) {
            TutorialText.invalidate(); // periodically re-resolve the tutorial text
        }
        TutorialHud.tick();
        clientSignals(mc);
    }

    /**
     * Client-observed evidence for "client" steps (the open screen or a lock-on target): sends
     * the step's first signal to the server when it is met.
     */
    private static void clientSignals(Minecraft mc) {
        if (!inSession()) {
            return;
        }
        TutorialCatalog.Step st = currentStep();
        // Only unfinished CLIENT steps with signals are checked. Nothing is sent while the HUD is
        // pausing.
        if (st == null || st.kind != TutorialCatalog.Kind.CLIENT || st.signals.isEmpty()
                || stepStatus(st.chapter, st.index) != 0
                || TutorialHud.pausing()) {
            return;
        }
        // Only the first signal is checked. Unknown names never hit.
        String sig = st.signals.get(0);
        boolean hit = switch (sig) {
            case "open_combos" -> mc.f_91080_ instanceof ComboMenuScreen;
            case "controls_tab" -> mc.f_91080_ instanceof ComboMenuScreen menu && menu.onControlsTab();
            case "lock_on" -> lockedSomething();
            case "open_map" -> mc.f_91080_ instanceof GalaxyMapScreen;
            case "open_base" -> mc.f_91080_ instanceof BaseScreen;
            case "open_claims" -> mc.f_91080_ instanceof ClaimMapScreen;
            case "open_work" -> mc.f_91080_ instanceof WorkScreen
                    || mc.f_91080_ instanceof WorkSummaryScreen;
            default -> false;
        };
        if (!hit) {
            return;
        }
        // The key joins step id and signal. A held screen resends at most every 40 ticks, but a
        // new key sends at once.
        String key = st.id + ":" + sig;
        if (key.equals(lastSignal) && ticks - lastSignalTick < 40) {
            return; // throttle: a held screen re-asserts rarely, never per tick
        }
        lastSignal = key;
        lastSignalTick = ticks;
        // Action 10 carries the signal name in the string field.
        TutorialNetwork.sendToServer(new TutorialActionC2S((byte) 10, 0, sig));
    }

    /** The lock-on state comes from another mod; if it is missing or fails, nothing counts as locked. */
    private static boolean lockedSomething() {
        try {
            // LinkageError covers the lock-on class being absent at runtime.
            return LockOnEvent.getLockedTarget() != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the whole session mirror so the next world starts without stale state or queued
        // screens.
        state = null;
        promptPending = false;
        menuPending = false;
        lastSignal = "";
        TutorialHud.clearSession();
        TutorialText.invalidate();
    }
}
