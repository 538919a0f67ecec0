package com.evsatec.client.worldmap;

import com.evsatec.EvsaTec;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.worldmap.MapActionC2S;
import com.evsatec.worldmap.MapFxS2C;
import com.evsatec.worldmap.MapInfoS2C;
import com.evsatec.worldmap.MapTileS2C;
import com.evsatec.worldmap.WorldMapNetwork;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Estado cliente del mapa: cuadros de terreno decodificados a texturas y el
 * efecto de teletransporte (fogonazo + estela + sonido).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class WorldMapClient {

    private WorldMapClient() {}

    /** Último resumen del mapa recibido del servidor. */
    @Nullable
    public static MapInfoS2C info;
    public static long infoMs;

    static final class TileTex {
        final DynamicTexture texture;
        final ResourceLocation location;
        int version;

        TileTex(DynamicTexture texture, ResourceLocation location, int version) {
            this.texture = texture;
            this.location = location;
            this.version = version;
        }
    }

    static final Map<Long, TileTex> TILES = new HashMap<>();

    /** Versión de terreno conocida del servidor por cuadro. */
    static final Map<Long, Integer> REMOTE = new HashMap<>();
    /** Cuándo se pidió cada cuadro (para no insistir más que un intervalo). */
    private static final Map<Long, Long> ASKED = new HashMap<>();

    private static final Random RANDOM = new Random();

    /** id de entidad → caducidad del casting visible. */
    private static final Map<Integer, Long> CASTING = new HashMap<>();
    /** Inicio del fogonazo blanco del propio jugador. */
    static long flashMs = -100000L;

    // ─── Terreno ──────────────────────────────────────────────────────────

    /** Pide el resumen del mapa al servidor. */
    public static void requestInfo() {
        WorldMapNetwork.sendToServer(new MapActionC2S((byte) 0, "", null));
    }

    public static void onInfo(MapInfoS2C msg) {
        // Textures are dropped only on a dimension or scale change. Otherwise they are kept and
        // version checks decide what to request again.
        if (info != null
                && (!info.dimension.equals(msg.dimension) || info.blocksPerPixel != msg.blocksPerPixel)) {
            clearTiles(); // otra dimensión o escala: lo de antes no vale
        }
        info = msg;
        infoMs = System.currentTimeMillis();
        // Solo cuadros que existen en el servidor, con su versión.
        REMOTE.clear();
        for (int i = 0; i < msg.tiles.length; i++) {
            REMOTE.put(msg.tiles[i], msg.versions[i]);
        }
    }

    /** Pide los cuadros visibles que falten o cambiaron de versión, con tope
     *  por lote y espera mínima entre peticiones del mismo cuadro. */
    static void want(List<Long> visible) {
        long now = System.currentTimeMillis();
        List<Long> ask = new ArrayList<>();
        for (Long key : visible) {
            Integer remote = REMOTE.get(key);
            if (remote == null) {
                continue; // no existe en el servidor
            }
            TileTex have = TILES.get(key);
            // A texture at or above the server version is not requested again.
            if (have != null && have.version >= remote) {
                continue; // ya está fresco
            }
            Long at = ASKED.get(key);
            // Each tile is asked for at most once every 4000 ms, so a slow reply is not requested
            // again on every call.
            if (at != null && now - at < 4000) {
                continue; // ya se pidió hace poco
            }
            // Recorded before the cap check, so the tile that fills the batch also counts as
            // asked.
            ASKED.put(key, now);
            ask.add(key);
            // At most 12 tiles per request, taken in the order of the visible list. The rest wait
            // for later calls.
            if (ask.size() >= 12) {
                break; // lo demás, en lotes futuros
            }
        }
        if (ask.isEmpty()) {
            return;
        }
        long[] keys = new long[ask.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ask.get(i);
        }
        WorldMapNetwork.sendToServer(new MapActionC2S((byte) 1, "", keys));
    }

    /** Decodifica DEFLATE(ARGB int32) del servidor a la DynamicTexture del
     *  cuadro. Los datos corruptos solo se anotan en el registro de depuración. */
    public static void onTile(MapTileS2C msg) {
        MapInfoS2C i = info;
        if (i == null) {
            return;
        }
        int size = i.tileSize;
        long key = MapActionC2S.key(msg.tx, msg.tz);
        TileTex t = TILES.get(key);
        try {
            if (t == null) {
                DynamicTexture tex = new DynamicTexture(size, size, true);
                // Masking with 0xFFFF keeps negative coordinates non-negative (tx = -1 gives
                // 65535). The abs of key % 100000 is a further suffix so tiles whose coordinates
                // share the low 16 bits still get distinct names.
                ResourceLocation loc = EvsaTec.id("worldmap/t_"
                        + (msg.tx & 0xFFFF) + "_" + (msg.tz & 0xFFFF) + "_" + Math.abs(key % 100000L));
                Minecraft.m_91087_().m_91097_().m_118495_(loc, tex);
                t = new TileTex(tex, loc, Integer.MIN_VALUE);
                TILES.put(key, t);
            }
            NativeImage img = t.texture.m_117991_();
            if (img == null) {
                // Returns without touching the version, so the tile stays eligible for another
                // request.
                return; // textura cerrada
            }
            try (DataInputStream in = new DataInputStream(
                    new InflaterInputStream(new ByteArrayInputStream(msg.data)))) {
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Each pixel is a big-endian int. Data shorter than size*size ints throws
                        // EOFException, which is caught below, leaving the pixels written so far
                        // unuploaded.
                        int argb = in.readInt();
                        // ARGB (0xAARRGGBB) → ABGR nativo de NativeImage:
                        // intercambiar rojo y azul.
                        int abgr = (argb & 0xFF00FF00)
                                | ((argb >> 16) & 0xFF)
                                | ((argb & 0xFF) << 16);
                        img.m_84988_(x, y, abgr);
                    }
                }
            }
            t.texture.m_117985_();
            // Only reached after every pixel was read and uploaded.
            t.version = msg.version;
        } catch (IOException | RuntimeException e) {
            EvsaTec.LOGGER.debug("[DB Galaxy] Mapa: cuadro {} {} roto: {}", msg.tx, msg.tz, e.toString());
        }
    }

    /** Libera las texturas registradas de los cuadros y olvida las peticiones. */
    static void clearTiles() {
        Minecraft mc = Minecraft.m_91087_();
        for (TileTex t : TILES.values()) {
            mc.m_91097_().m_118513_(t.location);
        }
        // Cleared after the loop, because removing entries while iterating the values would break
        // the iteration.
        TILES.clear();
        // Forgetting the request times lets tiles be asked for immediately after a reset. REMOTE
        // is left to onInfo and logout.
        ASKED.clear();
    }

    // ─── Efecto ───────────────────────────────────────────────────────────

    public static void onFx(MapFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean self = mc.f_91074_ != null && mc.f_91074_.m_19879_() == msg.entity;
        switch (msg.phase) {
            case 0 -> {
                // Expiry is the cast length at 50 ms per tick, with at least one tick, plus a 500
                // ms margin. For example, 40 ticks gives now + 2500.
                CASTING.put(msg.entity, now + Math.max(1, msg.ticks) * 50L + 500);
                if (self) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_276532_, 1.6f, 0.6f));
                }
            }
            case 1, 2 -> {
                // A casting ends at phase 1 or 2 even if its expiry has not passed.
                CASTING.remove(msg.entity); // el fogonazo sustituye al casting
                streak(level, msg.x, msg.y, msg.z, msg.phase == 2);
                if (self) {
                    flashMs = now;
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11852_, 1.8f, 0.6f));
                }
            }
            case 3 -> CASTING.remove(msg.entity);
            default -> { /* desconocida: la ignoramos */ }
        }
    }

    /** Destello + anillo + chispas verticales y una raya de velocidad. */
    private static void streak(ClientLevel level, double x, double y, double z, boolean appear) {
        if (ParticleFx.minimal()) {
            return; // mínimo: sin partículas
        }
        ParticleFx.glow(level, x, y + 1.0, z, appear ? 3f : 2.4f, 0xFFFFFF);
        ParticleFx.ring(level, x, y + 0.05, z, new Vec3(0, 1, 0),
                appear ? 1.6 : 1.0, 0xBFEFFF);
        int n = ParticleFx.reduced() ? 6 : 16;
        for (int i = 0; i < n; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double r = 0.2 + RANDOM.nextDouble() * 0.4;
            ParticleFx.spark(level,
                    x + Math.cos(a) * r, y + RANDOM.nextDouble() * 2.0, z + Math.sin(a) * r,
                    0, (appear ? -1.0 : 1.0) * (0.2 + RANDOM.nextDouble() * 0.3), 0,
                    i % 3 == 0 ? 0xBFEFFF : 0xFFFFFF);
        }
        ParticleFx.speedLine(level, x, y + 0.1, z, new Vec3(0, 1, 0), 2.6);
    }

    // ─── Cinemática de casting visible ────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CASTING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no level, entity ids no longer mean anything, so all castings are dropped.
            CASTING.clear();
            return;
        }
        long now = System.currentTimeMillis();
        // Wall-clock expiry runs even while paused, so pausing does not prolong a casting.
        CASTING.entrySet().removeIf(e -> now > e.getValue());
        if (ParticleFx.minimal() || mc.m_91104_()) {
            return;
        }
        for (Integer id : CASTING.keySet()) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null) {
                continue;
            }
            // Pulso delante del cuerpo + chispas que convergen.
            Vec3 look = Vec3.m_82498_(0.0F, e.m_146908_());
            double fx = e.m_20185_() + look.f_82479_ * 0.35;
            double fz = e.m_20189_() + look.f_82481_ * 0.35;
            double fy = e.m_20186_() + e.m_20206_() * 0.9;
            if (RANDOM.nextInt(2) == 0) {
                ParticleFx.glow(mc.f_91073_, fx, fy, fz, 0.35f, 0xBFEFFF);
            }
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            ParticleFx.spark(mc.f_91073_,
                    e.m_20185_() + Math.cos(a) * 0.8, e.m_20186_() + 0.2, e.m_20189_() + Math.sin(a) * 0.8,
                    -Math.cos(a) * 0.04, 0.08, -Math.sin(a) * 0.04, 0xFFFFFF);
        }
    }

    // ─── HUD: fogonazo de salida ──────────────────────────────────────────

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        long age = System.currentTimeMillis() - flashMs;
        // The initial flashMs makes age large, so no flash shows at startup. A negative age, from
        // a clock moving backwards, is ignored.
        if (age < 0 || age > 450) {
            return;
        }
        float k = 1.0F - age / 450.0F;
        // The square of k fades fast: at 225 ms k is 0.5, giving an alpha of 57. The maximum of
        // 230 fits in the top byte.
        int alpha = (int) (k * k * 230.0F); // cae rápido
        GuiGraphics g = event.getGuiGraphics();
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), (alpha << 24) | 0xF4FBFF);
    }

    /** Al salir de la sesión se vacían las texturas descargadas, las versiones
     *  conocidas, el resumen y los castings en curso. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearTiles();
        REMOTE.clear();
        info = null;
        CASTING.clear();
    }
}
