// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/** The HUD layers in drawing order, fixed once RegisterGuiOverlaysEvent was posted. */
public final class GuiOverlayManager {
    private static List<NamedGuiOverlay> overlays = Collections.emptyList();

    private GuiOverlayManager() {
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return overlays;
    }

    /** Used by the loader after the registration event. */
    public static void init(List<NamedGuiOverlay> ordered) {
        overlays = Collections.unmodifiableList(new ArrayList<>(ordered));
    }
}
