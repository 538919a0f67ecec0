// Stand-in for the game's serialization library: only what the mod calls.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

/** One field of a record (or the whole record): reads it from a JSON object and writes it back. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    private final Function<JsonObject, F> decoder;
    private final java.util.function.BiConsumer<JsonObject, O> encoder;

    private RecordCodecBuilder(Function<JsonObject, F> decoder, java.util.function.BiConsumer<JsonObject, O> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        return new RecordCodecBuilder<>(field::decodeField, (json, o) -> field.encodeField(json, getter.apply(o)));
    }

    @SuppressWarnings("unchecked")
    public static <O, R> RecordCodecBuilder<O, R> combine(List<App<?, ?>> parts, Function<Object[], R> make) {
        return new RecordCodecBuilder<>(json -> {
            Object[] v = new Object[parts.size()];
            for (int i = 0; i < v.length; i++) v[i] = ((RecordCodecBuilder<O, ?>) parts.get(i)).decoder.apply(json);
            return make.apply(v);
        }, (json, o) -> {
            for (App<?, ?> p : parts) ((RecordCodecBuilder<O, ?>) p).encoder.accept(json, o);
        });
    }

    /**
     * The resulting codec reads and writes only Gson JSON objects and throws at the first bad
     * field, while the library's version works through any DynamicOps and reports errors in a
     * DataResult.
     */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> b = (RecordCodecBuilder<O, O>) builder.apply(new Instance<>());
        return Codec.of(json -> b.decoder.apply(json.getAsJsonObject()), o -> {
            JsonObject json = new JsonObject();
            b.encoder.accept(json, o);
            return json;
        });
    }

    /**
     * Only group with one to five fields exists here, while the library's Instance groups up to
     * sixteen and has further helpers such as point.
     */
    public static final class Instance<O> implements Applicative<Mu<O>, Instance<O>> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<Mu<O>, T1, T2, T3, T4> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3,
                App<Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2,
                App<Mu<O>, T3> t3, App<Mu<O>, T4> t4, App<Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }
    }
}
