package com.evsatec.testkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.lwjgl.glfw.GLFW;

import com.evsatec.net.ServerBridge;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * The game as the start runs it, started once per test JVM (game folder target/run), and what tests
 * need around it: the server's side of the player's connection, the messages reaching the server
 * module, the screen shown and the frame.
 */
public final class Game {
    private static Main.Session session;
    /**
     * The translator's setting for its service, on this machine (a closed port: nothing answers),
     * and already asked about, so its first-login prompt doesn't open in the middle of a test.
     */
    private static final String TRANSLATOR_HERE = "{\"translator\": {\"asked\": true, \"provider\": \"libre\", \"libreUrl\": \"http://127.0.0.1:9\"}}";
    /** The player's own fight for the title menu's background (config/evsatec/menu_pelea.json): two fighters, one camera. */
    private static final String MENU_FIGHT = "{\"poses\": {}, \"player\": [[0, -2, 0, 0, \"\", 0, \"linear\"]],"
            + " \"enemy\": [[0, 2, 0, 0, \"\", 0, \"linear\"]], \"camera\": [[0, \"clash\", 0, 6, 1, 0, 60, \"linear\"]]}";

    private Game() {
    }

    /** The started game (steps 1-4 of the start ran once): tick, press keys, chat, draw frames. */
    public static synchronized Main.Session session() {
        if (session == null) {
            try {
                // A fresh game folder, whose translator setting points at this machine.
                Path dir = Path.of("target/run");
                if (Files.exists(dir)) {
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                    }
                }
                Path config = Files.createDirectories(dir.resolve("config/evsatec")).resolve("client.json");
                Files.writeString(config, TRANSLATOR_HERE);
                Files.writeString(config.resolveSibling("menu_pelea.json"), MENU_FIGHT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            session = Main.start("--gameDir", "target/run");
        }
        return session;
    }

    public static Minecraft mc() {
        return session().minecraft();
    }

    public static ServerPlayer serverPlayer() {
        return session().serverPlayer();
    }

    /** The target the server sends this player's messages to, e.g. {@code GalaxyNetwork.CHANNEL.send(Game.toPlayer(), msg)}. */
    public static PacketDistributor.PacketTarget toPlayer() {
        ServerPlayer player = serverPlayer();
        return PacketDistributor.PLAYER.with(() -> player);
    }

    /**
     * From now on, the messages of this type that ServerBridge passes to the server module land in
     * the list (the type's handler there is replaced).
     */
    public static <T> List<T> capture(Class<T> type) {
        List<T> got = new CopyOnWriteArrayList<>();
        ServerBridge.register(type, (message, player) -> got.add(message));
        return got;
    }

    public static Screen screen() {
        return mc().f_91080_;
    }

    /** Closes the screen shown, back to the world and its HUD. */
    public static void closeScreen() {
        mc().m_91152_(null);
        // Lets go of every key, so presses an earlier test left queued don't reach this one.
        KeyMapping.m_90847_();
    }

    /** The first-login translator prompt opens after 60 ticks without a screen: let it come and go first. */
    public static void pastTheTranslatorPrompt() {
        for (int i = 0; i < 61; i++) {
            closeScreen();
            session().tick();
        }
        closeScreen();
    }

    /** An unbound key as the player binds it in Controls (F8), pressed once, then unbound again. */
    public static void pressBound(String name) {
        KeyMapping key = KeyMapping.byName(name);
        key.setKey(InputConstants.m_84827_(GLFW.GLFW_KEY_F8, 0));
        try {
            session().press(name);
            session().tick();
        } finally {
            key.setKey(InputConstants.f_84822_);
        }
    }

    /** A key pressed and let go, as the window sends it to the screen shown. */
    public static void tap(int key) {
        mc().pressKey(key, 0, 0);
        mc().releaseKey(key, 0, 0);
    }

    /** A left click at GUI coordinates. */
    public static void click(double x, double y) {
        mc().click(x, y, 0);
    }

    /** A left click on the middle of the screen's widget whose message has this translation key (or text). */
    public static void click(String messageKey) {
        List<String> seen = new ArrayList<>();
        for (GuiEventListener child : screen().m_6702_()) {
            if (child instanceof AbstractWidget w) {
                Component message = w.m_6035_();
                String key = message.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : message.getString();
                if (key.equals(messageKey)) {
                    click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
                    return;
                }
                seen.add(key);
            }
        }
        throw new AssertionError("No widget " + messageKey + " on " + screen().getClass().getName() + "; widgets: " + seen);
    }

    /** Saves the last frame as target/screens/NAME.png. */
    public static File save(String name) {
        File file = new File("target/screens/" + name + ".png");
        session().save(file);
        return file;
    }

    /** How many pixels differ between two frames of the same size. */
    public static int differingPixels(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }
}
