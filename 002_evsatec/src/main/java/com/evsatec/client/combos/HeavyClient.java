package com.evsatec.client.combos;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.armor3d.A3Forced;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.kiweapon.SlashFx;
import com.evsatec.client.styles.StyleClient;
import com.evsatec.combos.ComboNetwork;
import com.evsatec.combos.HeavyAttackC2S;
import com.evsatec.combos.HeavyFxS2C;
import com.evsatec.config.GalaxyConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * CLIENTE — ataque PESADO del arma en mano.
 *
 *  · Una PULSACIÓN corta del clic derecho (dentro de los TAP_TICKS), sin
 *    pantalla abierta y con el ratón capturado, lanza el siguiente movimiento
 *    pesado del arma.
 *  · La secuencia es cíclica: cada pulso avanza al siguiente movimiento y
 *    vuelve al primero cuando pasa la ventana de la cadena.
 *
 * EL GOLPE se envía al servidor (ComboNetwork → HeavyAttackC2S). Aquí solo se
 * reproduce la animación y se programa el efecto del impacto.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HeavyClient {

    /** Pulsación corta = toque del pesado (ticks). */
    private static final int TAP_TICKS = 5;

    private HeavyClient() {}

    /**
     * Press state of the right button; it resets on release and whenever the player or level is
     * missing.
     */
    private static boolean wasDown;
    private static int downTicks;
    /**
     * Counts END phases only, so it is the clock that chainUntil and readyAt are measured in.
     */
    private static long ticks;
    /** Puntero de la cadena del pesado + ventana de reinicio y enfriamiento. */
    private static int chain;
    private static long chainUntil, readyAt;

    // ---- efectos de los pesados/carga, programados para el tick del impacto --
    private static final class Due {
        /**
         * ticks counts down to the impact, and power scales the shake and effect strength in
         * hitFx.
         */
        final int entity; final A3Registry.HitFx fx; final float power; int ticks;
        Due(int entity, A3Registry.HitFx fx, float power, int ticks) {
            this.entity = entity; this.fx = fx; this.power = power; this.ticks = ticks;
        }
    }
    /**
     * Holds at most 64 pending effects, because play and chargeRelease stop adding at that size.
     */
    private static final List<Due> DUE = new ArrayList<>();

    // -------------------------------------------------------------- detección

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Running in one phase only keeps ticks advancing once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            // Pending effects hold entity ids from the previous level, so they are dropped along
            // with the press state.
            wasDown = false; downTicks = 0; DUE.clear();
            return;
        }
        // efectos programados de los pesados/carga (respeta el pausado).
        if (!mc.m_91104_()) runDue(mc);
        // Solo sin GUI abierta.
        boolean down = mc.f_91080_ == null && rightDown(mc);
        if (down) {
            downTicks++;
        } else {
            // A tap is a release after 1 to TAP_TICKS held ticks; holding for 6 ticks or more does
            // nothing.
            if (wasDown && downTicks > 0 && downTicks <= TAP_TICKS) {
                try {
                    tap(mc, p);
                } catch (RuntimeException | LinkageError ex) {
                    // Un fallo no debe salir del tick del cliente: queda en el
                    // log de depuración.
                    EvsaTec.LOGGER.debug("[DB Galaxy] Ataque pesado: {}", ex.toString());
                }
            }
            downTicks = 0;
        }
        wasDown = down;
    }

    private static boolean rightDown(Minecraft mc) {
        // Reads the physical right mouse button from GLFW rather than a key binding.
        return GLFW.glfwGetMouseButton(mc.m_91268_().m_85439_(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
    }

    private static void tap(Minecraft mc, LocalPlayer p) {
        if (!GalaxyConfig.client().heavyAttacks) return;
        if (!mc.f_91067_.m_91600_()) return;                        // ratón no capturado
        if (p.m_5833_() || !p.m_6084_() || p.m_6117_()) return;     // espectador, muerto o usando ítem
        // Without the channel on the server the attack could not be sent, so nothing is played.
        if (mc.m_91403_() == null
                || !ComboNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_())) return;
        // Bloques con menú, puertas, trampillas, vallas, botones y palancas:
        // el clic es para ellos, no se lanza el pesado.
        if (mc.f_91077_ instanceof BlockHitResult bh && bh.m_6662_() == HitResult.Type.BLOCK
                && mc.f_91073_ != null) {
            BlockPos pos = bh.m_82425_();
            BlockState st = mc.f_91073_.m_8055_(pos);
            if (st.m_60750_(mc.f_91073_, pos) != null
                    || st.m_60734_() instanceof DoorBlock
                    || st.m_60734_() instanceof TrapDoorBlock
                    || st.m_60734_() instanceof FenceGateBlock
                    || st.m_60734_() instanceof ButtonBlock
                    || st.m_60734_() instanceof LeverBlock) return;
        }
        // Ni entidades no vivas ni aldeanos.
        Entity look = mc.f_91076_;
        // Looking at nothing is allowed, and the attack is then sent with target -1.
        if (look != null && (!(look instanceof LivingEntity) || look instanceof AbstractVillager)) return;
        Armor3DModels.HandMoves hm = Armor3DModels.handMoves(p.m_21205_(), Armor3DModels.fullSets(p));
        if (hm == null || hm.moves().heavy().isEmpty() || ticks < readyAt) return;

        List<A3Registry.Heavy> list = hm.moves().heavy();
        // Ventana de reinicio: si pasó, vuelve al primer movimiento; dentro de
        // ella, sigue la cadena.
        int idx = (ticks > chainUntil) ? 0 : Math.floorMod(chain, list.size());
        A3Registry.Heavy h = list.get(idx);
        // This stores the next index, which may equal list.size(); the floorMod above wraps it on
        // the next tap.
        chain = idx + 1;
        // The window closes 30 ticks after the impact, so at = 0.4 s gives 8 + 30 = 38 ticks.
        chainUntil = ticks + Math.round(h.at() * 20f) + 30;
        // The cooldown is at least 4 ticks: 0.1 s rounds to 2 ticks and is raised to 4.
        readyAt = ticks + Math.max(4, Math.round(h.cooldown() * 20f));
        // El golpe se envía al servidor; aquí solo se reproduce la animación.
        ComboNetwork.sendToServer(new HeavyAttackC2S(hm.source(), idx,
                look != null ? look.m_19879_() : -1));
        play(p, h);
    }

    /** Reproduce el pesado en {@code e} y programa su efecto de impacto. */
    static void play(Entity e, A3Registry.Heavy h) {
        // Converts seconds to ticks, and negative values become 0.
        int at = Math.max(0, Math.round(h.at() * 20f));
        // The clip lasts 16 ticks past the impact and at least 10 in total, so at = 8 gives 24.
        A3Forced.play(e.m_19879_(), h.clip(), e.f_19797_, 1f, Math.max(10, at + 16), false);
        // When the queue is full the animation still plays, but without its effect.
        if (h.fx() != null && DUE.size() < 64)
            DUE.add(new Due(e.m_19879_(), h.fx(), 1f, at));
    }

    /** Réplica de un pesado de otra entidad, enviada por el servidor. */
    public static void handle(HeavyFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(msg.entityId);
        if (e == null || e == mc.f_91074_) return; // al jugador local ya lo anima el tap
        A3Registry.ExtraMoves xm = Armor3DModels.parsed().extraMoves.get(msg.source);
        // The index is checked against this client's parsed moves, and a mismatch drops the
        // message.
        if (xm == null || msg.index < 0 || msg.index >= xm.heavy().size()) return;
        play(e, xm.heavy().get(msg.index));
    }

    /** Suelta la CARGA: reproduce la animación del nivel alcanzado y programa
     *  su efecto (escalado por nivel). Devuelve false si no hay clip. */
    public static boolean chargeRelease(Player p, int level) {
        Armor3DModels.HandMoves hm = Armor3DModels.handMoves(p.m_21205_(), Armor3DModels.fullSets(p));
        A3Registry.Charge c = hm == null ? null : hm.moves().charge();
        if (c == null) return false;
        // Level 3 or higher prefers releaseMax; lower levels use release and fall back to
        // releaseMax.
        String clip = (level >= 3 && c.releaseMax() != null) ? c.releaseMax()
                : c.release() != null ? c.release() : c.releaseMax();
        if (clip == null) return false;
        int at = Math.max(0, Math.round(c.at() * 20f));
        A3Forced.play(p.m_19879_(), clip, p.f_19797_, 1f, Math.max(10, at + 16), false);
        // Scales the effect by 1, 1.25 or 1.6, and values above 1.2 also enlarge the slash in
        // hitFx.
        float k = level >= 3 ? 1.6f : level >= 2 ? 1.25f : 1f;
        if (c.fx() != null && DUE.size() < 64) DUE.add(new Due(p.m_19879_(), c.fx(), k, at));
        return true;
    }

    /** Clip de mantener la carga del arma en mano (o null si no hay). */
    @Nullable
    public static String chargeHold(Player p, Set<String> fullSets) {
        Armor3DModels.HandMoves hm = Armor3DModels.handMoves(p.m_21205_(), fullSets);
        A3Registry.Charge c = hm == null ? null : hm.moves().charge();
        return c == null ? null : c.hold();
    }

    private static void runDue(Minecraft mc) {
        if (DUE.isEmpty() || mc.f_91073_ == null) return;
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            // The value is decremented before the test, so a Due with ticks 0 or 1 fires on the
            // next unpaused tick and at = 8 fires on the 8th.
            if (--d.ticks > 0) continue;
            it.remove();
            Entity e = mc.f_91073_.m_6815_(d.entity);
            // An entity that is gone loses its effect, because the entry was already removed.
            if (e == null) continue;
            try {
                hitFx(mc, e, d.fx, d.power);
            } catch (RuntimeException | LinkageError ex) {
                // Un fallo por efecto no mata el tick del cliente ni el resto
                // de los efectos programados.
                EvsaTec.LOGGER.debug("[DB Galaxy] Efecto del ataque pesado: {}", ex.toString());
            }
        }
    }

    private static void hitFx(Minecraft mc, Entity e, A3Registry.HitFx fx, float power) {
        // Power scales only shake and effect strength; volume and pitch stay the same.
        StyleClient.weaponFx(e, fx.sound(), fx.volume(), fx.pitch(),
                fx.shake() * power, fx.fx(), fx.color(), fx.power() * power);
        // El tajo (slash 3D) que sigue a la entidad, desde sus pies.
        A3Registry.Slash sl = fx.slash();
        if (sl != null) {
            Vec3 feet = e.m_20182_();
            // Charge levels 2 and 3 (power 1.25 and 1.6) widen the radius by 1.2 and force the big
            // slash; the seed is derived from the entity id and ticks.
            SlashFx.playFollow(e.m_19879_(), sl.kind(), feet,
                    e.m_146908_(),
                    sl.yaw(), sl.pitch(), sl.roll(),
                    sl.radius() * (power > 1.2f ? 1.2f : 1f), sl.sweep(),
                    sl.reverse(), sl.big() || power > 1.2f, sl.color(),
                    sl.forward(), sl.up(), sl.count(),
                    sl.every(), sl.spread(), sl.speed(), sl.range(),
                    e.m_19879_() * 977L + ticks);
        }
        // Empuje: SOLO al jugador local y sin montura. Mantiene la velocidad
        // previa y suma hasta `lunge` hacia adelante (la mitad en el aire);
        // `hop` garantiza una velocidad vertical mínima.
        if ((fx.lunge() > 0 || fx.hop() > 0) && e == mc.f_91074_ && !e.m_20159_()) {
            Vec3 look = e.m_20154_();
            // Uses only the horizontal look direction; looking straight up or down gives zero, so
            // only hop applies.
            double fl = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            double dx = fl < 1e-4 ? 0 : look.f_82479_ / fl, dz = fl < 1e-4 ? 0 : look.f_82481_ / fl;
            Vec3 v = e.m_20184_();
            double along = v.f_82479_ * dx + v.f_82481_ * dz;
            // This tops forward speed up to lunge and never slows the player: with lunge 0.8 on
            // the ground and 0.3 already forward it adds 0.5, and in the air the target is 0.4.
            double add = Math.max(0, fx.lunge() * (e.m_20096_() ? 1 : 0.5) - along);
            // hop only raises vertical speed and never lowers it.
            e.m_20334_(v.f_82479_ + dx * add,
                    fx.hop() > 0 ? Math.max(v.f_82480_, fx.hop()) : v.f_82480_, v.f_82481_ + dz * add);
        }
    }
}
