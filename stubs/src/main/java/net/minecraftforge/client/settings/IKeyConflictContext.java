// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.settings;

/** When a key mapping is live, and which other contexts share its keys. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
