/*
 * Lets the player drag and wheel-scale the event tracker panel, saving the result to EventFxConfig
 * when the screen closes. Each render draws the tracked event, or a demo view if none is tracked,
 * through EventTrackerHud.draw and keeps the returned Placed rectangle. The mouse handlers use
 * that rectangle to start a drag and then pass each new position to EventTrackerHud.moveTo. The
 * bottom-row buttons edit the same cached config object directly. A client tick handler opens the
 * screen a set number of ticks after /eventhud or /panelevento runs.
 */
package com.evsatec.client.events;

import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.events.EventExtras;
import com.evsatec.events.EventView;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Te deja mover (arrastrando) y escalar (con la rueda) el panel del evento. La posición queda en
 * events/client.json (trackerX/trackerY/trackerScale).
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public class EventHudEditScreen extends Screen {

    /**
     * Screen restored on close; it is null when opened from the command, so closing just leaves
     * the editor.
     */
    @Nullable
    private final Screen parent;
    /**
     * Rectangle from the most recent render; null until the first frame, so a click before then
     * cannot start a drag.
     */
    @Nullable
    private EventTrackerHud.Placed placed;
    private boolean dragging;
    /**
     * Offset of the grab point from the panel's corner, so the panel does not jump to the cursor:
     * with the panel at x=100 and a click at 130, dragDX is 30, and moving the mouse to 200 places
     * the panel at 170.
     */
    private double dragDX, dragDY;
    private GalaxyButton compactButton;

    public EventHudEditScreen(@Nullable Screen parent) {
        super(Component.m_237115_("evsatec.events.hud.edit.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Three buttons, each at most 96 wide and otherwise a third of the width minus 30; e.g.
        // width 200 gives 56. x centres the row, whose full width is three buttons plus two
        // 4-pixel gaps.
        int bw = Math.min(96, (this.f_96543_ - 30) / 3);
        int y = this.f_96544_ - 30;
        int x = this.f_96543_ / 2 - (bw * 3 + 8) / 2;
        EventFxConfig.Data cfg = EventFxConfig.get();
        // The label names the mode the button switches to, not the current one.
        compactButton = this.m_142416_(GalaxyButton.secondary(x, y, bw, 16, compactLabel(cfg.trackerCompact),
                b -> {
            cfg.trackerCompact = !cfg.trackerCompact;
            b.m_93666_(compactLabel(cfg.trackerCompact));
        }));
        this.m_142416_(GalaxyButton.secondary(x + bw + 4, y, bw, 16,
                Component.m_237115_("evsatec.events.hud.edit.reset"),
                b -> {
            // Restores the Data defaults in memory; they reach the file only when the screen saves
            // on close.
            cfg.trackerX = -1f;
            cfg.trackerY = -1f;
            cfg.trackerScale = 0.85f;
        }));
        this.m_142416_(GalaxyButton.primary(x + 2 * (bw + 4), y, bw, 16,
                Component.m_237115_("evsatec.events.hud.edit.done"), b -> this.m_7379_()));
    }

    private static Component compactLabel(boolean compact) {
        return Component.m_237115_(compact ? "evsatec.events.hud.edit.full" : "evsatec.events.hud.edit.compact");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x50050510, 0x78050510);
        int cx = this.f_96543_ / 2;
        GalaxyUi.centered(g, GalaxyUi.bold(f_96539_), cx, this.f_96544_ - 62, 0xFFF2F2F7);
        GalaxyUi.centered(g, Component.m_237115_("evsatec.events.hud.edit.hint"), cx,
                this.f_96544_ - 50, 0xFF8A8AA0);
        // Shows the scale as a percentage, e.g. 0.85 shows 85.
        GalaxyUi.centered(g, Component.m_237110_("evsatec.events.hud.edit.size",
                Math.round(EventTrackerHud.scale() * 100)), cx, this.f_96544_ - 41, 0xFF5A5A70);

        EventView c = EventClient.trackedView();
        // The returned rectangle drives both the outline below and the hit tests in the mouse
        // handlers.
        EventTrackerHud.Placed p = EventTrackerHud.draw(g, c != null ? c : demo(), this.f_96543_,
                this.f_96544_, true);
        this.placed = p;
        // Outline sits 2 pixels outside the panel and is drawn as four 1-pixel strips. It is
        // yellow while dragging, brighter while hovered and dim otherwise.
        int ox0 = Math.round(p.x()) - 2, oy0 = Math.round(p.y()) - 2;
        int ox1 = Math.round(p.x() + p.w()) + 2, oy1 = Math.round(p.y() + p.h()) + 2;
        int border = dragging ? 0xFFFFE27A : p.contains(mouseX, mouseY) ? 0xC0FFFFFF : 0x60FFFFFF;
        g.m_280509_(ox0, oy0, ox1, oy0 + 1, border);
        g.m_280509_(ox0, oy1 - 1, ox1, oy1, border);
        g.m_280509_(ox0, oy0, ox0 + 1, oy1, border);
        g.m_280509_(ox1 - 1, oy0, ox1, oy1, border);

        // Called last so the buttons draw over the panel and its outline.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons get the click first, so pressing one that overlaps the panel does not also start
        // a drag.
        if (super.m_6375_(mouseX, mouseY, button))
            return true;
        EventTrackerHud.Placed p = placed;
        if (button == 0 && p != null && p.contains(mouseX, mouseY)) {
            dragging = true;
            dragDX = mouseX - p.x();
            dragDY = mouseY - p.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && placed != null) {
            // Passes the wanted top-left corner, i.e. the cursor minus the grab offset, together
            // with the screen size.
            EventTrackerHud.moveTo(placed, mouseX - dragDX, mouseY - dragDY, this.f_96543_, this.f_96544_);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends the drag.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        EventFxConfig.Data cfg = EventFxConfig.get();
        // Any positive wheel delta adds 0.05 and anything else subtracts it, clamped to 0.5..1.5;
        // e.g. 1.48 goes up to 1.5.
        cfg.trackerScale = Mth.m_14036_(cfg.trackerScale + (delta > 0 ? 0.05f : -0.05f), 0.5f, 1.5f);
        return true;
    }

    @Override
    public void m_7379_() {
        // Guarda lo acomodado y vuelve a la pantalla anterior.
        EventFxConfig.save();
        // Switches back to the parent screen.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Also saves here, so the position is written even when something else replaces this
        // screen without going through the close path.
        EventFxConfig.save();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Vista de ejemplo para ver el panel aun fuera de un evento real. */
    private static EventView demo() {
        // Sample content only, used when no event is tracked so the layout can be adjusted at any
        // time.
        EventExtras ex = EventExtras.builder()
                .phase(Component.m_237115_("evsatec.events.hud.demo.phase"), -1, 2, 3)
                .bar(Component.m_237115_("evsatec.events.hud.demo.bar"), 0.45f, 0xFFB070FF, Component.m_237113_("45%"))
                .bar(Component.m_237113_("[PEP]"), 0.43f, 0xFFFFB040, Component.m_237113_("43%"))
                .rank(1, "[TGS]", Component.m_237113_("57%"), 0xFF8080FF, false)
                .rank(2, "[PEP]", Component.m_237113_("43%"), 0xFFFFB040, true)
                .rank(3, "[XENO]", Component.m_237113_("0%"), 0xFF40C0A0, false)
                .build();
        return new EventView("demo", "guild",
                Component.m_237115_("evsatec.events.hud.edit.title"), Component.m_237119_(),
                0xFF9A6BFF, "minecraft:wither_skeleton_skull", (byte) 1, 881,
                List.of(Component.m_237115_("evsatec.events.hud.demo.objective")),
                List.of(), null, List.of(), List.of(), true, ex);
    }

    // -------- Abrir con /eventhud (o /panelevento) ----------------------------

    private static int openIn;

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        // Both names share one handler; running either again before the screen opens restarts the
        // countdown at 2.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // La pantalla se abre 2 ticks después del comando.
        for (String name : new String[] { "eventhud", "panelevento" }) {
            d.register(Commands.m_82127_(name).executes(ctx -> {
                openIn = 2;
                return 1;
            }));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Counts only in the END phase, so the counter drops by exactly one per client tick.
        if (event.phase != TickEvent.Phase.END || openIn <= 0)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // The decrement happens even without a player; if there is none when it reaches zero, the
        // screen is skipped and not retried.
        if (--openIn == 0 && mc.f_91074_ != null)
            mc.m_91152_(new EventHudEditScreen(null));
    }
}
