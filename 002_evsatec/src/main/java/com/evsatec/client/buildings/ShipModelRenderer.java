/*
 * Draws ship contacts sent by the server as box-part models in space dimensions, after the
 * particle stage. accept() keeps per-contact state (an interpolated hull pose track, per-station
 * gun updates and firing times), and drawShips() samples that state each frame, picks a texture
 * set and level of detail, and walks the part list that load() builds once from JSON resources
 * before passing engine exhaust to ShipFx3D. world(), dir(), ownView(), turretPivot() and
 * enemyPosition() reuse the same pose math for other client code. All state is static and shared,
 * and parts must be loaded before any drawing uses it.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipVisualS2C;
import com.evsatec.client.space.SpaceClientConfig;
import com.evsatec.space.SpaceDims;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Subscribed on the client only, so render() and logout() are called by the event bus without
 * registration elsewhere.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipModelRenderer {
    private static final ResourceLocation TEXTURE = EvsaTec.id("textures/entity/aurora.png");
    private static final RenderType TYPE = RenderType.m_110458_(TEXTURE);
    private static final RenderType ENEMY_TYPE = RenderType.m_110458_(EvsaTec.id("textures/entity/aurora_enemy.png"));
    /**
     * Each array holds levels + 1 texture types, finest first; drawShips indexes it by the chosen
     * level of detail.
     */
    private static final RenderType[] HD = lods("aurora", 3);
    private static final RenderType[] HD_ENEMY = lods("aurora_enemy", 3);
    private static final RenderType[] CLASSIC = lods("aurora_classic", 2);
    private static final RenderType[] CLASSIC_ENEMY = lods("aurora_classic_enemy", 2);

    /**
     * Index 0 uses the bare name and index i uses the "_lod" + i suffix, so lods("aurora", 3)
     * yields aurora, aurora_lod1, aurora_lod2 and aurora_lod3 textures.
     */
    private static RenderType[] lods(String name, int levels) {
        RenderType[] out = new RenderType[levels + 1];
        for (int i = 0; i <= levels; i++) {
            out[i] = RenderType.m_110458_(EvsaTec.id("textures/entity/" + name + (i == 0 ? "" : "_lod" + i) + ".png"));
        }
        return out;
    }
    // Texels per block used for LOD selection.
    private static final float HD_DENSITY = 6.0f, CLASSIC_DENSITY = 2.0f;
    /**
     * Overwritten by load() only when the classic model's part count matches the main model.
     */
    private static float classicWidth = 1024.0f, classicHeight = 1024.0f;
    /**
     * Enemy hulls are scaled by these factors both on the pose stack and in world(), so exhaust
     * points land on the scaled mesh.
     */
    static final float ENEMY_SX = 0.38f, ENEMY_SY = 0.55f, ENEMY_SZ = 0.55f;
    /**
     * Used by draw() to turn texel UVs into the 0..1 range; set from the main model's
     * texture_size.
     */
    private static float atlasWidth = 1024.0f, atlasHeight = 1024.0f;
    /**
     * Keyed by base + ":" + enemy flag, so the same base can have a separate own contact and enemy
     * contact.
     */
    private static final Map<String, Contact> CONTACTS = new HashMap<>();
    /**
     * Stays null until load() completes, so ready() and drawShips can rely on a non-null value
     * meaning a full model.
     */
    private static List<Part> parts;
    /**
     * Defaults used when the model JSON has no engine_pivots or an empty list.
     */
    private static List<float[]> engines = List.of(
            new float[] { -33, -2, -50 }, new float[] { 33, -2, -50 });
    private static List<float[]> guns = List.of(new float[] { -14, 14, 21 }, new float[] { 14, 14, 21 });
    /**
     * Set after a load error so later frames skip the resource read; only reset() clears it.
     */
    private static boolean failed;

    /**
     * a and b are opposite cube corners, origin is the rotation pivot and rotation holds degrees
     * about x, y and z; uv and classicUv hold six faces of four texel values each, and classicUv
     * is null when no matching classic model was read.
     */
    private record Part(float[] a, float[] b, float[] origin, float[] rotation, float[][] uv, String tag, int station,
            float[][] classicUv) {}
    /**
     * firedByGun holds the arrival time of the last shot-counter change per gun station, fired the
     * same for the hull, and roll is the smoothed bank used for the own ship.
     */
    private static final class Contact {
        final Map<Integer, ShipVisualS2C> guns = new HashMap<>();
        final Map<Integer, Long> firedByGun = new HashMap<>();
        final ShipPoseTrack track = new ShipPoseTrack();
        ShipVisualS2C state; long received; long fired; int shot; float roll;
    }

    public record View(double x, double y, double z, float yaw, float pitch, float roll,
            float throttle, boolean boost) {}

    private ShipModelRenderer() {
    }

    /**
     * Lets the next render call read the model resources again, even after an earlier failure.
     */
    public static void reset() {
        parts = null;
        failed = false;
    }

    public static boolean ready() {
        return parts != null;
    }

    /**
     * Reads the first count entries; a missing key or a short array throws, which load() catches
     * as a failed model.
     */
    private static float[] array(JsonObject o, String key, int count) {
        JsonArray a = o.getAsJsonArray(key);
        float[] r = new float[count];
        for (int i = 0; i < count; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    /**
     * Falls back when the key is absent or the array is empty; each entry contributes only its
     * first three numbers.
     */
    private static List<float[]> pivots(JsonObject root, String key, List<float[]> fallback) {
        if (!root.has(key)) return fallback;
        List<float[]> out = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray(key)) {
            JsonArray a = e.getAsJsonArray();
            out.add(new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() });
        }
        return out.isEmpty() ? fallback : List.copyOf(out);
    }

    private static float[] shift(float[] a, float x, float y, float z) {
        return new float[] { a[0] + x, a[1] + y, a[2] + z };
    }

    private static boolean load() {
        if (parts != null) return true;
        if (failed) return false;
        try (var stream = Minecraft.m_91087_().m_91098_()
                .m_215595_(EvsaTec.id("models/entity/aurora.json"));
             var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Any missing field here throws into the outer catch, leaving parts null and setting
            // failed.
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            atlasWidth = root.getAsJsonArray("texture_size").get(0).getAsFloat();
            atlasHeight = root.getAsJsonArray("texture_size").get(1).getAsFloat();
            var loaded = new java.util.ArrayList<Part>();
            for (var entry : root.getAsJsonArray("parts")) {
                var o = entry.getAsJsonObject();
                float[][] uv = new float[6][];
                // This face order matches the rows of F and NORMAL used by draw(): -z, +z, +x, -x,
                // +y, -y.
                String[] names = { "north", "south", "east", "west", "up", "down" };
                for (int i = 0; i < 6; i++) uv[i] = array(o.getAsJsonObject("faces").getAsJsonObject(names[i]), "uv", 4);
                loaded.add(new Part(array(o, "from", 3), array(o, "to", 3), array(o, "origin", 3),
                        array(o, "rotation", 3), uv, o.get("tag").getAsString(), o.get("station").getAsInt(), null));
            }
            // Optional classic exterior: the same parts with their own UVs.
            // Applied only if the part list matches and the resource exists.
            try (var cs = Minecraft.m_91087_().m_91098_()
                    .m_215595_(EvsaTec.id("models/entity/aurora_classic.json"));
                 var cr = new InputStreamReader(cs, StandardCharsets.UTF_8)) {
                var croot = JsonParser.parseReader(cr).getAsJsonObject();
                var cparts = croot.getAsJsonArray("parts");
                // On a count mismatch classic UVs stay null on every part, which turns the classic
                // option off in drawShips.
                if (cparts.size() == loaded.size()) {
                    classicWidth = croot.getAsJsonArray("texture_size").get(0).getAsFloat();
                    classicHeight = croot.getAsJsonArray("texture_size").get(1).getAsFloat();
                    String[] names = { "north", "south", "east", "west", "up", "down" };
                    for (int k = 0; k < loaded.size(); k++) {
                        var o = cparts.get(k).getAsJsonObject();
                        float[][] cuv = new float[6][];
                        for (int i = 0; i < 6; i++)
                            cuv[i] = array(o.getAsJsonObject("faces").getAsJsonObject(names[i]), "uv", 4);
                        Part p = loaded.get(k);
                        loaded.set(k, new Part(p.a, p.b, p.origin, p.rotation, p.uv, p.tag, p.station, cuv));
                    }
                }
            } catch (Exception classicMissing) {
                EvsaTec.LOGGER.warn("Aurora classic exterior unavailable: {}", classicMissing.toString());
            }
            engines = pivots(root, "engine_pivots", engines);
            guns = pivots(root, "gun_pivots", guns);
            // Clone the primary turret onto stations 3-13, alternating sides down the hull.
            List<Part> primary = loaded.stream()
                    .filter(p -> p.station == 1 && (p.tag.startsWith("gun") || p.tag.equals("muzzle"))).toList();
            // Integer division pairs the stations: station 3 gets dx = -19 + 14 = -5 and dz = 43 -
            // 0 * 15 - 21 = 22, station 4 gets dx = 33 and the same dz, station 5 moves back to dz
            // = 7, and station 13 ends at dz = -53.
            for (int station = 3; station <= 13; station++) {
                float dx = (station % 2 == 1 ? -19 : 19) + 14;
                float dy = -6.0f;
                float dz = 43 - (station - 3) / 2 * 15 - 21;
                for (Part p : primary) {
                    // Only positions shift; the part rotation is kept, so each clone turns about
                    // its own shifted origin.
                    loaded.add(new Part(shift(p.a, dx, dy, dz), shift(p.b, dx, dy, dz),
                            shift(p.origin, dx, dy, dz), p.rotation, p.uv, p.tag, station, p.classicUv));
                }
            }
            // Assigned last, so a failure partway through never leaves a partial list visible.
            parts = List.copyOf(loaded);
            return true;
        } catch (Exception e) {
            failed = true;
            EvsaTec.LOGGER.error("Aurora model could not load", e);
            return false;
        }
    }

    public static void accept(ShipVisualS2C m) {
        var mc = Minecraft.m_91087_();
        // Contacts only exist in space.
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return;
        // Summing the fields makes any NaN or infinite value give a non-finite total, so the whole
        // packet is dropped.
        if (!Double.isFinite(m.x() + m.y() + m.z() + m.yaw() + m.pitch()
                + m.throttle() + m.bank() + m.gunYaw() + m.gunPitch())) return;
        long now = System.nanoTime();
        String key = m.base() + ":" + m.enemy();
        // Weapon value 255 removes the contact instead of updating it.
        if (m.weapon() == 255) { CONTACTS.remove(key); return; }
        Contact c = CONTACTS.computeIfAbsent(key, k -> new Contact());
        // Own-ship station packets only record the gun state and its shot time; they never move
        // the hull pose.
        if (m.station() > 0 && !m.enemy()) {
            var old = c.guns.put(m.station(), m);
            if (old != null && old.shot() != m.shot()) c.firedByGun.put(m.station(), now);
            c.received = now;
            return;
        }
        boolean first = c.state == null;
        // A first packet never counts as a shot, so a newly seen contact does not start with a
        // recoil kick.
        if (!first && c.shot != m.shot()) c.fired = now;
        c.shot = m.shot();
        c.state = m;
        c.received = now;
        // Feed the interpolation track immediately with the packet's arrival time.
        c.track.accept(new ShipPoseTrack.Pose(m.x(), m.y(), m.z(), m.yaw(), m.pitch()), now);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Drops every contact and effect so nothing from the old session is drawn after
        // reconnecting.
        CONTACTS.clear();
        ShipFx3D.clear();
        ShipFlightClient.end();
    }

    /** Own-ship state the cockpit camera follows - the local simulation while piloting. */
    static View ownView(String base, float partial) {
        // While piloting, the camera follows the local simulation rather than the delayed server
        // track.
        if (ShipControls.piloting() && ShipFlightClient.active()) {
            var p = ShipFlightClient.pose(partial);
            return new View(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(),
                    p.throttle(), p.boost());
        }
        // The own contact uses the ":false" key; null is returned until a hull packet has arrived.
        var c = CONTACTS.get(base + ":false");
        if (c == null || c.state == null) return null;
        var pose = c.track.sample(System.nanoTime());
        return new View(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(),
                c.roll, c.state.throttle(), c.state.boost());
    }

    /** World position of the nearest live enemy contact. */
    public static net.minecraft.world.phys.Vec3 enemyPosition() {
        long now = System.nanoTime();
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return null;
        net.minecraft.world.phys.Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Nearest by distance to the camera.
        net.minecraft.world.phys.Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (Contact c : CONTACTS.values()) {
            // Contacts with weapon 253 or above, or silent for more than two seconds, are not
            // offered as targets.
            if (c.state == null || !c.state.enemy() || c.state.weapon() >= 253) continue;
            if (now - c.received > 2_000_000_000L) continue;
            var pose = c.track.sample(now);
            var p = new net.minecraft.world.phys.Vec3(pose.x(), pose.y(), pose.z());
            // Squared distance is enough for picking the nearest and avoids a square root.
            double d = p.m_82557_(cam);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** World position of the turret pivot nearest to the given point. */
    static net.minecraft.world.phys.Vec3 turretPivot(View v, net.minecraft.world.phys.Vec3 near) {
        net.minecraft.world.phys.Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // Uses unscaled own-ship geometry; returns near itself only if no pivot produced a result.
        for (float[] g : guns) {
            net.minecraft.world.phys.Vec3 w = world(v, g[0], g[1], g[2], false);
            double d = w.m_82557_(near);
            if (d < bestD) { bestD = d; best = w; }
        }
        return best == null ? near : best;
    }

    /** Local model point to world, through the same yaw/pitch/roll as the mesh. */
    static net.minecraft.world.phys.Vec3 world(View v, float x, float y, float z, boolean enemy) {
        // Yaw is negated and the rotations applied in Y, X, Z order to match the pose stack in
        // drawShips.
        Quaternionf q = new Quaternionf()
                .rotateY((float) Math.toRadians(-v.yaw()))
                .rotateX((float) Math.toRadians(v.pitch()))
                .rotateZ((float) Math.toRadians(v.roll()));
        // Enemy scaling is applied before rotation, matching the mesh where the scale is pushed
        // after the rotations and so reaches the vertices first.
        Vector3f p = new Vector3f(enemy ? x * ENEMY_SX : x,
                enemy ? y * ENEMY_SY : y, enemy ? z * ENEMY_SZ : z);
        q.transform(p);
        return new net.minecraft.world.phys.Vec3(v.x() + p.x(), v.y() + p.y(), v.z() + p.z());
    }

    /**
     * Rotation only, no translation or enemy scale; a unit input such as (0, 0, -1) stays a unit
     * direction pointing aft.
     */
    private static net.minecraft.world.phys.Vec3 dir(View v, float x, float y, float z) {
        Quaternionf q = new Quaternionf()
                .rotateY((float) Math.toRadians(-v.yaw()))
                .rotateX((float) Math.toRadians(v.pitch()))
                .rotateZ((float) Math.toRadians(v.roll()));
        Vector3f p = new Vector3f(x, y, z);
        q.transform(p);
        return new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Other stages return at once, so ships are drawn once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !SpaceDims.isSpace(mc.f_91073_)) return;
        // Render ships with an identity model-view and the event's projection,
        // then restore both matrices.
        var modelView = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        // Copied because the projection is replaced below and must be restored exactly in the
        // finally block.
        var proj = new org.joml.Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        var sorting = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
        modelView.m_85836_();
        modelView.m_166856_();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(
                new org.joml.Matrix4f(e.getProjectionMatrix()),
                com.mojang.blaze3d.vertex.VertexSorting.f_276450_);
        try {
            if (load()) drawShips(e, mc);
            // Effects render even when the model failed to load.
            ShipFx3D.render(e);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(proj, sorting);
        }
    }

    private static void drawShips(RenderLevelStageEvent e, Minecraft mc) {
        long now = System.nanoTime();
        // Contacts without a packet for two seconds are dropped here, including ones that only
        // ever received gun-station updates.
        CONTACTS.values().removeIf(c -> now - c.received > 2_000_000_000L);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        float partial = e.getPartialTick();
        for (var entry : CONTACTS.entrySet()) {
            Contact c = entry.getValue();
            ShipVisualS2C s = c.state;
            // Only gun-station updates so far: no hull state to draw yet.
            if (s == null) continue;
            // Interpolated pose from the track.
            var pose = c.track.sample(now);
            // Moves a quarter of the remaining gap to the server bank each frame, so a jump from 0
            // to 40 degrees shows 10, then 17.5, then 23.1.
            c.roll += (s.bank() - c.roll) * 0.25f;
            View v = new View(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(),
                    s.enemy() ? s.bank() : c.roll, s.throttle(), s.boost());
            // While piloting, the own ship is drawn at the local simulation pose the
            // cockpit camera follows, so exterior and camera stay together.
            boolean mine = ShipControls.piloting() && ShipFlightClient.active()
                    && !s.enemy() && ShipControls.state() != null
                    && s.base().equals(ShipControls.state().base());
            if (mine) {
                var p = ShipFlightClient.pose(partial);
                v = new View(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(),
                        Math.max(0, p.throttle()), p.boost());
            }

            var delta = new net.minecraft.world.phys.Vec3(v.x(), v.y(), v.z())
                    .m_82546_(e.getCamera().m_90583_());
            // Squared comparison: contacts more than 1700 blocks from the camera are skipped.
            if (delta.m_82556_() > 1_700.0 * 1_700.0) continue;
            // Pick the whole resolution set from the player's classic option;
            // the level inside it is chosen per vessel by distance.
            SpaceClientConfig spaceCfg = SpaceClientConfig.get();
            // Checking part 0 is enough because load() gives classic UVs to every part or to none.
            boolean classic = spaceCfg.classicShips()
                    && parts.get(0).classicUv() != null;
            RenderType[] set = classic ? (s.enemy() ? CLASSIC_ENEMY : CLASSIC)
                    : (s.enemy() ? HD_ENEMY : HD);
            // Choose the coarsest LOD whose effective texel is still within one
            // screen pixel.
            int lod = 0;
            if (spaceCfg.shipLod) {
                // Field of view is clamped to 30..110 degrees before use.
                double maximumFov = Math.toRadians(Math.max(30, Math.min(110,
                        mc.f_91066_.m_231837_().m_231551_().intValue())));
                // With a window value of 1080, a 70 degree view and a ship 220 blocks away, this
                // gives 540 / (200 * 0.700) ≈ 3.86 pixels per block.
                double pixelsPerBlock = mc.m_91268_().m_85442_() * 0.5 /
                        (Math.max(1.0, delta.m_82553_() - 20.0) * Math.tan(maximumFov * 0.5));
                double texelsPerPixel = (classic ? CLASSIC_DENSITY : HD_DENSITY)
                        / Math.max(0.001, pixelsPerBlock);
                // Continuing that example, HD gives 6 / 3.86 ≈ 1.56 texels per pixel and
                // floor(0.64 + 0.25) = 0; at 620 blocks it becomes 4.67, log2 2.22, so level 2.
                // The 0.25 bias steps up once texels per pixel reach about 1.68.
                lod = (int) Math.floor(Math.log(Math.max(1.0, texelsPerPixel))
                        / Math.log(2.0) + 0.25);
                // Clamped to the set's length, so classic sets stop at level 2 and HD at level 3.
                lod = Math.max(0, Math.min(set.length - 1, lod));
            }
            RenderType activeType = set[lod];
            VertexConsumer vertex = buffers.m_6299_(activeType);
            boolean useClassic = classic;
            PoseStack ps = e.getPoseStack();
            ps.m_85836_();
            // Scale the ship toward the camera so distant ships stay inside the render distance.
            float k = (float) Math.min(1.0, mc.f_91063_.m_172790_() * 0.7
                    / (delta.m_82553_() + 110.0));
            ps.m_85837_(delta.f_82479_ * k, delta.f_82480_ * k, delta.f_82481_ * k);
            ps.m_85841_(k, k, k);
            ps.m_252781_(Axis.f_252436_.m_252977_(-v.yaw()));
            ps.m_252781_(Axis.f_252529_.m_252977_(v.pitch()));
            ps.m_252781_(Axis.f_252403_.m_252977_(v.roll()));
            if (s.enemy()) ps.m_85841_(ENEMY_SX, ENEMY_SY, ENEMY_SZ);
            // Recoil envelope: the barrel kicks back along the bore on a shot and
            // settles within 0.25 s.
            float age = (now - c.fired) / 1_000_000_000.0f;
            float recoil = age < 0.25f ? (float) Math.sin(age / 0.25f * Math.PI) : 0.0f;
            // Taking the time modulo 60 seconds keeps the float small enough for a smooth glow
            // pulse.
            float time = (now % 60_000_000_000L) / 1_000_000_000.0f;
            float thr = Math.max(0, Math.min(1, v.throttle()));
            for (Part p : parts) {
                // An enemy with weapon 254 draws no hull parts, and its exhaust is skipped below
                // as well.
                if (s.enemy() && s.weapon() == 254) continue;
                boolean gun = p.tag.startsWith("gun") || p.tag.equals("muzzle");
                // Each gun part follows its own station's state.
                ShipVisualS2C gs = c.guns.get(p.station);
                // Parts without their own station update follow the hull state.
                if (gs == null) gs = s;
                // Enemy guns always aim; own guns aim only for stations that have sent an update.
                boolean selected = gun && (s.enemy() || c.guns.containsKey(p.station));
                // An own station that never fired uses time 0, so its age is huge and it shows no
                // recoil or muzzle.
                age = (now - (s.enemy() ? c.fired : c.firedByGun.getOrDefault(p.station, 0L))) / 1_000_000_000.0f;
                // Recoil rises and falls as half a sine over 0.25 s, peaking at 0.125 s.
                recoil = age < 0.25f ? (float) Math.sin(age / 0.25f * Math.PI) : 0.0f;
                // A muzzle shows only on a selected gun for the first 0.10 s after its station
                // (or, for an enemy, the ship) fired; flame parts are never drawn here.
                if ((p.tag.equals("muzzle") && (!selected || age > 0.10f)) || p.tag.equals("flame")) continue;
                ps.m_85836_();
                float[] o = p.origin;
                // The turret is first turned back out of the hull's roll, pitch and yaw about its
                // pivot, so gunYaw and gunPitch act on world-aligned axes, then pushed back up to
                // 1.2 units along its bore.
                if (gun && selected) {
                    ps.m_252880_(o[0], o[1], o[2]);
                    ps.m_252781_(Axis.f_252403_.m_252977_(-v.roll()));
                    ps.m_252781_(Axis.f_252529_.m_252977_(-v.pitch()));
                    ps.m_252781_(Axis.f_252436_.m_252977_(v.yaw()));
                    ps.m_252781_(Axis.f_252436_.m_252977_(-gs.gunYaw()));
                    ps.m_252781_(Axis.f_252529_.m_252977_(gs.gunPitch()));
                    ps.m_252880_(0, 0, -recoil * 1.2f);
                    ps.m_252880_(-o[0], -o[1], -o[2]);
                }
                ps.m_252880_(o[0], o[1], o[2]);
                // The part's own model rotation is applied in Z, Y, X order about its origin.
                ps.m_252781_(Axis.f_252403_.m_252977_(p.rotation[2]));
                ps.m_252781_(Axis.f_252436_.m_252977_(p.rotation[1]));
                ps.m_252781_(Axis.f_252529_.m_252977_(p.rotation[0]));
                // Nozzles tilt by a quarter of the hull roll.
                if (p.tag.equals("nozzle")) ps.m_252781_(Axis.f_252529_.m_252977_(v.roll() * 0.25f));
                ps.m_252880_(-o[0], -o[1], -o[2]);
                boolean glow = p.tag.contains("glow") || p.tag.equals("muzzle");
                // Aft glow parts brighten with throttle and boost.
                float heat = glow && p.origin[2] < -44
                        ? ((0.55f + 0.45f * thr) * (v.boost() ? 1.15f : 1.0f)) : 1.0f;
                // Enemies with weapon 253 or above draw at 45 percent brightness.
                draw(p, ps, vertex, glow, heat, time, s.enemy() && s.weapon() >= 253 ? 0.45f : 1.0f, useClassic);
                ps.m_85849_();
            }
            ps.m_85849_();
            // Each contact's batch is ended before the next contact, whose texture type may
            // differ.
            buffers.m_109912_(activeType);
            // Engine exhaust effects.
            for (int i = 0; i < engines.size() && s.weapon() < 253; i++) {
                float[] ep = engines.get(i);
                var at = world(v, ep[0], ep[1], ep[2], s.enemy());
                var out = dir(v, 0, 0, -1);
                float radius = s.enemy() ? 2.0f : 3.7f;
                // Each engine gets its own key from the contact key and index; enemy exhaust never
                // falls below 0.35 throttle, and k is passed so the effect matches the scaled
                // hull.
                ShipFx3D.thruster(entry.getKey() + "#" + i, at, out, radius,
                        s.enemy() ? Math.max(0.35f, thr) : thr, v.boost(), s.enemy(), k);
            }
        }
    }

    /**
     * Corner indices for each face, in the north, south, east, west, up, down order of NORMAL and
     * the loaded UVs; corner bit 1 picks the max x, bit 2 the max y and bit 4 the max z.
     */
    private static final int[][] F = {
            { 3, 2, 1, 0 }, { 6, 7, 4, 5 }, { 2, 6, 5, 1 }, { 7, 3, 0, 4 }, { 7, 6, 2, 3 }, { 0, 1, 5, 4 } };
    private static final float[][] NORMAL = {
            { 0, 0, -1 }, { 0, 0, 1 }, { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 } };

    private static void draw(Part p, PoseStack ps, VertexConsumer consumer, boolean glow, float heat,
                             float time, float tint, boolean classic) {
        // Classic UVs are used only together with the classic texture size.
        float[][] uvs = classic && p.classicUv != null ? p.classicUv : p.uv;
        float aw = classic && p.classicUv != null ? classicWidth : atlasWidth;
        float ah = classic && p.classicUv != null ? classicHeight : atlasHeight;
        float x = p.a[0], y = p.a[1], z = p.a[2];
        float X = p.b[0], Y = p.b[1], Z = p.b[2];
        float[][] points = { { x, y, z }, { X, y, z }, { X, Y, z }, { x, Y, z },
                { x, y, Z }, { X, y, Z }, { X, Y, Z }, { x, Y, Z } };
        var matrix = ps.m_85850_();
        for (int face = 0; face < 6; face++) {
            // Glow faces pulse between 0.8 and 1.0 times heat, offset by the part's x origin;
            // other faces get fixed shading: top 1.0, bottom 0.48, north and south 0.77, east and
            // west 0.88.
            float shade = glow
                    ? Math.min(1, (0.90f + 0.10f * (float) Math.sin(time * 4 + p.origin[0])) * heat)
                    : face == 4 ? 1.0f : face == 5 ? 0.48f : face < 2 ? 0.77f : 0.88f;
            shade *= tint;
            for (int v = 0; v < 4; v++) {
                float[] q = points[F[face][v]];
                // The first and fourth vertex of each face take the first u and the first two
                // vertices take the first v, which maps the UV rectangle onto the quad's corners.
                float u = (v == 0 || v == 3 ? uvs[face][0] : uvs[face][2]) / aw;
                float vv = (v < 2 ? uvs[face][1] : uvs[face][3]) / ah;
                consumer.m_252986_(matrix.m_252922_(), q[0], q[1], q[2])
                        .m_85950_(shade, shade, shade, 1).m_7421_(u, vv)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(matrix.m_252943_(), NORMAL[face][0], NORMAL[face][1], NORMAL[face][2])
                        .m_5752_();
            }
        }
    }
}
