// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** The baked models and atlases; a model not registered is the missing model, as in the game. */
public class ModelManager implements AutoCloseable {
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missingModel;

    public ModelManager() {
        TextureAtlas blocks = m_119428_(TextureAtlas.f_118259_);
        TextureAtlasSprite missing = blocks.m_118316_(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.m_118071_());
        this.missingModel = new BakedModel() {
            @Override
            public TextureAtlasSprite m_6160_() {
                return missing;
            }
        };
    }

    /**
     * The game has no register method; its models come only from baking resources.
     */
    public void register(ResourceLocation location, BakedModel model) {
        models.put(location, model);
    }

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }

    public TextureAtlas m_119428_(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /**
     * Nothing is released here, whereas the game closes its atlases.
     */
    public void close() {
    }
}
