package com.evsatec.client.masters.fx3d;

/**
 * Solo lectura. Un cuerpo en las coordenadas de la escena: posicion, medidas, orientacion y color.
 */
public final class Body {
    /**
     * y is the base of the body: cy() adds half the height above it and top() adds all of it.
     */
    public double x, y, z;
    public float height = 1.8f;
    public float width = 0.6f;
    /** Guiñada del cuerpo, grados. */
    public float bodyYaw;
    /** Guiñada a la que mira la cabeza, grados. */
    public float headYaw;
    /** Cabeceo a la que mira la cabeza, grados (negativo = mira hacia arriba). */
    public float pitch;
    public int skin = 0x5DAE3F;
    public boolean alive = true;

    public Body() {}

    /** yaw y headYaw se igualan. */
    public Body(double x, double y, double z, float height, float width, float yaw) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.width = width;
        this.bodyYaw = yaw;
        this.headYaw = yaw;
    }

    public double cy() {
        return y + height * 0.5;
    }

    public double top() {
        return y + height;
    }

    /** dx, 0, dz — adelante del cuerpo. */
    public double[] forward() {
        double r = Math.toRadians(bodyYaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The result is always horizontal and
        // of unit length.
        return new double[] {-Math.sin(r), 0.0, Math.cos(r)};
    }

    /** Derecha del cuerpo (forward rotado -90°). */
    public double[] right() {
        double r = Math.toRadians(bodyYaw);
        // Yaw 0 gives (-1, 0, 0). This is perpendicular to forward() in the horizontal plane.
        return new double[] {-Math.cos(r), 0.0, -Math.sin(r)};
    }

    /** Vector de mirada real: yaw de cabeza + pitch. */
    public double[] look() {
        double yr = Math.toRadians(headYaw);
        double pr = Math.toRadians(pitch);
        double c = Math.cos(pr);
        // Pitch -90 gives (0, 1, 0), straight up. The horizontal part is scaled by cos(pitch), so
        // the vector keeps unit length.
        return new double[] {-Math.sin(yr) * c, -Math.sin(pr), Math.cos(yr) * c};
    }

    public double[] eye() {
        return new double[] {x, y + height * 0.9, z};
    }

    /** Posición de la mano izquierda/derecha (lado 0.36 escalado por h/1.8, altura 0.62×h) + adelanto. */
    public double[] hand(boolean right, double forward) {
        double[] f = forward();
        double[] r = right();
        // The offset scales with height: a body 0.9 tall puts its hands 0.18 to each side.
        double side = (right ? 0.36 : -0.36) * (height / 1.8);
        double up = height * 0.62;
        return new double[] {
            x + r[0] * side + f[0] * forward,
            y + up,
            z + r[2] * side + f[2] * forward
        };
    }

    /** Centro entre las dos palmas. */
    public double[] palms(double forward) {
        double[] f = forward();
        return new double[] {x + f[0] * forward, y + height * 0.58, z + f[2] * forward};
    }

    public Body copy() {
        // The constructor copies bodyYaw into headYaw, so the real headYaw is set again on the
        // next line.
        Body b = new Body(x, y, z, height, width, bodyYaw);
        b.headYaw = headYaw;
        b.pitch = pitch;
        b.skin = skin;
        b.alive = alive;
        return b;
    }
}
