/*
 * Shows a single machine panel built from a server view and turns clicks into action packets for
 * the machine's block position. Each incoming view goes through accept, which resolves its wire
 * text tokens and item ids into cached labels, stacks and stat lines. Drawing then reads only
 * those caches and the view fields. The panel has a header of status pills, a body chosen by
 * machine type and a footer. Buttons and row hits register callbacks with the widget helper during
 * drawing, and a later left click runs them. Cursor edits are mirrored into localSetting right
 * away, and the next accepted view overwrites them with the server value.
 */
package com.evsatec.client.machines;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.machines.MachineBlock;
import com.evsatec.machines.MachineType;
import com.evsatec.machines.net.MachineActionC2S;
import com.evsatec.machines.net.MachineViewS2C;
import com.evsatec.multiverse.UniverseFragmentItem;
import com.evsatec.util.GalaxyColors;
import com.evsatec.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The one screen shared by every machine.
 * {@link MachineViewS2C} describes what to show; this class only draws it
 * and posts {@link MachineActionC2S}. Cursor values mirror back locally so
 * clicks feel instant until the next view arrives.
 */
public class MachineScreen extends Screen {

    // ---- current view ----
    private MachineViewS2C data;
    /**
     * Starts as WORKSHOP so that a view whose type ordinal is unknown still has a type to draw.
     */
    private MachineType type = MachineType.WORKSHOP;

    // ---- interactive cache (rebuilt from every view) ----
    private final MachineWidgets ui = new MachineWidgets();
    /**
     * Shared by the extractor, spawner and workshop lists; each of them resets its content height
     * every frame before drawing.
     */
    private final MachineWidgets.Scroll scroll = new MachineWidgets.Scroll();
    /**
     * The stat, row and cost lists are parallel and index-aligned with data.stats and data.rows,
     * because accept rebuilds all of them together from the same view.
     */
    private final List<Component> statLabels = new ArrayList<>();
    private final List<Component> statValues = new ArrayList<>();
    private final List<Component> rowLabels = new ArrayList<>();
    private final List<Component> rowDetails = new ArrayList<>();
    private final List<ItemStack> rowStacks = new ArrayList<>();
    /** Per row, one display stack per cost. */
    private final List<List<ItemStack>> costStacks = new ArrayList<>();
    /**
     * Starts empty so that drawing before any view arrives has nothing to measure.
     */
    private Component header = Component.m_237119_();
    private Component baseLine = Component.m_237119_();
    /**
     * Null until the first view that carries a notice key; later views without a key leave it in
     * place so it can finish fading.
     */
    private Component notice;
    private boolean noticeGood;
    /**
     * Wall-clock milliseconds when the notice arrived; while zero, the computed age is far past
     * NOTICE_MS, so the hint is shown instead.
     */
    private long noticeAt;
    /** Workshop "use storage" toggle; kept across screens. */
    private static boolean useStorage = true;
    /** Last cursor value shown on screen (mirrors locally on click). */
    private int localSetting;
    /**
     * Counts calls to the periodic method below and is never reset; it only drives the
     * every-40th-call send.
     */
    private int ticks;

    /**
     * Panel rectangle, computed by the layout method below; all drawing is relative to it.
     */
    private int px, py, pw, ph;

    /**
     * Total notice lifetime; the last 600 ms of it are a fade-out.
     */
    private static final long NOTICE_MS = 4_500L;
    /**
     * Radius in blocks; the check compares it squared against a squared distance, so 8 becomes 64.
     */
    private static final double CLOSE_RANGE = 8.0;
    /**
     * Indexed by difficulty minus one, so only difficulties 1 to 5 have labels.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    /**
     * Field initializers run before this body, so the cache lists already exist when accept fills
     * them.
     */
    public MachineScreen(MachineViewS2C data) {
        super(Component.m_237115_("evsatec.machines.ui.title"));
        this.accept(data);
    }

    /**
     * Position of the machine this screen is bound to; also the target of every action packet.
     */
    BlockPos pos() {
        return data.pos;
    }

