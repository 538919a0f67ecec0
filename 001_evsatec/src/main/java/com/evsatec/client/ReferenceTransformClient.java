/*
 * Plays form-reveal scenes on the client. handle turns a FormRevealS2C message into a Playback,
 * keyed by entity id in ACTIVE. On each client tick, every playback's age advances and its JSON
 * cues are played, with the work then passed to ReferenceTransformFx. The render tick drives the
 * scene camera, but only for the local player's own playback. stop is the single teardown path,
 * reached on replacement, expiry, entity loss, Escape or logout. Transformation clips must be
 * merged into the movement animations before any playback starts.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.buildings.ShipControls;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fx.ReferenceScenes;
import com.evsatec.net.FormRevealS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.ReferenceSkipC2S;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * <h2>Camada cliente das transformações de referência</h2>
 * <p>Esta classe interpreta o JSON da cena, convertendo cada fase em efeitos locais:
 * sons atrelados à entidade, câmera, FOV, tremor, animação GeckoLib e os efeitos
 * delegados a {@link ReferenceTransformFx}.</p>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ReferenceTransformClient {

    /**
     * Key shared by every SceneCamera start, update, active and stop call here, so only this
     * camera session is touched.
     */
    static final String CAMERA = "evsatec.reference";
    /**
     * At most one playback per entity id, because handle always stops the previous one before
     * putting a new one.
     */
    static final Map<Integer, Playback> ACTIVE = new HashMap<>();
    /**
     * Remembers which target object was last merged into, compared by identity, so a new cache
     * object triggers a fresh merge.
     */
    private static Object injected;
    private static boolean injectionOk;

    /**
     * Per-entity scene state: yaw, air, level and uuid are fixed at start, age counts client
     * ticks, and fired holds keys of cues already played.
     */
    static final class Playback {
        final FormRevealS2C message;
        final ReferenceScenes.Scene scene;
        final ClientLevel level;
        final UUID uuid;
        final float yaw;
        final boolean air;
        final List<CueSound> sounds = new ArrayList<>();
        final Set<String> fired = new HashSet<>();
        int age;

        Playback(FormRevealS2C m, ReferenceScenes.Scene s, Entity e, ClientLevel l) {
            message = m; scene = s; level = l; uuid = e.m_20148_(); yaw = e.m_146908_(); air = !e.m_20096_();
        }

        /**
         * Time in seconds is (age + partial tick) / 20; for example age 30 and pt 0.5 gives 1.525
         * s, resolved against the presentation chosen from the message duration.
         */
        ReferenceScenes.Phase phase(float pt) {
            return scene.phase((age + pt) / 20D, scene.presentation(message.duration));
        }

        boolean self() {
            return Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.m_20148_().equals(uuid);
        }
    }

    /** Agrega os clipes de transformação ao catálogo de movimento sem remover os clipes originais. */
    public static boolean injectAnimations() {
        try {
            var baked = GeckoLibCache.getBakedAnimations();
            BakedAnimations target = baked.get(new ResourceLocation(
                "dragonminez", "animations/entity/races/movement.animation.json"));
            BakedAnimations source = baked.get(EvsaTec.id(
                "animations/entity/races/reference_transformations.animation.json"));
            if (target == null || source == null) return false;
            // This exact target was already handled, so return that outcome without merging twice.
            if (target == injected) return injectionOk;
            // The flag is reset before putAll, so an exception during the merge leaves injectionOk
            // false and later calls keep reporting failure for this target.
            injected = target; injectionOk = false;
            // Source clips are added, replacing same-named ones, while all other movement clips
            // stay.
            target.animations().putAll(source.animations());
            injectionOk = true;
            return true;
        } catch (RuntimeException ex) {
            EvsaTec.LOGGER.warn("Could not inject reference transformation animations", ex);
            return false;
        }
    }

    /**
     * A duration of zero or less is a pure stop request and reports whether something was running.
     * Otherwise it returns true only when a new playback started; a missing scene, entity or
     * animation returns false after the old playback is already stopped.
     */
    public static boolean handle(FormRevealS2C m) {
        boolean replaced = ACTIVE.containsKey(m.entityId);
        stop(m.entityId);
        if (m.duration <= 0) return replaced;
        ReferenceScenes.Scene scene = ReferenceScenes.find(m.stack, m.group, m.form);
        if (scene == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(m.entityId);
        if (e == null) return false;
        if (!injectAnimations()) return false;
        Playback p = new Playback(m, scene, e, mc.f_91073_);
        ACTIVE.put(m.entityId, p);
        // The cinematic camera starts only for the local player's own entity and only when the
        // config allows it.
        if (p.self() && GalaxyConfig.client().formRevealCinematic)
            SceneCamera.start(CAMERA);
        // Ticks immediately so cues at time zero fire now instead of on the next client tick.
        tick(p, e);
        return true;
    }

    static void stop(int id) {
        // Removal comes first so CueSound ticks no longer find this playback in ACTIVE.
        Playback p = ACTIVE.remove(id); if (p == null) return;
        p.sounds.forEach(CueSound::finish);
        DmzAuraForce.release(id); ReferenceMorph.restore(id);
        // The camera is released when this was the local player's scene, or when no own playback
        // remains.
        if (p.self() || mine() == null) SceneCamera.stop(CAMERA);
    }

    static Playback mine() {
        return Minecraft.m_91087_().f_91074_ == null ? null :
            ACTIVE.get(Minecraft.m_91087_().f_91074_.m_19879_());
    }

    /**
     * Skipped while paused, so age freezes. The loop iterates a copy because stop removes entries
     * from ACTIVE.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent ev) {
        if (ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); if (mc.m_91104_()) return;
        for (Playback p : new ArrayList<>(ACTIVE.values())) {
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(p.message.entityId);
            // Continues only if the level is unchanged and the id still resolves to the same uuid.
            // Age is incremented before the compare, so duration 40 runs ages 1 to 39 and stops at
            // 40.
            if (mc.f_91073_ == p.level && e != null && e.m_20148_().equals(p.uuid) && e.m_6084_() && !e.m_5833_()
                && ++p.age < p.message.duration) tick(p, e); else stop(p.message.entityId);
        }
    }

    private static void tick(Playback p, Entity e) {
        ReferenceScenes.Phase base = p.phase(0);
        int i = 0;
        for (JsonElement el : ReferenceScenes.arr(p.scene.data, "sons")) {
            JsonObject cue = el.getAsJsonObject();
            // Every cue advances i, including skipped ones, so each cue keeps a stable index in
            // its fired key.
            if (!base.name().equals(ReferenceScenes.str(cue, "fase", ""))) { i++; continue; }
            // "u" is a fraction of the phase length and "t" is absolute seconds; u 0.5 in a 4 s
            // phase starts at 2 s.
            double start = cue.has("u")
                ? ReferenceScenes.num(cue, "u", 0D) * base.duration()
                : ReferenceScenes.num(cue, "t", 0D);
            double loop = ReferenceScenes.num(cue, "laco", 0D);
            // With laco 1.5, start 2 and time 5.2, floor(3.2 / 1.5) gives 2, a new key, so the cue
            // replays each period; without laco it plays once per phase.
            int repeat = loop > 0 ? (int) Math.floor((base.time() - start) / loop) : 0;
            if (base.time() >= start && p.fired.add(base.name() + ":" + i + ":" + repeat)) play(p, e, cue, base);
            i++;
        }
        // The "music" key is consumed on the first tick even when nothing plays, so the music
        // decision is made once.
        if (p.fired.add("music")) {
            JsonObject m = ReferenceScenes.obj(p.scene.data, "musica");
            String ev = ReferenceScenes.str(m, "evento", "");
            if (!ev.isEmpty() && p.scene.presentation(p.message.duration) == ReferenceScenes.Presentation.LONG) {
                JsonObject cue = new JsonObject(); cue.addProperty("som", ev);
                // Gain in decibels becomes a linear volume of 10^(ganho/20); -6 gives about 0.501.
                cue.addProperty("vol", Math.pow(10D, ReferenceScenes.num(m, "ganho", 0D) / 20D));
                // The music's length is the whole scene in seconds, so it ends together with the
                // playback.
                cue.addProperty("dur", p.message.duration / 20D);
                cue.addProperty("entra", ReferenceScenes.num(m, "entra", 0D));
                cue.addProperty("sai", ReferenceScenes.num(m, "sai", 0D)); play(p, e, cue, base);
            }
        }
        // Drops instances for which m_7801_ returns true.
        p.sounds.removeIf(AbstractTickableSoundInstance::m_7801_);
        ReferenceTransformFx.tick(p, e, base);
    }

    @SubscribeEvent public static void frame(TickEvent.RenderTickEvent ev) {
        if (ev.phase != TickEvent.Phase.START) return;
        Playback p = mine(); Minecraft mc = Minecraft.m_91087_();
        if (p == null || mc.f_91074_ == null || !SceneCamera.active(CAMERA)) return;
        // While paused the partial tick is 0, so the camera holds still.
        camera(p, mc.f_91074_, p.phase(mc.m_91104_() ? 0 : ev.renderTickTime));
    }

    private static void play(Playback p, Entity e, JsonObject cue, ReferenceScenes.Phase phase) {
        String value = ReferenceScenes.str(cue, "som", ""); if (value.isEmpty()) return;
        // -1 means the sound has no time limit.
        double time = ReferenceScenes.num(cue, "dur", -1);
        // In phase "acumulo", "ate" is a fraction of the phase length; elsewhere it is in seconds.
        // The remainder is measured from the current phase time, with a floor of 0.05 s; for
        // example 0.5 × 3 − 1 gives 0.5 s.
        if (cue.has("ate")) time = Math.max(0.05,
            ReferenceScenes.num(cue, "ate", phase.duration())
            * (phase.name().equals("acumulo") ? phase.duration() : 1D) - phase.time());
        // Only the text after the first colon is kept; with no colon, indexOf returns -1, so the
        // whole value is used.
        CueSound sound = new CueSound(p, e, EvsaTec.id("reference." + value.substring(value.indexOf(':') + 1)),
            cue, time);
        p.sounds.add(sound); Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }

    private static final class CueSound extends AbstractTickableSoundInstance {
        final Playback playback; final Entity entity; final JsonObject cue; final int duration; int elapsed;
        CueSound(Playback p, Entity e, ResourceLocation id, JsonObject c, double d) {
            super(SoundEvent.m_262824_(id), SoundSource.PLAYERS, RandomSource.m_216327_());
            // Seconds become ticks rounded up, so 0.51 s gives 11 ticks; a negative value gives
            // -1, meaning unlimited.
            playback = p; entity = e; cue = c; duration = d < 0 ? -1 : (int) Math.ceil(d * 20D);
            f_119573_ = (float) ReferenceScenes.range(c, "vol", 0D, 1D);
            f_119574_ = (float) ReferenceScenes.range(c, "tom", 0D, 1D);
            // For the local player's own scene the position is zeroed and attenuation is NONE;
            // otherwise the sound follows the entity's position.
            f_119575_ = e.m_20185_(); f_119576_ = e.m_20186_(); f_119577_ = e.m_20189_(); f_119582_ = p.self(); if (f_119582_) {
                f_119575_ = 0; f_119576_ = 0; f_119577_ = 0; f_119580_ = SoundInstance.Attenuation.NONE;
            }
        }
        public void m_7788_() {
            // The sound ends once its playback was replaced or stopped (identity check), the
            // entity fails m_6084_, or elapsed reaches duration.
            elapsed++; if (ACTIVE.get(playback.message.entityId) != playback || !entity.m_6084_()
                || duration >= 0 && elapsed >= duration) { m_119609_(); return; }
            if (!f_119582_) { f_119575_ = entity.m_20185_(); f_119576_ = entity.m_20186_(); f_119577_ = entity.m_20189_(); }
            // Pitch and volume ranges are sampled at progress elapsed/duration, which stays 0
            // without a duration.
            f_119574_ = (float) ReferenceScenes.range(cue, "tom", duration > 0 ? elapsed / (double) duration : 0D, 1D);
            double in = ReferenceScenes.num(cue, "entra", 0D) * 20D, out = ReferenceScenes.num(cue, "sai", 0D) * 20D;
            // Fade factor: entra 1 gives a 20-tick ramp (0.25 at tick 5); sai 1 with duration 100
            // gives 0.5 at tick 90; the two factors are multiplied.
            double span = (in > 0 ? Math.min(1D, elapsed / in) : 1D) * (out > 0 && duration > 0
                ? Math.min(1D, (duration - elapsed) / out) : 1D);
            JsonObject silence = ReferenceScenes.obj(playback.scene.data, "silencio");
            ReferenceScenes.Phase p = playback.phase(0);
            // Inside the scene's silence window the cue is muted, unless it sets atravessa to
            // true.
            if (p.name().equals(ReferenceScenes.str(silence, "fase", ""))
                && p.time() >= ReferenceScenes.num(silence, "de", 0)
                && p.time() < ReferenceScenes.num(silence, "ate", 0)
                && !(cue.has("atravessa") && cue.get("atravessa").getAsBoolean())) span = 0D;
            f_119573_ = (float) (ReferenceScenes.range(cue, "vol", duration > 0 ? elapsed / (double) duration : 0D, 1D) * span);
        }
        void finish() { m_119609_(); }
    }

    static Vec3 vector(JsonElement element) {
        // Anything other than a three-element array yields Vec3.f_82478_.
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) return Vec3.f_82478_;
        JsonArray v = element.getAsJsonArray();
        return new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
    }
    static Vec3 local(Vec3 vector, float yaw) {
        // Rotates by minus the starting yaw, so offsets stay relative to the entity's initial
        // facing.
        return vector.m_82524_((float) Math.toRadians(-yaw));
    }

    private static Vec3 anchor(JsonElement element, Entity e, float yaw) {
        // Accepts an object or a bare string naming the anchor; an unknown or missing anchor means
        // height 0, and "mais" adds a rotated offset.
        JsonObject o = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        if (element != null && element.isJsonPrimitive()) o.addProperty("ancora", element.getAsString());
        double y = switch (ReferenceScenes.str(o, "ancora", "pes")) {
            case "olhos" -> e.m_20192_(); case "cabeca" -> e.m_20206_() * .9D;
            case "peito" -> e.m_20206_() * .65D; case "cintura" -> e.m_20206_() * .5D; default -> 0D;
        };
        return e.m_20182_().m_82520_(0, y, 0).m_82549_(local(vector(o.get("mais")), yaw));
    }

    private static void camera(Playback p, Entity e, ReferenceScenes.Phase phase) {
        // The first shot whose [de, ate] window holds the phase coordinate is used, via break;
        // "revelacao" without shots falls back to "finalCurto".
        JsonArray shots = ReferenceScenes.arr(ReferenceScenes.obj(p.scene.data, "camera"), phase.name());
        if (shots.isEmpty() && phase.name().equals("revelacao"))
            shots = ReferenceScenes.arr(ReferenceScenes.obj(p.scene.data, "camera"), "finalCurto");
        for (JsonElement element : shots) {
            JsonObject c = element.getAsJsonObject(); double a = ReferenceScenes.num(c, "de", 0);
            double b = ReferenceScenes.num(c, "ate", phase.duration()); double n = phase.coordinate();
            if (n < a || n > b) continue;
            // Progress is clamped to 0..1; with de 1, ate 3 and coordinate 2, k is 0.5, giving 0.5
            // for smooth, 0.75 for out and 0.25 for in.
            double k = Math.max(0, Math.min(1, (n - a) / Math.max(.0001, b - a)));
            String ease = ReferenceScenes.str(c, "ease", "linear");
            if (ease.equals("inout") || ease.equals("suave")) k = k * k * (3 - 2 * k);
            else if (ease.equals("out")) k = 1 - (1 - k) * (1 - k); else if (ease.equals("in")) k *= k;
            Vec3 target = anchor(c.get("alvo"), e, p.yaw);
            if (c.has("alvo1")) target = target.m_165921_(anchor(c.get("alvo1"), e, p.yaw), k);
            String plane = ReferenceScenes.str(c, "plano", "livre"); Vec3 position;
            // An orbit around the entity, using angle ang or a0→a1, distance d (default 4) and
            // height (default 1.6).
            if (!plane.equals("livre")) {
                double angle = Math.toRadians(c.has("ang") ? ReferenceScenes.range(c, "ang", k, 0)
                    : ReferenceScenes.lerp(ReferenceScenes.num(c, "a0", 0), ReferenceScenes.num(c, "a1", 0), k));
                double distance = ReferenceScenes.range(c, "d", k, 4); double height = ReferenceScenes.range(c, "altura", k, 1.6);
                // An aerial shot derives its distance from the height gap and the look angle:
                // height 6, target 1 and olhar 45 give 5.
                if (plane.equals("aereo")) distance = Math.abs(height - (target.f_82480_ - e.m_20186_()))
                    / Math.max(.05, Math.tan(Math.toRadians(ReferenceScenes.range(c, "olhar", k, 75))));
                position = e.m_20182_().m_82549_(local(new Vec3(Math.sin(angle) * distance, height,
                    Math.cos(angle) * distance), p.yaw));
            } else {
                position = anchor(ReferenceScenes.obj(c, "pos"), e, p.yaw);
                if (c.has("pos1")) position = position.m_165921_(anchor(ReferenceScenes.obj(c, "pos1"), e, p.yaw), k);
            }
            // Shot FOV plus the screen track, divided by the value read from the game options
            // before it is passed on.
            double fov = ReferenceScenes.range(c, "fov", k, 70) + p.scene.track("tela", "fov", phase, 0);
            SceneCamera.update(CAMERA, position, target, 1, (float) ReferenceScenes.range(c, "roll", k, 0),
                (float) (fov / Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()));
            // Shake is applied only when the config enables it.
            if (GalaxyConfig.client().transformCameraShake) SceneCamera.shake(
                (float) (ReferenceScenes.range(c, "tremor", k, 0) + p.scene.track("tela", "tremor", phase, 0)), 2);
            break;
        }
    }

    @SubscribeEvent public static void key(InputEvent.Key ev) {
        // Ignored while ShipControls is active. Escape tells the server to skip the scene and
        // stops the local playback at once, without waiting for a reply.
        if (ShipControls.active()) return;
        if (ev.getAction() == org.lwjgl.glfw.GLFW.GLFW_PRESS
            && ev.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && mine() != null) {
            GalaxyNetwork.CHANNEL.sendToServer(new ReferenceSkipC2S()); stop(mine().message.entityId);
        }
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut ev) {
        // The camera is stopped unconditionally, even when no playback was active.
        for (int id : new ArrayList<>(ACTIVE.keySet())) stop(id); SceneCamera.stop(CAMERA);
    }
}
