// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A button that steps through values on each press and reports the new value. */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    @Nullable
    private final Function<T, Tooltip> tooltipSupplier;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue,
                @Nullable Function<T, Tooltip> tooltipSupplier) {
        // Joins name, ": " and value into the label, where the game uses a translatable name-value
        // text that reads the same in English.
        super(x, y, width, height, displayOnlyValue ? valueStringifier.apply(value)
                : Component.m_237119_().m_7220_(name).m_130946_(": ").m_7220_(valueStringifier.apply(value)));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        this.tooltipSupplier = tooltipSupplier;
        updateTooltip();
    }

    private void updateTooltip() {
        m_257544_(tooltipSupplier == null ? null : tooltipSupplier.apply(value));
    }

    /** Every caller cycles through strings, so the builder is one of strings. */
    public static Builder<String> m_168894_(Function<String, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> m_168916_(boolean initialValue) {
        return new Builder<Boolean>(b -> Component.m_237115_(b ? "options.on" : "options.off"))
                .m_232502_(List.of(Boolean.TRUE, Boolean.FALSE)).m_168948_(initialValue);
    }

    public void m_5691_() {
        if (values.isEmpty()) {
            return;
        }
        index = Math.floorMod(index + (shiftDown() ? -1 : 1), values.size());
        value = values.get(index);
        m_93666_(displayOnlyValue ? valueStringifier.apply(value)
                : Component.m_237119_().m_7220_(name).m_130946_(": ").m_7220_(valueStringifier.apply(value)));
        updateTooltip();
        onValueChange.m_168965_(this, value);
    }

    private static boolean shiftDown() {
        return net.minecraft.client.gui.screens.Screen.m_96638_();
    }

    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = new ArrayList<>();
        @Nullable
        private T initialValue;
        private int initialIndex;
        private boolean displayOnlyValue;
        @Nullable
        private Function<T, Tooltip> tooltipSupplier;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> m_232502_(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        public Builder<T> m_168948_(T value) {
            this.initialValue = value;
            int i = values.indexOf(value);
            if (i >= 0) {
                this.initialIndex = i;
            }
            return this;
        }

        public Builder<T> m_168929_() {
            this.displayOnlyValue = true;
            return this;
        }

        public Builder<T> m_232498_(Function<T, Tooltip> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            int index = Math.max(0, values.indexOf(value));
            return new CycleButton<>(x, y, width, height, name, values, index, value, valueStringifier, onValueChange,
                    displayOnlyValue, tooltipSupplier);
        }
    }
}
