/*
 * Runs the client half of a clash duel as a full screen. Server snapshots enter through
 * applyState, which turns tick counts (50 ms each) into wall-clock deadlines for the lockout, the
 * prompt and the whole clash, and stores the meter and the prompt queue. Key presses are sent to
 * the server as ClashInputC2S, and the server judges them. render draws either the
 * direction-prompt view or the mash view, then the tug-of-war meter. finish and the tick timeout
 * both end in close, which clears the static ClashClient.screen that routes incoming messages
 * here.
 */
package com.evsatec.client;

import com.evsatec.net.ClashInputC2S;
import com.evsatec.net.ClashStateS2C;
import com.evsatec.net.GalaxyNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class ClashScreen extends Screen {
    private static final int YOU = 0xFF7FA8FF;
    
    private static final int RIVAL = 0xFFE05050;
    
    /**
     * Package-private so ClashClient can match incoming state and end messages against it and drop
     * those for another clash.
     */
    final int clashId;
    
    private final Component opponent;
    
    /**
     * Clamped to at least 1 in the constructor, so the timer-bar fraction in render never divides
     * by zero.
     */
    private final int promptWindowTicks;
    
    /**
     * meterTarget is the latest server value; meterShown eases toward it each frame in
     * renderMeter.
     */
    private float meterTarget;
    
    private float meterShown;
    
    private int promptIndex;
    
    /**
     * A value of -1 means no prompt. Values 0..3 use the direction() encoding. next1 and next2 are
     * the upcoming prompts shown as smaller previews.
     */
    private byte prompt = -1;
    
    private byte next1 = -1;
    
    private byte next2 = -1;
    
    /**
     * An absolute time: the end of the lockout plus the prompt ticks the server reported as left.
     */
    private long promptDeadlineMs;
    
    private long lockoutUntilMs;
    
    private long timeEndMs;
    private byte feedback;
    private long feedbackMs;
    private long shakeUntilMs;
    private long lastStateMs;
    private long pressedMs;
    private boolean mash;
    private byte mashLast = 0;
    /**
     * These start far in the past so the kick and wrong-key animations are idle when the screen
     * opens.
     */
    private long kickMs = -100000L;
    private long wrongMs = -100000L;
    /**
     * Read by ClashClient.shaking to stop the camera shake once a result is in.
     */
    boolean finished;
    private byte result;
    private long finishedMs;
    
    public ClashScreen(int clashId, Component opponent, int timeLimitTicks, int promptWindowTicks) {
      super(Component.m_237115_("evsatec.clash.title"));
      this.clashId = clashId;
      this.opponent = opponent;
      this.promptWindowTicks = Math.max(1, promptWindowTicks);
      long now = System.currentTimeMillis();
      // Ticks become milliseconds at 50 ms per tick; a limit of 600 ticks gives an end 30000 ms
      // from now.
      this.timeEndMs = now + (timeLimitTicks * 50L);
      // Seeded with the open time, so the 4 s no-state timeout in the tick counts from opening
      // until the first snapshot arrives.
      this.lastStateMs = now;
    }
    
    void applyState(ClashStateS2C msg) {
      long now = System.currentTimeMillis();
      this.meterTarget = msg.meter;
      // prompt -2 marks the alternating-key mash phase
      if (msg.prompt == -2) {
        this.mash = true;
        // In the mash phase only the clock, the meter and the wrong-key flash are refreshed; the
        // prompt fields keep their old values but are not drawn.
        this.timeEndMs = now + (msg.timeLeftTicks * 50L);
        this.lastStateMs = now;
        if (msg.feedback == 3)
          this.wrongMs = now; 
        return;
      } 
      this.promptIndex = msg.promptIndex;
      this.prompt = msg.prompt;
      this.next1 = msg.next1;
      this.next2 = msg.next2;
      // Example: lockoutTicks 4 and promptTicksLeft 20 give a lockout ending at now+200 and a
      // deadline at now+1200.
      this.lockoutUntilMs = now + (msg.lockoutTicks * 50L);
      this.promptDeadlineMs = this.lockoutUntilMs + (msg.promptTicksLeft * 50L);
      this.timeEndMs = now + (msg.timeLeftTicks * 50L);
      this.lastStateMs = now;
      // Feedback 0 means no event. Codes 1 and 2 play the same sound at a higher or lower pitch.
      // Any other code plays an error sound and shakes the prompt box for 260 ms.
      if (msg.feedback != 0) {
        this.feedback = msg.feedback;
        this.feedbackMs = now;
        switch (msg.feedback) {
          case 1:
            sound(SoundEvents.f_11871_, 1.7F, 0.6F);
            break;
          case 2:
            sound(SoundEvents.f_11871_, 1.3F, 0.45F);
            break;
          default:
            sound(SoundEvents.f_12507_, 0.7F, 0.5F);
            this.shakeUntilMs = now + 260L;
            break;
        } 
      } 
    }
    
    void finish(byte result) {
      this.finished = true;
      this.result = result;
      this.finishedMs = System.currentTimeMillis();
      // Result 1 is a win, 0 a loss and 2 a draw. Any other value still marks the screen finished
      // but plays no sound and shows no popup.
      switch (result) {
        case 1:
          sound(SoundEvents.f_12275_, 1.4F, 0.7F);
          UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.win"), 16765773);
          break;
        case 0:
          sound(SoundEvents.f_12347_, 0.8F, 0.8F);
          UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.lose"), 15423319);
          break;
        case 2:
          UiFxClient.bigPopup(Component.m_237115_("evsatec.clash.draw"), 14542581);
          break;
      } 
      close();
    }
    
    private void sound(SoundEvent event, float pitch, float volume) {
      Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }
    
    private void close() {
      // Only clears the static if it still points here, so a newer clash screen opened in the
      // meantime keeps receiving messages.
      if (ClashClient.screen == this)
        ClashClient.screen = null; 
      // Only removes the displayed screen if it is this one, so another screen opened over it is
      // left alone.
      if (this.f_96541_ != null && this.f_96541_.f_91080_ == this)
        this.f_96541_.m_91152_(null); 
    }
    
    public void m_86600_() {
      long now = System.currentTimeMillis();
      // 4000 ms is about 80 ticks without a snapshot; the screen then closes by itself, since a
      // lost end message would otherwise leave it open.
      if (this.finished && now - this.finishedMs > 1100L) {
        close();
      } else if (!this.finished && now - this.lastStateMs > 4000L) {
        // no state from the server for too long: give up on the clash
        close();
      } 
    }
    
    public boolean m_7043_() {
      // Returning false keeps the game running while the clash screen is open.
      return false;
    }
    
    public boolean m_6913_() {
      // Escape does not close the screen; only a result or the timeout ends it.
      return false;
    }
    
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
      // Every branch returns true, so all key presses are consumed while the screen is open.
      if (this.finished)
        return true; 
      long now = System.currentTimeMillis();
      if (this.mash) {
        // sideOf returns 0 for keys that are not mash keys; these are ignored.
        byte side = MashKeys.sideOf(Minecraft.m_91087_(), keyCode, scanCode);
        if (side == 0)
          return true; 
        if (side == this.mashLast) {
          // same side twice in a row is a mistake and is not sent
          this.wrongMs = now;
          sound((SoundEvent)SoundEvents.f_12209_.m_203334_(), 0.6F, 0.35F);
          return true;
        } 
        this.mashLast = side;
        this.kickMs = now;
        this.pressedMs = now;
        // Mash presses are sent with prompt index 0. Side 1 is sent as direction 3 (left) and the
        // other side as 1 (right).
        GalaxyNetwork.CHANNEL.sendToServer(new ClashInputC2S(this.clashId, 0, (byte)((side == 1) ? 3 : 1)));
        // Pitch rises with the meter: a meter of 50 gives 0.9+0.15=1.05, and a negative meter
        // stays at 0.9.
        sound(SoundEvents.f_12318_, 0.9F + 0.3F * Math.max(0.0F, this.meterTarget / 100.0F), 0.35F);
        return true;
      } 
      int dir = direction(keyCode, scanCode);
      // Nothing is checked locally beyond having a prompt and an expired lockout; the server
      // decides whether the direction was right. pressedMs makes the box flash white for 90 ms.
      if (dir >= 0 && this.prompt >= 0 && now >= this.lockoutUntilMs) {
        GalaxyNetwork.CHANNEL.sendToServer(new ClashInputC2S(this.clashId, this.promptIndex, (byte)dir));
        this.pressedMs = now;
      } 
      return true;
    }
    
    /** Maps arrow keys or the movement binds to 0=up, 1=right, 2=down, 3=left; -1 otherwise. */
    static int direction(int keyCode, int scanCode) {
      Minecraft mc = Minecraft.m_91087_();
      // 265, 262, 264 and 263 are the GLFW codes for the up, right, down and left arrows. Each
      // check also accepts the matching movement bind, and the first match wins.
      if (keyCode == 265 || mc.f_91066_.f_92085_.m_90832_(keyCode, scanCode))
        return 0; 
      if (keyCode == 262 || mc.f_91066_.f_92088_.m_90832_(keyCode, scanCode))
        return 1; 
      if (keyCode == 264 || mc.f_91066_.f_92087_.m_90832_(keyCode, scanCode))
        return 2; 
      if (keyCode == 263 || mc.f_91066_.f_92086_.m_90832_(keyCode, scanCode))
        return 3; 
      return -1;
    }
    
    public void m_280273_(GuiGraphics g) {
      // Darkens only the top and bottom thirds with opposite gradients and leaves the middle
      // clear.
      g.m_280024_(0, 0, this.f_96543_, this.f_96544_ / 3, -1342177280, 0);
      g.m_280024_(0, this.f_96544_ * 2 / 3, this.f_96543_, this.f_96544_, 0, -1073741824);
    }
    
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
      m_280273_(g);
      long now = System.currentTimeMillis();
      Font font = this.f_96547_;
      int cx = this.f_96543_ / 2;
      int cy = this.f_96544_ / 2;
      // The title scale swings by 6% around 2.2, with a period of about 565 ms (2π·90).
      float pulse = 1.0F + 0.06F * (float)Math.sin(now / 90.0);
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(cx, 22.0F, 0.0F);
      g.m_280168_().m_85841_(2.2F * pulse, 2.2F * pulse, 1.0F);
      g.m_280653_(font, this.f_96539_, 0, 0, -11443);
      g.m_280168_().m_85849_();
      g.m_280653_(font, Component.m_237110_("evsatec.clash.vs", new Object[] { this.opponent }), cx, 46, -2234635);
      if (!this.finished && this.mash) {
        renderMash(g, font, cx, cy, now);
      } else if (!this.finished) {
        // Offsets the box horizontally by up to ±4 px until shakeUntilMs, which is set by an error
        // feedback.
        int shake = (now < this.shakeUntilMs) ? (int)((float)Math.sin(now / 12.0) * 4.0F) : 0;
        boolean locked = (now < this.lockoutUntilMs);
        int box = 46;
        int bx = cx + shake;
        int by = cy - 14;
        boolean justPressed = (now - this.pressedMs < 90L);
        int boxCol = locked ? -5230544 : (justPressed ? -1 : -2234635);
        g.m_280509_(bx - box / 2 - 2, by - box / 2 - 2, bx + box / 2 + 2, by + box / 2 + 2, boxCol);
        g.m_280509_(bx - box / 2, by - box / 2, bx + box / 2, by + box / 2, -535816155);
        if (this.prompt >= 0) {
          drawArrow(g, bx + 1, by + 1, 8, this.prompt, -16777216, 2.4F);
          drawArrow(g, bx, by, 8, this.prompt, locked ? -8766918 : -1, 2.4F);
        } 
        // time left to answer the current prompt
        float frac = Mth.m_14036_((this.promptDeadlineMs - now) / (this.promptWindowTicks * 50.0F), 0.0F, 1.0F);
        if (locked)
          frac = 1.0F; 
        int barW = box + 24;
        int barY = by + box / 2 + 6;
        g.m_280509_(bx - barW / 2, barY, bx + barW / 2, barY + 4, -1073741824);
        int timerColor = locked ? -8766918 : (frac > 0.5F ? -11149190 : (frac > 0.25F ? -865972 : -1353897));
        g.m_280509_(bx - barW / 2, barY, bx - barW / 2 + (int)(barW * frac), barY + 4, timerColor);
        // Previews sit 30 and 56 px right of the box, each smaller and fainter than the one
        // before.
        if (this.next1 >= 0)
          drawArrow(g, cx + box / 2 + 30, by, 8, this.next1, -1711276033, 1.2F); 
        if (this.next2 >= 0)
          drawArrow(g, cx + box / 2 + 56, by, 8, this.next2, 1442840575, 0.9F); 
        long fAge = now - this.feedbackMs;
        if (this.feedback != 0 && fAge < 650L) {
          String key;
          int color;
          switch (this.feedback) {
            case 1:
              color = 16765773;
              key = "evsatec.clash.perfect";
              break;
            case 2:
              color = 5628026;
              key = "evsatec.clash.good";
              break;
            case 3:
              color = 15423319;
              key = "evsatec.clash.wrong";
              break;
            default:
              color = 15423319;
              key = "evsatec.clash.late";
              break;
          } 
          // Alpha fades from 255 toward a floor of 8 over 650 ms; at 325 ms it is 127. The scale
          // shrinks from 2.0 to 1.6 over the first 120 ms, and the text rises 1 px every 80 ms.
          int a = Mth.m_14045_((int)(255.0F * (1.0F - (float)fAge / 650.0F)), 8, 255);
          float s = 1.6F + 0.4F * Math.max(0.0F, 1.0F - (float) fAge / 120.0F);
          g.m_280168_().m_85836_();
          g.m_280168_().m_252880_(cx, barY + 16.0F - (float)fAge / 80.0F, 0.0F);
          g.m_280168_().m_85841_(s, s, 1.0F);
          g.m_280653_(font, Component.m_237115_(key), 0, 0, a << 24 | color);
          g.m_280168_().m_85849_();
        } 
        g.m_280653_(font, Component.m_237115_("evsatec.clash.hint"), cx, this.f_96544_ - 16, -6642510);
      } else {
        String key;
        int color;
        switch (this.result) {
          case 1:
            key = "evsatec.clash.win";
            color = -11443;
            break;
          case 0:
            key = "evsatec.clash.lose";
            color = -1353897;
            break;
          default:
            key = "evsatec.clash.draw";
            color = -2234635;
            break;
        } 
        long age = now - this.finishedMs;
        // The result text pops in at scale 4.2 and settles to 3.0 over 160 ms.
        float s = 3.0F + 1.2F * Math.max(0.0F, 1.0F - (float) age / 160.0F);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy - 18.0F, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);
        g.m_280653_(font, Component.m_237115_(key), 0, 0, color);
        g.m_280168_().m_85849_();
      } 
      renderMeter(g, font, cx, now);
    }
    
    private void renderMash(GuiGraphics g, Font font, int cx, int cy, long now) {
      // For 110 ms after an accepted mash press the glow band widens and brightens, and the title
      // grows.
      boolean kick = (now - this.kickMs < 110L);
      int glow = kick ? 1358954495 : 553636685;
      int r = kick ? 34 : 30;
      g.m_280509_(cx - r * 2, cy - 4, cx + r * 2, cy + 34, glow);
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(cx, cy - 24.0F, 0.0F);
      float s = 1.8F + (kick ? 0.35F : 0.0F) + 0.08F * (float)Math.sin(now / 80.0);
      g.m_280168_().m_85841_(s, s, 1.0F);
      g.m_280653_(font, Component.m_237115_("evsatec.clash.mash"), 0, -4, -11443);
      g.m_280168_().m_85849_();
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(cx, cy, 0.0F);
      g.m_280168_().m_85841_(1.6F, 1.6F, 1.0F);
      MashKeys.draw(g, font, 0, 0, this.mashLast, now, this.kickMs, this.wrongMs, -11443);
      g.m_280168_().m_85849_();
      // The hint alternates between white and grey every 250 ms.
      g.m_280653_(font, MashKeys.hint("evsatec.clash.hint_mash"), cx, this.f_96544_ - 16, ((now / 250L) % 2L == 0L) ? -1 : -6642510);
    }
    
    /** Tug-of-war bar: the split point follows the meter, -100..100 mapped onto the bar halves. */
    private void renderMeter(GuiGraphics g, Font font, int cx, long now) {
      // Moves a quarter of the gap each frame. With a target of 100 from 0 it goes 25, 43.75, 57.8
      // and so on, so the speed depends on the frame rate.
      this.meterShown += (this.meterTarget - this.meterShown) * 0.25F;
      int mw = Math.min(320, this.f_96543_ * 6 / 10);
      int mh = 10;
      int mx = cx - mw / 2;
      int my = this.f_96544_ - 50;
      // Example with mw 320: a meter of 50 puts the split at mx+160+80=mx+240. Values beyond ±100
      // pin it to an end.
      int split = mx + mw / 2 + (int)(Mth.m_14036_(this.meterShown / 100.0F, -1.0F, 1.0F) * (mw / 2.0F));
      g.m_280509_(mx - 2, my - 2, mx + mw + 2, my + mh + 2, -536870912);
      g.m_280509_(mx, my, split, my + mh, -8410881);
      g.m_280509_(split, my, mx + mw, my + mh, -2076592);
      g.m_280509_(mx, my, split, my + 2, 1627389951);
      g.m_280509_(split, my, mx + mw, my + 2, 1090519039);
      // The split marker alternates between two colours every 60 ms.
      boolean flicker = ((now / 60L) % 2L == 0L);
      g.m_280509_(split - 1, my - 5, split + 2, my + mh + 5, flicker ? -1 : -3408);
      g.m_280614_(font, Component.m_237115_("evsatec.clash.you"), mx, my - 12, -8410881, true);
      int ow = font.m_92852_(this.opponent);
      // The opponent name is right-aligned to the bar's end by its measured width.
      g.m_280614_(font, this.opponent, mx + mw - ow, my - 12, -2076592, true);
      if (!this.finished) {
        // The countdown is clamped at 0 once the end time passes.
        float seconds = Math.max(0.0F, (float)(this.timeEndMs - now) / 1000.0F);
        g.m_280137_(font, String.format(Locale.ROOT, "%.1f s", new Object[] { Float.valueOf(seconds) }), cx, my - 12, -1);
      } 
    }
    
    /** Draws an arrow built from rectangles: a widening head above a shaft, rotated by {@code dir}. */
    static void drawArrow(GuiGraphics g, int cx, int cy, int size, byte dir, int color, float scale) {
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(cx, cy, 0.0F);
      g.m_280168_().m_85841_(scale, scale, 1.0F);
      // Head row i spans -i..i+1 at height -size+i, which forms a triangle whose tip points up.
      // The shaft runs from 0 to size. With size 8 the shaft is 2 px either side of centre.
      int thick = Math.max(1, size / 3);
      for (int i = 0; i < size; i++)
        rect(g, dir, -i, -size + i, i + 1, -size + i + 1, color); 
      rect(g, dir, -thick, 0, thick + 1, size, color);
      g.m_280168_().m_85849_();
    }
    
    /** Fills a rectangle given in up-pointing local space, rotated to the direction {@code dir}. */
    private static void rect(GuiGraphics g, byte dir, int u0, int v0, int u1, int v1, int color) {
      int x0, y0, x1, y1;
      // Rotates up-space: case 1 maps (u,v) to (-v,u), so the tip at v=-size lands at x=+size,
      // which is right. Case 2 flips v to point down and case 3 uses v as x to point left. Negated
      // axes swap their bounds so the first corner stays smaller. Any other value draws up.
      switch (dir) {
        case 1:
          x0 = -v1;
          x1 = -v0;
          y0 = u0;
          y1 = u1;
          break;
        case 2:
          x0 = u0;
          x1 = u1;
          y0 = -v1;
          y1 = -v0;
          break;
        case 3:
          x0 = v0;
          x1 = v1;
          y0 = u0;
          y1 = u1;
          break;
        default:
          x0 = u0;
          x1 = u1;
          y0 = v0;
          y1 = v1;
          break;
      } 
      g.m_280509_(x0, y0, x1, y1, color);
    }
  }
