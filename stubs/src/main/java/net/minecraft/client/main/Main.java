// Stand-in for the game's start (client side): the mod loader's part of starting, and no more.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts the stand-in game with the mods on the class path, as the loader does:
 * <ol>
 * <li>constructs each {@code @Mod} class with its mod bus;</li>
 * <li>registers the mods' {@code @Mod.EventBusSubscriber} classes for the client side;</li>
 * <li>fires registration, common and client setup, the client registration events and a resource reload;</li>
 * <li>joins a world: local server and player, client level and player, LoggingIn, client commands;</li>
 * <li>runs ticks and frames, pressing the named key mappings or keys and running the chat lines given,
 * and saves the last frame (HUD, or the open screen) as a PNG when asked.</li>
 * </ol>
 * Options: {@code --gameDir DIR} (default run), {@code --username NAME}, {@code --ticks N} (default 20),
 * {@code --key NAME[@TICK]} (a key mapping's name, e.g. key.evsatec.open_notice, pressed with its modifier
 * key; or a key's, e.g. key.keyboard.escape, which opens the pause screen; repeatable),
 * {@code --chat TEXT[@TICK]} (a chat line or /command; repeatable), {@code --screenshot FILE.png},
 * {@code --screenshotTick N} (save the frame of that tick instead of the last), {@code --op} (the player
 * is an operator of the local server, as the single player owner with cheats on).
 * An error inside a mod listener is logged and the run goes on; the exit code then is 1.
 * The mods' classes, the stand-ins and the libraries go on the class path (folders or jars); the mod
 * calls GLFW itself, so the lwjgl and lwjgl-glfw natives jars for the machine go there too.
 * Tests drive the same start in-process: {@link #start} runs steps 1-4 once and hands back the
 * {@link Session} whose ticks, key presses, chat lines and frames step 5 runs.
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final float PARTIAL_TICK = 0.5F;

    private static boolean started;

    private record Timed(String value, int tick) {
    }

    public static void main(String[] args) throws Exception {
        List<String> startArgs = new ArrayList<>();
        int ticks = 20;
        String screenshot = null;
        int screenshotTick = -1;
        List<Timed> keys = new ArrayList<>();
        List<Timed> chat = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--gameDir", "--username" -> startArgs.addAll(List.of(a, need(a, v)));
                case "--ticks" -> ticks = Integer.parseInt(need(a, v));
                case "--key" -> keys.add(timed(need(a, v)));
                case "--chat" -> chat.add(timed(need(a, v)));
                case "--screenshot" -> screenshot = need(a, v);
                case "--screenshotTick" -> screenshotTick = Integer.parseInt(need(a, v));
                case "--op" -> {
                    startArgs.add(a);
                    continue;
                }
                default -> throw new IllegalArgumentException("Unknown option " + a);
            }
            i++;
        }
        Session session = start(startArgs.toArray(new String[0]));
        Minecraft mc = session.minecraft();

        // 5. ticks and frames (the events posted on the FORGE bus meanwhile are counted for the log)
        Map<String, Integer> posted = new java.util.TreeMap<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, Event.class,
                e -> posted.merge(e.getClass().getName().substring(e.getClass().getName().lastIndexOf('.') + 1), 1, Integer::sum));
        for (int tick = 1; tick <= ticks; tick++) {
            for (Timed k : keys) {
                if (k.tick() == tick) {
                    session.press(k.value());
                }
            }
            for (Timed c : chat) {
                if (c.tick() == tick) {
                    session.chat(c.value());
                }
            }
            session.tick();
            if (screenshot != null && tick == screenshotTick) {
                session.save(new File(screenshot));
            }
        }
        LOGGER.info("Ran {} ticks and frames; screen: {}", ticks, mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName());
        LOGGER.info("Events posted on the FORGE bus during ticks and frames: {}", posted);
        if (screenshot != null && screenshotTick < 0) {
            session.save(new File(screenshot));
        }
        session.leave();
        if (session.errors() > 0) {
            LOGGER.error("{} errors (see above)", session.errors());
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Steps 1-4, once per JVM (the game, the loader and the buses are single): the mods constructed,
     * set up and loaded, and a world joined. Options: {@code --gameDir DIR} (default run), {@code --username NAME},
     * {@code --op} (the player is an operator).
     */
    public static synchronized Session start(String... args) {
        if (started) {
            throw new IllegalStateException("The game starts once per JVM");
        }
        String gameDir = "run";
        String username = "Dev";
        boolean op = false;
        for (int i = 0; i < args.length; i += 2) {
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--gameDir" -> gameDir = need(args[i], v);
                case "--username" -> username = need(args[i], v);
                case "--op" -> {
                    op = true;
                    i--; // no value follows
                }
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        started = true;
        return new Session(gameDir, username, op);
    }

    private static String need(String option, String value) {
        if (value == null) {
            throw new IllegalArgumentException(option + " needs a value");
        }
        return value;
    }

    private static Timed timed(String spec) {
        int at = spec.lastIndexOf('@');
        if (at > 0 && spec.substring(at + 1).matches("\\d+")) {
            return new Timed(spec.substring(0, at), Integer.parseInt(spec.substring(at + 1)));
        }
        return new Timed(spec, 1);
    }

    /** The started game: a joined world that runs ticks and frames, takes key presses and chat lines. */
    public static final class Session {
        private final ModLoader mods = ModLoader.get();
        private final Minecraft mc;
        private final ServerPlayer serverPlayer;
        private final LocalPlayer player;
        private final MinecraftServer server;
        private final Connection connection;
        private final ClientPacketListener listener;
        private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        private final ForgeGui gui;
        private final List<InputConstants.Key> held = new ArrayList<>();
        private int errors;

        private Session(String gameDir, String username, boolean op) {
            System.setProperty("fml.gameDir", gameDir);
            Path dir = FMLPaths.GAMEDIR.get();
            LOGGER.info("Game folder {}", dir);

            // 1-2. find the mods; the game; construct the mods and register their subscribers
            ClassLoader loader = Main.class.getClassLoader();
            mods.findMods(ModLoader.classPathRoots(), loader);
            List<PackResources> packs = new ArrayList<>();
            for (ModContainer c : ModList.get().getMods()) {
                packs.add(new PathPackResources(c.getModId(), c.getModFileInfo().getFile().findResource(), true));
            }
            ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            mc = new Minecraft(dir.toFile(), new User(username, uuid), resources);
            mods.constructMods(loader);

            // 3. registries, setup, client registration, resource reload
            step("registration", mods::fireRegistries);
            step("common setup", () -> mods.dispatchSetup(new FMLCommonSetupEvent()));
            step("client setup", () -> mods.dispatchSetup(new FMLClientSetupEvent()));
            Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
            step("attributes", () -> mods.postModBusEvent(new EntityAttributeCreationEvent(attributes)));
            RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
            step("key mappings", () -> {
                mods.postModBusEvent(keyEvent);
                mc.f_91066_.addKeyMappings(keyEvent.getMappings().toArray(new KeyMapping[0]));
                StringBuilder names = new StringBuilder();
                for (KeyMapping k : keyEvent.getMappings()) {
                    names.append(names.length() == 0 ? "" : ", ").append(k.m_90860_()).append('=').append(k.getKey());
                }
                LOGGER.info("Key mappings of the mods: {}", names);
            });
            RegisterGuiOverlaysEvent overlayEvent = new RegisterGuiOverlaysEvent();
            step("gui overlays", () -> mods.postModBusEvent(overlayEvent));
            GuiOverlayManager.init(overlayEvent.getOrdered());
            Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
            step("renderers", () -> {
                EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
                mods.postModBusEvent(event);
                buildRenderers(event, renderers);
            });
            step("layers", () -> mods.postModBusEvent(new EntityRenderersEvent.AddLayers(renderers, mc.m_167973_())));
            step("particles", () -> {
                RegisterParticleProvidersEvent event = new RegisterParticleProvidersEvent();
                mods.postModBusEvent(event);
                registerParticles(event);
            });
            step("colors", () -> {
                RegisterColorHandlersEvent.Item event = new RegisterColorHandlersEvent.Item();
                mods.postModBusEvent(event);
                LOGGER.info("Item color handlers: {}", event.getColors().size());
            });
            step("models", () -> {
                mods.postModBusEvent(new ModelEvent.RegisterAdditional(new LinkedHashSet<>()));
                mods.postModBusEvent(new ModelEvent.ModifyBakingResult(new HashMap<ResourceLocation, BakedModel>()));
            });
            Map<ResourceLocation, DimensionSpecialEffects> effects = new HashMap<>();
            step("dimension effects", () -> mods.postModBusEvent(new RegisterDimensionSpecialEffectsEvent(effects)));
            List<RepositorySource> packSources = new ArrayList<>();
            step("pack finders", () -> mods.postModBusEvent(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packSources::add)));
            // the packs the mods offered go on top of the mods' own resources for the reload
            List<PackResources> reloadPacks = new ArrayList<>(packs);
            for (RepositorySource source : packSources) {
                step("pack source", () -> source.m_7686_(pack -> reloadPacks.add(pack.m_10445_())));
            }
            ResourceManager reloaded = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, reloadPacks);
            step("shaders", () -> mods.postModBusEvent(new RegisterShadersEvent(reloaded)));
            RegisterClientReloadListenersEvent reloadEvent = new RegisterClientReloadListenersEvent();
            step("reload listeners", () -> mods.postModBusEvent(reloadEvent));
            step("resource reload", () -> {
                mc.setReloadListeners(reloaded, reloadEvent.getListeners());
                mc.m_91391_();
                LOGGER.info("Resource reload: {} reload listeners, {} packs", reloadEvent.getListeners().size(), reloadPacks.size());
            });

            // 4. join a world
            server = new MinecraftServer();
            ServerLevel serverLevel = new ServerLevel(server, Level.f_46428_);
            server.addLevel(Level.f_46428_, serverLevel);
            ServerLifecycleHooks.setCurrentServer(server);
            step("server commands", () -> post(new RegisterCommandsEvent(server.m_129892_().m_82094_())));
            step("server started", () -> post(new ServerStartedEvent()));
            GameProfile profile = new GameProfile(uuid, username);
            if (op) {
                server.m_6846_().op(profile);
            }
            serverPlayer = new ServerPlayer(server, serverLevel, profile);
            new ServerGamePacketListenerImpl(server, new Connection(), serverPlayer);
            server.m_6846_().add(serverPlayer);
            NetworkHooks.setLocalServerPlayer(serverPlayer);
            connection = new Connection();
            listener = new ClientPacketListener(mc, connection);
            ClientLevel level = new ClientLevel(listener, Level.f_46428_);
            player = new LocalPlayer(mc, level, listener);
            // one entity on both sides of the integrated game: the client player has the server player's id
            player.m_20234_(serverPlayer.m_19879_());
            mc.joinLevel(level, player, listener);
            step("logged in (server)", () -> post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer)));
            step("logging in", () -> post(new ClientPlayerNetworkEvent.LoggingIn(player, connection)));
            step("client commands", () -> post(new RegisterClientCommandsEvent(clientCommands)));
            LOGGER.info("Joined the world as {}", username);
            gui = mc.f_91065_ instanceof ForgeGui g ? g : new ForgeGui(mc);
        }

        public Minecraft minecraft() {
            return mc;
        }

        public LocalPlayer player() {
            return player;
        }

        public ServerPlayer serverPlayer() {
            return serverPlayer;
        }

        /** The errors caught in steps so far, the loader's included. */
        public int errors() {
            return errors + mods.getErrors();
        }

        /** One tick of the loop: server tick, client tick and a frame; then the keys pressed before it are let go. */
        public void tick() {
            step("server tick", () -> {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                server.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            });
            step("client tick", () -> {
                ForgeHooksClient.onClientTick(TickEvent.Phase.START);
                mc.tick();
                ForgeHooksClient.onClientTick(TickEvent.Phase.END);
            });
            frame();
            for (InputConstants.Key k : held) {
                step("release " + k, () -> releaseKey(k));
            }
            held.clear();
        }

        public void ticks(int n) {
            for (int i = 0; i < n; i++) {
                tick();
            }
        }

        /**
         * Presses the key mapping of that name (e.g. key.evsatec.combos) as a player does, its modifier key
         * (Shift, Ctrl, Alt) first, or the key of that name (key.keyboard. and a GLFW key name or code, e.g.
         * key.keyboard.escape); the keys are let go after the next tick.
         */
        public void press(String name) {
            KeyMapping mapping = KeyMapping.byName(name);
            InputConstants.Key key = mapping != null ? mapping.getKey() : keyNamed(name);
            if (key == null) {
                LOGGER.error("No key mapping or key named {}", name);
                errors++;
                return;
            }
            LOGGER.info("Pressing {} ({})", name, key);
            if (mapping != null && mapping.getKeyModifier() != KeyModifier.NONE) {
                InputConstants.Key modifier = InputConstants.Type.KEYSYM.m_84895_(switch (mapping.getKeyModifier()) {
                    case SHIFT -> GLFW.GLFW_KEY_LEFT_SHIFT;
                    case CONTROL -> GLFW.GLFW_KEY_LEFT_CONTROL;
                    default -> GLFW.GLFW_KEY_LEFT_ALT;
                });
                step("key " + modifier, () -> pressKey(modifier));
                held.add(modifier);
            }
            step("key " + name, () -> pressKey(key));
            held.add(key);
        }

        /** The keyboard key named key.keyboard.NAME (a GLFW key name, dots for underscores, or a key code), or null. */
        private static InputConstants.Key keyNamed(String name) {
            String prefix = "key.keyboard.";
            if (!name.startsWith(prefix)) {
                return null;
            }
            String rest = name.substring(prefix.length());
            try {
                int code = rest.matches("\\d+") ? Integer.parseInt(rest)
                        : GLFW.class.getField("GLFW_KEY_" + rest.replace('.', '_').toUpperCase(java.util.Locale.ROOT)).getInt(null);
                return InputConstants.Type.KEYSYM.m_84895_(code);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        /** A chat line as the chat screen sends it: a /command runs here when it is a client command, else goes to the server. */
        public void chat(String line) {
            step("chat " + line, () -> sendChat(line));
        }

        /** One frame: the world's render stages with its entities, the HUD with its overlays in order, and the screen shown. */
        public BufferedImage frame() {
            step("frame", this::drawFrame);
            return mc.lastFrame();
        }

        /** Saves the last frame as a PNG. */
        public void save(File file) {
            try {
                File out = file.getAbsoluteFile();
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                mc.saveFrame(out);
                LOGGER.info("Saved the frame to {}", out);
            } catch (java.io.IOException e) {
                errors++;
                LOGGER.error("Cannot save the frame to {}", file, e);
            }
        }

        /** Leaves the world: LoggingOut on the client, PlayerLoggedOut on the server. */
        public void leave() {
            step("logging out", () -> post(new ClientPlayerNetworkEvent.LoggingOut(player, connection)));
            step("logged out (server)", () -> post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer)));
            NetworkHooks.setLocalServerPlayer(null);
        }

        /** Runs one step; an error is logged with its stack trace and counted. */
        private void step(String name, Runnable step) {
            try {
                step.run();
            } catch (RuntimeException | LinkageError e) {
                errors++;
                LOGGER.error("Error in {}", name, e);
            }
        }

        private static void post(Event event) {
            MinecraftForge.EVENT_BUS.post(event);
            String n = event.getClass().getName();
            LOGGER.info("Posted {} on the FORGE bus", n.substring(n.lastIndexOf('.') + 1));
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void buildRenderers(EntityRenderersEvent.RegisterRenderers event, Map<EntityType<?>, EntityRenderer<?>> out) {
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.m_91290_(), mc.m_91291_(),
                    mc.m_91289_(), mc.m_91290_().m_234586_(), mc.m_91098_(), mc.m_167973_(), mc.f_91062_);
            // the game's own: armor stands, and players by skin model
            step("renderer " + EntityType.f_20529_, () -> {
                ArmorStandRenderer renderer = new ArmorStandRenderer(context);
                mc.m_91290_().register(EntityType.f_20529_, renderer);
                out.put(EntityType.f_20529_, renderer);
            });
            step("player renderers", () -> {
                mc.m_91290_().registerPlayer("default", new PlayerRenderer(context, false));
                mc.m_91290_().registerPlayer("slim", new PlayerRenderer(context, true));
            });
            for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : event.getEntityRenderers().entrySet()) {
                step("renderer " + e.getKey(), () -> {
                    EntityRenderer renderer = e.getValue().m_174009_(context);
                    mc.m_91290_().register((EntityType) e.getKey(), renderer);
                    out.put(e.getKey(), renderer);
                });
            }
            LOGGER.info("Entity renderers: {}, block entity renderers: {}", out.size(), event.getBlockEntityRenderers().size());
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void registerParticles(RegisterParticleProvidersEvent event) {
            Supplier<TextureAtlasSprite> missing = () -> mc.m_91304_().m_119428_(TextureAtlas.f_118259_)
                    .m_118316_(MissingTextureAtlasSprite.m_118071_());
            SpriteSet sprites = new SpriteSet() {
                @Override
                public TextureAtlasSprite m_5819_(int age, int lifetime) {
                    return missing.get();
                }

                @Override
                public TextureAtlasSprite m_213979_(RandomSource random) {
                    return missing.get();
                }
            };
            for (Map.Entry<ParticleType<?>, RegisterParticleProvidersEvent.SpriteParticleRegistration<?>> e : event.getSpriteSets().entrySet()) {
                mc.f_91061_.register((ParticleType) e.getKey(), (ParticleProvider) e.getValue().create(sprites));
            }
            for (Map.Entry<ParticleType<?>, ParticleProvider<?>> e : event.getSpecials().entrySet()) {
                mc.f_91061_.register((ParticleType) e.getKey(), (ParticleProvider) e.getValue());
            }
            LOGGER.info("Particle providers: {}", event.getSpriteSets().size() + event.getSpecials().size());
        }

        private void pressKey(InputConstants.Key key) {
            if (key.m_84868_() == InputConstants.Type.MOUSE) {
                KeyMapping.m_90837_(key, true);
                KeyMapping.click(key);
                ForgeHooksClient.onMouseButtonPost(key.m_84873_(), 1, 0);
            } else {
                mc.pressKey(key.m_84873_(), 0, 0);
            }
        }

        private void releaseKey(InputConstants.Key key) {
            if (key.m_84868_() == InputConstants.Type.MOUSE) {
                KeyMapping.m_90837_(key, false);
                ForgeHooksClient.onMouseButtonPost(key.m_84873_(), 0, 0);
            } else {
                mc.releaseKey(key.m_84873_(), 0, 0);
            }
        }

        private void sendChat(String line) {
            String msg = ForgeHooksClient.onClientSendMessage(line);
            if (msg == null || msg.isEmpty()) {
                LOGGER.info("Chat line cancelled: {}", line);
                return;
            }
            if (!msg.startsWith("/")) {
                listener.sendChat(msg);
                LOGGER.info("Sent chat: {}", msg);
                return;
            }
            String command = msg.substring(1);
            String first = command.split(" ", 2)[0];
            if (clientCommands.getRoot().getChild(first) == null) {
                listener.m_246623_(command);
                LOGGER.info("Sent command to the server: {}", command);
                return;
            }
            CommandSourceStack source = new CommandSourceStack(null, null, player, 0, player.m_7755_().getString());
            ParseResults<CommandSourceStack> parse = clientCommands.parse(command, source);
            try {
                int result = clientCommands.execute(parse);
                LOGGER.info("Ran client command /{} -> {}", command, result);
            } catch (CommandSyntaxException e) {
                LOGGER.warn("Client command /{} failed: {}", command, e.getMessage());
            }
        }

        private void drawFrame() {
            mc.setPartialTick(PARTIAL_TICK);
            ForgeHooksClient.onRenderTick(TickEvent.Phase.START, PARTIAL_TICK);
            GuiGraphics g = mc.beginFrame();
            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                Camera camera = mc.f_91063_.m_109153_();
                CameraType view = mc.f_91066_.m_92176_();
                camera.m_90575_(mc.f_91073_, mc.f_91074_, !view.m_90612_(), view.m_90613_(), PARTIAL_TICK);
                ForgeHooksClient.onCameraSetup(camera, PARTIAL_TICK, camera.m_90590_(), camera.m_90589_(), 0.0F);
                double fov = ForgeHooksClient.getFieldOfView(camera, PARTIAL_TICK, 70.0D, true);
                MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, PARTIAL_TICK, 0.5F, 0.7F, 1.0F));
                MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, PARTIAL_TICK, 0.0F, 192.0F, FogShape.SPHERE));
                Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                        mc.m_91268_().m_85441_() / (float) mc.m_91268_().m_85442_(), 0.05F, 768.0F);
                RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
                Frustum frustum = new Frustum();
                for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                    if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                        drawEntities(camera, !view.m_90612_(), frustum);
                    }
                    ForgeHooksClient.dispatchRenderStage(stage, new PoseStack(), projection, PARTIAL_TICK, camera, frustum);
                }
                RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, mc.m_91268_().m_85445_(),
                        mc.m_91268_().m_85446_(), 0.0F, 1000.0F, 21000.0F), VertexSorting.f_276633_);
                ForgeHooksClient.renderGui(gui, mc.m_91268_(), g, PARTIAL_TICK);
            }
            if (mc.f_91080_ != null) {
                int mouseX = mc.m_91268_().m_85445_() / 2;
                int mouseY = mc.m_91268_().m_85446_() / 2;
                mc.renderScreen(g, mouseX, mouseY);
            }
            ForgeHooksClient.onRenderTick(TickEvent.Phase.END, PARTIAL_TICK);
        }

        /**
         * The level's entities, each once through its renderer, as the level renderer draws them: at the
         * spot between the last tick and this one, relative to the camera; the camera's own entity only
         * when the camera is behind or in front of it. An error in one entity is logged and counted.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void drawEntities(Camera camera, boolean detached, Frustum frustum) {
            Vec3 cam = camera.m_90583_();
            PoseStack pose = new PoseStack();
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity == mc.m_91288_() && !detached) {
                    continue;
                }
                step("render " + entity.m_6095_(), () -> {
                    EntityRenderer renderer = mc.m_91290_().m_114382_(entity);
                    if (renderer == null || !renderer.m_5523_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) {
                        return;
                    }
                    Vec3 at = entity.m_20318_(PARTIAL_TICK);
                    float yaw = Mth.m_14179_(PARTIAL_TICK, entity.f_19859_, entity.m_146908_());
                    mc.m_91290_().m_114384_(entity, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                            at.f_82481_ - cam.f_82481_, yaw, PARTIAL_TICK, pose, buffers,
                            LevelRenderer.m_109541_(mc.f_91073_, entity.m_20183_()));
                });
            }
            buffers.m_109911_();
        }
    }
}
