package com.evsatec.client.vip;

import com.evsatec.armor3d.A3Registry;
import com.evsatec.client.GalaxyHud;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.client.ui.GalaxyUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Preview local de un objeto de la ARMERÍA VIP: muestra el modelo 3D del set equipado en el jugador,
 * con cámara propia (zoom, rotación, paneo).
 *
 * Mientras dibuja, intercambia temporalmente la armadura y el objeto en mano del inventario del
 * JUGADOR por las piezas del preview, y después los restaura.
 */
public final class ArmorPreviewScreen extends Screen {

    /**
     * Returned to as-is when this screen closes, by both the close button and a right click
     * without a drag.
     */
    private final Screen parent;
    private final Component name;

    /** Ítems del set del registro de armor3D para este modelo. */
    private final ItemStack[] armor = new ItemStack[]{
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private ItemStack held = ItemStack.f_41583_;
    /**
     * Every matching entry that resolves to a stack, including unknown piece types, which are
     * listed in the row but never worn.
     */
    private final List<ItemStack> pieces = new ArrayList<>();

    /**
     * Starts at yaw 200 and auto-spins 0.045 per millisecond, which is 45 per second.
     */
    private final View view = new View(200F, 0.045F);

    /** Click derecho = atrás, pero NO si hubo arrastre (paneo). */
    private boolean rightDown;

    private int closeX, closeY, closeW, closeH;

    private ArmorPreviewScreen(Screen parent, Component name, String model) {
        super(name);
        this.parent = parent;
        this.name = name;
        // Model names match exactly here, while modelOf matches item ids ignoring case.
        for (A3Registry.Entry e : Armor3DModels.registryView().values()) {
            if (e == null || !model.equals(e.model())) continue;
            ItemStack st = stack(e.item(), e.cmd());
            // Entries whose item id does not resolve are dropped entirely, so they are neither
            // worn nor listed.
            if (st.m_41619_()) continue;
            switch (e.piece().toLowerCase(Locale.ROOT)) {
                case "helmet" -> armor[3] = st;
                /* la primera pieza de torso ("chestplate", "full" o "back") ocupa el hueco del pecho */
                case "chestplate", "full", "back" -> {
                    if (armor[2].m_41619_()) armor[2] = st;
                }
                case "leggings" -> armor[1] = st;
                case "boots" -> armor[0] = st;
                case "held" -> held = st;
                default -> {
                }
            }
            pieces.add(st);
        }
    }

    /** Abre el preview de {@code name}/{@code icon}; devuelve false si el objeto no tiene modelo 3D local. */
    public static boolean open(Screen parent, Component name, @Nullable String icon) {
        String model = modelOf(icon);
        if (model == null) return false;
        Minecraft.m_91087_().m_91152_(new ArmorPreviewScreen(parent, name, model));
        return true;
    }

    /** Hay modelo 3D local para este objeto? (para que la tienda muestre el botón de preview). */
    public static boolean available(@Nullable String icon) {
        return modelOf(icon) != null;
    }

    @Nullable
    private static String modelOf(@Nullable String icon) {
        if (icon == null) return null;
        int hash = icon.indexOf('#');
        // Rejects both a missing '#' and an empty item part such as "#12".
        if (hash <= 0) return null;
        String item = icon.substring(0, hash);
        int cmd;
        try {
            // "minecraft:stick#12" gives item "minecraft:stick" and cmd 12; only the number is
            // trimmed.
            cmd = Integer.parseInt(icon.substring(hash + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The first entry in the registry's iteration order wins when several share item and cmd.
        for (A3Registry.Entry e : Armor3DModels.registryView().values())
            if (e != null && e.cmd() == cmd && item.equalsIgnoreCase(e.item())) return e.model();
        return null;
    }

    static ItemStack stack(String itemId, int cmd) {
        // A null id is looked up as an empty string rather than failing.
        ResourceLocation rl = ResourceLocation.m_135820_(itemId == null ? "" : itemId);
        if (rl == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        // Any unresolved id yields ItemStack.f_41583_ instead of null, which callers test for at
        // once.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack st = new ItemStack(item);
        // A cmd of 0 or below adds no CustomModelData tag.
        if (cmd > 0) st.m_41784_().m_128405_("CustomModelData", cmd);
        return st;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        Minecraft mc = Minecraft.m_91087_();

        // Panel is capped at 360x300 and keeps an 8px margin on small windows, so a 300px-wide
        // window gives pw 284.
        int pw = Math.min(this.f_96543_ - 16, 360);
        int ph = Math.min(this.f_96544_ - 16, 300);
        int px = (this.f_96543_ - pw) / 2;
        int py = (this.f_96544_ - ph) / 2;

        GalaxyUi.card(g, px, py, pw, ph, 0xE00C1016, 0x60FFB84D);
        GalaxyUi.centered(g, this.name, this.f_96543_ / 2, py + 7, 0xFFFFB84D);

        closeW = 12;
        closeH = 12;
        // The close rect is recomputed every frame and read by the click handler.
        closeX = px + pw - 16;
        closeY = py + 4;
        boolean overClose = GalaxyUi.inside(mx, my, closeX, closeY, closeW, closeH);
        g.m_280056_(this.f_96547_, "✕", closeX + 3, closeY + 2, overClose ? 0xFFFF6B6B : 0xFF8FA0B8, false);

        // área de la cámara 3D (debajo del título, encima de la fila de piezas + hint)
        int areaX = px + 8;
        int areaY = py + 20;
        int areaW = pw - 16;
        // The bottom 44px are left for the piece row and the two hint lines.
        int areaH = ph - 20 - 44;
        g.m_280509_(areaX, areaY, areaX + areaW, areaY + areaH, 0x50000000);

        LocalPlayer p = mc.f_91074_;
        // Once the view has failed, the swap is skipped for good, because nothing shown clears
        // failed.
        if (p != null && !view.failed) {
            Inventory inv = p.m_150109_();
            // Both the originals are captured before any slot is overwritten, so finally can put
            // back exactly what the player had.
            ItemStack[] before = new ItemStack[4];
            ItemStack beforeHand = inv.m_36056_();
            for (int i = 0; i < 4; i++) {
                before[i] = inv.f_35975_.get(i);
                inv.f_35975_.set(i, armor[i]);
            }
            // Skipped when no "held" entry filled held, which leaves the player's own item in
            // view.
            if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, held);
            try {
                view.render(g, mc, p, areaX, areaY, areaW, areaH);
            } finally {
                for (int i = 0; i < 4; i++) inv.f_35975_.set(i, before[i]);
                if (!held.m_41619_()) inv.f_35974_.set(inv.f_35977_, beforeHand);
            }
        }
        if (view.failed)
            GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.preview.failed"),
                    this.f_96543_ / 2, areaY + areaH / 2, 0xFFEB5757);

        // indicador de zoom actual
        String zoomText = String.format(java.util.Locale.ROOT, "%.1fx", view.zoom());
        g.m_280056_(this.f_96547_, zoomText, areaX + areaW - this.f_96547_.m_92895_(zoomText) - 4,
                areaY + 4, 0xFF8FA0B8, false);

        // fila de las piezas del set
        int iy = py + ph - 40;
        // Each piece takes 20px, so 4 pieces start 40px left of center and end 40px right of it.
        int ix = this.f_96543_ / 2 - pieces.size() * 10;
        for (ItemStack st : pieces) {
            g.m_280480_(st, ix + 2, iy);
            // The hover box is the full 20x18 cell, while the item is drawn 2px in.
            if (mx >= ix && mx < ix + 20 && my >= iy && my < iy + 18)
                g.m_280153_(this.f_96547_, st, mx, my);
            ix += 20;
        }
        GalaxyUi.centered(g, View.hint(), this.f_96543_ / 2, py + ph - 20, 0xFF8FA0B8);
        GalaxyUi.centered(g, Component.m_237115_("evsatec.vip.preview.close"),
                this.f_96543_ / 2, py + ph - 10, 0xFF6F7A8C);
        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Click izquierdo en la X cierra; el click derecho sin arrastre cierra al soltarlo.
     */
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (btn == 0 && GalaxyUi.inside(mx, my, closeX, closeY, closeW, closeH)) {
            m_7379_();
            return true;
        }
        // Armed on any right press; the release decides between pan and close.
        if (btn == 1) rightDown = true;
        if (view.mouseClicked(mx, my, btn, m_96638_())) return true;
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_7979_(double mx, double my, int btn, double dx, double dy) {
        if (view.mouseDragged(mx, my)) return true;
        return super.m_7979_(mx, my, btn, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int btn) {
        boolean moved = view.mouseReleased(btn);
        if (btn == 1 && rightDown) {
            rightDown = false;
            if (!moved) {
                m_7379_();
                return true;
            }
        }
        return super.m_6348_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (view.mouseScrolled(mx, my, delta)) return true;
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (key == 82) { // R reinicia encuadre
            view.reset();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    /**
     * Cámara del preview: zoom suavizado con la rueda, rotación por arrastre con izquierda, paneo con
     * click derecho (o shift + izquierda), giro automático en reposo, y doble click para reiniciar.
     */
    public static final class View {
        private static final float MIN_ZOOM = 0.5F;
        private static final float MAX_ZOOM = 3.5F;
        private static final float FIT = 0.85F;

        private final float startYaw;
        private final float spinSpeed;
        private float yaw;
        private float zoom = 1.0F;
        private float shownZoom = 1.0F;
        private float panX, panY;

        private boolean rotating, panning;
        private double lastX, lastY, moved;
        private long lastMs, lastClickMs;
        private boolean autoSpin = true;
        public boolean failed;

        // rect actual del área 3D (para que la rueda opere por encima)
        private int ax, ay, aw = 1, ah = 1;

        public View(float yaw, float spinSpeed) {
            this.startYaw = yaw;
            this.yaw = yaw;
            this.spinSpeed = spinSpeed;
        }

        public static Component hint() {
            return Component.m_264568_("evsatec.preview.hint",
                    "Rueda: zoom · Arrastra: girar · Clic der.: mover · R: reiniciar");
        }

        public float zoom() {
            return zoom;
        }

        public boolean isDragging() {
            return rotating || panning;
        }

        public void reset() {
            zoom = 1.0F;
            panX = 0.0F;
            panY = 0.0F;
            yaw = startYaw;
            autoSpin = true;
        }

        public boolean over(double mx, double my) {
            return GalaxyUi.inside(mx, my, ax, ay, aw, ah);
        }

        public void render(GuiGraphics g, Minecraft mc, LivingEntity entity, int x, int y, int w, int h) {
            ax = x;
            ay = y;
            aw = Math.max(1, w);
            ah = Math.max(1, h);

            long now = System.currentTimeMillis();
            // The first frame has dt 0. Later gaps are capped at 250ms, so after a stall spin
            // jumps at most 11.25 and smoothing is not overshot.
            float dt = lastMs == 0 ? 0 : Math.min(250, now - lastMs);
            lastMs = now;
            if (autoSpin && !isDragging()) yaw += dt * spinSpeed;
            /* zoom suavizado (exponencial, independiente del fps); se iguala el final para no
             * tardar una eternidad en clavarse en el valor exacto. */
            float k = 1f - (float) Math.pow(0.5, dt / 60.0);
            shownZoom += (zoom - shownZoom) * k;
            if (Math.abs(zoom - shownZoom) < 0.002F) shownZoom = zoom;
            // Runs every frame because the limit follows shownZoom, so pan is pulled back in while
            // a zoom-out animates.
            clampPan();

            // Timing and zoom still advance when the area is too small to draw.
            if (failed || w < 8 || h < 8) return;
            // The 0.3 floor keeps base bounded for entities with tiny or zero height.
            float height = Math.max(0.3F, entity.m_20206_());
            /* zoom 1.0 = modelo completo con margen ~15% (FIT) */
            float base = FIT * h / height;
            int scale = Math.max(2, Math.round(base * shownZoom));
            // Pan is stored in units of area height, so panX 0.1 on a 236px area shifts 24px.
            int feetX = Math.round(x + w / 2f + panX * h);
            float centerY = y + h / 2f + panY * h;
            // los pies quedan media altura del modelo bajo el centro, para centrarlo en el área
            int feetY = Math.round(centerY + (height * scale) / 2f);
            failed = !GalaxyHud.renderEntityInRect(g, mc, entity, x, y, x + w, y + h,
                    feetX, feetY, scale, Mth.m_14177_(yaw));
        }

        /* el límite de paneo crece con el zoom */
        private void clampPan() {
            // zoom 0.5 gives ±0.15, 1.0 gives ±0.4 and 3.5 gives ±1.65.
            float m = 0.15F + 0.50F * Math.max(0F, shownZoom - 0.5F);
            panX = Mth.m_14036_(panX, -m, m);
            panY = Mth.m_14036_(panY, -m, m);
        }

        public boolean mouseClicked(double mx, double my, int btn, boolean shift) {
            // Presses outside the area are left for the screen and do not touch drag state.
            if (!over(mx, my)) return false;
            lastX = mx;
            lastY = my;
            moved = 0;
            if (btn == 0) {
                long now = System.currentTimeMillis();
                if (now - lastClickMs < 300) { // doble click
                    // Zeroed so a third quick click does not reset again; the double click also
                    // starts no rotation.
                    lastClickMs = 0;
                    reset();
                    return true;
                }
                lastClickMs = now;
                if (shift) panning = true;
                else {
                    rotating = true;
                    autoSpin = false;
                }
                return true;
            }
            if (btn == 1) {
                panning = true;
                return true;
            }
            return false;
        }

        public boolean mouseDragged(double mx, double my) {
            if (!isDragging()) return false;
            double dx = mx - lastX, dy = my - lastY;
            moved += Math.abs(dx) + Math.abs(dy);
            // 1.6 yaw per pixel; dragging right turns the model the other way from the auto-spin.
            if (rotating) yaw -= (float) dx * 1.6F;
            else {
                // Divided by ah so the model follows the cursor one to one in pixels; ah is at
                // least 1.
                panX += (float) (dx / ah);
                panY += (float) (dy / ah);
                clampPan();
            }
            lastX = mx;
            lastY = my;
            return true;
        }

        /** @return true si hubo movimiento (para no tratarlo como click). */
        public boolean mouseReleased(int btn) {
            // More than 2px of summed horizontal and vertical travel since the press counts as a
            // drag.
            boolean was = moved > 2;
            moved = 0;
            if (btn == 0) rotating = false;
            // A left release ends both rotating and shift-panning.
            if (btn == 0 || btn == 1) panning = false;
            return was;
        }

        public boolean mouseScrolled(double mx, double my, double delta) {
            if (!over(mx, my) || delta == 0) return false;
            /* exponencial: los pasos tienen el mismo tamaño percibido en cualquier nivel; el clamp
             * a MIN_ZOOM garantiza que nunca llegue a 0 con el factor < 1 hacia atrás */
            float f = delta > 0 ? 1.15F : 0.86956525F;
            zoom = Mth.m_14036_(zoom * f, MIN_ZOOM, MAX_ZOOM);
            return true;
        }
    }
}
