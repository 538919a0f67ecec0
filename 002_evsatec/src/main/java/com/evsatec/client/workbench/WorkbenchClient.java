package com.evsatec.client.workbench;

import com.evsatec.EvsaTec;
import com.evsatec.client.armor.ArmorCatalogScreen;
import com.evsatec.client.armor.ArmorUpgradeScreen;
import com.evsatec.client.cinematic.StationCinematic;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.workbench.WorkbenchC2S;
import com.evsatec.workbench.WorkbenchNetwork;
import com.evsatec.workbench.WorkbenchS2C;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Lado cliente de la mesa de trabajo: reemplaza la pantalla vanilla de la
 * mesa de crafteo, envía las acciones de forja al servidor, procesa sus
 * respuestas y maneja la cámara de la mesa.
 *
 * La lógica de la pantalla (layout, render, clicks, dibujo) está en
 * {@link WorkbenchScreen}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WorkbenchClient {
    private WorkbenchClient() {
    }

    /**
     * Fallback when no client config is loaded. cfg() migrates and returns this shared instance,
     * so changes made to it last for the session.
     */
    private static final ClientConfig.Workbench DEFAULTS = new ClientConfig.Workbench();

    // Cuánto vale un click reciente en una mesa para asociarla a la pantalla.
    private static final long CLICK_VALID_MS = 5000L;
    // Valores de cámara anteriores: si el jugador no los cambió, se migran a
    // los defaults actuales; cualquier otro valor no se toca.
    private static final float OLD_HEIGHT = 1.15f;
    private static final float OLD_DISTANCE = 1.25f;
    private static final float OLD_FOV = 0.85f;

    @Nullable
    private static BlockPos clickedPos;
    private static long clickedAt;
    // La próxima apertura de la pantalla vanilla se deja pasar una vez.
    static boolean bypassOnce;
    // Mesa a la que volver después de la pantalla de armadura.
    @Nullable
    private static BlockPos returnPos;
    /**
     * Set once any other screen has been seen since openArmor.
     */
    private static boolean sawOther;
    /**
     * Ticks spent waiting for the armor screen; after 80 the pending return is dropped.
     */
    private static int returnWait;

    // Pestaña con la que se reabre la mesa.
    @Nullable
    private static String reopenTab;

    public static ClientConfig.Workbench cfg() {
        ClientConfig c = GalaxyConfig.client();
        ClientConfig.Workbench w = c != null && c.workbench != null
                ? c.workbench : DEFAULTS;
        // Migración de los valores de cámara viejos, una sola vez.
        if (w.cameraVersion < 2) {
            migrate(w);
        }
        return w;
    }

    /**
     * Cambio de defaults de cámara (versión 2): los valores que el jugador no
     * tocó siguen a los defaults nuevos; el resto queda.
     */
    private static void migrate(ClientConfig.Workbench w) {
        ClientConfig.Workbench fresh = new ClientConfig.Workbench();
        // Height and distance move together only when both still hold the old values; the fov is
        // judged on its own. The 1e-4 tolerance avoids an exact float comparison.
        if (Math.abs(w.cameraHeight - OLD_HEIGHT) < 1e-4f
                && Math.abs(w.cameraDistance - OLD_DISTANCE) < 1e-4f) {
            w.cameraHeight = fresh.cameraHeight;
            w.cameraDistance = fresh.cameraDistance;
        }
        if (Math.abs(w.cameraFov - OLD_FOV) < 1e-4f) {
            w.cameraFov = fresh.cameraFov;
        }
        w.cameraVersion = 2;
    }

    /**
     * El rincón libre en pantalla (coords NDC) que queda entre las columnas
     * laterales de la pantalla, donde se encuadra la forja. El tamaño de las
     * columnas sale del ancho de la ventana.
     */
    static float[] safeArea() {
        // Returns {left, right, bottom, top} in NDC; bottom comes out below top because y is
        // flipped.
        Minecraft mc = Minecraft.m_91087_();
        // Clamped to 1 so the divisions below never divide by zero.
        int gw = Math.max(1, mc.m_91268_().m_85445_());
        int gh = Math.max(1, mc.m_91268_().m_85446_());

        // Ancho de las columnas izquierda y derecha (espejo de los clamps de
        // la pantalla).
        int gap = 6;
        // At a width of 854 both columns get round(170.8) = 171, so left = 177 and right = 677. At
        // 300 both clamp to 140, leaving left = 146 and right = 154, only 8 px apart, so the
        // fallback below applies.
        int lw = Mth.m_14045_(Math.round(gw * 0.2f), 140, 178);
        int rw = Mth.m_14045_(Math.round(gw * 0.2f), 140, 182);
        float left = gap + lw;
        float right = gw - gap - rw;
        // Si las columnas chocan, le damos todo el medio a la forja.
        if (right - left < 40) {
            left = gw * 0.3f;
            // The fallback keeps the middle 40 % of the width, e.g. 90..210 at 300 px.
            right = gw * 0.7f;
        }
        // Bajo el título de la pantalla.
        float top = 26;
        // Sobre la franja inferior, incluido el margen.
        float bottom = gh - 28 - 6;

        // NDC: x → -1..1, y (arriba) → 1..-1.
        return new float[]{
                left / gw * 2f - 1f,
                right / gw * 2f - 1f,
                1f - (float) bottom / gh * 2f,
                1f - top / gh * 2f,
        };
    }

    public static void saveCfg() {
        try {
            GalaxyConfig.saveClient();
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Mesa de trabajo: no se pudo guardar client.json", e);
        }
    }

    static MutableComponent tr(String key, String fallback, Object... args) {
        return Component.m_264642_("evsatec.workbench." + key, fallback, args);
    }

    // ------------------------------------------------------------ interceptación

    /** Recuerda la última mesa de crafteo clickeada por el jugador local. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) {
            return;
        }
        // The position is stored with a timestamp, and onOpening trusts it only for CLICK_VALID_MS
        // afterwards.
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50091_)) {
            clickedPos = event.getPos().m_7949_();
            clickedAt = System.currentTimeMillis();
            // Click directo: sin pestaña que arrastrar.
            reopenTab = null;
        }
    }

    /**
     * El reemplazo: cuando se va a abrir la pantalla vanilla de crafteo y el
     * menú es compatible, se abre la mesa en su lugar.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // LOW priority runs this after normal and high listeners. The exact class match leaves
        // subclasses, and screens another listener already replaced, alone.
        if (next == null || next.getClass() != CraftingScreen.class) {
            return;
        }
        // The bypass is consumed before the enabled check, so it always covers exactly the next
        // vanilla crafting screen.
        if (bypassOnce) {
            bypassOnce = false;
            return;
        }
        if (!cfg().enabled) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }
        CraftingScreen vanilla = (CraftingScreen) next;
        if (!WorkbenchScreen.compatible((CraftingMenu) vanilla.m_6262_())) {
            return;
        }

        // pos stays null when the click is stale, past the 81.0 limit or on a block that no longer
        // matches; the screen opens anyway.
        boolean recent = clickedPos != null
                && System.currentTimeMillis() - clickedAt < CLICK_VALID_MS;
        BlockPos pos = null;
        if (recent && player.m_20238_(Vec3.m_82512_(clickedPos)) < 81.0
                && mc.f_91073_.m_8055_(clickedPos).m_60713_(Blocks.f_50091_)) {
            pos = clickedPos;
        }
        // reopenTab is cleared on every replacement, so a carried tab applies to one opening only,
        // and only while the click is recent.
        String tab = recent ? reopenTab : null;
        reopenTab = null;
        event.setNewScreen(new WorkbenchScreen((CraftingMenu) vanilla.m_6262_(),
                player.m_150109_(), vanilla.m_96636_(), pos, tab));
    }

    /** Abre el mismo menú en la pantalla vanilla de siempre. */
    static void openClassic(WorkbenchScreen from) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // Set before the new CraftingScreen is handed over, so onOpening lets it through instead
        // of replacing it again.
        bypassOnce = true;
        mc.m_91152_(new CraftingScreen((CraftingMenu) from.m_6262_(),
                mc.f_91074_.m_150109_(), from.m_96636_()));
    }

    /**
     * Salto a la pantalla de armadura, recordando la mesa para volver a ella.
     * @param table la mesa de origen, a la que se vuelve al cerrar.
     * @param upgrade true abre la mejora de armadura; false, el catálogo.
     */
    static void openArmor(@Nullable BlockPos table, boolean upgrade) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        // Resets the return tracking; onClientTick waits for another screen to appear and then
        // close.
        returnPos = table;
        sawOther = false;
        returnWait = 0;
        // Cerrar el contenedor actual antes de abrir la pantalla nueva.
        player.m_6915_();
        if (upgrade) {
            ArmorUpgradeScreen.request();
        } else {
            mc.m_91152_(new ArmorCatalogScreen());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            // With no player or level, any pending return is dropped.
            returnPos = null;
            return;
        }
        com.evsatec.client.workbench.ForgeFx.clientTick(mc);
        com.evsatec.client.workbench.TableView.tick(mc);
        // Forja sostenida: avisarle al servidor si cambia el estado de la tecla.
        pollHold(mc);

        if (returnPos == null) {
            return;
        }
        // Moving past the 7 * 7 limit drops the pending return.
        if (player.m_20238_(Vec3.m_82512_(returnPos)) > 7 * 7) {
            returnPos = null;
            return;
        }
        Screen s = mc.f_91080_;
        if (s instanceof WorkbenchScreen) {
            // Ya volvimos a la mesa por otra vía.
            returnPos = null;
        } else if (s != null) {
            // La pantalla de armadura está abierta.
            sawOther = true;
        } else if (sawOther) {
            // Se cerró la pantalla de armadura: reabrir la mesa recordada.
            clickedPos = returnPos;
            clickedAt = System.currentTimeMillis();
            reopenTab = "armor";
            // The fields above are set before this request, so the crafting screen that follows
            // passes the recent-click check in onOpening and opens on the armor tab.
            WorkbenchNetwork.sendToServer(new WorkbenchC2S(3, null, 0, returnPos));
            returnPos = null;
        } else if (++returnWait > 80) {
            // La pantalla de armadura nunca llegó a abrirse.
            returnPos = null;
        }
    }

    /**
     * Forja sostenida: reporta al servidor cuando el jugador aprieta o suelta
     * la tecla.
     */
    private static void pollHold(Minecraft mc) {
        if (!com.evsatec.client.workbench.ForgeFx.hold()) {
            // Resetting here means the next hold sends a fresh press.
            sentHold = false;
            return;
        }
        boolean down = physicallyDown(mc);
        com.evsatec.client.workbench.ForgeFx.setHolding(down);
        // Only changes are sent: one message per press and one per release.
        if (down != sentHold) {
            sentHold = down;
            WorkbenchNetwork.sendToServer(new WorkbenchC2S(5, null, down ? 1 : 0, null));
        }
    }

    private static boolean sentHold;

    /**
     * ¿Está apretada la tecla de inventario? Estado FÍSICO de la ventana, no el
     * de KeyMapping.
     */
    private static boolean physicallyDown(Minecraft mc) {
        com.mojang.blaze3d.platform.InputConstants.Key k = mc.f_91066_.f_92092_.getKey();
        long window = mc.m_91268_().m_85439_();
        // An unbound key, or one with a negative value, uses the fallback.
        if (k.equals(com.mojang.blaze3d.platform.InputConstants.f_84822_) || k.m_84873_() < 0) {
            return InputConstants.m_84830_(window, 69); // E como fallback
        }
        if (k.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, k.m_84873_()) == GLFW.GLFW_PRESS;
        }
        if (k.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM) {
            return InputConstants.m_84830_(window, k.m_84873_());
        }
        // Types other than mouse and keysym also use the fallback.
        return InputConstants.m_84830_(window, 69);
    }

    // ------------------------------------------------------------------- acciones

    /** Forjar (1) o forjar todo (64). */
    static void forge(@Nullable ResourceLocation recipe, boolean all,
                      @Nullable BlockPos pos) {
        WorkbenchNetwork.sendToServer(new WorkbenchC2S(1, recipe, all ? 64 : 1, pos));
    }

    /** Rellenar la grilla con la receta: una vez (1) o todo (64). */
    static void fill(ResourceLocation recipe, boolean all) {
        WorkbenchNetwork.sendToServer(new WorkbenchC2S(0, recipe, all ? 64 : 1, null));
    }

    /** Colocar la receta: una vez (1) o todo (64). */
    static void put(ResourceLocation recipe, boolean one) {
        // The flag is the inverse of fill's: one = true sends 1.
        WorkbenchNetwork.sendToServer(new WorkbenchC2S(4, recipe, one ? 1 : 64, null));
    }

    static void cancel() {
        WorkbenchNetwork.sendToServer(new WorkbenchC2S(2, null, 0, null));
    }

    // ------------------------------------------------------------------ respuestas

    /** Mensajes del servidor. Tolera que la pantalla ya se haya cerrado. */
    public static void handle(WorkbenchS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        WorkbenchScreen screen = mc.f_91080_ instanceof WorkbenchScreen s ? s : null;
        switch (msg.kind) {
            case 0 -> {
                // Arranca la forja.
                if (screen == null) {
                    // A start reply that finds the screen closed cancels the forge on the server.
                    cancel(); // la pantalla ya no está
                    return;
                }
                screen.forgeStarted();
                com.evsatec.client.workbench.ForgeFx.startForge(
                        msg.stack, msg.count, msg.ticks, msg.strikeEvery, msg.hold, msg.pos != null ? msg.pos : screen.tablePos());
            }
            case 1 -> {
                // Terminó la forja; si ForgeFx ya presentó el resultado, no
                // hace falta el mensaje.
                boolean shown = com.evsatec.client.workbench.ForgeFx
                        .done(msg.stack, msg.count);
                if (screen != null) {
                    screen.forgeEnded();
                    if (!shown) {
                        screen.message(tr("msg.forged", "Forjado: %s ×%s",
                                msg.stack.m_41786_(), msg.count), true);
                    }
                }
            }
            case 2 -> {
                // La forja falló.
                com.evsatec.client.workbench.ForgeFx.fail();
                if (screen != null) {
                    screen.forgeEnded();
                    if (msg.message != null) {
                        screen.message(msg.message, false);
                    }
                }
            }
            case 3 -> {
                if (screen != null && msg.message != null) {
                    screen.message(msg.message, msg.ok);
                }
            }
            case 4 ->
                    com.evsatec.client.workbench.ForgeFx.strike(msg.ticks, msg.strikeEvery);
            case 5 ->
                    com.evsatec.client.workbench.ForgeFx.progress(msg.ticks, msg.strikeEvery, msg.hold);
            default -> {
            }
        }
    }

    // ============================================================== cámara

    /** ¿La cámara de la mesa está activa ahora? */
    static boolean cameraActive() {
        return StationCinematic.cameraOn()
                && StationCinematic.active(StationCinematic.Kind.WORKBENCH);
    }

    /** Sacudida de cámara más un golpe de intensidad acotada a 1. */
    static void shake(float strength, int ticks) {
        StationCinematic.shake(strength, ticks);
        StationCinematic.punch(Math.min(1f, strength));
    }

    /**
     * Tick de cámara: arranca la cinemática de la mesa mientras la pantalla
     * está abierta, la termina al cerrarla, y elige plano y foco según el
     * estado de la forja.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Only a WorkbenchScreen counts. A null table position also ends the camera.
        BlockPos table = mc.f_91080_ instanceof WorkbenchScreen ws ? ws.tablePos() : null;
        ClientConfig.Workbench c = cfg();

        // Sin mesa abierta, no hay cámara de mesa.
        if (table == null) {
            if (StationCinematic.active(StationCinematic.Kind.WORKBENCH)) {
                StationCinematic.end(true);
            }
            return;
        }

        if (!StationCinematic.active(StationCinematic.Kind.WORKBENCH)) {
            // La cámara respeta la zona libre que deja la pantalla.
            StationCinematic.cfgTable = () -> new float[]{cfg().cameraDistance, cfg().cameraHeight, cfg().cameraFov};
            StationCinematic.tableSafe = WorkbenchClient::safeArea;
            // If begin refuses, the next render tick tries again, since the cinematic is still
            // inactive.
            if (!StationCinematic.begin(StationCinematic.Kind.WORKBENCH,
                    table, false, 1.15, 0.28, c.approach,
                    StationCinematic.Shot.TABLE)) {
                return;
            }
            // TableView is turned toward the camera only when the cinematic starts.
            com.evsatec.client.workbench.TableView.face(StationCinematic.forward());
        }

        // Plano y foco según la forja.
        boolean forging = com.evsatec.client.workbench.ForgeFx.forging();
        boolean revealing = com.evsatec.client.workbench.ForgeFx.revealing();
        // Revealing also uses forgeCamera; only the idle state uses tableCamera.
        StationCinematic.camera(!forging && !revealing ? c.tableCamera : c.forgeCamera);
        if (revealing) {
            StationCinematic.shot(StationCinematic.Shot.REVEAL);
            StationCinematic.focus(() -> com.evsatec.client.workbench.TableView.revealPos(
                    com.evsatec.client.workbench.ForgeFx.revealTime()));
        } else {
            StationCinematic.shot(forging
                    ? StationCinematic.Shot.FORGE : StationCinematic.Shot.TABLE);
        }
    }

    /** ¿Está apretado el bind de inventario ahora mismo? Estado FÍSICO de
     *  la ventana. */
    static boolean inventoryKeyDown() {
        return physicallyDown(Minecraft.m_91087_());
    }

    /** Las recetas del servidor cambiaron: se descarta la caché. */
    @SubscribeEvent
    public static void onRecipesUpdated(RecipesUpdatedEvent event) {
        WorkbenchRecipes.clear();
    }

    /** Salida del mundo: todo lo de acá estaba atado al server que se fue. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        StationCinematic.end(false);
        com.evsatec.client.workbench.ForgeFx.reset();
        WorkbenchRecipes.clear();
        returnPos = null;
        clickedPos = null;
        reopenTab = null;
    }
}
