/*
 * Keeps client copies of ship snapshots passed to accept, keyed by base and enemy flag, and draws
 * them in the render event at the after-particles stage. Hull snapshots feed a ShipPoseTrack that
 * smooths motion, while per-station gun snapshots set turret aim and fire times; a contact silent
 * for 2 s is dropped. load parses the cube model lazily on first draw, reads engine and gun
 * pivots, and copies station 1's gun parts to stations 3 to 13. Drawing swaps in the event's
 * projection, pulls far ships toward the camera and hands thrusters to ShipFx3D. world and
 * turretPivot reuse the hull transform so other code can place effects at model points.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipVisualS2C;
import com.evsatec.space.SpaceDims;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws Aurora ships in space dimensions from a JSON cube model, with aimed turrets,
 * recoil, muzzle flashes and engine thrusters.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipModelRenderer {
    /**
     * One model cube: its from/to corners and rotation origin in model units, three axis
     * rotations, and six face UV rectangles in north, south, east, west, up, down order. The tag
     * picks draw behaviour (gun…, muzzle, flame, nozzle, glow), and station links gun parts to
     * per-station gun snapshots.
     */
    private record Part(float[] from, float[] to, float[] origin, float[] rotation,
                        float[][] uv, String tag, int station) {}
    private static final ResourceLocation TEXTURE =
        EvsaTec.id("textures/entity/aurora.png");
    private static final RenderType TYPE = RenderType.m_110458_(TEXTURE);
    private static final RenderType ENEMY_TYPE =
        RenderType.m_110458_(EvsaTec.id("textures/entity/aurora_enemy.png"));
    /**
     * Per-axis enemy scale, applied both in the draw transform and in world(), so effects placed
     * through world() line up with the drawn enemy hull.
     */
    static final float ENEMY_SX = 0.38F;
    static final float ENEMY_SY = 0.55F;
    static final float ENEMY_SZ = 0.55F;
    /**
     * Pixel size that face UVs are divided by; load overwrites it with the model's texture_size.
     */
    private static float atlasWidth = 1024.0F;
    private static float atlasHeight = 1024.0F;
    /** Per-ship client state, keyed by base:enemy. */
    private static final class Contact {
        ShipVisualS2C state;
        /**
         * received is the nanoTime of the last snapshot of any kind and drives the 2 s expiry.
         * fired is when the hull's shot counter last changed, shot is that counter, and roll is
         * the eased bank drawn for own ships.
         */
        long received, fired; int shot; float roll;
        /** Latest per-station gun snapshots, keyed by station. */
        final Map<Integer, ShipVisualS2C> guns = new HashMap<>();
        /** Each station's most recent fire time. */
        final Map<Integer, Long> firedByGun = new HashMap<>();
        /**
         * Only hull snapshots feed this track; gun snapshots never move the ship.
         */
        final ShipPoseTrack track = new ShipPoseTrack();
    }
    /** A ship pose as it is drawn. */
    public record View(double x, double y, double z, float yaw, float pitch, float roll,
                       float throttle, boolean boost) {}
    /**
     * Keys end in ":true" or ":false", so one base can hold an own contact and an enemy contact at
     * the same time.
     */
    private static final Map<String, Contact> CONTACTS = new HashMap<>();
    /**
     * Stays null until load succeeds; drawing is skipped while it is null.
     */
    private static List<Part> parts;
    /**
     * Default pivots in model units; a loaded model's engine_pivots replace them.
     */
    private static List<float[]> engines = List.of(
        new float[] { -33F, -2F, -50F }, new float[] { 33F, -2F, -50F });
    private static List<float[]> guns = List.of(
        new float[] { -14F, 14F, 21F }, new float[] { 14F, 14F, 21F });
    /**
     * Set by a failed load so the model is not re-read every frame; only reset() clears it.
     */
    private static boolean failed;

    private ShipModelRenderer() {}

    /** Re-parses the model on its next use; a previously failed load gets another chance. */
    public static void reset() { parts = null; failed = false; }
    /** Whether the model has been parsed. */
    public static boolean ready() { return parts != null; }

    /**
     * Reads the first n numbers of the array at key; a missing key or a short array throws, which
     * load turns into a failed load.
     */
    private static float[] array(final JsonObject o, final String key, final int n) {
        final JsonArray a = o.getAsJsonArray(key);
        final float[] r = new float[n];
        for (int i = 0; i < n; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    /**
     * An absent key or an empty array keeps the fallback, which is the current list, so pivots
     * from an earlier load survive a reload without them.
     */
    private static List<float[]> pivots(final JsonObject root, final String key,
            final List<float[]> fallback) {
        if (!root.has(key)) return fallback;
        final List<float[]> out = new ArrayList<>();
        for (final JsonElement e : root.getAsJsonArray(key)) {
            final JsonArray a = e.getAsJsonArray();
            out.add(new float[] {
                a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()
            });
        }
        return out.isEmpty() ? fallback : List.copyOf(out);
    }

    /**
     * Builds a new array, so station copies never share corner arrays with station 1, though
     * rotation and uv arrays stay shared.
     */
    private static float[] shift(final float[] source, final float x, final float y,
            final float z) {
        return new float[] { source[0] + x, source[1] + y, source[2] + z };
    }

    /**
     * Any exception while reading or parsing marks the load failed and logs it, so the caller
     * draws no hull that frame.
     */
    private static boolean load() {
        if (parts != null) return true;
        if (failed) return false;
        try (InputStream stream = Minecraft.m_91087_().m_91098_()
                .m_215595_(EvsaTec.id("models/entity/aurora.json"));
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            atlasWidth = root.getAsJsonArray("texture_size").get(0).getAsFloat();
            atlasHeight = root.getAsJsonArray("texture_size").get(1).getAsFloat();
            final List<Part> loaded = new ArrayList<>();
            for (final JsonElement e : root.getAsJsonArray("parts")) {
                final JsonObject o = e.getAsJsonObject();
                final float[][] uv = new float[6][];
                final String[] names = { "north", "south", "east", "west", "up", "down" };
                for (int i = 0; i < 6; i++)
                    uv[i] = array(o.getAsJsonObject("faces").getAsJsonObject(names[i]),
                        "uv", 4);
                loaded.add(new Part(array(o, "from", 3), array(o, "to", 3),
                    array(o, "origin", 3), array(o, "rotation", 3), uv,
                    o.get("tag").getAsString(), o.get("station").getAsInt()));
            }
            engines = pivots(root, "engine_pivots", engines);
            guns = pivots(root, "gun_pivots", guns);
            // Station 1's gun parts are copied to stations 3..13.
            final List<Part> primary = loaded.stream()
                .filter(part -> part.station == 1 && (part.tag.startsWith("gun")
                    || part.tag.equals("muzzle"))).toList();
            for (int station = 3; station <= 13; station++) {
                // Odd stations sit left and even ones right, and each pair steps 15 back. For
                // example, station 3 gets dx -5 and dz 22, station 4 gets dx 33 and dz 22, and
                // station 13 gets dx -5 and dz -53.
                final float dx = (station % 2 == 1 ? -19 : 19) + 14;
                final float dy = -6F;
                final float dz = 43 - ((station - 3) / 2) * 15 - 21;
                for (final Part part : primary) {
                    loaded.add(new Part(
                        shift(part.from, dx, dy, dz), shift(part.to, dx, dy, dz),
                        shift(part.origin, dx, dy, dz), part.rotation, part.uv,
                        part.tag, station));
                }
            }
            // The list is immutable, so drawing can iterate it without copying.
            parts = List.copyOf(loaded);
            return true;
        } catch (Exception e) {
            failed = true;
            EvsaTec.LOGGER.error("Aurora model could not load", e);
            return false;
        }
    }

    /** Stores the newest ship snapshot. */
    public static void accept(final ShipVisualS2C m) {
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return; // no model off-dimension
        // One NaN or infinity in any field makes the sum non-finite, so a single check covers all
        // nine values.
        if (!Double.isFinite(m.x() + m.y() + m.z() + m.yaw() + m.pitch() + m.throttle()
                + m.bank() + m.gunYaw() + m.gunPitch())) return; // drop non-finite snapshots
        final long now = System.nanoTime();
        final String key = m.base() + ":" + m.enemy();
        // Weapon 0xFF removes the contact at once instead of waiting for the 2 s expiry.
        if (m.weapon() == 0xFF) { CONTACTS.remove(key); return; }
        final Contact c = CONTACTS.computeIfAbsent(key, k -> new Contact());
        // Own-ship gun snapshots only set turret aim and per-station fire times; they leave state,
        // shot and the pose track untouched. A station's first snapshot has nothing to compare
        // with, so it never counts as a shot.
        if (m.station() > 0 && !m.enemy()) {
            final ShipVisualS2C old = c.guns.put(m.station(), m);
            if (old != null && old.shot() != m.shot()) c.firedByGun.put(m.station(), now);
            c.received = now;
            return;
        }
        final boolean first = c.state == null;
        // The first hull snapshot only records the counter, so joining a contact does not show a
        // spurious shot.
        if (!first && c.shot != m.shot()) c.fired = now;
        c.shot = m.shot();
        c.state = m;
        c.received = now;
        c.track.accept(new ShipPoseTrack.Pose(m.x(), m.y(), m.z(), m.yaw(), m.pitch()), now);
    }

    /**
     * Drops all contacts, effects and flight prediction so nothing carries over into the next
     * connection.
     */
    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        CONTACTS.clear();
        ShipFx3D.clear();
        ShipFlightClient.end();
    }

    /** The own ship's current camera/render pose — local prediction while you fly. */
    static View ownView(final String base, final float partial) {
        if (ShipControls.piloting() && ShipFlightClient.active()) {
            final ShipFlightClient.Pose p = ShipFlightClient.pose(partial);
            return new View(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(),
                p.throttle(), p.boost());
        }
        final Contact c = CONTACTS.get(base + ":false");
        if (c == null || c.state == null) return null;
        final ShipPoseTrack.Pose pose = c.track.sample(System.nanoTime());
        return new View(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(),
            c.roll, c.state.throttle(), c.state.boost());
    }

    /** The nearest live enemy ship's position (world), or null when none. */
    public static Vec3 enemyPosition() {
        final long now = System.nanoTime();
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return null;
        final Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (final Contact c : CONTACTS.values()) {
            // Skips gun-only contacts, non-enemies, weapon values of 253 and above, and contacts
            // older than 2 s, the same age that drawShips expires.
            if (c.state == null || !c.state.enemy() || c.state.weapon() >= 253
                    || now - c.received > 2_000_000_000L) continue;
            final ShipPoseTrack.Pose pose = c.track.sample(now);
            final Vec3 p = new Vec3(pose.x(), pose.y(), pose.z());
            final double d = p.m_82557_(cam);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** The gun pivot nearest to the given world point, in world coordinates; falls back
     *  to that point. */
    static Vec3 turretPivot(final View v, final Vec3 near) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (final float[] g : guns) {
            final Vec3 w = world(v, g[0], g[1], g[2], false);
            final double d = w.m_82557_(near);
            if (d < bestD) { bestD = d; best = w; }
        }
        return best == null ? near : best;
    }

    /** The same part-position transform the model uses: a model-local point in world
     *  coordinates, scaled down for enemies. */
    static Vec3 world(final View v, final float x, final float y, final float z,
            final boolean enemy) {
        // This rotation order matches the hull rotation in drawShips, and scaling before it
        // matches the enemy scale applied inside the rotated frame. The result lacks drawShips'
        // distance compression, so it is the true world position.
        final Quaternionf q = new Quaternionf()
            .rotateY((float) Math.toRadians(-v.yaw))
            .rotateX((float) Math.toRadians(v.pitch))
            .rotateZ((float) Math.toRadians(v.roll));
        final Vector3f p = new Vector3f(enemy ? x * ENEMY_SX : x,
            enemy ? y * ENEMY_SY : y, enemy ? z * ENEMY_SZ : z);
        q.transform(p);
        return new Vec3(v.x + p.x, v.y + p.y, v.z + p.z);
    }

    /** A view-local direction in world coordinates: yaw, then pitch, then roll. */
    private static Vec3 dir(final View v, final float x, final float y, final float z) {
        final Quaternionf q = new Quaternionf()
            .rotateY((float) Math.toRadians(-v.yaw))
            .rotateX((float) Math.toRadians(v.pitch))
            .rotateZ((float) Math.toRadians(v.roll));
        final Vector3f p = new Vector3f(x, y, z);
        q.transform(p);
        return new Vec3(p.x, p.y, p.z);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing is limited to one per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        final var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return; // no model off-dimension
        // The projection, vertex sorting and model-view state are captured first so the finally
        // block can restore them even if drawing throws.
        final PoseStack modelView = RenderSystem.getModelViewStack();
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(event.getProjectionMatrix()),
            VertexSorting.f_276450_);
        try {
            // ShipFx3D still renders when the model has failed to load.
            if (load()) drawShips(event, mc);
            ShipFx3D.render(event);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }

    private static void drawShips(final RenderLevelStageEvent event,
            final net.minecraft.client.Minecraft mc) {
        final long now = System.nanoTime();
        // Expiry runs before drawing, so a contact with no snapshot for more than 2 s vanishes on
        // the next frame.
        CONTACTS.values().removeIf(c -> now - c.received > 2_000_000_000L);

        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        final float partial = event.getPartialTick();
        for (final var contactEntry : CONTACTS.entrySet()) {
            final Contact c = contactEntry.getValue();
            final ShipVisualS2C s = c.state;
            if (s == null) continue; // only gun snapshots so far
            final ShipPoseTrack.Pose pose = c.track.sample(now);
            // Eases 25% toward the bank each drawn frame, for example 0, 5, 8.75 and 11.56 for a
            // bank of 20. Enemies use the raw bank instead.
            c.roll += (s.bank() - c.roll) * 0.25F;
            View v = new View(pose.x(), pose.y(), pose.z(),
                pose.yaw(), pose.pitch(), s.enemy() ? s.bank() : c.roll,
                s.throttle(), s.boost());
            // The own piloted ship is drawn at the locally predicted pose.
            final boolean mine = ShipControls.piloting() && ShipFlightClient.active()
                && !s.enemy() && ShipControls.state() != null
                && s.base().equals(ShipControls.state().base());
            if (mine) {
                final ShipFlightClient.Pose p = ShipFlightClient.pose(partial);
                v = new View(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(),
                    Math.max(0, p.throttle()), p.boost());
            }
            final Vec3 delta = new Vec3(v.x, v.y, v.z).m_82546_(event.getCamera().m_90583_());
            // Ships farther than 1700 blocks are not drawn.
            if (delta.m_82556_() > 1700.0 * 1700.0) continue;
            final RenderType renderType = s.enemy() ? ENEMY_TYPE : TYPE;
            final VertexConsumer vertex = buffers.m_6299_(renderType);
            final PoseStack ps = event.getPoseStack();
            ps.m_85836_();
            // Compress distance and size together so far ships stay inside the far plane.
            final float k = (float) Math.min(1.0, mc.f_91063_.m_172790_()
                * 0.7 / (delta.m_82553_() + 110.0));
            ps.m_85837_(delta.f_82479_ * k, delta.f_82480_ * k, delta.f_82481_ * k);
            ps.m_85841_(k, k, k);
            ps.m_252781_(Axis.f_252436_.m_252977_(-v.yaw));
            ps.m_252781_(Axis.f_252529_.m_252977_(v.pitch));
            ps.m_252781_(Axis.f_252403_.m_252977_(v.roll));
            // The enemy scale comes after the rotations, so it acts along the ship's own axes.
            if (s.enemy()) ps.m_85841_(ENEMY_SX, ENEMY_SY, ENEMY_SZ);
            float age = (now - c.fired) / 1_000_000_000.0F;
            float recoil = age < 0.25F ? (float) Math.sin(age / 0.25F * Math.PI) : 0.0F;
            // Wrapping at 60 s keeps the float small enough to stay precise; the glow shimmer
            // phase restarts at each wrap.
            final float time = (now % 60_000_000_000L) / 1_000_000_000.0F;
            final float thr = Math.max(0, Math.min(1, v.throttle));
            for (final Part p : parts) {
                // Enemy snapshots with weapon 254 are not drawn.
                if (s.enemy() && s.weapon() == 254) continue;
                boolean gun = p.tag.startsWith("gun") || p.tag.equals("muzzle");
                // A station without its own gun snapshot aims with the hull snapshot's gun angles.
                ShipVisualS2C g = c.guns.get(p.station);
                if (g == null) g = s;
                final boolean selected = gun && (s.enemy() || c.guns.containsKey(p.station));
                // Enemies time recoil and muzzles from the hull shot. Own stations use their own
                // fire time, with 0 for a station that has never fired.
                age = (now - (s.enemy() ? c.fired
                    : c.firedByGun.getOrDefault(p.station, 0L))) / 1_000_000_000.0F;
                recoil = age < 0.25F ? (float) Math.sin(age / 0.25F * Math.PI) : 0.0F;
                // A muzzle shows for 0.10 s after its station (or, for an enemy, the ship) fires.
                // Flame parts are never drawn.
                if ((p.tag.equals("muzzle") && (!selected || age > 0.10F))
                        || p.tag.equals("flame")) continue;
                ps.m_85836_();
                final float[] o = p.origin;
                // The first three turns undo the ship's roll, pitch and yaw about the part origin,
                // exactly so when no enemy scale sits between. The gun yaw and pitch then act in
                // the world-aligned frame before the recoil pushback, which peaks at 1.2 units
                // 0.125 s after a shot.
                if (gun && selected) {
                    ps.m_252880_(o[0], o[1], o[2]);
                    ps.m_252781_(Axis.f_252403_.m_252977_(-v.roll));
                    ps.m_252781_(Axis.f_252529_.m_252977_(-v.pitch));
                    ps.m_252781_(Axis.f_252436_.m_252977_(v.yaw));
                    ps.m_252781_(Axis.f_252436_.m_252977_(-g.gunYaw()));
                    ps.m_252781_(Axis.f_252529_.m_252977_(g.gunPitch()));
                    ps.m_252880_(0, 0, -recoil * 1.2F);
                    ps.m_252880_(-o[0], -o[1], -o[2]);
                }
                // The part's own rotation is applied about its origin in Z, Y, X order, after any
                // turret aim.
                ps.m_252880_(o[0], o[1], o[2]);
                ps.m_252781_(Axis.f_252403_.m_252977_(p.rotation[2]));
                ps.m_252781_(Axis.f_252436_.m_252977_(p.rotation[1]));
                ps.m_252781_(Axis.f_252529_.m_252977_(p.rotation[0]));
                if (p.tag.equals("nozzle")) // tilt nozzles with the roll
                    ps.m_252781_(Axis.f_252529_.m_252977_(v.roll * 0.25F));
                ps.m_252880_(-o[0], -o[1], -o[2]);
                final boolean glow = p.tag.contains("glow") || p.tag.equals("muzzle");
                // Only glowing parts behind z -44 follow throttle. For example, throttle 0.5 with
                // boost gives (0.55 + 0.225) × 1.15 ≈ 0.89.
                final float heat = glow && p.origin[2] < -44
                    ? (0.55F + 0.45F * thr) * (v.boost ? 1.15F : 1.0F) : 1.0F;
                // Enemies with weapon 253 or above are drawn at 45% brightness.
                draw(p, ps, vertex, glow, heat, time,
                    s.enemy() && s.weapon() >= 253 ? 0.45F : 1.0F);
                ps.m_85849_();
            }
            ps.m_85849_();
            // The batch is flushed per ship because the next ship may use the other texture.
            buffers.m_109912_(renderType);
            // Thruster effects at the engine pivots, pointing backward.
            for (int i = 0; i < engines.size() && s.weapon() < 253; i++) {
                final float[] ep = engines.get(i);
                final Vec3 at = world(v, ep[0], ep[1], ep[2], s.enemy());
                final Vec3 out = dir(v, 0, 0, -1);
                final float radius = s.enemy() ? 2.0F : 3.7F;
                ShipFx3D.thruster(contactEntry.getKey() + "#" + i, at, out, radius,
                    s.enemy() ? Math.max(0.35F, thr) : thr, v.boost(), s.enemy(), k);
            }
        }
    }

    /**
     * Corner indices into draw's points for each face, in the same north, south, east, west, up,
     * down order as the parsed UVs. Bit 0 of an index picks the to x, bit 1 the to y, and bit 2
     * the to z.
     */
    private static final int[][] F = {
        {3, 2, 1, 0}, {6, 7, 4, 5}, {2, 6, 5, 1},
        {7, 3, 0, 4}, {7, 6, 2, 3}, {0, 1, 5, 4}
    };
    /**
     * One outward normal per face, in F's order.
     */
    private static final float[][] NORMAL = {
        {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };

    /**
     * Emits the six faces of one axis-aligned box in the current transform, with fixed-shade
     * lighting and tint. Glow parts shimmer instead of taking face shading.
     */
    private static void draw(final Part p, final PoseStack ps, final VertexConsumer consumer,
                             final boolean glow, final float heat, final float time,
                             final float tint) {
        final float x = p.from[0], y = p.from[1], z = p.from[2];
        final float X = p.to[0], Y = p.to[1], Z = p.to[2];
        final float[][] points = {
            {x, y, z}, {X, y, z}, {X, Y, z}, {x, Y, z},
            {x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}
        };
        final PoseStack.Pose matrix = ps.m_85850_();
        for (int face = 0; face < 6; face++) {
            // Glow shimmers between 0.8 and 1.0 times heat, capped at 1, with a period of about
            // 1.57 s offset by origin x. Other faces use fixed shading: up 1.0, down 0.48, north
            // and south 0.77, east and west 0.88.
            final float shade = glow
                ? Math.min(1.0F, (0.9F + 0.1F * (float) Math.sin(time * 4 + p.origin[0])) * heat)
                : face == 4 ? 1.0F : face == 5 ? 0.48F : face < 2 ? 0.77F : 0.88F;
            for (int v = 0; v < 4; v++) {
                final float[] q = points[F[face][v]];
                // Corners 0 and 3 take the rectangle's first u and the others its second; corners
                // 0 and 1 take the first v. For example, uv 16..48 on a 1024 atlas maps to
                // 0.015625..0.046875.
                final float u = (v == 0 || v == 3 ? p.uv[face][0] : p.uv[face][2]) / atlasWidth;
                final float vv = (v < 2 ? p.uv[face][1] : p.uv[face][3]) / atlasHeight;
                consumer.m_252986_(matrix.m_252922_(), q[0], q[1], q[2])
                    .m_85950_(shade * tint, shade * tint, shade * tint, 1.0F).m_7421_(u, vv)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                    .m_252939_(matrix.m_252943_(), NORMAL[face][0], NORMAL[face][1], NORMAL[face][2])
                    .m_5752_();
            }
        }
    }
}
