// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.util;

import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Gson set up to read the "animations" block of an animation file into {@link BakedAnimations}.
 * Times in the file are seconds, keyframe lengths are ticks. Constant rotations are stored in
 * radians with X and Y negated; expression rotations stay in degrees.
 */
public final class JsonUtil {
    /**
     * Only BakedAnimations has an adapter here; GeckoLib's GEO_GSON also registers the readers for
     * geometry files (bones, cubes, UVs, model properties), so model JSON does not parse through
     * this instance.
     */
    public static final Gson GEO_GSON = new GsonBuilder()
            .registerTypeAdapter(BakedAnimations.class, new AnimationsReader())
            .create();

    private JsonUtil() {
    }

    private static final class AnimationsReader implements JsonDeserializer<BakedAnimations> {
        @Override
        public BakedAnimations deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Map<String, Animation> animations = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                animations.put(entry.getKey(), animation(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
            return new BakedAnimations(animations);
        }
    }

    private static Animation animation(String name, JsonObject json) {
        Animation.LoopType loop = Animation.LoopType.PLAY_ONCE;
        if (json.has("loop")) {
            JsonElement l = json.get("loop");
            if (l.getAsJsonPrimitive().isBoolean()) loop = l.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
            else if ("hold_on_last_frame".equals(l.getAsString())) loop = Animation.LoopType.HOLD_ON_LAST_FRAME;
            else if ("true".equals(l.getAsString())) loop = Animation.LoopType.LOOP;
        }
        List<BoneAnimation> bones = new ArrayList<>();
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                bones.add(new BoneAnimation(entry.getKey(),
                        stack(bone.get("rotation"), true),
                        stack(bone.get("position"), false),
                        stack(bone.get("scale"), false)));
            }
        }
        double length;
        if (json.has("animation_length")) {
            length = json.get("animation_length").getAsDouble() * 20.0;
        } else {
            length = 0;
            for (BoneAnimation b : bones) {
                if (b.rotationKeyFrames() != null) length = Math.max(length, b.rotationKeyFrames().getLastKeyframeTime());
                if (b.positionKeyFrames() != null) length = Math.max(length, b.positionKeyFrames().getLastKeyframeTime());
                if (b.scaleKeyFrames() != null) length = Math.max(length, b.scaleKeyFrames().getLastKeyframeTime());
            }
        }
        // The sound_effects, particle_effects and timeline blocks are not read here, so the
        // Animation gets none of them, unlike GeckoLib, which parses all three.
        return new Animation(name, length, loop, bones.toArray(new BoneAnimation[0]));
    }

    /** One keyed point of a channel: the value arriving at it, the value leaving it, its easing. */
    private record Point(IValue[] pre, IValue[] post, EasingType easing) {
    }

    private static KeyframeStack<Keyframe<IValue>> stack(JsonElement json, boolean rotation) {
        if (json == null || json.isJsonNull()) return null;
        TreeMap<Double, Point> points = new TreeMap<>();
        if (json.isJsonObject() && !isPointObject(json.getAsJsonObject())) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                points.put(Double.parseDouble(entry.getKey()), point(entry.getValue(), rotation));
            }
        } else {
            points.put(0.0, point(json, rotation));
        }
        List<List<Keyframe<IValue>>> axes = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        double lastTime = 0;
        Point last = null;
        for (Map.Entry<Double, Point> entry : points.entrySet()) {
            Point p = entry.getValue();
            double length = (entry.getKey() - lastTime) * 20.0;
            for (int axis = 0; axis < 3; axis++) {
                IValue start = last == null ? p.pre()[axis] : last.post()[axis];
                axes.get(axis).add(new Keyframe<>(length, start, p.pre()[axis], p.easing()));
            }
            lastTime = entry.getKey();
            last = p;
        }
        return new KeyframeStack<>(axes.get(0), axes.get(1), axes.get(2));
    }

    private static boolean isPointObject(JsonObject json) {
        return json.has("vector") || json.has("pre") || json.has("post");
    }

    private static Point point(JsonElement json, boolean rotation) {
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            // Easing arguments ("easingArgs") are not read, so parameterised easings get no
            // arguments in this stub; GeckoLib stores them on each keyframe.
            EasingType easing = EasingType.fromName(o.has("easing") ? o.get("easing").getAsString() : null);
            if (o.has("vector")) {
                IValue[] v = vector(o.get("vector"), rotation);
                return new Point(v, v, easing);
            }
            JsonElement pre = o.has("pre") ? o.get("pre") : o.get("post");
            JsonElement post = o.has("post") ? o.get("post") : o.get("pre");
            return new Point(vector(pre, rotation), vector(post, rotation), easing);
        }
        IValue[] v = vector(json, rotation);
        return new Point(v, v, EasingType.LINEAR);
    }

    private static IValue[] vector(JsonElement json, boolean rotation) {
        if (json.isJsonObject() && json.getAsJsonObject().has("vector")) json = json.getAsJsonObject().get("vector");
        IValue[] out = new IValue[3];
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.size() < 3) throw new JsonParseException("A keyframe vector needs 3 values: " + a);
            for (int i = 0; i < 3; i++) out[i] = value(a.get(i), rotation, i);
        } else {
            for (int i = 0; i < 3; i++) out[i] = value(json, rotation, i);
        }
        return out;
    }

    private static IValue value(JsonElement json, boolean rotation, int axis) {
        IValue v = json.getAsJsonPrimitive().isNumber() ? new Constant(json.getAsDouble())
                : MolangParser.INSTANCE.parseExpression(json.getAsString());
        if (rotation && v instanceof Constant c) {
            double radians = Math.toRadians(c.get());
            return new Constant(axis < 2 ? -radians : radians);
        }
        return v;
    }
}
