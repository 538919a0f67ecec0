package com.evsatec.client.styles;

import com.evsatec.EvsaTec;
import com.evsatec.client.assetsync.ClientAssets;
import com.evsatec.client.assetsync.ServerSound;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.styles.StyleDef;
import com.evsatec.styles.StylePlayS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Reproduce las vueltas de estilo en el cliente.
 *
 * <p>A la vista propia el efecto es el completo (camara de vuelta, titulos y sacudidas); a la de
 * los demas se omiten la camara y la sacudida, y los titulos y destellos solo juegan si el evento
 * esta marcado como "para todos".
 *
 * <p>Los eventos avanzan en {@code ClientTickEvent}; la camara lee el progreso fraccional en
 * {@code RenderTickEvent} y los titulos en el overlay, para que no vayan a saltos. Si la entidad
 * se va del mundo a mitad de la vuelta, la vuelta se cierra y se suelta la camara propia.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class StyleClient {

    private StyleClient() {
    }

    /** Quien reclama la camara en cliente para las vueltas de estilo. */
    static final String CAM = "evsatec.style";

    private static Map<String, StyleDef> defs = Map.of();
    private static boolean hooked;

    /** Una vuelta en reproduccion, para la vista propia y para la de los demas. */
    private static final class Playback {
        final int entityId;
        final StyleDef def;
        final String formName;
        final Emitters.Colors cols;
        final net.minecraft.util.RandomSource rnd;
        final boolean brief;
        final boolean self;
        final float yaw;
        final float start;
        /**
         * Starts at -1 so that mark 0 runs on the first client tick.
         */
        int lastT = -1;
        boolean cameraOff;

        Playback(int entityId, StyleDef def, String form, Emitters.Colors cols, long seed,
                 boolean brief, boolean self, float yaw) {
            this.entityId = entityId;
            this.def = def;
            this.formName = form;
            this.cols = cols;
            // Seeded from the message, so the same seed always gives the same random sequence for
            // emission.
            this.rnd = net.minecraft.util.RandomSource.m_216335_(seed);
            this.brief = brief;
            this.self = self;
            this.yaw = yaw;
            this.start = SpriteFx.now();
        }

        /** Ultima marca de la vuelta que se debe jugar, ya recortada si es el resumen. */
        int end() {
            return brief ? def.shortTicks : def.ticks;
        }

        /** Pasa un tiempo LOCAL de la vuelta al EJE del estilo (el resumen empieza aqui). */
        int timeline(int localT) {
            return brief ? localT + def.shortStart : localT;
        }
    }

    /** Un titulo en pantalla; se renderiza en el overlay, a ritmo de frame. */
    private record Title(String text, String sub, int color, String style, float start, int dur) {
    }

    /** Vueltas en reproduccion, por id de la entidad que las hace. */
    private static final Map<Integer, Playback> PLAYING = new HashMap<>();

    /** Titulos vivos. */
    private static final List<Title> TITLES = new ArrayList<>();

    /** Engancha la recarga y recompila lo que ya viene del servidor. */
    private static void hook() {
        if (hooked) {
            return;
        }
        // The flag is set before rebuild so that the first call registers the listener only once.
        hooked = true;
        ClientAssets.addListener(StyleClient::rebuild);
        rebuild();
    }

    private static void rebuild() {
        java.util.Map<String, StyleDef> n = new java.util.HashMap<>();
        com.google.gson.JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
        com.google.gson.JsonObject defsJ = styles == null ? null : styles.getAsJsonObject("defs");
        if (defsJ != null) {
            for (var e : defsJ.entrySet()) {
                if (!e.getValue().isJsonObject()) {
                    continue;
                }
                try {
                    // A null result is skipped without a warning. Only exceptions get logged.
                    StyleDef def = StyleDef.parse(e.getValue().getAsJsonObject(), null);
                    if (def != null) {
                        n.put(def.id, def);
                    }
                } catch (RuntimeException ex) {
                    EvsaTec.LOGGER.warn("[Estilos] {} vino mal escrito: {}", e.getKey(), ex.toString());
                }
            }
        }
        // The map is rebuilt and swapped whole, so lookups see either the old set or the new one.
        // Entries are keyed by the parsed id, not the JSON key, and a repeated id keeps the last
        // entry.
        defs = Map.copyOf(n);
        // las animaciones de estilo quedan marcadas para regenerarse
        StyleAnimations.markDirty();
    }

    /** El estilo compilado con este id, o null si aun no llega o no existe. */
    @Nullable
    public static StyleDef def(String id) {
        hook();
        return defs.get(id);
    }

    // ====================== recepcion ======================

    /** El servidor pidio (o corto) una vuelta de estilo. */
    public static void onPlay(StylePlayS2C msg) {
        hook();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        // An empty style name means "stop". Only the local player's playback has a camera to
        // release.
        if (msg.style.isEmpty()) {
            // estilo vacio: se corta la vuelta de la entidad
            Playback old = PLAYING.remove(msg.entityId);
            if (old != null && old.self) {
                com.evsatec.client.SceneCamera.stop(CAM);
            }
            return;
        }
        StyleDef def = defs.get(msg.style);
        // Plays for entities not loaded on this client are dropped, not queued.
        net.minecraft.world.entity.Entity e = level.m_6815_(msg.entityId);
        if (def == null || e == null) {
            return;
        }
        boolean self = e == mc.f_91074_;
        if (!self && !GalaxyConfig.client().styleFxOthers) {
            return; // los efectos ajenos estan apagados
        }
        // el yaw de cuerpo si es viviente (para los offsets con rotacion); el yaw normal si no
        float yaw = e instanceof net.minecraft.world.entity.LivingEntity le ? le.f_20883_
                : e.m_146908_();
        // A new play for the same entity replaces the running one. The 24-bit masks drop any alpha
        // byte from the colours.
        Playback old = PLAYING.put(msg.entityId, new Playback(msg.entityId, def, msg.formName,
                new Emitters.Colors(msg.primary & 0xFFFFFF, msg.secondary & 0xFFFFFF,
                        msg.formColor & 0xFFFFFF),
                msg.seed, (msg.flags & 1) != 0, self, yaw));
        // If the new playback is also the local one, the render tick takes the camera again on its
        // next matching frame.
        if (old != null && old.self) {
            com.evsatec.client.SceneCamera.stop(CAM); // la vuelta propia anterior suelta su camara
        }
    }

    // ====================== tick: eventos ======================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // las animaciones de estilo avanzan aunque no haya vueltas en curso
        StyleAnimations.tick();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null || PLAYING.isEmpty()) {
            return;
        }
        Iterator<Playback> it = PLAYING.values().iterator();
        while (it.hasNext()) {
            Playback pb = it.next();
            // Elapsed ticks are truncated, so a playback started 12.7 ticks ago is at t = 12. Any
            // ticks skipped by a slow client tick are still replayed by the loop below.
            int t = (int) (SpriteFx.now() - pb.start);
            net.minecraft.world.entity.Entity e = level.m_6815_(pb.entityId);
            // end() is inclusive, so with ticks = 40 the marks 0..40 all play. Removal goes
            // through the iterator because the map is being walked.
            if (e == null || !e.m_6084_() || t > pb.end()) {
                // desaparecio o se acabo: a dormir; si llevaba camara propia, se le suelta
                if (pb.self && com.evsatec.client.SceneCamera.active(CAM)) {
                    com.evsatec.client.SceneCamera.stop(CAM);
                }
                it.remove();
                continue;
            }

            // todos los eventos cuyo toque caiga en estos ticks (pueden ser 0, 1 o varios)
            for (int tk = pb.lastT + 1; tk <= t; tk++) {
                run(level, mc, pb, e, tk);
            }
            pb.lastT = t;
        }
    }

    /** ¿Se juega este evento para esta vista? (titulos/camara/sacudida segun quien mire). */
    private static boolean allowed(Playback pb, StyleDef.Ev ev) {
        // Both ends are inclusive: with shortStart 20 and shortTicks 30, events at 20 through 50
        // play.
        if (pb.brief && (ev.at < pb.def.shortStart
                || ev.at > pb.def.shortStart + pb.def.shortTicks)) {
            return false; // fuera del tramo del resumen no juega
        }
        return switch (ev.type) {
            // Poses never play from here.
            case "pose" -> false;
            case "camera" -> pb.self && !pb.brief && !pb.cameraOff
                    && GalaxyConfig.client().styleCamera;
            // Titles and flashes never play in the short version, whatever the viewer.
            case "title", "flash" -> !pb.brief && (pb.self || ev.everyone);
            case "shake" -> pb.self; // solo la vista propia se sacude
            default -> true;
        };
    }

    private static void run(net.minecraft.client.multiplayer.ClientLevel level,
                            net.minecraft.client.Minecraft mc, Playback pb,
                            net.minecraft.world.entity.Entity e, int tk) {
        // densidad de emision segun sea la vista propia o la de los demas
        float density = Emitters.density(e, pb.self);
        // In the short version, local ticks are shifted onto the style's own timeline. With
        // shortStart 20, local tick 5 is style tick 25.
        int t = pb.timeline(tk);
        for (StyleDef.Ev ev : pb.def.events) {
            // Relies on the events being sorted by their mark. Events that come after a later one
            // in the list would never run.
            if (ev.at > t) {
                break; // orden por marca
            }
            if (!allowed(pb, ev)) {
                continue;
            }
            switch (ev.type) {
                case "particles", "sprites" -> {
                    if (t <= ev.end()) { // se emite mientras dure el tramo
                        // A zero or negative duration counts as already complete, which also
                        // avoids dividing by zero. Example: at 10, dur 20, t 15 gives 0.25.
                        float prog = ev.dur <= 0 ? 1f
                                : net.minecraft.util.Mth.m_14036_((t - ev.at) / (float) ev.dur, 0f, 1f);
                        Emitters.emit(level, ev, e, pb.yaw, t - ev.at, prog, pb.cols, pb.rnd,
                                density);
                    }
                }
                default -> {
                    // One-shot events only fire on their exact mark. Every mark is run once, so
                    // they fire once.
                    if (ev.at != t) {
                        break;
                    }
                    switch (ev.type) {
                        case "fx" -> fx(e, ev, pb, t);
                        case "aura" -> com.evsatec.client.BuuRaidClient.handleFx(
                                com.evsatec.net.BuuRaidFxS2C.on((byte) 45, e.m_19879_(), -1,
                                        ev.dur, auraKind(ev.kind), ev.power));
                        case "flash" -> com.evsatec.client.BuuRaidClient.handleFx(
                                com.evsatec.net.BuuRaidFxS2C.on((byte) 33, -1, -1, ev.dur,
                                        color(ev.color, pb, t), ev.power));
                        case "shake" -> {
                            // con la camara del estilo activa, la sacude ella
                            if (com.evsatec.client.SceneCamera.active(CAM)) {
                                com.evsatec.client.SceneCamera.shake(ev.power, ev.dur);
                            } else {
                                com.evsatec.client.ZenkaiClient.shake(ev.power, ev.dur);
                            }
                        }
                        case "title" -> TITLES.add(new Title(fill(ev.text, pb, e),
                                fill(ev.sub, pb, e), color(ev.color, pb, t), ev.style,
                                SpriteFx.now(), ev.dur));
                        case "sound" -> sound(level, mc, e, ev);
                        default -> {
                        }
                    }
                }
            }
        }
    }

    /** Color del evento resuelto con los colores de la vuelta. */
    private static int color(int c, Playback pb, float t) {
        return StyleDef.resolve(c, pb.cols.primary(), pb.cols.secondary(), pb.cols.form(), t);
    }

    private static int auraKind(String s) {
        return switch (s) {
            case "blue" -> 4;
            case "gogeta_blue" -> 7;
            case "rage" -> 9;
            case "silver" -> 8;
            case "wrath" -> 5;
            case "mui" -> 1;
            case "god" -> 3;
            case "legend" -> 2;
            // Unknown aura names fall back to the default kind.
            default -> 6;
        };
    }

    /** Instantaneos visuales: se traducen a los efectos de {@code BuuRaidFxS2C}. */
    private static void fx(net.minecraft.world.entity.Entity e, StyleDef.Ev ev, Playback pb, int t) {
        int col = color(ev.color, pb, t);
        double x = e.m_20185_(), y = e.m_20186_() + ev.y, z = e.m_20189_();
        com.evsatec.net.BuuRaidFxS2C fxMsg = switch (ev.kind) {
            case "boom" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 13, x, y + 1, z,
                    ev.dur, col, 2.5f * ev.power);
            case "impact" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 20, x, y + 1, z,
                    ev.dur, col, 2.0f * ev.power);
            case "sparks" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 24, x, y + 1, z,
                    ev.dur, col, ev.power);
            case "shockwave" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 16, x, y + 0.1, z,
                    ev.dur, col, 6.0f * ev.power);
            case "ground" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 25, x, y + 0.05, z,
                    ev.dur, col, 3.0f * ev.power);
            case "dust_swirl" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 26, x, y + 0.1, z,
                    ev.dur, col, 3.0f * ev.power);
            case "puff" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 21, x, y + 0.5, z,
                    ev.dur, col, 1.5f * ev.power);
            case "debris" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 40, x, y, z,
                    ev.count, 0, ev.power);
            case "rift" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 46, x, y + 8, z,
                    ev.dur, col, ev.power);
            case "barrier" -> com.evsatec.net.BuuRaidFxS2C.on((byte) 38, e.m_19879_(), -1,
                    ev.dur, col, Math.max(1f, 1.5f * ev.power));
            case "charge" -> com.evsatec.net.BuuRaidFxS2C.on((byte) 36, e.m_19879_(), -1,
                    ev.dur, col, 1.4f * ev.power);
            case "pillar" -> com.evsatec.net.BuuRaidFxS2C.on((byte) 41, e.m_19879_(), -1,
                    ev.dur, col, 1.5f * ev.power);
            case "zanzo" -> com.evsatec.net.BuuRaidFxS2C.at((byte) 23, x, y, z,
                    ev.dur, col, ev.power);
            // Unknown kinds produce no effect.
            default -> null;
        };
        if (fxMsg != null) {
            com.evsatec.client.BuuRaidClient.handleFx(fxMsg);
        }
    }

    private static void sound(net.minecraft.client.multiplayer.ClientLevel level,
                              net.minecraft.client.Minecraft mc, net.minecraft.world.entity.Entity e,
                              StyleDef.Ev ev) {
        if (ev.sound.startsWith("file:")) {
            // voz propia del estilo: el volumen baja con la distancia al jugador local
            com.google.gson.JsonObject styles = ClientAssets.index().getAsJsonObject("styles");
            com.google.gson.JsonObject sounds = styles == null ? null : styles.getAsJsonObject("sounds");
            // Strips the "file:" prefix and lower-cases the name to look it up in the index.
            String name = ev.sound.substring(5).toLowerCase(java.util.Locale.ROOT);
            String file = sounds == null || !sounds.has(name) ? null : sounds.get(name).getAsString();
            java.nio.file.Path path = file == null ? null : ClientAssets.file(file);
            if (path != null && mc.f_91074_ != null) {
                double dist = mc.f_91074_.m_20270_(e);
                // Volume falls linearly to zero at 32 blocks. Volume 1 at 16 blocks gives 0.5, and
                // anything at or below 0.02 is not played.
                float vol = (float) (ev.volume * Math.max(0.0, 1.0 - dist / 32.0));
                if (vol > 0.02f) {
                    mc.m_91106_().m_120367_(new ServerSound(path, vol, ev.pitch,
                            net.minecraft.sounds.SoundSource.PLAYERS));
                }
            }
            return;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation
                .m_135820_(ev.sound.contains(":") ? ev.sound : "minecraft:" + ev.sound);
        if (id == null) {
            return;
        }
        // posicional: suena donde esta la entidad
        level.m_7785_(e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                net.minecraft.sounds.SoundEvent.m_262824_(id), net.minecraft.sounds.SoundSource.PLAYERS,
                ev.volume, ev.pitch, false);
    }

    /** Rellena {player}/{form}/{style} en el texto. */
    private static String fill(String text, Playback pb, net.minecraft.world.entity.Entity e) {
        if (text.isEmpty()) {
            return text;
        }
        String style = com.evsatec.client.translate.ServerText.str(pb.def.name);
        // With no form name, the style name stands in. Otherwise the form name is translated,
        // falling back to pretty().
        String form = pb.formName.isEmpty() ? style
                : net.minecraft.network.chat.Component.m_264568_(pb.formName, pretty(pb.formName)).getString();
        // un texto SIN marcas se traduce entero; con marcas se rellena sin traducir
        String t = text.indexOf('{') < 0 ? com.evsatec.client.translate.ServerText.str(text) : text;
        return t
                .replace("{player}", e.m_7755_().getString())
                .replace("{form}", form)
                .replace("{style}", style);
    }

    private static String pretty(String key) {
        // Takes the text after the last dot: "a.b.super" becomes "Super". A key ending in a dot is
        // returned unchanged.
        String last = key.substring(key.lastIndexOf('.') + 1);
        return last.isEmpty() ? key : Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    // ====================== camara + overlay: ritmo de frame ======================

    /**
     * La camara en tercera persona, suave del todo: se calcula en el {@code RenderTickEvent}
     * (start) leyendo la posicion del jugador INTERPOLADA al frame, y se manda al ancla.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        Playback pb = PLAYING.get(mc.f_91074_.m_19879_());
        StyleDef.Ev cam = null;
        float t = 0;
        if (pb != null) {
            t = (SpriteFx.now() - pb.start) + event.renderTickTime;
            for (StyleDef.Ev ev : pb.def.events) {
                // el ultimo tramo que aplique gana (la secuencia de camara dentro del estilo)
                if ("camera".equals(ev.type) && !(ev.at > t)
                        && t < ev.at + ev.dur && allowed(pb, ev)) {
                    cam = ev;
                }
            }
        }
        if (cam == null) {
            // fin de la toma (o de la vuelta): soltar el ancla si la tenia
            if (com.evsatec.client.SceneCamera.active(CAM)) {
                com.evsatec.client.SceneCamera.stop(CAM);
            }
            return;
        }
        if (mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()) {
            // con alguna de estas teclas pulsadas se rinde la camara de la vuelta propia
            pb.cameraOff = true;
            if (com.evsatec.client.SceneCamera.active(CAM)) {
                com.evsatec.client.SceneCamera.stop(CAM);
            }
            return;
        }
        // primer frame del tramo: tomar el ancla; si no se puede, rendirse de la camara propia
        if (!com.evsatec.client.SceneCamera.active(CAM)) {
            if (!com.evsatec.client.SceneCamera.start(CAM)) {
                // A refused start is not retried. The playback continues without its camera.
                pb.cameraOff = true;
                return;
            }
        }
        // The divisor is at least 1 so a zero duration does not divide by zero. At k = 0.5, "in"
        // gives 0.25, "out" gives 0.75 and smooth gives 0.5.
        float k = net.minecraft.util.Mth.m_14036_((t - cam.at) / Math.max(1f, cam.dur), 0f, 1f);
        // la curva de velocidad del tramo
        k = switch (cam.ease) {
            case "linear" -> k;
            case "in" -> k * k;
            case "out" -> 1f - (1f - k) * (1f - k);
            default -> k * k * (3f - 2f * k); // smooth
        };
        StyleDef.Cam a = cam.from;
        StyleDef.Cam b = cam.to;
        float dist = net.minecraft.util.Mth.m_14179_(k, a.distance, b.distance);
        float height = net.minecraft.util.Mth.m_14179_(k, a.height, b.height);
        float angle = net.minecraft.util.Mth.m_14179_(k, a.angle, b.angle);
        float look = net.minecraft.util.Mth.m_14179_(k, a.look, b.look);
        float fov = net.minecraft.util.Mth.m_14179_(k, a.fov, b.fov);
        float roll = net.minecraft.util.Mth.m_14179_(k, a.roll, b.roll);
        // ancla alrededor del jugador, horizontal segun el yaw de la vuelta (su cara)
        net.minecraft.world.entity.Entity e = mc.f_91074_;
        // Player position blended between the previous and current tick. This keeps the camera
        // from stepping at the tick rate.
        double px = net.minecraft.util.Mth.m_14139_(event.renderTickTime, e.f_19854_, e.m_20185_());
        double py = net.minecraft.util.Mth.m_14139_(event.renderTickTime, e.f_19855_, e.m_20186_());
        double pz = net.minecraft.util.Mth.m_14139_(event.renderTickTime, e.f_19856_, e.m_20189_());
        double yawRad = Math.toRadians(pb.yaw + angle);
        // Horizontal direction from the playback yaw plus the shot angle. At yaw 90 with angle 0
        // and dist 4, the camera sits 4 blocks toward -x.
        double fx = -Math.sin(yawRad), fz = Math.cos(yawRad);
        net.minecraft.world.phys.Vec3 pos = new net.minecraft.world.phys.Vec3(
                px + fx * dist, py + height, pz + fz * dist);
        net.minecraft.world.phys.Vec3 target = new net.minecraft.world.phys.Vec3(px, py + look, pz);
        com.evsatec.client.SceneCamera.frame(CAM, pos, target, roll, fov);
    }

    // ====================== titulos en el overlay ======================

    /** Overlay de los titulos de estilo. */
    public static final net.minecraftforge.client.gui.overlay.IGuiOverlay OVERLAY =
            (gui, g, partialTick, width, height) -> render(g, width, height, partialTick);

    private static void render(net.minecraft.client.gui.GuiGraphics g, int width, int height,
                               float pt) {
        if (TITLES.isEmpty()) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) {
            return;
        }
        net.minecraft.client.gui.Font font = mc.f_91062_;
        float now = SpriteFx.now() + pt;
        // Expired titles are pruned here, at frame rate, not in the client tick.
        TITLES.removeIf(title -> now - title.start() > title.dur());
        int row = 0;
        for (Title title : TITLES) {
            float age = now - title.start();
            float k = net.minecraft.util.Mth.m_14036_(age / title.dur(), 0f, 1f);
            // Fades in over the first 5 ticks and out over the last 8. With dur 40 at age 36,
            // alpha is 0.5.
            float in = net.minecraft.util.Mth.m_14036_(age / 5f, 0f, 1f);
            float out = net.minecraft.util.Mth.m_14036_((title.dur() - age) / 8f, 0f, 1f);
            float alpha = Math.min(in, out);
            // Skipped titles do not take a row, so the titles below move up.
            if (alpha <= 0.02f) {
                continue;
            }
            int a = (int) (alpha * 255) << 24;
            float scale = switch (title.style()) {
                case "elegant" -> 2.2f + 0.15f * k;       // sube despacio
                case "glitch" -> 2.6f;                     // se queda quieto y vibra
                // Impact style starts at scale 4.2 and settles to 2.6 once the fade-in ends.
                default -> 2.6f + 1.6f * (1f - in) * (1f - in); // impacto: entra grande y se asienta
            };
            // Rows are 46 px apart, starting a third of the way down the screen.
            int cy = height / 3 + row * 46;
            // el vibrado del glitch: desplazamiento aleatorio cada tantos frames
            float jx = "glitch".equals(title.style()) && (int) (age * 3) % 7 == 0
                    ? (float) (Math.random() * 6 - 3) : 0f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(width / 2f + jx, cy, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            String text = "elegant".equals(title.style()) ? spaced(title.text())
                    : title.text().toUpperCase(java.util.Locale.ROOT);
            int w = font.m_92895_(text);
            g.m_280056_(font, text, -w / 2, -4, a | (title.color() & 0xFFFFFF), true);
            g.m_280168_().m_85849_();
            // la barra fina debajo: crece con la entrada del titulo
            int lw = (int) (Math.min(width * 0.45f, font.m_92895_(text) * scale * 0.6f) * in);
            g.m_280509_(width / 2 - lw, cy + (int) (9 * scale / 2) + 2,
                    width / 2 + lw, cy + (int) (9 * scale / 2) + 3,
                    ((int) (alpha * 200) << 24) | (title.color() & 0xFFFFFF));
            if (!title.sub().isEmpty()) {
                int sw = font.m_92895_(title.sub());
                g.m_280056_(font, title.sub(), width / 2 - sw / 2,
                        cy + (int) (9 * scale / 2) + 7, a | 0xFFFFFF, true);
            }
            row++;
        }
    }

    /**
     * Puts a space between characters: "ABC" becomes "A B C". An empty string stays empty.
     */
    private static String spaced(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    @SubscribeEvent
    public static void onLoggedOut(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        // Leaving the server drops every playback and title. The camera is released so it is not
        // left held into the next session.
        PLAYING.clear();
        TITLES.clear();
        if (com.evsatec.client.SceneCamera.active(CAM)) {
            com.evsatec.client.SceneCamera.stop(CAM);
        }
        StyleAnimations.clear();
    }
}
