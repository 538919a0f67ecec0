package com.evsatec.client;

import com.evsatec.npc.GalaxyNpcEntity;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.GeckoLibCache;

/**
 * NPC model: the NPC's own GeckoLib model when it is baked, else the
 * DragonMineZ saga model, else the robotxv fallback.
 */
public class GalaxyNpcModel extends DBSagaModel<GalaxyNpcEntity> {

    /**
     * Shared instance. The constructor is protected, so only subclasses can create others.
     */
    public static final GalaxyNpcModel INSTANCE = new GalaxyNpcModel();

    /** Prefix marking a model name that belongs to DragonMineZ's master models. */
    static final String MASTER = "master_";

    private static final ResourceLocation FALLBACK_MODEL = new ResourceLocation("dragonminez", "geo/entity/enemies/robotxv.geo.json");
    private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation("dragonminez", "textures/entity/enemies/robotxv.png");

    /**
     * Names that give no model are stored as an empty Optional, because ConcurrentHashMap cannot
     * hold null values. Each name is parsed only once.
     */
    private static final Map<String, Optional<ResourceLocation>> CUSTOM = new ConcurrentHashMap<>();
    /** saga name -> whether its DMZ saga model location is valid (checked once). */
    private static final Map<String, Boolean> SAGA_OK = new ConcurrentHashMap<>();

    protected GalaxyNpcModel() {
    }

    /** Parses an NPC's geckolibModelName into a resource, only once. */
    @Nullable
    static ResourceLocation custom(@Nullable String name) {
        // Null and empty names are never cached and always give null.
        if (name == null || name.isEmpty()) return null;
        return CUSTOM.computeIfAbsent(name, n -> {
            // A full resource (namespace:path).
            if (n.indexOf(':') >= 0) {
                // A colon name that fails to parse is cached as empty and is not tried again.
                return Optional.ofNullable(ResourceLocation.m_135820_(n));
            }
            // DMZ master models live under geo/entity/master/.
            if (n.startsWith(MASTER)) {
                return Optional.ofNullable(ResourceLocation.m_135820_(
                        "dragonminez:geo/entity/master/" + n + ".geo.json"));
            }
            // Anything else has no model of its own.
            return Optional.empty();
        }).orElse(null);
    }

    private static boolean loaded(ResourceLocation model) {
        try {
            // A failing cache lookup counts as not baked, so the model falls back. The result is
            // not cached, so a model baked later is picked up on a later call.
            return GeckoLibCache.getBakedModels().containsKey(model);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean sagaOk(String name) {
        return SAGA_OK.computeIfAbsent(name, n -> {
            // A name containing a colon is a full resource and is never treated as a saga name.
            if (n.indexOf(':') >= 0) return false;
            ResourceLocation rl = ResourceLocation.m_135820_("dragonminez:geo/entity/sagas/" + n + ".geo.json");
            return rl != null;
        });
    }

    /** The NPC's own model, only when GeckoLib has it baked. */
    @Nullable
    private static ResourceLocation ownModel(GalaxyNpcEntity animatable) {
        ResourceLocation custom = custom(animatable.getGeckolibModelName());
        return custom != null && loaded(custom) ? custom : null;
    }

    @Override
    public ResourceLocation getModelResource(GalaxyNpcEntity animatable) {
        ResourceLocation own = ownModel(animatable);
        if (own != null) return own;
        return !sagaOk(animatable.getGeckolibModelName()) ? FALLBACK_MODEL : super.getModelResource(animatable);
    }

    @Override
    public ResourceLocation getTextureResource(GalaxyNpcEntity animatable) {
        // This follows the same checks as getModelResource, so a custom model always gets the
        // renderer's texture and the robotxv model gets the robotxv texture.
        if (ownModel(animatable) != null) return GalaxyNpcRenderer.textureOf(animatable);
        return !sagaOk(animatable.getGeckolibModelName()) ? FALLBACK_TEXTURE : super.getTextureResource(animatable);
    }
}
