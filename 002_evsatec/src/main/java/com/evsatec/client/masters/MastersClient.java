package com.evsatec.client.masters;

import com.evsatec.client.EnemyTarget;
import com.evsatec.masters.MasterActionC2S;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.masters.MasterKeyC2S;
import com.evsatec.masters.MasterStateS2C;
import com.evsatec.masters.MastersNetwork;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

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
 * Cliente de MASTERS: solicita y muestra el menu, convierte las teclas/clic
 * (configurables en Controles) en peticiones al servidor y envia el objetivo
 * sugerido para las habilidades.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MastersClient {

    public static final String CATEGORY = "key.categories.evsatec";

    // Menu de habilidades.
    public static final KeyMapping MENU = new KeyMapping("key.evsatec.masters_menu",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 44, CATEGORY);      // 44 = ,

    // Lanzar la seleccionada.
    public static final KeyMapping CAST = new KeyMapping("key.evsatec.master_ability",
            KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 3, CATEGORY);

    // Cambiar la habilidad seleccionada sin abrir el menú.
    public static final KeyMapping NEXT = new KeyMapping("key.evsatec.master_ability_next",
            KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 4, CATEGORY);

    // Atajos directos (sin mapeo por defecto): lanzan el slot 1-4.
    public static final KeyMapping SLOT_1 = new KeyMapping("key.evsatec.master_ability_1",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_2 = new KeyMapping("key.evsatec.master_ability_2",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_3 = new KeyMapping("key.evsatec.master_ability_3",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);
    public static final KeyMapping SLOT_4 = new KeyMapping("key.evsatec.master_ability_4",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);

    /** Combo (sin mapeo por defecto). */
    public static final KeyMapping COMBO = new KeyMapping("key.evsatec.master_combo",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, CATEGORY);

    /**
     * Cambiar de combo: mantenerlo pulsado y girar la rueda del raton navega por
     * los combos equipados; un toque sin usar la rueda pasa al siguiente.
     */
    public static final KeyMapping COMBO_SWITCH = new KeyMapping("key.evsatec.master_combo_switch",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 46, CATEGORY);   // 46 = .

    /**
     * The array index is the slot number sent by cast, so the order must stay SLOT_1 to SLOT_4.
     */
    static final KeyMapping[] SLOTS = { SLOT_1, SLOT_2, SLOT_3, SLOT_4 };

    /** Ultima vista del panel recibida (null hasta recibir la primera). */
    @Nullable static MasterView view;

    /** Ultima HUD recibida. */
    @Nullable static MasterHudS2C hud;

    /** Instante (ms) en que se recibio la ultima HUD. */
    static long hudAtMs;

    /** Anti-spam de envios de teclas. */
    private static long lastSendMs;

    /**
     * Pre-vista del cambio de combo: hasta que el servidor lo confirma (un snapshot
     * de HUD lo refleja), la búsqueda sigue al equipado local optimista en vez de
     * al {@code wheelActive} del servidor, que aun no lo sabe.
     */
    private static String pendingCombo = "";

    /**
     * Index of pendingCombo in the wheel when it was picked, sent with the id; -1 when there is no
     * preview.
     */
    private static int pendingIndex = -1;
    /**
     * The preview is honoured only until this instant, so a lost confirmation cannot pin the HUD
     * to a stale combo.
     */
    private static long pendingUntilMs;
    /**
     * True while the chosen combo has not been sent yet; onTick keeps retrying until sendSwitch
     * clears it.
     */
    private static boolean pendingSend;
    /**
     * Kept apart from lastSendMs so switching combos is not blocked by the 150 ms cast limit.
     */
    private static long lastSwitchSendMs;

    /** Cambiar de combo: estado de la tecla (held + si ya uso la rueda). */
    private static boolean switchHeld;
    private static boolean wheelUsed;

    private MastersClient() {}

    public static void handleState(MasterStateS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        MasterView next = MasterView.read(msg.view);
        view = next;
        // A notice with empty text counts as no notice, so nothing is shown and the screen gets
        // null.
        Component notice = msg.notice.getString().isEmpty() ? null : msg.notice;
        if (mc.f_91080_ instanceof MastersScreen screen) {
            screen.update(next, notice, msg.good, msg.open);
        } else if (msg.open && mc.f_91074_ != null) {
            mc.m_91152_(new MastersScreen(next, notice, msg.good));
        } else if (notice != null && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(notice, true);
        }
    }

    public static void handleHud(MasterHudS2C msg) {
        hud = msg;
        hudAtMs = System.currentTimeMillis();
        // Si la HUD del servidor ya refleja el combo pre-visualizado, se descarta
        // la pre-vista.
        int active = msg.wheelActive();
        List<MasterHudS2C.Loadout> wheel = msg.wheel();
        // The preview is dropped only after the change was actually sent and the server's active
        // entry has the same id; the bounds check covers a -1 or out-of-range index.
        if (!pendingSend && !pendingCombo.isEmpty()
                && active >= 0 && active < wheel.size()
                && wheel.get(active).id().equals(pendingCombo)) {
            pendingCombo = "";
        }
    }

    /** @param focus id a marcar al abrir ("" si ninguno); tab: pestaña. */
    public static void requestOpen(String focus, int tab) {
        // A null focus is sent as "" and op 0 carries no second id.
        MastersNetwork.sendToServer(new MasterActionC2S((byte) 0, focus == null ? "" : focus, "", tab));
    }

    /** Envia una accion del panel al servidor. */
    static void action(byte op, String id, String id2, int index) {
        MastersNetwork.sendToServer(new MasterActionC2S(op, id, id2, index));
    }

    // ---- Teclado / clic ---------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        while (MENU.m_90859_()) {
            if (mc.f_91080_ == null) requestOpen("", -1);
        }

        // Solo se actua sin pantalla abierta y con el jugador vivo; las pulsaciones
        // se consumen igualmente.
        boolean free = mc.f_91080_ == null && mc.f_91074_.m_6084_();

        // The loops run even when free is false, so presses made in a menu or while dead are used
        // up and do not fire later.
        while (CAST.m_90859_()) {
            if (free) cast(mc, selected());        // lanza la seleccionada
        }
        for (int i = 0; i < SLOTS.length; i++) {
            while (SLOTS[i].m_90859_()) {
                if (free) cast(mc, i);             // atajo directo
            }
        }
        while (NEXT.m_90859_()) {
            if (free) next();
        }
        while (COMBO.m_90859_()) {
            // COMBO shares rate() with casts, so a combo and a cast within 150 ms of each other
            // drop the later one.
            if (free && rate()) {
                // Combo: no elige slot; lleva el objetivo sugerido.
                MastersNetwork.sendToServer(new MasterKeyC2S((byte) 2, 0, hint(mc)));
            }
        }
        // Cambiar de combo: al pulsar empieza el estado held; al soltar sin haber
        // usado la rueda cuenta como un toque y avanza al siguiente.
        boolean comboSwitchPressed = false;
        while (COMBO_SWITCH.m_90859_()) comboSwitchPressed = true;
        // A press starts the held state only once; if scrolling already set switchHeld, wheelUsed
        // stays true.
        if (comboSwitchPressed && !switchHeld) {        // pulsó la tecla
            switchHeld = true;
            wheelUsed = false;
        }
        // On release the state is always reset, but a tap made while not free is discarded.
        if (switchHeld && !COMBO_SWITCH.m_90857_()) {     // soltó la tecla
            boolean tap = !wheelUsed;
            switchHeld = false;
            wheelUsed = false;
            if (tap && free) switchCombo(1);
        }
        // Retried every tick until the 100 ms window in sendSwitch allows it.
        if (pendingSend) sendSwitch();          // envía el cambio pendiente (rate-limited)
    }

    /**
     * Rueda sobre los combos: mientras la tecla "Cambiar de combo" esta pulsada,
     * la rueda navega entre los combos equipados en lugar de mover la barra.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // A zero scroll delta is ignored.
        if (mc.f_91080_ != null || mc.f_91074_ == null || event.getScrollDelta() == 0.0) return;
        // Mantener "cambiar de combo" + rueda = navegar (el tap-cycle usa pulsacion).
        if (!COMBO_SWITCH.m_90862_() && COMBO_SWITCH.m_90857_() && hud != null && hud.enabled) {
            // switchHeld lets onTick see the release, and wheelUsed keeps that release from also
            // counting as a tap.
            switchHeld = true;
            wheelUsed = true;
            event.setCanceled(true);        // no se mueve la barra + no cambia de item
            // Scrolling up (positive delta) goes to the previous combo, scrolling down to the
            // next.
            switchCombo(event.getScrollDelta() > 0.0 ? -1 : 1);
        }
    }

    // ---- Combos en cola ---------------------------------------------------

    /** Indice equipado a mostrar/seleccionar (respeta la pre-vista optimista). */
    static int activeLoadout(MasterHudS2C h) {
        if (h == null) return -1;
        List<MasterHudS2C.Loadout> wheel = h.wheel();
        // If the pending id is not in the wheel, or the preview expired, the server's index is
        // used.
        if (!pendingCombo.isEmpty() && System.currentTimeMillis() < pendingUntilMs) {
            for (int i = 0; i < wheel.size(); i++) {
                if (wheel.get(i).id().equals(pendingCombo)) return i;
            }
        }
        return h.wheelActive();
    }

    /** ¿El combo seleccionado es el modo Ultimo (especial)? */
    static boolean activeIsUlt(MasterHudS2C h) {
        // Indices at or past loadout.size() are the Ult entries; -1 and a null HUD give false.
        return h != null && activeLoadout(h) >= h.loadout.size();
    }

    /** Nombre del combo seleccionado (lo traduce el cliente por su key). */
    static Component activeComboName(MasterHudS2C h) {
        int a = activeLoadout(h);
        List<MasterHudS2C.Loadout> wheel = h.wheel();
        // With -1 or a stale index, the name from the HUD fields is used instead.
        if (a >= 0 && a < wheel.size()) {
            return MasterText.of(wheel.get(a).key(), wheel.get(a).name());
        }
        // sin combo de la rueda seleccionado: el nombre que trae la HUD.
        return MasterText.of(h.comboKey, h.comboName);
    }

    /**
     * Cambia el combo equipado (+1 siguiente / -1 anterior, con vuelta): lo muestra
     * al instante como pre-vista y envia el cambio al servidor. Con 0 combos, o con
     * 1 solo ya seleccionado, no hay a que cambiar -> aviso.
     * @param delta +1 siguiente / -1 anterior.
     */
    static void switchCombo(int delta) {
        MasterHudS2C h = hud;
        if (h == null || !h.enabled) return;
        List<MasterHudS2C.Loadout> wheel = h.wheel();
        // A single combo that is not yet selected is still switched to.
        if (wheel.isEmpty() || (wheel.size() == 1 && activeLoadout(h) == 0)) {
            ComboSwitchHud.nothing(h);      // no hay a que cambiar
            return;
        }
        int cur = activeLoadout(h);
        // Only the sign of delta counts. With nothing selected, -1 picks the last entry and +1 the
        // first; with cur 0 and 3 combos, -1 gives floorMod(-1, 3) = 2.
        int n = cur < 0 ? ((delta < 0) ? wheel.size() - 1 : 0)
                        : Math.floorMod(cur + (delta < 0 ? -1 : 1), wheel.size());
        MasterHudS2C.Loadout pick = wheel.get(n);
        // Pre-vista optimista al instante (la HUD local sigue al equipado seleccionado).
        pendingCombo = pick.id();
        pendingIndex = n;
        // sendSwitch may stretch this window to 1200 ms after the actual send.
        pendingUntilMs = System.currentTimeMillis() + 1500L;
        pendingSend = true;
        sendSwitch();
        ComboSwitchHud.show(wheel, n, delta, h.loadout.size());
        // Feedback inmediato, sin esperar la respuesta del servidor.
        AbilityHud.flashCombo();
    }

    /** Envia el cambio de combo pendiente (como mucho uno cada 100 ms). */
    private static void sendSwitch() {
        long now = System.currentTimeMillis();
        // Returns without clearing pendingSend, so a throttled change is sent on a later tick.
        if (!pendingSend || pendingCombo.isEmpty() || now - lastSwitchSendMs < 100) return;
        pendingSend = false;
        lastSwitchSendMs = now;
        // Mantiene la pre-vista viva hasta la confirmacion del servidor.
        pendingUntilMs = Math.max(pendingUntilMs, now + 1200L);
        MastersNetwork.sendToServer(new MasterActionC2S((byte) 12, pendingCombo, "", pendingIndex));
    }

    /** Slot que se lanza: la seleccion vigente segun la HUD del servidor. */
    private static int selected() {
        // With no HUD yet, slot 0 is cast.
        return hud == null ? 0 : hud.selected;
    }

    /** Lanza el slot con el objetivo sugerido. */
    private static void cast(Minecraft mc, int slot) {
        if (!rate()) return;
        MastersNetwork.sendToServer(new MasterKeyC2S((byte) 0, slot, hint(mc)));
    }

    /** Selecciona el siguiente slot cargado (rotativo). */
    private static void next() {
        if (hud == null) return;
        // Expects hud.ids to hold at least 4 entries. Starting at step 1, the current slot is
        // tried last; with selected 3 the order is 0, 1, 2, 3. If all are empty, nothing is sent.
        int slots = 4;
        int start = hud.selected;
        for (int step = 1; step <= slots; step++) {
            int i = (start + step) % slots;
            if (!hud.ids[i].isEmpty()) {
                MastersNetwork.sendToServer(new MasterKeyC2S((byte) 1, i, -1));
                // Feedback inmediato de cambio de slot.
                AbilityHud.flashSelect();
                return;
            }
        }
    }

    private static boolean rate() {
        long now = System.currentTimeMillis();
        // A single 150 ms window covers casts, slot shortcuts and combos.
        if (now - lastSendMs < 150) return false;
        lastSendMs = now;
        return true;
    }

    /** Objetivo sugerido: el blanco bloqueado (si esta vivo) → la entidad viva bajo
     *  la mira (que no sea el propio jugador) → el objetivo actual de EnemyTarget
     *  → ninguno (-1). */
    static int hint(Minecraft mc) {
        // Priority order: a live locked target, then a living entity other than the player in
        // mc.f_91076_, then EnemyTarget; -1 when none apply.
        LivingEntity locked = LockOnEvent.getLockedTarget();
        if (locked != null && locked.m_6084_()) return locked.m_19879_();
        Entity hovered = mc.f_91076_;
        if (hovered instanceof LivingEntity && hovered != mc.f_91074_) return hovered.m_19879_();
        LivingEntity proj = EnemyTarget.current(mc);
        return proj != null ? proj.m_19879_() : -1;
    }

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout drops the HUD, preview and switch state so none of it carries over to the next
        // session.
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
