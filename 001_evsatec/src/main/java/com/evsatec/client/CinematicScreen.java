/*
 * Runs a client-side full-screen combo sequence, optionally opened first on a four-card routine
 * wheel. The server drives it: the wheel factory and the constructor set up timing, startArrows
 * switches from the wheel to arrows, setRoutine, the stage hooks, applyState and finish feed it
 * server events, and each sends input or choices back over the network channels. Every timestamp
 * is wall-clock milliseconds, with server ticks turned into time at 50 ms per tick. The render
 * pass reads all of that shared state each frame and picks the wheel view, the finale text, or the
 * arrow prompt together with its banners, callouts and intro plate.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.client.hub.RadarArt;
import com.evsatec.config.GalaxyConfig;
import com.evsatec.fight.CineChoiceC2S;
import com.evsatec.fight.FightNetwork;
import com.evsatec.net.CinematicInputC2S;
import com.evsatec.net.CinematicS2C;
import com.evsatec.net.GalaxyNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Full-screen cinematic combo: an optional routine wheel, then the arrow sequence
 * driven by the server.
 */
public class CinematicScreen extends Screen {

  private static final int GOLD = 0xFFFFD34D;
  private static final ResourceLocation SPEED_LINES =
      EvsaTec.id("textures/gui/speed_lines.png");
  private static final ResourceLocation CALLOUT =
      EvsaTec.id("textures/gui/callout.png");

  /**
   * Session id echoed in every input, choice and leave message sent to the server.
   */
  final int sessionId;
  private final Component opponent;
  /**
   * Direction of each arrow in the sequence, indexed by step; it is empty while the wheel is
   * shown, so the arrow paths guard with step < keys.length.
   */
  private byte[] keys;

  private final long openedMs;
  /**
   * Index of the arrow currently being asked for. It is set locally only by startArrows, and after
   * that only by server state messages.
   */
  private int step;
  /**
   * Input is accepted from 60 ms before activeAtMs; deadlineMs is the end of the window and also
   * feeds the timer bar and the quiet-server timeout.
   */
  private long activeAtMs;
  private long deadlineMs;
  private int windowTicks;
  /**
   * Step and direction of the last input sent. They block a second input for the same step and
   * drive the 150 ms resend, and -1 means nothing is pending.
   */
  private int pressedStep = -1;
  private long pressedMs;
  private boolean pressedRight;
  /**
   * Last feedback code from the server; 0 means none, and 5 starts the finale instead of a popup.
   */
  private byte feedback = 0;
  private long feedbackMs;
  private long shakeUntilMs;
  private long lastStateMs;
  private boolean finale;
  private long finaleMs;
  /**
   * Key code that made the last accepted input or wheel choice. Repeats of it are swallowed until
   * it is released.
   */
  private int heldKey = -1;
  // Keys already held when the screen opened; ignored until released.
  private final Set<Integer> staleKeys = new HashSet<>();
  private byte pressedDir = -1;
  private long resendMs;
  /**
   * Set before any leave or finish handling, so the leave message is sent at most once and later
   * keys are ignored.
   */
  boolean finished;
  /** {@code true} when the server ended the session. */
  boolean endedByServer;

  @Nullable private Component beatName;
  private boolean beatPerfect;
  /**
   * Timestamps start far in the past so that every age-based effect reads as long expired until
   * its first event.
   */
  private long beatMs = -100_000L;
  private float linesAngle;
  private float linesBase;

  /**
   * wheel is the live mode flag, while fromWheel stays true after startArrows so that a CLASSIC
   * routine still gets its banner.
   */
  private boolean wheel;
  private boolean fromWheel;
  /**
   * options holds one routine id per direction, with -1 for an empty slot; counts holds the arrow
   * count per card.
   */
  private byte[] options = new byte[0];
  private byte[] counts = new byte[0];
  private long wheelStartMs;
  private long wheelEndMs;
  /**
   * Index of the picked wheel card; any value of 0 or more locks further choices.
   */
  private int chosen = -1;
  private long chosenMs;
  @Nullable private CinematicClient.MasterInfo wheelMaster;

  private long arrowsMs;

  @Nullable private CinematicClient.Routine routine;
  private boolean master;
  /**
   * Tone byte that picks the banner, icon, accent and speed-line palettes; toned stays false until
   * the first setRoutine call.
   */
  private byte tone = 0;
  private boolean toned;
  @Nullable private Component bannerName;
  @Nullable private Component bannerDesc;
  private int bannerAccent = 0xFFFFFF;
  private long bannerMs = -100_000L;
  private long stageMs = -100_000L;
  private int accentRgb = 0xFFD34D;

  @Nullable private CinematicClient.MasterInfo masterInfo;
  private long introMs = -100_000L;
  private long introEndMs = -100_000L;
  private long flareMs = -100_000L;

  /**
   * Converts server ticks to times at 50 ms each. For example, lockTicks 10 and windowTicks 20
   * give activeAtMs = now + 500 and deadlineMs = now + 1500. windowTicks is raised to at least 1
   * so the timer-bar division never divides by zero.
   */
  public CinematicScreen(int sessionId, Component opponent, byte[] keys, int lockTicks, int windowTicks) {
    super(Component.m_237115_("evsatec.cinematic.title"));
    this.sessionId = sessionId;
    this.opponent = opponent;
    this.keys = keys;
    long now = System.currentTimeMillis();
    this.openedMs = now;
    this.lastStateMs = now;
    this.arrowsMs = now;
    this.windowTicks = Math.max(1, windowTicks);
    this.activeAtMs = now + lockTicks * 50L;
    this.deadlineMs = activeAtMs + this.windowTicks * 50L;
    captureHeldKeys();
  }

  /** Remembers arrow and movement keys already held at opening. */
  private void captureHeldKeys() {
    // Records keys that are down right now, both the four arrow keys and whatever keys the four
    // mapped movement bindings use, so a key held while the screen opens does not count as a first
    // input.
    Minecraft mc = Minecraft.m_91087_();
    if (mc.m_91268_() == null) {
      return;
    }
    long window = mc.m_91268_().m_85439_();
    for (int k : new int[]{GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT,
        GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_LEFT}) {
      if (InputConstants.m_84830_(window, k)) {
        staleKeys.add(k);
      }
    }
    for (KeyMapping m : new KeyMapping[]{
        mc.f_91066_.f_92085_, mc.f_91066_.f_92088_, mc.f_91066_.f_92087_, mc.f_91066_.f_92086_}) {
      InputConstants.Key key = m.getKey();
      // Only keyboard-type bindings with a non-negative code can be polled here, so mouse-bound
      // movement keys are skipped.
      if (key.m_84868_() == InputConstants.Type.KEYSYM
          && key.m_84873_() >= 0 && InputConstants.m_84830_(
          window, key.m_84873_())) {
        staleKeys.add(key.m_84873_());
      }
    }
  }

  /** Opens the screen on the routine wheel; missing options are padded with -1. */
  static CinematicScreen wheel(int sessionId, Component opponent, byte[] options, byte[] counts,
                               int ticks, @Nullable CinematicClient.MasterInfo master) {
    // The arrow state starts empty with no lock and a one-tick window; startArrows replaces it
    // once the server sends the sequence.
    CinematicScreen s = new CinematicScreen(sessionId, opponent, new byte[0], 0, 1);
    long now = System.currentTimeMillis();
    s.wheel = true;
    s.fromWheel = true;
    // Short arrays are copied to length 4 and the new slots set to -1. For example {3, 5} becomes
    // {3, 5, -1, -1}. An array of four or more is kept as given, and counts is stored unpadded, so
    // renderCard checks its length.
    s.options = options.length >= 4 ? options : Arrays.copyOf(options, 4);
    if (options.length < 4) {
      for (int i = options.length; i < 4; i++) {
        s.options[i] = -1;
      }
    }
    s.counts = counts;
    s.wheelStartMs = now;
    // The wheel timeout reuses deadlineMs, and the tick method derives its own limit from the
    // wheel span.
    s.wheelEndMs = now + Math.max(1, ticks) * 50L;
    s.deadlineMs = s.wheelEndMs;
    s.wheelMaster = master;
    return s;
  }

