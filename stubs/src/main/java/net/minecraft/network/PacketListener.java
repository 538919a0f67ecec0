// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network;

public interface PacketListener {
}