    /** Adopt a fresh view: refresh caches, surface result notices. */
    void accept(MachineViewS2C d) {
        // Every field of the previous view is dropped here; the caches below are rebuilt to match.
        this.data = d;
        // byOrdinal can return null for an ordinal it doesn't know, and then the previous type is
        // kept.
        MachineType t = MachineType.byOrdinal(d.type);
        if (t != null) this.type = t;
        // Any local cursor edit is replaced by the server's value as each view arrives.
        this.localSetting = d.setting;

        this.header = GalaxyUi.bold(Component.m_237115_(type.nameKey()));
        // An empty base name leaves the line empty, so its measured width is zero and the header
        // gets the full width.
        if (d.baseName.isEmpty()) {
            this.baseLine = Component.m_237119_();
        } else {
            // With a tag "AB" and name "Home", the text becomes "[AB] Home", followed by a
            // separator and the level.
            MutableComponent b = Component.m_237113_(
                    d.baseTag.isEmpty() ? d.baseName : "[" + d.baseTag + "] " + d.baseName);
            this.baseLine = b.m_7220_(Component.m_237113_(" · "))
                    .m_7220_(Component.m_237110_("evsatec.machines.ui.level", d.baseLevel));
        }

        // Cleared and refilled in the view's stat order, so index i here matches data.stats.get(i)
        // used for the value color.
        statLabels.clear();
        statValues.clear();
        for (MachineViewS2C.Stat s : d.stats) {
            statLabels.add(Component.m_237115_(s.key()));
            statValues.add(text(s.value()));
        }
        rowLabels.clear();
        rowDetails.clear();
        rowStacks.clear();
        costStacks.clear();
        // One entry is added to each of the four row lists per row, which keeps them index-aligned
        // with data.rows.
        for (MachineViewS2C.Row r : d.rows) {
            ItemStack stack = stackOf(r.icon(), r.universe());
            this.rowStacks.add(stack);
            // Rows tied to a universe take their label from the fragment stack's name; if that
            // stack is empty, the wire label is used.
            this.rowLabels.add(r.universe() > 0 && !stack.m_41619_()
                    ? stack.m_41786_() : text(r.label()));
            this.rowDetails.add(text(r.detail()));
            List<ItemStack> costs = new ArrayList<>();
            // Costs never use a universe shard, so their universe argument is 0 and only the item
            // id decides the stack.
            for (MachineViewS2C.Cost c : r.costs()) costs.add(stackOf(c.item(), 0));
            this.costStacks.add(costs);
        }

        // Only a view with a notice key replaces the notice and restarts its timer.
        if (!d.noticeKey.isEmpty()) {
            Object[] args = new Object[d.noticeArgs.size()];
            // Each argument is itself a wire token, so it can be a key, an item id or a literal.
            for (int i = 0; i < args.length; i++) args[i] = text(d.noticeArgs.get(i));
            this.notice = Component.m_237110_(d.noticeKey, args);
            this.noticeGood = d.noticeGood;
            this.noticeAt = System.currentTimeMillis();
        }
    }

    /** Resolve one wire text token: @key, @key¦argtoken…, #item id, or literal. */
    static Component text(String s) {
        // Null and empty both resolve to empty text.
        if (s == null || s.isEmpty()) return Component.m_237119_();
        char c = s.charAt(0);
        // Since '@' sits at index 0, indexOf > 0 is true whenever any ¦ occurs in the string.
        if (c == '@' && s.indexOf('¦') > 0) {
            // For "@k¦#minecraft:stone¦5", parts is ["@k", "#minecraft:stone", "5"], giving key
            // "k" and two resolved arguments. String.split drops trailing empty pieces, so "@k¦"
            // yields a single part and no arguments.
            String[] parts = s.split("¦");
            Object[] args = new Object[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                args[i - 1] = text(parts[i]);
            }
            return Component.m_237110_(parts[0].substring(1), args);
        }
        if (c == '@') return Component.m_237115_(s.substring(1));
        if (c == '#') {
            // The id after '#' is parsed here; when it parses to null or to no usable registered
            // item, the bare id is shown as literal text.
            ResourceLocation rl = ResourceLocation.m_135820_(s.substring(1));
            Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            return (item != null && item != Items.f_41852_)
                    ? item.m_41466_() : Component.m_237113_(s.substring(1));
        }
        return Component.m_237113_(s);
    }

    /** A display stack: the catalog icon, or one shard of the universe. */
    private static ItemStack stackOf(ResourceLocation id, int universe) {
        // A positive universe always wins over the id, giving one fragment for that universe.
        if (universe > 0) return UniverseFragmentItem.stack(universe, 1);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // An unknown id, a null id or a lookup equal to Items.f_41852_ all become
        // ItemStack.f_41583_. Callers test for that with m_41619_ before using the stack's name.
        return (item != null && item != Items.f_41852_) ? new ItemStack(item) : ItemStack.f_41583_;
    }

    /**
     * Every action targets the position of the current view. The value and id meanings depend on
     * the action byte used at each call site below.
     */
    private void send(byte action, int value, String id) {
        MachineClient.send(new MachineActionC2S(data.pos, action, value, id));
    }