  /** Leaves the wheel and starts the arrow sequence. */
  void startArrows(byte[] keys, int lockTicks, int windowTicks) {
    // Resets the per-step input state and restarts the row pop-in clock, so the first arrow can be
    // answered even if a wheel choice was made earlier.
    long now = System.currentTimeMillis();
    this.wheel = false;
    this.keys = keys;
    this.step = 0;
    this.pressedStep = -1;
    this.pressedDir = -1;
    this.feedback = 0;
    this.lastStateMs = now;
    this.arrowsMs = now;
    this.windowTicks = Math.max(1, windowTicks);
    this.activeAtMs = now + lockTicks * 50L;
    this.deadlineMs = activeAtMs + this.windowTicks * 50L;
  }

  /** Applies the routine or master combo and shows its banner or intro when it changed. */
  void setRoutine(@Nullable CinematicClient.Routine routine, @Nullable CinematicClient.MasterInfo master, int color) {
    // changed is true when the routine, the master flag, or the first-call state differs. Only
    // then are the banner or intro restarted, which keeps repeated identical calls from replaying
    // them. The tone and accent are refreshed on every call.
    boolean isMaster = master != null;
    boolean changed = this.routine != routine || this.master != isMaster || !toned;
    this.routine = routine;
    this.master = isMaster;
    this.masterInfo = master;
    this.toned = true;
    // A master combo takes its tone and colour from the master info. Otherwise the routine's tone
    // is used, or 0 when there is no routine.
    this.tone = isMaster ? master.tone() : routine != null ? routine.tone : (byte) 0;
    this.accentRgb = isMaster ? master.color() : toneAccent(tone);
    if (!changed) {
      return;
    }
    if (isMaster) {
      this.bannerName = null;
      // A master combo never shows the routine banner; its intro runs for introTicks × 50 ms, for
      // example 30 ticks give 1500 ms.
      if (master.introTicks() > 0) {
        long now = System.currentTimeMillis();
        this.introMs = now;
        this.introEndMs = now + master.introTicks() * 50L;
      }
      return;
    }
    // CLASSIC gets a banner only when it was picked on the wheel; a plain session with the CLASSIC
    // routine shows none.
    if (routine != null && (routine != CinematicClient.Routine.CLASSIC || fromWheel)) {
      this.bannerName = Component.m_237115_(routine.nameKey());
      this.bannerDesc = Component.m_237115_(routine.descKey());
      this.bannerAccent = toneAccent(tone);
      this.bannerMs = System.currentTimeMillis();
      return;
    }
    this.bannerName = null;
  }

  /** Stage 10 restarts the master intro, stage 11 fires the name flare. */
  void onMasterStage(int stage) {
    long now = System.currentTimeMillis();
    if (stage == 10) {
      // A repeat of stage 10 within 250 ms of the last intro start is ignored. Otherwise the intro
      // restarts from now with the same length, and a negative span is clamped to 0.
      if (now - introMs > 250L) {
        long len = introEndMs - introMs;
        this.introMs = now;
        this.introEndMs = now + Math.max(0L, len);
      }
    } else if (stage == 11) {
      // The flare time also places the name plate in renderMasterPlate and gives the speed-line
      // burst during the intro.
      this.flareMs = now;
      this.beatMs = now;
      this.beatName = null;
      this.linesAngle = (float) (Math.random() * 360.0);
      if (GalaxyConfig.client().uiScreenFlash) {
        UiFxClient.flash(0.35F, 5);
      }
    }
  }

  private boolean inIntro(long now) {
    // True while a master intro is playing on the first step and the first arrow is more than 300
    // ms away; during that time the prompt and the arrow row are hidden.
    return masterInfo != null && masterInfo.introTicks() > 0 && now < activeAtMs - 300L && step == 0;
  }

  /** Without {@code fire} shows the link banner; with it plays the hit flash. */
  void onKiLink(boolean fire, Component name, int color) {
    // Refreshing lastStateMs also pushes back the quiet-server timeout in the tick method.
    long now = System.currentTimeMillis();
    this.lastStateMs = now;
    if (!fire) {
      this.bannerName = name;
      this.bannerDesc = Component.m_237115_("evsatec.kilink.banner");
      this.bannerAccent = color;
      this.bannerMs = now;
      return;
    }
    this.stageMs = now;
    this.beatMs = now;
    this.beatName = null;
    this.linesAngle = (float) (Math.random() * 360.0);
    // linesBase is stored so the finale and intro rotations continue from this random angle
    // instead of jumping.
    this.linesBase = this.linesAngle;
    if (GalaxyConfig.client().uiScreenFlash) {
      UiFxClient.flash(0.40F, 6);
    }
  }

  void onStage(int stage) {
    long now = System.currentTimeMillis();
    // Any stage resets the beat clock, which gives a 260 ms speed-line burst; only positive stages
    // add the screen flash.
    this.stageMs = now;
    this.beatMs = now;
    this.beatName = null;
    this.linesAngle = (float) (Math.random() * 360.0);
    this.linesBase = this.linesAngle;
    if (stage > 0 && GalaxyConfig.client().uiScreenFlash) {
      UiFxClient.flash(0.14F, 3);
    }
  }

  void showBeat(CinematicClient.BeatId beat, boolean perfect) {
    // Shows the beat name on the callout strip for 900 ms and rerolls the speed-line angle;
    // perfect beats are drawn gold and flash the screen.
    this.beatName = Component.m_237115_(beat.key());
    this.beatPerfect = perfect;
    this.beatMs = System.currentTimeMillis();
    this.linesAngle = (float) (Math.random() * 360.0);
    if (perfect && GalaxyConfig.client().uiScreenFlash) {
      UiFxClient.flash(0.12F, 3);
    }
  }

  void applyState(CinematicS2C msg) {
    long now = System.currentTimeMillis();
    // Every state message counts as contact for the quiet-server timeout. New timing is applied
    // only when windowTicks is positive, measured from the moment the message arrives.
    this.lastStateMs = now;
    this.step = msg.step;
    if (msg.windowTicks > 0) {
      this.windowTicks = msg.windowTicks;
      this.activeAtMs = now + msg.lockTicks * 50L;
      this.deadlineMs = activeAtMs + msg.windowTicks * 50L;
    }
    if (msg.feedback == 0) {
      return;
    }
    this.feedback = msg.feedback;
    this.feedbackMs = now;
    // Feedback 1 and 2 play rising clicks, 5 enters the finale, and any other non-zero code plays
    // the error sound and shakes the prompt for 300 ms.
    switch (msg.feedback) {
      case 1 -> sound(SoundEvents.f_11871_, 1.8F, 0.6F);
      case 2 -> sound(SoundEvents.f_11871_, 1.35F, 0.45F);
      case 5 -> {
        this.finale = true;
        this.finaleMs = now;
        this.linesBase = linesAngle;
        sound(SoundEvents.f_11739_, 1.4F, 0.8F);
        if (GalaxyConfig.client().uiScreenFlash) {
          UiFxClient.flash(0.35F, 6);
        }
      }
      default -> {
        sound(SoundEvents.f_12507_, 0.7F, 0.5F);
        this.shakeUntilMs = now + 300L;
      }
    }
  }

