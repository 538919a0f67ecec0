// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A box of a bone: its faces, pivot, rotation (radians), size, inflation and mirroring. */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
