// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundClearTitlesPacket implements Packet<ClientGamePacketListener> {
    private final boolean resetTimes;

    public ClientboundClearTitlesPacket(boolean resetTimes) {
        this.resetTimes = resetTimes;
    }

    public ClientboundClearTitlesPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    /** shouldResetTimes */
    public boolean m_178787_() {
        return resetTimes;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeBoolean(resetTimes);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleClearTitles(this);
    }
}
