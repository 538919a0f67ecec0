/*
 * Turns each hit report from the server into client feedback and draws it on the HUD. accept
 * records timestamps for the reticle marker and the bar flash, queues a floating number and plays
 * sounds; outside space it also spawns particles near the impact. capture copies the view and
 * projection matrices and the camera position after particles render. project reuses them so hud
 * can place world-anchored numbers and the enemy bar in GUI pixels later in the same frame. hud
 * ages and removes numbers, draws the marker and calls enemyBar in space, while logout clears the
 * queue and the captured view.
 */
package com.evsatec.client.buildings;

import com.evsatec.EvsaTec;
import com.evsatec.buildings.ShipHitS2C;
import com.evsatec.space.SpaceDims;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Respuesta a los impactos de nave: marcador en la retícula, número que sube
 * donde cayó el golpe, sonido según escudo, casco o reactor, y en el espacio
 * la barra o flecha del enemigo.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipHitFeedback {
    /** Número flotante de un impacto, anclado a su posición en el mundo. */
    private record Pop(Vec3 at, Component text, int color, long born, float drift) {
    }

    /**
     * Live floating numbers in arrival order; accept caps the list at 24 and hud removes each one
     * after 900 ms.
     */
    private static final List<Pop> POPS = new ArrayList<>();
    private static final RandomSource RNG = RandomSource.m_216327_();
    /**
     * Millis of the last hit, driving the 260 ms reticle marker; markerBlocked and markerKill pick
     * its color and length.
     */
    private static long markerAt;
    /**
     * Millis of the last hit, driving the 180 ms white flash and shake of the enemy bar.
     */
    private static long flashAt;
    private static boolean markerBlocked;
    private static boolean markerKill;
    /** View + projection del último frame, capturadas a mitad del render para reproducirlas al dibujar los números. */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    /**
     * Camera position from the same frame as VIEW and PROJ; world points are made relative to it
     * before transforming, and enemyBar measures distance from it.
     */
    private static Vec3 camAt = Vec3.f_82478_;
    /**
     * Stays false until the first capture and again after logout; project returns null while it is
     * false.
     */
    private static boolean haveView;

    private ShipHitFeedback() {
    }

    private static void play(String name, float pitch, float volume, Vec3 at, boolean ui) {
        Minecraft mc = Minecraft.m_91087_();
        SoundEvent ev = SoundEvent.m_262824_(EvsaTec.id(name));
        // UI sounds and sounds without a position play at the listener; all others play in the
        // world at the given point in the blocks category.
        if (ui || at == null) {
            mc.m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(ev, pitch, volume));
        } else {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(ev,
                    SoundSource.BLOCKS, volume, pitch, RNG, at.f_82479_, at.f_82480_, at.f_82481_));
        }
    }

    public static void accept(ShipHitS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignores hits with no world or player and any non-finite coordinate, checked in one step
        // since a single NaN or infinite term makes the sum non-finite.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !Double.isFinite(msg.x() + msg.y() + msg.z())) return;
        long now = System.currentTimeMillis();
        Vec3 at = new Vec3(msg.x(), msg.y(), msg.z());
        boolean space = SpaceDims.isSpace(mc.f_91073_);

        // Both timestamps reset on every hit, blocked ones included.
        markerAt = now;
        markerBlocked = msg.blocked();
        markerKill = msg.killed();
        flashAt = now;

        Component text;
        int color;
        // A kill takes precedence over blocked, which takes precedence over damage; only plain
        // damage shows a number.
        if (msg.killed()) {
            text = Component.m_237115_("evsatec.ship.hit.destroyed");
            color = 0xFFFFD35A;
        } else if (msg.blocked()) {
            text = Component.m_237115_("evsatec.ship.hit.blocked");
            color = 0xFF7FC6FF;
        } else {
            // Damage of 1 or more is rounded to an integer, e.g. 12.6 gives -13%; below 1 it keeps
            // one decimal, e.g. 0.42 gives -0.4%, and Locale.ROOT keeps a dot as the separator.
            text = Component.m_237113_("-" + (msg.damage() >= 1.0F
                    ? Integer.toString(Math.round(msg.damage()))
                    : String.format(Locale.ROOT, "%.1f", msg.damage())) + "%");
            color = msg.target() == 1 ? 0xFFFF5A45 : 0xFFFFB070;
        }
        // Drift is a random horizontal slide of up to 15 px either way over the pop's life.
        POPS.add(new Pop(at, text, color, now, (RNG.m_188501_() - 0.5F) * 30.0F));
        // Once the list passes 24 entries the oldest is dropped.
        if (POPS.size() > 24) POPS.remove(0);

        // Pitch is 0.8 for a blocked hit, 0.7 for a kill and otherwise 1.0 to 1.1; the hitmarker
        // is always a UI sound.
        play("ship.hitmarker", msg.blocked() ? 0.8F : msg.killed() ? 0.7F : 1.0F + RNG.m_188501_() * 0.1F,
                0.6F, null, true);
        // Blocked hits and target 2 use the shield sound, target 1 the reactor sound, and anything
        // else the hull sound.
        String impact = msg.blocked() || msg.target() == 2
                ? "ship.shield_hit"
                : msg.target() == 1 ? "ship.reactor_hit" : "ship.hull_hit";
        // In space the impact sound is non-positional at 0.55 volume; elsewhere it is placed at
        // the hit.
        play(impact, 0.9F + RNG.m_188501_() * 0.2F, space ? 0.55F : 1.0F, at, space);

        // Particles only spawn outside space and within 48 blocks, compared squared.
        if (!space && mc.f_91074_.m_20182_().m_82557_(at) < 48.0D * 48.0D) {
            // Spreads the particles within 0.3 blocks of the hit on each axis: 40 for a kill, 14
            // otherwise.
            for (int i = 0; i < (msg.killed() ? 40 : 14); i++) {
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_, at.f_82479_ + (RNG.m_188500_() - 0.5D) * 0.6D,
                        at.f_82480_ + (RNG.m_188500_() - 0.5D) * 0.6D, at.f_82481_ + (RNG.m_188500_() - 0.5D) * 0.6D,
                        (RNG.m_188500_() - 0.5D) * 0.5D, RNG.m_188500_() * 0.4D, (RNG.m_188500_() - 0.5D) * 0.5D);
            }
            mc.f_91073_.m_7106_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
            // Target 1 adds eight extra particles at the hit point.
            if (msg.target() == 1) {
                for (int i = 0; i < 8; i++) {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
                            (RNG.m_188500_() - 0.5D) * 0.3D, RNG.m_188500_() * 0.3D,
                            (RNG.m_188500_() - 0.5D) * 0.3D);
                }
            }
            if (msg.killed()) mc.f_91073_.m_7106_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
            //Efectos propios del impacto, además de las partículas vanilla.
            ShipCoreFx.hit(at, msg.target(), msg.killed());
        }
    }

    /** La vista se captura tras renderizar las partículas, para proyectar después los puntos del mundo al HUD. */
    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        // Captured once per frame at this stage; hud runs later in the frame and reads these
        // values.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        PROJ.set(event.getProjectionMatrix());
        camAt = event.getCamera().m_90583_();
        haveView = true;
    }

    /** Mundo → coordenada GUI. null: sin vista capturada o detrás de la cámara. El caller decide qué hacer (clamp, ocultar…). */
    static float[] project(Vec3 world) {
        if (!haveView) return null;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 rel = world.m_82546_(camAt);
        Vector4f v = new Vector4f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 1.0F);
        VIEW.transform(v);
        PROJ.transform(v);
        // A w at or below 0.05 means the point is behind or almost on the camera plane, where the
        // divide would flip or blow up the coordinates.
        if (v.w() <= 0.05F) return null;
        float nx = v.x() / v.w();
        float ny = v.y() / v.w();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // Normalized coordinates in -1..1 map to GUI pixels with y flipped, e.g. nx = ny = 0 lands
        // at (w/2, h/2) and ny = 1 lands on the top edge.
        return new float[]{(nx * 0.5F + 0.5F) * w, (1.0F - (ny * 0.5F + 0.5F)) * h};
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing draws without a world or player, or while the GUI is hidden.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        long now = System.currentTimeMillis();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();

        //La barra del enemigo solo existe en el espacio.
        if (SpaceDims.isSpace(mc.f_91073_)) enemyBar(g, w, h, now);

        Iterator<Pop> it = POPS.iterator();
        while (it.hasNext()) {
            Pop p = it.next();
            // t is each pop's life fraction over 900 ms; expired pops are removed before
            // projecting, so off-screen pops still age out.
            float t = (now - p.born) / 900.0F;
            if (t >= 1.0F) {
                it.remove();
                continue;
            }
            float[] screen = project(p.at);
            // Pops behind the camera are skipped this frame but kept in the list.
            if (screen == null) continue;
            // Rise eases out toward 26 px: at t = 0.5 it is 26 * (1 - 0.25) = 19.5.
            float rise = 26.0F * (1.0F - (1.0F - t) * (1.0F - t));
            // Fully opaque until t = 0.75, then linear down to zero, e.g. t = 0.9 gives alpha 102;
            // below 8 the draw is skipped.
            int alpha = Math.round(255.0F * (t < 0.75F ? 1.0F : (1.0F - t) / 0.25F));
            if (alpha < 8) continue;
            // Starts at 1.6x and shrinks to 1x by t = 0.12, e.g. 1.3x at t = 0.06.
            float scale = t < 0.12F ? 1.0F + (0.12F - t) * 5.0F : 1.0F;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(screen[0] + p.drift * t, screen[1] - rise, 0.0F);
            g.m_280168_().m_85841_(scale, scale, 1.0F);
            g.m_280653_(mc.f_91062_, p.text, 0, 0, (alpha << 24) | (p.color & 0xFFFFFF));
            g.m_280168_().m_85849_();
        }

        // The marker lasts 260 ms after the last hit; its alpha falls linearly while the gap opens
        // from 4 to 7 px.
        float mt = (now - markerAt) / 260.0F;
        if (mt < 1.0F) {
            int alpha = Math.round(255.0F * (1.0F - mt));
            int col = markerKill ? 0xFFD35A : markerBlocked ? 0x7FC6FF : 0xFF4A3A;
            int cx = w / 2, cy = h / 2;
            int gap = 4 + Math.round(3.0F * mt);
            // Kills draw six squares per diagonal, other hits four.
            int len = markerKill ? 6 : 4;
            //Cuatro diagonales alrededor de la retícula que se abren mientras se desvanecen.
            for (int i = 0; i < len; i++) {
                int o = gap + i;
                // Each 2x2 square sits o pixels out along one diagonal from the screen center.
                g.m_280509_(cx - o - 1, cy - o - 1, cx - o + 1, cy - o + 1, (alpha << 24) | col);
                g.m_280509_(cx + o - 1, cy - o - 1, cx + o + 1, cy - o + 1, (alpha << 24) | col);
                g.m_280509_(cx - o - 1, cy + o - 1, cx - o + 1, cy + o + 1, (alpha << 24) | col);
                g.m_280509_(cx + o - 1, cy + o - 1, cx + o + 1, cy + o + 1, (alpha << 24) | col);
            }
        }
    }

    /**
     * Con el enemigo en pantalla, una barra con sus escudos y su reactor;
     * fuera de ella, una flecha en el borde con la distancia.
     */
    private static void enemyBar(GuiGraphics g, int w, int h, long now) {
        Minecraft mc = Minecraft.m_91087_();
        ShipBossHud.Assault assault = ShipBossHud.assault();
        Vec3 enemy = ShipModelRenderer.enemyPosition();
        // Draws nothing unless an assault is in a fight and the enemy position is known.
        if (assault == null || !assault.fight() || enemy == null) return;
        double dist = enemy.m_82554_(camAt);

        //La barra se ancla 30 bloques por encima del enemigo.
        float[] screen = project(enemy.m_82520_(0.0D, 30.0D, 0.0D));
        // Bar width in GUI pixels.
        int bw = 128;
        // The anchor only counts as on screen when it is more than 10 px inside every edge;
        // otherwise the edge arrow is drawn instead.
        boolean onScreen = screen != null && screen[0] > 10 && screen[0] < w - 10
                && screen[1] > 10 && screen[1] < h - 10;
        if (!onScreen) {
            //Flecha en el borde, apuntando al enemigo.
            float[] edge = project(enemy);
            float dx, dy;
            // The arrow projects the enemy itself; if it is behind the camera, the direction comes
            // from the horizontal angle to the enemy minus the camera yaw, with a fixed dy of 0.6.
            if (edge == null) {
                //Detrás de la cámara: dirección estimada a partir del yaw.
                Vec3 rel = enemy.m_82546_(camAt);
                float yaw = mc.f_91063_.m_109153_().m_90590_();
                double ang = Math.toRadians(Math.toDegrees(Math.atan2(-rel.f_82479_, rel.f_82481_)) - yaw);
                dx = (float) Math.sin(ang);
                dy = 0.6F;
            } else {
                dx = edge[0] - w / 2.0F;
                dy = edge[1] - h / 2.0F;
            }
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length direction would divide by zero, so nothing is drawn.
            if (len < 0.001) return;
            dx /= len;
            dy /= len;
            // After normalizing, the arrow sits on an ellipse 24 px in from the screen edges along
            // that direction.
            float ax = w / 2.0F + dx * (w / 2.0F - 24.0F);
            float ay = h / 2.0F + dy * (h / 2.0F - 24.0F);
            int col = 0xFFFF5A45;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ax, ay, 0.0F);
            //Flecha de seis cuadros que menguan hacia atrás; la distancia va al lado.
            for (int i = 0; i < 6; i++) {
                // Square i sits 1.2 * i px back from the tip, and integer halving makes the
                // squares 7, 5, 5, 3, 3 and 1 px wide.
                int ox = Math.round(-dx * i * 1.2F), oy = Math.round(-dy * i * 1.2F);
                g.m_280509_(ox - (6 - i) / 2, oy - (6 - i) / 2, ox + (6 - i) / 2 + 1,
                        oy + (6 - i) / 2 + 1, col);
            }
            g.m_280168_().m_85849_();
            String distText = Math.round(dist) + " b";
            // The distance in whole blocks sits 14 px back from the arrow toward the center.
            g.m_280137_(mc.f_91062_, distText, Math.round(ax - dx * 14.0F),
                    Math.round(ay - dy * 14.0F) - 4, 0xFFFFC8B8);
            return;
        }
        // The bar is centered on the anchor's x, and its top follows the anchor's y.
        int x = Math.round(screen[0]) - bw / 2, y = Math.round(screen[1]);
        // flash falls from 1 to 0 over 180 ms after the last hit; while it is above 0 the bar
        // jitters horizontally by up to 1.5 px times flash.
        float flash = Math.max(0.0F, 1.0F - (now - flashAt) / 180.0F);
        int shake = flash > 0.0F ? Math.round((RNG.m_188501_() - 0.5F) * 3.0F * flash) : 0;
        x += shake;
        Component name = Component.m_237115_("evsatec.ship.hud.frigate");
        g.m_280614_(mc.f_91062_, name, x, y - 12, 0xFFFF7A66, true);
        String distText = Math.round(dist) + " b";
        // The distance is right-aligned to the bar's end.
        g.m_280056_(mc.f_91062_, distText, x + bw - mc.f_91062_.m_92895_(distText), y - 12, 0xFFDDE6EE, true);

        //Escudos en segmentos arriba, reactor abajo.
        if (assault != null && assault.shieldsTotal() > 0) {
            int seg = assault.shieldsTotal();
            // Segments split the width with 2 px gaps, e.g. 4 shields give (128 - 6) / 4 = 30 px
            // each; the first shields() segments are filled.
            int sw = (bw - (seg - 1) * 2) / seg;
            for (int i = 0; i < seg; i++) {
                int sx = x + i * (sw + 2);
                g.m_280509_(sx, y - 3, sx + sw, y, 0xC0000000);
                if (i < assault.shields()) g.m_280509_(sx, y - 3, sx + sw, y - 1, 0xFF5AA8FF);
            }
        }
        float value = assault == null ? 1.0F : assault.reactor();
        // trail is never below the current value, so the pale band between valuePx and trailPx
        // shows reactor that was recently lost.
        float trail = Math.max(value, ShipBossHud.trail());
        // The frame flashes white with alpha 255 * flash after a hit and is dark otherwise.
        g.m_280509_(x - 1, y, x + bw + 1, y + 7, (flash > 0.0F) ? (Math.round(255.0F * flash) << 24) | 0xFFFFFF
                : 0xC0000000);
        g.m_280509_(x, y + 1, x + bw, y + 6, 0xFF1A2128);
        int trailPx = Math.round(bw * Mth.m_14036_(trail, 0.0F, 1.0F));
        // Fractions are clamped to 0..1 before scaling, e.g. reactor 0.5 fills 64 px.
        int valuePx = Math.round(bw * Mth.m_14036_(value, 0.0F, 1.0F));
        if (trailPx > valuePx) g.m_280509_(x + valuePx, y + 1, x + trailPx, y + 6, 0xFFF4F4F4);
        g.m_280509_(x, y + 1, x + valuePx, y + 6, 0xFFE8463A);
        g.m_280509_(x, y + 1, x + valuePx, y + 2, 0xFFFF8A70);
        // The label shows while any shield segment remains.
        if (assault != null && assault.shields() > 0) {
            Component shielded = Component.m_237115_("evsatec.ship.hud.shielded");
            g.m_280653_(mc.f_91062_, shielded, x + bw / 2, y + 9, 0xFF9FD0FF);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops queued pops and the captured view so a new session does not project with stale
        // matrices.
        POPS.clear();
        haveView = false;
    }
}
