// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** A HUD layer with its id. */
public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
