// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import org.lwjgl.glfw.GLFW;

/**
 * A screen: init with the GUI size, its widgets (children get input, renderables get drawn),
 * the focused child, and the mouse and key input passed on to the children.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    @Nullable
    private GuiEventListener focused;
    private boolean isDragging;
    private boolean screenFocused;
    @Nullable
    private Component deferredTooltip;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** For subclasses written without a title (the loader's); the title is empty. */
    public Component m_96636_() {
        return f_96539_;
    }

    /** Sets the screen up for the window: size, font, then the subclass's init (the widgets are made anew). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (!ForgeHooksClient.onScreenInitPre(this, children, this::addEventWidget, this::m_169411_)) {
            m_169413_();
            m_7522_(null);
            m_7856_();
        }
        ForgeHooksClient.onScreenInitPost(this, children, this::addEventWidget, this::m_169411_);
    }

    /** A widget added by a screen event listener. */
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) {
            renderables.add(r);
        }
        children.add(listener);
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) {
            r.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        if (deferredTooltip != null) {
            graphics.m_280557_(f_96547_, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /** A widget's tooltip, drawn over the screen once its widgets are drawn. */
    public void setTooltipForNextRenderPass(Component tooltip) {
        this.deferredTooltip = tooltip;
    }

    public void m_280264_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** The dimmed backdrop over a level, or a dark one on the menus. */
    public void m_280273_(GuiGraphics graphics) {
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        } else {
            // With no level the game tiles the dirt background texture; this stub fills a flat
            // color instead.
            graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF2B2118);
        }
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener listener) {
        if (listener instanceof Renderable r) {
            renderables.remove(r);
        }
        children.remove(listener);
        if (focused == listener) {
            focused = null;
        }
    }

    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    // ---- focus ------------------------------------------------------------------------------

    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    public void m_7522_(@Nullable GuiEventListener listener) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        this.focused = listener;
    }

    public void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    public void m_93692_(boolean focused) {
        this.screenFocused = focused;
    }

    public boolean m_93696_() {
        return screenFocused;
    }

    // ---- input to the children ----------------------------------------------------------------

    @Nullable
    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    isDragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDragging = false;
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && isDragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        // Tab here steps through the flat child list before the focused child sees the key, and
        // past either end it leaves no focus; the game gives the focused child the key first,
        // wraps around, walks nested containers and also moves focus with the arrow keys.
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            return focusNext(!m_96638_());
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    private boolean focusNext(boolean forward) {
        if (children.isEmpty()) {
            return false;
        }
        int i = focused == null ? (forward ? -1 : children.size()) : children.indexOf(focused);
        int next = forward ? i + 1 : i - 1;
        if (next < 0 || next >= children.size()) {
            m_7522_(null);
            return false;
        }
        m_7522_(children.get(next));
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return true;
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static boolean down(int key) {
        return InputConstants.m_84830_(0L, key);
    }

    /**
     * Checks the Ctrl keys on every system, while the game checks the Command keys on macOS.
     */
    public static boolean m_96637_() {
        return down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean m_96638_() {
        return down(GLFW.GLFW_KEY_LEFT_SHIFT) || down(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean m_96639_() {
        return down(GLFW.GLFW_KEY_LEFT_ALT) || down(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /**
     * Gives only the item's name, unlike the game, which returns the stack's full tooltip lines
     * for the player and the advanced-tooltips setting.
     */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        return lines;
    }
}
