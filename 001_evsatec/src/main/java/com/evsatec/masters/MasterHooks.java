package com.evsatec.masters;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Narrow seams exposed so sibling opt-in systems can read the master layer without this module
 *  importing them. The defaults are neutral, so an installation without one of those systems is
 *  unaffected; each accessor swallows listener exceptions. */
public final class MasterHooks {
    private MasterHooks() {}

    @FunctionalInterface
    public interface PlayerValue {
        double get(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Held {
        boolean held(UUID attacker, LivingEntity victim);
    }

    /**
     * Shared neutral defaults: additive bonuses start at 0, multiplicative scales start at 1, so
     * an unset hook changes nothing.
     */
    private static final PlayerValue ZERO = p -> 0.0;
    private static final PlayerValue ONE = p -> 1.0;

    /**
     * Read through uiDodge, which falls back to 0.0 only when the listener throws; NaN or negative
     * values pass through unchanged.
     */
    public static volatile PlayerValue uiDodgeBonus = ZERO;
    /** Scale applied to Hakai cooldowns; 1.0 by default. */
    public static volatile PlayerValue hakaiCooldownScale = ONE;
    /** Scale applied to Hakai damage; 1.0 by default. */
    public static volatile PlayerValue hakaiDamageScale = ONE;
    /** Scale applied to Kaioken's drain; 1.0 by default. */
    public static volatile PlayerValue kaiokenDrainScale = ONE;

    @FunctionalInterface
    public interface Signal {
        void signal(ServerPlayer player, String kind, int value);
    }

    /**
     * Read through fire; the default listener ignores every event.
     */
    public static volatile Signal signal = (p, id, v) -> {};

    @FunctionalInterface
    public interface FormGate {
        /** Reason to refuse entering the form, or null to allow. {@code group} is empty if none. */
        @Nullable
        String blocked(ServerPlayer player, String group, String form);
    }

    /**
     * The default allows every form.
     */
    public static volatile FormGate formGate = (p, g, f) -> null;

    /** Hook that can refuse a Hakai cast, returning the reason. Null by default. */
    public static volatile Function<ServerPlayer, String> hakaiGate = p -> null;

    /** The cinematic-combo seam: asks whether striking this target opens a ComboStyle cinematic
     *  (null = the plain animation). */
    @FunctionalInterface
    public interface StyleProvider {
        @Nullable
        ComboStyle style(ServerPlayer player, LivingEntity target);
    }

    /** Notified when a cinematic finishes. */
    @FunctionalInterface
    public interface StyleFinished {
        void finished(ServerPlayer player, LivingEntity victim,
                      ComboStyle style, int result, int landed,
                      int perfects, int total);
    }

    /**
     * The default always picks the plain animation.
     */
    public static volatile StyleProvider cinematicStyle = (p, t) -> null;
    public static volatile StyleFinished cinematicFinished =
            (p, v, s, r, l, pf, t) -> {};

    /** Whether {@code attacker} already holds {@code victim} in a combo. */
    public static volatile Held comboHeld = (a, v) -> false;

    /**
     * A null attacker or victim, or a listener throwing a RuntimeException, counts as not held.
     * Errors still propagate, as in every accessor here.
     */
    public static boolean held(UUID attacker, LivingEntity victim) {
        if (attacker == null || victim == null) return false;
        try { return comboHeld.held(attacker, victim); } catch (RuntimeException e) { return false; }
    }

    public static volatile PlayerValue rushBonus = ZERO;

    /** Extra hits the rush adds for {@code player}, clamped to 0..10; 0 if the value is not finite. */
    public static int rushExtra(ServerPlayer player) {
        try {
            double v = rushBonus.get(player);
            // Rounds, then clamps: 2.6 gives 3, 14 gives 10, -3 gives 0. An infinite value would
            // round to the long maximum and clamp to 10, so the finite check maps it to 0 instead.
            return !Double.isFinite(v) ? 0 : (int) Math.max(0, Math.min(10, Math.round(v)));
        } catch (RuntimeException e) { return 0; }
    }

    public static volatile Signal momentum = (p, id, v) -> {};

    /** Forwards a momentum event; the value carries the PvP flag (1 = PvP). */
    public static void momentum(@Nullable ServerPlayer player, String kind, boolean pvp) {
        if (player == null || kind == null) return;
        // A null player or kind is dropped before the listener sees it; pvp true is sent as 1,
        // false as 0.
        try { momentum.signal(player, kind, pvp ? 1 : 0); } catch (RuntimeException ignored) {}
    }

    /**
     * Unlike scale, this does not check the value; only an exception falls back to 0.0.
     */
    public static double uiDodge(ServerPlayer player) {
        try { return uiDodgeBonus.get(player); } catch (RuntimeException e) { return 0.0; }
    }

    public static double scale(PlayerValue value, ServerPlayer player) {
        try {
            double v = value.get(player);
            // NaN, infinite or negative results fall back to 1.0, the neutral scale. Zero is kept,
            // so a listener can scale to nothing. For example, -0.5 gives 1.0 and 0.0 gives 0.0.
            return Double.isFinite(v) && v >= 0 ? v : 1.0;
        } catch (RuntimeException e) { return 1.0; }
    }

    /** Forwards a master event to the seam's listener, contained: a failing listener can never
     *  propagate into the caller. */
    public static void fire(@Nullable ServerPlayer player, String id, int value) {
        if (player == null || id == null) return;
        try { signal.signal(player, id, value); } catch (RuntimeException ignored) {}
    }

    /** The seam's reason to refuse {@code player} entering the named form of the group
     *  ({@code ""} if none); null = allowed, also on listener exception. */
    @Nullable
    public static String gate(ServerPlayer player, String group, String form) {
        // A null or empty form is never refused. A null group is passed on as "", matching the
        // FormGate contract.
        if (player == null || form == null || form.isEmpty()) return null;
        try { return formGate.blocked(player, group == null ? "" : group, form); }
        catch (RuntimeException e) { return null; }
    }

    /** The seam's reason to refuse the hakai cast, or null to allow (or on listener exception). */
    @Nullable
    public static String hakaiBlocked(ServerPlayer player) {
        // The player is passed through unchecked, including null.
        try { return hakaiGate.apply(player); } catch (RuntimeException e) { return null; }
    }

    /** The opt-in cinematic style for this strike, or null for the plain animation. */
    @Nullable
    public static ComboStyle styleFor(ServerPlayer player, LivingEntity target) {
        try { return cinematicStyle.style(player, target); }
        catch (RuntimeException e) { return null; }
    }

    public static void styleFinished(ServerPlayer player, LivingEntity victim,
                                     ComboStyle style, int result, int landed,
                                     int perfects, int total) {
        // Listener failures are swallowed so the cinematic's own cleanup in the caller still runs.
        try { cinematicFinished.finished(player, victim, style, result, landed, perfects, total); }
        catch (RuntimeException ignored) {}
    }
}
