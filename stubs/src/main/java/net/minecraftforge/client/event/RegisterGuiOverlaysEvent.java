// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Places HUD layers relative to the game's own ones. Ids are given as paths and take the
 * namespace of the mod being loaded.
 */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private final List<NamedGuiOverlay> ordered = new ArrayList<>();

    public RegisterGuiOverlaysEvent() {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) {
            ordered.add(v.type());
        }
    }

    /** Drawn under every other layer. */
    public void registerBelowAll(String id, IGuiOverlay overlay) {
        ordered.add(0, named(id, overlay));
    }

    /** Drawn just before (under) the layer named other. */
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other), named(id, overlay));
    }

    /** Drawn just after (over) the layer named other. */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        ordered.add(indexOf(other) + 1, named(id, overlay));
    }

    /** Drawn over every other layer. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ordered.add(named(id, overlay));
    }

    /** The layers in drawing order. */
    public List<NamedGuiOverlay> getOrdered() {
        return ordered;
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        if (overlay == null) {
            throw new NullPointerException("Overlay " + id + " is null");
        }
        String namespace;
        try {
            namespace = FMLJavaModLoadingContext.get().getContainer().getModId();
        } catch (IllegalStateException e) {
            namespace = "minecraft";
        }
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (NamedGuiOverlay o : ordered) {
            if (o.id().equals(key)) {
                throw new IllegalStateException("Overlay already registered: " + key);
            }
        }
        return new NamedGuiOverlay(key, overlay);
    }

    private int indexOf(ResourceLocation other) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(other)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown overlay: " + other);
    }
}
