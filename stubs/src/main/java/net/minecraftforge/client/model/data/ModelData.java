// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client.model.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Extra per-block data a model may read when building its quads; EMPTY carries none. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Collections.emptyMap());

    private final Map<Object, Object> properties;

    private ModelData(Map<Object, Object> properties) {
        this.properties = properties;
    }

    public static ModelData of(Map<Object, Object> properties) {
        return new ModelData(Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    public Object get(Object property) {
        return properties.get(property);
    }
}
