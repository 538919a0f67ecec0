package com.evsatec.client.kick;

import com.evsatec.client.BarrierClient;
import com.evsatec.client.EnduranceClient;
import com.evsatec.client.EnemyTarget;
import com.evsatec.client.FightPrefsClient;
import com.evsatec.client.KiStopClient;
import com.evsatec.client.KnockdownClient;
import com.evsatec.client.LastStandClient;
import com.evsatec.client.TournamentClient;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.kick.KickC2S;
import com.evsatec.kick.KickNetwork;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Detecta la pulsacion del boton de patadas y la reenvia al servidor.
 *
 * La tecla solo es "valida" cuando hay un combate en curso: el contexto se
 * desactiva fuera de el, y Forge entonces permite que otra accion use esa
 * misma tecla.
 *
 * Si la tecla coincide con la de tirar-item, se consumen los clicks de
 * tirar-item mientras dura la patada para no soltar el objeto.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class KickClient {

    /** Activo solo en combate. Fuera de el, Forge resuelve la tecla a otra accion. */
    public static final IKeyConflictContext CONTEXT = new IKeyConflictContext() {
        @Override
        public boolean isActive() {
            return KickClient.inFight();
        }

        // Clashes only with in-game bindings and with other bindings in this same context.
        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return other == KeyConflictContext.IN_GAME || other == this;
        }
    };

    /** Tecla Q por defecto. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.kick",
            CONTEXT,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Q,
            "key.categories.evsatec");

    /**
     * Held state from the previous tick, used to detect the press edge. Queued clicks are not
     * stored here.
     */
    private static boolean wasDown;

    /** Se mantiene encendido mientras dure la tecla compartida con tirar-item. */
    private static boolean suppressDrop;

    /**
     * Wall-clock time of the last packet sent, for the 100 ms throttle in tryKick.
     */
    private static long lastSentMs;

    /** Cache de la decision de combate, calculada una vez por tick de juego. */
    private static long cachedTick = Long.MIN_VALUE;
    /**
     * MIN_VALUE never matches a real tick, so the first call after start or logout always
     * recomputes.
     */
    private static boolean cachedFight;

    private KickClient() {
    }

    /**
     * Hay combate si hay un enemigo en mira con intencion de pelea o un
     * enemigo cercano.
     */
    private static boolean inFight() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // These checks skip the cache, so a screen opening or a config change takes effect within
        // the same tick.
        if (mc.f_91080_ != null || p == null || mc.f_91073_ == null
                || p.m_5833_() || !GalaxyConfig.client().kickKey
                || FightPrefsClient.allOff()) {
            return false;
        }

        // La decision no cambia dentro de un tick; el escaneo de entidades
        // no necesita repetirse mas que eso.
        long tick = mc.f_91073_.m_46467_();
        if (tick != cachedTick) {
            cachedTick = tick;
            cachedFight = computeFight(mc, p);
        }
        return cachedFight;
    }

    private static boolean computeFight(Minecraft mc, LocalPlayer p) {
        var target = com.evsatec.client.EnemyTarget.current(mc);
        // Objetivo de un tipo desactivado en las preferencias: no hay combate.
        if (target != null && !FightPrefsClient.allows(target)) {
            return false;
        }
        // The distance is compared as a square, like (radius + 3)² in enemyNear, so 100.0 means 10
        // blocks.
        if (target != null && (!(target instanceof Player) || EnemyTarget.isFighting(target))
                && target.m_20280_(p) < 100.0) {
            return true;
        }
        // Si no, basta un enemigo cercano.
        return enemyNear(mc, p, 8.0);
    }

    /** Enemigo en mira, jugador peleando o monstruo visible dentro del radio. */
    private static boolean enemyNear(Minecraft mc, LocalPlayer p, double radius) {
        var target = com.evsatec.client.EnemyTarget.current(mc);
        if (target != null && (!(target instanceof Player) || EnemyTarget.isFighting(target))
                && FightPrefsClient.allows(target) && target.m_20280_(p) < (radius + 3.0) * (radius + 3.0)
                && p.m_142582_(target)) {
            return true;
        }
        // This runs after the target checks, so a missing level only stops the nearby scans.
        if (mc.f_91073_ == null) {
            return false;
        }
        // Jugadores cercanos en pelea, si esa categoria esta permitida.
        if (FightPrefsClient.allowsCategory(1)
                && EnemyTarget.fightingPlayerNear(mc, p, radius + 3.0)) {
            return true;
        }
        // Only living Enemy instances pass, never the player, and only if the preferences allow
        // them and they are visible.
        return !mc.f_91073_.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && e instanceof Enemy && FightPrefsClient.allows(e)
                        && p.m_142582_(e)).isEmpty();
    }

    /**
     * Si la tecla de patada es la misma que tirar-item (con el mismo
     * modificador).
     */
    public static boolean sharesDropKey() {
        Minecraft mc = Minecraft.m_91087_();
        // The modifier must match as well as the key, so Q alone and Shift+Q are not shared.
        return mc.f_91066_ != null
                && !KEY.m_90862_()
                && KEY.getKey().equals(mc.f_91066_.f_92094_.getKey())
                && KEY.getKeyModifier() == mc.f_91066_.f_92094_.getKeyModifier();
    }

    /** Si el modificador de la tecla esta encendido en este momento. */
    private static boolean modifierActive() {
        return KEY.getKeyModifier().isActive(KEY.getKeyConflictContext());
    }

    /**
     * Estado fisico de la tecla consultado a GLFW. Para tipos que no son
     * teclado ni raton devuelve verdadero.
     */
    private static boolean physicallyDown(Minecraft mc, KeyMapping km) {
        InputConstants.Key k = km.getKey();
        long window = mc.m_91268_().m_85439_();
        if (k.m_84868_() == InputConstants.Type.KEYSYM) {
            // A negative key code means unbound and returns false without querying GLFW.
            return k.m_84873_() >= 0 && InputConstants.m_84830_(window, k.m_84873_());
        }
        if (k.m_84868_() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(window, k.m_84873_()) == GLFW.GLFW_PRESS;
        }
        // For other input types the stuck-key correction below never releases the mapping.
        return true;
    }

    /** Compara en flanco de subida para no spamear mientras la tecla esta sostenida. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // The empty loop drains every queued click.
        if (p == null || mc.f_91080_ != null || mc.f_91073_ == null) {
            wasDown = false;
            suppressDrop = false;
            // Se descartan los clicks encolados para que no disparen una
            // patada al volver al juego.
            while (KEY.m_90859_()) {
            }
            return;
        }

        boolean inFight = CONTEXT.isActive();
        boolean shared = sharesDropKey();

        // Clicks encolados de la tecla de patada.
        boolean sharedDown = false;
        // Queued clicks are drained even out of combat so they cannot pile up. They are then
        // discarded at the !inFight check.
        while (KEY.m_90859_()) {
            sharedDown = true;
        }
        // Con la tecla compartida y el modificador activo, los clicks de
        // tirar-item cuentan como patada y se suprime tirar-item.
        if (inFight && shared && modifierActive()) {
            // Drop clicks count as kicks only in combat, with the key shared and its modifier
            // active.
            while (mc.f_91066_.f_92094_.m_90859_()) {
                sharedDown = true;
            }
            if (sharedDown) {
                suppressDrop = true;
            }
        }

        boolean down = inFight && KEY.m_90857_();
        // Si el estado quedo pegado, manda el estado fisico del boton.
        if (down && !physicallyDown(mc, KEY)) {
            // A mapping still marked down while the key is physically up is forced released, so it
            // cannot count as held.
            KEY.m_7249_(false);
            down = false;
        }
        // Fuera de combate los clicks no cuentan.
        if (!inFight) {
            sharedDown = false;
        }

        // Fires once per press. A queued click or a new hold triggers it, but holding the key
        // keeps down true and blocks repeats.
        boolean pressed = (sharedDown || down) && !wasDown;
        if (pressed) {
            tryKick(mc, p);
        }
        wasDown = down;

        // Con la tecla compartida sostenida se sigue suprimiendo tirar-item.
        if (down && shared) {
            suppressDrop = true;
        }
        // Mientras tirar-item siga fisicamente abajo se vacian sus clicks; al
        // soltarla se apaga la supresion.
        if (suppressDrop) {
            // While drop stays physically held, its clicks are drained every tick. Releasing it,
            // or the keys no longer being shared, ends suppression.
            if (shared && physicallyDown(mc, mc.f_91066_.f_92094_)) {
                while (mc.f_91066_.f_92094_.m_90859_()) {
                }
            } else {
                suppressDrop = false;
            }
        }
    }

    private static void tryKick(Minecraft mc, LocalPlayer p) {
        if (!GalaxyConfig.client().kickKey || FightPrefsClient.allOff() || !p.m_6084_() || p.m_5833_()) {
            return;
        }
        // No se patea mientras otro estado de combate esta activo.
        if (KnockdownClient.active()
                || LastStandClient.active()
                || EnduranceClient.active()
                || BarrierClient.active()
                || TournamentClient.active()
                || KiStopClient.active()) {
            return;
        }
        long now = System.currentTimeMillis();
        // With a send at 1000 ms, the next is allowed from 1100 ms. Earlier presses are dropped,
        // not queued.
        if (now - lastSentMs < 100) {
            return;
        }
        lastSentMs = now;
        // Se envia el objetivo que ve el jugador como pista para el servidor.
        KickNetwork.sendToServer(new KickC2S(hint(mc)));
        p.m_36334_();
    }

    private static int hint(Minecraft mc) {
        // Prioridad: objetivo fijado, entidad en la mira, objetivo actual.
        var locked = LockOnEvent.getLockedTarget();
        if (locked != null && locked.m_6084_()) {
            return locked.m_19879_();
        }
        // The player itself under the crosshair is skipped.
        if (mc.f_91076_ instanceof LivingEntity le && le != mc.f_91074_) {
            return le.m_19879_();
        }
        var target = com.evsatec.client.EnemyTarget.current(mc);
        // -1 is sent when there is no candidate.
        return target != null ? target.m_19879_() : -1;
    }

    /**
     * Lineas para /fightcheck: la tecla, si esta apagada, si hay combate ahora (sin mirar la
     * pantalla abierta, que es el chat) y si otro estado la bloquea.
     */
    public static List<String> report() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        List<String> out = new ArrayList<>();
        out.add("tecla " + KEY.m_90863_().getString() + (sharesDropKey() ? " (la misma que tirar objeto)" : ""));
        if (!GalaxyConfig.client().kickKey) out.add("NO: desactivada en tu config (kickKey)");
        if (FightPrefsClient.allOff()) out.add("NO: tus preferencias de combate la apagan");
        if (p != null && mc.f_91073_ != null && !p.m_5833_()) {
            out.add(computeFight(mc, p) ? "hay combate cerca: la tecla patea"
                    : "sin combate cerca: la tecla queda para su otra accion");
        }
        if (KnockdownClient.active() || LastStandClient.active() || EnduranceClient.active()
                || BarrierClient.active() || TournamentClient.active() || KiStopClient.active()) {
            out.add("NO: otro estado de combate activo");
        }
        return out;
    }

    /** Al salir del mundo no debe quedar una tecla marcada "apretada". */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // lastSentMs is kept, so the 100 ms throttle still applies across worlds.
        wasDown = false;
        suppressDrop = false;
        cachedTick = Long.MIN_VALUE;
    }
}
