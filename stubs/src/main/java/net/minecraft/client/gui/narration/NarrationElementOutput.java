// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Where a widget puts what a screen reader would say. */
public interface NarrationElementOutput {
    void add(String type, Component text);

    /** An output that keeps what it is given, in order. */
    static NarrationElementOutput collecting(List<Component> into) {
        return (type, text) -> into.add(text);
    }
}
