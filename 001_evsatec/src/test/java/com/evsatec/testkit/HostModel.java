package com.evsatec.testkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.dragonminez.client.render.DMZRendererCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The host's race model, host art that does not ship, as its player renderer finds it in GeckoLib's
 * cache: the host's bone names, each one box (model units, feet at 0).
 */
public final class HostModel {
    /** The corners (bit 0 x, bit 1 y, bit 2 z) of each face, in Direction order: down, up, north, south, west, east. */
    private static final int[][] FACES = {{0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}};

    private HostModel() {
    }

    public static ResourceLocation of(String race) {
        return new ResourceLocation("dragonminez", "geo/entity/races/" + race + ".geo.json");
    }

    /** Puts the race's model in the cache (waist: body with its tail, head, arms) and answers its bones by name. */
    public static Map<String, GeoBone> put(String race) {
        Map<String, GeoBone> bones = new HashMap<>();
        GeoBone waist = bone(bones, null, "waist");
        GeoBone body = bone(bones, waist, "body", -4, 12, -2, 4, 24, 2);
        bone(bones, body, "tail", -1, 10, 2, 1, 12, 8);
        bone(bones, waist, "head", -4, 24, -4, 4, 32, 4);
        bone(bones, waist, "right_arm", -8, 12, -2, -4, 24, 2);
        bone(bones, waist, "left_arm", 4, 12, -2, 8, 24, 2);
        GeckoLibCache.getBakedModels().put(of(race), new BakedGeoModel(List.of(waist)));
        return bones;
    }

    private static GeoBone bone(Map<String, GeoBone> bones, GeoBone parent, String name, float... box) {
        GeoBone bone = new GeoBone(parent, name);
        if (parent != null) parent.getChildBones().add(bone);
        bones.put(name, bone);
        if (box.length == 0) return bone;
        GeoQuad[] quads = new GeoQuad[6];
        for (int f = 0; f < 6; f++) {
            GeoVertex[] v = new GeoVertex[4];
            for (int c = 0; c < 4; c++) {
                int k = FACES[f][c];
                Vector3f at = new Vector3f(box[(k & 1) * 3], box[1 + (k >> 1 & 1) * 3], box[2 + (k >> 2) * 3]).div(16f);
                v[c] = new GeoVertex(at, c == 1 || c == 2 ? 1 : 0, c < 2 ? 0 : 1);
            }
            Direction d = Direction.values()[f];
            quads[f] = new GeoQuad(v, new Vector3f(d.m_122429_(), d.m_122430_(), d.m_122431_()), d);
        }
        bone.getCubes().add(new GeoCube(quads, Vec3.f_82478_, Vec3.f_82478_,
                new Vec3(box[3] - box[0], box[4] - box[1], box[5] - box[2]), 0, false));
        return bone;
    }

    /**
     * Adds a layer, after the others, to the player's host renderer: during each render it hands every
     * bone and the pose at it to {@code seen}. Run the answer to take it off.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Runnable watch(AbstractClientPlayer player, BiConsumer<GeoBone, PoseStack> seen) {
        GeoRenderer renderer = DMZRendererCache.getTPRenderer(player);
        GeoRenderLayer layer = new GeoRenderLayer(renderer) {
            @Override
            public void renderForBone(PoseStack poseStack, GeoAnimatable animatable, GeoBone bone, RenderType renderType,
                                      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                      int packedLight, int packedOverlay) {
                seen.accept(bone, poseStack);
            }
        };
        renderer.getRenderLayers().add(layer);
        return () -> renderer.getRenderLayers().remove(layer);
    }
}
