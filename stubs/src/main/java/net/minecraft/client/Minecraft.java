// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The game client: one instance, a window of 854x480 at GUI scale 2 (427x240 GUI pixels), the
 * screen shown, the joined level and player, ticks and frames. A frame is painted onto an image
 * (see {@link #beginFrame()} and {@link #renderFrame(int, int)}).
 */
public class Minecraft implements java.util.concurrent.Executor {
    /**
     * This is fixed false in this stub, while the game sets it from the operating system it runs
     * on.
     */
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final Options f_91066_;
    public final Font f_91062_;
    public final Gui f_91065_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public final MouseHandler f_91067_;
    public final KeyboardHandler f_91068_;
    public final File f_91069_;
    @Nullable
    public MultiPlayerGameMode f_91072_;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Entity f_91075_;
    @Nullable
    public Entity f_91076_;
    @Nullable
    public HitResult f_91077_;
    @Nullable
    public Screen f_91080_;

    private final Window window;
    private final User user;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private ResourceManager resourceManager;
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final SkinManager skinManager = new SkinManager();
    private final PlayerSocialManager playerSocialManager = new PlayerSocialManager();
    private final ChatListener chatListener = new ChatListener();
    private final BlockColors blockColors = new BlockColors();
    private final RenderTarget mainRenderTarget;
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Thread gameThread;
    @Nullable
    private Overlay overlay;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private ServerData currentServer;
    private MinecraftSessionService sessionService = MinecraftSessionService.OFFLINE;
    private boolean pause;
    /**
     * Nothing here changes it, so the window always counts as focused, while the game updates it
     * on focus events.
     */
    private boolean windowActive = true;
    private boolean localServer;
    private boolean running = true;
    private float partialTick;
    private float frameTimeDelta;
    private long tickCount;
    @Nullable
    private BufferedImage lastFrame;

    public Minecraft(File gameDirectory, User user, ResourceManager resourceManager) {
        instance = this;
        this.gameThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        this.f_91069_ = gameDirectory;
        this.user = user;
        this.resourceManager = resourceManager;
        this.window = new Window(1L, 854, 480);
        this.window.m_85378_(window.m_85385_(2, false));
        this.mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
        this.f_91066_ = new Options(this, gameDirectory);
        this.f_91062_ = new Font();
        this.f_91065_ = new Gui(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this);
        this.f_91061_ = new ParticleEngine();
        this.f_91067_ = new MouseHandler(this);
        this.f_91068_ = new KeyboardHandler(this);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static boolean m_91404_() {
        return !instance.f_91066_.f_92062_;
    }

    // ---- window, screen ------------------------------------------------------------------

    public Window m_91268_() {
        return window;
    }

    public Window getWindow() {
        return window;
    }

    public boolean m_91302_() {
        return windowActive;
    }

    /** Shows the screen (null: none, or the title screen when no level is joined): removes the old one, inits the new one with the GUI size. */
    public void m_91152_(@Nullable Screen newScreen) {
        // When null is asked while the player is dead, the game also shows the death screen or
        // respawns, but this stub checks only for a missing level.
        if (newScreen == null && f_91073_ == null) {
            newScreen = new net.minecraft.client.gui.screens.TitleScreen();
        }
        Screen old = f_91080_;
        if (newScreen != null) {
            ScreenEvent.Opening event = ForgeHooksClient.onScreenOpening(old, newScreen);
            if (event.isCanceled()) {
                return;
            }
            newScreen = event.getNewScreen();
        }
        if (old != null && newScreen != old) {
            ForgeHooksClient.onScreenClosing(old);
            old.m_7861_();
        }
        f_91080_ = newScreen;
        if (newScreen != null) {
            f_91067_.m_91602_();
            KeyMapping.m_90847_();
            newScreen.init(this, window.m_85445_(), window.m_85446_());
        } else {
            f_91067_.m_91601_();
        }
        updatePause();
    }

    public void setScreen(@Nullable Screen newScreen) {
        m_91152_(newScreen);
    }

    private void updatePause() {
        // The game also pauses for an overlay that pauses, and never while the single-player world
        // is opened to LAN, but this stub looks only at the screen and the local flag.
        this.pause = f_91080_ != null && f_91080_.m_7043_() && localServer;
    }

    @Nullable
    public Overlay m_91265_() {
        return overlay;
    }

    public boolean m_91104_() {
        return pause;
    }

    public boolean m_91390_() {
        return false;
    }

    // ---- world ---------------------------------------------------------------------------

    /** Joins a level with the local player, as the game does when a world is entered. */
    public void joinLevel(ClientLevel newLevel, LocalPlayer newPlayer, ClientPacketListener newConnection) {
        this.f_91073_ = newLevel;
        this.f_91074_ = newPlayer;
        this.f_91075_ = newPlayer;
        this.connection = newConnection;
        this.f_91072_ = new MultiPlayerGameMode(this, newConnection);
        this.localServer = true;
        newConnection.addPlayer(user.m_92548_());
        newLevel.addPlayer(newPlayer);
        m_91152_(null);
    }

    public void m_91399_() {
        m_91320_(null);
    }

    public void m_91320_(@Nullable Screen next) {
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.f_91075_ = null;
        this.f_91072_ = null;
        this.connection = null;
        this.localServer = false;
        this.currentServer = null;
        m_91152_(next);
    }

    public void m_91395_() {
        running = false;
    }

    public boolean m_167974_() {
        return false;
    }

    public boolean m_91090_() {
        return localServer;
    }

    public boolean m_91294_() {
        return false;
    }

    @Nullable
    public ServerData m_91089_() {
        return currentServer;
    }

    public void setCurrentServer(@Nullable ServerData data) {
        this.currentServer = data;
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    @Nullable
    public Entity m_91288_() {
        return f_91075_;
    }

    public void m_91118_(@Nullable Entity entity) {
        this.f_91075_ = entity;
    }

    // ---- services ------------------------------------------------------------------------

    public User m_91094_() {
        return user;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    /**
     * What a resource reload runs: these listeners, in order, with these resources (the mods' and the
     * packs they offer), which the game's resource manager then holds.
     */
    public void setReloadListeners(ResourceManager resources, List<PreparableReloadListener> listeners) {
        this.resourceManager = resources;
        this.reloadListeners.clear();
        this.reloadListeners.addAll(listeners);
    }

    /** reloadResources: every reload listener runs again */
    public CompletableFuture<Void> m_91391_() {
        // The game reloads asynchronously behind a loading overlay, but this stub runs each
        // listener at once on the calling thread and returns an already completed future.
        for (PreparableReloadListener listener : reloadListeners) {
            listener.onReload(resourceManager);
        }
        return CompletableFuture.completedFuture(null);
    }

    public MinecraftSessionService m_91108_() {
        return sessionService;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public PlayerSocialManager m_91266_() {
        return playerSocialManager;
    }

    public ChatListener m_240442_() {
        return chatListener;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return modelManager.m_119428_(atlas)::m_118316_;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    // ---- tasks, ticks and frames -----------------------------------------------------------

    public void m_6937_(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            m_6937_(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public float m_91296_() {
        return partialTick;
    }

    public float m_91297_() {
        return frameTimeDelta;
    }

    public void setPartialTick(float partialTick) {
        // Both values come from the one argument here, while the game's timer keeps the frame's
        // partial tick apart from the ticks elapsed since the last frame.
        this.frameTimeDelta = partialTick;
        this.partialTick = partialTick;
    }

    public long tickCount() {
        return tickCount;
    }

    /** One game tick: queued tasks, the screen, the level and the player, sounds and particles. */
    public void tick() {
        tickCount++;
        runAllTasks();
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (!pause && f_91073_ != null) {
            f_91063_.tick();
            f_91073_.tickTime(); // the client clock advances each tick, then entities tick
            f_91061_.tick();
        }
        soundManager.tick();
        f_91065_.tick();
    }

    /** A new frame: a cleared image of the window's size and a GuiGraphics painting onto it. */
    public GuiGraphics beginFrame() {
        RenderSystem.replayQueue();
        lastFrame = new BufferedImage(window.m_85441_(), window.m_85442_(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(this, lastFrame);
        g.m_280509_(0, 0, window.m_85445_(), window.m_85446_(), 0xFF203040);
        return g;
    }

    /** Paints the screen shown (if any) into the graphics with the mouse where given. */
    public void renderScreen(GuiGraphics g, int mouseX, int mouseY) {
        Screen s = f_91080_;
        if (s != null) {
            if (!ForgeHooksClient.onScreenRenderPre(s, g, mouseX, mouseY, partialTick)) {
                s.m_88315_(g, mouseX, mouseY, partialTick);
            }
            ForgeHooksClient.onScreenRenderPost(s, g, mouseX, mouseY, partialTick);
        }
    }

    /** A whole frame of the screen shown; the image stays available from {@link #lastFrame()}. */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        GuiGraphics g = beginFrame();
        renderScreen(g, mouseX, mouseY);
        return lastFrame;
    }

    @Nullable
    public BufferedImage lastFrame() {
        return lastFrame;
    }

    public void saveFrame(File file) throws IOException {
        if (lastFrame == null) {
            renderFrame(0, 0);
        }
        javax.imageio.ImageIO.write(lastFrame, "png", file);
    }

    // ---- input -----------------------------------------------------------------------------

    /**
     * A key press: to the screen shown if any, else Esc pauses (the pause screen, without its menu
     * while F3 is held) and the key goes to its key mappings; then InputEvent.Key is posted.
     */
    public void pressKey(int keyCode, int scanCode, int modifiers) {
        InputConstants.setDown(keyCode, true);
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        if (f_91080_ != null) {
            if (!ForgeHooksClient.onScreenKeyPressedPre(f_91080_, keyCode, scanCode, modifiers)) {
                f_91080_.m_7933_(keyCode, scanCode, modifiers);
            }
        } else {
            // Of the game's special keys only Esc is handled here, while the game's keyboard
            // handler also acts on function keys such as F1, F2 and F11.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { // Esc
                m_91152_(new PauseScreen(!InputConstants.m_84830_(window.m_85439_(), GLFW.GLFW_KEY_F3)));
            }
            KeyMapping.m_90837_(key, true);
            KeyMapping.click(key);
        }
        ForgeHooksClient.onKeyInput(keyCode, scanCode, 1, modifiers);
    }

    public void releaseKey(int keyCode, int scanCode, int modifiers) {
        InputConstants.setDown(keyCode, false);
        if (f_91080_ != null) {
            // Forge posts ScreenEvent.KeyReleased.Pre before this call and skips the call when the
            // event is canceled, but this stub calls the screen directly.
            f_91080_.m_7920_(keyCode, scanCode, modifiers);
        }
        KeyMapping.m_90837_(InputConstants.m_84827_(keyCode, scanCode), false);
        ForgeHooksClient.onKeyInput(keyCode, scanCode, 0, modifiers);
    }

    public void typeChar(char c, int modifiers) {
        if (f_91080_ != null) {
            // Forge wraps this call in ScreenEvent.CharacterTyped Pre and Post events, but this
            // stub posts neither.
            f_91080_.m_5534_(c, modifiers);
        }
    }

    /** A click (press then release) at GUI coordinates. */
    public void click(double x, double y, int button) {
        Screen s = f_91080_;
        if (s != null) {
            if (!ForgeHooksClient.onScreenMouseClickedPre(s, x, y, button)) {
                s.m_6375_(x, y, button);
            }
            if (f_91080_ == s && !ForgeHooksClient.onScreenMouseReleasedPre(s, x, y, button)) {
                s.m_6348_(x, y, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.m_90837_(key, true);
            KeyMapping.click(key);
            KeyMapping.m_90837_(key, false);
        }
    }

    public void scroll(double x, double y, double delta) {
        // With no screen shown the game scrolls the hotbar, but this stub ignores the scroll then.
        if (f_91080_ != null && !ForgeHooksClient.onScreenMouseScrollPre(f_91080_, x, y, delta)) {
            f_91080_.m_6050_(x, y, delta);
        }
    }
}
