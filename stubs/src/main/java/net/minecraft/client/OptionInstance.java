// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T newValue) {
        this.value = newValue;
    }

    @Override
    public String toString() {
        return caption;
    }
}
