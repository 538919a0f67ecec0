package com.evsatec.client;

import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks which entity the local player is currently fighting, fed by lock-on, a held crosshair
 * aim, landed hits and server hints, and remembers recently fought entities for a short while.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class EnemyTarget {

    private EnemyTarget() {}

    /**
     * -1 means no target. current() also resets it to -1 once the held entity is dead, missing or
     * too far away.
     */
    private static int targetId = -1;
    private static long untilMs = 0L;

    /** Entity the crosshair has rested on long enough to count as a deliberate lock-on. */
    private static int aimedId = -1;
    private static long aimedSinceMs = 0L;

    /** Entities the local player recently fought, keyed to the last-fight time. */
    private static final java.util.Map<Integer, Long> FIGHT = new java.util.HashMap<>();
    private static final long FIGHT_MS = 10_000L;

    /** Keeps the target for at least {@code durationMs}; a repeat for the same entity never shortens
     * its window. */
    private static void set(int entityId, long durationMs) {
        long when = System.currentTimeMillis() + durationMs;
        // A different entity always takes the new window, even when it is shorter than the time
        // left. The same entity can only extend its window. E.g. with 5 s left on a hint, a 1.5 s
        // lock-on of another entity cuts the window to 1.5 s.
        if (entityId != targetId || when > untilMs) untilMs = when;
        targetId = entityId;
    }

    /** Server hint: targets this entity for 7 s and records it as fought. */
    public static void hint(int entityId) {
        set(entityId, 7000L);
        fought(entityId);
    }

    private static void fought(int entityId) {
        long now = System.currentTimeMillis();
        // Expired entries are pruned only once the map holds more than 32 entries, so stale
        // entries can linger. Every reader rechecks the age, so they never count.
        if (FIGHT.size() > 32) FIGHT.values().removeIf(t -> now - t > FIGHT_MS);
        FIGHT.put(entityId, now);
    }

    /**
     * True if this entity is the current lock-on target or the local player exchanged blows with it
     * within the last 10 s.
     */
    public static boolean isFighting(@org.jetbrains.annotations.Nullable Entity entity) {
        if (entity == null) return false;
        net.minecraft.world.entity.LivingEntity lock = LockOnEvent.getLockedTarget();
        if (lock != null && lock.m_19879_() == entity.m_19879_()) return true;   // actively locked-on
        Long t = FIGHT.get(entity.m_19879_());
        // Strict < here matches the >= skip in fightingPlayerNear: an entry exactly 10 s old
        // counts as expired in both.
        return t != null && System.currentTimeMillis() - t < FIGHT_MS;
    }

    /** True if the local player recently fought any visible player within {@code maxDist}. */
    public static boolean fightingPlayerNear(Minecraft mc, LocalPlayer lp, double maxDist) {
        if (mc.f_91073_ == null) return false;
        // The live lock-on counts instantly (no need to wait for the post-hit entry).
        net.minecraft.world.entity.LivingEntity lock = LockOnEvent.getLockedTarget();
        if (lock instanceof Player pl && close(lp, pl, maxDist)) return true;
        // A recent fight only counts if that player is still present in the level, alive by the
        // close() checks, and within range.
        if (FIGHT.isEmpty()) return false;
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<Integer, Long> e : FIGHT.entrySet()) {
            if (now - e.getValue() >= FIGHT_MS) continue;
            if (!(mc.f_91073_.m_6815_(e.getKey()) instanceof Player pl)) continue;
            if (close(lp, pl, maxDist)) return true;
        }
        return false;
    }

    private static boolean close(LocalPlayer lp, Player pl, double maxDist) {
        // Compared against maxDist squared, e.g. maxDist 8 needs a value below 64.
        return pl != lp && pl.m_6084_() && !pl.m_5833_()
                && pl.m_20280_(lp) < maxDist * maxDist
                // Only someone in line of sight.
                && lp.m_142582_(pl);
    }

    /** Called when the local player lands a hit. Prefers the cursor target but falls back to the
     * first living entity actually hit. */
    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
        net.minecraft.world.entity.Entity t = event.getCursorTarget();
        // The cursor target is used only if it is living. Otherwise the first living entity in the
        // hit list is used. If there is none, nothing is recorded.
        if (!(t instanceof net.minecraft.world.entity.LivingEntity)) {
            t = null;
            for (net.minecraft.world.entity.Entity e : event.getTargets()) {
                if (e instanceof net.minecraft.world.entity.LivingEntity) { t = e; break; }
            }
        }
        if (t != null) {
            set(t.m_19879_(), 8000L);
            fought(t.m_19879_());
        }
    }

    private static boolean interesting(net.minecraft.world.entity.LivingEntity e) {
        return e instanceof net.minecraft.world.entity.monster.Enemy
                || e instanceof Player
                || e instanceof com.dragonminez.common.init.entities.sagas.DBSagasEntity
                || e instanceof com.evsatec.npc.GalaxyNpcEntity;
    }

    /**
     * The entity currently being fought, or null. Holding the crosshair on a living thing for a beat
     * counts as a deliberate lock-on; the hold window spares drive-by aiming. The target stays for a
     * while after it is lost from sight.
     */
    @org.jetbrains.annotations.Nullable
    public static net.minecraft.world.entity.LivingEntity current(Minecraft mc) {
        LocalPlayer lp = mc.f_91074_;
        if (lp == null || mc.f_91073_ == null) return null;
        long now = System.currentTimeMillis();

        // A live lock-on wins and keeps the target for 1.5 s.
        net.minecraft.world.entity.LivingEntity lock = LockOnEvent.getLockedTarget();
        if (lock != null && lock.m_6084_() && lock != lp) {
            set(lock.m_19879_(), 1500L);
            return lock;
        }

        if (mc.f_91076_ instanceof net.minecraft.world.entity.LivingEntity le && le.m_6084_()
                && le != lp && !le.m_20145_() && interesting(le)) {
            // Aiming at a new entity restarts the hold. After 350 ms on the same one, it becomes
            // the target for 3 s, refreshed on every call while the aim holds.
            if (le.m_19879_() != aimedId) { aimedId = le.m_19879_(); aimedSinceMs = now; }
            else if (now - aimedSinceMs > 350L) set(le.m_19879_(), 3000L);   // held ~0.35 s = lock-on
        } else {
            // The hold resets even if something else is already targeted. Only the window from
            // set() keeps that target alive.
            aimedId = -1;   // aim slipped off — the hold restarts from scratch
        }

        if (targetId < 0 || now > untilMs) return null;
        net.minecraft.world.entity.Entity e = mc.f_91073_.m_6815_(targetId);
        if (e instanceof net.minecraft.world.entity.LivingEntity le && le.m_6084_() && le != lp
                && !(le.m_20280_(lp) > 48.0 * 48.0)) return le;
        targetId = -1;
        return null;
    }

    @SubscribeEvent
    public static void onLoggedOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids do not carry across a disconnect, so every id-keyed state is dropped.
        targetId = -1;
        aimedId = -1;
        FIGHT.clear();
    }
}
