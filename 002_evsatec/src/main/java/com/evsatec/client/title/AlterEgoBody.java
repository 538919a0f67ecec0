package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * El cuerpo del clon del alter ego: el mismo cuerpo que se dobla de la pelea del menu
 * ({@link BendyBody}), con la skin del rival si el paquete de recursos la trae, sus tipos de
 * render (solido traslucido o brillo aditivo), un cascaron negro cuando se oscurece y los ojos
 * encendidos.
 */
public final class AlterEgoBody {

    private AlterEgoBody() {
    }

    /** Skin propia del rival; sin ella el clon usa la skin del jugador. */
    static final ResourceLocation RIVAL = EvsaTec.id("textures/alterego/rival.png");

    /** La skin del rival si existe en los recursos cargados; null si no. */
    @Nullable
    public static ResourceLocation rivalSkin() {
        try {
            return Minecraft.m_91087_().m_91098_().m_213713_(RIVAL).isPresent() ? RIVAL : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Tipo de render de las estelas: brillo aditivo a plena luz. */
    public static RenderType glowType(ResourceLocation skin) {
        return RenderType.m_110488_(skin);
    }

    /** Tipo de render del cuerpo: traslucido, para que pueda desvanecerse. */
    public static RenderType solidType(ResourceLocation skin) {
        return RenderType.m_110473_(skin);
    }

    /**
     * Dibuja el cuerpo con la pose en {@code ps} (ya en espacio del modelo).
     *
     * @param layers con la capa exterior de la skin (pelo, chaqueta, mangas)
     * @param black  cuanto se volvio sombra: suma un cascaron negro apenas inflado
     */
    public static void body(PoseStack ps, MultiBufferSource buf, float[] pose, ResourceLocation skin, boolean slim,
                            RenderType type, int light, float r, float g, float b, float a, boolean layers,
                            float black) {
        if (a <= 0.002f) return;
        VertexConsumer vc = buf.m_6299_(type);
        BendyBody.draw(ps, vc, slim, pose, light, OverlayTexture.f_118083_, r, g, b, a, layers, 0f);
        if (black > 0.01f) {
            // The shell is pure black and half as opaque as the blackness, so the silhouette
            // smokes at its edges while the body below darkens.
            VertexConsumer shell = buf.m_6299_(solidType(skin));
            BendyBody.draw(ps, shell, slim, pose, light, OverlayTexture.f_118083_, 0f, 0f, 0f,
                    Math.min(1f, black) * 0.5f * a, false, 0.6f);
        }
    }

    /**
     * Los ojos encendidos: dos manchas de luz aditiva sobre la cara, del color {@code rgb} y con
     * fuerza {@code amount} (0..1, un poco mas ensancha el brillo).
     */
    public static void eyes(PoseStack ps, MultiBufferSource buf, float[] pose, boolean slim, float amount, int rgb) {
        if (amount <= 0.01f) return;
        Matrix4f head = new Matrix4f(ps.m_85850_().m_252922_()).mul(BendyBody.torso(pose))
                .mul(BendyBody.partMatrix(0, pose));
        VertexConsumer vc = buf.m_6299_(RenderType.m_110488_(TitleArt.GLOW));
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float a = Math.min(1f, amount);
        // Half size of each glow in px: the eye slot (1 px) plus a halo that grows with the power.
        float hw = 1.2f + 0.6f * Math.min(1.5f, amount), hh = 0.8f + 0.4f * Math.min(1.5f, amount);
        for (int side = -1; side <= 1; side += 2) {
            float cx = side * 2f, cy = -3.5f, cz = -4.05f;
            spot(vc, head, cx - hw, cy - hh, cx + hw, cy + hh, cz, r, g, b, a);
        }
    }

    /** Un cuadro en el plano de la cara (z fijo, px), mirando hacia -z (antihorario desde el frente). */
    private static void spot(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                             float r, float g, float b, float a) {
        float[][] c = {{x0, y0, 0f, 0f}, {x0, y1, 0f, 1f}, {x1, y1, 1f, 1f}, {x1, y0, 1f, 0f}};
        for (float[] p : c) {
            Vector4f v = m.transform(new Vector4f(p[0] / 16f, p[1] / 16f, z / 16f, 1f));
            vc.m_5954_(v.x, v.y, v.z, r, g, b, a, p[2], p[3], OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, -1f);
        }
    }
}
