package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.npc.GalaxyEntities;
import com.evsatec.npc.GalaxyNpcEntity;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/**
 * Cache of render-only {@link GalaxyNpcEntity} instances for the raid menu portraits,
 * keyed by model, texture and tint. The entities are never added to the world.
 *
 * <p>A key whose creation or drawing fails is blacklisted, and the caller keeps its fallback.</p>
 */
public final class RaidPortrait {
    /**
     * Keyed as "model|texture|tint", e.g. "a|b|5"; entries leave only through clear().
     */
    private static final Map<String, LivingEntity> CACHE = new HashMap<>();
    /**
     * clear() leaves this set untouched, so a failed look stays off.
     */
    private static final Set<String> BROKEN = new HashSet<>();

    private RaidPortrait() { }

    /** The cached portrait entity for a look, or null when it cannot be built yet. */
    @Nullable
    public static LivingEntity entity(String model, String texture, int tint) {
        String key = model + "|" + texture + "|" + tint;
        if (BROKEN.contains(key)) return null;
        LivingEntity e = CACHE.get(key);
        Minecraft mc = Minecraft.m_91087_();
        // Rebuild across a world change: the portrait belongs to the level it was created in.
        if (e != null && e.m_9236_() == mc.f_91073_) return e;
        if (mc.f_91073_ == null) return null; // no level to host the entity in yet
        // Class-loading errors are caught too, so a failing look is blacklisted instead of
        // breaking the menu render.
        try {
            GalaxyNpcEntity npc = (GalaxyNpcEntity) ((EntityType<?>) GalaxyEntities.GALAXY_NPC.get()).m_20615_(mc.f_91073_);
            // A null spawn result is treated as a failure as well.
            if (npc == null) { BROKEN.add(key); return null; }
            npc.setLook(model, texture, tint);
            // Cached only after setLook returns; a throwing setLook blacklists the key instead.
            CACHE.put(key, npc);
            return npc;
        } catch (RuntimeException | LinkageError ex) {
            BROKEN.add(key);
            return null;
        }
    }

    /** Drop every cached portrait entity; broken keys stay blacklisted. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Draw the portrait through {@code InventoryScreen}'s entity renderer, clipped to the given box.
     * Returns false when the key is broken or the draw fails, so the caller keeps its fallback.
     */
    public static boolean draw(GuiGraphics g, LivingEntity entity, String key, int x0, int y0, int x1, int y1, float cx, float feetY, float scale, float yaw) {
        if (BROKEN.contains(key)) return false;
        // Example: yaw -20 gives a facing of 160.
        float facing = 180f + yaw;               // menu facing, offset by the row yaw
        // Pin the entity to this facing; the originals are restored afterwards, since the
        // cached entity is shared.
        float yBodyRot = entity.f_20883_, yBodyRotO = entity.f_20884_;
        float yRot = entity.m_146908_(), yRotO = entity.f_19859_;
        float xRot = entity.m_146909_(), xRotO = entity.f_19860_;
        float yHeadRot = entity.f_20885_, yHeadRotO = entity.f_20886_;
        entity.f_20883_ = entity.f_20884_ = facing;
        entity.m_146922_(facing); entity.f_19859_ = facing;
        entity.m_146926_(0f); entity.f_19860_ = 0f;
        entity.f_20885_ = entity.f_20886_ = facing;
        // Set aside the queued effects so the portrait draw does not consume them;
        // they are restored afterwards.
        List<PlayerEffectQueue.AuraRenderEntry> auras = PlayerEffectQueue.getAndClearAuras();
        List<PlayerEffectQueue.SparkRenderEntry> sparks = PlayerEffectQueue.getAndClearSparks();
        List<PlayerEffectQueue.WeaponRenderEntry> weapons = PlayerEffectQueue.getAndClearWeapons();
        List<PlayerEffectQueue.DeferredEffectTask> effects = PlayerEffectQueue.getAndClearEntityEffects();
        Minecraft mc = Minecraft.m_91087_();
        // Paired with the call in finally, so every exit path undoes it.
        g.m_280588_(x0, y0, x1, y1);
        PoseStack pose = g.m_280168_();
        // Saved so finally can unwind back to this pose even when the draw throws partway.
        PoseStack.Pose top = pose.m_85850_();
        pose.m_85836_();
        try {
            // above the backdrop
            pose.m_252880_(0.0F, 0.0F, 120.0F);
            // compress the model's depth
            pose.m_85850_().m_252922_().scale(1f, 1f, 0.25f);
            // roll by PI to draw the model upright
            Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
            // no stun visuals on the portrait
            StunVisuals.suppress = true;
            // Scale is rounded and never below 2.
            InventoryScreen.m_280432_(g, Math.round(cx), Math.round(feetY),
                Math.max(2, Math.round(scale)), rotation, new Quaternionf(), entity);
            // finally still runs before this value returns, restoring state on success too.
            return true;
        } catch (RuntimeException e) {
            EvsaTec.LOGGER.error("[DB Galaxy] Un modelo del menú de raid falló y se desactivó ({}): {}", key, e.toString());
            BROKEN.add(key);
            // Restore render state the failed draw may have left changed.
            mc.m_91290_().m_114468_(true);
            Lighting.m_84931_();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            return false;
        } finally {
            // Reset here so a failed draw cannot leave stun visuals switched off for everything
            // else.
            StunVisuals.suppress = false;
            while (pose.m_85850_() != top && !pose.m_85851_()) pose.m_85849_();
            g.m_280618_();
            // discard whatever the portrait queued, then restore the set-aside effects
            PlayerEffectQueue.getAndClearAuras();
            PlayerEffectQueue.getAndClearSparks();
            PlayerEffectQueue.getAndClearWeapons();
            PlayerEffectQueue.getAndClearEntityEffects();
            // Each saved pose matrix is copied into a fresh stack before re-queueing.
            for (PlayerEffectQueue.AuraRenderEntry a : auras)
                PlayerEffectQueue.addAura(a.player(), a.playerModel(), withPose(a.poseMatrix()),
                    a.partialTick(), a.packedLight());
            for (PlayerEffectQueue.SparkRenderEntry s : sparks)
                PlayerEffectQueue.addSpark(s.player(), s.playerModel(), withPose(s.poseMatrix()),
                    s.partialTick(), s.packedLight());
            for (PlayerEffectQueue.WeaponRenderEntry w : weapons)
                PlayerEffectQueue.addWeapon(w.player(), w.playerModel(), withPose(w.poseMatrix()),
                    w.weaponType(), w.color(), w.partialTick(), w.packedLight());
            for (PlayerEffectQueue.DeferredEffectTask t : effects)
                PlayerEffectQueue.addEntityEffect(t);
            // The shared cached entity gets back every rotation saved above.
            entity.f_20883_ = yBodyRot; entity.f_20884_ = yBodyRotO;
            entity.m_146922_(yRot); entity.f_19859_ = yRotO;
            entity.m_146926_(xRot); entity.f_19860_ = xRotO;
            entity.f_20885_ = yHeadRot; entity.f_20886_ = yHeadRotO;
        }
    }

    // wraps a saved pose matrix in a fresh PoseStack for re-queueing
    private static PoseStack withPose(Matrix4f matrix) {
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(matrix);
        return stack;
    }
}
