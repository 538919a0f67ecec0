package com.evsatec.client.hud;

import com.evsatec.client.title.TitleText;
import com.evsatec.client.ui.GalaxyButton;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * In-world HUD edit mode. While the game chat or the editor screen is open, HUD elements get an
 * outline and their name; drag to move, scroll to scale, right-click to reset one, or {@code /hud reset}
 * (and the editor's reset button) for all of them. Moves are saved on release; scaling and resetting
 * are saved immediately. Per-player, client-side, persisted in {@link ClientConfig}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class HudDrag {

    /**
     * Holds only static state and event handlers; never instantiated.
     */
    private HudDrag() {}

    /** A movable/scalable HUD element. */
    public interface Target {
        /** Stable id, also the i18n name key suffix ({@code evsatec.hud.edit.name.<id>}). */
        String id();

        /** Current screen-space bounds {@code {x, y, w, h}}, or null if hidden. */
        @Nullable float[] bounds();

        /** Move by a screen-pixel delta. */
        void move(float dx, float dy);

        /** Adjust scale: {@code +1} bigger, {@code -1} smaller. */
        void scale(int dir);

        /** Restore this element's default position + scale. */
        void reset();

        /** Whether drag/scale/reset actually work. False for outline-only elements. */
        default boolean editable() { return true; }
    }

    /** Key that opens the HUD editor. */
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.hud_edit",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.evsatec");

    /**
     * Order matters: at() scans from the end, so later-registered targets win hit tests where
     * bounds overlap.
     */
    private static final List<Target> TARGETS = new ArrayList<>();

    // ---- drag state ----
    @Nullable private static Target dragging;
    private static double lastX;
    private static double lastY;

    // ---- feedback ----
    @Nullable private static Target flash;
    private static long flashMs;

    // ---- onboarding: whether the current chat open has already been counted for the hint ----
    private static boolean countedOpen;

    /** Register a target, replacing any target with the same id. */
    public static void register(Target t) {
        // Removing first keeps ids unique; a re-registered id moves to the end, which puts it on
        // top for hit testing.
        TARGETS.removeIf(o -> o.id().equals(t.id()));
        TARGETS.add(t);
    }

    /**
     * Only chat screens count as edit mode; EditorScreen extends ChatScreen, so it qualifies too.
     */
    private static boolean editing(@Nullable Screen s) {
        return s instanceof ChatScreen;
    }

    /** The top-most (last-drawn = on top) registered target under the point, or null. */
    @Nullable
    private static Target at(double mx, double my, boolean onlyEditable) {
        for (int i = TARGETS.size() - 1; i >= 0; i--) {
            Target t = TARGETS.get(i);
            if (onlyEditable && !t.editable()) continue;
            float[] b = t.bounds();
            if (b == null) continue;
            // The 2 px margin matches the outline drawn by outline(). Example: bounds {10, 10, 20,
            // 8} are hit for x 8..32 and y 8..20.
            if (mx >= b[0] - 2 && mx <= b[0] + b[2] + 2
                    && my >= b[1] - 2 && my <= b[1] + b[3] + 2) return t;
        }
        return null;
    }

    /**
     * Starts the 400 ms flash for t. The first edit ever also sets hudEditUsed, which hides the
     * chat hint banner; the config is saved only on that first change.
     */
    private static void used(Target t) {
        flash = t;
        flashMs = System.currentTimeMillis();
        ClientConfig c = GalaxyConfig.client();
        if (!c.hudEditUsed) {
            c.hudEditUsed = true;
            GalaxyConfig.saveClient();
        }
    }

    // ----------------------------------------------------------------------
    // Input interception - only while an edit-mode screen is open.
    // ----------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Registers the targets lazily, before the first hit test needs them.
        HudTargets.ensure();
        if (!editing(event.getScreen())) return;
        Target t = at(event.getMouseX(), event.getMouseY(), true);
        if (t == null) return;
        // Left button starts a drag and right button resets the target. Any other button returns
        // without cancelling, so the chat screen still receives it.
        if (event.getButton() == 0) {
            dragging = t;
            lastX = event.getMouseX();
            lastY = event.getMouseY();
        } else if (event.getButton() == 1) {
            t.reset();
            // A reset is saved at once; a move is saved only on release.
            GalaxyConfig.saveClient();
            used(t);
        } else return;
        // Cancelled so the chat screen does not also handle this click.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        Target t = dragging;
        if (t == null) return;
        // screen went away mid-drag - cancel the drag
        if (!editing(event.getScreen())) {
            dragging = null;
            return;
        }
        // The delta is measured from the previous drag event, not from the press point, so each
        // event applies only its own increment.
        t.move((float) (event.getMouseX() - lastX), (float) (event.getMouseY() - lastY));
        lastX = event.getMouseX();
        lastY = event.getMouseY();
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        // The drag ends on any release, even outside edit mode, and the accumulated moves are
        // saved.
        Target t = dragging;
        if (t == null) return;
        dragging = null;
        GalaxyConfig.saveClient();
        used(t);
        // Cancel only inside edit mode, so other screens still see their release.
        if (editing(event.getScreen())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        // Re-arms the hint counter for the next chat open. A drag cut short by closing the screen
        // still gets saved.
        countedOpen = false;
        if (dragging != null) {
            dragging = null;
            GalaxyConfig.saveClient();
        }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onScrolled(ScreenEvent.MouseScrolled.Pre event) {
        HudTargets.ensure();
        if (!editing(event.getScreen())) return;
        Target t = at(event.getMouseX(), event.getMouseY(), true);
        if (t == null) return;
        // Only the sign of the scroll is used: any scroll amount is one scale step.
        t.scale(event.getScrollDelta() > 0 ? 1 : -1);
        GalaxyConfig.saveClient();
        used(t);
        event.setCanceled(true);
    }

    // ----------------------------------------------------------------------
    // Visuals.
    // ----------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRender(ScreenEvent.Render.Post event) {
        HudTargets.ensure();
        Screen s = event.getScreen();
        if (!editing(s)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        boolean editor = s instanceof EditorScreen;

        ClientConfig c = GalaxyConfig.client();
        // Counts each chat open once, on its first render; editor opens are not counted. The 1000
        // cap stops the counter growing forever.
        if (!editor && !countedOpen) {
            countedOpen = true;
            if (!c.hudEditUsed && c.hudEditHints < 1000) c.hudEditHints++;
        }

        int mx = event.getMouseX();
        int my = event.getMouseY();
        // While dragging, the dragged target stays highlighted even if the cursor outruns it.
        // Hovering also matches outline-only targets, so they get named.
        Target hover = dragging != null ? dragging : at(mx, my, false);
        long now = System.currentTimeMillis();

        for (Target t : TARGETS) {
            float[] b = t.bounds();
            if (b == null) continue;
            boolean on = t == hover;
            // A target flashes for 400 ms after its last edit.
            boolean fl = t == flash && now - flashMs < 400;
            // the editor outlines everything; in chat, only the hovered or recently edited element
            if (!editor && !on && !fl) continue;
            // Bright colour for hovered or flashing targets; a dimmer one for the rest, which only
            // the editor shows.
            int col = on || fl ? 0xFFFFD54F : 0x905FF5E0;
            outline(g, b, col);
            // In chat, a flashing target that is not hovered gets its outline but no label.
            if (!editor && !on) continue; // flash: outline only
            String name = TitleText.raw("evsatec.hud.edit.name." + t.id());
            // The label sits 10 px above the box unless that would put it above y 2; then it goes
            // 2 px below the box. Example: a box at y 5 with height 20 puts the label at y 27.
            int ty = (int) (b[1] - 10 >= 2 ? b[1] - 10 : b[1] + b[3] + 2);
            // The label background runs from 1 px above the text to 9 px below it, with 2 px of
            // padding on each side.
            g.m_280509_((int) b[0], ty - 1, (int) b[0] + font.m_92895_(name) + 4, ty + 9, 0xC0101018);
            g.m_280056_(font, name, (int) b[0] + 2, ty, on ? 0xFFFFD54F : 0xFFB8E8E0, false);
        }

        // No tip while dragging, and none for outline-only targets.
        if (hover != null && dragging == null && hover.editable()) {
            // usage tip for the editable element under the cursor
            g.m_280557_(font, Component.m_237113_(TitleText.raw("evsatec.hud.edit.tip")), mx, my);
        }

        // top banner: always in the editor; in chat a short hint until an element has been edited
        // (at most 25 opens)
        if (editor || !c.hudEditUsed && c.hudEditHints <= 25) {
            // The hint shows on opens 1 to 25; the 26th open raises the count to 26 and hides it.
            String hint = TitleText.raw(editor
                    ? "evsatec.hud.edit.editor_hint" : "evsatec.hud.edit.chat_hint");
            int w = font.m_92895_(hint) + 12;
            // Centred with 6 px of padding on each side. Example: screen width 320 and text width
            // 100 give w 112 and x 104.
            int x = (s.f_96543_ - w) / 2;
            g.m_280509_(x, 4, x + w, 17, 0xC0101018);
            // A 1 px accent line along the top edge of the banner.
            g.m_280509_(x, 4, x + w, 5, 0xFF5FF5E0);
            g.m_280056_(font, hint, x + 6, 7, 0xFFE0F7F4, false);
        }
    }

    /** Draw a dashed rectangle (box bounds {@code {x,y,w,h}}) in the given colour. */
    private static void outline(GuiGraphics g, float[] b, int col) {
        // Floor and ceil so the outline encloses fractional bounds, plus the same 2 px margin used
        // by at().
        int x0 = (int) Math.floor(b[0]) - 2;
        int y0 = (int) Math.floor(b[1]) - 2;
        int x1 = (int) Math.ceil(b[0] + b[2]) + 2;
        int y1 = (int) Math.ceil(b[1] + b[3]) + 2;
        // Dashes are 2 px long with 2 px gaps; Math.min trims the last dash at the box edge.
        for (int x = x0; x < x1; x += 4) {
            g.m_280509_(x, y0, Math.min(x + 2, x1), y0 + 1, col);
            g.m_280509_(x, y1 - 1, Math.min(x + 2, x1), y1, col);
        }
        for (int y = y0; y < y1; y += 4) {
            g.m_280509_(x0, y, x0 + 1, Math.min(y + 2, y1), col);
            g.m_280509_(x1 - 1, y, x1, Math.min(y + 2, y1), col);
        }
    }

    // ----------------------------------------------------------------------
    // On-screen editor - opened via the key or /hud. A ChatScreen with reset-all and done buttons.
    // ----------------------------------------------------------------------

    public static final class EditorScreen extends ChatScreen {

        public EditorScreen() {
            super("");
        }

        @Override
        protected void m_7856_() {
            super.m_7856_();
            int bw = 110;
            int y = 22;
            // Two 110 px buttons with a 6 px gap, centred: the left one starts bw + 3 px left of
            // the centre.
            int x = f_96543_ / 2 - bw - 3;
            m_142416_(GalaxyButton.secondary(x, y, bw, 16,
                    Component.m_237113_(TitleText.raw("evsatec.hud.edit.reset_all")), b -> {
                        HudTargets.ensure();
                        // Outline-only targets are skipped.
                        for (Target t : TARGETS) if (t.editable()) t.reset();
                        GalaxyConfig.saveClient();
                    }));
            m_142416_(GalaxyButton.primary(x + bw + 6, y, bw, 16,
                    Component.m_237113_(TitleText.raw("evsatec.hud.edit.done")), b -> m_7379_()));
        }

        @Override
        public boolean m_7043_() {
            return false; // the game keeps running
        }
    }

    /** Open the HUD editor, deferred through the client's task queue. */
    public static void openEditor() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> mc.m_91152_(new EditorScreen()));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Consumes every press queued since the last tick.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) openEditor();
        }
    }

    // ----------------------------------------------------------------------
    // Command: /hud [reset] - client-side.
    // ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // /hud opens the editor; /hud reset resets every editable target and saves.
        d.register(Commands.m_82127_("hud")
                .executes(c -> {
                    openEditor();
                    return 1;
                })
                .then(Commands.m_82127_("reset").executes(c -> {
                    HudTargets.ensure();
                    for (Target t : TARGETS) if (t.editable()) t.reset();
                    GalaxyConfig.saveClient();
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_(
                                TitleText.raw("evsatec.hud.edit.reset_done")), true);
                    }
                    return 1;
                })));
    }

    /** Clamp an X position so at least 16 px of the element stay on screen. */
    public static float clampX(float x, float w) {
        int sw = Minecraft.m_91087_().m_91268_().m_85445_();
        // Allows x from -w + 16 to sw - 16. Example: sw 320 and w 100 give -84..304.
        return Math.max(-w + 16, Math.min(sw - 16, x));
    }

    /** Clamp a Y position so at least 12 px of the element stay on screen. */
    public static float clampY(float y, float h) {
        int sh = Minecraft.m_91087_().m_91268_().m_85446_();
        // Allows y from -h + 12 to sh - 12, the same way as clampX.
        return Math.max(-h + 12, Math.min(sh - 12, y));
    }
}
