// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod: its description, its file, its mod bus and (once constructed) its instance. */
public class ModContainer {
    private final IModInfo info;
    private final IModFileInfo file;
    private final IEventBus eventBus;
    private Object mod;

    public ModContainer(IModInfo info, IModFileInfo file, IEventBus eventBus) {
        this.info = info;
        this.file = file;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IModFileInfo getModFileInfo() {
        return file;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public Object getMod() {
        return mod;
    }

    public void setMod(Object mod) {
        this.mod = mod;
    }
}