    /**
     * Sizes the panel to the screen minus a 6-pixel margin, capped at 400 by 270, and centers it.
     * A 480 by 300 screen gives a 400 by 270 panel at (40, 15), and a 300-wide screen gives a
     * width of 288 at x 6.
     */
    @Override
    protected void m_7856_() {
        this.pw = Math.min(this.f_96543_ - 12, 400);
        this.ph = Math.min(this.f_96544_ - 12, 270);
        this.px = (this.f_96543_ - pw) / 2;
        this.py = (this.f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        // Without a level or a player there is nothing to check, so the screen stays open and does
        // not count the call.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // The screen closes once the block at the position is no longer a MachineBlock or the
        // player's eye is more than 8 blocks from the block center.
        if (!(mc.f_91073_.m_8055_(this.data.pos).m_60734_() instanceof MachineBlock)
                || mc.f_91074_.m_146892_().m_82557_(Vec3.m_82512_(this.data.pos))
                        > CLOSE_RANGE * CLOSE_RANGE) {
            this.m_7379_();
            return;
        }
        // Posts action 0 on every 40th call while the screen stays open.
        if ((++ticks % 40) == 0) send((byte) 0, 0, "");
    }

    // ================================ render ================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widget hit areas and tooltips are gathered afresh each frame between begin and end;
        // clicks act on the areas from the last drawn frame.
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        Font font = this.f_96547_;
        GalaxyUi.panel(g, px, py, pw, ph, 20,
                GalaxyColors.lerpArgb(0xFFFFB84D, type.color(), 0.5f),
                0xFFFF5A3D, 1f);

        // ---- header: name · status pills · close ----
        int right = px + pw - 14;
        ui.button(g, right, py + 4, 11, 11, Component.m_237113_("×"),
                0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);
        // The base label is capped at half the panel width, and the header is clipped to whatever
        // remains left of it and of the close button.
        int baseW = Math.min(font.m_92852_(baseLine), pw / 2);
        if (baseW > 0) {
            GalaxyUi.clipped(g, baseLine, right - 6 - baseW, py + 6, baseW, 0xFF000000 | data.baseColor);
        }
        GalaxyUi.clipped(g, header, px + 8, py + 6, right - 12 - baseW - (px + 8), type.color());
        int sx = px + 8;
        // Pills are laid out left to right, and each call returns its width, which is added to sx
        // along with a 4-pixel gap.
        sx += statusPill(g, sx, py + 24) + 4;
        if (data.decaying) {
            sx += GalaxyUi.pill(g, Component.m_237115_("evsatec.machines.ui.decaying"),
                    sx, py + 24, 0xC0302008, 0xFFFFD54A) + 4;
        }
        if (data.raid) {
            GalaxyUi.pill(g, Component.m_237115_("evsatec.machines.ui.raid"),
                    sx, py + 24, 0xC0300808, 0xFFFF5A5A);
        }

        // ---- body (above a thin footer strip) ----
        int footer = 13;
        int bx = px + 8, by = py + 40, bw = pw - 16;
        // Body height runs from 40 pixels below the panel top to just above the footer strip.
        int bh = py + ph - footer - 6 - by;
        // Any nonzero status replaces the whole body with a wrapped message centered vertically,
        // so no controls can be clicked.
        if (data.status != 0) {
            Component msg = Component.m_237115_(statusKey(data.status));
            int hgt = GalaxyUi.wrappedHeight(msg, pw - 40);
            GalaxyUi.wrapped(g, msg, px + 20, by + Math.max(0, (bh - hgt) / 2), pw - 40, 0xFFFFD54A);
        } else {
            renderBody(g, bx, by, bw, bh, mouseX, mouseY);
        }

        // ---- footer: server notice (fading) or the machine hint ----
        int fy = py + ph - footer - 1;
        GalaxyUi.separator(g, px + 8, px + pw - 8, fy - 2, 0x40FFFFFF);
        long age = System.currentTimeMillis() - noticeAt;
        // Four seconds after arrival the notice starts fading over 600 ms. At an age of 4200 ms
        // the alpha is 0.5, it never drops below 0.1, and once the age reaches 4500 ms the hint is
        // shown instead.
        if (notice != null && age < NOTICE_MS) {
            float a = age > NOTICE_MS - 600 ? (NOTICE_MS - age) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, a));
            GalaxyUi.clipped(g, notice, px + 8, fy + 1, pw - 16, color);
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.machines." + type.id() + ".hint"),
                    px + 8, fy + 1, pw - 16, 0xFF5A5A70);
        }

        // The superclass draws after the panel, and ui.end comes last, so its output sits on top
        // of everything else.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    private int statusPill(GuiGraphics g, int x, int y) {
        Component label;
        int color;
        // A nonzero status outranks working, which outranks active; only one pill is chosen.
        if (data.status != 0) {
            label = Component.m_237115_("evsatec.machines.ui.inactive");
            color = 0xFFFF5A5A;
        } else if (data.working) {
            label = Component.m_237115_("evsatec.machines.state.working");
            color = 0xFF7CFC72;
        } else if (data.active) {
            label = Component.m_237115_("evsatec.machines.ui.on");
            color = 0xFF7FE0FF;
        } else {
            label = Component.m_237115_("evsatec.machines.ui.off");
            color = 0xFF8A8AA0;
        }
        return GalaxyUi.pill(g, label, x, y, 0xC0101018, color);
    }

    /**
     * Status codes 1 to 4 have their own messages; any other nonzero code falls back to the
     * generic error key.
     */
    private static String statusKey(byte status) {
        return switch (status) {
            case 1 -> "evsatec.machines.status.no_base";
            case 2 -> "evsatec.machines.status.unregistered";
            case 3 -> "evsatec.machines.status.no_permission";
            case 4 -> "evsatec.machines.status.disabled";
            default -> "evsatec.machines.error";
        };
    }

    private void renderBody(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Below 300 pixels of body width, the stats go in a strip on top instead of a side column.
        // The 384-pixel body of a full-size panel is wide and gives a stats column of 153.
        boolean wide = w >= 300;
        if (wide) {
            int sw = Mth.m_14045_(w * 2 / 5, 110, 160);
            renderStats(g, x, y, sw, h);
            renderControls(g, x + sw + 6, y, w - sw - 6, h, mx, my);
        } else {
            // Stats strip across the top, controls below.
            int lines = (statLabels.size() + 1) / 2;
            int sh = Math.min(h / 2, lines * 11 + 2);
            renderStatsCompact(g, x, y, w, sh);
            renderControls(g, x, y + sh + 4, w, h - sh - 4, mx, my);
        }
    }

    /** Stat cards when they all fit, otherwise one line per stat. */
    private void renderStats(GuiGraphics g, int x, int y, int w, int h) {
        int n = statLabels.size();
        if (n == 0) return;
        // Cards are 22 pixels plus a 2-pixel gap, so they are used only when every stat fits at 24
        // pixels each; otherwise the code falls back to 11-pixel lines.
        boolean tall = n * 24 <= h;
        int lineH = tall ? 22 : 11;
        int gap = tall ? 2 : 1;
        Font f = this.f_96547_;
        for (int i = 0; i < n; i++) {
            int cy = y + i * (lineH + gap);
            // Stats that would extend below the column are dropped instead of drawn outside it.
            if (cy + lineH > y + h) break;
            int color = 0xFF000000 | data.stats.get(i).color();
            if (tall) {
                GalaxyUi.card(g, x, cy, w, lineH, 0xC0181826, 0x30FFFFFF);
                GalaxyUi.clipped(g, statLabels.get(i), x + 4, cy + 2, w - 8, 0xFF8A8AA0);
                GalaxyUi.clipped(g, statValues.get(i), x + 4, cy + 12, w - 8, color);
            } else {
                Component v = statValues.get(i);
                // The value takes at most half the width and is right-aligned; the label is
                // clipped to what is left.
                int vw = Math.min(f.m_92852_(v), w / 2);
                GalaxyUi.clipped(g, statLabels.get(i), x, cy + 1, w - vw - 4, 0xFF8A8AA0);
                GalaxyUi.clipped(g, v, x + w - vw, cy + 1, vw, color);
            }
        }
    }

    /** One-line stats for the narrow layout: two columns. */
    private void renderStatsCompact(GuiGraphics g, int x, int y, int w, int h) {
        int n = statLabels.size();
        int colW = (w - 6) / 2;
        Font f = this.f_96547_;
        for (int i = 0; i < n; i++) {
            // Even indexes go in the left column and odd ones in the right; i / 2 picks the line.
            int cx = x + (i % 2) * (colW + 6);
            int cy = y + (i / 2) * 11;
            if (cy + 10 > y + h) break;
            Component v = statValues.get(i);
            int vw = Math.min(f.m_92852_(v), colW / 2);
            GalaxyUi.clipped(g, statLabels.get(i), cx, cy, colW - vw - 3, 0xFF8A8AA0);
            GalaxyUi.clipped(g, v, cx + colW - vw, cy, vw, 0xFF000000 | data.stats.get(i).color());
        }
    }

    private void renderControls(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // Types without a case draw no controls, leaving only the stats.
        switch (type) {
            case ROBOT_PAD -> robot(g, x, y, w, h, mx, my);
            case GRAVITY_CHAMBER -> gravity(g, x, y, w, h, mx, my);
            case EXTRACTOR -> extractor(g, x, y, w, h, mx, my);
            case COMBAT_SPAWNER -> spawner(g, x, y, w, h, mx, my);
            case WORKSHOP -> workshop(g, x, y, w, h, mx, my);
            case KI_TURRET -> turret(g, x, y, w, h, mx, my);
            default -> {
            }
        }
    }

    // ---- robot pad: difficulty cursor + summon ----

    private void robot(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Font f = this.f_96547_;
        boolean can = data.canUse;
        int cy = y;
        g.m_280614_(f, Component.m_237115_("evsatec.machines.robot.difficulty"), x, cy, 0xFF8A8AA0, true);
        cy += 11;
        int n = 5;
        // Five buttons share the width minus the gaps but are never narrower than 16 pixels, so on
        // a narrow body they can extend past the right edge.
        int cw = Math.max(16, (w - 12) / n);
        int selected = Mth.m_14045_(localSetting, 1, 5);
        for (int d = 1; d <= n; d++) {
            int cxp = x + (d - 1) * (cw + 3);
            // Difficulties above the server's limit stay visible but disabled and show a tooltip
            // on hover; every button is also disabled while the robot is active.
            boolean locked = d > data.settingLimit;
            boolean sel = d == selected;
            int color = locked ? 0xFF5A5A70 : (sel ? 0xFFFFB84D : 0xFF8A8AA0);
            // A per-iteration copy, because the lambda can only capture an effectively final
            // variable and d changes each pass.
            int value = d;
            boolean hovered = ui.button(g, cxp, cy, cw, 16, Component.m_237113_(ROMAN[d - 1]),
                    color, can && !locked && !data.active, mx, my, () -> {
                        // The local cursor moves at once so the highlight follows the click before
                        // the next view confirms it.
                        localSetting = value;
                        send((byte) 2, value, "");
                    });
            if (sel) GalaxyUi.hGradient(g, cxp + 2, cy + 14, cxp + cw - 2, cy + 15,
                    0xFFFFB84D, 0xFFFF5A3D);
            if (locked && hovered) {
                ui.tooltip(List.of(Component.m_237110_(
                        "evsatec.machines.robot.locked_tip", data.settingLimit)));
            }
        }
        cy += 16 + 5;
        g.m_280614_(f, GalaxyUi.bold(Component.m_237115_(
                "evsatec.machines.robot.diff." + selected)), x, cy, 0xFFF2F2F7, true);
        cy += 12;
        // Description: only if it fits above the button row; never spill over it.
        int btnY = y + h - 18;
        // Space between the current line and 4 pixels above the button row. Under 11 pixels, the
        // description is skipped entirely; otherwise it wraps when it fits and is clipped to one
        // line when it doesn't.
        int room = btnY - 4 - cy;
        if (room > 10) {
            Component desc = Component.m_237115_(
                    "evsatec.machines.robot.diff." + selected + ".desc");
            if (GalaxyUi.wrappedHeight(desc, w) <= room) {
                GalaxyUi.wrapped(g, desc, x, cy, w, 0xFF8A8AA0);
            } else {
                GalaxyUi.clipped(g, desc, x, cy, w, 0xFF8A8AA0);
            }
        }
        if (data.active) {
            ui.button(g, x, btnY, w, 16, Component.m_237115_("evsatec.machines.robot.dismiss"),
                    0xFFFF5A5A, can, mx, my, () -> send((byte) 5, 0, ""));
        } else {
            ui.button(g, x, btnY, w, 16, Component.m_237115_("evsatec.machines.robot.summon"),
                    0xFFFFB84D, can, mx, my, () -> send((byte) 4, selected, ""));
        }
    }

    // ---- gravity chamber: number cursor + energy row + power ----

    private void gravity(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Font f = this.f_96547_;
        boolean can = data.canUse;
        // A limit of at least 1 keeps the cursor range non-empty and keeps the meter division
        // below from dividing by zero.
        int limit = Math.max(1, data.settingLimit);
        int cursor = Mth.m_14045_(localSetting, 1, limit);
        int cy = y;
        g.m_280614_(f, Component.m_237115_("evsatec.machines.gravity.label"), x, cy, 0xFF8A8AA0, true);
        cy += 11;
        // Big value, scaled ×2.
        Component big = Component.m_237113_("x" + cursor).m_130948_(Style.f_131099_.m_131150_(GalaxyUi.FONT_MEDIUM));
        // The transform is moved to the body center and doubled, so the text is drawn at origin
        // 0,0. The finally block restores the transform even if drawing throws, so later drawing
        // isn't left scaled.
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x + w / 2f, cy, 0f);
            g.m_280168_().m_85841_(2f, 2f, 1f);
            GalaxyUi.centered(g, big, 0, 0, 0xFFC68CFF);
        } finally {
            g.m_280168_().m_85849_();
        }
        cy += 20;
        // Meter against the current limit.
        GalaxyUi.bar(g, x, cy, w, 6, (float) cursor / limit, 0xFFC68CFF, 0xFF7FE0FF);
        cy += 7 + 2;
        Component max = Component.m_237110_("evsatec.machines.gravity.max", limit);
        g.m_280614_(f, max, x + w - f.m_92852_(max), cy, 0xFF5A5A70, true);
        cy += 12;
        // Cursor buttons: -10 -1 +1 +10.
        int[] deltas = {-10, -1, 1, 10};
        int bw = (w - 9) / 4;
        for (int i = 0; i < 4; i++) {
            int delta = deltas[i];
            // Each target stays within 1 to limit. With limit 25 and cursor 20, +10 gives 25 and
            // +1 gives 21. A button whose target equals the cursor is disabled, as -1 and -10 are
            // at cursor 1.
            int target = Mth.m_14045_(cursor + delta, 1, limit);
            ui.button(g, x + i * (bw + 3), cy, bw, 16,
                    Component.m_237113_((delta > 0 ? "+" : "") + delta), 0xFFC68CFF,
                    can && target != cursor, mx, my, () -> {
                        localSetting = target;
                        send((byte) 2, target, "");
                    });
        }
        cy += 16 + 6;
        energyRow(g, x, cy, w, mx, my);
        // Power button at the bottom.
        toggle(g, x, y + h - 18, w, mx, my,
                "evsatec.machines.gravity.turn_on", "evsatec.machines.gravity.turn_off");
    }

    private void energyRow(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // The energy row always uses the first row and its cached stack and label, and nothing is
        // drawn when the view has no rows.
        if (data.rows.isEmpty()) return;
        MachineViewS2C.Row r = data.rows.get(0);
        GalaxyUi.card(g, x, y, w, 20, 0xC0181826, 0x30FFFFFF);
        ui.item(g, rowStacks.get(0), x + 2, y + 2, mx, my);
        Component label = Component.m_237110_("evsatec.machines.ui.in_storage",
                rowLabels.get(0));
        Component count = Component.m_237113_(String.valueOf(r.a()));
        int cw = f_96547_.m_92852_(count);
        GalaxyUi.clipped(g, label, x + 22, y + 6, w - 30 - cw, 0xFFF2F2F7);
        // The count shows r.a() and turns red at zero or below.
        g.m_280614_(f_96547_, count, x + w - 4 - cw, y + 6, r.a() > 0 ? 0xFF7FE0FF : 0xFFFF5A5A, true);
    }

    private void toggle(GuiGraphics g, int x, int y, int w, int mx, int my,
                        String onKey, String offKey) {
        // The button names the opposite of the current state; every toggle sends action 1 with no
        // value, leaving the server to flip the state.
        boolean on = data.active;
        ui.button(g, x, y, w, 16, Component.m_237115_(on ? offKey : onKey),
                on ? 0xFFFF5A5A : 0xFF7CFC72, data.canUse, mx, my,
                () -> send((byte) 1, 0, ""));
    }

    // ---- extractor: scrollable panel rows ----

    private void extractor(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // The list keeps 22 pixels free at the bottom for the two withdraw buttons drawn at y + h
        // - 18.
        int listH = h - 22;
        int rowH = 24;
        int n = data.rows.size();
        // The scroll is told the full content height, n rows of 24, against the visible height
        // before any offset is read.
        scroll.setContent(n * rowH, listH);
        if (n == 0) {
            GalaxyUi.wrapped(g, Component.m_237115_("evsatec.machines.extractor.none"),
                    x, y + 4, w, 0xFF8A8AA0);
        }
        // Hit testing and drawing are both cut to the list band, so rows scrolled out of view can
        // neither draw over nor catch clicks for the buttons. The finally block undoes both so the
        // buttons below are not clipped.
        ui.clip(y, y + listH);
        g.m_280588_(x, y, x + w, y + listH);
        try {
            for (int i = 0; i < n; i++) {
                int ry = y + i * rowH - scroll.offset();
                // Rows entirely outside the visible band are skipped; partly visible ones are
                // drawn and cut by the clip.
                if (ry + rowH < y || ry > y + listH) continue;
                MachineViewS2C.Row r = data.rows.get(i);
                // Flag 1 marks a locked row, which shows the base level from r.b() instead of a
                // rate and a bar.
                boolean locked = r.flag() == 1;
                GalaxyUi.card(g, x, ry, w - 4, rowH - 2,
                        locked ? 0x80101018 : 0xC0181826, locked ? 0x20FFFFFF : 0x30FFFFFF);
                ui.item(g, rowStacks.get(i), x + 3, ry + 3, mx, my);
                int tx = x + 23;
                int rtex = x + w - 8;
                if (locked) {
                    Component lock = Component.m_237110_(
                            "evsatec.machines.ui.base_level", r.b());
                    int lw = f_96547_.m_92852_(lock) + 8;
                    GalaxyUi.pill(g, lock, rtex - lw, ry + 5, 0xC0210010, 0xFFFF5A5A);
                    GalaxyUi.clipped(g, rowLabels.get(i), tx, ry + 7, rtex - lw - 4 - tx, 0xFF5A5A70);
                } else {
                    Component rate = Component.m_237110_(
                            "evsatec.machines.extractor.per_hour", rowDetails.get(i));
                    int rw = f_96547_.m_92852_(rate);
                    g.m_280614_(f_96547_, rate, rtex - rw, ry + 3, 0xFF8A8AA0, true);
                    Component count = Component.m_237113_("x" + r.iconCount());
                    int cw = f_96547_.m_92852_(count);
                    GalaxyUi.clipped(g, rowLabels.get(i), tx, ry + 3, rtex - rw - 6 - tx - cw - 6, 0xFFF2F2F7);
                    g.m_280614_(f_96547_, count, rtex - rw - 6 - cw, ry + 3, 0xFFFFB84D, true);
                    // Fill is r.a() out of r.b(), zero when r.b() is not positive. 3 of 4 gives
                    // 0.75, and a nearly full bar, 0.999 or more, switches to the first color.
                    float p = r.b() <= 0 ? 0f : (float) r.a() / r.b();
                    GalaxyUi.bar(g, tx, ry + 13, rtex - tx, 6, p,
                            p >= 0.999f ? 0xFFFFD54A : 0xFFFFB84D, 0xFFFF5A3D);
                }
            }
        } finally {
            g.m_280618_();
            ui.unclip();
        }
        scroll.drawBar(g, x + w - 2, y, listH);
        // Withdraw buttons at the bottom.
        int bw = (w - 4) / 2;
        boolean can = data.canUse;
        // Both buttons send action 6; value 0 goes with the inventory label and value 1 with the
        // storage label.
        ui.button(g, x, y + h - 18, bw, 16,
                Component.m_237115_("evsatec.machines.extractor.to_inventory"),
                0xFFFFB84D, can, mx, my, () -> send((byte) 6, 0, ""));
        ui.button(g, x + bw + 4, y + h - 18, w - bw - 4, 16,
                Component.m_237115_("evsatec.machines.extractor.to_storage"),
                0xFF7FE0FF, can, mx, my, () -> send((byte) 6, 1, ""));
    }

    // ---- combat spawner: selection list + activation ----

    private void spawner(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        toggle(g, x, y, w, mx, my,
                "evsatec.machines.spawner.turn_on", "evsatec.machines.spawner.turn_off");
        // The list starts below the power toggle, which takes the top 20 pixels.
        int ly = y + 20;
        int listH = h - 20;
        int rowH = 20;
        int n = data.rows.size();
        scroll.setContent(n * rowH, listH);
        boolean can = data.canUse;
        ui.clip(ly, ly + listH);
        g.m_280588_(x, ly, x + w, ly + listH);
        try {
            for (int i = 0; i < n; i++) {
                int ry = ly + i * rowH - scroll.offset();
                if (ry + rowH < ly || ry > ly + listH) continue;
                MachineViewS2C.Row r = data.rows.get(i);
                // Flag 1 is locked, with r.a() shown as the required base level, and flag 2 is the
                // current selection.
                boolean locked = r.flag() == 1;
                boolean sel = r.flag() == 2;
                // Locked rows never show a hover highlight.
                boolean hover = !locked && ui.over(mx, my, x, ry, w - 4, rowH - 2);
                int bg = sel ? 0xD02A2A44 : hover ? 0xD0242438 : (locked ? 0x80101018 : 0xC0181826);
                GalaxyUi.card(g, x, ry, w - 4, rowH - 2, bg, sel ? 0xFFFFB84D : 0x30FFFFFF);
                ui.item(g, rowStacks.get(i), x + 2, ry + 1, mx, my);
                int rtex = x + w - 8;
                int lock = 0;
                if (locked) {
                    Component lk = Component.m_237110_("evsatec.machines.ui.base_level", r.a());
                    lock = f_96547_.m_92852_(lk) + 8;
                    GalaxyUi.pill(g, lk, rtex - lock, ry + 4, 0xC0210010, 0xFFFF5A5A);
                } else if (sel) {
                    Component s = Component.m_237115_("evsatec.machines.ui.selected");
                    lock = f_96547_.m_92852_(s) + 8;
                    GalaxyUi.pill(g, s, rtex - lock, ry + 4, 0xC0202010, 0xFFFFB84D);
                }
                Component label = rowLabels.get(i);
                Component detail = rowDetails.get(i);
                int lx = x + 22;
                int lt = rtex - lock - 4 - lx;
                GalaxyUi.clipped(g, label, lx, ry + 5, lt, locked ? 0xFF5A5A70 : 0xFFF2F2F7);
                int lw = f_96547_.m_92852_(label);
                // The detail is drawn after the label only if at least 8 pixels of label space are
                // left over.
                if (!detail.getString().isEmpty() && lw + 8 < lt) {
                    GalaxyUi.clipped(g, detail, lx + lw + 6, ry + 5, lt - lw - 6, 0xFF5A5A70);
                }
                // Only rows that can be chosen get a hit area; it sends action 3 with the row's
                // id, so clicking the current selection sends nothing.
                if (!locked && !sel && can) {
                    String id = r.id();
                    ui.hit(x, ry, w - 4, rowH - 2, () -> send((byte) 3, 0, id));
                }
            }
        } finally {
            g.m_280618_();
            ui.unclip();
        }
        scroll.drawBar(g, x + w - 2, ly, listH);
    }

    // ---- workshop: storage toggle + recipe rows ----

    private boolean storageOn() {
        // Storage counts only when the player chose it and the view allows withdrawing; either
        // being false means inventory only.
        return useStorage && data.canWithdraw;
    }

    private void workshop(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // "Use storage" toggle (locked when withdrawing isn't allowed).
        if (data.canWithdraw) {
            Component storage = Component.m_237115_(useStorage
                    ? "evsatec.machines.workshop.storage_on"
                    : "evsatec.machines.workshop.storage_off");
            ui.button(g, x, y, w, 14, storage, useStorage ? 0xFF7FE0FF : 0xFF8A8AA0, true,
                    mx, my, () -> useStorage = !useStorage);
        } else {
            // The disabled button is still drawn so that hovering it can explain why storage is
            // unavailable.
            boolean hover = ui.button(g, x, y, w, 14,
                    Component.m_237115_("evsatec.machines.workshop.storage_locked"),
                    0xFF8A8AA0, false, mx, my, null);
            if (hover) {
                ui.tooltip(List.of(Component.m_237115_(
                        "evsatec.machines.workshop.storage_locked_tip")));
            }
        }
        int ly = y + 18;
        int listH = h - 18;
        // Rows are 38 pixels: a title line, then the cost line and the craft button below it.
        int rowH = 38;
        int n = data.rows.size();
        scroll.setContent(n * rowH, listH);
        boolean can = data.canUse;
        ui.clip(ly, ly + listH);
        g.m_280588_(x, ly, x + w, ly + listH);
        try {
            for (int i = 0; i < n; i++) {
                int ry = ly + i * rowH - scroll.offset();
                if (ry + rowH < ly || ry > ly + listH) continue;
                recipeRow(g, i, x, ry, w - 4, rowH - 2, mx, my, can);
            }
        } finally {
            g.m_280618_();
            ui.unclip();
        }
        scroll.drawBar(g, x + w - 2, ly, listH);
    }

    private void recipeRow(GuiGraphics g, int i, int x, int y, int w, int h,
                           int mx, int my, boolean can) {
        MachineViewS2C.Row r = data.rows.get(i);
        // Flag 1 is locked and shows the tier from r.a(); flag 3 only disables crafting.
        boolean locked = r.flag() == 1;
        boolean unavailable = r.flag() == 3;
        GalaxyUi.card(g, x, y, w, h, locked ? 0x80101018 : 0xC0181826,
                locked ? 0x20FFFFFF : 0x30FFFFFF);
        ItemStack out = rowStacks.get(i);
        ui.item(g, out, x + 3, y + 3, mx, my);
        // The count is pushed 200 units forward in depth so it draws over the item icon and not
        // behind it.
        if (r.iconCount() > 1) {
            String c = String.valueOf(r.iconCount());
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(0f, 0f, 200f);
                g.m_280056_(f_96547_, c, x + 20 - f_96547_.m_92895_(c), y + 12, 0xFFFFFFFF, true);
            } finally {
                g.m_280168_().m_85849_();
            }
        }
        int rtex = x + w - 4;
        int tier = 0;
        if (locked) {
            Component tt = Component.m_237110_("evsatec.machines.workshop.tier", r.a());
            tier = f_96547_.m_92852_(tt) + 8;
            GalaxyUi.pill(g, tt, rtex - tier, y + 3, 0xC0210010, 0xFFFF5A5A);
        } else if (r.b() > 0) {
            Component z = Component.m_237113_(Numbers.compact(r.b()));
            tier = f_96547_.m_92852_(z) + 12;
            GalaxyUi.zeni(g, r.b(), rtex - tier, y + 4, 0xFFFFD54A);
        }
        int lx = x + 23;
        GalaxyUi.clipped(g, rowLabels.get(i), lx, y + 4, rtex - tier - 4 - lx,
                locked ? 0xFF5A5A70 : 0xFFF2F2F7);
        // ---- cost line with icons + have/need ----
        int btnW = 58;
        int csx = lx;
        // Costs must end 4 pixels before the 58-pixel craft button.
        int climit = rtex - btnW - 4;
        List<ItemStack> costs = costStacks.get(i);
        // Bound by both lists, so a mismatch between the view's costs and the cached stacks cannot
        // index past either.
        for (int k = 0; k < r.costs().size() && k < costs.size(); k++) {
            MachineViewS2C.Cost c = r.costs().get(k);
            // With storage in use and 3 in inventory, 5 stored and 6 needed, the text reads 8/6 in
            // green; without storage it reads 3/6 in red.
            long have = c.inv() + (storageOn() ? c.store() : 0);
            String txt = Numbers.compact(have) + "/" + c.need();
            int tw = f_96547_.m_92895_(txt);
            // The first cost that would pass the limit is replaced by an ellipsis, and the rest
            // are not drawn.
            if (csx + 16 + tw > climit) {
                g.m_280056_(f_96547_, "…", csx, y + 22, 0xFF8A8AA0, true);
                break;
            }
            ui.item(g, costs.get(k), csx, y + 18, mx, my);
            g.m_280056_(f_96547_, txt, csx + 17, y + 22,
                    have >= c.need() ? 0xFF7CFC72 : 0xFFFF5A5A, true);
            // The hover area covers the icon and its text; empty stacks get no tooltip since they
            // have no name to show.
            if (ui.over(mx, my, csx, y + 18, 16 + tw, 16) && !costs.get(k).m_41619_()) {
                ui.tooltip(List.of(costs.get(k).m_41786_(),
                        Component.m_237110_("evsatec.machines.workshop.have",
                                c.inv(), c.store()).m_130940_(ChatFormatting.GRAY)));
            }
            csx += 16 + tw + 6;
        }
        // ---- craft button (shift crafts 8 at once) ----
        boolean enabled = can && !locked && !unavailable;
        String id = r.id();
        boolean hover = ui.button(g, rtex - btnW, y + 19, btnW, 14,
                Component.m_237115_("evsatec.machines.workshop.craft"), 0xFF7CFC72,
                enabled, mx, my, () -> {
                    int times = Screen.m_96638_() ? 8 : 1;
                    // The value packs the count and the storage choice: 1 or 8 crafts, plus 1000
                    // when storage is used, so shift with storage sends 1008 and a plain click
                    // without storage sends 1.
                    send((byte) 7, times + (storageOn() ? 1000 : 0), id);
                });
        if (hover && enabled) {
            ui.tooltip(List.of(Component.m_237115_(
                    "evsatec.machines.workshop.craft_tip")));
        }
        // Small output tooltip on the icon.
        if (!rowDetails.get(i).getString().isEmpty() && ui.over(mx, my, x + 3, y + 3, 16, 16)) {
            ui.tooltip(List.of(out.m_41619_() ? rowLabels.get(i) : out.m_41786_(),
                    rowDetails.get(i)));
        }
    }

    // ---- ki turret: explanation + energy row + power toggle ----

    private void turret(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int cy = y;
        int hgt = GalaxyUi.wrapped(g, Component.m_237115_("evsatec.machines.ki_turret.desc"),
                x, cy, w, 0xFF8A8AA0);
        cy += hgt + 6;
        // The energy row is drawn only if its 20 pixels end above the power button's band;
        // otherwise only the description and the button remain.
        if (cy + 20 < y + h - 22) energyRow(g, x, cy, w, mx, my);
        toggle(g, x, y + h - 18, w, mx, my,
                "evsatec.machines.turret.turn_on", "evsatec.machines.turret.turn_off");
    }

    // ================================ input ================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks reach the widget callbacks registered during the last draw.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel always goes to the one shared scroll, 20 pixels per step, and is always
        // reported as handled.
        scroll.scroll(delta, 20);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // When the key matches the mapping read from the client's options, it closes this screen
        // before the superclass sees it.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing clears the client's current screen directly.
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        // Answers false in every case.
        return false;
    }
}
