/*
 * Bends GeckoLib humanoid limbs and torso at the elbows, knees and chest while they render, using
 * joint and held-item rotations stored per entity through set. The render path calls
 * renderCubesOfBone for each bone. When the bone maps to a posed joint, each quad is split at the
 * bone's bend height, the far part is turned about the bend centre, seam vertices get a half turn
 * with a miter stretch, and the result is written straight to the buffer. beforeChildren turns
 * child bones (head and arms under the waist, hand and item bones under the arms) to follow the
 * bend and snapshots them in TOUCHED, so endEntity can restore them after the entity's render. All
 * state is static and shared, and any thrown error switches the whole feature off through fail.
 */
package com.evsatec.client.motion;

import com.evsatec.EvsaTec;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoRenderer;

public final class MotionBend {

    /**
     * Indices into Pose.joints and into the rotation array passed to set; JOINTS is the number of
     * joint slots, so only indices 0 to 4 are read as joints.
     */
    public static final int R_ELBOW = 0, L_ELBOW = 1, R_KNEE = 2, L_KNEE = 3, CHEST = 4, JOINTS = 5;

    /**
     * Item indices continue after the joints so they line up with KEYS; Pose stores items by side
     * (0 right, 1 left), which is these values minus 5.
     */
    public static final int R_ITEM = 5, L_ITEM = 6;

    /**
     * Names in index order: entries 0 to 4 match the joint constants, and entries 5 and 6 match
     * R_ITEM and L_ITEM.
     */
    public static final String[] KEYS = {
        "right_elbow", "left_elbow", "right_knee", "left_knee", "chest", "right_item", "left_item"
    };

    /**
     * A quarter turn of minus pi/2 about X; placeItem blends it in by the grip weight and later
     * divides it back out.
     */
    private static final Quaternionf GRIP = new Quaternionf().rotationX(-(float) Math.PI / 2f);

    /**
     * Tolerance in model units for deciding whether a vertex lies on the bend plane, used both
     * when splitting quads and when zoning vertices.
     */
    private static final float EPS = 1e-5f;

    /**
     * Per-entity bend state; a null joint or an empty item slot means that part is left unbent.
     */
    public static final class Pose {
        /**
         * Indexed by the joint constants R_ELBOW to CHEST.
         */
        final Joint[] joints = new Joint[5];
        /**
         * Held-item rotations, 0 for the right arm and 1 for the left, with weights in (0.001, 1]
         * as set fills them.
         */
        final Matrix3f[] items = new Matrix3f[2];
        final float[] itemWeight = new float[2];

        @Nullable
        public Joint joint(int j) { return joints[j]; }
    }

    /**
     * Rotations for one bent joint, computed once per set call so that rendering only has to
     * transform vertices.
     */
    public static final class Joint {
        final Matrix3f full, half, miter;
        /**
         * moving is +1 when the part with greater Y turns (chest) and -1 when the part with
         * smaller Y turns (limbs); zone multiplies Y offsets by it.
         */
        final int moving;
        Joint(Matrix3f full, int moving) {
            this.full = full;
            this.moving = moving;
            // half is the halfway slerp from identity, used for vertices on the bend plane so the
            // seam sits between the fixed and turned parts.
            Quaternionf q = new Quaternionf().setFromNormalized(full);
            this.half = new Matrix3f().set(new Quaternionf().slerp(q, 0.5f));
            // Miter: theta is the angle between the moving axis and where the full rotation sends
            // it; the seam is stretched by 1/cos(theta/2) along s, the horizontal direction
            // perpendicular to the bend axis, so its cross-section fills the wedge.
            Vector3f d = new Vector3f(0, moving, 0);
            Vector3f d2 = full.transform(new Vector3f(d));
            float cos = Math.max(-1f, Math.min(1f, d.dot(d2)));
            float theta = (float) Math.acos(cos);
            Matrix3f m = new Matrix3f();
            if (theta > 0.001f) {
                Vector3f axis = new Vector3f(d).cross(d2);
                if (axis.lengthSquared() > 1e-10f) {
                    axis.normalize();
                    Vector3f s = new Vector3f(axis).cross(0, 1, 0);
                    if (s.lengthSquared() > 1e-10f) {
                        s.normalize();
                        // k + 1 is the stretch factor; a 90 degree bend gives cos 45 ≈ 0.707 and a
                        // stretch of about 1.41, while the 0.26 floor caps the stretch near 3.85
                        // for bends close to 180 degrees.
                        float k = 1f / Math.max((float) Math.cos(theta / 2f), 0.26f) - 1f;
                        // I + k·s·sᵀ scales by 1 + k along s and leaves directions perpendicular
                        // to s unchanged.
                        m = new Matrix3f(
                            1 + k * s.x * s.x, k * s.x * s.y,     k * s.x * s.z,
                            k * s.y * s.x,     1 + k * s.y * s.y, k * s.y * s.z,
                            k * s.z * s.x,     k * s.z * s.y,     1 + k * s.z * s.z);
                    }
                }
            }
            // Stays the identity for bends under 0.001 radians, or when the bend axis or s is
            // degenerate.
            this.miter = m;
        }
    }

