/*
 * Smooths a ship's position and heading between snapshots. Each accept starts a new glide from the
 * pose currently shown toward the new target, and sample interpolates linearly over the glide
 * time. Yaw takes the shorter way around the circle.
 */
package com.evsatec.client.buildings;

/** Interpolates a ship's pose between network updates. */
public final class ShipPoseTrack {
    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    private Pose from;
    private Pose to;
    private long received;
    /**
     * Glide time in nanoseconds, set from the observed update spacing; for example, updates 200 ms
     * apart give 160 ms.
     */
    private long interval = 100_000_000L;

    public void reset() { to = null; from = null; received = 0; interval = 100_000_000L; }

    public void accept(final Pose target, final long now) {
        if (to == null) {
            from = to = target;
            received = now;
            return;
        }
        // Starting from the pose being shown, not the old target, avoids a jump when an update
        // lands mid-glide.
        final Pose current = sample(now);
        final long spacing = Math.max(1L, now - received);
        // Glide over the observed update spacing, clamped to 50-160 ms.
        interval = Math.max(50_000_000L, Math.min(160_000_000L, spacing));
        from = current;
        to = target;
        received = now;
    }

    public Pose sample(final long now) {
        // Before any accept, this returns a zero pose at the origin.
        if (to == null) return new Pose(0, 0, 0, 0, 0);
        // A time before received clamps to the start pose, and one past the glide holds the
        // target.
        final double t = Math.max(0, Math.min(1.0, (double) (now - received)
            / interval));
        return new Pose(mix(from.x, to.x, t), mix(from.y, to.y, t),
            mix(from.z, to.z, t),
            (float) (from.yaw + angle(from.yaw, to.yaw) * t),
            (float) mix(from.pitch, to.pitch, t));
    }

    /**
     * Signed shortest turn within -180 to 180. For example, 350 to 10 gives +20, and 10 to 350
     * gives -20. The yaw in sample is not rewrapped, so 170 to -170 ends at 190.
     */
    public static double angle(final double from, final double to) {
        return ((to - from) % 360 + 540) % 360 - 180;
    }

    private static double mix(final double a, final double b, final double t) {
        return a + (b - a) * t;
    }
}
