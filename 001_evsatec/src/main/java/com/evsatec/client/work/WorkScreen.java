package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.work.net.ContractsDataS2C;
import com.evsatec.work.net.MarketDataS2C;
import com.evsatec.work.net.NpcHeader;
import com.evsatec.work.net.ShopDataS2C;
import com.evsatec.work.net.WorkStatusS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Pantalla del trabajo con un NPC: panel con cabecera, una barra de pestañas por cada rol
 * del NPC (la barra solo existe si tiene más de uno) y el cuerpo de la pestaña activa
 * (MarketPane/ShopPane/ContractsPane). El cambio de pestaña es un pedido al server: se
 * espera la lista nueva antes de mostrarla.
 */
public class WorkScreen extends Screen {

    /** Cabecera del NPC (se actualiza con cada paquete). */
    private NpcHeader header;
    /** Si se abrió desde el resumen, el Escape vuelve ahí. */
    @org.jetbrains.annotations.Nullable
    private final Screen parent;
    private final WorkWidgets ui = new WorkWidgets();
    private final MarketPane market = new MarketPane(this);
    private final ShopPane shop = new ShopPane(this);
    private final ContractsPane contracts = new ContractsPane(this);

    /** Pestaña seleccionada (el rol). */
    private String activeRole;
    /** Pestaña pedida y todavía sin datos recibidos (se marca el botón hasta que responde). */
    private String requestedRole = "";

    // Aviso efímero (errores / compras) sobre el footer: se desvanece solo.
    private static final long NOTICE_MS = 4000;
    @Nullable private Component notice = null;
    private boolean noticeGood;
    private long noticeAt;

    private int px, py, pw, ph;
    private static final double CLOSE_RANGE = 10.0;

    /** El nombre que muestra la entidad del NPC. Fallback: el del header. */
    private static Component npcName(NpcHeader header) {
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.world.entity.Entity e = mc.f_91073_ != null && header.npcId() >= 0
                ? mc.f_91073_.m_6815_(header.npcId()) : null;
        // Falls back to the header name when the entity is not loaded or has no name.
        return e != null && e.m_7770_() != null ? e.m_7770_() : Component.m_237113_(header.name());
    }

    public WorkScreen(NpcHeader header, @Nullable Screen parent) {
        // The title is fixed from the entity name at construction. The header drawn each frame
        // calls npcName again.
        super(npcName(header));
        this.header = header;
        this.parent = parent;
        this.activeRole = header.role();
    }

    public int npcId() { return header.npcId(); }
    void setHeader(NpcHeader header) { this.header = header; }

    void acceptMarket(MarketDataS2C data) {
        market.update(data);
        activeRole = data.header.role();
        requestedRole = "";
    }

    void acceptShop(ShopDataS2C data) {
        shop.update(data);
        activeRole = data.header.role();
        requestedRole = "";
    }

    void acceptContracts(ContractsDataS2C data) {
        contracts.update(data);
        String role = data.header.role();
        // An empty role from the server is treated as "contracts:*", so kind() still yields
        // "contracts" and the footer key still resolves.
        activeRole = role == null || role.isEmpty() ? "contracts:*" : role;
        requestedRole = "";
    }

    void showNotice(Component text, boolean good) {
        notice = text;
        noticeGood = good;
        noticeAt = System.currentTimeMillis();
    }

    void action(byte action, String id, int amount) {
        // Without an NPC, actions are dropped before anything is sent.
        if (npcId() < 0) return; // sin NPC las acciones no aplican
        WorkClient.send(action, npcId(), activeRole, id, amount);
    }

    /** Pide otro rol al server; no hace nada si ya es el activo o no hay NPC. */
    private void switchTab(String role) {
        // Repeating a tab that is already requested but not yet answered sends the request again.
        if (role.equals(activeRole) || npcId() < 0) return;
        requestedRole = role;
        WorkClient.send((byte) 0, npcId(), role, "", 0);
    }

    private String kind() {
        int colon = activeRole.indexOf(':');
        // Only a colon after the first character splits the role: "shop:food" gives "shop". A role
        // with no colon, or one that starts with ':', is used whole.
        return colon > 0 ? activeRole.substring(0, colon) : activeRole;
    }

    // ---------------------------------------------------------------- ciclo

