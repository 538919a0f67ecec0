package com.evsatec.client.work;

import com.evsatec.npc.GalaxyNpcEntity;
import com.evsatec.npc.NpcRoles;
import com.evsatec.work.WorkNetwork;
import com.evsatec.work.net.ContractsDataS2C;
import com.evsatec.work.net.MarketDataS2C;
import com.evsatec.work.net.NpcHeader;
import com.evsatec.work.net.ShopDataS2C;
import com.evsatec.work.net.WorkActionC2S;
import com.evsatec.work.net.WorkNoticeS2C;
import com.evsatec.work.net.WorkStatusS2C;
import com.evsatec.work.net.WorkSummaryS2C;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Lado cliente del trabajo: recibe los paquetes, guarda el último estado y abre/actualiza
 * las pantallas.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WorkClient {

    /** Tecla "abrir /work" (rebindeable). -1 = hay que asignarla en Controles. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.work", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, -1, "key.categories.evsatec");

    private WorkClient() {}

    /** Último estado recibido. */
    static volatile WorkStatusS2C status;
    /** Últimas ofertas vistas (para resolver los argumentos de los avisos). */
    static List<ShopDataS2C.Offer> lastOffers = new ArrayList<>();
    /** Cuándo llegó el último status (los tiempos de boosts bajan sobre esto). */
    static long statusAtMs;

    public static WorkStatusS2C status() { return status; }

    /** Guarda el estado nuevo y avisa al HUD (salvo el primero sin ganancia). */
    public static void handleStatus(WorkStatusS2C msg) {
        WorkStatusS2C before = status;
        status = msg;
        // boostSecondsLeft counts down from this moment, so it must change together with status.
        statusAtMs = System.currentTimeMillis();
        // Only the very first status after login is held back from the HUD, and only when it
        // carries no gain. Every later status goes to the HUD, even with gain 0, so it can compare
        // the old state with the new one.
        if (before != null || msg.gained != 0) ZeniHud.onStatus(before, msg);
    }

    /** Aviso: mensaje en la pantalla abierta (o sobre la barra) pintado según si es bueno o malo. */
    public static void handleNotice(WorkNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        Object[] args = new Object[msg.args.size()];
        // Arguments resolve against lastOffers. A notice that refers to an offer needs an earlier
        // shop packet, and after logout the list is empty.
        for (int i = 0; i < args.length; i++) args[i] = WorkText.noticeArg(msg.args.get(i), lastOffers);
        MutableComponent text = Component.m_237110_(msg.key, args);
        if (mc.f_91080_ instanceof WorkScreen ws) ws.showNotice(text, msg.good);
        else if (mc.f_91080_ instanceof WorkSummaryScreen ss) ss.showNotice(text, msg.good);
        else if (mc.f_91065_ != null)
            mc.f_91065_.m_93063_(text.m_130938_(s -> s.m_178520_(msg.good ? 0x7CFC72 : 0xFF6A6A)), false);
    }

    public static void handleMarket(MarketDataS2C msg) {
        WorkScreen s = screenFor(msg.header);
        if (s != null) s.acceptMarket(msg);
    }

    public static void handleShop(ShopDataS2C msg) {
        // lastOffers is replaced before the screen check, so notices use the newest offers even
        // when no screen could open.
        lastOffers = msg.offers;
        WorkScreen s = screenFor(msg.header);
        if (s != null) s.acceptShop(msg);
    }

    public static void handleContracts(ContractsDataS2C msg) {
        WorkScreen s = screenFor(msg.header);
        if (s != null) s.acceptContracts(msg);
    }

    public static void handleSummary(WorkSummaryS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // The summary is updated in place if it is already open. It is opened only over the world,
        // chat or the work screens; otherwise the packet is ignored.
        if (mc.f_91080_ instanceof WorkSummaryScreen s) s.update(msg);
        else if (canOpen(mc.f_91080_)) mc.m_91152_(new WorkSummaryScreen(msg));
    }

    /** La pantalla NPC para este header: se reutiliza si es el mismo NPC; si no, se abre
     *  una nueva. null si el jugador tiene otra ventana abierta. */
    private static WorkScreen screenFor(NpcHeader header) {
        Minecraft mc = Minecraft.m_91087_();
        // A screen is reused only for the same npcId. Its header is refreshed so the roles and
        // subtitle follow the server.
        if (mc.f_91080_ instanceof WorkScreen ws && ws.npcId() == header.npcId()) {
            ws.setHeader(header);
            return ws;
        }
        // With another menu open the packet's data is dropped, not queued.
        if (!canOpen(mc.f_91080_)) return null;
        // Si venimos del resumen, el Escape vuelve ahí.
        net.minecraft.client.gui.screens.Screen prev =
                mc.f_91080_ instanceof WorkSummaryScreen s ? s : null;
        // Only a summary screen is kept as parent. A WorkScreen for another NPC is replaced
        // without being remembered, so Escape never returns to the previous NPC.
        WorkScreen fresh = new WorkScreen(header, prev);
        mc.m_91152_(fresh);
        return fresh;
    }

    /** ¿Podemos abrir la pantalla NPC encima de esto? Solo en el mundo, el chat o las propias
     * pantallas de trabajo: nunca pisamos inventario ni menús del juego. */
    private static boolean canOpen(net.minecraft.client.gui.screens.Screen current) {
        return current == null || current instanceof ChatScreen
                || current instanceof WorkScreen || current instanceof WorkSummaryScreen;
    }

    /** Acciones de las pantallas. npcId < 0 = no hay NPC abierto. */
    public static void send(byte action, int npcId, String role, String id, int amount) {
        WorkNetwork.sendToServer(new WorkActionC2S(action, npcId, role, id, amount));
    }

    // ---------------------------------------------------------------- tecla

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so keys are handled once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Every queued press is consumed this tick, even while a screen is open, so presses do not
        // pile up for later. Each press with no screen open and a player present sends its own
        // request.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                send((byte) 5, -1, "", "", 0); // pide el resumen
            }
        }
        // Los "+X Zeni" se animan cada tick.
        ZeniHud.tick();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears per-session state so a previous server's status and offers do not carry into the
        // next one.
        status = null;
        lastOffers = new ArrayList<>();
        ZeniHud.reset();
    }

    // ---------------------------------------------------------------- subtítulo sobre los NPCs

    /** Subtítulo sobre el nombre del NPC: el subtítulo propio o el nombre del puesto.
     *  Solo a 16 bloques o menos. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof GalaxyNpcEntity npc) || !npc.hasRole()
                || npc.m_20145_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Compares squared distance: 16 * 16 = 256, which is 16 blocks without a square root.
        if (mc.f_91074_ == null || npc.m_20280_(mc.f_91074_) > 16 * 16.0) return;

        Sub cached = subtitleCached(npc);
        if (cached.empty()) return;
        Component sub = cached.text();

        PoseStack pose = event.getPoseStack();
        Font font = mc.f_91062_;
        // The push and pop are paired through finally, so an exception while drawing cannot leave
        // the pose stack unbalanced.
        pose.m_85836_();
        try {
            pose.m_85837_(0.0, npc.m_20206_() + 0.5, 0.0);
            pose.m_252781_(mc.m_91290_().m_253208_());
            float s = 0.020000001F;
            // Negative X and Y scale turn font coordinates, where y grows downward, into world
            // space. At 0.02, a 9-pixel line is about 0.18 blocks tall.
            pose.m_85841_(-s, -s, s);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float x = -font.m_92852_(sub) / 2f;
            float y = -13.5f; // justo encima del nombre del juego
            // The fraction goes into the alpha byte over black RGB. Example: 0.25 gives 63, so
            // 0x3F000000.
            int bg = (int) (mc.f_91066_.m_92141_(0.25f) * 255f) << 24;
            // Primero la pasada translúcida que se ve por paredes (con fondo), luego la normal.
            font.m_272077_(sub, x, y, 0x40FFD86B, false, matrix,
                    event.getMultiBufferSource(), Font.DisplayMode.SEE_THROUGH, bg,
                    event.getPackedLight());
            // Same colour as the see-through pass but fully opaque (0xFF instead of 0x40) and with
            // no background.
            font.m_272077_(sub, x, y, 0xFFFFD86B, false, matrix,
                    event.getMultiBufferSource(), Font.DisplayMode.NORMAL, 0,
                    event.getPackedLight());
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * The cache key compares by value, on role plus custom subtitle.
     */
    private record SubKey(String role, String custom) {}

    private record Sub(Component text, boolean empty) {}

    /**
     * Caché de subtítulos por rol y subtítulo propio; se vacía al cambiar de idioma
     * (evita traducir cada frame).
     */
    private static final Map<SubKey, Sub> SUBTITLES = new HashMap<>();

    @Nullable
    private static Language subtitlesLanguage;

    private static Sub subtitleCached(GalaxyNpcEntity npc) {
        Language lang = Language.m_128107_();
        // The Language instance is compared by reference, so any new instance empties the cache.
        if (lang != subtitlesLanguage) {
            SUBTITLES.clear();
            subtitlesLanguage = lang;
        }
        SubKey key = new SubKey(npc.getRole(), npc.getRoleSubtitle());
        Sub sub = SUBTITLES.get(key);
        if (sub == null) {
            Component text = subtitle(npc);
            // Emptiness is computed once and cached, so roles without a subtitle return early in
            // onNameTag on every later frame.
            sub = new Sub(text, text.getString().isEmpty());
            // Past 128 entries the whole map is dropped rather than evicting one entry, so it
            // never holds more than 129.
            if (SUBTITLES.size() > 128) SUBTITLES.clear(); // roles raros tampoco crecen sin freno
            SUBTITLES.put(key, sub);
        }
        return sub;
    }

    private static Component subtitle(GalaxyNpcEntity npc) {
        String custom = npc.getRoleSubtitle();
        // A custom subtitle takes precedence over the role name.
        if (!custom.isEmpty()) return WorkText.of(custom);
        List<NpcRoles.Role> roles = NpcRoles.parse(npc.getRole());
        // Only the first role counts. No roles or kind "command" give an empty subtitle, which
        // onNameTag skips.
        if (roles.isEmpty() || "command".equals(roles.get(0).kind())) return Component.m_237119_();
        return Component.m_237115_("evsatec.work.role." + roles.get(0).kind());
    }

    // ---------------------------------------------------------------- boosts

    /** Segundos que le quedan a un boost, descontando lo pasado desde el último status. */
    static int boostSecondsLeft(int sentSeconds) {
        // Whole seconds are truncated. Example: sent 60, status 2.5 s old, gives 60 - 2 = 58. If
        // no status has arrived yet, statusAtMs is 0, elapsed is huge, and the result is 0.
        long elapsed = (System.currentTimeMillis() - statusAtMs) / 1000;
        // The value is clamped to 0..Integer.MAX_VALUE before the int cast, so it is never
        // negative and the cast cannot wrap.
        return (int) Mth.m_14036_(sentSeconds - elapsed, 0, Integer.MAX_VALUE);
    }
}
