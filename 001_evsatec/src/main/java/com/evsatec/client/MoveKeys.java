/*
 * Registers the vanish and grab key bindings and reads them once per client tick, at tick start. A
 * vanish fires on a fresh press, but only when a near enemy or a qualifying recent hit allows it,
 * and it may then hold down a shared jump key. Each grab click either goes to an active rush
 * prompt on the same key or becomes a server grab request that carries a target id from hint. The
 * static fields carry the edge state and the cooldown from one tick to the next.
 */
package com.evsatec.client;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.net.GrabC2S;
import com.evsatec.net.VanishC2S;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Vanish and grab key bindings. Vanish fires on a fresh press when an enemy is near or a
 * melee hit just landed; grab sends a grab request, or accepts an active rush prompt that
 * shares its key.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MoveKeys {

    /**
     * The vanish context is active whenever f_91080_ is null. It conflicts with in-game bindings,
     * so the default Space bind is reported as clashing with jump, which the jump suppression
     * below handles.
     */
    private static final IKeyConflictContext IN_FIGHT = new IKeyConflictContext() {
        @Override public boolean isActive() { return Minecraft.m_91087_().f_91080_ == null; }
        @Override public boolean conflicts(IKeyConflictContext other) { return other == KeyConflictContext.IN_GAME; }
    };

    /**
     * The grab key only counts as active during a fight: there is a crosshair enemy compared
     * against 100.0 that is a non-player or an engaged player, or enemyNear finds one within
     * radius 8. An active rush prompt overrides all of this.
     */
    private static final IKeyConflictContext GRAB_CONTEXT = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer p = mc.f_91074_;
            if (mc.f_91080_ != null || p == null || !GalaxyConfig.client().grabKey
                    || FightPrefsClient.allOff()) {
                return false;
            }
            if (RushPrompt.active()) return true; // lets the press reach the rush prompt
            LivingEntity crosshair = EnemyTarget.current(mc);
            if (crosshair != null && !FightPrefsClient.allows(crosshair)) return false;
            return (crosshair != null && (!(crosshair instanceof Player)
                            || EnemyTarget.isFighting(crosshair))
                    && crosshair.m_20280_(p) < 100.0)
                    || enemyNear(mc, p, 8.0);
        }
        @Override public boolean conflicts(IKeyConflictContext other) {
            // Conflicting with itself as well as in-game contexts lets Forge flag two bindings
            // that both use this context.
            return other == KeyConflictContext.IN_GAME || other == this;
        }
    };

    public static final KeyMapping VANISH = new KeyMapping("key.evsatec.vanish", IN_FIGHT,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.evsatec");
    public static final KeyMapping GRAB = new KeyMapping("key.evsatec.grab", GRAB_CONTEXT,
            KeyModifier.SHIFT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "key.categories.evsatec");

    private static boolean vanishWasDown;
    private static long lastVanishMs;
    private static boolean suppressJump;

    private MoveKeys() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase is handled, so each tick runs once and before vanilla processes the
        // same key clicks.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // With no player, or with f_91080_ set, the state resets and queued clicks are dropped.
        // Otherwise presses made in that state would fire once play resumes.
        if (p == null || mc.f_91080_ != null) {
            vanishWasDown = false;
            suppressJump = false;
            while (GRAB.m_90859_()) { /* drain */ }
            while (VANISH.m_90859_()) { /* drain */ }
            return;
        }

        boolean vDown = false;
        while (VANISH.m_90859_()) vDown = true; // rebind-safe edge detection
        boolean vHeld = VANISH.m_90857_();
        // vanishWasDown only tracks the held state, so holding the key fires once. A tap within
        // one tick leaves it false, so the next tap can fire again.
        if ((vDown || vHeld) && !vanishWasDown) tryVanish(mc, p);
        vanishWasDown = vHeld;

        // Keep the jump key muted while the vanish key that swallowed it stays held.
        if (suppressJump) {
            if (vHeld) {
                mc.f_91066_.f_92089_.m_7249_(false);
                while (mc.f_91066_.f_92089_.m_90859_()) { /* drained while stripped */ }
            } else {
                suppressJump = false;
            }
        }

        while (GRAB.m_90859_()) {
            // A rush prompt bound to the same key takes the press instead of a grab.
            if (RushPrompt.active() && RushPrompt.KEY.getKey().equals(GRAB.getKey())) {
                RushPrompt.accept();
                continue;
            }
            if (GalaxyConfig.client().grabKey && p.m_6084_() && !FightPrefsClient.allOff())
                GalaxyNetwork.CHANNEL.sendToServer(new GrabC2S(hint(mc)));
        }
    }

    /**
     * A 150 ms cooldown only starts when a request is actually sent, so a rejected press leaves
     * the timer unchanged.
     */
    private static void tryVanish(Minecraft mc, LocalPlayer p) {
        ClientConfig cfg = GalaxyConfig.client();
        if (!cfg.vanishKey || FightPrefsClient.allOff() || !p.m_6084_() || p.m_5833_()
                || EnduranceClient.active() || KnockdownClient.active() || LastStandClient.active()
                || BarrierClient.active() || TournamentClient.active()
                || KiStopClient.active()) return;
        long now = System.currentTimeMillis();
        if (now - lastVanishMs < 150) return;

        boolean hurtNow = false;
        // A hit counts only when the attacker is a living entity other than the player, is also
        // the direct source, and is allowed by the fight preferences.
        if (p.f_20916_ > 0) {
            DamageSource src = p.m_21225_();
            // Unknown damage source: fall back to a close-range enemy check.
            hurtNow = src == null
                    ? enemyNear(mc, p, 4.0)
                    : src.m_7639_() instanceof LivingEntity att && att != p
                            && src.m_7640_() == att && FightPrefsClient.allows(att);
        }
        // A vanish without a qualifying hit still needs an enemy within radius 6. With a hit whose
        // source is null, the check widens from radius 4 to 6.
        if (!hurtNow && !enemyNear(mc, p, 6.0)) return;
        lastVanishMs = now;
        GalaxyNetwork.CHANNEL.sendToServer(new VanishC2S());
        // Vanish shares the jump key: swallow the jump press that triggered it.
        if (hurtNow && VANISH.getKey().equals(mc.f_91066_.f_92089_.getKey())) {
            suppressJump = true;
            mc.f_91066_.f_92089_.m_7249_(false);
            while (mc.f_91066_.f_92089_.m_90859_()) { /* strip the edge */ }
        }
    }

    /** Whether a fight-eligible enemy is in range: the current target first, then an
     *  engaged player nearby, then any visible hostile mob inside the box. */
    private static boolean enemyNear(Minecraft mc, LocalPlayer p, double radius) {
        LivingEntity crosshair = EnemyTarget.current(mc);
        // The target gets three blocks of extra reach. At radius 6 the test compares against 81,
        // so it can match beyond the box used for hostile mobs below.
        if (crosshair != null
                && (!(crosshair instanceof Player)
                        || EnemyTarget.isFighting(crosshair))
                && FightPrefsClient.allows(crosshair)
                && crosshair.m_20280_(p) < (radius + 3.0) * (radius + 3.0)
                && p.m_142582_(crosshair)) {
            return true;
        }
        if (mc.f_91073_ == null) return false;
        // Category 1 gates the engaged-player check. Its meaning lives in FightPrefsClient.
        if (FightPrefsClient.allowsCategory(1)
                && EnemyTarget.fightingPlayerNear(mc, p, radius + 3.0)) {
            return true;
        }
        return !mc.f_91073_.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82400_(radius),
                        e -> e != p && e.m_6084_() && e instanceof Enemy
                                && FightPrefsClient.allows(e)
                                && p.m_142582_(e))
                .isEmpty();
    }

    /**
     * Chooses the grab target id in priority order: a live lock-on target, then f_91076_ if it is
     * a living entity other than the player, then the crosshair enemy. If there is none, it sends
     * -1.
     */
    private static int hint(Minecraft mc) {
        var locked = LockOnEvent.getLockedTarget();
        if (locked != null && locked.m_6084_()) return locked.m_19879_();
        if (mc.f_91076_ instanceof LivingEntity le && le != mc.f_91074_) return le.m_19879_();
        LivingEntity crosshair = EnemyTarget.current(mc);
        return crosshair != null ? crosshair.m_19879_() : -1;
    }

}
