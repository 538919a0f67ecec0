// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;

/**
 * One end of a game connection. Packets sent to it go through its netty pipeline (so handlers placed before
 * "packet_handler" see them) and are then handled by its packet listener.
 */
public class Connection {
    private final EmbeddedChannel channel;
    private PacketListener listener;

    public Connection() {
        this.channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", new SimpleChannelInboundHandler<Packet<?>>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
                handle(packet);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handle(Packet packet) {
        if (listener != null) packet.m_5797_(listener);
    }

    public Channel channel() {
        return channel;
    }

    /** setListener */
    public void m_129505_(PacketListener listener) {
        this.listener = listener;
    }

    /** send: the packet arrives at this end's pipeline and listener */
    public void m_129512_(Packet<?> packet) {
        channel.writeInbound(packet);
    }

}
