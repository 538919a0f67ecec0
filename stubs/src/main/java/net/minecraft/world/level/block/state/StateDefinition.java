// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final List<S> allStates = new ArrayList<>();
    private final S defaultState;

    /**
     * States are made on first lookup here, while the game builds every value combination up
     * front.
     */
    protected StateDefinition(Function<O, S> stateValueFunction, O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.factory = factory;
        this.propertiesByName = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) first.put(p, p.m_6908_().iterator().next());
        this.defaultState = lookup(first);
    }

    private S lookup(Map<Property<?>, Comparable<?>> values) {
        S s = states.get(values);
        if (s == null) {
            Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            s = factory.create(owner, key);
            s.definition = this;
            states.put(key, s);
            allStates.add(s);
        }
        return s;
    }

    S stateWith(Map<Property<?>, Comparable<?>> values, Property<?> p, Comparable<?> v) {
        if (!p.m_6908_().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, v);
        return lookup(next);
    }

    public S m_61090_() { return defaultState; }

    private void enumerate(List<Property<?>> props, int i, Map<Property<?>, Comparable<?>> cur) {
        if (i == props.size()) { lookup(cur); return; }
        Property<?> p = props.get(i);
        for (Comparable<?> v : p.m_6908_()) {
            cur.put(p, v);
            enumerate(props, i + 1, cur);
        }
        cur.remove(p);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                // Re-adding the same property is accepted, and names and value counts go unchecked
                // here; the game throws on any repeated name and on properties with fewer than two
                // values.
                if (properties.containsKey(p.m_61708_()) && properties.get(p.m_61708_()) != p) throw new IllegalArgumentException(owner + " has duplicate property: " + p.m_61708_());
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        public StateDefinition<O, S> m_61101_(Function<O, S> defaultFn, Factory<O, S> factory) {
            return new StateDefinition<>(defaultFn, owner, factory, properties);
        }
    }
}
