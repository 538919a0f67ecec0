package com.evsatec.client.translate;

import com.evsatec.EvsaTec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.HangingSignEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Traductor de carteles cercanos.
 *
 * <p>Cada linea del cartel se traduce como el texto normal (por lineas, de forma progresiva).
 * Se muestra intercambiando el SignText del cartel durante el render y devolviendo el original
 * enseguida; la interfaz de edicion siempre recibe el texto original.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SignTranslator {

    /**
     * Distances are compared squared against this, so 40 blocks becomes 1600.
     */
    private static final double RANGE = 40.0;
    /**
     * Only the nearest 64 signs in a scan are tracked. Farther ones drop out of SIGNS and keep
     * their original text.
     */
    private static final int MAX_SIGNS = 64;
    /** Lineas por cara. */
    private static final int LINES = 4;
    /** Cola de trabajo lento: 1/s con rafaga de 4. */
    private static final TextMemo.Budget BUDGET = new TextMemo.Budget(1.0, 4.0);

    /** Una cara del cartel: cada linea con su memo, y lo ultimo que se puso en pantalla. */
    private static final class Side {
        /**
         * Compared by identity in refresh and put, so it must be the exact object the sign held
         * when this face was built.
         */
        final SignText original;
        final TextMemo.Entry[] lines = new TextMemo.Entry[LINES];
        /**
         * Holds the built result each line was last drawn from. progress compares entry results
         * against it by identity to decide whether to rebuild.
         */
        final Component[] used = new Component[LINES];
        /**
         * Null while no line has a translation, and put then leaves the sign untouched.
         */
        @Nullable SignText shown;

        Side(SignText original) {
            this.original = original;
        }
    }

    private static final class Tracked {
        final SignBlockEntity sign;
        @Nullable Side front;
        @Nullable Side back;
        boolean seen;

        Tracked(SignBlockEntity sign) {
            this.sign = sign;
        }
    }

    /** Un cambio activo de texto en un cartel, para poder devolverlo al original. */
    private record Swap(SignBlockEntity sign, Field field, SignText original, SignText translated) {}

    /**
     * Used from client ticks, render events and memo callbacks run through mc.execute. None of it
     * is synchronized.
     */
    private static final Map<BlockPos, Tracked> SIGNS = new HashMap<>();
    private static final List<Swap> SWAPPED = new ArrayList<>();
    private static Level lastLevel;
    private static int ticks;
    private static int memoGeneration = -1;

    // Acceso al SignText dentro del SignBlockEntity (no es API publica; resuelto por tipo una vez).
    private static Field frontField;
    private static Field backField;
    private static boolean fieldsChecked;
    /**
     * Once set, nothing in this class clears it. clear() and logging out leave it set.
     */
    private static boolean broken;

    private SignTranslator() {}

    static boolean active() {
        return TranslateService.active() && TranslateService.config().signs;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Red de seguridad: ningun cartel debe quedarse con el texto traducido fuera del render.
        restoreSwapped();
        // Restoring happens on both phases, but scanning only happens on the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Drops all tracking. Swapped texts were already restored above, so no sign keeps a
        // translation.
        if (player == null || mc.f_91073_ == null || !active() || broken) {
            if (!SIGNS.isEmpty()) {
                SIGNS.clear();
            }
            lastLevel = null;
            return;
        }
        // Tras invalidar no quedan memos: rearmar la lista.
        int gen = TextMemo.generation();
        if (gen != memoGeneration) {
            memoGeneration = gen;
            SIGNS.clear();
        }
        // A new level object means new block entities, so signs tracked in the old one are
        // dropped.
        if (mc.f_91073_ != lastLevel) {
            SIGNS.clear();
            lastLevel = mc.f_91073_;
        }
        // Scans on every 10th tick. The counter only advances while the checks above pass.
        if (++ticks % 10 != 0) {
            return;
        }
        try {
            scan(mc, player, System.currentTimeMillis());
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de carteles: {}", e.toString());
        }
    }

    /**
     * Finds signs near the player, tracks up to MAX_SIGNS of the nearest and advances their memo
     * entries. Signs not found in this scan are forgotten.
     */
    private static void scan(Minecraft mc, LocalPlayer player, long now) {
        double max = RANGE * RANGE;
        // r = ceil(40 / 16) = 3, so a 7 by 7 block of chunks around the player's chunk is read.
        // The squared-distance test then trims it to the 40 block radius.
        int r = (int) Math.ceil(RANGE / 16.0);
        int cx = player.m_20183_().m_123341_() >> 4;
        int cz = player.m_20183_().m_123343_() >> 4;
        List<SignBlockEntity> found = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                LevelChunk chunk = mc.f_91073_.m_7726_().m_7131_(cx + dx, cz + dz);
                // Chunks the client has not loaded are skipped.
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.m_62954_().values()) {
                    if (be instanceof SignBlockEntity sign && !sign.m_58901_()
                            && player.m_20238_(Vec3.m_82512_(sign.m_58899_())) <= max) {
                        found.add(sign);
                    }
                }
            }
        }
        // Los mas cercanos primero: tanto el limite de rastreo como la cola de trabajo
        // priorizan los carteles que el jugador tiene delante.
        if (found.size() > 1) {
            // The squared distance is recomputed on every comparison rather than cached.
            found.sort(Comparator.comparingDouble(s -> player.m_20238_(Vec3.m_82512_(s.m_58899_()))));
        }
        // Mark and sweep: whatever the loop below does not mark is removed at the end.
        for (Tracked t : SIGNS.values()) {
            t.seen = false;
        }
        int n = Math.min(found.size(), MAX_SIGNS);
        for (int i = 0; i < n; i++) {
            SignBlockEntity sign = found.get(i);
            // A failed field lookup sets broken, so there is no point going on with other signs.
            if (!fields(sign)) {
                break;
            }
            BlockPos pos = sign.m_58899_();
            Tracked t = SIGNS.get(pos);
            // A different block entity at the same position, such as a replaced sign, gets fresh
            // tracking.
            if (t == null || t.sign != sign) {
                t = new Tracked(sign);
                SIGNS.put(pos.m_7949_(), t);
            }
            t.seen = true;
            t.front = refresh(t.front, sign.m_277142_());
            t.back = refresh(t.back, sign.m_277159_());
            progress(t.front, now);
            progress(t.back, now);
        }
        SIGNS.values().removeIf(t -> !t.seen);
    }

    /** Recrea la vista de una cara cuando su SignText cambia en el juego (sin tocar los memos). */
    @Nullable
    private static Side refresh(@Nullable Side side, @Nullable SignText current) {
        // A missing face gets no Side, and put skips it.
        if (current == null) {
            return null;
        }
        // Identity test: any new SignText object for this face rebuilds the Side, even with equal
        // text. Entries come from the shared memo keyed by content, so known translations carry
        // over.
        if (side != null && side.original == current) {
            return side;
        }
        Side next = new Side(current);
        for (int i = 0; i < LINES; i++) {
            Component line = current.m_277138_(i, false);
            // Blank lines get no entry and are never translated.
            if (line != null && !line.getString().isBlank()) {
                next.lines[i] = WorldTextTranslator.MEMO.entry(line);
            }
        }
        return next;
    }

    private static void progress(@Nullable Side side, long now) {
        if (side == null) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < LINES; i++) {
            TextMemo.Entry e = side.lines[i];
            if (e == null) {
                continue;
            }
            // BUDGET and priority 3 limit network requests from signs. The callback rebuilds this
            // face when a result arrives.
            if (!e.settled()) {
                Side s = side;
                WorldTextTranslator.MEMO.step(e, now, BUDGET, 3, () -> rebuild(s));
            }
            // Also catches results that arrived without the callback, such as a plan finished from
            // cache inside step.
            if (e.built != side.used[i]) {
                changed = true;
            }
        }
        if (changed) {
            rebuild(side);
        }
    }

    /** Rehace la cara poniendo, linea por linea, la traduccion que ya haya. */
    private static void rebuild(Side side) {
        // Starts from the original every time, so translations never stack on earlier ones.
        SignText text = side.original;
        boolean any = false;
        for (int i = 0; i < LINES; i++) {
            TextMemo.Entry e = side.lines[i];
            Component built = e == null ? null : e.built;
            side.used[i] = built;
            if (built == null) {
                continue;
            }
            any = true;
            Component plain = side.original.m_277138_(i, false);
            Component filtered = side.original.m_277138_(i, true);
            // The translation replaces the plain message. The filtered message keeps the
            // original's filtered text when it differs from the plain one; otherwise it also gets
            // the translation.
            text = text.m_276948_(i, built,
                    filtered != null && !filtered.equals(plain) ? filtered : built);
        }
        side.shown = any ? text : null;
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Block entities such as signs are drawn between AFTER_ENTITIES and AFTER_BLOCK_ENTITIES,
        // so the swap covers just that window. AFTER_LEVEL catches frames where the first restore
        // did not run.
        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            swapIn();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            restoreSwapped();
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Por si algo deja un render a medio frame: el original vuelve sin importar que.
        restoreSwapped();
    }

    /** Pone los textos traducidos durante el mismo frame del render del cartel; se revierte enseguida. */
    private static void swapIn() {
        // Leftovers from an unfinished frame are undone first, so put sees the original objects
        // and the list holds only this frame's swaps.
        if (!SWAPPED.isEmpty()) {
            restoreSwapped();
        }
        // Nothing is swapped until fields has matched both fields against a real sign's faces.
        if (SIGNS.isEmpty() || broken || !fieldsChecked || !active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91080_ instanceof AbstractSignEditScreen) {
            // Con la interfaz de edicion abierta los carteles conservan su texto original.
            return;
        }
        try {
            for (Tracked t : SIGNS.values()) {
                // Removed signs and signs from another level are skipped.
                if (t.sign.m_58901_() || t.sign.m_58904_() != mc.f_91073_) {
                    continue;
                }
                put(t.sign, frontField, t.front);
                put(t.sign, backField, t.back);
            }
        } catch (Throwable e) {
            restoreSwapped();
            broken = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de carteles: apagado ({})", e.toString());
        }
    }

    /**
     * Writes the translated face and records the swap. Nothing is written unless the field still
     * holds the exact original object.
     */
    private static void put(SignBlockEntity sign, Field field, @Nullable Side side)
            throws IllegalAccessException {
        if (side == null || side.shown == null) {
            return;
        }
        if (field.get(sign) != side.original) {
            return; // alguien cambio el texto: no pisar su dato nuevo
        }
        field.set(sign, side.shown);
        SWAPPED.add(new Swap(sign, field, side.original, side.shown));
    }

    /**
     * Returns how many fields were put back. A field is reset only if it still holds the
     * translated object, so a text the game set in the meantime is kept. The list is emptied even
     * when a restore fails.
     */
    private static int restoreSwapped() {
        if (SWAPPED.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (Swap s : SWAPPED) {
            try {
                if (s.field().get(s.sign()) == s.translated()) {
                    s.field().set(s.sign(), s.original());
                    n++;
                }
            } catch (Throwable e) {
                broken = true;
                EvsaTec.LOGGER.error("[DB Galaxy] Traductor de carteles: no se pudo devolver el texto original ({})", e.toString());
            }
        }
        SWAPPED.clear();
        return n;
    }

    /**
     * Highest priority, so the original text is back before other listeners see the new screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Si habia texto traducido puesto al abrir la edicion, se devuelve el original y se
        // recrea la interfaz para que arranque con el texto real.
        int restored = restoreSwapped();
        // A nonzero count means the edit screen was created while the sign held translated text,
        // so it is rebuilt.
        if (restored != 0 && event.getNewScreen() instanceof AbstractSignEditScreen edit) {
            Screen fresh = reopen(edit);
            if (fresh != null) {
                event.setNewScreen(fresh);
            } else {
                // When the screen cannot be recreated, opening is cancelled rather than editing
                // translated text.
                event.setCanceled(true);
            }
        }
    }

    /** Recrea la interfaz de edicion del mismo cartel y orientacion, sin texto traducido. */
    @Nullable
    private static Screen reopen(AbstractSignEditScreen edit) {
        // The sign and the face flag are found among the screen's instance fields by type. Any
        // doubt or error returns null.
        try {
            SignBlockEntity sign = null;
            Boolean front = null;
            for (Field f : AbstractSignEditScreen.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.getType() == SignBlockEntity.class) {
                    f.setAccessible(true);
                    sign = (SignBlockEntity) f.get(edit);
                } else if (f.getType() == boolean.class) {
                    if (front != null) {
                        return null; // mas de un flag booleano: incierto cual es la cara
                    }
                    f.setAccessible(true);
                    front = f.getBoolean(edit);
                }
            }
            if (sign == null || front == null) {
                return null;
            }
            boolean filtered = Minecraft.m_91087_().m_167974_();
            return edit instanceof HangingSignEditScreen
                    ? new HangingSignEditScreen(sign, front, filtered)
                    : new SignEditScreen(sign, front, filtered);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the two SignText fields once, in declaration order, then checks them against a
     * sample sign's getters. If the sample lacks a face or has the same object on both faces,
     * fieldsChecked stays false and the next sign is tried.
     */
    private static boolean fields(SignBlockEntity sample) {
        if (broken) {
            return false;
        }
        try {
            if (frontField == null) {
                List<Field> found = new ArrayList<>();
                for (Field f : SignBlockEntity.class.getDeclaredFields()) {
                    if (f.getType() == SignText.class && !Modifier.isStatic(f.getModifiers())) {
                        found.add(f);
                    }
                }
                // Solo se trabaja cuando hay exactamente los dos textos de las dos caras: si no,
                // se apaga el traductor en vez de mezclar caras.
                if (found.size() != 2) {
                    broken = true;
                    EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de carteles: el cartel tiene {} textos (se esperaban 2); no se traducen", found.size());
                    return false;
                }
                for (Field f : found) {
                    f.setAccessible(true);
                }
                frontField = found.get(0);
                backField = found.get(1);
            }
            if (!fieldsChecked) {
                SignText front = sample.m_277142_();
                SignText back = sample.m_277159_();
                if (front != null && back != null && front != back) {
                    Object frontValue = frontField.get(sample);
                    Object backValue = backField.get(sample);
                    // Declaration order was the reverse of front and back, so the fields are
                    // swapped to match the getters.
                    if (frontValue == back && backValue == front) {
                        Field swap = frontField;
                        frontField = backField;
                        backField = swap;
                    } else if (frontValue != front || backValue != back) {
                        broken = true;
                        EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de carteles: no se reconocen los textos del cartel; no se traducen");
                        return false;
                    }
                    fieldsChecked = true;
                }
            }
            return true;
        } catch (Throwable t) {
            broken = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de carteles: apagado ({})", t.toString());
            return false;
        }
    }

    /**
     * Leaves broken and the resolved fields as they are.
     */
    public static void clear() {
        restoreSwapped();
        SIGNS.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        lastLevel = null;
    }
}
