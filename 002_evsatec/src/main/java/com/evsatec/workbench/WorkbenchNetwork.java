/*
 * Owns the workbench's own SimpleChannel and registers its two message types: WorkbenchC2S going
 * to the server and WorkbenchS2C going to the client, both consumed on the main thread. register
 * has to run before any send, and later calls return at once. The send helpers wrap the channel
 * for a single player or for the server.
 */
package com.evsatec.workbench;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 工作台模块的独立网络通道:
 * C2S 交互请求 + S2C 状态/打击事件同步。
 */
public final class WorkbenchNetwork {

    private WorkbenchNetwork() {
    }

    /**
     * Both sides compare this string. A peer with a different version fails the check, while an
     * absent channel or a vanilla peer is accepted.
     */
    private static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("workbench"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> PROTOCOL.equals(v) || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v)
    );

    private static boolean registered;

    /** 注册消息; 重复调用无效 */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids follow registration order, giving WorkbenchC2S 0 and WorkbenchS2C 1, so both sides
        // must register in this same order.
        int id = 0;
        CHANNEL.messageBuilder(WorkbenchC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WorkbenchC2S::encode)
                .decoder(WorkbenchC2S::new)
                .consumerMainThread(WorkbenchC2S::handle)
                .add();
        CHANNEL.messageBuilder(WorkbenchS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WorkbenchS2C::encode)
                .decoder(WorkbenchS2C::new)
                .consumerMainThread(WorkbenchS2C::handle)
                .add();
    }

    /** 仅发给单个玩家 */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Sends nothing to a player whose f_8906_ is null.
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