    /**
     * Keyed by the entityId given to set; poseOf and endEntity look entries up with m_19879_ of
     * the entity, so both must yield the same number.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();
    /**
     * Weak keys let cached bend centres go once GeckoLib drops a bone object.
     */
    private static final Map<GeoBone, float[]> GEOMETRY = new WeakHashMap<>();
    /**
     * Each entry is {bone, float[6] of rotX, rotY, rotZ, posX, posY, posZ}, taken before the bone
     * is changed; endEntity rewinds them.
     */
    private static final List<Object[]> TOUCHED = new ArrayList<>();
    /**
     * failed latches true on the first error and nothing here resets it; enabled is the on/off
     * switch; hooked turns true the first time renderCubesOfBone runs.
     */
    private static boolean failed;
    private static boolean enabled = true;
    private static boolean hooked;
    /**
     * Counts set calls made while hooked is still false, only to warn once at the 600th call.
     */
    private static int unhookedSets;
    /**
     * Floats per quad record: four vertices of x, y, z, u, v in slots 0 to 19, the normal in 20 to
     * 22, and one extra value in 23 that is carried through unchanged.
     */
    public static final int STRIDE = 24;

    private MotionBend() {}

    /**
     * Turning the feature off drops every stored pose, so after it is turned back on nothing bends
     * until set is called again.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) POSES.clear();
    }

    /**
     * Until a render reaches renderCubesOfBone, hooked stays false and every set call is ignored.
     */
    public static boolean available() { return enabled && !failed && hooked; }

    public static boolean hooked() { return hooked; }

    public static void set(int entityId, float[] @Nullable [] rot) {
        set(entityId, rot, null, null);
    }

    /**
     * rot must hold at least JOINTS entries, each {x, y, z} Euler angles for euler, and a null
     * entry leaves that joint straight; item and itemW are only read when both are given.
     */
    public static void set(int entityId, float[] @Nullable [] rot,
                           float[] @Nullable [] item, float @Nullable [] itemW) {
        if (!available()) {
            // Warns only once, because the counter keeps rising past 600 and the equality holds a
            // single time.
            if (enabled && !failed && !hooked && ++unhookedSets == 600)
                EvsaTec.LOGGER.warn("[DB Galaxy] Cuerpo flexible: el gancho de GeckoLib (coremod evsatec_bend) no se puso; "
                    + "brazos, piernas y armaduras se dibujan rectos. Busca 'cuerpo flexible' o 'evsatec_bend' más arriba en el registro.");
            return;
        }
        Pose pose = null;
        for (int j = 0; j < JOINTS; j++) {
            float[] r = rot[j];
            // A joint whose three absolute angles sum to under 1e-4 counts as straight and gets no
            // Joint; the Pose is created only on the first active slot.
            if (r != null && !(Math.abs(r[0]) + Math.abs(r[1]) + Math.abs(r[2]) < 1e-4f)) {
                if (pose == null) pose = new Pose();
                pose.joints[j] = new Joint(euler(r[0], r[1], r[2]), j == CHEST ? 1 : -1);
            }
        }
        if (item != null && itemW != null) {
            for (int side = 0; side < 2; side++) {
                float[] r = item[side];
                // Item weights above 1 are clamped to 1, and weights of 0.001 or less leave the
                // slot empty.
                if (r != null && itemW[side] > 0.001f) {
                    if (pose == null) pose = new Pose();
                    pose.items[side] = euler(r[0], r[1], r[2]);
                    pose.itemWeight[side] = Math.min(1f, itemW[side]);
                }
            }
        }
        // When nothing is active the entity's entry is removed rather than stored empty, so
        // POSES.isEmpty stays a quick early exit in the render paths.
        if (pose == null) POSES.remove(entityId); else POSES.put(entityId, pose);
    }

