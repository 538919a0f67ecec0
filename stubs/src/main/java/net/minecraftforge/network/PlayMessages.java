// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

/** The loader's own play messages. */
public class PlayMessages {
    private PlayMessages() {
    }

    /**
     * Tells clients to spawn a mod entity. The stand-in game's client shares the local server's
     * entities, so handling it adds nothing.
     */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;

        public SpawnEntity(Entity entity) {
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            buf.writeInt(entity.m_19879_());
        }

        @Override
        public void m_5797_(ClientGamePacketListener listener) {
        }
    }
}