  void finish(CinematicS2C msg) {
    // Both flags are set before closing, so the leave override does not send a leave message for a
    // session the server ended.
    finished = true;
    this.endedByServer = true;
    // Results 0 to 2 pick the perfect, complete or broken popup; any other result closes without a
    // popup.
    switch (msg.result) {
      case 0 -> {
        sound(SoundEvents.f_12275_, 1.3F, 0.8F);
        UiFxClient.bigPopup(Component.m_237115_("evsatec.cinematic.perfect"), 0xFFD34D);
      }
      case 1 -> {
        sound(SoundEvents.f_12275_, 1.1F, 0.6F);
        UiFxClient.bigPopup(Component.m_237115_("evsatec.cinematic.complete"), 0xFFF2B0);
      }
      case 2 -> {
        sound(SoundEvents.f_12347_, 0.9F, 0.7F);
        UiFxClient.bigPopup(Component.m_237115_("evsatec.cinematic.broken"), 0xEB5757);
      }
      default -> {
      }
    }
    close();
  }

  private void sound(SoundEvent event, float pitch, float volume) {
    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
  }

  private void close() {
    // The screen is cleared only if this instance is still the current one, so a newer screen is
    // not replaced. CinematicClient is told in either case.
    if (f_96541_ != null && f_96541_.f_91080_ == this) {
      f_96541_.m_91152_(null);
    }
    CinematicClient.closed(this);
  }

  @Override
  public void m_7861_() {
    // Tell the server we left when it did not end the session itself.
    if (!finished) {
      finished = true;
      GalaxyNetwork.CHANNEL.sendToServer(
          new CinematicInputC2S(sessionId, step, (byte) -1));
    }
    CinematicClient.closed(this);
  }

  @Override
  public void m_86600_() {
    long now = System.currentTimeMillis();
    // Close if the server has gone quiet well past the deadline.
    long finishLimit = wheel ? wheelEndMs + Math.max(0, wheelEndMs - wheelStartMs) + 3000L : deadlineMs + 3000L;
    if (!finished && now > Math.max(lastStateMs + 6000L, finishLimit)) {
      close();
      return;
    }
    // Stale keys are dropped once they are no longer down, even if their release event never
    // arrives.
    if (!staleKeys.isEmpty()) {
      long window = Minecraft.m_91087_().m_91268_().m_85439_();
      staleKeys.removeIf(k -> !InputConstants.m_84830_(window, k));
    }
    // Resend the pending input every 150 ms until the server moves on.
    if (!finished && !wheel && !finale && pressedDir >= 0
        && pressedStep == step && step < keys.length
        && now - pressedMs >= 150L && now - resendMs >= 150L
        && now <= deadlineMs + 2000L) {
      // The resend stops once the server advances step past pressedStep, during the wheel or
      // finale, or 2 s after the deadline.
      resendMs = now;
      GalaxyNetwork.CHANNEL.sendToServer(
          new CinematicInputC2S(sessionId, step, pressedDir));
    }
  }

  @Override
  public boolean m_7043_() {
    return false;
  }

