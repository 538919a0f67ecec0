package com.evsatec.client.masters;

import com.evsatec.client.EnemyTarget;
import com.evsatec.masters.MasterActionC2S;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.masters.MasterKeyC2S;
import com.evsatec.masters.MasterStateS2C;
import com.evsatec.masters.MastersNetwork;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Cliente de las habilidades maestras: abre el menú, aplica los datos que llegan del
 * servidor y manda de vuelta las acciones del jugador.
 *
 * <p>El servidor decide: acá solo se manda un hint de blanco (lock-on, cursor o enemigo
 * actual) junto con cada tecla.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MastersClient {
    public static final String CATEGORY = "key.categories.evsatec";

    public static final KeyMapping MENU = new KeyMapping("key.evsatec.masters_menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 44, CATEGORY);
    public static final KeyMapping CAST = new KeyMapping("key.evsatec.master_ability", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 3, CATEGORY);
    public static final KeyMapping NEXT = new KeyMapping("key.evsatec.master_ability_next", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 4, CATEGORY);
    public static final KeyMapping SLOT_1 = new KeyMapping("key.evsatec.master_ability_1", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_2 = new KeyMapping("key.evsatec.master_ability_2", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_3 = new KeyMapping("key.evsatec.master_ability_3", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_4 = new KeyMapping("key.evsatec.master_ability_4", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping COMBO = new KeyMapping("key.evsatec.master_combo", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping COMBO_SWITCH = new KeyMapping("key.evsatec.master_combo_switch",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 46, CATEGORY);

    /**
     * Index here is the slot number sent to the server: SLOTS[0] casts slot 0. next() also walks
     * exactly four slots.
     */
    static final KeyMapping[] SLOTS = {SLOT_1, SLOT_2, SLOT_3, SLOT_4};

    /** Última vista de la ficha recibida del servidor. */
    @Nullable static MasterView view;
    /** Último estado del HUD recibido del servidor. */
    @Nullable static MasterHudS2C hud;
    /** System.currentTimeMillis() de la última llegada de {@link #hud}. */
    static long hudAtMs;

    /** Último envío de tecla, para el límite de 150ms entre envíos. */
    private static long lastSendMs;

    /** Combo elegido localmente antes de que el HUD del servidor lo confirme (vacío =
     *  ninguno). Se limpia en cuanto el HUD trae ese mismo combo activo. */
    private static String pendingCombo = "";
    /** Índice en la lista del combo preindicado. */
    private static int pendingIndex = -1;
    /** Hasta cuándo confiar en {@link #pendingCombo}; pasado eso manda el servidor. */
    private static long pendingUntilMs;
    /** Hay un cambio de combo preindicado que todavía no se mandó al servidor. */
    private static boolean pendingSend;
    /**
     * Time of the last combo-switch send. sendSwitch keeps sends at least 100ms apart, separately
     * from lastSendMs.
     */
    private static long lastSwitchSendMs;
    /** La tecla de cambiar combo está apretada, y si se usó la rueda mientras tanto. */
    private static boolean switchHeld;
    private static boolean wheelUsed;

    private MastersClient() {
    }

    // ---- Datos del servidor → UI ---------------------------------------------------------

    /**
     * Aplica el estado recibido: guarda la vista y, si la ficha está abierta, la actualiza.
     * Si no está abierta, la abre cuando el servidor lo pide, o muestra el aviso en la barra.
     */
    public static void handleState(MasterStateS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        MasterView v = MasterView.read(msg.view);
        view = v;
        // An empty notice text becomes null, so the screen and the action bar both treat it as no
        // notice.
        Component notice = msg.notice.getString().isEmpty() ? null : msg.notice;
        // An open sheet is always updated, even when msg.open is false. Opening it or showing the
        // action-bar notice needs a local player.
        if (mc.f_91080_ instanceof MastersScreen screen) {
            screen.update(v, notice, msg.good, msg.open);
        } else if (msg.open && mc.f_91074_ != null) {
            mc.m_91152_(new MastersScreen(v, notice, msg.good));
        } else if (notice != null && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(notice, true);
        }
    }

    /**
     * Actualiza el HUD de habilidades y descarta la preselección del combo cuando el servidor
     * ya la confirmó.
     */
    public static void handleHud(MasterHudS2C msg) {
        hud = msg;
        hudAtMs = System.currentTimeMillis();
        // The preselection is cleared only after it was sent and the server reports that same
        // combo as active. An HUD that arrives before the send leaves the local pick alone.
        if (!pendingSend && !pendingCombo.isEmpty() && msg.active >= 0
                && msg.loadout.get(msg.active).id().equals(pendingCombo)) {
            pendingCombo = "";
        }
    }

    /**
     * Pide abrir la ficha en una pestaña concreta. Solo pide los datos: el server responde con
     * el estado y handleState abre la pantalla.
     */
    public static void requestOpen(String focus, int tab) {
        // A null focus goes out as an empty string. The screen opens later, from handleState.
        MastersNetwork.sendToServer(new MasterActionC2S((byte) 0, focus == null ? "" : focus, "", tab));
    }

    // ---- Teclado del jugador → servidor --------------------------------------------------

    /** Manda una acción al servidor. */
    static void action(byte action, String focus, String extra, int value) {
        MastersNetwork.sendToServer(new MasterActionC2S(action, focus, extra, value));
    }

    /** Lee las teclas del mod una vez por tick y manda lo que corresponda al servidor. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; keys are read only in END so each press is handled
        // once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player the keys are not read at all this tick.
        if (mc.f_91074_ == null) {
            return;
        }
        while (MENU.m_90859_()) {
            if (mc.f_91080_ == null) {
                requestOpen("", -1);
            }
        }
        // Solo se lanzan habilidades sin pantalla abierta y con el jugador vivo; los clicks
        // se consumen igual para que no queden encolados.
        boolean free = mc.f_91080_ == null && mc.f_91074_.m_6084_();
        // Casts the slot the server last reported as selected, or 0 before any HUD has arrived.
        while (CAST.m_90859_()) {
            if (free) {
                cast(mc, selected());
            }
        }
        for (int i = 0; i < SLOTS.length; i++) {
            while (SLOTS[i].m_90859_()) {
                if (free) {
                    cast(mc, i);
                }
            }
        }
        while (NEXT.m_90859_()) {
            if (free) {
                next();
            }
        }
        while (COMBO.m_90859_()) {
            if (free && rate()) {
                MastersNetwork.sendToServer(new MasterKeyC2S((byte) 2, 0, hint(mc)));
            }
        }
        // Tecla de cambiar combo: tocarla y soltarla sin usar la rueda pasa al siguiente combo;
        // con la rueda el cambio lo hace onScroll.
        boolean switchClicked = false;
        while (COMBO_SWITCH.m_90859_()) {
            switchClicked = true;
        }
        // The first press starts a hold. Wheel turns during the hold set wheelUsed, so the release
        // does not also step the combo.
        if (switchClicked && !switchHeld) {
            switchHeld = true;
            wheelUsed = false;
        }
        // The release is detected by polling the held state every tick. free is checked at
        // release, not at press.
        if (switchHeld && !COMBO_SWITCH.m_90857_()) {
            boolean tap = !wheelUsed;
            switchHeld = false;
            wheelUsed = false;
            if (tap && free) {
                switchCombo(1);
            }
        }
        // Retries a switch that sendSwitch held back for spacing. It runs even when free is false,
        // so a combo already picked still reaches the server.
        if (pendingSend) {
            sendSwitch();
        }
    }

    /** Rueda con la tecla de cambiar combo apretada: recorre los combos y cancela el scroll. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // A zero delta is skipped because the direction test below would count it as forward.
        if (mc.f_91080_ != null || mc.f_91074_ == null || event.getScrollDelta() == 0) {
            return;
        }
        // The scroll is cancelled only while the switch key is held and the HUD is enabled;
        // otherwise the wheel keeps its normal use. Setting switchHeld here covers a hold the tick
        // has not seen yet.
        if (!COMBO_SWITCH.m_90862_() && COMBO_SWITCH.m_90857_() && hud != null && hud.enabled) {
            switchHeld = true;
            wheelUsed = true;
            event.setCanceled(true);
            // Rueda hacia abajo = siguiente, hacia arriba = anterior.
            switchCombo(event.getScrollDelta() > 0 ? -1 : 1);
        }
    }

    // ---- Cambio de combo preindicado (async) ----------------------------------------------

    /**
     * Índice del combo a mostrar: el preindicado mientras siga vigente y esté en la lista, si
     * no el activo del servidor.
     */
    static int activeLoadout(MasterHudS2C state) {
        if (state == null) {
            return -1;
        }
        // The local pick wins only until pendingUntilMs and only while its id is still in the
        // server list. Otherwise the server's active index is used.
        if (!pendingCombo.isEmpty() && System.currentTimeMillis() < pendingUntilMs) {
            for (int i = 0; i < state.loadout.size(); i++) {
                if (state.loadout.get(i).id().equals(pendingCombo)) {
                    return i;
                }
            }
        }
        return state.active;
    }

    /** Nombre del combo a mostrar (preindicado o activo). */
    static Component activeComboName(MasterHudS2C state) {
        int i = activeLoadout(state);
        // The index can be -1 or outside the list. Then the name comes from the HUD's own combo
        // key and name.
        if (i >= 0 && i < state.loadout.size()) {
            return MasterText.of(state.loadout.get(i).key(), state.loadout.get(i).name());
        }
        return MasterText.of(state.comboKey, state.comboName);
    }

    /** Cambia de combo en la dirección dada: lo muestra ya y le avisa al servidor. */
    static void switchCombo(int dir) {
        MasterHudS2C h = hud;
        if (h == null || !h.enabled) {
            return;
        }
        // Uno solo = nada que cambiar.
        if (h.loadout.size() <= 1) {
            ComboSwitchHud.nothing(h);
            return;
        }
        int cur = activeLoadout(h);
        // Only the sign of dir matters. With no current index, forward starts at the first combo
        // and backward at the last. Otherwise it wraps: with 3 combos, floorMod(0 - 1, 3) = 2 and
        // floorMod(2 + 1, 3) = 0.
        int next = cur < 0
                ? (dir < 0 ? h.loadout.size() - 1 : 0)
                : Math.floorMod(cur + (dir < 0 ? -1 : 1), h.loadout.size());
        MasterHudS2C.Loadout pick = h.loadout.get(next);
        pendingCombo = pick.id();
        pendingIndex = next;
        // The local pick is shown for 1.5s. sendSwitch stretches this to at least 1.2s after the
        // real send, so a delayed send does not let it lapse early.
        pendingUntilMs = System.currentTimeMillis() + 1500L;
        pendingSend = true;
        sendSwitch();
        ComboSwitchHud.show(h.loadout, next, dir);
        AbilityHud.flashCombo();
    }

    /** Manda al server el combo preindicado, como mucho cada 100ms: si no toca, queda
     *  pendiente y el tick del cliente lo reintenta. */
    private static void sendSwitch() {
        long now = System.currentTimeMillis();
        // Spacing example: a switch at t=1000 is sent, one at t=1050 waits, and the first tick
        // after t=1100 sends whatever combo is pending by then. Fast wheel turns therefore send
        // only the last pick.
        if (!pendingSend || pendingCombo.isEmpty() || now - lastSwitchSendMs < 100L) {
            return;
        }
        // Cleared before sending so handleHud can drop the pick once the server confirms it.
        pendingSend = false;
        lastSwitchSendMs = now;
        pendingUntilMs = Math.max(pendingUntilMs, now + 1200L);
        MastersNetwork.sendToServer(
                new MasterActionC2S((byte) 12, pendingCombo, "", pendingIndex));
    }

    // ---- Internos ------------------------------------------------------------------------

    private static int selected() {
        return hud == null ? 0 : hud.selected;
    }

    private static void cast(Minecraft mc, int slot) {
        if (!rate()) {
            return;
        }
        MastersNetwork.sendToServer(new MasterKeyC2S((byte) 0, slot, hint(mc)));
    }

    /**
     * Not rate limited, unlike cast.
     */
    private static void next() {
        if (hud == null) {
            return;
        }
        int start = hud.selected;
        // La próxima con algo asignado, salteando los vacíos.
        for (int step = 1; step <= 4; step++) {
            // Checks the other three slots in order, wrapping, and the current slot last. With
            // selected 2 the order is 3, 0, 1, 2. If all four are empty nothing is sent.
            int i = (start + step) % 4;
            if (!hud.ids[i].isEmpty()) {
                // A selection change carries no target hint (-1).
                MastersNetwork.sendToServer(new MasterKeyC2S((byte) 1, i, -1));
                AbilityHud.flashSelect();
                return;
            }
        }
    }

    /**
     * One timestamp is shared by the slot casts and the combo key, and a press inside the window
     * is dropped, not queued. Cast at t=1000: a combo press at t=1100 is ignored, one at t=1150
     * goes through.
     */
    private static boolean rate() {
        long now = System.currentTimeMillis();
        if (now - lastSendMs < 150L) {
            return false;
        }
        lastSendMs = now;
        return true;
    }

    /**
     * Hint de blanco: el objetivo del lock-on, la entidad bajo el cursor o el enemigo actual.
     * Id de entidad viva o -1.
     */
    static int hint(Minecraft mc) {
        // Order of preference: a living lock-on target, then the crosshair entity if it is living
        // and not the local player, then EnemyTarget. Returns -1 when there is none.
        LivingEntity locked = LockOnEvent.getLockedTarget();
        if (locked != null && locked.m_6084_()) {
            return locked.m_19879_();
        }
        Entity aimed = mc.f_91076_;
        if (aimed instanceof LivingEntity && aimed != mc.f_91074_) {
            return aimed.m_19879_();
        }
        LivingEntity target = EnemyTarget.current(mc);
        return target == null ? -1 : target.m_19879_();
    }

    /** Al salir del servidor se borra todo el estado de cliente de los maestros. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears everything tied to the session, so the next server starts with no old HUD, view
        // or pending switch.
        view = null;
        hud = null;
        pendingCombo = "";
        pendingIndex = -1;
        pendingSend = false;
        switchHeld = false;
        wheelUsed = false;
        ComboSwitchHud.clear();
        AbilityHud.reset();
        MasterFxClient.clear();
    }
}
