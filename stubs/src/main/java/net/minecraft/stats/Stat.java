// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.stats;

/** One statistic: a type and a value of it. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + value;
    }
}
