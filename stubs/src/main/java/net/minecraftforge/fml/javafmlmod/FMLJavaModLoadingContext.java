// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;

/** The loading context of the mod being loaded: gives its mod bus. */
public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext active;

    private final ModContainer container;

    private FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext ctx = active;
        if (ctx == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return ctx;
    }

    /** Used by the loader: makes this mod the one being loaded (null when none is). */
    public static void setActive(ModContainer container) {
        active = container == null ? null : new FMLJavaModLoadingContext(container);
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }

    public ModContainer getContainer() {
        return container;
    }
}
