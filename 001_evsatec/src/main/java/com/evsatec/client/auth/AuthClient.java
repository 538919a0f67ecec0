/*
 * Tracks the server's authentication state on the client and decides when the prompt appears.
 * onServer handles each AuthS2C. Mode 0 clears the state, saves the session token and restores the
 * parked screen. Any other mode stores the message and its deadline, then either tries a saved
 * token first or opens or refreshes the prompt. onTick and onScreenOpening keep the prompt up
 * while the state asks for it, parking non-container screens in deferred. Tokens live in
 * sessions.json under a host|player key and are loaded once and cached; reset clears
 * per-connection state but keeps that cache.
 */
package com.evsatec.client.auth;

import com.evsatec.EvsaTec;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.AuthC2S;
import com.evsatec.net.AuthS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.util.JsonIO;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state of the authentication prompt.
 *
 * While the server requires the prompt, screens outside the allow-list are
 * kept from opening over it. Non-container screens are remembered and
 * restored once authentication succeeds; container screens are dropped.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class AuthClient {

    /**
     * Last non-success message from the server; null means no prompt is enforced. AuthScreen reads
     * it through state().
     */
    @Nullable
    private static AuthS2C state;
    /**
     * Time in epoch milliseconds when the server's limit runs out, derived from msg.seconds.
     */
    private static long deadline;
    /**
     * Set by submit and cleared by the next server message, so only one request is in flight.
     */
    private static boolean busy;
    /** Screen parked under the prompt; restored after a successful login. */
    @Nullable
    private static Screen deferred;

    /** host|player -> session token from sessions.json */
    @Nullable
    private static Map<String, String> tokens;
    /**
     * Makes the stored token go out at most once per connection; only reset clears it.
     */
    private static boolean sessionSent;
    /**
     * Until this time onTick won't open the prompt, leaving the token reply room to arrive; 0
     * means no wait.
     */
    private static long sessionWaitUntil;

    private AuthClient() { }

    @Nullable
    static AuthS2C state() {
        return state;
    }

    static boolean busy() {
        return busy;
    }

    static int secondsLeft() {
        // Rounds up so the countdown reads 1 until the deadline passes: 1500 ms left gives (1500 +
        // 999) / 1000 = 2, 1 ms gives 1, and a passed deadline clamps to 0.
        return (int) Math.max(0L, (deadline - System.currentTimeMillis() + 999L) / 1000L);
    }

    public static boolean waiting() {
        return state != null;
    }

    public static void onServer(AuthS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        busy = false;

        // Authenticated: clear the prompt and re-open whatever was parked under it
        if (msg.mode == 0) {
            // Captured so the success sound plays only when a prompt was pending, not on a
            // repeated success.
            boolean was = state != null;
            state = null;
            sessionWaitUntil = 0;
            saveToken(msg.token);
            Screen next = deferred;
            deferred = null;
            // The parked screen replaces the prompt only while the prompt is current; deferred is
            // cleared either way, so a parked screen is not carried into a later prompt.
            if (mc.f_91080_ instanceof AuthScreen) {
                mc.m_91152_(next);
            }
            if (was) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.6f, 0.35f));
            }
            return;
        }

        state = msg;
        // The cast to long comes before the multiply so large values don't overflow int; 90
        // seconds gives now + 90000 ms.
        deadline = System.currentTimeMillis() + (long) msg.seconds * 1000;

        // Remembered session: send the stored token and give the server a few
        // seconds to answer before the prompt is opened.
        if (msg.session && msg.error.isEmpty() && !sessionSent) {
            String token = loadTokens().get(sessionKey());
            if (token != null) {
                sessionSent = true;
                sessionWaitUntil = System.currentTimeMillis() + 4000;
                GalaxyNetwork.CHANNEL.sendToServer(
                        new AuthC2S((byte) 3, token, ""));
                return;
            }
        }
        // No token attempt is in progress, so onTick may open the prompt straight away.
        sessionWaitUntil = 0;

        if (!msg.error.isEmpty()) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12209_.m_203334_(), 0.7f, 0.5f));
        }
        // The server can update state without asking for the screen; the error sound above has
        // already played.
        if (!msg.screen) {
            return;
        }
        if (mc.f_91080_ instanceof AuthScreen screen) {
            screen.onState();
            return;
        }
        openIfPossible(mc);
    }

    static void submit(byte action, String password, String confirm) {
        // Ignored while a request is pending or no prompt is active, so a double click sends one
        // packet.
        if (busy || state == null) {
            return;
        }
        busy = true;
        GalaxyNetwork.CHANNEL.sendToServer(new AuthC2S(action, password, confirm));
    }

    private static boolean allowedOver(Screen s) {
        return s instanceof AuthScreen
                || s instanceof ChatScreen
                || s instanceof PauseScreen
                || s instanceof ReceivingLevelScreen
                || s instanceof DisconnectedScreen
                || s instanceof OptionsScreen
                || s instanceof OptionsSubScreen
                || s instanceof ConfirmScreen
                || s instanceof GenericDirtMessageScreen
                || s instanceof ProgressScreen
                || s instanceof ConnectScreen;
    }

    /**
     * Returns early without f_74_ being set or when an allow-listed screen, the prompt included,
     * is showing. Any other screen is replaced; only non-container ones are parked for later.
     */
    private static void openIfPossible(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return;
        }
        Screen current = mc.f_91080_;
        if (current != null) {
            if (allowedOver(current)) {
                return;
            }
            // Container screens are replaced by the prompt and not restored
            if (!(current instanceof AbstractContainerScreen<?>)) {
                deferred = current;
            }
        }
        mc.m_91152_(new AuthScreen());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || state == null || !state.screen) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.m_91403_() == null) {
            return;
        }
        // Only opens over an empty screen and after the session wait; screens opening later go
        // through onScreenOpening.
        if (mc.f_91080_ == null && System.currentTimeMillis() >= sessionWaitUntil) {
            openIfPossible(mc);
        }
    }

    /**
     * Keeps other screens from replacing the prompt. Screens outside the
     * allow-list are cancelled; non-container ones are remembered so they can
     * be restored after login.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only enforced while the prompt itself is the current screen; screens open before it
        // appears are handled by openIfPossible.
        if (state == null || !state.screen) {
            return;
        }
        if (!(event.getCurrentScreen() instanceof AuthScreen)) {
            return;
        }
        Screen next = event.getNewScreen();
        // A null new screen, or an allow-listed one such as the pause menu that Escape opens,
        // passes through.
        if (next == null || allowedOver(next)) {
            return;
        }
        if (!(next instanceof AbstractContainerScreen<?>)) {
            deferred = next;
        }
        event.setCanceled(true);
    }

    /**
     * Clears only per-connection state; the cached tokens and sessions.json survive, so the next
     * join can try the saved session again.
     */
    static void reset() {
        state = null;
        deferred = null;
        busy = false;
        sessionSent = false;
        sessionWaitUntil = 0;
    }

    // -------------------------------------------------------------- token store

    private static Path tokenFile() {
        return GalaxyConfig.root().resolve("sessions.json");
    }

    /**
     * Token key: server address and player name, lower-cased.
     */
    private static String sessionKey() {
        // An empty key makes saveToken a no-op. Otherwise the address is trimmed and both parts
        // are lower-cased, so " ABC " with player "Player1" gives "abc|player1".
        Minecraft mc = Minecraft.m_91087_();
        ServerData data = mc.m_91089_();
        if (data == null || data.f_105363_ == null || mc.m_91094_() == null) {
            return "";
        }
        return data.f_105363_.trim().toLowerCase(Locale.ROOT) + "|" + mc.m_91094_().m_92546_().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> loadTokens() {
        // Read once and cached, so saveToken edits the same map and later lookups see them without
        // rereading.
        if (tokens == null) {
            Map<String, String> map = new LinkedHashMap<>();
            try {
                Path f = tokenFile();
                if (Files.exists(f)) {
                    Map<String, String> read = JsonIO.GSON.fromJson(Files.readString(f),
                            new TypeToken<Map<String, String>>() { }.getType());
                    if (read != null) {
                        map.putAll(read);
                    }
                }
            } catch (Exception e) {
                // A corrupt token file just means "ask for the password again"
                EvsaTec.LOGGER.debug("[DB Galaxy] sessions.json: {}", e.toString());
            }
            // Assigned even after a read failure, so a broken file is read only once and is
            // overwritten by the next saved change.
            tokens = map;
        }
        return tokens;
    }

    private static void saveToken(String token) {
        String key = sessionKey();
        if (key.isEmpty()) {
            return;
        }
        Map<String, String> map = loadTokens();
        boolean changed;
        // A null or empty token removes the entry. Map.put returns the previous value, so the file
        // is rewritten only on a real change: saving the same token again writes nothing.
        if (token == null || token.isEmpty()) {
            changed = map.remove(key) != null;
        } else {
            changed = !token.equals(map.put(key, token));
        }
        if (changed) {
            JsonIO.write(tokenFile(), map);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