  @Override
  public boolean m_6913_() {
    return false;
  }

  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    // Order matters: after finishing, every key is swallowed; Escape still closes; then key
    // repeats of the held key and stale keys are ignored before any direction is read.
    if (finished) {
      return true;
    }
    if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
      close();
      return true;
    }
    // A negative dir from ClashScreen.direction means the key is not a direction.
    int dir = ClashScreen.direction(keyCode, scanCode);
    long now = System.currentTimeMillis();
    if (keyCode == heldKey) {
      return true;
    }
    if (staleKeys.contains(keyCode)) {
      return true;
    }
    if (wheel) {
      if (dir >= 0 && choose(dir)) {
        heldKey = keyCode;
      }
      return true;
    }
    // Only one input is sent per step, because pressedStep != step is required. Input is allowed
    // 60 ms before the lock ends, so a slightly early press is still sent.
    if (dir >= 0 && !finale && step < keys.length
        && pressedStep != step && now >= activeAtMs - 60L) {
      GalaxyNetwork.CHANNEL.sendToServer(
          new CinematicInputC2S(sessionId, step, (byte) dir));
      heldKey = keyCode;
      pressedStep = step;
      pressedDir = (byte) dir;
      pressedMs = now;
      resendMs = now;
      // pressedRight is only a local guess, used for the border colour and the click sound; the
      // server's feedback decides the result.
      pressedRight = dir == keys[step];
      if (pressedRight) {
        sound(SoundEvents.f_12316_, 1.2F, 0.35F);
      }
    }
    return true;
  }

  @Override
  public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
    if (keyCode == heldKey) {
      heldKey = -1;
    }
    staleKeys.remove(keyCode);
    return true;
  }

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    // A left click on a card rectangle picks it; every click is consumed either way.
    if (wheel && !finished && button == 0) {
      for (int d = 0; d < 4; d++) {
        int[] r = cardRect(d);
        if (mouseX >= r[0] && mouseX < r[0] + r[2]
            && mouseY >= r[1] && mouseY < r[1] + r[3]) {
          choose(d);
          return true;
        }
      }
      return true;
    }
    return true;
  }

  private boolean choose(int dir) {
    // Rejects a second choice, a direction outside the options array, and a -1 padding slot; only
    // the first valid choice is sent to the server.
    if (chosen >= 0 || dir < 0 || dir >= options.length || options[dir] < 0) {
      return false;
    }
    chosen = dir;
    chosenMs = System.currentTimeMillis();
    FightNetwork.sendToServer(
        new CineChoiceC2S(sessionId, (byte) dir));
    sound(SoundEvents.f_12316_, 0.9F, 0.6F);
    sound(SoundEvents.f_144243_, 1.4F, 0.8F);
    if (GalaxyConfig.client().uiScreenFlash) {
      UiFxClient.flash(0.18F, 3);
    }
    return true;
  }

  @Override
  public void m_280273_(GuiGraphics graphics) {
    // No background dimming.
  }

  @Override
  public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    long now = System.currentTimeMillis();
    Font font = this.f_96547_;
    int w = this.f_96543_;
    int h = this.f_96544_;
    int cx = w / 2;

    renderSpeedLines(graphics, w, h, now);

    // Ease-out over 220 ms: at 110 ms the linear 0.5 becomes 1 - 0.25 = 0.75.
    float slide = Mth.m_14036_((now - openedMs) / 220.0F, 0F, 1F);
    slide = 1F - (1F - slide) * (1F - slide);
    // Letterbox bars widen during a master intro.
    float wide = introAmount(now);
    // Bar height is 14% of the screen height, rising to 19% at full intro strength, never under 40
    // px, and scaled by the slide. For example, h = 240 gives max(40, 33.6) = 40.
    int bar = Math.round(Math.max(40F, h * (0.14F + 0.05F * wide)) * slide);
    // The accent RGB is combined with alpha 0x60 for the thin lines under and over the bars;
    // before any routine is set, a fixed gold is used.
    int line = (accentRgb & 0xFFFFFF) | 0x60000000;
    graphics.m_280509_(0, 0, w, bar, 0xF0000000);
    graphics.m_280509_(0, h - bar, w, h, 0xF0000000);
    graphics.m_280509_(0, bar, w, bar + 1, toned ? line : 0x60FFD34D);
    graphics.m_280509_(0, h - bar - 1, w, h - bar, toned ? line : 0x60FFD34D);

    // The title and the opponent line are drawn only once the bar is tall enough to hold them,
    // which hides them early in the slide.
    if (bar >= 36) {
      float pulse = 1F + 0.05F * (float) Math.sin(now / 90.0);
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(cx, bar - 36F + 6F, 0F);
      graphics.m_280168_().m_85841_(1.6F * pulse, 1.6F * pulse, 1F);
      graphics
          .m_280653_(font, f_96539_, 0, 0, GOLD);
      graphics.m_280168_().m_85849_();
      graphics.m_280653_(
          font,
          Component.m_237110_("evsatec.cinematic.vs", opponent),
          cx,
          bar - 36 + 24,
          0xFFDDE6F5);
    }

    // The wheel mode draws only the wheel, its hint and the cut-in, and returns before any arrow
    // UI.
    if (wheel) {
      renderWheel(graphics, font, w, h, bar, now);
      if (bar >= 36) {
        graphics.m_280653_(
            font, Component.m_237115_("evsatec.cinematic.wheel.hint"), cx, h - bar + 20, 0xFF9AA4B2);
      }
      ComboEntryFx.renderCutIn(graphics, w, h);
      return;
    }

    // The prompt centre sits 55% of the way down the space between the two bars.
    int bigY = bar + (int) ((h - 2 * bar) * 0.55F);
    if (finale) {
      long age = now - finaleMs;
      // The finale text shrinks from 4.0 to 2.6 over 180 ms and is capped to fit. For example, w =
      // 400 and a text 100 px wide cap the scale at 380 / 100 = 3.8.
      float s = 2.6F + 1.4F * Math.max(0F, 1F - age / 180F);
      boolean blink = (now / 80) % 2 == 0;
      Component text = finaleText();
      // Shrink long finale texts to fit the screen width.
      s = Math.min(s, (w - 20) / (float) Math.max(1, font.m_92852_(text)));
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(cx, bigY - 10F, 0F);
      graphics.m_280168_().m_85841_(s, s, 1F);
      graphics.m_280653_(font, text, 0, 0,
          blink ? 0xFFFFFFFF : masterInfo != null ? 0xFF000000 | masterInfo.color()
              : toned && routine != null && routine != CinematicClient.Routine.CLASSIC
              ? 0xFF000000 | toneAccent(tone) : GOLD);
      graphics.m_280168_().m_85849_();
    } else if (step < keys.length && !inIntro(now)) {
      renderPrompt(graphics, font, cx, bigY, now);
    }
    renderFeedback(graphics, font, cx, bigY + 44, now);
    renderCallout(graphics, font, bar, now);
    renderBanner(graphics, font, w, h, bar, now);
    renderMasterPlate(graphics, font, w, h, bar, now);
    if (!inIntro(now)) {
      renderRow(graphics, cx, h - bar + 14, now);
    }
    if (bar >= 36) {
      graphics.m_280653_(
          font, Component.m_237115_("evsatec.cinematic.hint"), cx, h - bar + 28, 0xFF9AA4B2);
    }
    ComboEntryFx.renderCutIn(graphics, w, h);
  }

  private Component finaleText() {
    // A master combo uses its finale routine's key, or the generic finale key when it has none.
    if (masterInfo != null) {
      CinematicClient.Routine f = masterInfo.finale();
      return Component.m_237115_(f != null ? f.finaleKey() : "evsatec.cinematic.finale");
    }
    if (routine != null && routine != CinematicClient.Routine.CLASSIC) {
      return Component.m_237115_(routine.finaleKey());
    }
    return Component.m_237115_("evsatec.cinematic.finale");
  }

  /** Draws the current arrow box, its timer bar and the step counter. */
  private void renderPrompt(GuiGraphics graphics, Font font, int cx, int cy, long now) {
    boolean locked = now < activeAtMs;
    boolean pressed = pressedStep == step;

    // While the shake lasts, the box swings up to 4 px sideways along a sine.
    int shake = now < shakeUntilMs ? (int) ((float) Math.sin(now / 12.0) * 4F) : 0;
    int box = 46;
    int bx = cx + shake;
    // The box stays at 0.8 while locked, then pops from 1.25 down to 1.0 in the first 120 ms after
    // activation.
    float appear = locked ? 0.8F : 1.0F + 0.25F * Math.max(0F, 1F - (now - activeAtMs) / 120F);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(bx, cy, 0F);
    graphics.m_280168_().m_85841_(appear, appear, 1F);
    int border = locked ? 0xFF5A4A20 : pressed ? (pressedRight ? 0xFF55E07A : 0xFFEB5757) : GOLD;
    graphics.m_280509_(-box / 2 - 3, -box / 2 - 3, box / 2 + 3, box / 2 + 3, 0xA0000000);
    graphics.m_280509_(-box / 2 - 2, -box / 2 - 2, box / 2 + 2, box / 2 + 2, border);
    graphics.m_280509_(-box / 2, -box / 2, box / 2, box / 2, 0xE0101825);

    byte dir = keys[step];
    ClashScreen.drawArrow(graphics, 1, 1, 8, dir, 0xFF000000, 2.4F);
    ClashScreen.drawArrow(
        graphics, 0, 0, 8, dir, locked ? 0xFF7A6A3A : 0xFFFFFFFF, 2.4F);
    graphics.m_280168_().m_85849_();

    // frac is the share of the window left. For example, windowTicks 20 gives a 1000 ms window,
    // and 400 ms left gives 0.4, which draws a yellow bar (between 0.25 and 0.55).
    float frac = locked ? 1F
        : Mth.m_14036_((deadlineMs - now) / (windowTicks * 50F), 0F, 1F);
    int barW = box + 30;
    int barY = cy + box / 2 + 7;
    graphics.m_280509_(bx - barW / 2, barY, bx + barW / 2, barY + 4, 0xC0000000);
    int timerColor = locked ? 0xFF7A6A3A
        : frac > 0.55F ? 0xFF55E07A : frac > 0.25F ? 0xFFF2C94C : 0xFFEB5757;
    graphics.m_280509_(
        bx - barW / 2, barY, bx - barW / 2 + (int) (barW * frac), barY + 4, timerColor);

    // The counter is 1-based, so step 0 of 8 shows "1 / 8".
    String counter = (step + 1) + " / " + keys.length;
    graphics.m_280137_(font, counter, bx, cy - box / 2 - 14, 0xFFDDE6F5);
  }

  /** Rotating speed-line overlay, tinted by the routine or master colour. */
  private void renderSpeedLines(GuiGraphics graphics, int w, int h, long now) {
    // A master colour tints the lines except with tone 1, which keeps that tone's dark palette.
    float[] c = masterInfo != null && tone != 1
        ? rgb(masterInfo.color())
        : toned ? toneLines(tone) : new float[]{1F, 1F, 1F};
    float r = c[0];
    float gg = c[1];
    float b = c[2];
    long age = now - beatMs;
    float intro = introAmount(now);

    float alpha;
    // Each mode picks its own alpha and angle. The wheel spins slowly from the open time; the
    // finale pulses and rotates from linesBase; the intro adds a 450 ms flare burst. Otherwise the
    // lines appear only for 260 ms after a beat or stage.
    if (wheel) {
      alpha = 0.18F;
      r = 1F; gg = 0.92F; b = 0.7F;
      linesAngle = (now - openedMs) / 40.0F;
    } else if (finale) {
      alpha = 0.30F + 0.20F * (float) Math.sin((now - finaleMs) / 70.0);
      if (!toned) {
        r = 0.7F; gg = 0.9F; b = 1F;
      }
      if (now - stageMs < 220L) {
        alpha = Math.max(alpha, 0.7F * (1F - (now - stageMs) / 220F));
      }
      linesAngle = linesBase + (now - finaleMs) / 28.0F;
    } else if (intro > 0F) {
      long flare = now - flareMs;
      alpha = 0.12F * intro
          + (flare >= 0L && flare < 450L ? 0.7F * (1F - flare / 450F) : 0F);
      linesAngle = linesBase + (now - introMs) / 55.0F;
    } else {
      if (age >= 260L) {
        return;
      }
      alpha = 0.55F * (1F - age / 260F);
    }
    // The texture is 1.5 × the larger screen side so that the rotated square still covers the
    // screen corners.
    int size = (int) (Math.max(w, h) * 1.5F);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    graphics.m_280246_(r, gg, b, Mth.m_14036_(alpha, 0F, 1F));
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(w / 2F, h / 2F, 0F);
    graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(linesAngle));
    graphics.m_280411_(SPEED_LINES, -size / 2, -size / 2, size, size,
        0F, 0F, 512, 512, 512, 512);
    graphics.m_280168_().m_85849_();
    // The shader colour is reset so later draws are not tinted.
    graphics.m_280246_(1F, 1F, 1F, 1F);
  }

  private static float[] rgb(int color) {
    // Splits a packed 0xRRGGBB into 0–1 floats and ignores the alpha byte.
    return new float[]{
        ((color >> 16) & 0xFF) / 255F,
        ((color >> 8) & 0xFF) / 255F,
        (color & 0xFF) / 255F,
    };
  }

  /** Master intro strength: fades in at the intro start and out just before the first arrow. */
  private float introAmount(long now) {
    if (masterInfo == null || masterInfo.introTicks() <= 0 || wheel) {
      return 0F;
    }
    // The intro fades in over 300 ms from introMs and fades out over 400 ms, starting 150 ms
    // before activeAtMs. For example, with activeAtMs 1000 ms after the intro start, the strength
    // is full from 300 ms to 850 ms and zero from 1250 ms.
    float in = Mth.m_14036_((now - introMs) / 300.0F, 0F, 1F);
    float out = Mth.m_14036_((now - (activeAtMs - 150L)) / 400.0F, 0F, 1F);
    return RadarArt.ease(in) * (1F - out);
  }

  /** Master combo intro: kicker line, name plate and subtitle. */
  private void renderMasterPlate(GuiGraphics graphics, Font font, int w, int h, int bar, long now) {
    CinematicClient.MasterInfo m = masterInfo;
    if (m == null || m.introTicks() <= 0) {
      return;
    }
    long age = now - introMs;
    // The plate stays until 650 ms after activation, then fades and lifts up to 12 px over 350 ms.
    long end = activeAtMs + 650L;
    if (age < 0L || now > end + 350L) {
      return;
    }
    float out = Mth.m_14036_((now - end) / 350.0F, 0F, 1F);
    float alpha = Mth.m_14036_(age / 200.0F, 0F, 1F) * (1F - out);
    if (alpha <= 0.02F) {
      return;
    }

    int rgb = m.color() & 0xFFFFFF;
    int light = RadarArt.mix(0xFF000000 | rgb, 0xFFFFFFFF, 0.35F) & 0xFFFFFF;
    int cx = w / 2;
    int cy = bar + (int) ((h - 2 * bar) * 0.30F);
    int a = Mth.m_14045_((int) (alpha * 255F), 0, 255);

    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(0F, out * -12F, 0F);

    // Kicker line with the emblem, sliding in from the left.
    float kin = RadarArt.ease((age - 120L) / 280.0F);
    if (kin > 0F) {
      // An empty master name falls back to the generic master-combo kicker.
      Component kicker = m.masterName().getString().isEmpty()
          ? Component.m_237115_("evsatec.cinematic.wheel.master_combo")
          : Component.m_237110_("evsatec.cinematic.master.kicker", m.masterName());
      int kw = Math.max(1, font.m_92852_(kicker));
      // The kicker is scaled at most 1.15× and shrunk to fit the width minus the emblem space. It
      // starts 60 px to the left and slides into place once 120 ms of the intro have passed.
      float ks = Math.min(1.15F, (w - 46F) / kw);
      float total = 26F + kw * ks;
      float kx = cx - total / 2F - (1F - kin) * 60F;
      float ky = cy - 34F;
      emblem(graphics, font, kx + 10F, ky + 4F, 10F, m.icon(), rgb, alpha * kin);
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(kx + 26F, ky, 0F);
      graphics.m_280168_().m_85841_(ks, ks, 1F);
      ComboEntryFx.outlined(graphics, font, kicker, 0, 0, rgb, alpha * kin);
      graphics.m_280168_().m_85849_();
    }

    // The name plate appears at the server flare, or near the end of the intro without one.
    long flareAt = flareMs >= introMs ? flareMs : introMs + Math.max(0, m.introTicks() - 4) * 50L;
    long nage = now - flareAt;
    if (nage >= 0L) {
      float nin = RadarArt.ease(nage / 140.0F);
      Component name = m.name();
      int tw = Math.max(1, font.m_92852_(name));
      float fit = Math.min(3.4F, w * 0.86F / tw);
      // The name starts at 1.8 × its fitted scale and eases down to the fit over 140 ms. The fit
      // is capped at 3.4 and at 86% of the width.
      float scale = fit * (1F + 0.8F * (1F - nin));
      float shake = nage < 240L
          ? (float) Math.sin(nage / 8.0) * 3F * (1F - nage / 240F) : 0F;

      int bandHalfW = (int) Math.min(w * 0.5F, tw * fit * 0.5F + 70F);
      int bandH = (int) (9F * fit) + 14;
      // The band is built from 48 vertical slices whose alpha follows 1 - d², where d is the
      // distance from the centre. This peaks in the middle and fades to the edges as the band
      // grows in.
      int slices = 48;
      for (int i = 0; i < slices; i++) {
        float t0 = i / (float) slices;
        float d = Math.abs(t0 * 2F - 1F);
        float k = (1F - d * d) * nin;
        int x0 = cx - bandHalfW + (int) (2 * bandHalfW * t0);
        int x1 = cx - bandHalfW + (int) (2 * bandHalfW * (i + 1) / (float) slices);
        graphics.m_280509_(x0, cy - bandH / 2, x1, cy + bandH / 2,
            Mth.m_14045_((int) (a * 0.62F * k), 0, 255) << 24 | rgb);
        graphics.m_280509_(x0, cy - bandH / 2 + 3, x1, cy + bandH / 2 - 3,
            Mth.m_14045_((int) (a * 0.55F * k), 0, 255) << 24 | 0x06060A);
      }
      if (nage < 300L) {
        RadarArt.glow(graphics, cx, cy, bandHalfW * 0.6F,
            Mth.m_14045_((int) (a * 0.5F * (1F - nage / 300F)), 0, 255) << 24 | 0xFFFFFF, 0xFFFFFF);
      }
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(cx + shake, cy, 0F);
      graphics.m_280168_().m_85841_(scale, scale, 1F);
      inked(graphics, font, name, -tw / 2, -4, 0xFFFFFF, light, alpha * Mth.m_14036_(nage / 60F, 0F, 1F));
      graphics.m_280168_().m_85849_();

      // The underline grows to at most 34% of the width or 230 px, starting 80 ms after the name
      // appears.
      int half = (int) (Math.min(w * 0.34F, 230F) * RadarArt.ease((nage - 80L) / 320.0F));
      int lineY = cy + bandH / 2 + 5;
      if (half > 0) {
        graphics.m_280509_(cx - half, lineY, cx + half, lineY + 1,
            a << 24 | light);
      }
      float sin = Mth.m_14036_((nage - 200L) / 250.0F, 0F, 1F);
      if (sin > 0F) {
        Component fin = Component.m_237115_(
            m.finale() != null ? m.finale().finaleKey() : "evsatec.cinematic.finale");
        Component sub = Component.m_237110_(
            "evsatec.cinematic.master.sub", fin, keys.length);
        float ss = Math.min(1.0F, w * 0.90F / Math.max(1, font.m_92852_(sub)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, lineY + 6F, 0F);
        graphics.m_280168_().m_85841_(ss, ss, 1F);
        graphics.m_280653_(
            font, sub, 0, 0, Mth.m_14045_((int) (a * sin), 8, 255) << 24 | 0xE6E6F0);
        graphics.m_280168_().m_85849_();
      }
    }
    graphics.m_280168_().m_85849_();
  }

  /** Beat name sliding in on the callout strip. */
  private void renderCallout(GuiGraphics graphics, Font font, int bar, long now) {
    long age = now - beatMs;
    // The callout is hidden during the finale and 900 ms after the beat.
    if (beatName == null || age > 900L || finale) {
      return;
    }
    float in = Mth.m_14036_(age / 140F, 0F, 1F);
    in = 1F - (1F - in) * (1F - in);
    float alpha = age > 700L ? 1F - (age - 700L) / 200F : 1F;
    // The strip slides from 266 px off-screen left to x = -10 over 140 ms with ease-out, and fades
    // out over its last 200 ms.
    int x = (int) (-256F + 256F * in) - 10;
    int y = bar + 14;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    graphics.m_280246_(1F, 1F, 1F, Mth.m_14036_(alpha, 0F, 1F));
    graphics.m_280163_(CALLOUT, x, y, 0F, 0F, 256, 40, 256, 40);
    graphics.m_280246_(1F, 1F, 1F, 1F);
    int a = Mth.m_14045_((int) (alpha * 255F), 8, 255);
    int color = beatPerfect ? 0xFFD34D : 0xFFFFFF;
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(x + 34, y + 12, 0F);
    graphics.m_280168_().m_85841_(1.7F, 1.7F, 1F);
    graphics.m_280614_(
        font, beatName, 0, 0, (a << 24) | color, true);
    graphics.m_280168_().m_85849_();
  }

  private void renderFeedback(GuiGraphics graphics, Font font, int cx, int y, long now) {
    long age = now - feedbackMs;
    // Code 5 is the finale and draws nothing here; 1 to 3 map to perfect, good and wrong, and any
    // other code shows the late text.
    if (feedback == 0 || feedback == 5 || age > 600L) {
      return;
    }
    String key;
    int color;
    switch (feedback) {
      case 1 -> {
        key = "evsatec.clash.perfect";
        color = 0xFFD34D;
      }
      case 2 -> {
        key = "evsatec.clash.good";
        color = 0x55E07A;
      }
      case 3 -> {
        key = "evsatec.clash.wrong";
        color = 0xEB5757;
      }
      default -> {
        key = "evsatec.clash.late";
        color = 0xEB5757;
      }
    }
    int alpha = Mth.m_14045_((int) (255F * (1F - age / 600F)), 8, 255);
    // The text shrinks from 2.2 to 1.7 in 120 ms and drifts up 10 px over its 600 ms life.
    float s = 1.7F + 0.5F * Math.max(0F, 1F - age / 120F);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(cx, y - age / 60F, 0F);
    graphics.m_280168_().m_85841_(s, s, 1F);
    graphics.m_280653_(
        font, Component.m_237115_(key), 0, 0, (alpha << 24) | color);
    graphics.m_280168_().m_85849_();
  }

  /** Row of all arrows in the sequence, popping in one after another. */
  private void renderRow(GuiGraphics graphics, int cx, int cy, long now) {
    if (keys.length == 0) {
      return;
    }
    // Spacing is the width per arrow, clamped between 16 and 30 px. For example, w = 400 with 8
    // arrows gives 45, which is clamped to 30, and the row starts 105 px left of the centre.
    int gap = Math.min(30, Math.max(16, (f_96543_ - 40) / Math.max(1, keys.length)));
    int left = cx - gap * (keys.length - 1) / 2;
    for (int i = 0; i < keys.length; i++) {
      // Each arrow pops in 35 ms after the previous one and rises 14 px while easing in.
      float in = Mth.m_14036_((now - arrowsMs - i * 35L) / 160.0F, 0F, 1F);
      if (in <= 0F) {
        continue;
      }
      int x = left + i * gap;
      int yOff = (int) ((1F - RadarArt.ease(in)) * 14F);
      // Finished steps are green and the current one blinks gold and white every 150 ms; during
      // the finale no step is current.
      boolean done = i < step;
      boolean current = i == step && !finale;
      int color = done ? 0xFF55E07A
          : current ? ((now / 150) % 2 == 0 ? 0xFFFFD34D : 0xFFFFFFFF) : 0x70FFFFFF;
      float scale = current ? 1.15F : 0.85F;
      if (current) {
        graphics.m_280509_(x - 11, cy + yOff - 11, x + 11, cy + yOff + 11, 0x40FFD34D);
      }
      ClashScreen.drawArrow(graphics, x, cy + yOff, 8, keys[i], color, scale);
    }
  }

  /** Tilted name banner for a routine or link. */
  private void renderBanner(GuiGraphics graphics, Font font, int w, int h, int bar, long now) {
    long age = now - bannerMs;
    if (bannerName == null || age < 0L || age > 1800L) {
      return;
    }
    float in = RadarArt.ease(age / 150F);
    // The banner eases in over 150 ms and stays for 1800 ms. From 1450 ms it leaves on a squared
    // curve, sliding up to 70% of the width to the right while fading.
    float out = Mth.m_14036_((age - 1450) / 350F, 0F, 1F);
    out *= out;
    float alpha = Mth.m_14036_(age / 60F, 0F, 1F) * (1F - out);
    if (alpha <= 0.02F) {
      return;
    }

    // Tones 1 and 3 have light bands and take dark ink; the other tones take white ink.
    boolean inv = tone == 1 || tone == 3;
    int band = switch (tone) {
      case 1 -> 0xF4F4F8;
      case 2 -> 0x14001F;
      case 3 -> 0xE8CCFF;
      default -> 0x0A0A10;
    };
    int ink = inv ? (tone == 3 ? 0x1A0033 : 0x0A0A0A) : 0xFFFFFF;
    int accent = bannerAccent;
    // The text fits 80% of the width at most 3.2×, and starts 1.6× larger while easing in.
    float textScale = Math.min(3.2F, w * 0.80F / Math.max(1, font.m_92852_(bannerName)));
    float scale = textScale * (1F + 0.6F * (1F - in));
    int tw = font.m_92852_(bannerName);
    int cy = bar + (int) ((h - 2 * bar) * 0.24F);
    float shakeX = age < 220L ? (float) Math.sin(age / 9.0) * 3F * (1F - age / 220F) : 0F;
    int a = Mth.m_14045_((int) (alpha * 235F), 0, 255);

    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(w / 2F + out * w * 0.7F + shakeX, cy, 0F);
    graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-4F));
    int bandW = (int) (tw * scale * 0.5F) + 26;
    int bandH = (int) (9F * scale) + 12;
    graphics.m_280509_(-bandW, -bandH / 2, bandW, bandH / 2, (a << 24) | band);
    graphics.m_280509_(-bandW, -bandH / 2 - 3, bandW, -bandH / 2, (a << 24) | (accent & 0xFFFFFF));
    graphics.m_280509_(-bandW, bandH / 2, bandW, bandH / 2 + 3, (a << 24) | (accent & 0xFFFFFF));
    // Fading band ends.
    for (int j = 0; j < 8; j++) {
      int c = Mth.m_14045_((int) (a * (1F - j / 8F)), 0, 255) << 24 | band;
      graphics.m_280509_(bandW + j * 3, -bandH / 2 + j * 2, bandW + 3 + j * 3, bandH / 2 - j * 2, c);
      graphics.m_280509_(-bandW - 3 - j * 3, -bandH / 2 + j * 2, -bandW - j * 3, bandH / 2 - j * 2, c);
    }
    // Streaks moving across the band.
    for (int j = 0; j < 7; j++) {
      // The streak rows and lengths come from fixed multiples of j. Each streak moves 0.9 px per
      // ms and wraps modulo twice the band half-width.
      int ly = -bandH / 2 + 4 + (j * 17) % Math.max(1, bandH - 8);
      int len = 30 + (j * 41) % 80;
      int lx = (int) ((age * 0.9F + j * 131) % (bandW * 2)) - bandW;
      graphics.m_280509_(lx, ly, Math.min(bandW, lx + len), ly + 1,
          Mth.m_14045_((int) (a * 0.3F), 0, 255) << 24 | (accent & 0xFFFFFF));
    }
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_85841_(scale, scale, 1F);
    inked(graphics, font, bannerName, -tw / 2, -4, ink, accent, alpha);
    graphics.m_280168_().m_85849_();
    if (bannerDesc != null) {
      Component desc = bannerDesc;
      float ds = Math.min(1.0F, w * 0.85F / Math.max(1, font.m_92852_(desc)));
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(0F, bandH / 2F + 8F, 0F);
      graphics.m_280168_().m_85841_(ds, ds, 1F);
      int da = Mth.m_14045_((int) (alpha * 230F), 8, 255);
      graphics.m_280653_(font, desc, 0, 0, (da << 24) | 0xE6E6F0);
      graphics.m_280168_().m_85849_();
    }
    graphics.m_280168_().m_85849_();
  }

  /** Text with a contrasting outline and an accent-coloured drop line. */
  private static void inked(GuiGraphics graphics, Font font, Component text,
                            int x, int y, int fill, int accent, float alpha) {
    int a = Mth.m_14045_((int) (alpha * 255F), 8, 255);
    // A fill whose channel sum is under 300 counts as dark and gets a white outline; lighter fills
    // get a black one.
    boolean darkText = ((fill >> 16) & 0xFF) + ((fill >> 8) & 0xFF) + (fill & 0xFF) < 300;
    int e = (a << 24) | (darkText ? 0xFFFFFF : 0x000000);
    // The text is drawn at the eight neighbouring offsets for the outline, then the accent 1 px
    // lower, then the fill on top.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (dx != 0 || dy != 0) {
          graphics.m_280614_(font, text, x + dx, y + dy, e, false);
        }
      }
    }
    graphics.m_280614_(font, text, x, y + 1, (a << 24) | (accent & 0xFFFFFF), false);
    graphics.m_280614_(font, text, x, y, (a << 24) | (fill & 0xFFFFFF), false);
  }

  /** Wheel card rectangle for a direction: {x, y, width, height}. */
  private int[] cardRect(int dir) {
    int w = f_96543_;
    int h = f_96544_;
    // Uses the base bar height without the slide or intro widening, so the click areas match where
    // renderWheel places the cards.
    int bar = Math.round(Math.max(40F, h * 0.14F));
    // The card width is a quarter of the screen, limited by half the width minus 50, then clamped
    // to 80–150.
    int cardW = Mth.m_14045_(Math.min(w / 4, w / 2 - 50), 80, 150);
    int cardH = 46;
    int cx = w / 2;
    int cy = bar + (int) ((h - 2 * bar) * 0.56F);
    int rx = cardW / 2 + 44;
    int ry = cardH / 2 + 31;
    int x;
    int y;
    // Cards sit up, right, down and left of the wheel centre for directions 0 to 3; any other
    // value falls to the left slot.
    switch (dir) {
      case 0 -> { x = cx; y = cy - ry; }
      case 1 -> { x = cx + rx; y = cy; }
      case 2 -> { x = cx; y = cy + ry; }
      default -> { x = cx - rx; y = cy; }
    }
    return new int[]{x - cardW / 2, y - cardH / 2, cardW, cardH};
  }

  private void renderWheel(GuiGraphics graphics, Font font, int w, int h, int bar, long now) {
    graphics.m_280509_(0, bar, w, h - bar, 0x46000008);
    int cx = w / 2;

    int[] up = cardRect(0);
    // Rebuilds the wheel centre from the up card: its top plus half its height plus the vertical
    // offset gives back the centre used in cardRect.
    int cy = up[1] + up[3] / 2 + (up[3] / 2 + 31);

    Component title = Component.m_237115_("evsatec.cinematic.wheel.title");
    float ts = Math.min(2.0F, (w - 20) / (float) Math.max(1, font.m_92852_(title)));
    float pop = RadarArt.pop((now - wheelStartMs) / 260F);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(cx, up[1] - 18F, 0F);
    graphics.m_280168_().m_85841_(ts * pop, ts * pop, 1F);
    ComboEntryFx.outlined(
        graphics, font, title, -font.m_92852_(title) / 2, -4, 0xFFD34D, 1F);
    graphics.m_280168_().m_85849_();

    // Countdown ring in the middle of the wheel.
    long total = Math.max(1L, wheelEndMs - wheelStartMs);
    // left is the share of the wheel time remaining and sets the ring arc and colour: white above
    // 0.5, yellow above 0.25, red below.
    float left = Mth.m_14036_((float) (wheelEndMs - now) / total, 0F, 1F);
    int timer = left > 0.5F ? 0xFFFFFFFF : left > 0.25F ? 0xFFF2C94C : 0xFFEB5757;
    RadarArt.glow(graphics, cx, cy, 24F, 0x90000000, 0);
    RadarArt.ring(graphics, cx, cy, 17F, 4F, 0x50FFFFFF, 0, 0F);
    float top = -(float) Math.PI / 2F;
    if (left > 0F) {
      RadarArt.arc(graphics, cx, cy, 17F, 4F, top, top + (float) Math.PI * 2F * left, timer);
    }
    // Shows whole seconds rounded up, "!" once a card is picked, and "?" when time ran out without
    // a pick.
    String secs = chosen >= 0 ? "!" : String.valueOf((int) Math.ceil((wheelEndMs - now) / 1000.0));
    if (chosen < 0 && now >= wheelEndMs) {
      secs = "?";
    }
    graphics.m_280137_(
        font, secs, cx, cy - 4, timer);

    for (int d = 0; d < 4; d++) {
      if (d < options.length && options[d] >= 0) {
        renderCard(graphics, font, d, now);
      }
    }
  }

  /** One wheel card; option 100 is the master combo. */
  private void renderCard(GuiGraphics graphics, Font font, int d, long now) {
    byte option = options[d];
    boolean isMaster = option == 100;
    // An unknown routine id draws no card.
    CinematicClient.Routine r = isMaster ? null : CinematicClient.Routine.of(option);
    if (!isMaster && r == null) {
      return;
    }
    CinematicClient.MasterInfo m = isMaster ? wheelMaster : null;
    // A master card without master info falls back to tone 2 and an orange accent.
    byte cardTone = isMaster
        ? (m != null ? m.tone() : (byte) 2) : r.tone;
    int accent = isMaster
        ? (m != null ? m.color() : 0xFFB84D)
        : toneAccent(cardTone);

    int[] rect = cardRect(d);
    int x = rect[0];
    int y = rect[1];
    int cw = rect[2];
    int ch = rect[3];
    // Cards fly out from the wheel centre one after another.
    float in = RadarArt.ease((now - wheelStartMs - d * 60L) / 220F);
    if (in <= 0F) {
      return;
    }
    boolean picked = chosen == d;
    boolean dimmed = chosen >= 0 && !picked;
    // The picked card grows by 12% over 120 ms; once a pick is made, the other cards dim to 35%
    // alpha.
    float scale = in * (picked ? 1F + 0.12F * RadarArt.ease((now - chosenMs) / 120F) : 1F);
    float alpha = dimmed ? 0.35F : 1F;
    int a = Mth.m_14045_((int) (alpha * 235F), 0, 255);

    int ccx = x + cw / 2;
    int ccy = y + ch / 2;
    int[] center = cardRect(0);
    int wcx = f_96543_ / 2;
    int wcy = center[1] + center[3] / 2 + (center[3] / 2 + 31);
    float px = wcx + (ccx - wcx) * in;
    float py = wcy + (ccy - wcy) * in;

    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(px, py, 0F);
    graphics.m_280168_().m_85841_(scale, scale, 1F);
    int lx = -cw / 2;
    int ly = -ch / 2;

    if (picked) {
      float flash = 1F - Mth.m_14036_((now - chosenMs) / 400F, 0F, 1F);
      RadarArt.glow(graphics, 0F, 0F, cw * 0.75F,
          Mth.m_14045_((int) (120F + 100F * flash), 0, 255) << 24 | (accent & 0xFFFFFF), accent & 0xFFFFFF);
    }
    graphics.m_280509_(lx - 2, ly - 2, lx + cw + 2, ly + ch + 2,
        (a << 24) | (picked ? 0xFFFFFF : accent & 0xFFFFFF));
    graphics.m_280509_(lx, ly, lx + cw, ly + ch, (a << 24) | 0x0E0E16);
    for (int i = 0; i < 6; i++) {
      int c = Mth.m_14045_((int) (a * 0.18F * (1F - i / 6F)), 0, 255) << 24
          | (accent & 0xFFFFFF);
      graphics.m_280509_(lx + cw - 34 + i * 4, ly, lx + cw - 30 + i * 4, ly + ch, c);
    }
    graphics.m_280509_(lx + 4, ly + 4, lx + 24, ly + ch - 4,
        Mth.m_14045_((int) (a * 0.8F), 0, 255) << 24 | 0);

    ClashScreen.drawArrow(
        graphics, lx + 14, 0, 8, (byte) d, (a << 24) | (picked ? 0xFFD34D : 0xFFFFFF), 1.2F);

    Component name = isMaster
        ? (m != null ? m.name() : Component.m_237115_("evsatec.cinematic.wheel.master_combo"))
        : Component.m_237115_(r.nameKey());
    // Master cards leave room for the emblem on the right, so the name gets 50 px less width
    // instead of 32.
    int avail = cw - (isMaster ? 50 : 32);
    float ns = Math.min(1.0F, (float) avail / Math.max(1, font.m_92852_(name)));
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(lx + 29, ly + 6, 0F);
    graphics.m_280168_().m_85841_(ns, ns, 1F);
    ComboEntryFx.outlined(graphics, font, name, 0, 0, accent, alpha);
    graphics.m_280168_().m_85849_();
    int iconX = lx + 29;
    int iconY = ly + 19;
    toneIcon(graphics, iconX, iconY, cardTone, isMaster ? accent : -1, a);
    // The arrow count defaults to 0 when counts is shorter than the options.
    int arrows = d < counts.length ? counts[d] : 0;
    Component info = isMaster
        ? Component.m_237110_("evsatec.cinematic.wheel.master", arrows)
        : Component.m_237110_("evsatec.cinematic.wheel.arrows", arrows);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(iconX + 10, iconY, 0F);
    graphics.m_280168_().m_85841_(0.75F, 0.75F, 1F);
    graphics
        .m_280614_(font, info, 0, 0, (Mth.m_14045_((int) (alpha * 255F), 8, 255) << 24) | 0xC8CCD8, false);
    graphics.m_280168_().m_85849_();

    if (isMaster) {
      emblem(graphics, font, lx + cw - 15, 0F, 9F, m != null ? m.icon() : "M", accent, alpha);
    }
    // Short description along the bottom edge, cut to the card width.
    String desc = null;
    if (!isMaster) {
      desc = I18n.m_118938_(r.descKey());
    } else if (m != null && m.finale() != null) {
      desc = Component.m_237110_("evsatec.cinematic.wheel.master_finale",
          Component.m_237115_(m.finale().finaleKey())).getString();
    }
    if (desc != null) {
      float ds = 0.62F;
      // The width is divided by the 0.62 scale because trimming happens in unscaled font units.
      // When text is cut, its last two kept characters become "..".
      String cut = font.m_92834_(desc, (int) ((cw - 10) / ds));
      if (cut.length() < desc.length() && cut.length() > 2) {
        cut = cut.substring(0, cut.length() - 2) + "..";
      }
      graphics.m_280168_().m_85836_();
      graphics.m_280168_().m_252880_(lx + 6, ly + ch - 9, 0F);
      graphics.m_280168_().m_85841_(ds, ds, 1F);
      graphics.m_280056_(font, cut, 0, 0,
          (Mth.m_14045_((int) (alpha * 220F), 8, 255) << 24) | 0x9AA4B2, false);
      graphics.m_280168_().m_85849_();
    }

    graphics.m_280168_().m_85849_();
  }

  /** Round emblem with a glow, a ring and a centred icon letter. */
  private static void emblem(GuiGraphics graphics, Font font, float x, float y,
                             float r, String icon, int rgb, float alpha) {
    int a = Mth.m_14045_((int) (alpha * 255F), 0, 255);
    // Nothing is drawn when the alpha is 4 or below.
    if (a <= 4) {
      return;
    }
    RadarArt.glow(graphics, x, y, r * 1.9F, Mth.m_14045_((int) (a * 0.45F), 0, 255) << 24
        | (rgb & 0xFFFFFF), rgb & 0xFFFFFF);
    RadarArt.glow(graphics, x, y, r, (a << 24) | 0x0A0A12, (a << 24) | 0x0A0A12);
    RadarArt.ring(graphics, x, y, r, 2F, (a << 24) | (rgb & 0xFFFFFF), 0, 0F);
    Component letter = Component.m_237113_(icon);
    graphics.m_280168_().m_85836_();
    graphics.m_280168_().m_252880_(x, y, 0F);
    // The letter is scaled to about 1.3 × the radius, capped at 1.4×.
    float k = Math.min(1.4F, r * 1.3F / Math.max(1, font.m_92852_(letter)));
    graphics.m_280168_().m_85841_(k, k, 1F);
    ComboEntryFx.outlined(graphics, font, letter, -font.m_92852_(letter) / 2, -4, rgb, alpha);
    graphics.m_280168_().m_85849_();
  }

  /** Small square icon for a tone. */
  private static void toneIcon(GuiGraphics graphics, int x, int y, byte tone, int masterRgb, int a) {
    int al = a << 24;
    graphics.m_280509_(x - 1, y - 1, x + 8, y + 8, al | 0x000000);
    switch (tone) {
      case 0 -> {
        graphics.m_280509_(x, y, x + 4, y + 7, al | 0xFFFFFF);
        graphics.m_280509_(x + 4, y, x + 7, y + 7, al | 0x202020);
      }
      case 1 -> {
        graphics.m_280509_(x, y, x + 4, y + 7, al | 0x202020);
        graphics.m_280509_(x + 4, y, x + 7, y + 7, al | 0xFFFFFF);
      }
      case 3 -> {
        graphics.m_280509_(x, y, x + 7, y + 7, al | 0x2A0055);
        graphics.m_280509_(x + 2, y + 2, x + 5, y + 5, al | 0xE8CCFF);
      }
      default -> {
        // Tone 2 and unknown tones use a filled square; master cards pass their own colour, and a
        // negative masterRgb gives the default violet.
        graphics.m_280509_(x, y, x + 7, y + 7, al | (masterRgb >= 0 ? masterRgb & 0xFFFFFF : 0xB066FF));
        graphics.m_280509_(x + 1, y + 1, x + 3, y + 3, al | 0xFFFFFF);
      }
    }
  }

  /** Accent colour (RGB) for a tone. */
  static int toneAccent(byte tone) {
    // Tones outside 1 to 3, including 0, use white.
    return switch (tone) {
      case 1 -> 0xD8D8E0;
      case 2 -> 0xB066FF;
      case 3 -> 0x8A3DFF;
      default -> 0xFFFFFF;
    };
  }

  /** Speed-line tint for a tone. */
  private static float[] toneLines(byte tone) {
    // Tone 1 tints the lines almost black; unknown tones leave them white.
    return switch (tone) {
      case 1 -> new float[]{0.05F, 0.05F, 0.07F};
      case 2 -> new float[]{0.72F, 0.42F, 1F};
      case 3 -> new float[]{0.24F, 0F, 0.46F};
      default -> new float[]{1F, 1F, 1F};
    };
  }
}
