// Stand-in for the game's serialization library: only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** One named field of a JSON object. */
public class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;
    private final boolean optional;

    MapCodec(String name, Codec<A> codec, A defaultValue, boolean optional) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
        this.optional = optional;
    }

    public A decodeField(JsonObject json) {
        JsonElement e = json.get(name);
        if (e == null || e.isJsonNull()) {
            if (optional) return defaultValue;
            // A missing required field throws here, while the library hands back this failure as a
            // DataResult error.
            throw new IllegalArgumentException("No key " + name + " in " + json);
        }
        return codec.decodeJson(e);
    }

    public void encodeField(JsonObject json, A value) {
        if (value == null || (optional && value.equals(defaultValue))) return;
        json.add(name, codec.encodeJson(value));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
