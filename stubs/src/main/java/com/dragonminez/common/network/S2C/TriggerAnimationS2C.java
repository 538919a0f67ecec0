// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.animation.IPlayerAnimatable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Tells the clients to play (or stop) an animation on a player's model. {@code mode} 0 plays it
 * once, 1 holds it until stopped; {@code targetId} is an entity the animation aims at (-1 none).
 */
public class TriggerAnimationS2C {
    public enum AnimationType {
        KI_ANIMATION,
        KI_ANIMATION_STOP
    }

    private final UUID playerId;
    private final AnimationType type;
    private final int mode;
    private final int targetId;
    private final String animation;

    public TriggerAnimationS2C(UUID playerId, AnimationType type, int mode, int targetId, String animation) {
        this.playerId = playerId;
        this.type = type;
        this.mode = mode;
        this.targetId = targetId;
        this.animation = animation == null ? "" : animation;
    }

    public TriggerAnimationS2C(FriendlyByteBuf buf) {
        this.playerId = buf.m_130259_();
        this.type = buf.m_130066_(AnimationType.class);
        this.mode = buf.readInt();
        this.targetId = buf.readInt();
        this.animation = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerId);
        buf.m_130068_(type);
        buf.writeInt(mode);
        buf.writeInt(targetId);
        buf.m_130070_(animation);
    }

    public AnimationType getType() { return type; }
    public String getAnimation() { return animation; }

    /** On the client: the player's model plays the animation (an empty name stops the ki animation). */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            Player player = mc.f_91073_.m_46003_(playerId);
            if (player instanceof IPlayerAnimatable a) {
                a.dragonminez$playKiAnimation(type == AnimationType.KI_ANIMATION_STOP ? "" : animation, mode == 1);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
