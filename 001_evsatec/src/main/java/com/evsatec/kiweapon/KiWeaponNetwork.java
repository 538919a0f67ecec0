/*
 * Owns the Ki Weapon network channel, registers its one client-bound message, and offers three
 * ways to send it. A message can go to one player, to the players tracking an entity plus the
 * entity itself, or to players within a radius of a point in a level.
 */
package com.evsatec.kiweapon;

import com.evsatec.EvsaTec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal propio de Ki Weapon para sus efectos (SFX + vfx).
 */
public final class KiWeaponNetwork {

    private static final String PROTOCOL = "1";

    /**
     * Both version predicates accept only the exact PROTOCOL string, so a peer must report "1" on
     * this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            EvsaTec.id("kiweapon"), () -> PROTOCOL,
            v -> PROTOCOL.equals(v), v -> PROTOCOL.equals(v));

    private static boolean registered;

    private KiWeaponNetwork() {}

    public static void register() {
        // The flag makes repeated calls do nothing, so the message is registered once; it gets id
        // 0.
        if (registered) return;
        registered = true;
        int id = 0;

        CHANNEL.messageBuilder(KiWeaponFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(KiWeaponFxS2C::encode)
                .decoder(KiWeaponFxS2C::new)
                .consumerMainThread(KiWeaponFxS2C::handle)
                .add();
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Nothing is sent to a player whose f_8906_ is null.
        if (player.f_8906_ == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToTrackingAndSelf(Object message, Entity entity) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    public static void sendNear(Object message, ServerLevel level,
                                Vec3 at, double radius) {
        // The target point takes at's three coordinates, the radius and level.m_46472_().
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, radius, level.m_46472_())), message);
    }
}
