// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.client;

import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The loader's hooks into the client: the game calls these where it opens screens, takes input,
 * ticks and draws, and they post the matching events on MinecraftForge.EVENT_BUS.
 */
public final class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    // ---- ticks -------------------------------------------------------------------------------

    public static void onClientTick(TickEvent.Phase phase) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
    }

    public static void onRenderTick(TickEvent.Phase phase, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(phase, partialTick));
    }

    // ---- screens -----------------------------------------------------------------------------

    /**
     * Posted when the game is about to show next in place of current. Returns the event: when it is
     * cancelled the current screen stays; otherwise getNewScreen() is the screen to show.
     */
    public static ScreenEvent.Opening onScreenOpening(Screen current, Screen next) {
        ScreenEvent.Opening event = new ScreenEvent.Opening(current, next);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    public static void onScreenClosing(Screen screen) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(screen));
    }

    /** True when the init was cancelled (the screen then keeps no widgets from init). */
    public static boolean onScreenInitPre(Screen screen, List<GuiEventListener> listeners,
                                          Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(screen, listeners, add, remove));
    }

    public static void onScreenInitPost(Screen screen, List<GuiEventListener> listeners,
                                        Consumer<GuiEventListener> add, Consumer<GuiEventListener> remove) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen, listeners, add, remove));
    }

    /** True when a listener cancelled drawing the screen; call onScreenRenderPost after drawing. */
    public static boolean onScreenRenderPre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, guiGraphics, mouseX, mouseY, partialTick));
    }

    public static void onScreenRenderPost(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, guiGraphics, mouseX, mouseY, partialTick));
    }

    /** True when the click was taken by a listener and must not reach the screen. */
    public static boolean onScreenMouseClickedPre(Screen screen, double mouseX, double mouseY, int button) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button));
    }

    public static boolean onScreenMouseReleasedPre(Screen screen, double mouseX, double mouseY, int button) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button));
    }

    public static boolean onScreenMouseScrollPre(Screen screen, double mouseX, double mouseY, double delta) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, delta));
    }

    public static boolean onScreenKeyPressedPre(Screen screen, int keyCode, int scanCode, int modifiers) {
        return MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, scanCode, modifiers));
    }

    // ---- input in game -----------------------------------------------------------------------

    public static void onKeyInput(int key, int scanCode, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public static void onMouseButtonPost(int button, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** The chat line to send, or null when a listener cancelled it. */
    public static String onClientSendMessage(String message) {
        ClientChatEvent event = new ClientChatEvent(message);
        return MinecraftForge.EVENT_BUS.post(event) ? null : event.getMessage();
    }

    // ---- drawing -----------------------------------------------------------------------------

    /** The whole HUD: each registered overlay in order, each with its Pre and Post events. */
    public static void renderGui(ForgeGui gui, Window window, GuiGraphics guiGraphics, float partialTick) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, guiGraphics, partialTick))) {
            return;
        }
        int width = window.m_85445_();
        int height = window.m_85446_();
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, guiGraphics, partialTick, overlay))) {
                continue;
            }
            overlay.overlay().render(gui, guiGraphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, guiGraphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, guiGraphics, partialTick));
    }

    public static void dispatchRenderStage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f projectionMatrix,
                                           float partialTick, Camera camera, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, projectionMatrix, partialTick, camera, frustum));
    }

    /** The camera angles after the listeners: {yaw, pitch, roll}. */
    public static float[] onCameraSetup(Camera camera, double partialTick, float yaw, float pitch, float roll) {
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(camera, partialTick, yaw, pitch, roll);
        MinecraftForge.EVENT_BUS.post(event);
        return new float[] {event.getYaw(), event.getPitch(), event.getRoll()};
    }

    public static double getFieldOfView(Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(camera, partialTick, fov, usedConfiguredFov);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }
}
