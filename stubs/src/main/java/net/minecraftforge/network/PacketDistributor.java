// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Picks which clients get a client-bound message. The stand-in game has one client, whose player on
 * the local server is NetworkHooks.getLocalServerPlayer(); a target says whether that player is among
 * the receivers.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            (s, p) -> p == s.get());
    /** Every player in a dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            (s, p) -> s.get().equals(dimension(p)));
    /** Every player within a radius of a point in a dimension. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(
            (s, p) -> {
                TargetPoint t = s.get();
                return (t.dim == null || t.dim.equals(dimension(p))) && p.m_20275_(t.x, t.y, t.z) < t.r2 * t.r2;
            });
    /** Every player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((s, p) -> true);
    /** Every player tracking the entity (the players in its level), the entity itself excluded. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            (s, p) -> s.get() != p && s.get().m_9236_() == p.m_9236_());
    /** Every player tracking the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            (s, p) -> s.get() == p || s.get().m_9236_() == p.m_9236_());

    private interface Rule<T> {
        boolean includes(Supplier<T> arg, ServerPlayer player);
    }

    private final Rule<T> rule;

    private PacketDistributor(Rule<T> rule) {
        this.rule = rule;
    }

    private static ResourceKey<Level> dimension(ServerPlayer p) {
        return p.m_9236_().m_46472_();
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(p -> p != null && rule.includes(input, p), NetworkDirection.PLAY_TO_CLIENT);
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    /** The receivers of one send. */
    public static class PacketTarget {
        private final Predicate<ServerPlayer> receivers;
        private final NetworkDirection direction;

        PacketTarget(Predicate<ServerPlayer> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** Whether the given player's client receives the message. */
        public boolean includes(ServerPlayer player) {
            return receivers.test(player);
        }
    }

    /** A point, a radius around it and a dimension. */
    public static final class TargetPoint {
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }
    }
}
