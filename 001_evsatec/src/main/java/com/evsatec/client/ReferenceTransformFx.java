/*
 * Drives the client-side visuals of a reference transformation scene playback. Each tick, tick
 * walks the scene's "fx" array and keeps only the entries that match the current phase name, the
 * ground or air flags and a [de, ate] time window. It turns the position inside that window into a
 * progress value u and hands it to renderFx, which spawns particles according to "tipo". The
 * playback's fired set marks when an entry first enters its window, so one-shot effects spawn once
 * while repeating ones are gated on p.age modulo a period. hud draws letterbox bars, fading
 * flashes, a title card and a skip hint, and both paths share the colour parsing in color and mix.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.fx.ReferenceScenes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ReferenceTransformFx {
    /**
     * Holds each unsupported fx type that has already been logged, so the warning is printed once
     * per type rather than on every tick.
     */
    private static final Set<String> WARNED = new HashSet<>();

    /**
     * Accepts the names "branco" and "preto", "#RRGGBB" hex, a recursive {"mix":[a,b,t]} blend, or
     * an array of 0..1 floats scaled to 0..255; for example [1,0.5,0] gives 255<<16 | 127<<8 | 0 =
     * 0xFF7F00. No alpha byte is produced.
     */
    static int color(JsonElement e, int fallback) {
        if (e == null) return fallback;
        if (e.isJsonPrimitive()) {
            String s = e.getAsString();
            if (s.equals("branco")) return 0xFFFFFF;
            if (s.equals("preto")) return 0x000000;
            // A malformed hex string is swallowed here, and none of the later checks match a
            // primitive, so the fallback is returned.
            if (s.startsWith("#")) try { return Integer.parseInt(s.substring(1), 16); } catch (NumberFormatException ignored) {}
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("mix")) {
            JsonArray a = e.getAsJsonObject().getAsJsonArray("mix");
            // The mix array needs three entries, and each inner colour falls back to the same
            // fallback.
            return mix(color(a.get(0), fallback), color(a.get(1), fallback), a.get(2).getAsDouble());
        }
        if (e.isJsonArray() && e.getAsJsonArray().size() >= 3) {
            JsonArray a = e.getAsJsonArray();
            return ((int) (a.get(0).getAsDouble() * 255) << 16) | ((int) (a.get(1).getAsDouble() * 255) << 8) | (int) (a.get(2).getAsDouble() * 255);
        }
        return fallback;
    }

    /**
     * Each 8-bit channel is interpolated separately and truncated before shifting, so no value
     * spills into a neighbouring channel.
     */
    static int mix(int a, int b, double t) {
        return ((int) ReferenceScenes.lerp((a >> 16) & 255, (b >> 16) & 255, t) << 16)
                | ((int) ReferenceScenes.lerp((a >> 8) & 255, (b >> 8) & 255, t) << 8)
                | (int) ReferenceScenes.lerp(a & 255, b & 255, t);
    }

    static void tick(ReferenceTransformClient.Playback p, Entity entity, ReferenceScenes.Phase phase) {
        // The aura is forced with the message colour on every tick where the sampled "alfa" track
        // exceeds 0.01, and released otherwise, so the aura follows the track.
        double alpha = p.scene.track("aura", "alfa", phase, 0.0);
        if (alpha > 0.01) DmzAuraForce.force(entity.m_19879_(), 2, p.message.rgb, 2); else DmzAuraForce.release(entity.m_19879_());
        // The index advances for every entry, including skipped ones, so the key "fx:N" stays tied
        // to the entry's position in the array.
        int index = 0;
        for (JsonElement element : ReferenceScenes.arr(p.scene.data, "fx")) {
            JsonObject fx = element.getAsJsonObject();
            String key = "fx:" + index++;
            if (!phase.name().equals(ReferenceScenes.str(fx, "fase", ""))) continue;
            if (fx.has("soNoChao") && fx.get("soNoChao").getAsBoolean() && p.air) continue;
            if (fx.has("soNoAr") && fx.get("soNoAr").getAsBoolean() && !p.air) continue;
            double from = ReferenceScenes.num(fx, "de", 0.0);
            // The window defaults to the whole phase, from 0 to phase.duration(), and is compared
            // against phase.coordinate().
            double to = ReferenceScenes.num(fx, "ate", phase.duration());
            double time = phase.coordinate();
            if (time < from || time > to) continue;
            // Example: with de=1, ate=3 and time=2, u=0.5. Math.max keeps a zero-width window (de
            // == ate) from dividing by zero.
            double u = (time - from) / Math.max(0.0001, to - from);
            // add returns true only the first time this key enters the playback's set, so first is
            // true only on the first tick inside the window.
            boolean first = p.fired.add(key);
            renderFx(p, entity, fx, u, first);
        }
    }

    private static void renderFx(ReferenceTransformClient.Playback p, Entity e, JsonObject f, double u, boolean first) {
        String type = ReferenceScenes.str(f, "tipo", "");
        // The local "origem" offset is rotated by the playback yaw and added to the entity's
        // position.
        Vec3 at = e.m_20182_().m_82549_(ReferenceTransformClient.local(ReferenceTransformClient.vector(f.get("origem")), p.yaw));
        int rgb = color(f.get("cor"), p.message.rgb);
        double radius = ReferenceScenes.range(f, "raio", u, 2.0), height = ReferenceScenes.range(f, "altura", u, 2.0), strength = ReferenceScenes.range(f, "forca", u, 1.0);
        ClientLevel level = p.level; RandomSource random = level.f_46441_;
        switch (type) {
            case "anel_chao", "anel_ar", "ondas_luz" -> {
                // "periodo" is in seconds and is converted to ticks at 20 per second, with a
                // minimum of 1; the default 9.0 gives 180 ticks. Only ondas_luz repeats, and the
                // other ring types fire only on first.
                int period = Math.max(1, (int) Math.round(ReferenceScenes.num(f, "periodo", 9.0) * 20));
                if (!first && !(type.equals("ondas_luz") && p.age % period == 0)) break;
                JsonArray heights = ReferenceScenes.arr(f, "alturas");
                // With no "alturas", the ground ring sits 0.04 above the origin and the others sit
                // at "altura"; otherwise one ring is drawn per listed height.
                if (heights.isEmpty()) ParticleFx.ring(level, at.f_82479_, at.f_82480_ + (type.equals("anel_chao") ? 0.04 : height), at.f_82481_, new Vec3(0, 1, 0), radius, rgb);
                else heights.forEach(h -> ParticleFx.ring(level, at.f_82479_, at.f_82480_ + h.getAsDouble(), at.f_82481_, new Vec3(0, 1, 0), radius, rgb));
            }
            case "coluna_luz", "raios_deus", "raio_ceu" -> {
                // After the first tick in the window, these effects repeat every 8 ticks of p.age.
                if (!first && p.age % 8 != 0) break;
                if (type.equals("raio_ceu")) ParticleFx.bolt(level, at.f_82479_, at.f_82480_, at.f_82481_, new Vec3(0, 1, 0), height, rgb);
                else ParticleFx.pillar(level, at.f_82479_, at.f_82480_, at.f_82481_, (float) height, (float) ReferenceScenes.range(f, "largura", u, 1.0), rgb, 10);
            }
            case "trincas", "cratera", "cacos", "pedras", "estilhaco_ar" -> {
                if (!first) break;
                // One-shot effect: ground is searched below a point 0.3 above the origin, and if
                // none is found, nothing spawns.
                BlockPos ground = ParticleFx.groundBelow(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_);
                if (ground == null) break;
                double y = ParticleFx.surfaceY(level, ground);
                if (type.equals("trincas") || type.equals("cratera")) ParticleFx.crack(level, at.f_82479_, y, at.f_82481_, (float) radius, rgb, 100);
                ParticleFx.debrisBurst(level, at.f_82479_, y, at.f_82481_, (int) ReferenceScenes.num(f, "n", 18.0), 0.25);
            }
            // Glows repeat every third tick, and their size is "tam" multiplied by "forca".
            case "brilho_radiante", "corpo_luz", "casca_corpo" -> { if (p.age % 3 == 0) ParticleFx.glow(level, at.f_82479_, at.f_82480_ + ReferenceScenes.range(f, "centro", u, 0.6) * e.m_20206_(), at.f_82481_, (float) (ReferenceScenes.range(f, "tam", u, 2.0) * strength), rgb); }
            case "brasas", "faiscas_estrela", "estrelas", "lascas_luz" -> {
                // "taxa" is clamped to 1..30 particles per tick, scattered in a disc of the given
                // radius and up to |altura| above the origin. Embers drift up or down following
                // the sign of the height.
                int count = Math.max(1, Math.min(30, (int) ReferenceScenes.num(f, "taxa", 4.0)));
                for (int i = 0; i < count; i++) {
                    double angle = random.m_188500_() * Math.PI * 2, r = random.m_188500_() * radius;
                    double x = at.f_82479_ + Math.cos(angle) * r, z = at.f_82481_ + Math.sin(angle) * r;
                    double y = at.f_82480_ + random.m_188500_() * Math.abs(height);
                    if (type.equals("brasas")) ParticleFx.flame(level, x, y, z, 0, Math.copySign(0.05, height), 0, rgb); else ParticleFx.glint(level, x, y, z, (float) ReferenceScenes.range(f, "tamanho", u, 0.25), rgb);
                }
            }
            case "ki_convergindo", "poeira_espiral", "parede_poeira", "vortice", "galaxia_aura", "nebulosa", "chama_divina" -> {
                // "n" is clamped to 6..32 particles, spaced evenly around a circle that turns
                // 0.05×giro radians per tick of age, with each radius jittered to 65–100%.
                // ki_convergindo aims its velocity at the centre and downward; the other types
                // move tangentially.
                int count = (int) Math.min(32, Math.max(6, ReferenceScenes.num(f, "n", 12.0)));
                double spin = ReferenceScenes.num(f, "giro", 1.0), base = p.age * 0.05 * spin;
                for (int i = 0; i < count; i++) {
                    double angle = base + i * Math.PI * 2 / count, r = radius * (0.65 + 0.35 * random.m_188500_());
                    double x = Math.cos(angle) * r, z = Math.sin(angle) * r, y = random.m_188500_() * height;
                    boolean inward = type.equals("ki_convergindo");
                    double vx = inward ? -x * 0.08 : -Math.sin(angle) * 0.12, vz = inward ? -z * 0.08 : Math.cos(angle) * 0.12;
                    if (type.equals("chama_divina")) ParticleFx.flame(level, at.f_82479_ + x, at.f_82480_ + y, at.f_82481_ + z, vx, 0.12, vz, rgb);
                    else ParticleFx.spark(level, at.f_82479_ + x, at.f_82480_ + y, at.f_82481_ + z, vx, inward ? -y * 0.04 : 0.06, vz, rgb);
                }
            }
            default -> { if (WARNED.add(type)) EvsaTec.LOGGER.warn("Reference transformation FX type not supported: {}", type); }
        }
    }

    /**
     * Runs only while this client has a playback and the "evsatec.reference" camera is active, and
     * samples the phase at the frame's partial tick.
     */
    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        ReferenceTransformClient.Playback p = ReferenceTransformClient.mine();
        if (p == null || !SceneCamera.active("evsatec.reference")) return;
        ReferenceScenes.Phase phase = p.phase(event.getPartialTick());
        GuiGraphics g = event.getGuiGraphics(); int w = g.m_280182_(), h = g.m_280206_();
        JsonObject screen = ReferenceScenes.obj(p.scene.data, "tela");
        // The letterbox fraction defaults to 0.08 of the screen height; for h=480 that gives bars
        // of 38 px at both the top and the bottom.
        double bars = p.scene.track("tela", "letterbox", phase, 0.08); int bar = (int) (h * bars);
        g.m_280509_(0, 0, w, bar, 0xFF000000); g.m_280509_(0, h - bar, w, h, 0xFF000000);
        for (JsonElement el : ReferenceScenes.arr(screen, "clarao")) {
            JsonObject f = el.getAsJsonObject(); if (!phase.name().equals(ReferenceScenes.str(f, "fase", ""))) continue;
            double t = phase.time() - ReferenceScenes.num(f, "t", 0.0), dur = ReferenceScenes.num(f, "dur", 0.2);
            // Flash alpha fades linearly over "dur". With alfa=1, dur=0.2 and t=0.1, alpha =
            // 255×0.5 = 127.
            if (t >= 0 && t < dur) { int alpha = (int) (255 * ReferenceScenes.num(f, "alfa", 1.0) * (1 - t / dur)); g.m_280509_(0, 0, w, h, (alpha << 24) | color(f.get("cor"), 0xFFFFFF)); }
        }
        for (JsonElement el : ReferenceScenes.arr(screen, "cartao")) {
            JsonObject f = el.getAsJsonObject(); if (!phase.name().equals(ReferenceScenes.str(f, "fase", ""))) continue;
            double t = phase.time() - ReferenceScenes.num(f, "t", 0.0), dur = ReferenceScenes.num(f, "dur", 2.0);
            if (t >= 0 && t < dur) {
                // The title is chosen from the scene palette, and any unlisted palette shows the
                // default title.
                String title = switch (p.scene.palette) {
                    case "instinto_sinal" -> "Ultra Instinto Señal";
                    case "instinto_dominado" -> "Ultra Instinto Dominado";
                    case "blue" -> "Super Saiyan Blue";
                    default -> "Super Saiyan God";
                };
                // The title is centred horizontally, 26 px above the bottom letterbox bar.
                g.m_280137_(net.minecraft.client.Minecraft.m_91087_().f_91062_, title, w / 2, h - bar - 26, 0xFFFFFF);
            }
        }
        // The skip hint is drawn on every frame that passes the guard above.
        g.m_280488_(net.minecraft.client.Minecraft.m_91087_().f_91062_, "Esc: saltar", 8, h - 12, 0xFFCCCCCC);
    }
}
