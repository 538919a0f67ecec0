package com.evsatec.client.masters.fx3d;

import org.jetbrains.annotations.Nullable;

/**
 * El contexto de render que recibe cada efecto: destinos de vertices, camara, tiempo, detalle y
 * busqueda de cuerpos.
 *
 * <p>Coordenadas: rx/ry/rz restan la posicion de la camara.
 */
public final class Ctx {
    public interface Lookup {
        @Nullable Body body(int entityId);
    }

    public double time;
    public double cx, cy, cz;
    public Sink solid = Sink.NONE;
    public Sink alpha = Sink.NONE;
    public Sink add = Sink.NONE;
    public Lookup look = id -> null;

    /** 0 completo, 1 medio, 2 minimo — como ParticleStatus. */
    public int detail;

    /** Id del jugador local; -1 por defecto. */
    public int self = -1;

    public boolean firstPerson;

    /** Cuerpo por id SOLO para lectura. null si el id es negativo o ya no esta en el mundo. */
    @Nullable
    public Body body(int id) {
        // Negative ids return null without calling the lookup.
        return id < 0 ? null : look.body(id);
    }

    /**
     * The camera position is subtracted in double before the cast to float, so precision stays
     * high near the camera.
     */
    public float rx(double x) {
        return (float) (x - cx);
    }

    public float ry(double y) {
        return (float) (y - cy);
    }

    public float rz(double z) {
        return (float) (z - cz);
    }

    /** Distancia^2 a la cámara. */
    public double distSq(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Escala de malla/segmentos según detail. */
    public int seg(int full) {
        // For full 24 this gives 16 at detail 1 and 8 at detail 2. The floors mean full 6 gives 8
        // at detail 1.
        return detail >= 2 ? Math.max(6, full / 3) : detail == 1 ? Math.max(8, full * 2 / 3) : full;
    }
}
