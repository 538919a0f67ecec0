package com.evsatec.client.combos;

import com.evsatec.client.CameraForce;
import com.evsatec.client.armor3d.A3Forced;
import com.evsatec.client.fx.ElementFx;
import com.evsatec.client.realms.RealmClient;
import com.evsatec.combos.ComboFxS2C;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ComboFxClient {

    private ComboFxClient() {}

    /** An elemental hit queued to fire on an entity after a number of ticks. */
    private static final class Due {
        final int entity; final String fx; final int color; final float power; int ticks;
        Due(int entity, String fx, int color, float power, int ticks) {
            this.entity = entity; this.fx = fx; this.color = color; this.power = power; this.ticks = ticks;
        }
    }
    /**
     * Pending hits. Both handle and later stop adding at 64 entries, and anything beyond that is
     * dropped.
     */
    private static final List<Due> DUE = new ArrayList<>();

    /** Applies a combo-effects packet to the client world. */
    public static void handle(ComboFxS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a world or a known entity, the whole packet is ignored.
        if (mc.f_91073_ == null) return;
        Entity e = mc.f_91073_.m_6815_(msg.entityId);
        if (e == null) return;
        boolean self = e == mc.f_91074_;

        // Camera: hold for the longer of the move and the extra effects, capped at 400 ticks.
        if (self) {
            // For example, moveTicks 30 and extraTicks 50 give 50. With no extra effects, the 50
            // is ignored and 30 is held.
            int held = Math.min(400,
                    Math.max(msg.moveTicks, msg.extra.isEmpty() ? 0 : msg.extraTicks));
            CameraForce.hold("combo_fx", held);
        }
        // Forced arm pose.
        if (!msg.move.isEmpty())
            A3Forced.play(e.m_19879_(), msg.move, e.f_19797_, 1.0f, msg.moveTicks, false);
        // Realm effect.
        if (!msg.realm.isEmpty())
            RealmClient.spawn(e, msg.realm, 0f, msg.realmTicks, -1f, -1f, 1f, true, self);
        // Extra puppet effects.
        if (!msg.extra.isEmpty())
            ComboPuppets.spawn(e, msg.extra, msg.extraTicks, msg.color);

        // Elemental impacts: one queued hit per fxAt tick, the last one stronger.
        if (!msg.fx.isEmpty() && ElementFx.canon(msg.fx) != null) {
            // A single fxAt entry counts as the last, so it fires at 1.8. fxAt values are not
            // clamped here, so any value of 1 or less fires on the next tick.
            for (int i = 0; i < msg.fxAt.length && DUE.size() < 64; i++)
                DUE.add(new Due(e.m_19879_(), msg.fx, msg.color,
                        i == msg.fxAt.length - 1 ? 1.8f : 0.9f, msg.fxAt[i]));
        }
    }

    /** Queues an effect to fire after the given number of ticks. */
    public static void later(int entityId, String fx, int color, float power, int ticks) {
        if (fx == null || fx.isEmpty() || DUE.size() >= 64) return;
        // Negative delays become 0. Both 0 and 1 fire on the first end-of-tick.
        DUE.add(new Due(entityId, fx, color, power, Math.max(0, ticks)));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DUE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world drops every pending hit rather than carrying it over.
        if (mc.f_91073_ == null) { DUE.clear(); return; }
        if (mc.m_91104_()) return; // game paused: keep the queue as it is
        Iterator<Due> it = DUE.iterator();
        while (it.hasNext()) {
            Due d = it.next();
            // Pre-decrement: a hit queued with ticks 3 fires on the third end-of-tick.
            if (--d.ticks > 0) continue;
            it.remove();
            // The entity is looked up at fire time. If it is gone, the hit is removed without
            // effect.
            Entity e = mc.f_91073_.m_6815_(d.entity);
            if (e != null) ElementFx.hit(d.fx, e, d.color, d.power);
        }
    }
}