    public static void clear(int entityId) { POSES.remove(entityId); }

    /**
     * Puts back a Pose taken earlier from poseOf; a null pose, or the feature being unavailable,
     * clears the entry instead.
     */
    public static void restore(int entityId, @Nullable Pose pose) {
        if (pose == null || !available()) POSES.remove(entityId);
        else POSES.put(entityId, pose);
    }

    @Nullable
    public static Pose poseOf(@Nullable Object animatable) {
        // Only Entity animatables can have a pose.
        return (POSES.isEmpty() || !(animatable instanceof Entity e)) ? null : POSES.get(e.m_19879_());
    }

    /**
     * Builds Rz·Ry·Rx, so X is applied to a vector first; toEuler splits a matrix in the same
     * order.
     */
    public static Matrix3f euler(float x, float y, float z) {
        return new Matrix3f().rotateZ(z).rotateY(y).rotateX(x);
    }

    /**
     * Maps base, armour and layer bone names to the joint that bends them; -1 means the bone is
     * drawn normally.
     */
    public static int jointOf(String bone) {
        switch (bone) {
            case "right_arm": case "armorRightArm": case "right_arm_layer": return R_ELBOW;
            case "left_arm":  case "armorLeftArm":  case "left_arm_layer":  return L_ELBOW;
            case "right_leg": case "armorRightLeg": case "armorRightBoot": case "right_leg_layer": return R_KNEE;
            case "left_leg":  case "armorLeftLeg":  case "armorLeftBoot":  case "left_leg_layer":  return L_KNEE;
            case "body": case "armorBody": case "armorLeggingsBody": case "body_layer": return CHEST;
            default: return -1;
        }
    }

