// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/** A face of a cube: four vertices, a normal and the side it faces. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {
}
