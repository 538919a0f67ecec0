package com.evsatec.client.hud;

import com.evsatec.util.Markup;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the image from a player's TAB row ({@code <img:...>}) as a small,
 * optionally animated sprite just above their nametag.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class NameTagBadge {
    private NameTagBadge() {}

    /**
     * Only the first <img:...> in a row is used; the group is everything up to the next '>'.
     */
    private static final Pattern IMG = Pattern.compile("<img:([^>]+)>");
    /** Icon height in nametag pixels; the width follows the image's per-frame aspect. */
    private static final float HEIGHT = 10f;
    private static final float GAP = 2f;

    /** TAB row → image Fx (or NONE), keyed by the row text, so rows aren't
     *  re-parsed every frame. */
    private static final Map<String, Object> CACHE = new HashMap<>();
    /**
     * A sentinel separates "parsed, no image" from "not cached yet", since get returns null for
     * both.
     */
    private static final Object NONE = new Object();

    @Nullable
    private static Markup.Fx imageOf(UUID id) {
        String row = TabClient.rowOf(id);
        if (row == null || row.isEmpty()) return null;
        // The set of rows is unbounded, so reset the cache once it grows large.
        if (CACHE.size() > 512) CACHE.clear();
        Object o = CACHE.get(row);
        if (o == null) {
            Matcher m = IMG.matcher(row);
            Markup.Fx fx = m.find() ? Markup.image(m.group(1)) : null;
            o = fx == null ? NONE : (Object) fx;
            CACHE.put(row, o);
        }
        return o instanceof Markup.Fx fx ? fx : null;
    }

    /** Mirrors the vanilla nametag visibility rules (invisibility and team
     *  settings), so the icon appears only when the nametag itself shows. */
    private static boolean nameShown(AbstractClientPlayer player, Minecraft mc) {
        // Without a local player there is nothing to compare teams or visibility against.
        if (mc.f_91074_ == null) return false;
        boolean visible = !player.m_20177_(mc.f_91074_);
        Team team = player.m_5647_();
        Team mine = mc.f_91074_.m_5647_();
        if (team == null) return visible;
        return switch (team.m_7470_()) {
            case ALWAYS -> visible;
            case NEVER -> false;
            // A viewer with no team falls back to plain visibility under both HIDE_ rules.
            case HIDE_FOR_OTHER_TEAMS -> mine == null ? visible : team.m_83536_(mine) && (team.m_6259_() || visible);
            case HIDE_FOR_OWN_TEAM -> mine == null ? visible : !team.m_83536_(mine) && visible;
        };
    }

    /**
     * Running last lets other handlers set ALLOW or DENY before this reads the result.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        if (event.getResult() == Event.Result.DENY) return; // the nametag is denied
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player == mc.m_91288_() || !Minecraft.m_91404_()) return;
        if (player.m_20163_() || player.m_20160_()) return;
        // ALLOW shows the icon regardless; otherwise only alongside the vanilla nametag.
        if (event.getResult() != Event.Result.ALLOW && !nameShown(player, mc)) return;
        double dist = mc.m_91290_().m_114471_(player);
        // The limit is 64 squared (4096), matching the squared distance dist holds.
        if (dist > 64.0 * 64.0) return;

        Markup.Fx fx;
        TabImages.Img img;
        try {
            fx = imageOf(player.m_20148_());
            img = fx == null ? null : TabImages.get(fx.image);
        } catch (RuntimeException e) {
            return; // a bad TAB name / missing asset must never break nametag rendering
        }
        // Zero-sized images are skipped. frameH also divides the width below.
        if (fx == null || img == null || img.w() <= 0 || img.h() <= 0) return;

        // Example: a 16x64 image with 4 frames gives frameH 16 and w = 10 * 16 / 16 = 10.
        int frames = Math.max(1, fx.frames);
        float frameH = (float) img.h() / frames;
        if (frameH <= 0) return;
        float h = HEIGHT;
        float w = h * img.w() / frameH; // keep the image's per-frame aspect
        // The clock is in milliseconds, so dividing by 1000 gives seconds. fps is floored at 0.1
        // so a zero or negative rate still advances. At 2 fps and 3.7 s, frame = 7 % 4 = 3.
        int frame = frames <= 1 ? 0
                : (int) (Util.m_137550_() / 1000.0 * Math.max(0.1f, fx.fps)) % frames;
        // Frames are stacked vertically in one texture; pick this frame's v range.
        float v0 = (float) frame / frames;
        float v1 = (float) (frame + 1) / frames;

        PoseStack pose = event.getPoseStack();
        // Paired with the pop in finally, so the pose stack stays balanced on any return or
        // exception.
        pose.m_85836_();
        try {
            // Lift the icon above the below-name objective line when one is shown.
            float extra = 0f;
            if (dist < 100.0) { // the below-name line is only drawn this close
                Scoreboard sb = player.m_36329_();
                if (sb.m_83416_(2) != null) extra = 0.25875f;
            }
            pose.m_252880_(0, player.m_278726_() + extra, 0);
            // Same billboard and scale as the vanilla nametag; Y points down here,
            // so the icon spans y from -3 (just above the nametag) up to -(3 + h).
            pose.m_252781_(mc.m_91290_().m_253208_());
            // Negative x and y scale flip the axes to match the nametag, which is why y grows
            // downward here.
            pose.m_85841_(-0.025f, -0.025f, 0.025f);
            float x0 = -w / 2f, x1 = w / 2f;
            float y1 = -3f, y0 = y1 - h; // just above the nametag top, upward
            Matrix4f m = pose.m_85850_().m_252922_();
            VertexConsumer vc = event.getMultiBufferSource()
                    .m_6299_(RenderType.m_110497_(img.tex()));
            int light = 15728880;
            // v0 = strip TOP = the upper (smaller-y) corners.
            vc.m_252986_(m, x0, y1, 0).m_6122_(255, 255, 255, 255).m_7421_(0, v1).m_85969_(light).m_5752_();
            vc.m_252986_(m, x1, y1, 0).m_6122_(255, 255, 255, 255).m_7421_(1, v1).m_85969_(light).m_5752_();
            vc.m_252986_(m, x1, y0, 0).m_6122_(255, 255, 255, 255).m_7421_(1, v0).m_85969_(light).m_5752_();
            vc.m_252986_(m, x0, y0, 0).m_6122_(255, 255, 255, 255).m_7421_(0, v0).m_85969_(light).m_5752_();
        } catch (RuntimeException e) {
            return;
        } finally {
            pose.m_85849_();
        }
    }
}
