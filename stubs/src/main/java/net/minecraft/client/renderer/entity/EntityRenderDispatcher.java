// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

/**
 * Finds each entity's renderer by its type (set by the renderer registration), a player's by its skin
 * model, and hands the render call on.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, PlayerRenderer> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private boolean shouldRenderShadow = true;

    public <E extends Entity> void register(EntityType<? extends E> type, EntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }

    /** The player renderer of a skin model ("default" or "slim"). */
    public void registerPlayer(String skinModel, PlayerRenderer renderer) {
        playerRenderers.put(skinModel, renderer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            PlayerRenderer renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        // The game's version also applies the renderer's offset and draws shadow, fire and
        // hitboxes; this one only translates and renders.
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    public void m_114468_(boolean renderShadow) {
        // Stored only; no render here reads it, whereas the game's skips shadows when false.
        this.shouldRenderShadow = renderShadow;
    }

    /** Squared distance from the camera to the entity. */
    public double m_114471_(Entity entity) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        return camera.m_90583_().m_82557_(entity.m_20182_());
    }

    public Quaternionf m_253208_() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_253121_();
    }

    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }
}
