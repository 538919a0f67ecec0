// Stand-in for the game's data-fixer library: only what the mod calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Groups of record fields; apply builds the record from them. */
public interface Products {
    final class P1<F extends K1, T1> {
        private final List<App<F, ?>> parts;

        public P1(App<F, T1> t1) {
            this.parts = new ArrayList<>(List.of(t1));
        }

        private P1(List<App<F, ?>> parts, boolean joined) {
            this.parts = parts;
        }

        public <T2> P2<F, T1, T2> and(App<F, T2> t) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.add(t);
            return new P2<>(l, true);
        }

        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P3<>(l, true);
        }

        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P4<>(l, true);
        }

        public <T2, T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P4<F, T2, T3, T4, T5> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P5<>(l, true);
        }

        /**
         * The instance argument is ignored, and every part is cast to RecordCodecBuilder and
         * joined by its combine, while the library's apply builds the result through the given
         * applicative for any kind of App.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return (App<F, R>) (App) RecordCodecBuilder.combine((List) parts, v -> function.apply((T1) v[0]));
        }
    }

    final class P2<F extends K1, T1, T2> {
        private final List<App<F, ?>> parts;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.parts = new ArrayList<>(List.of(t1, t2));
        }

        private P2(List<App<F, ?>> parts, boolean joined) {
            this.parts = parts;
        }

        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.add(t);
            return new P3<>(l, true);
        }

        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P4<>(l, true);
        }

        public <T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P3<F, T3, T4, T5> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P5<>(l, true);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return (App<F, R>) (App) RecordCodecBuilder.combine((List) parts, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    final class P3<F extends K1, T1, T2, T3> {
        private final List<App<F, ?>> parts;

        public P3(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
            this.parts = new ArrayList<>(List.of(t1, t2, t3));
        }

        private P3(List<App<F, ?>> parts, boolean joined) {
            this.parts = parts;
        }

        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.add(t);
            return new P4<>(l, true);
        }

        public <T4, T5> P5<F, T1, T2, T3, T4, T5> and(P2<F, T4, T5> p) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.addAll(p.parts);
            return new P5<>(l, true);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return (App<F, R>) (App) RecordCodecBuilder.combine((List) parts, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    final class P4<F extends K1, T1, T2, T3, T4> {
        private final List<App<F, ?>> parts;

        public P4(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4) {
            this.parts = new ArrayList<>(List.of(t1, t2, t3, t4));
        }

        private P4(List<App<F, ?>> parts, boolean joined) {
            this.parts = parts;
        }

        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t) {
            List<App<F, ?>> l = new ArrayList<>(parts);
            l.add(t);
            return new P5<>(l, true);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) {
            return (App<F, R>) (App) RecordCodecBuilder.combine((List) parts, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    final class P5<F extends K1, T1, T2, T3, T4, T5> {
        private final List<App<F, ?>> parts;

        public P5(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
            this.parts = new ArrayList<>(List.of(t1, t2, t3, t4, t5));
        }

        private P5(List<App<F, ?>> parts, boolean joined) {
            this.parts = parts;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return (App<F, R>) (App) RecordCodecBuilder.combine((List) parts, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }
}
