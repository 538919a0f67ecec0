// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

/** Reads one section of a pack's metadata JSON. */
public interface MetadataSectionSerializer<T> {
    /** getMetadataSectionName */
    String m_7991_();

    /** fromJson */
    T m_6322_(JsonObject json);
}
