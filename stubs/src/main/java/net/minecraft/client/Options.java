// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.world.entity.player.ChatVisiblity;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    private final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "key.categories.gameplay");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");
    public final KeyMapping f_92100_ = new KeyMapping("key.command", GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
    public final KeyMapping f_92101_ = new KeyMapping("key.socialInteractions", GLFW.GLFW_KEY_P, "key.categories.multiplayer");
    public final KeyMapping f_92102_ = new KeyMapping("key.screenshot", GLFW.GLFW_KEY_F2, "key.categories.misc");
    public final KeyMapping f_92103_ = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping f_92105_ = new KeyMapping("key.fullscreen", GLFW.GLFW_KEY_F11, "key.categories.misc");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public final KeyMapping f_92057_ = new KeyMapping("key.saveToolbarActivator", GLFW.GLFW_KEY_C, "key.categories.creative");
    public final KeyMapping f_92058_ = new KeyMapping("key.loadToolbarActivator", GLFW.GLFW_KEY_X, "key.categories.creative");
    public KeyMapping[] f_92059_;

    public boolean f_92062_;
    public boolean f_92063_;
    public String f_92075_ = "en_us";

    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("options.vsync", true);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    /**
     * The game's default is 0, which picks the scale automatically, but this stub starts at 2.
     */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 2);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5D);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("options.simulationDistance", 12);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0D);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("options.framerateLimit", 120);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>("options.ao", true);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>("options.chat.visibility", ChatVisiblity.FULL);
    private final OptionInstance<Double> chatOpacity = new OptionInstance<>("options.chat.opacity", 1.0D);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>("options.chat.line_spacing", 0.0D);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5D);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("options.biomeBlendRadius", 2);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>("options.operatorItemsTab", false);

    private final File optionsFile;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Minecraft minecraft, File gameDirectory) {
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
        }
        // The game's list also holds mappings this stub lacks, such as key.advancements and
        // key.smoothCamera.
        f_92059_ = new KeyMapping[] {f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_,
                f_92091_, f_92094_, f_92092_, f_92098_, f_92099_, keyPickItem, f_92100_, f_92101_, f_92102_, f_92103_,
                f_92105_, f_92093_, f_92057_, f_92058_, f_92056_[0], f_92056_[1], f_92056_[2], f_92056_[3],
                f_92056_[4], f_92056_[5], f_92056_[6], f_92056_[7], f_92056_[8]};
        // The game reads options.txt at this point, but this stub never reads it, so every option
        // starts at its default.
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    /** The mappings registered after the game's own (the mod's), appended as the loader does. */
    public void addKeyMappings(KeyMapping... mappings) {
        KeyMapping[] all = java.util.Arrays.copyOf(f_92059_, f_92059_.length + mappings.length);
        System.arraycopy(mappings, 0, all, f_92059_.length, mappings.length);
        f_92059_ = all;
    }

    public OptionInstance<Boolean> m_231817_() {
        return enableVsync;
    }

    public OptionInstance<Boolean> m_231818_() {
        return entityShadows;
    }

    public OptionInstance<Boolean> m_231819_() {
        return forceUnicodeFont;
    }

    public OptionInstance<Boolean> m_231820_() {
        return invertYMouse;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public OptionInstance<Double> m_231964_() {
        return sensitivity;
    }

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    public OptionInstance<Integer> m_232001_() {
        return simulationDistance;
    }

    public OptionInstance<Double> m_232018_() {
        return entityDistanceScaling;
    }

    public OptionInstance<Integer> m_232035_() {
        return framerateLimit;
    }

    public OptionInstance<CloudStatus> m_232050_() {
        return cloudStatus;
    }

    public OptionInstance<GraphicsStatus> m_232060_() {
        return graphicsMode;
    }

    public OptionInstance<Boolean> m_232070_() {
        return ambientOcclusion;
    }

    public OptionInstance<ChatVisiblity> m_232090_() {
        return chatVisibility;
    }

    public OptionInstance<Double> m_232098_() {
        return chatOpacity;
    }

    public OptionInstance<Double> m_232101_() {
        return chatLineSpacing;
    }

    public OptionInstance<Double> m_232104_() {
        return textBackgroundOpacity;
    }

    public OptionInstance<AttackIndicatorStatus> m_232120_() {
        return attackIndicator;
    }

    public OptionInstance<Integer> m_232121_() {
        return biomeBlendRadius;
    }

    public OptionInstance<Boolean> m_257871_() {
        return operatorItemsTab;
    }

    public float m_92141_(float fallback) {
        // The game returns the argument when the background is set for chat only, but this stub
        // ignores the argument and always returns the stored opacity.
        return textBackgroundOpacity.m_231551_().floatValue();
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public void m_92159_(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        m_92169_();
    }

    /** Writes the key bindings to options.txt, one "key_name:key" a line. */
    public void m_92169_() {
        try {
            // Only the language and key lines are written, while the game writes every option and
            // Forge appends the modifier to a key line when it is not NONE.
            Files.createDirectories(optionsFile.toPath().getParent());
            try (Writer w = Files.newBufferedWriter(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                w.write("lang:" + f_92075_ + "\n");
                for (KeyMapping k : f_92059_) {
                    w.write("key_" + k.m_90860_() + ":" + k.saveString() + "\n");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the game only logs a failed save
        }
    }
}
