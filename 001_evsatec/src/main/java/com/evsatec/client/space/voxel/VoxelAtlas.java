package com.evsatec.client.space.voxel;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.jetbrains.annotations.Nullable;

/**
 * UVs de los bloques de Minecraft sacadas del atlas de bloques, para dibujar
 * los planetas cubicos. Si falta una textura se usa la de la piedra.
 */
public final class VoxelAtlas {

    public static final ResourceLocation ATLAS = InventoryMenu.f_39692_;
    /** Sprite de referencia para saber si el atlas esta cargado o ha cambiado. */
    private static final ResourceLocation PROBE = new ResourceLocation("minecraft", "block/stone");

    /**
     * Por material {@code [top u0,v0,u1,v1, side u0,v0,u1,v1]}, encogido 1/64
     * del sprite por cada lado para que no sangren los vecinos.
     */
    @Nullable
    private static float[] table;
    @Nullable
    private static TextureAtlasSprite probe;
    private static int version;
    /** Momento a partir del cual se vuelve a intentar resolver el atlas. */
    private static long retryAt;
    /** Ultima comprobacion de que el atlas sigue siendo el mismo. */
    private static long checkedAt;
    private static boolean warned;

    private VoxelAtlas() {
    }

    /** Enlaza el atlas de bloques sin suavizado y con mipmaps. */
    public static void bind() {
        // Failures here are ignored. Slot 0 is set to the atlas either way.
        try {
            Minecraft.m_91087_().m_91097_().m_118506_(ATLAS).m_117960_(false, true);
        } catch (Throwable ignored) {
        }
        RenderSystem.setShaderTexture(0, ATLAS);
    }

    /** La tabla de UVs, o null si hay que dibujar esferas llanas este frame. */
    @Nullable
    static float[] table() {
        long now = System.currentTimeMillis();
        float[] t = table;
        if (t != null) {
            // The cached table is rechecked against the atlas at most every 250 ms. Between checks
            // it is returned even if a reload has happened.
            if (now - checkedAt < 250L) {
                return t;
            }
            checkedAt = now;
            try {
                TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(ATLAS);
                // This is a reference comparison with the stone sprite kept at build time. A
                // different object, a null atlas or an exception all drop the table.
                if (atlas != null && atlas.m_118316_(PROBE) == probe) {
                    return t;
                }
            } catch (Throwable ignored) {
            }
            // El atlas ha cambiado (recarga de recursos): hay que rehacer la tabla.
            table = null;
            probe = null;
            // version changes every time the table is dropped or reset.
            version++;
        }
        // Rebuild attempts are throttled: 1 s after no atlas or no real stone sprite, 5 s after an
        // exception.
        if (now < retryAt) {
            return null;
        }
        try {
            TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(ATLAS);
            if (atlas == null) {
                retryAt = now + 1000L;
                return null;
            }
            TextureAtlasSprite fallback = atlas.m_118316_(PROBE);
            // If stone resolves to the missing sprite, the atlas is not ready, so no table is
            // built rather than one full of missing textures.
            if (fallback != null && MissingTextureAtlasSprite.m_118071_().equals(fallback.m_245424_().m_246162_())) {
                fallback = null; // la piedra todavia no esta en el atlas
            }
            if (fallback == null) {
                retryAt = now + 1000L;
                return null;
            }
            List<VoxelMaterial> all = VoxelBlocks.all();
            // Each material takes eight floats at (id - 1) * 8, so ids must run from 1 to
            // all.size(). An id outside that range throws here and is handled below as an
            // unavailable atlas.
            float[] out = new float[all.size() * 8];
            int missing = 0;
            for (VoxelMaterial m : all) {
                TextureAtlasSprite top = sprite(atlas, m.top);
                TextureAtlasSprite side = m.side.equals(m.top) ? top : sprite(atlas, m.side);
                if (top == null) missing++;
                // A side that shares the top's name is counted once.
                if (side == null && !m.side.equals(m.top)) missing++;
                put(out, (m.id - 1) * 8, top != null ? top : fallback);
                put(out, (m.id - 1) * 8 + 4, side != null ? side : fallback);
            }
            // warned is shared by both warnings and never cleared, so only the first problem is
            // ever logged.
            if (missing > 0 && !warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Planetas cubicos: faltan {} texturas de bloques en"
                        + " el atlas (paquete de recursos?). Se usa la piedra.", missing);
            }
            table = out;
            probe = fallback;
            checkedAt = now;
            return out;
        } catch (Throwable e) {
            // Atlas no disponible: se vuelve a intentar mas tarde.
            retryAt = now + 5_000L;
            if (!warned) {
                warned = true;
                EvsaTec.LOGGER.warn("[DB Galaxy] Planetas cubicos: el atlas de bloques no esta"
                        + " disponible ({}). Se dibujan esferas.", e.toString());
            }
            return null;
        }
    }

    /** Olvida los sprites; la tabla se rehace en la siguiente llamada. */
    static void reset() {
        table = null;
        probe = null;
        // retryAt is cleared so the next table() call rebuilds at once. warned is kept.
        retryAt = 0L;
        version++;
    }

    static int version() {
        return version;
    }

    @Nullable
    private static TextureAtlasSprite sprite(TextureAtlas atlas, String name) {
        TextureAtlasSprite s = atlas.m_118316_(new ResourceLocation("minecraft", "block/" + name));
        if (s == null) {
            return null;
        }
        // La textura de "missing" cuenta como ausente para que se use la piedra.
        if (MissingTextureAtlasSprite.m_118071_().equals(s.m_245424_().m_246162_())) {
            return null;
        }
        return s;
    }

    private static void put(float[] out, int at, TextureAtlasSprite s) {
        float u0 = s.m_118409_();
        float u1 = s.m_118410_();
        float v0 = s.m_118411_();
        float v1 = s.m_118412_();
        // Each edge moves inward by 1/64 of the sprite's span. With u0 = 0.5 and u1 = 0.5625, du
        // is about 0.00098 and the stored range is 0.50098 to 0.56152.
        float du = (u1 - u0) / 64.0F;
        float dv = (v1 - v0) / 64.0F;
        out[at] = u0 + du;
        out[at + 1] = v0 + dv;
        out[at + 2] = u1 - du;
        out[at + 3] = v1 - dv;
    }
}
