package com.evsatec.client.crates;

import com.evsatec.client.hub.RadarArt;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Explosión de golpe: un anillo de partículas brota del punto de golpe.
 * Una de cada tres es una chispa estirada, otra de cada tres es blanca o
 * dorada, y el resto lleva la tinta de la rareza.
 *
 * Los ángulos se pre-generan con un seed: la misma semilla da la misma
 * explosión, y el pintado se calcula por cuadro a partir del tiempo.
 */
final class CrateBurst {

    private final float[] angle, reach, size;
    private final int[] color;
    private final boolean[] spark;
    private final float life;

    /** @param rgb la tinta de la rareza */
    CrateBurst(long seed, int rgb, boolean big) {
        // 44 particles live 1300 ms in the big burst, and 18 live 850 ms in the small one.
        int n = big ? 44 : 18;
        Random rnd = new Random(seed);
        angle = new float[n];
        reach = new float[n];
        size = new float[n];
        color = new int[n];
        spark = new boolean[n];
        life = big ? 1300f : 850f;
        for (int i = 0; i < n; i++) {
            // Distribución pareja con jitter leve: ni un aro ni ruido.
            angle[i] = 6.2831855f * i / n + (rnd.nextFloat() - 0.5f) * 0.3f;
            // Reach is 55–115 px in the big burst and 38–68 px in the small one, before scale.
            reach[i] = (big ? 55f : 38f) + rnd.nextFloat() * (big ? 60f : 30f);
            size[i] = 1.6f + rnd.nextFloat() * 2.2f;
            spark[i] = i % 3 == 0; // 1 de cada 3 parte como chispa estirada
            // Mezcla tinta/blanco/dorado-cálido según el índice.
            int c = (i % 3 == 1) ? (rnd.nextBoolean() ? 0xFFFFFF : 0xFFE27A) : rgb;
            // Particles start fully opaque, and draw fades them.
            color[i] = 0xFF000000 | (c & 0xFFFFFF);
        }
    }

    /** Pinta el cuadro {@code ms} desde el golpe, en {@code (cx, cy)} de GUI. */
    void draw(GuiGraphics g, long ms, float cx, float cy, float scale) {
        if (ms < 0 || ms >= life) return;
        float p = ms / life;
        // Sale rápido y se frena al final; se apaga a partir del 35 % de la vida.
        float speed = 1f - (float) Math.exp(-ms / 240.0);
        // Alpha falls linearly from 1 at 35% of life to 0 at the end.
        float alpha = p < 0.35f ? 1f : 1f - (p - 0.35f) / 0.65f;

        for (int i = 0; i < angle.length; i++) {
            float ca = Mth.m_14089_(angle[i]), sa = Mth.m_14031_(angle[i]);
            float d = reach[i] * speed * scale;
            float x = cx + ca * d;
            // Un hilo de gravedad: las partículas se van cayendo al final.
            float y = cy + sa * d + 22f * p * p * scale;
            if (spark[i]) {
                // The spark tail shrinks from 9 px × scale to zero over the particle's life.
                float tail = 9f * (1f - p) * scale;
                RadarArt.line(g, x, y, x - ca * tail, y - sa * tail, 1.2f,
                        CrateArt.fade(color[i], alpha), color[i] & 0xFFFFFF);
            } else {
                // Squares shrink to half their size by the end.
                float s = size[i] * (1f - 0.5f * p) * scale * 0.5f;
                CrateArt.rect(g, x - s, y - s, x + s, y + s, CrateArt.fade(color[i], alpha));
            }
        }
    }
}
