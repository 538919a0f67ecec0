// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A corner of a quad: position (model units / 16) and texture coordinates. */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
