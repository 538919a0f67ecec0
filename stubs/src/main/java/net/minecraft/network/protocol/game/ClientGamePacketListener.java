// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets; each handler does nothing unless the client overrides it. */
public interface ClientGamePacketListener extends PacketListener {
    default void handleSetTitleText(ClientboundSetTitleTextPacket packet) {
    }

    default void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {
    }

    default void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
    }

    default void handleSetTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
    }

    default void handleClearTitles(ClientboundClearTitlesPacket packet) {
    }

    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }
}