    /**
     * Returns true when the bone's cubes were drawn here or the bone is hidden, and false to let
     * the renderer draw them unbent.
     */
    public static boolean renderCubesOfBone(GeoRenderer<?> renderer, PoseStack ps, GeoBone bone,
                                            VertexConsumer buffer, int light, int overlay,
                                            float r, float g, float b, float a) {
        // Reaching this method is what sets hooked, which set needs before it stores any pose.
        hooked = true;
        if (POSES.isEmpty() || !available()) return false;
        try {
            Pose pose = poseOf(renderer.getAnimatable());
            if (pose == null) return false;
            int j = jointOf(bone.getName());
            if (j < 0) return false;
            Joint joint = pose.joints[j];
            if (joint == null) return false;
            // A hidden bone counts as handled, so nothing is drawn for it.
            if (bone.isHidden()) return true;
            float[] geo = geometry(bone);
            if (geo == null) return false;
            Vector3f center = new Vector3f(geo[0], geo[1], geo[2]);

            var out = new java.util.ArrayList<float[]>();
            for (GeoCube cube : bone.getCubes()) {
                if (cube == null) continue;
                // Rotated or flat cubes are drawn unbent by the renderer; the m_85836_/m_85849_
                // pair around that call leaves the stack as it was for the bent cubes that follow.
                if (!plain(cube)) { ps.m_85836_(); renderer.renderCube(ps, cube, buffer, light, overlay, r, g, b, a); ps.m_85849_(); continue; }
                out.clear();
                for (var quad : cube.quads()) {
                    if (quad == null) continue;
                    GeoVertex[] v = quad.vertices();
                    if (v == null || v.length != 4) continue;
                    // Packs the quad into a STRIDE record; slot 23 stays 0.
                    float[] in = new float[STRIDE];
                    for (int c = 0; c < 4; c++) {
                        var p = v[c].position();
                        in[c * 5] = p.x(); in[c * 5 + 1] = p.y(); in[c * 5 + 2] = p.z();
                        in[c * 5 + 3] = v[c].texU(); in[c * 5 + 4] = v[c].texV();
                    }
                    var n = quad.normal();
                    in[20] = n.x(); in[21] = n.y(); in[22] = n.z();
                    // bend adds one record for an unsplit quad, or two when the quad crosses the
                    // bend plane.
                    bend(in, 0, center, joint, out);
                }
                // The matrices are read after any renderCube call for this cube, so they reflect
                // the current top of the stack.
                Matrix4f pm = ps.m_85850_().m_252922_();
                Matrix3f nm = ps.m_85850_().m_252943_();
                for (float[] q : out) emitGeo(q, pm, nm, buffer, light, overlay, r, g, b, a);
            }
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * A cube is bent only when it has no rotation (the absolute angles sum to at most 1e-6) and,
     * if a size is given, all three sizes exceed 1e-6.
     */
    private static boolean plain(GeoCube cube) {
        var rot = cube.rotation();
        if (rot != null && Math.abs(rot.f_82479_) + Math.abs(rot.f_82480_) + Math.abs(rot.f_82481_) > 1e-6) return false;
        var size = cube.size();
        return size == null || (size.f_82479_ > 1e-6 && size.f_82480_ > 1e-6 && size.f_82481_ > 1e-6);
    }

    private static void emitGeo(float[] q, Matrix4f pm, Matrix3f nm, VertexConsumer buffer,
                                int light, int overlay, float r, float g, float b, float a) {
        // One normal per quad, transformed by the normal matrix and reused for all four vertices.
        Vector3f n = nm.transform(new Vector3f(q[20], q[21], q[22]));
        Vector4f p = new Vector4f();
        for (int c = 0; c < 4; c++) {
            // Positions are transformed as points (w = 1) by the pose matrix before being written
            // with colour, UV, overlay, light and normal.
            p.set(q[c * 5], q[c * 5 + 1], q[c * 5 + 2], 1f);
            pm.transform(p);
            buffer.m_5954_(p.x(), p.y(), p.z(), r, g, b, a,
                q[c * 5 + 3], q[c * 5 + 4], overlay, light, n.x(), n.y(), n.z());
        }
    }

    // Bend centre of a bone, cached; an empty array marks a bone without usable cubes.
    @Nullable
    private static float[] geometry(GeoBone bone) {
        // Cached arrays are either length 3 (a centre) or length 0 (no usable cubes), so each bone
        // is scanned only once.
        float[] g = GEOMETRY.get(bone);
        if (g != null) return g.length == 3 ? g : null;
        List<float[]> boxes = new ArrayList<>();
        float best = -1f;
        float[] big = null;
        for (GeoCube cube : bone.getCubes()) {
            if (cube == null) continue;
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex v : quad.vertices()) {
                    Vector3f p = v.position();
                    minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y()); minZ = Math.min(minZ, p.z());
                    maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y()); maxZ = Math.max(maxZ, p.z());
                }
            }
            // A cube with no vertices leaves min above max and is skipped.
            if (minX > maxX) continue;
            float[] box = {minX, minY, minZ, maxX, maxY, maxZ};
            boxes.add(box);
            // The largest-volume cube sets the X and Z of the centre; ties keep the earlier cube,
            // and a zero-volume cube still beats the starting value of -1.
            float vol = (maxX - minX) * (maxY - minY) * (maxZ - minZ);
            if (vol > best) { best = vol; big = box; }
        }
        float[] out = null;
        if (big != null) {
            // Vertical span covers every cube whose centre lies over the largest one.
            float lo = big[1], hi = big[4];
            for (float[] b : boxes) {
                float cx = (b[0] + b[3]) / 2f, cz = (b[2] + b[5]) / 2f;
                if (!(cx < big[0]) && !(cx > big[3]) && !(cz < big[2]) && !(cz > big[5])) {
                    lo = Math.min(lo, b[1]);
                    hi = Math.max(hi, b[4]);
                }
            }
            // Example: a largest cube spanning Y 0 to 12, plus a cube centred over it spanning 10
            // to 14, gives lo 0, hi 14 and a centre Y of 7.
            out = new float[]{(big[0] + big[3]) / 2f, (lo + hi) / 2f, (big[2] + big[5]) / 2f};
        }
        GEOMETRY.put(bone, out == null ? new float[0] : out);
        return out;
    }

    /**
     * Reads one STRIDE record at off, splits it at the horizontal plane through center.y, and
     * appends the deformed result to out; q itself is not written.
     */
    public static void bend(float[] q, int off, Vector3f center, Joint j, List<float[]> out) {
        float yB = center.y();
        float[][] p = new float[4][], t = new float[4][];
        float ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
        for (int c = 0; c < 4; c++) {
            int o = off + c * 5;
            p[c] = new float[]{q[o], q[o + 1], q[o + 2]};
            t[c] = new float[]{q[o + 3], q[o + 4]};
            ymin = Math.min(ymin, q[o + 1] - yB);
            ymax = Math.max(ymax, q[o + 1] - yB);
        }
        float[] n0 = {q[off + 20], q[off + 21], q[off + 22]};
        // The extra value is optional: it is copied into every output record when present, and 0
        // is used otherwise.
        float extra = q.length > off + 23 ? q[off + 23] : 0f;

        // A quad lying wholly on one side of the plane, or touching it only within EPS, is
        // deformed whole.
        if (ymin >= -EPS || ymax <= EPS) { deform(p, t, n0, center, j, extra, out); return; }

        // Clips the quad against the plane: ap collects the part at or below it, bp the part at or
        // above it, and each crossing edge adds its interpolated position and UV to both. Example:
        // relative heights -4, -4, 4, 4 give k = 0.5 on edges 1-2 and 3-0, so ap = v0, v1, m12,
        // m30 and bp = m12, v2, v3, m30.
        float[][] ap = new float[6][], at = new float[6][], bp = new float[6][], bt = new float[6][];
        int na = 0, nb = 0;
        for (int i = 0; i < 4; i++) {
            float[] a = p[i], b = p[(i + 1) % 4];
            float[] s = t[i], sb = t[(i + 1) % 4];
            float sa = a[1] - yB, sbv = b[1] - yB;
            if (sa <= EPS) { ap[na] = a; at[na++] = s; }
            if (sa >= -EPS) { bp[nb] = a; bt[nb++] = s; }
            if ((sa < -EPS && sbv > EPS) || (sa > EPS && sbv < -EPS)) {
                float k = sa / (sa - sbv);
                float[] m = {a[0] + k * (b[0] - a[0]), a[1] + k * (b[1] - a[1]), a[2] + k * (b[2] - a[2])};
                float[] mt = {s[0] + k * (sb[0] - s[0]), s[1] + k * (sb[1] - s[1])};
                if (na < 6) { ap[na] = m; at[na++] = mt; }
                // The point is cloned so the two halves do not share arrays.
                if (nb < 6) { bp[nb] = m.clone(); bt[nb++] = mt.clone(); }
            }
        }
        // Only a cut through two opposite edges gives two quads; a cut across a corner gives a
        // triangle and a pentagon, so the quad is then deformed whole.
        if (na != 4 || nb != 4) { deform(p, t, n0, center, j, extra, out); return; }
        deform(new float[][]{ap[0], ap[1], ap[2], ap[3]}, new float[][]{at[0], at[1], at[2], at[3]}, n0, center, j, extra, out);
        deform(new float[][]{bp[0], bp[1], bp[2], bp[3]}, new float[][]{bt[0], bt[1], bt[2], bt[3]}, n0, center, j, extra, out);
    }

    /**
     * Zone 2 is the moving side, 0 the fixed side and 1 the plane itself within EPS; for a limb
     * (moving = -1), a vertex 3 units below the centre gives s = 3 and zone 2.
     */
    private static int zone(float[] p, Vector3f center, Joint j) {
        float s = (p[1] - center.y()) * j.moving;
        return s > EPS ? 2 : s < -EPS ? 0 : 1;
    }

    /**
     * Moves each vertex by its zone about the centre c and writes a new STRIDE record with the UVs
     * unchanged.
     */
    private static void deform(float[][] p, float[][] t, float[] n0, Vector3f c, Joint j,
                               float extra, List<float[]> out) {
        float[][] q = new float[4][];
        int zmin = 2, zmax = 0;
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            int z = zone(p[i], c, j);
            zmin = Math.min(zmin, z);
            zmax = Math.max(zmax, z);
            if (z == 0) { q[i] = p[i]; continue; }
            v.set(p[i][0] - c.x(), p[i][1] - c.y(), p[i][2] - c.z());
            // Plane vertices are stretched by the miter first and then given the half turn, which
            // puts the seam between the fixed and turned parts.
            if (z == 2) j.full.transform(v); else j.half.transform(j.miter.transform(v));
            q[i] = new float[]{v.x + c.x(), v.y + c.y(), v.z + c.z()};
        }
        Vector3f ref = new Vector3f(n0[0], n0[1], n0[2]);
        // Reference normal: the full turn when every vertex is on the plane or moving side and at
        // least one is moving, the half turn when the quad reaches the plane or moving side
        // otherwise, and no turn for a fixed quad.
        if (zmax == 2 && zmin >= 1) j.full.transform(ref); else if (zmax >= 1) j.half.transform(ref);

        // The normal is rebuilt from the cross product of the diagonals 0-2 and 1-3, since
        // deforming changes the quad's shape; a degenerate quad falls back to the reference, and
        // the result is flipped to face the same way as the reference.
        float ax = q[2][0] - q[0][0], ay = q[2][1] - q[0][1], az = q[2][2] - q[0][2];
        float bx = q[3][0] - q[1][0], by = q[3][1] - q[1][1], bz = q[3][2] - q[1][2];
        Vector3f n = new Vector3f(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
        if (n.lengthSquared() < 1e-12f) n.set(ref); else n.normalize();
        if (n.dot(ref) < 0) n.negate();

        float[] o = new float[STRIDE];
        for (int i = 0; i < 4; i++) {
            o[i * 5] = q[i][0]; o[i * 5 + 1] = q[i][1]; o[i * 5 + 2] = q[i][2];
            o[i * 5 + 3] = t[i][0]; o[i * 5 + 4] = t[i][1];
        }
        o[20] = n.x; o[21] = n.y; o[22] = n.z;
        o[23] = extra;
        out.add(o);
    }

    @Nullable
    public static List<float[]> bendQuads(float[] quads, Vector3f center, Joint j) {
        List<float[]> out = new ArrayList<>(quads.length / STRIDE + 8);
        for (int i = 0; i + STRIDE <= quads.length; i += STRIDE) bend(quads, i, center, j, out);
        return out;
    }

    /**
     * Changes child bones before they are drawn: under "waist" it turns the head and arms with the
     * chest bend, and under an arm it places hand and item bones. Each changed bone is snapshot in
     * TOUCHED, so endEntity must follow each render.
     */
    public static void beforeChildren(@Nullable Object animatable, GeoBone parent) {
        if (POSES.isEmpty() || !available()) return;
        try {
            Pose pose = poseOf(animatable);
            if (pose == null) return;
            String name = parent.getName();
            if ("waist".equals(name) && pose.joints[CHEST] != null) {
                // The chest bends about the centre of the "body" bone, so the head and arms swing
                // with the bent torso; without a usable body centre nothing is turned.
                GeoBone body = child(parent, "body");
                float[] geo = body == null ? null : geometry(body);
                if (geo == null) return;
                Vector3f c = new Vector3f(geo[0], geo[1], geo[2]);
                for (GeoBone child : parent.getChildBones()) {
                    String n = child.getName();
                    if (!"head".equals(n) && !"right_arm".equals(n) && !"left_arm".equals(n)) continue;
                    turnAbout(child, pose.joints[CHEST].full, c);
                }
                return;
            }
            if (!"right_arm".equals(name) && !"left_arm".equals(name)) return;
            int side = "right_arm".equals(name) ? 0 : 1;
            Joint j = pose.joints[side == 0 ? R_ELBOW : L_ELBOW];
            // An arm is the main arm when the entity's m_5737_ matches its side; animatables that
            // are not living count both arms as main. Only the main arm takes the held-item
            // rotation.
            boolean main = !(animatable instanceof LivingEntity le)
                || (le.m_5737_() == HumanoidArm.RIGHT) == (side == 0);
            Matrix3f tool = main ? pose.items[side] : null;
            float tw = tool == null ? 0f : pose.itemWeight[side];
            // Nothing is done when the elbow is straight and there is no item pose.
            if (j == null && tool == null) return;
            float[] geo = geometry(parent);
            if (geo == null) return;
            Vector3f c = new Vector3f(geo[0], geo[1], geo[2]);
            float s = gripWeight(animatable, side == 0);
            for (GeoBone child : parent.getChildBones()) {
                String n = child.getName();
                // Hand and held-item bones are picked by their name suffix.
                if (!n.endsWith("_hand_item") && !n.endsWith("HandItem") && !n.endsWith("_hand")) continue;
                // A null elbow changes only the bone's rotation, not its position.
                placeItem(child, j == null ? null : j.full, c, tool, tw, s);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Nullable
    private static GeoBone child(GeoBone parent, String name) {
        for (GeoBone c : parent.getChildBones()) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    /**
     * Sets a hand or item bone's rotation from its own rotation, the grip weight s, the optional
     * item pose blended in by w, and the elbow bend, then swings its position about the elbow
     * centre c.
     */
    private static void placeItem(GeoBone bone, @Nullable Matrix3f elbow, Vector3f c,
                                  @Nullable Matrix3f tool, float w, float s) {
        TOUCHED.add(new Object[]{bone, new float[]{bone.getRotX(), bone.getRotY(), bone.getRotZ(),
            bone.getPosX(), bone.getPosY(), bone.getPosZ()}});
        Quaternionf own = new Quaternionf().setFromNormalized(euler(bone.getRotX(), bone.getRotY(), bone.getRotZ()));
        Quaternionf grip = pow(GRIP, s);
        // phi = own·own^s·grip, and h below removes grip again, so h = elbow·own^(1+s) and the
        // root 1/(1+s) brings it back to a single step. Example: with s = 1, no tool and no elbow,
        // phi = own·own·GRIP, h = own², and r = own, so the bone keeps its rotation.
        Quaternionf phi = new Quaternionf(own).mul(pow(own, s)).mul(grip);
        if (tool != null && w > 0f) {
            // The item target is the item rotation followed by the quarter-turn GRIP, blended in
            // by weight w.
            Quaternionf clip = new Quaternionf().setFromNormalized(tool).mul(GRIP);
            phi = new Quaternionf(phi).slerp(clip, Math.min(1f, w));
        }
        if (elbow != null) phi = new Quaternionf().setFromNormalized(elbow).mul(phi);
        Quaternionf h = new Quaternionf(phi).mul(new Quaternionf(grip).conjugate());
        Quaternionf r = pow(h, 1f / (1f + Math.max(0f, Math.min(1f, s))));
        float[] e = toEuler(new Matrix3f().set(r));
        if (elbow != null) {
            // Swing the bone's position about the elbow centre; GeckoLib stores X mirrored, in pixels.
            Vector3f pos = new Vector3f(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
            Vector3f piv = new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
            Vector3f v = new Vector3f(pos).add(piv).sub(c);
            elbow.transform(v);
            v.add(c).sub(piv);
            bone.setPosX(-v.x * 16f);
            bone.setPosY(v.y * 16f);
            bone.setPosZ(v.z * 16f);
        }
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    // Fraction k (clamped to [0, 1]) of the rotation q, taken along the shorter arc.
    private static Quaternionf pow(Quaternionf q, float k) {
        Quaternionf a = new Quaternionf(q);
        if (a.w < 0f) a.set(-a.x, -a.y, -a.z, -a.w);
        return new Quaternionf().slerp(a, Math.max(0f, Math.min(1f, k)));
    }

    /**
     * Returns 1 unless the animatable reports a positive combat placement weight and this bone's
     * off-hand status matches whether it attacks with the off hand; then it returns 1 minus the
     * weight clamped to [0, 1], so 0.25 gives 0.75. A NaN weight and runtime or linkage errors
     * also give 1.
     */
    private static float gripWeight(@Nullable Object animatable, boolean rightBone) {
        try {
            if (!(animatable instanceof IPlayerAnimatable a)) return 1f;
            float weight = a.dragonminez$getCombatPlacementWeight();
            if (!(weight > 0f)) return 1f;
            boolean offhandBone = animatable instanceof LivingEntity le
                && (rightBone ? le.m_5737_() == HumanoidArm.LEFT : le.m_5737_() == HumanoidArm.RIGHT);
            if (offhandBone != a.dragonminez$isAttackingWithOffhand()) return 1f;
            return 1f - Math.min(1f, weight);
        } catch (RuntimeException | LinkageError e) {
            return 1f;
        }
    }

    /**
     * Rotates a bone by q about centre c: its rotation becomes q·own, and its position-plus-pivot
     * point is swung about c using the same unit conversion as placeItem.
     */
    private static void turnAbout(GeoBone bone, Matrix3f q, Vector3f c) {
        TOUCHED.add(new Object[]{bone, new float[]{bone.getRotX(), bone.getRotY(), bone.getRotZ(),
            bone.getPosX(), bone.getPosY(), bone.getPosZ()}});
        Matrix3f r = euler(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        Matrix3f nr = new Matrix3f(q).mul(r);
        float[] e = toEuler(nr);
        Vector3f pos = new Vector3f(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        Vector3f piv = new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        Vector3f v = new Vector3f(pos).add(piv).sub(c);
        q.transform(v);
        v.add(c).sub(piv);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
        bone.setPosX(-v.x * 16f);
        bone.setPosY(v.y * 16f);
        bone.setPosZ(v.z * 16f);
    }

    // Inverse of euler(): splits a rotation matrix into X, Y, Z angles.
    public static float[] toEuler(Matrix3f m) {
        // The names give row then column of Rz·Ry·Rx; JOML's get takes the column first, so get(0,
        // 2) is row 2, column 0, which equals minus sin y.
        float r20 = m.get(0, 2), r21 = m.get(1, 2), r22 = m.get(2, 2);
        float r10 = m.get(0, 1), r00 = m.get(0, 0);
        float y = (float) Math.asin(Math.max(-1f, Math.min(1f, -r20)));
        float x, z;
        // Near gimbal lock (|sin y| close to 1), X and Z cannot be separated, so Z is set to 0 and
        // X takes the whole remaining turn.
        if (Math.abs(r20) < 0.999999f) {
            x = (float) Math.atan2(r21, r22);
            z = (float) Math.atan2(r10, r00);
        } else {
            z = 0f;
            x = (float) Math.atan2(-m.get(2, 1), m.get(1, 1));
        }
        return new float[]{x, y, z};
    }

    // Puts every bone changed during this entity's render back and drops its pose.
    public static void endEntity(@Nullable Object animatable) {
        // Rewinds newest first, so a bone saved twice ends at its oldest, pre-render values.
        for (int i = TOUCHED.size() - 1; i >= 0; i--) {
            Object[] o = TOUCHED.get(i);
            GeoBone bone = (GeoBone) o[0];
            float[] s = (float[]) o[1];
            bone.setRotX(s[0]);
            bone.setRotY(s[1]);
            bone.setRotZ(s[2]);
            bone.setPosX(s[3]);
            bone.setPosY(s[4]);
            bone.setPosZ(s[5]);
        }
        TOUCHED.clear();
        // TOUCHED is shared across entities and is fully cleared here, while only this entity's
        // pose is dropped.
        if (animatable instanceof Entity e) POSES.remove(e.m_19879_());
    }

    private static void fail(Throwable t) {
        // Runs once, so later errors are not logged again.
        if (failed) return;
        failed = true;
        // Clearing the poses and setting failed makes available false, so every entry point
        // returns early and bones draw straight.
        POSES.clear();
        EvsaTec.LOGGER.error("[DB Galaxy] Cuerpo flexible: error, se apaga y el modelo se dibuja recto como siempre", t);
    }
}
