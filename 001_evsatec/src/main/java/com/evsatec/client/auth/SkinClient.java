package com.evsatec.client.auth;

import com.evsatec.net.SkinS2C;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Skins the server assigns to players (for accounts the game cannot fetch a skin for). Each
 * {@link SkinS2C} sets the "textures" property of that player's profile in the player list, where
 * the game's skin loading reads it; an empty value gives the player back the textures their
 * profile came with. A message for a player not yet in the list is applied once they appear.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SkinClient {

    private static final String TEXTURES = "textures";
    /** Gives up on a player who has not shown up in the list after this many ticks (one minute). */
    private static final int PENDING_TICKS = 20 * 60;

    /** The skin the server set per player; absent = their own. */
    private static final Map<UUID, Property> SKINS = new HashMap<>();
    /** The textures a profile had before the first server skin, to give back on reset. */
    private static final Map<UUID, List<Property>> ORIGINAL = new HashMap<>();
    /** Players whose skin is waiting for their list entry, with the ticks left. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    private SkinClient() {}

    public static void onServer(SkinS2C msg) {
        if (msg.player == null) return;
        if (msg.value == null || msg.value.isEmpty()) {
            SKINS.remove(msg.player);
        } else {
            // An empty signature is sent as unsigned.
            String signature = msg.signature == null || msg.signature.isEmpty() ? null : msg.signature;
            SKINS.put(msg.player, new Property(TEXTURES, msg.value, signature));
        }
        if (apply(msg.player)) PENDING.remove(msg.player);
        else PENDING.put(msg.player, PENDING_TICKS);
    }

    /** Writes the player's current skin into their listed profile; false while they are not listed. */
    private static boolean apply(UUID id) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        PlayerInfo info = connection == null ? null : connection.m_104949_(id);
        if (info == null) return false;
        GameProfile profile = info.m_105312_();
        Property skin = SKINS.get(id);
        if (skin != null) {
            ORIGINAL.computeIfAbsent(id, k -> new ArrayList<>(profile.getProperties().get(TEXTURES)));
            profile.getProperties().removeAll(TEXTURES);
            profile.getProperties().put(TEXTURES, skin);
        } else {
            Collection<Property> original = ORIGINAL.remove(id);
            if (original == null) return true; // nothing of ours on this profile
            profile.getProperties().removeAll(TEXTURES);
            profile.getProperties().putAll(TEXTURES, original);
        }
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            if (apply(e.getKey())) it.remove();
            else if (e.getValue() <= 1) it.remove();
            else e.setValue(e.getValue() - 1);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SKINS.clear();
        ORIGINAL.clear();
        PENDING.clear();
    }
}
