// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import software.bernie.geckolib.cache.object.BakedGeoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Effects the player renderer queues while it draws players (auras, ki sparks, ki weapons, other
 * entity effects), drawn later in the frame by the aura renderer. Each entry keeps the pose it
 * was queued with.
 */
public final class PlayerEffectQueue {
    public record AuraRenderEntry(AbstractClientPlayer player, BakedGeoModel playerModel, Matrix4f poseMatrix,
                                  float partialTick, int packedLight) {
    }

    public record SparkRenderEntry(AbstractClientPlayer player, BakedGeoModel playerModel, Matrix4f poseMatrix,
                                   float partialTick, int packedLight) {
    }

    public record WeaponRenderEntry(AbstractClientPlayer player, BakedGeoModel playerModel, Matrix4f poseMatrix,
                                    String weaponType, int color, float partialTick, int packedLight) {
    }

    /** An effect bound to an entity, run when the queue is drawn. */
    public record DeferredEffectTask(Entity entity, Runnable task) {
    }

    private static final List<AuraRenderEntry> AURAS = new ArrayList<>();
    private static final List<SparkRenderEntry> SPARKS = new ArrayList<>();
    private static final List<WeaponRenderEntry> WEAPONS = new ArrayList<>();
    private static final List<DeferredEffectTask> EFFECTS = new ArrayList<>();

    private PlayerEffectQueue() {
    }

    private static Matrix4f pose(PoseStack poseStack) {
        return new Matrix4f(poseStack.m_85850_().m_252922_());
    }

    public static void addAura(AbstractClientPlayer player, BakedGeoModel model, PoseStack poseStack,
                               float partialTick, int packedLight) {
        AURAS.add(new AuraRenderEntry(player, model, pose(poseStack), partialTick, packedLight));
    }

    public static void addSpark(AbstractClientPlayer player, BakedGeoModel model, PoseStack poseStack,
                                float partialTick, int packedLight) {
        SPARKS.add(new SparkRenderEntry(player, model, pose(poseStack), partialTick, packedLight));
    }

    public static void addWeapon(AbstractClientPlayer player, BakedGeoModel model, PoseStack poseStack,
                                 String weaponType, int color, float partialTick, int packedLight) {
        WEAPONS.add(new WeaponRenderEntry(player, model, pose(poseStack), weaponType, color, partialTick, packedLight));
    }

    public static void addEntityEffect(DeferredEffectTask task) {
        EFFECTS.add(task);
    }

    public static List<AuraRenderEntry> getAndClearAuras() {
        List<AuraRenderEntry> out = new ArrayList<>(AURAS);
        AURAS.clear();
        return out;
    }

    public static List<SparkRenderEntry> getAndClearSparks() {
        List<SparkRenderEntry> out = new ArrayList<>(SPARKS);
        SPARKS.clear();
        return out;
    }

    public static List<WeaponRenderEntry> getAndClearWeapons() {
        List<WeaponRenderEntry> out = new ArrayList<>(WEAPONS);
        WEAPONS.clear();
        return out;
    }

    public static List<DeferredEffectTask> getAndClearEntityEffects() {
        List<DeferredEffectTask> out = new ArrayList<>(EFFECTS);
        EFFECTS.clear();
        return out;
    }
}
