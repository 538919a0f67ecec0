// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap() { }

    public AttributeMap(AttributeSupplier supplier) { supplier.fill(this); }

    /**
     * Any attribute gets an instance here; the game gives null for one its supplier does not list.
     */
    public AttributeInstance m_22146_(Attribute a) { return instances.computeIfAbsent(a, AttributeInstance::new); }

    public double m_22181_(Attribute a) { AttributeInstance i = instances.get(a); return i != null ? i.m_22135_() : a.m_22082_(); }
}
