package com.evsatec.client.masters;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.util.GalaxyColors;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;

/**
 * Показ переключения комбинации. Сервер шлёт {@link com.evsatec.masters.MasterHudS2C} со списком
 * сочетаний плюс текущую позицию; здесь рисуется карточка: заголовок «N/M» (для ульт — отдельная
 * нумерация), под ним название, цветные отметки позиций и названия соседей по бокам. Если листать
 * нечего — короткая версия с пояснением. Показ держится полторы секунды с затуханием: новое
 * переключение просто подменяет данные — повторные быстрые тычки это один непрерывный показ.
 */
public final class ComboSwitchHud {

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, width, height)
            -> render(graphics, width, height);

    private static final long SHOW_MS = 1500L;
    private static final long FADE_MS = 400L;

    @Nullable
    private static List<MasterHudS2C.Loadout> list;
    private static int index;
    private static int dir;
    private static int masters;
    /**
     * Starting far in the past keeps the overlay hidden and lets the first sound play.
     */
    private static long shownMs = -100_000L;
    /** Чтобы быстрый повтор не спамил — частоту звука режем отдельно. */
    private static long soundMs = -100_000L;

    /** Короткая версия (switch_one / switch_one_ult / switch_none), когда нечего листать. */
    @Nullable
    private static Component note;
    private static int noteColor = 0xFFB84D; // перезапишется при показе пояснения

    private ComboSwitchHud() {
    }

    /** Пришла позиция перелистывания от сервера: {@code direction} +1 вперёд, -1 назад. */
    static void show(List<MasterHudS2C.Loadout> loadout, int at, int direction, int masterCount) {
        // An out-of-range position is ignored and any earlier card keeps showing.
        if (loadout == null || at < 0 || at >= loadout.size()) {
            return;
        }
        // An immutable copy, so later changes to the caller's list do not reach the renderer.
        list = List.copyOf(loadout);
        // число мастеров не может превышать длину списка
        masters = Math.max(0, Math.min(masterCount, loadout.size()));
        index = at;
        // Zero counts as forward.
        dir = direction < 0 ? -1 : 1;
        note = null;
        long now = System.currentTimeMillis();
        shownMs = now;
        // Only the sound is throttled; the data and the timer still update on every call.
        if (now - soundMs >= 60L) {
            soundMs = now;
            Minecraft mc = Minecraft.m_91087_();
            // высокий тик, тон растёт с позицией, плюс тихий звон под него
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11675_,
                    1.15f + 0.1f * at, 0.7f));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_((SoundEvent) SoundEvents.f_12215_.m_203334_(),
                    1.3f + 0.12f * at, 0.45f));
        }
    }

    /** Короткие случаи: одна комбинация / нет комбинаций. */
    static void nothing(MasterHudS2C hud) {
        long now = System.currentTimeMillis();
        // не заменяем только что показанное пояснение — иначе повторный тык обрывает его;
        // просто даём допоказаться.
        if (note != null && now - shownMs < 700L) {
            return;
        }
        // Clearing the list makes render take the note branch.
        list = null;
        // комбинаций нет, но есть ровно одна ульта
        if (hud.loadout.isEmpty() && hud.ults.size() == 1) {
            note = Component.m_237115_("evsatec.masters.hud.switch_one_ult");
            // & binds tighter than |, so the RGB is kept and the alpha is forced opaque.
            noteColor = 0xFF000000 | hud.ults.get(0).color() & 0xFFFFFF;
            shownMs = now;
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    (SoundEvent) SoundEvents.f_12209_.m_203334_(), 0.9f, 0.4f));
            return;
        }
        // одна комбинация. hasLoadout отличает две причины: сервер явно прислал одну комбинацию,
        // либо сервер список не прислал и комбо видно только по comboName.
        boolean one = hud.loadout.size() == 1
                || (!hud.hasLoadout && !hud.comboName.isEmpty());
        note = one
                ? Component.m_237115_(hud.hasLoadout
                        ? "evsatec.masters.hud.switch_one" : "evsatec.masters.hud.switch_old_server")
                : Component.m_237115_("evsatec.masters.hud.switch_none");
        // The old-server case can have an empty loadout, so it falls back to grey.
        noteColor = one && !hud.loadout.isEmpty()
                ? (0xFF000000 | hud.loadout.get(0).color() & 0xFFFFFF) : 0xFF8A8AA0;
        shownMs = now;
        // нейтральный щелчок: «папки нет / одно сочетание», а не переключение
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                (SoundEvent) SoundEvents.f_12209_.m_203334_(), 0.9f, 0.4f));
    }

    /** Сбрасывает показ, чтобы старая плашка больше не вылезла. */
    static void clear() {
        list = null;
        note = null;
        // Pushing the timestamp back makes age exceed SHOW_MS; soundMs is left as is.
        shownMs = -100_000L;
    }

    // ---- рендер ----

    private static int alpha(int argb, float a) {
        int aa = (argb >>> 24) & 0xFF;
        // Scales the colour's own alpha rather than replacing it: 0xC0 at a=0.5 gives 96.
        return Mth.m_14045_((int) (aa * a), 0, 255) << 24 | (argb & 0xFFFFFF);
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        long age = System.currentTimeMillis() - shownMs;
        // A negative age, from the clock going backwards, is not drawn.
        if (age < 0 || age > SHOW_MS) {
            return;
        }
        // Fades in over the first 110 ms; the pop scale below runs from 1.1 to 1 in that same
        // window.
        float fadeIn = Mth.m_14036_(age / 110f, 0f, 1f);
        // Fades out over the last 400 ms, e.g. age 1300 gives 1 - 200/400 = 0.5.
        float fadeOut = age > SHOW_MS - FADE_MS ? 1f - (age - (SHOW_MS - FADE_MS)) / (float) FADE_MS : 1f;
        float a = Math.min(fadeIn, fadeOut);
        if (a < 0.04f) {
            return;
        }
        Font font = GalaxyUi.font();
        int cx = width / 2;
        int noteH = 16;
        int cardH = note != null ? noteH : 40;
        // если верх экрана занят, опускаем карточку ниже центра
        int top = MasterFxClient.upperBusy()
                ? Math.min(height / 2 + 14, height - 96)
                : Math.max(4, height / 2 - 16 - cardH);

        // короткие версии.

        if (note != null) {
            int w = font.m_92852_(note) + 16;
            GalaxyUi.card(graphics, cx - w / 2, top, w, noteH, alpha(0xC00C0FFC, a),
                    alpha(GalaxyColors.fade(noteColor, 0.8f), a));
            if (a > 0.1f) {
                graphics.m_280614_(font, note, cx - font.m_92852_(note) / 2, top + 4, alpha(0xFFE6E6F0, a), true);
            }
            return;
        }

        List<MasterHudS2C.Loadout> loadout = list;
        if (loadout == null || index < 0 || index >= loadout.size()) {
            return;
        }
        MasterHudS2C.Loadout cur = loadout.get(index);
        int color = 0xFF000000 | cur.color() & 0xFFFFFF;
        Component name = GalaxyUi.bold(MasterText.of(cur.key(), cur.name()));
        // Positions at or past masters are ults and get their own numbering: masters=3, size 5,
        // index 3 gives "1/2".
        boolean ult = index >= masters;
        Component head = ult
                ? Component.m_237110_("evsatec.masters.hud.switch_title_ult",
                        index - masters + 1, loadout.size() - masters)
                : Component.m_237110_("evsatec.masters.hud.switch_title", index + 1, masters);

        // тёмная карта с рамкой цвета мастера, слева — цветная планка
        float ns = 1.3f; // больший кегль названия
        // The limit is in unscaled font units, since the name is drawn under the ns scale: width
        // 400 gives 340/1.3 = 261.
        int nameMaxW = Math.max(40, (int) ((width - 60) / ns));
        int nameW = (int) (Math.min(font.m_92852_(name), nameMaxW) * ns);
        int headW = font.m_92852_(head);
        int w = Math.max(nameW, headW) + 30;
        int x = cx - w / 2;
        // лёгкий «поп» масштаба по центру для акцента появления.
        float sc = 1f + 0.1f * (1f - fadeIn);
        graphics.m_280168_().m_85836_();
        // Translate, scale, translate back so the pop scales around the card centre instead of the
        // screen origin.
        graphics.m_280168_().m_252880_(cx, top + cardH / 2f, 0);
        graphics.m_280168_().m_85841_(sc, sc, 1f);
        graphics.m_280168_().m_252880_(-cx, -(top + cardH / 2f), 0);
        GalaxyUi.card(graphics, x, top, w, cardH, alpha(0xD00A0A12, a),
                alpha(GalaxyColors.fade(color, 0.85f), a));
        graphics.m_280509_(x + 1, top + 2, x + 3, top + cardH - 2, alpha(color, a)); // яркая вертикальная планка
        // едва заметный горизонтальный градиент цвета мастера под шапкой
        GalaxyUi.hGradient(graphics, x + 3, top + 1, x + w - 1, top + 12,
                alpha(GalaxyColors.fade(color, 0.30f), a), alpha(GalaxyColors.fade(color, 0.0f), a));
        if (a > 0.1f) {
            graphics.m_280614_(font, head, cx - headW / 2, top + 4,
                    alpha(GalaxyColors.lerpArgb(color, 0xFFFFFFFF, 0.25f), a), true);
            // слайд названия в сторону перелистывания, потом встаёт по центру
            float slide = (1f - Mth.m_14036_(age / 140f, 0f, 1f)) * 14f * dir;
            graphics.m_280168_().m_85836_();
            // The name starts 14 px off centre in the direction of paging and settles in 140 ms,
            // e.g. 7 px at age 70.
            graphics.m_280168_().m_252880_(cx - nameW / 2f + slide, top + 15, 0);
            graphics.m_280168_().m_85841_(ns, ns, 1f);
            GalaxyUi.clipped(graphics, name, 0, 0, nameMaxW, alpha(0xFFFFFFFF, a));
            graphics.m_280168_().m_85849_();
        }

        // полоса отметок: полоска для мастера, ромб для ульты. Перед ультами увеличенный
        // зазор, чтобы читалось разделение.
        int n = loadout.size();
        int dw = 10;
        int dg = 3;
        int ultDiam = 5;
        // The extra gap appears only when both masters and ults are present; otherwise there is
        // nothing to separate.
        int ultGap = masters > 0 && masters < n ? 7 : 0;
        // Total strip width, e.g. 3 masters and 2 ults: 3*10 + 2*5 + 4 gaps*3 + 7 = 59, so it
        // starts at cx - 29.
        int total = masters * dw + (n - masters) * ultDiam + (n - 1) * dg + ultGap;
        int dx = cx - total / 2;
        int dy = top + cardH - 6;
        for (int i = 0; i < n; i++) {
            int dc = 0xFF000000 | loadout.get(i).color() & 0xFFFFFF;
            boolean onPos = i == index;
            int col = alpha(onPos ? dc : GalaxyColors.fade(dc, 0.30f), a);
            if (i < masters) {
                graphics.m_280509_(dx, dy, dx + dw, dy + 3, col); // мастер — полоска
                dx += dw + dg;
            } else {
                if (i == masters) {
                    dx += ultGap; // ощутимый зазор перед ультами, чтобы сразу читалось разделение
                }
                int ds = ultDiam; // ульта — ромб
                // Row widths 1,3,5,3,1 make a 5 px diamond centred on the 3 px master bars.
                graphics.m_280509_(dx + 2, dy - 1, dx + 3, dy, col);
                graphics.m_280509_(dx + 1, dy, dx + 4, dy + 1, col);
                graphics.m_280509_(dx, dy + 1, dx + 5, dy + 2, col);
                graphics.m_280509_(dx + 1, dy + 2, dx + 4, dy + 3, col);
                graphics.m_280509_(dx + 2, dy + 3, dx + 3, dy + 4, col);
                dx += ds + dg;
            }
        }
        // This pop must pair with the push above; the neighbours below are drawn without the pop
        // scale.
        graphics.m_280168_().m_85849_(); // сняли «поп»-масштаб

        // названия соседних комбинаций по бокам
        if (n >= 2 && a > 0.1f) {
            int neighborAlpha = (int) (a * 150);
            // With two entries both neighbours are the same entry, so it is shown only on the side
            // of the direction; from three on, both sides.
            if (n >= 3 || dir < 0) {
                neighbor(graphics, font, loadout.get(Math.floorMod(index - 1, n)), x - 6, top + 16, true, neighborAlpha, width);
            }
            if (n >= 3 || dir > 0) {
                neighbor(graphics, font, loadout.get(Math.floorMod(index + 1, n)), x + w + 6, top + 16, false, neighborAlpha, width);
            }
        }
    }

    private static void neighbor(GuiGraphics graphics, Font font, MasterHudS2C.Loadout entry,
                                 int edge, int y, boolean left, int alpha, int width) {
        Component text = left
                ? Component.m_237113_("‹ ").m_7220_(MasterText.of(entry.key(), entry.name()))
                : MasterText.of(entry.key(), entry.name()).m_130946_(" ›");
        float sc = 0.8f;
        // лимит по экрану: не выходим за край.
        int room = left ? edge - 4 : width - 4 - edge;
        int maxW = Math.min(110, room);
        // Below 30 px of room the neighbour is skipped rather than squeezed.
        if (maxW < 30) {
            return;
        }
        int w = Math.min(maxW, (int) (font.m_92852_(text) * sc));
        // The alpha floor of 8 keeps text alpha out of the 0..3 range, which Font draws as fully
        // opaque.
        int col = Mth.m_14045_(alpha, 8, 255) << 24
                | GalaxyColors.lerpArgb(0xFF000000 | entry.color() & 0xFFFFFF, 0xFFFFFFFF, 0.4f) & 0xFFFFFF;
        graphics.m_280168_().m_85836_();
        // The left neighbour is right-aligned to its edge.
        graphics.m_280168_().m_252880_(left ? (float) (edge - w) : (float) edge, y, 0);
        graphics.m_280168_().m_85841_(sc, sc, 1f);
        // The clip width is divided by sc for the same reason: 110 px on screen is 137 font units.
        GalaxyUi.clipped(graphics, text, 0, 0, (int) (maxW / sc), col);
        graphics.m_280168_().m_85849_();
    }
}
