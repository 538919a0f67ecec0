// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.cache.object;

import java.util.List;

/** A model ready to render: its top-level bones. */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
