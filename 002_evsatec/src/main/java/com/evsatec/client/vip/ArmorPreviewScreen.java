package com.evsatec.client.vip;

import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.GalaxyHud;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.ui.GalaxyUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class ArmorPreviewScreen extends Screen {
    private final Screen parent;
    private final Component name;
    /**
     * Index order is 0 boots, 1 leggings, 2 chest, 3 helmet. It must match both place() and the
     * inventory armor list indices used in the render swap.
     */
    private final ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private ItemStack held = ItemStack.f_41583_;
    private final List<ItemStack> pieces = new ArrayList<>();
    /**
     * Starts at 200° yaw. 0.045°/ms is 45°/s, one full turn in 8 s.
     */
    private final View view = new View(200f, 0.045f);
    private boolean rightDown;
    private int closeX, closeY, closeW, closeH;

    private ArmorPreviewScreen(Screen parent, Component name, List<ItemStack> items) {
        super(name);
        this.parent = parent;
        this.name = name;
        this.held = place(items, armor);
        for (ItemStack st : armor) if (!st.m_41619_()) pieces.add(st);
        if (!held.m_41619_()) pieces.add(held);
    }

    /** Opens the preview for a set's item stacks. No-op (returns false) when no stack lands in an armor slot or the
     *  hand, so the caller keeps its previous popup. */
    public static boolean openWith(Screen parent, Component name, List<ItemStack> items) {
        // Placement is run on throwaway arrays only to test for a wearable stack. The constructor
        // runs place() again on its own fields.
        ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
        ItemStack held = place(items, armor);
        boolean any = !held.m_41619_();
        for (ItemStack st : armor) any |= !st.m_41619_();
        if (!any) return false;
        Minecraft.m_91087_().m_91152_(new ArmorPreviewScreen(parent, name, items));
        return true;
    }

    /**
     * Assigns items to the 4 armor slots, using the A3 registry entry's piece type when the item is modeled
     * ("held" pieces go to {@code held}) and the vanilla equipment slot otherwise. First match wins per slot.
     */
    public static ItemStack place(List<ItemStack> items, ItemStack[] armor) {
        ItemStack held = ItemStack.f_41583_;
        for (ItemStack st : items) {
            if (st == null || st.m_41619_()) continue;
            A3Registry.Entry e = entryOf(st);
            int slot = -1;
            if (e != null) {
                switch (e.piece().toLowerCase(java.util.Locale.ROOT)) {
                    case "helmet" -> slot = 3;
                    case "chestplate", "full", "back" -> slot = 2;
                    case "leggings" -> slot = 1;
                    case "boots" -> slot = 0;
                    // Only the first held piece is kept. The continue skips the equipment-slot
                    // fallback, so any later held pieces are dropped, not worn.
                    case "held" -> { if (held.m_41619_()) held = st; continue; }
                    default -> { /* other pieces fall back to the equipment slot below */ }
                }
            }
            if (slot < 0 && st.m_41720_() instanceof ArmorItem ai) {
                slot = switch (ai.m_40402_()) {
                    case HEAD -> 3;
                    case CHEST -> 2;
                    case LEGS -> 1;
                    case FEET -> 0;
                    default -> -1;
                };
            }
            // First match wins per slot. Later stacks for an occupied slot are silently left out.
            if (slot >= 0 && armor[slot].m_41619_()) armor[slot] = st;
        }
        return held;
    }

    /** Resolves a stack back to its A3 registry entry via (Forge item id, CustomModelData int), or {@code null} for
     *  stacks without CustomModelData and any unmodeled (item, cmd). */
    @Nullable
    public static A3Registry.Entry entryOf(ItemStack st) {
        if (st == null || st.m_41619_() || st.m_41783_() == null
                || !st.m_41783_().m_128441_("CustomModelData")) return null;
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(st.m_41720_());
        return id == null ? null : Armor3DModels.registryView().get(
                A3Registry.key(id.toString(), st.m_41783_().m_128451_("CustomModelData")));
    }

    /**
     * Draws {@code armor} worn by the live player: the 4 armor slots (and the main hand when {@code held} is not empty)
     * are swapped in for the model pass and restored afterwards.
     */
    public static void renderWearing(GuiGraphics g, View view, ItemStack[] armor, ItemStack held, int x, int y, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer p = mc.f_91074_;
        if (p == null || view.failed) return;
        net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
        // The live player's four armor slots and main hand are borrowed for one model pass. Each
        // original is captured before any slot is overwritten, so the finally block below can put
        // back exactly what the player wore.
        ItemStack[] before = new ItemStack[4];
        ItemStack beforeHand = inv.m_36056_();
        for (int i = 0; i < 4; i++) {
            before[i] = inv.f_35975_.get(i);
            inv.f_35975_.set(i, armor[i]);
        }
        // Only the selected hotbar slot is swapped. The restore below uses the same emptiness test
        // on held, so the hand is put back exactly when it was replaced.
        if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, held);
        // The restore sits in finally so an exception during the model pass never leaves the
        // preview set in the player's real inventory.
        try {
            view.render(g, mc, p, x, y, w, h);
        } finally {
            for (int i = 0; i < 4; i++) inv.f_35975_.set(i, before[i]);
            if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, beforeHand);
        }
    }

    private ArmorPreviewScreen(Screen parent, Component name, String model) {
        super(name);
        this.parent = parent;
        this.name = name;
        for (A3Registry.Entry e : Armor3DModels.registryView().values()) {
            if (e == null || !model.equals(e.model())) continue;
            ItemStack st = stack(e.item(), e.cmd());
            if (st.m_41619_()) continue;
            switch (e.piece().toLowerCase(java.util.Locale.ROOT)) {
                case "helmet" -> armor[3] = st;
                // Here chest keeps the first entry while helmet, leggings, boots and held keep the
                // last. Every matching stack goes into pieces, even ones whose piece type is not
                // worn.
                case "chestplate", "full", "back" -> { if (armor[2].m_41619_()) armor[2] = st; }
                case "leggings" -> armor[1] = st;
                case "boots" -> armor[0] = st;
                case "held" -> held = st;
                default -> { }
            }
            pieces.add(st);
        }
    }

    /** Opens the preview for an icon ("item#cmd"). Returns true if the icon maps to an A3 registry model, false (no-op)
     *  otherwise so the caller keeps its 2D popup. The pieces are built from that model's entries. */
    public static boolean open(Screen parent, Component name, @Nullable String icon) {
        String model = modelOf(icon);
        if (model == null) return false;
        Minecraft.m_91087_().m_91152_(new ArmorPreviewScreen(parent, name, model));
        return true;
    }

    /** True if the icon's set is modeled in the A3 registry — i.e. {@link #open} will succeed. */
    public static boolean available(@Nullable String icon) { return modelOf(icon) != null; }

    /** Reverse-lookups the A3 registry model id from an icon ("item#cmd"), or null if unmodeled. */
    @Nullable
    private static String modelOf(@Nullable String icon) {
        if (icon == null) return null;
        int hash = icon.indexOf('#');
        // Rejects a missing '#' and an empty item part, for example "#5".
        if (hash <= 0) return null;
        String item = icon.substring(0, hash);
        int cmd;
        // Whitespace around the number is trimmed. Negative numbers are accepted, but they only
        // match a registry entry with that cmd.
        try { cmd = Integer.parseInt(icon.substring(hash + 1).trim()); }
        catch (NumberFormatException e) { return null; }
        for (A3Registry.Entry e : Armor3DModels.registryView().values()) {
            // The item id is compared case-insensitively. The first entry in registry iteration
            // order decides the model.
            if (e != null && e.cmd() == cmd && item.equalsIgnoreCase(e.item())) return e.model();
        }
        return null;
    }

    static ItemStack stack(String itemId, int cmd) {
        ResourceLocation rl = ResourceLocation.m_135820_(itemId == null ? "" : itemId);
        Item item = rl == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(rl);
        // An unparsable or unregistered id yields an empty stack, which the constructor skips.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack st = new ItemStack(item);
        // A cmd of zero or less adds no CustomModelData, so entryOf() returns null for that stack.
        if (cmd > 0) st.m_41784_().m_128405_("CustomModelData", cmd);
        return st;
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Closing always goes back to the screen that opened the preview.
     */
    @Override public void m_7379_() { Minecraft.m_91087_().m_91152_(parent); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        Minecraft mc = Minecraft.m_91087_();
        // Responsive popup — tall enough for the full mannequin + chips + hint.
        final int pw = Math.min(f_96543_ - 16, 360);
        final int ph = Math.min(f_96544_ - 16, 300);
        final int px = (f_96543_ - pw) / 2;
        final int py = (f_96544_ - ph) / 2;
        GalaxyUi.card(g, px, py, pw, ph, 0xE00C1016, 1627371597);
        GalaxyUi.centered(g, (Component) name, f_96543_ / 2, py + 7, 0xFFFFB84D);
        // Close ("✕") — click it or right-click anywhere to exit; Esc keeps the default close.
        closeW = 12; closeH = 12; closeX = px + pw - 16; closeY = py + 4;
        boolean overClose = GalaxyUi.inside(mouseX, mouseY, closeX, closeY, closeW, closeH);
        g.m_280056_(f_96547_, "✕", closeX + 3, closeY + 2, overClose ? 0xFFFF6B6B : 0xFF8FA0B8, false);

        // 44 px are reserved below the arena for the chips (ph−40), the hint (ph−20) and the close
        // line (ph−10). Example: ph = 300 gives areaH = 236.
        final int areaX = px + 8, areaY = py + 20, areaW = pw - 16, areaH = ph - 20 - 44;
        g.m_280509_(areaX, areaY, areaX + areaW, areaY + areaH, 0x50000000); // dim arena
        // Render the mannequin wearing the set on the live player: swap the 4 armor slots + main hand around the
        // model pass, then restore the player untouched.
        net.minecraft.client.player.LocalPlayer p = mc.f_91074_;
        if (p != null && !view.failed) {
            // Same borrow-and-restore as renderWearing: armor indices 0..3 map one-to-one onto the
            // inventory armor list, and the hand is touched only when held is not empty.
            net.minecraft.world.entity.player.Inventory inv = p.m_150109_();
            ItemStack[] before = new ItemStack[4];
            ItemStack beforeHand = inv.m_36056_();
            for (int i = 0; i < 4; i++) { before[i] = inv.f_35975_.get(i); inv.f_35975_.set(i, armor[i]); }
            if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, held);
            try {
                view.render(g, mc, p, areaX, areaY, areaW, areaH);
            } finally {
                for (int i = 0; i < 4; i++) inv.f_35975_.set(i, before[i]);
                if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, beforeHand);
            }
        }
        if (view.failed) GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.preview.failed"),
                f_96543_ / 2, areaY + areaH / 2, 0xFFEB5757);
        // live zoom read-out (x1.0 = fits); R resets to the framed view
        String zoomText = String.format(java.util.Locale.ROOT, "%.1fx", view.zoom());
        g.m_280056_(f_96547_, zoomText, areaX + areaW - f_96547_.m_92895_(zoomText) - 4, areaY + 4,
                0xFF8FA0B8, false);
        // piece chips
        final int iy = py + ph - 40;
        // Chips are 20 px each, centered. Five pieces start at center − 50.
        int ix = f_96543_ / 2 - pieces.size() * 10;
        for (ItemStack st : pieces) {
            g.m_280480_(st, ix + 2, iy);
            if (mouseX >= ix && mouseX < ix + 20 && mouseY >= iy && mouseY < iy + 18) g.m_280153_(f_96547_, st, mouseX, mouseY);
            ix += 20;
        }
        GalaxyUi.centered(g, View.hint(), f_96543_ / 2, py + ph - 20, 0xFF8FA0B8);
        GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.preview.close"), f_96543_ / 2, py + ph - 10, 0xFF6F7A8C);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && GalaxyUi.inside(mouseX, mouseY, closeX, closeY, closeW, closeH)) { m_7379_(); return true; } // the ✕
        if (button == 1) rightDown = true; // remember — if released after a drag it was a pan, not a close
        if (view.mouseClicked(mouseX, mouseY, button, m_96638_())) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (view.mouseDragged(mouseX, mouseY)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Called for every button so the view's drag state is always cleared, even when the
        // release then closes the screen.
        boolean moved = view.mouseReleased(button);
        // rightDown makes sure only a right press seen by this screen can close it on release.
        if (button == 1 && rightDown) { // right-click (no drag) anywhere closes the preview
            rightDown = false;
            if (!moved) { m_7379_(); return true; }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (view.mouseScrolled(mouseX, mouseY, delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 82) { view.reset(); return true; } // R = zoom + pan + spin back to the initial view, resume auto
        return super.m_7933_(key, scan, modifiers);
    }

    /**
     * Stateful in-game 3D model view, drawn through {@link GalaxyHud#renderEntityInRect}. Owns rotation (auto-spin +
     * drag), zoom and pan; the caller supplies an area per frame. One instance per rendered model.
     */
    public static final class View {
        private static final float MIN_ZOOM = 0.5f;
        private static final float MAX_ZOOM = 3.5f;
        // Entity-height-to-area fraction at zoom x1.0.
        private static final float FIT = 0.85f;
        private final float startYaw;
        private final float spinSpeed; // degrees per ms
        private float yaw, zoom = 1f, shownZoom = 1f, panX, panY; // pan = user offset in view-heights
        private boolean rotating, panning, autoSpin = true;
        private double lastX, lastY, moved;
        private long lastMs;
        private long lastClickMs; // for double-click-to-reset
        public boolean failed;
        private int ax, ay, aw = 1, ah = 1; // area of the last render, for hit-testing

        public View(float yaw, float spinSpeed) {
            this.startYaw = yaw; this.yaw = yaw; this.spinSpeed = spinSpeed;
        }

        /** Control hint, with a Spanish fallback when the translation key is missing. */
        public static Component hint() {
            return Component.m_264568_("evsatec.preview.hint",
                    "Rueda: zoom \u00b7 Arrastra: girar \u00b7 Clic der.: mover \u00b7 R: reiniciar");
        }

        /** Current zoom factor (x1.0 = fits nicely), for a "x1.6" read-out. */
        public float zoom() { return zoom; }

        /** True while dragging — let mouse capture so the drag keeps going off-area. */
        public boolean isDragging() { return rotating || panning; }

        /** Original zoom, pan and spin, then resume auto-spin — the key/double-click reset. */
        public void reset() { zoom = 1f; panX = 0f; panY = 0f; yaw = startYaw; autoSpin = true; }

        public boolean over(double mx, double my) { return GalaxyUi.inside(mx, my, ax, ay, aw, ah); }

        /** Ticks/animates and draws the model centered in the {@code (x,y,w,h)} area. */
        public void render(GuiGraphics g, Minecraft mc, LivingEntity entity, int x, int y, int w, int h) {
            ax = x; ay = y; aw = Math.max(1, w); ah = Math.max(1, h);
            long now = System.currentTimeMillis();
            // The first frame gets dt = 0. Gaps are capped at 250 ms so a stall does not make the
            // spin or the zoom glide jump.
            float dt = lastMs == 0 ? 0 : Math.min(250, now - lastMs);
            lastMs = now;
            if (autoSpin && !isDragging()) yaw += dt * spinSpeed;
            // Frame-rate independent easing. At dt = 60 ms, k = 0.5. At dt = 16 ms, k ≈ 0.17, so
            // several frames are needed to close half the gap.
            float k = 1f - (float) Math.pow(0.5, dt / 60.0); // ~60ms half-life glide toward the target zoom
            shownZoom += (zoom - shownZoom) * k;
            if (Math.abs(zoom - shownZoom) < 0.002f) shownZoom = zoom;
            clampPan();
            // The area and pan clamp are updated before this early return, so hit-testing and
            // clamping still work when nothing is drawn.
            if (failed || w < 8 || h < 8) return;
            // Scale from the entity's height so it fills FIT of the area at zoom x1.0.
            float height = Math.max(0.30f, entity.m_20206_());
            // Example: h = 236 and a height of 1.8 give base = 0.85 × 236 / 1.8 ≈ 111.4, so scale
            // = 111 at x1.0. The 0.30 floor on height keeps very short entities from getting huge
            // scales.
            float base = FIT * h / height;
            int scale = Math.max(2, Math.round(base * shownZoom));
            int feetX = Math.round(x + w / 2f + panX * h);
            // Keep the model vertically centered in the area, offset by the pan.
            float centerY = y + h / 2f + panY * h;
            // The feet sit half the scaled height below centerY, so the model's middle lands on
            // the area center. Example: 1.8 × 111 / 2 ≈ 100 px.
            int feetY = Math.round(centerY + height * scale / 2f);
            // Once the renderer reports failure, failed stays true for this View. Render returns
            // early before it, and reset() does not clear it, so the model is never retried.
            failed = !GalaxyHud.renderEntityInRect(g, mc, entity, x, y, x + w, y + h, feetX, feetY, scale, Mth.m_14177_(yaw));
        }

        /** Pan travel grows with the zoom. */
        private void clampPan() {
            // Uses shownZoom, so the limit shrinks smoothly during a zoom-out glide. Limit is 0.15
            // view-heights at x0.5, 0.40 at x1.0 and 1.65 at x3.5.
            float limit = 0.15f + 0.50f * Math.max(0f, shownZoom - MIN_ZOOM);
            panX = Mth.m_14036_(panX, -limit, limit);
            panY = Mth.m_14036_(panY, -limit, limit);
        }

        /** Returns true when the click grabbed the drag. LMB rotates, shift+LMB/RMB pan, LMB double-click resets all. */
        public boolean mouseClicked(double mx, double my, int button, boolean shift) {
            moved = 0;
            if (!over(mx, my)) return false;
            lastX = mx; lastY = my;
            if (button == 0) { // double-click → reset zoom/pan/spin/auto (300ms window)
                long now = System.currentTimeMillis();
                // lastClickMs is zeroed so a third quick click starts a new pair instead of
                // resetting again.
                if (now - lastClickMs < 300) { lastClickMs = 0; reset(); return true; }
                lastClickMs = now;
                // Grabbing to rotate stops auto-spin until reset() turns it back on.
                if (shift) panning = true; else { rotating = true; autoSpin = false; } // LMB rotates; shift+drag pans
                return true;
            }
            if (button == 1) { panning = true; return true; } // RMB also pans
            return false;
        }

        public boolean mouseDragged(double mx, double my) {
            if (!isDragging()) return false;
            double dx = mx - lastX, dy = my - lastY;
            // Manhattan distance. More than 2 px in total makes the release count as a drag.
            moved += Math.abs(dx) + Math.abs(dy);
            // Pan is divided by the area height, and render multiplies it back by h, so the model
            // follows the cursor pixel for pixel. Rotation is 1.6° per pixel.
            if (rotating) yaw -= (float) dx * 1.6f; else { panX += dx / ah; panY += dy / ah; clampPan(); } // pan in view-heights
            lastX = mx; lastY = my;
            return true;
        }

        /** Returns true if it was a drag (so the caller can suppress a menu-close on right-click-without-move). */
        public boolean mouseReleased(int button) {
            boolean wasDrag = moved > 2.0;
            if (button == 0) rotating = false;
            if (button == 0 || button == 1) panning = false;
            return wasDrag;
        }

        /** Scroll zooms when hovering the area; returns false otherwise so the screen can pass scroll elsewhere. */
        public boolean mouseScrolled(double mx, double my, double delta) {
            if (!over(mx, my) || delta == 0) return false;
            // Only the sign of delta matters. From x1.0 it takes 9 notches up to reach the x3.5
            // clamp (1.15⁹ ≈ 3.52) and 5 notches down to reach x0.5.
            zoom = Mth.m_14036_(zoom * (delta > 0 ? 1.15f : 1f / 1.15f), MIN_ZOOM, MAX_ZOOM);
            return true;
        }
    }
}
