// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.syncher;

/** One kind of synced entity value (byte, int, string...). */
public interface EntityDataSerializer<T> {
    /** createAccessor */
    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