    @Override
    protected void m_7856_() {
        // Panel centrado, como mucho de 430x280.
        pw = Math.min(this.f_96543_ - 12, 430);
        // Example: a scaled width of 480 gives pw 430 and px 25. A width of 300 gives pw 288 and
        // px 6.
        ph = Math.min(this.f_96544_ - 12, 280);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        Minecraft mc = Minecraft.m_91087_();
        // A screen without an NPC, such as contracts opened from the summary, never closes by
        // distance.
        if (npcId() < 0) return; // sin NPC: no hay a qué distancia cerrar
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Entity npc = mc.f_91073_.m_6815_(npcId());
        // Closes when the entity is missing from the level, fails m_6084_, or is farther than 10
        // blocks (squared, 100).
        if (npc == null || !npc.m_6084_() || npc.m_20280_(mc.f_91074_) > CLOSE_RANGE * CLOSE_RANGE) {
            // Closing goes through m_7379_, so a screen opened from the summary returns there.
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ui.begin();
        GalaxyUi.dim(g, this.f_96543_, this.f_96544_);
        Font font = this.f_96547_;
        int x = px, y = py, w = pw, h = ph;

        // 1) panel
        GalaxyUi.panel(g, x, y, w, h, 20);

        // 2) cabecera: zeni + nombre + subtítulo + X
        WorkStatusS2C st = WorkClient.status();
        long zeni = st == null ? 0 : st.zeni;
        Component z = Component.m_237113_(WorkText.zeni(zeni));
        // zw includes 12 pixels for the coin icon drawn before the amount.
        int zencoin = 12, zw = font.m_92852_(z) + zencoin;
        int closeX = x + w - 14;
        GalaxyUi.coin(g, closeX - 6 - zw, y + 6);
        g.m_280614_(font, z, closeX - 6 - zw + zencoin - 1, y + 6, 0xFFFFD54A, true);

        // nombre en negrita + subtítulo al lado si cabe, sin pisar los zeni ni la X
        Component name = GalaxyUi.bold(npcId() < 0
                ? Component.m_237115_("evsatec.work.ui.contracts_title") : npcName(header));
        int nameW = font.m_92852_(name);
        // Space left for the name, from x + 8 up to 12 pixels before the Zeni block.
        int maxName = closeX - 12 - zw - (x + 8);
        GalaxyUi.clipped(g, name, x + 8, y + 6, maxName, 0xFFF2F2F7);
        Component sub = subtitle();
        // The subtitle is drawn only if the name plus a 10-pixel margin fits.
        if (!sub.getString().isEmpty() && nameW + 10 < maxName) {
            GalaxyUi.clipped(g, sub, x + 8 + nameW + 6, y + 6, maxName - nameW - 6, 0xFF8A8AA0);
        }
        ui.button(g, closeX, y + 4, 11, 11, Component.m_237113_("\u00d7"), 0xFF8A8AA0, true, mouseX, mouseY, this::m_7379_);

        // 3) barra de pestañas — solo si hay donde elegir (con un rol no pintamos nada)
        int contentY = y + 24;
        List<String> roles = header.roles();
        if (roles.size() > 1) {
            int gap = 3, n = roles.size();
            // Each tab gets an equal share of w - 16 after the 3-pixel gaps, clamped to 50..110.
            // Example: w = 430, n = 3 gives (414 - 6) / 3 = 136, so 110.
            int tw = Math.max(50, Math.min(110, (w - 16 - (n - 1) * gap) / n));
            int tx = x + 8;
            for (String role : roles) {
                // A requested tab is highlighted alongside the active one until any accept method
                // clears requestedRole.
                boolean on = role.equals(activeRole) || role.equals(requestedRole);
                ui.tab(g, tx, contentY, tw, 15, tabLabel(role), on, mouseX, mouseY, () -> switchTab(role));
                tx += tw + gap;
            }
            contentY += 19;
        }

        // 4) cuerpo de la pestaña activa
        int footerH = 13, cx = x + 8, cw = w - 16;
        int ch = (y + h - footerH - 4) - contentY;
        switch (kind()) {
            case "merchant" -> market.render(g, cx, contentY, cw, ch, mouseX, mouseY, ui);
            case "shop" -> shop.render(g, cx, contentY, cw, ch, mouseX, mouseY, ui);
            case "contracts" -> contracts.render(g, cx, contentY, cw, ch, mouseX, mouseY, ui);
            // Shown for any kind without a pane, including before the first data arrives.
            default -> GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.loading"),
                    x + w / 2, contentY + ch / 2, 0xFF8A8AA0);
        }

        // footer: aviso efímero si hay uno, si no la ayuda de la pestaña
        int fy = y + h - footerH - 1;
        GalaxyUi.separator(g, x + 8, x + w - 8, fy - 2, 0x40FFFFFF);
        long since = System.currentTimeMillis() - noticeAt;
        if (notice != null && since < NOTICE_MS) {
            // The notice fades over its last 600 ms. Example: at 3700 ms alpha is 300 / 600 = 0.5,
            // and it never drops below 0.1.
            float alpha = since > NOTICE_MS - 600 ? (NOTICE_MS - since) / 600f : 1f;
            int color = GalaxyColors.fade(noticeGood ? 0xFF7CFC72 : 0xFFFF5A5A, Math.max(0.1f, alpha));
            GalaxyUi.clipped(g, notice, x + 8, fy + 1, w - 16, color);
        } else {
            GalaxyUi.clipped(g, Component.m_237115_("evsatec.work.ui.footer." + kind()),
                    x + 8, fy + 1, w - 16, 0xFF5A5A70);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        ui.end(g, mouseX, mouseY);
    }

    /** Al lado del nombre: el subtítulo del header, o vacío si no hay. */
    private Component subtitle() {
        String s = header.subtitle();
        return s == null || s.isEmpty() ? Component.m_237119_() : WorkText.of(s);
    }

    /** El texto de la pestaña: la traducción según el tipo del rol. */
    private static Component tabLabel(String role) {
        int colon = role.indexOf(':');
        String kind = colon > 0 ? role.substring(0, colon) : role;
        return Component.m_237115_("evsatec.work.tab." + kind);
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button reaches the widgets.
        if (button == 0 && ui.click(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes to the active pane. Contracts also gets mouseX.
        return switch (kind()) {
            case "merchant" -> market.scrolled(delta);
            case "shop" -> shop.scrolled(delta);
            case "contracts" -> contracts.scrolled(mouseX, delta);
            default -> super.m_6050_(mouseX, mouseY, delta);
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 1..6 cambian de pestaña
        if (keyCode >= '1' && keyCode <= '6') {
            int i = keyCode - '1';
            if (i < header.roles().size()) { switchTab(header.roles().get(i)); return true; }
        }
        // This key mapping closes the screen through m_7379_, just like Escape.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Nothing to switch to before the screen has its Minecraft reference.
        if (f_96541_ == null) return;
        if (parent instanceof WorkSummaryScreen) {
            // Se vuelve al resumen y se lo pide de nuevo para que muestre lo cambiado.
            f_96541_.m_91152_(parent);
            // The summary is requested again so it reflects what changed here.
            WorkClient.send((byte) 5, -1, "", "", 0);
        } else {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}
