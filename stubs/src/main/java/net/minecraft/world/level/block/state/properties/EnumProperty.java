// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> m_61598_(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }

    public Collection<T> m_6908_() { return values; }

    /**
     * Enums that are not StringRepresentable fall back to the lowercased constant name here; the
     * game's property requires StringRepresentable.
     */
    public String m_6940_(T v) { return v instanceof StringRepresentable s ? s.m_7912_() : v.name().toLowerCase(java.util.Locale.ROOT); }

    public Optional<T> m_6215_(String s) {
        for (T t : values) if (m_6940_(t).equals(s)) return Optional.of(t);
        return Optional.empty();
    }
}
