// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetActionBarTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetActionBarTextPacket(Component text) {
        this.text = text;
    }

    public ClientboundSetActionBarTextPacket(FriendlyByteBuf buf) {
        this.text = buf.m_130238_();
    }

    /** getText */
    public Component m_179210_() {
        return text;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130083_(text);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleSetActionBarText(this);
    }
}
