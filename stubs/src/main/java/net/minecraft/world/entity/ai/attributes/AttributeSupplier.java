// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) { this.values = new LinkedHashMap<>(values); }

    /** Sets each listed attribute's base value on the map. */
    public void fill(AttributeMap map) { values.forEach((a, v) -> map.m_22146_(a).m_22100_(v)); }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder m_22266_(Attribute a) { values.put(a, a.m_22082_()); return this; }

        public Builder m_22268_(Attribute a, double v) { values.put(a, v); return this; }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
