package com.evsatec.client.vip;

import com.evsatec.EvsaTec;
import com.evsatec.client.fight.DmzAuraForce;
import com.evsatec.client.particle.ParticleFx;
import com.evsatec.client.styles.AuraEmitters;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.vip.VipAuraStyle;
import com.evsatec.vip.VipAurasS2C;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.TransformationPostShaderManager;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Pinta las auras VIP con el motor de auras de DragonMineZ: el color (y el tipo) del aura del
 * personaje y de sus formas se conmuta al vuelo, se delega el render a
 * {@link AuraRenderer#processThirdPersonAuras} y el estado se repone en el acto.
 *
 * Si algo de esa ruta falla, se apaga y las auras vuelven a la ruta normal hasta reconectar; el fallo
 * se avisa en el log. Las partículas y emisores VIP se generan aparte, en el tick del cliente.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class VipAuraClient {

    private static final Map<UUID, VipAuraStyle> STYLES = new HashMap<>();
    /**
     * A reused set handed to each engine pass; it is cleared before every pass and after the loop.
     */
    private static final Set<Integer> SCRATCH = new HashSet<>();

    /**
     * Interruptor de seguridad: pasa a {@code true} con el primer fallo de la ruta VIP; desde entonces
     * las auras se pintan por la ruta normal hasta cerrar sesión.
     */
    private static boolean broken;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** Reloj de las partículas y emisores; no avanza con el juego en pausa. */
    private static long ticks;

    private VipAuraClient() {}

    /** Aplica el snapshot de auras (o el delta) que manda el servidor. */
    public static void handle(VipAurasS2C msg) {
        // A reset message is a full snapshot, so the old styles are dropped first. Without reset
        // the entries are a delta, and a null style removes that player.
        if (msg.reset) STYLES.clear();
        for (VipAurasS2C.Entry e : msg.entries) {
            if (e.style() == null) STYLES.remove(e.player());
            else STYLES.put(e.player(), e.style());
        }
    }

    @Nullable
    public static VipAuraStyle styleOf(UUID player) {
        return STYLES.get(player);
    }

    /** {@code true} si hay que pintar auras VIP: ruta sin fallos, algún estilo VIP conocido y la opción activada. */
    private static boolean enabled() {
        // An empty style map turns off the VIP route even with the option on.
        return !broken && !STYLES.isEmpty() && GalaxyConfig.client().vipAuras;
    }

    /** {@code true} si toca recolorear auras: la ruta VIP o algún aspecto forzado por {@link DmzAuraForce}. */
    private static boolean recolorEnabled() {
        return !broken && (enabled() || DmzAuraForce.hasColors());
    }

    /** Aspecto de aura forzado por {@link DmzAuraForce} para este jugador; {@code null} si no hay ninguno. */
    @Nullable
    private static DmzAuraForce.Look cinematicLook(@Nullable Player p) {
        return p == null ? null : DmzAuraForce.lookOf(p.m_19879_());
    }

    @Nullable
    private static StatsData stats(Player p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static boolean transformed(com.dragonminez.common.stats.character.Character c) {
        return c.hasActiveForm() || c.hasActiveStackForm();
    }

    /**
     * El estilo VIP que aplica AHORA a este jugador, según su modo y si está transformado;
     * {@code null} si no tiene o no aplica.
     */
    @Nullable
    private static VipAuraStyle active(Player p, @Nullable StatsData d) {
        VipAuraStyle s = STYLES.get(p.m_20148_());
        if (s == null || d == null) return null;
        // Whether the style applies depends on whether a normal or stack form is active.
        return s.appliesTo(transformed(d.getCharacter())) ? s : null;
    }

    /**
     * HIGHEST lets this listener take the queue before lower-priority listeners of the same stage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (!recolorEnabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        boolean shaderPack;
        try {
            shaderPack = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        } catch (Throwable t) {
            fail(t);
            return;
        }
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Only one stage per frame does the work: AFTER_LEVEL with a shader pack, AFTER_WEATHER
        // without. Every other stage returns before the queue is touched.
        if (shaderPack ? stage != RenderLevelStageEvent.Stage.AFTER_LEVEL
                       : stage != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;

        List<PlayerEffectQueue.AuraRenderEntry> entries;
        try {
            entries = PlayerEffectQueue.getAndClearAuras();
        } catch (Throwable t) {
            fail(t);
            return;
        }
        if (entries.isEmpty()) return;

        // Solo las auras VIP (o con aspecto forzado) salen por esta ruta; el resto vuelve a la cola
        // y lo pinta la ruta normal.
        List<PlayerEffectQueue.AuraRenderEntry> vip = null;
        List<PlayerEffectQueue.AuraRenderEntry> normal = new ArrayList<>(entries.size());
        for (PlayerEffectQueue.AuraRenderEntry e : entries) {
            AbstractClientPlayer player = e.player();
            // A forced look qualifies even when the VIP option is off or no VIP style is known. A
            // VIP style also needs enabled().
            if (player != null && (cinematicLook(player) != null || enabled() && active(player, stats(player)) != null)) {
                if (vip == null) vip = new ArrayList<>();
                vip.add(e);
            } else {
                normal.add(e);
            }
        }
        if (vip == null) {
            // The queue was drained above, so with no VIP entries everything must go back
            // unchanged.
            for (PlayerEffectQueue.AuraRenderEntry e : normal) requeue(e);
            return;
        }

        try {
            renderVip(mc, event, shaderPack, vip);
        } finally {
            // Los no-VIP vuelven a la cola pase lo que pase.
            for (PlayerEffectQueue.AuraRenderEntry e : normal) requeue(e);
        }
    }

    /** Pinta las auras VIP por la ruta del motor con el estado del personaje conmutado al vuelo. */
    private static void renderVip(Minecraft mc, RenderLevelStageEvent event, boolean shaderPack,
                                  List<PlayerEffectQueue.AuraRenderEntry> vip) {
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        boolean colliding = false;
        if (!firstPerson && mc.f_91075_ != null) {
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            // Squared distance below 0.25 means the camera is within 0.5 blocks of the camera
            // entity's position.
            colliding = cam.m_82557_(mc.f_91075_.m_20318_(event.getPartialTick())) < 0.25;
        }
        if (shaderPack) {
            TransformationPostShaderManager.setShaderpackMainPass(false);
            mc.m_91385_().m_83947_(false);
        }

        // One timestamp per frame, so every VIP aura in the same frame samples its color at the
        // same instant.
        long now = System.currentTimeMillis();
        for (int i = 0; i < vip.size(); i++) {
            PlayerEffectQueue.AuraRenderEntry e = vip.get(i);
            // A fresh Swap per entry keeps one player's undo entries separate from the next.
            Swap swap = new Swap();
            try {
                StatsData d = stats(e.player());
                DmzAuraForce.Look cine = cinematicLook(e.player());
                // El aspecto forzado manda sobre el estilo VIP.
                VipAuraStyle style = cine == null && enabled() ? active(e.player(), d) : null;
                if (d != null && cine != null) swap.applyLook(d, cine);
                else if (d != null && style != null) swap.apply(d, style, now, e.player().m_19879_());
                // The queue was emptied by getAndClearAuras, and non-VIP entries are put back only
                // after renderVip returns. So this entry is the only one requeued when the engine
                // pass runs with this player's swapped state.
                requeue(e);
                // The set is shared across calls, so it is cleared before each engine pass.
                // Otherwise one entry's contents would leak into the next.
                SCRATCH.clear();
                AuraRenderer.processThirdPersonAuras(mc, event.getPoseStack(), event.getProjectionMatrix(),
                        SCRATCH, firstPerson, colliding);
            } catch (Throwable t) {
                fail(t); // cualquier sorpresa del motor apaga toda la ruta VIP
                // The current entry is already requeued if the failure came from the engine call.
                // The entries after it go back to the queue so the normal route still draws them
                // this frame.
                for (int j = i + 1; j < vip.size(); j++) requeue(vip.get(j)); // los aún sin pintar, por la ruta normal
                return;
            } finally {
                // Runs even when something throws. The race and form configs are shared objects,
                // so a swap left in place would recolor every other player who uses them.
                swap.restore();
            }
        }
        SCRATCH.clear();
    }

    /** Reinyecta una entrada de aura en la cola de render. */
    private static void requeue(PlayerEffectQueue.AuraRenderEntry e) {
        // The pose is rebuilt from the stored matrix, because addAura takes a PoseStack and not a
        // bare matrix.
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(e.poseMatrix());
        PlayerEffectQueue.addAura(e.player(), e.playerModel(), ps, e.partialTick(), e.packedLight());
    }

    /** Fallo de la ruta de pintado: aviso en el log y se retira hasta cerrar sesión. */
    private static void fail(Throwable t) {
        // Only the first failure is logged; later ones are ignored until logout clears the flag.
        if (broken) return;
        broken = true;
        EvsaTec.LOGGER.warn("[DB Galaxy] Auras VIP: no se pudo pintar el aura de DragonMineZ ({}); "
                + "se usa el aura normal hasta reconectar", t.toString());
    }

    /**
     * Cambios temporales sobre el personaje, su raza y sus formas; {@link #restore()} los deshace en
     * orden inverso al que se hicieron.
     */
    private static final class Swap {
        private com.dragonminez.common.stats.character.Character character;
        private String charHex;
        private float[] charRgb;
        private final List<Runnable> undo = new ArrayList<>(6);

        void apply(StatsData d, VipAuraStyle style, long now, int seed) {
            int rgb = style.colorAt(now, seed);
            // Segundo color del estilo: auras extra y forma stack.
            int rgb2 = style.secondaryAt(now, seed);
            String hex = hex(rgb);
            float[] f = floats(rgb);
            com.dragonminez.common.stats.character.Character c = d.getCharacter();

            // Color de base del personaje, si lo tiene.
            if (c.getAuraColor() != null) {
                charHex = c.getAuraColor();
                charRgb = c.getRgbAuraColor();
                character = c;
                c.setAuraColor(hex);
            }
            // Tipo de aura de la raza, solo sin forma activa.
            if (!style.auraType().isEmpty() && !c.hasActiveForm()) {
                RaceCharacterConfig race = ConfigManager.getRaceCharacter(c.getRace());
                if (race != null) {
                    String old = race.getAuraType();
                    undo.add(() -> race.setAuraType(old));
                    race.setAuraType(style.auraType());
                }
            }

            // Formas activas: la normal toma el color principal y el tipo del estilo; la stack toma los
            // colores invertidos y conserva su tipo.
            if (c.hasActiveForm()) form(c.getActiveFormData(), hex, f, hex(rgb2), floats(rgb2), style.auraType());
            // The stack form gets the colors swapped, secondary as main and primary as extra. An
            // empty type keeps its own aura type.
            if (c.hasActiveStackForm()) form(c.getActiveStackFormData(), hex(rgb2), floats(rgb2), hex(rgb), f, "");

            // Mientras se carga una transformación, la siguiente forma también toma el color.
            if (d.getStatus().isActionCharging()) {
                FormConfig.FormData next = d.getStatus().getSelectedAction() == ActionMode.STACK
                        ? TransformationsHelper.getNextAvailableStackForm(d)
                        : TransformationsHelper.getNextAvailableForm(d);
                // An empty type means the next form keeps its type and only takes the colors.
                if (next != null) form(next, hex, f, hex(rgb2), floats(rgb2), "");
            }
        }

        /**
         * Aplica un aspecto forzado: color libre ({@code rgb >= 0}) con un segundo color aclarado hacia
         * blanco, tipo de aura (en la forma activa o, sin forma, en la raza) y capa extra de la forma
         * activa.
         */
        void applyLook(StatsData d, DmzAuraForce.Look look) {
            com.dragonminez.common.stats.character.Character c = d.getCharacter();
            // La forma cuya aura manda sobre el personaje, si hay alguna.
            FormConfig.FormData active = c.hasActiveStackForm() ? c.getActiveStackFormData()
                    : c.hasActiveForm() ? c.getActiveFormData() : null;
            if (look.rgb() >= 0) {
                int rgb = look.rgb();
                // Lightens each channel halfway to white with integer division. For example,
                // 0x3366CC becomes 0x99B2E5, since 0x33 gives (51+255)/2 = 153. This runs only for
                // rgb >= 0, so there is no sign bit to shift in.
                int rgb2 = (((rgb >> 16 & 0xFF) + 255) / 2) << 16 | (((rgb >> 8 & 0xFF) + 255) / 2) << 8 | ((rgb & 0xFF) + 255) / 2; // a medio camino hacia blanco
                String hex = hex(rgb);
                float[] f = floats(rgb);
                if (c.getAuraColor() != null) {
                    charHex = c.getAuraColor();
                    charRgb = c.getRgbAuraColor();
                    character = c;
                    c.setAuraColor(hex);
                }
                if (c.hasActiveForm()) form(c.getActiveFormData(), hex, f, hex(rgb2), floats(rgb2), "");
                if (c.hasActiveStackForm()) form(c.getActiveStackFormData(), hex, f, hex(rgb2), floats(rgb2), "");
                // Mientras se carga una transformación, la siguiente forma también toma el color.
                if (d.getStatus().isActionCharging()) {
                    FormConfig.FormData next = d.getStatus().getSelectedAction() == ActionMode.STACK
                            ? TransformationsHelper.getNextAvailableStackForm(d)
                            : TransformationsHelper.getNextAvailableForm(d);
                    if (next != null) form(next, hex, f, hex(rgb2), floats(rgb2), "");
                }
            }
            // El tipo va a la forma activa o, sin forma, a la raza.
            if (look.type() != null && !look.type().isEmpty()) {
                // The type goes to exactly one place: the active form, or the race when there is
                // no form.
                if (active != null) {
                    FormConfig.FormData fd = active;
                    String oldType = fd.getAuraType();
                    undo.add(() -> fd.setAuraType(oldType));
                    fd.setAuraType(look.type());
                } else {
                    RaceCharacterConfig race = ConfigManager.getRaceCharacter(c.getRace());
                    if (race != null) {
                        String old = race.getAuraType();
                        undo.add(() -> race.setAuraType(old));
                        race.setAuraType(look.type());
                    }
                }
            }
            // Capa extra de la forma activa según el aspecto; se repone entera al deshacer.
            if (look.hasExtra() && active != null) {
                FormConfig.FormData fd = active;
                int oldLayer = fd.getExtraAuraLayer();
                String oldType = fd.getExtraAuraType();
                String oldHex = fd.getExtraAuraColor();
                float[] oldRgb = fd.getRgbExtraAuraColor();
                undo.add(() -> {
                    fd.setExtraAuraLayer(oldLayer);
                    fd.setExtraAuraType(oldType);
                    fd.setExtraAuraColor(oldHex);
                    fd.setRgbExtraAuraColor(oldRgb);
                });
                fd.setExtraAuraLayer(look.extraLayer());
                fd.setExtraAuraType(look.extraType());
                fd.setExtraAuraColor(hex(look.extraRgb()));
                fd.setRgbExtraAuraColor(floats(look.extraRgb()));
            }
        }

        /** Vuelca un color (y tipo, si se da) en su {@link FormConfig.FormData}, repuesto con su par de undo. */
        private void form(@Nullable FormConfig.FormData fd, String hex, float[] rgb, String hex2, float[] rgb2, String type) {
            if (fd == null) return;
            String oldHex = fd.getAuraColor();
            float[] oldRgb = fd.getRgbAuraColor();
            undo.add(() -> { fd.setAuraColor(oldHex); fd.setRgbAuraColor(oldRgb); });
            fd.setAuraColor(hex);
            fd.setRgbAuraColor(rgb);
            // An empty type leaves the form's aura type untouched and records no undo for it.
            if (!type.isEmpty()) {
                String oldType = fd.getAuraType();
                undo.add(() -> fd.setAuraType(oldType));
                fd.setAuraType(type);
            }
            // El aura extra de la forma toma el segundo color.
            if (fd.hasExtraAura()) {
                String oldExtra = fd.getExtraAuraColor();
                float[] oldExtraRgb = fd.getRgbExtraAuraColor();
                undo.add(() -> { fd.setExtraAuraColor(oldExtra); fd.setRgbExtraAuraColor(oldExtraRgb); });
                fd.setExtraAuraColor(hex2);
                fd.setRgbExtraAuraColor(rgb2);
            }
        }

        void restore() {
            // Undo runs in reverse because the same field can be saved twice, for example when the
            // next form is the active form. The first saved value, which is the original, is then
            // written last. An undo that throws does not stop the rest.
            for (int i = undo.size() - 1; i >= 0; i--) {
                try { undo.get(i).run(); } catch (RuntimeException ignored) {}
            }
            undo.clear();
            // The character's own color is restored separately from the undo list. It is only set
            // when it was non-null at swap time.
            if (character != null) {
                character.setAuraColor(charHex);
                character.setRgbAuraColor(charRgb);
                character = null;
            }
        }

        private static String hex(int rgb) {
            // Keeps the low 24 bits as six uppercase hex digits. For example, 0x1FF8800 gives
            // "#FF8800" and -1 gives "#FFFFFF".
            return String.format("#%06X", rgb & 0xFFFFFF);
        }

        private static float[] floats(int rgb) {
            // Channels are scaled to 0..1. For example, 0xFF8000 gives {1.0, about 0.502, 0.0}.
            return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        }
    }

    /**
     * Genera las partículas y los emisores VIP de los jugadores cercanos y visibles que tienen el aura
     * activa.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, and only with the VIP route enabled. Forced looks alone never spawn
        // particles here.
        if (event.phase != TickEvent.Phase.END || !enabled()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // When paused, ticks does not advance, so the tick-based cadences freeze with the game.
        if (level == null || mc.m_91104_() || ParticleFx.minimal()) return;

        ticks++;
        boolean reduced = ParticleFx.reduced();
        RandomSource random = level.m_213780_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        long now = System.currentTimeMillis();

        for (AbstractClientPlayer p : level.m_6907_()) {
            // 2304 is 48 squared, so only players within 48 blocks of the camera, not invisible
            // and not spectating, get particles.
            if (p.m_20145_() || p.m_5833_() || p.m_20238_(camera) > 2304.0) continue;
            StatsData d = stats(p);
            VipAuraStyle s = active(p, d);
            if (s == null || (s.particles() == 0 && s.emitters().isEmpty())) continue;
            // d is non-null here, because active returns null whenever d is null.
            boolean aura = d.getStatus().isAuraActive() || d.getStatus().isPermanentAura();
            if (!aura) continue;

            // En primera persona, las partículas propias se reducen a un cuarto.
            boolean firstPersonSelf = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_;
            // For example, reduced particles with first-person self gives 0.5 × 0.25 = 0.125.
            float rate = (reduced ? 0.5f : 1f) * (firstPersonSelf ? 0.25f : 1f);
            // Color de partícula fijo si el estilo lo trae; si no, el del estilo. En modo 2 cada tick
            // toma un instante desfasado al azar.
            int color = s.particleColor() >= 0 ? s.particleColor() : s.colorAt(now, p.m_19879_());
            if (s.mode() == 2 && s.particleColor() < 0) {
                // Mode 2 samples the color up to 599 ms ahead, so consecutive ticks scatter over
                // the color cycle.
                color = s.colorAt(now + random.m_188503_(600), p.m_19879_());
            }
            int color2 = s.secondaryAt(now, p.m_19879_());
            if (s.particles() != 0) particles(level, p, s.particles(), color, color2, rate, random);
            if (!s.emitters().isEmpty()) AuraEmitters.tick(level, p, s.emitters(), ticks, color, color2, rate);
        }
    }

    /** Partículas VIP generadas en el cliente con los colores del estilo, según su tipo. */
    private static void particles(ClientLevel level, AbstractClientPlayer p, byte kind,
                                  int color, int color2, float rate, RandomSource random) {
        double h = p.m_20206_();
        // The entity id offsets the cadence, so nearby players do not all fire on the same tick.
        long t = ticks + p.m_19879_();
        switch (kind) {
            case 1 -> { // HOGUERA: lenguas que suben, con color secundario en algunas.
                // Expected spawns per tick equal rate × 1.2. At rate 1, the first pass always
                // spawns (c = 1.2) and the second spawns with 20% chance. At rate 0.125, one pass
                // spawns with 15% chance.
                for (float c = rate * 1.2f; c > 0f; c -= 1f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2;
                    double r = 0.35 + random.m_188500_() * 0.3;
                    ParticleFx.flame(level, p.m_20185_() + Math.cos(a) * r,
                            p.m_20186_() + random.m_188500_() * h * 0.8,
                            p.m_20189_() + Math.sin(a) * r,
                            0, 0.05 + random.m_188500_() * 0.06, 0,
                            random.m_188503_(3) == 0 ? color2 : color);
                }
            }
            case 2 -> { // SOPLETE: chispas que suben por el cuerpo.
                for (float c = rate * 1.1f; c > 0f; c -= 1f) {
                    if (random.m_188501_() >= c) continue;
                    double a = random.m_188500_() * Math.PI * 2;
                    double r = 0.4 + random.m_188500_() * 0.3;
                    ParticleFx.spark(level, p.m_20185_() + Math.cos(a) * r,
                            p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + Math.sin(a) * r,
                            (random.m_188583_()) * 0.02, 0.06 + random.m_188500_() * 0.05,
                            (random.m_188583_()) * 0.02, color);
                }
            }
            case 3 -> { // DESCARGA: relámpagos cortos desde el cuerpo y chispas del segundo color.
                // A bolt is tried every 9th tick, then kept with probability rate.
                if ((t % 9 == 0) && random.m_188501_() < rate) {
                    Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.6,
                            random.m_188583_());
                    // A near-zero direction is not normalized; it falls back to straight up.
                    ParticleFx.bolt(level, p.m_20185_(), p.m_20186_() + 0.4 + random.m_188500_() * h * 0.7,
                            p.m_20189_(), dir.m_82556_() < 1.0E-6 ? UP : dir.m_82541_(),
                            0.8 + random.m_188500_() * 0.7, color);
                }
                if (random.m_188501_() < rate * 0.5f) {
                    ParticleFx.spark(level, p.m_20185_() + (random.m_188583_()) * 0.35,
                            p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + (random.m_188583_()) * 0.35, 0, 0.05, 0, color2);
                }
            }
            case 4 -> { // ESCARCHA: destellos del color del VIP y chispas lentas del segundo color.
                // A glint is tried every 5th tick.
                if (t % 5 == 0 && random.m_188501_() < rate) {
                    ParticleFx.glint(level, p.m_20185_() + (random.m_188583_()) * 0.35,
                            p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + (random.m_188583_()) * 0.35,
                            0.25f + random.m_188501_() * 0.25f, color);
                }
                if (random.m_188501_() < rate * 0.6f) {
                    ParticleFx.spark(level, p.m_20185_() + (random.m_188583_()) * 0.3,
                            p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + (random.m_188583_()) * 0.3, 0, 0.03, 0, color2);
                }
            }
            case 5 -> { // DIRECTOR: estrellas alrededor del cuerpo con cualquiera de los dos colores y
                // destellos blancos.
                if (t % 6 == 0 && random.m_188501_() < rate) {
                    double a = random.m_188500_() * Math.PI * 2;
                    ParticleFx.star(level, p.m_20185_() + Math.cos(a) * 0.55,
                            p.m_20186_() + 0.2 + random.m_188500_() * h,
                            p.m_20189_() + Math.sin(a) * 0.55,
                            0.35f + random.m_188501_() * 0.3f,
                            random.m_188499_() ? color : color2);
                }
                if (random.m_188501_() < rate * 0.5f) {
                    ParticleFx.glint(level, p.m_20185_() + (random.m_188583_()) * 0.4,
                            p.m_20186_() + random.m_188500_() * h,
                            p.m_20189_() + (random.m_188583_()) * 0.4, 0.18f, 0xFFFFFF);
                }
            }
            case 6 -> { // FENIX: anillos en la base y chispas del segundo color en la mitad inferior.
                // A ring is tried every 14th tick.
                if (t % 14 == 0 && random.m_188501_() < rate) {
                    ParticleFx.ring(level, p.m_20185_(), p.m_20186_() + 0.1, p.m_20189_(), UP,
                            1.2 + random.m_188500_() * 0.6, color);
                }
                if (random.m_188501_() < rate * 0.6f) {
                    ParticleFx.spark(level, p.m_20185_() + (random.m_188583_()) * 0.3,
                            p.m_20186_() + random.m_188500_() * h * 0.5,
                            p.m_20189_() + (random.m_188583_()) * 0.3,
                            0, 0.08, 0, color2);
                }
            }
            // Unknown kinds spawn nothing.
            default -> {
            }
        }
    }

    /** Al cerrar sesión se olvida todo (no se arrastran auras ni el fallo a la siguiente). */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing broken lets the VIP route try again on the next connection.
        STYLES.clear();
        broken = false;
    }
}
