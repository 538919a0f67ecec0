/*
 * One shared SimpleChannel carries three machine packets: client actions to the server, and views
 * and effects to clients. register must run once before any send. The three helpers send on the
 * channel to a single player, to everyone near a point, or to the server.
 */
package com.evsatec.machines;

import com.evsatec.EvsaTec;
import com.evsatec.machines.net.MachineActionC2S;
import com.evsatec.machines.net.MachineFxS2C;
import com.evsatec.machines.net.MachineViewS2C;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The shared machine packet channel. */
public final class MachineNetwork {
    /**
     * Both acceptance checks require this exact string, so a peer whose channel reports a
     * different protocol is refused.
     */
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("machines"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));

    private static boolean registered;

    private MachineNetwork() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Discriminators follow registration order: action 0, view 1, fx 2. Reordering these calls
        // changes the ids on the wire.
        int id = 0;
        CHANNEL.messageBuilder(MachineActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MachineActionC2S::encode)
                .decoder(MachineActionC2S::new)
                .consumerMainThread(MachineActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(MachineViewS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MachineViewS2C::encode)
                .decoder(MachineViewS2C::new)
                .consumerMainThread(MachineViewS2C::handle)
                .add();
        CHANNEL.messageBuilder(MachineFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MachineFxS2C::encode)
                .decoder(MachineFxS2C::new)
                .consumerMainThread(MachineFxS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Sends nothing while f_8906_ is null, instead of handing the packet to the distributor.
        if (player.f_8906_ == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendNear(Object message, ResourceKey<Level> dimension,
            double x, double y, double z, double radius) {
        // Goes to players in the given dimension within radius of the point.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius, dimension)), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
