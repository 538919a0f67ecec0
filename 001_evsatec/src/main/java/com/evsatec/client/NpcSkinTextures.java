package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.npc.NpcSkinNetwork;
import com.evsatec.npc.NpcSkinRequestC2S;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Skins de los NPCs como texturas dinamicas: el cliente pide al servidor el PNG
 * de cada hash y, cuando llega, lo registra en el gestor de texturas.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class NpcSkinTextures {

    /**
     * Exactly 40 lowercase hex characters. Both sending and receiving check this, so only such
     * strings become part of the texture path built in receive.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{40}");
    /** hash -> textura cargada en la GPU. */
    private static final Map<String, ResourceLocation> READY = new ConcurrentHashMap<>();
    /** hash -> momento de la ultima peticion al servidor. */
    private static final Map<String, Long> ASKED = new ConcurrentHashMap<>();

    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private NpcSkinTextures() {}

    /** Devuelve la textura de una skin; si aun no esta, la pide (no bloquea nunca). */
    public static ResourceLocation get(String hash, boolean slim) {
        ResourceLocation loc = READY.get(hash);
        if (loc != null) {
            return loc;
        }
        long now = Util.m_137550_();
        Long asked = ASKED.get(hash);
        // Como mucho una peticion cada 15 segundos por hash.
        if ((asked == null || now - asked > 15000L) && HASH.matcher(hash).matches()) {
            ASKED.put(hash, now);
            NpcSkinNetwork.sendToServer(new NpcSkinRequestC2S(hash));
        }
        // Mientras llega la buena, la skin por defecto.
        return slim ? ALEX : DefaultPlayerSkin.m_118626_();
    }

    /** Registra como textura dinamica el PNG de una skin recibido del servidor. */
    public static void receive(String hash, byte[] png) {
        // Duplicate replies for a hash already loaded are dropped, so a location is never
        // registered twice. Empty or null data and malformed hashes are ignored.
        if (png == null || png.length == 0 || !HASH.matcher(hash).matches() || READY.containsKey(hash)) {
            return;
        }
        try {
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(png));
            // Only 64x64 images are accepted. Anything else is closed and discarded, and stays
            // missing until get asks again.
            if (image.m_84982_() != 64 || image.m_85084_() != 64) {
                image.close();
                EvsaTec.LOGGER.warn("[DB Galaxy] Skin de NPC {} con tamano raro ({}x{})",
                        hash, image.m_84982_(), image.m_85084_());
                return;
            }
            ResourceLocation loc = EvsaTec.id("npc_skin/" + hash);
            Minecraft.m_91087_().m_91097_().m_118495_(loc, new DynamicTexture(image));
            // READY is filled only after registration succeeds. On any failure the hash stays
            // absent and get keeps retrying every 15 seconds.
            READY.put(hash, loc);
        } catch (IOException | RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo leer la skin de NPC {}: {}", hash, e.toString());
        }
    }

    /** Al salir se liberan las texturas: las skins se vuelven a pedir al servidor. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.m_91087_();
        for (ResourceLocation loc : READY.values()) {
            mc.m_91097_().m_118513_(loc);
        }
        READY.clear();
        // ASKED is cleared with READY so the next session requests skins at once instead of
        // waiting out the old 15-second window.
        ASKED.clear();
    }
}
