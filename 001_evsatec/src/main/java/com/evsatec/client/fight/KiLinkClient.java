package com.evsatec.client.fight;

import com.evsatec.client.CinematicClient;
import com.evsatec.client.UiFxClient;
import com.evsatec.fight.FightNetwork;
import com.evsatec.fight.KiLinkC2S;
import com.evsatec.fight.KiLinkS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Cliente de los enlaces Ki: lista caché + avisos en pantalla. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KiLinkClient {

    // --- caché (solo del server conectado; se vacía al salir) ---

    @Nullable
    private static KiLinkS2C list;
    private static long receivedAt;
    private static long requestedAt;
    private static int version;

    private KiLinkClient() {
    }

    /**
     * Type 0 replaces the cached list and bumps version so screens can detect it. Types 1 and 2
     * are link notices, and any other type is ignored.
     */
    public static void handle(KiLinkS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        switch (msg.type) {
            case 0 -> {
                list = msg;
                receivedAt = System.currentTimeMillis();
                version++;
            }
            case 1, 2 -> {
                if (mc.f_91074_ == null) return;
                Component name = Component.m_237113_("+ ").m_7220_(techName(msg.name)).m_130946_("!");
                // Ownership is decided by comparing entity ids, not the player object.
                boolean mine = mc.f_91074_.m_19879_() == msg.attackerId;
                // Type 2 passes 30 for both values and type 1 passes 40. This runs for every
                // player's link, mine or not.
                DmzAuraForce.force(msg.attackerId,
                        msg.type == 2 ? 30 : 40, msg.color,
                        msg.type == 2 ? 30 : 40);
                if (mine) {
                    // Link propio: si el HUD cinemático lo toma, no hay popup.
                    if (CinematicClient.onKiLink(
                            msg.type == 2, name, msg.color)) return;
                }
                if (msg.type == 2) {
                    // Only type 2 shows the big popup. The colour is masked to RGB so any alpha
                    // byte is dropped.
                    UiFxClient.bigPopup(name, msg.color & 0xFFFFFF);
                }
            }
            default -> { }
        }
    }

    // --- pedir / vigencia ---

    public static void request() {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        // Nothing is sent when the server does not have the fight channel.
        if (conn == null || !FightNetwork.CHANNEL.isRemotePresent(conn.m_104910_())) return;
        long now = System.currentTimeMillis();
        // como mucho un pedido por segundo (salvo que el reloj haya retrocedido)
        if (now - requestedAt < 1000L && now >= requestedAt) return;
        requestedAt = now;
        FightNetwork.sendToServer(KiLinkC2S.request());
    }

    /** Repide si no hay lista o si es más vieja que el máximo dado. */
    public static void requestIfOlder(long delayMs) {
        // With no list yet, a request is always tried; the one-per-second limit in request() still
        // applies.
        if (list == null || System.currentTimeMillis() - receivedAt > delayMs) request();
    }

    public static int version() {
        return version;
    }

    // --- consultas ---

    /** Sistema encendido y el combo tiene un link. */
    public static boolean eligible(byte kind, String combo) {
        return link(kind, combo) != null;
    }

    @Nullable
    private static KiLinkS2C.Link link(byte kind, String combo) {
        KiLinkS2C l = list;
        // A list sent with enabled false behaves like no list: no combo has a link.
        if (l == null || !l.enabled || combo == null) return null;
        for (KiLinkS2C.Link k : l.links) {
            if (k.kind() == kind && k.combo().equals(combo)) return k;
        }
        return null;
    }

    /** id del link para el combo; "" si no hay link. */
    public static String linkedId(byte kind, String combo) {
        KiLinkS2C.Link k = link(kind, combo);
        return k == null ? "" : k.technique();
    }

    /** Técnica enlazada para el combo, o null. */
    @Nullable
    public static KiLinkS2C.Tech linked(byte kind, String combo) {
        String id = linkedId(kind, combo);
        // An empty id means no link. A linked id missing from techs also yields null.
        if (id.isEmpty()) return null;
        for (KiLinkS2C.Tech t : techs()) if (t.id().equals(id)) return t;
        return null;
    }

    public static List<KiLinkS2C.Tech> techs() {
        KiLinkS2C l = list;
        return l == null ? List.of() : l.techs;
    }

    public static float damageMultiplier() {
        KiLinkS2C l = list;
        return l == null ? 1f : l.damageMultiplier;
    }

    /** Nombre de una técnica: traducible si parece una key (contiene '.'), crudo si no. */
    public static MutableComponent techName(String raw) {
        // Null or empty names show as "?".
        if (raw == null || raw.isEmpty()) return Component.m_237113_("?");
        return raw.contains(".") ? Component.m_237115_(raw) : Component.m_237113_(raw);
    }

    // --- interacciones ---

    /** Pide al servidor enlazar una técnica al combo. */
    public static void link(byte kind, String combo, String technique) {
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        if (conn == null || !FightNetwork.CHANNEL.isRemotePresent(conn.m_104910_())) return;
        FightNetwork.sendToServer(KiLinkC2S.set(kind, combo, technique));
    }

    /** Pide la lista y abre el selector de técnica para el combo. */
    public static void openPicker(byte kind, String combo, Component comboName, int color) {
        Minecraft mc = Minecraft.m_91087_();
        request();
        mc.m_91152_(new KiLinkScreen(mc.f_91080_, kind, combo, comboName, color));
    }

    // --- ciclo de vida ---

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Login clears the cache and resets the throttle, so the first request goes out at once.
        list = null;
        requestedAt = 0L;
        request();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        list = null;
        requestedAt = 0L;
        // Bumping version on logout lets screens notice the cleared list.
        version++;
    }
}
