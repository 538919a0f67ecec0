/*
 * Geometry checks for moving between ships, plus rotations between ship-local and world axes.
 * Every check gives false for NaN or infinite input.
 */
package com.evsatec.ship;

public final class ShipTransitPolicy {
    public static final double EVA_RANGE = 7D;

    private ShipTransitPolicy() {
    }

    public static boolean pad(double dx, double dy, double dz) {
        // A pad is a vertical cylinder of radius 2.25 that runs from 0.5 below to 2.5 above the
        // pad point.
        return Double.isFinite(dx + dy + dz) && dx * dx + dz * dz <= 2.25D * 2.25D && dy >= -0.5D && dy <= 2.5D;
    }

    public static boolean evaPad(double dx, double dy, double dz) {
        return Double.isFinite(dx + dy + dz) && dx * dx + dy * dy + dz * dz <= EVA_RANGE * EVA_RANGE;
    }

    public static boolean near(double distanceSquared, double radius) {
        // Compares squared values, so radius 8 allows a squared distance up to 64.
        return Double.isFinite(distanceSquared) && distanceSquared >= 0D && distanceSquared <= radius * radius;
    }

    public static boolean boardEnemy(boolean member, boolean inSpace, boolean built, boolean fighting,
            double distanceSquared) {
        return member && inSpace && built && fighting && near(distanceSquared, 8D);
    }

    public static boolean enterOwn(boolean member, boolean inSpace, boolean placed, double distanceSquared) {
        return member && inSpace && placed && near(distanceSquared, 8D);
    }

    public static double[] rotate(double x, double y, double z, double yaw, double pitch) {
        double a = Math.toRadians(pitch);
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Pitch turns about the x axis first, then yaw (negated) about the y axis.
        // rotate(0,0,1,yaw,pitch) gives the same vector as ShipFlightModel.step's forward
        // direction: yaw 90 with pitch 0 gives (-1,0,0).
        double py = y * c - z * s;
        double pz = y * s + z * c;

        a = Math.toRadians(-yaw);
        c = Math.cos(a);
        s = Math.sin(a);
        return new double[] { x * c + pz * s, py, -x * s + pz * c };
    }

    public static double[] inverse(double x, double y, double z, double yaw, double pitch) {
        // Undoes the turns in reverse order, yaw first and then pitch, so inverse(rotate(v))
        // returns v.
        double[] v = rotate(x, y, z, -yaw, 0D);
        return rotate(v[0], v[1], v[2], 0D, -pitch);
    }
}
