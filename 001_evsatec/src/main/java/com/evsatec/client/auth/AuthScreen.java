/*
 * Draws and drives the password prompt from AuthClient's shared state. Init builds a password
 * field with a show/hide button and a confirm field only in register mode (mode 2). It also adds
 * submit and quit buttons and carries typed text across rebuilds. send validates locally and
 * passes input to AuthClient.submit. onState reacts to new server messages: it rebuilds when the
 * mode flips, clears the password on a ".wrong" error and starts the shake. The message line
 * prefers local errors over server errors, and any edit hides both. Escape leads to the pause menu
 * rather than closing the prompt.
 */
package com.evsatec.client.auth;

import com.evsatec.EvsaTec;
import com.evsatec.client.hud.PanelRenderer;
import com.evsatec.config.DisplayConfig;
import com.evsatec.net.AuthS2C;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Password prompt shown while the server waits for the player to log in
 * or register.
 */
public class AuthScreen extends Screen {

    private static final int PANEL_W = 260;
    private static final int FIELD_W = 200;
    private static final Style POPPINS = Style.f_131099_.m_131150_(EvsaTec.id("poppins"));

    /** Fixed panel look of the prompt. */
    private static final PanelRenderer.Look LOOK = look();

    @Nullable
    private EditBox password;
    @Nullable
    private EditBox confirm;
    @Nullable
    private Button submit;

    private boolean reveal;
    /**
     * Translation key of a client-side validation error, empty when there is none; localArg is its
     * optional argument.
     */
    private String localError = "";
    private String localArg = "";
    /** True once the user edited a field after the server rejected them. */
    private boolean serverErrorSeen;

    /**
     * Panel geometry worked out in init and reused by render and button placement.
     */
    private int panelX;
    private int panelY;
    private int panelH;
    /** Remaining ticks of the panel shake after an error. */
    private int shakeTicks;
    /**
     * Ticks since the screen opened; drives the fade-in during the first 6 ticks.
     */
    private int age;

    public AuthScreen() {
        super(Component.m_237115_("evsatec.auth.screen"));
    }

    private static PanelRenderer.Look look() {
        DisplayConfig.PanelStyle s = new DisplayConfig.PanelStyle();
        s.frame = "glow";
        s.background = "#EE0E0E18";
        s.border = "#8A6CFF";
        s.border2 = "#3FD0FF";
        s.titleBackground = "#3A8A6CFF";
        s.titleBackground2 = "#103FD0FF";
        s.separator = true;
        s.separatorColor = "#50FFFFFF";
        s.padding = 10;
        return PanelRenderer.look(s);
    }

    private static boolean registerMode() {
        AuthS2C s = AuthClient.state();
        return s != null && s.mode == 2;
    }

    @Override
    protected void m_7856_() {
        AuthS2C s = AuthClient.state();
        boolean reg = registerMode();
        // The server's limit is clamped to 4..128, so 300 becomes 128 and 2 becomes 4; without
        // state the limit is 64.
        int max = s == null ? 64 : Mth.m_14045_(s.maxLength, 4, 128);
        // The old text is read before the fields are recreated, so a resize or mode rebuild keeps
        // what was typed.
        String keepPass = password != null ? password.m_94155_() : "";
        String keepConfirm = confirm != null ? confirm.m_94155_() : "";

        // Register mode adds the 36 px confirm row: 214 against 178.
        this.panelH = reg ? 214 : 178;
        this.panelX = (this.f_96543_ - PANEL_W) / 2;
        // Centred vertically but never closer than 6 px to the top, so a short window still shows
        // the title.
        this.panelY = Math.max(6, (this.f_96544_ - this.panelH) / 2);

        int fx = (this.f_96543_ - FIELD_W) / 2;
        int y = this.panelY + 66;

        // The field is 50 px narrower than FIELD_W to make room for the 46 px reveal button, which
        // starts 4 px after it and ends flush with FIELD_W.
        this.password = field(fx, y, FIELD_W - 50, max, keepPass, "evsatec.auth.field.password");
        m_142416_(Button.m_253074_(revealLabel(), b -> {
            this.reveal = !this.reveal;
            b.m_93666_(revealLabel());
        }).m_252987_(fx + FIELD_W - 46, y, 46, 20).m_253136_());
        y += 36;

        if (reg) {
            this.confirm = field(fx, y, FIELD_W, max, keepConfirm, "evsatec.auth.field.confirm");
            y += 36;
        } else {
            this.confirm = null;
        }

        y += 10;
        this.submit = m_142416_(Button.m_253074_(Component.m_237115_(reg
                        ? "evsatec.auth.button.register" : "evsatec.auth.button.login"),
                b -> send()).m_252987_(fx, y, FIELD_W, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("evsatec.auth.button.quit"),
                        b -> quit())
                .m_252987_((this.f_96543_ - 120) / 2, this.panelY + this.panelH + 6, 120, 18)
                .m_253136_());

        m_264313_(this.password);
        updateSubmit();
    }

    private EditBox field(int x, int y, int w, int max, String value, String labelKey) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237115_(labelKey));
        box.m_94199_(max);
        box.m_94144_(value);
        // Only the drawn text is masked, one '*' per character; the stored value is untouched, and
        // flipping reveal shows on the next draw without a rebuild.
        box.m_94149_((text, start) -> FormattedCharSequence.m_13714_(
                this.reveal ? text : "*".repeat(text.length()), Style.f_131099_));
        box.m_94151_(t -> {
            // Any edit hides the current local and server error
            this.localError = "";
            this.serverErrorSeen = true;
            updateSubmit();
        });
        return (m_142416_(box));
    }

    private Component revealLabel() {
        return Component.m_237115_(this.reveal ? "evsatec.auth.button.hide" : "evsatec.auth.button.show");
    }

    /** Called by AuthClient whenever a new packet arrives while open. */
    void onState() {
        AuthS2C s = AuthClient.state();
        if (s == null) {
            return;
        }
        boolean reg = registerMode();
        // The presence of the confirm field no longer matches the mode, so the widgets are
        // rebuilt; init preserves the typed text.
        if (reg != (this.confirm != null)) {
            m_232761_();
        }
        if (!s.error.isEmpty()) {
            this.shakeTicks = 8;
            // Only error keys ending in ".wrong" wipe the password; other errors leave it for
            // correction.
            if (this.password != null && s.error.endsWith(".wrong")) {
                this.password.m_94144_("");
            }
            // Set after clearing, whose responder marks the error seen.
            this.serverErrorSeen = false;
        }
        updateSubmit();
    }

    private void updateSubmit() {
        if (this.submit == null) {
            return;
        }
        // Enabled only with no pending request and a non-empty password; rechecked every tick
        // because busy changes outside this screen.
        this.submit.f_93623_ = !AuthClient.busy()
                && this.password != null
                && !this.password.m_94155_().isEmpty();
    }

    private void send() {
        AuthS2C s = AuthClient.state();
        if (s == null || this.password == null || AuthClient.busy()) {
            return;
        }
        String pass = this.password.m_94155_();
        String err = null;
        String arg = "";
        // The first failing check wins: empty, then any whitespace, then in register mode length
        // below minLength, then mismatch. "ab c" is reported as spaces even if it is also too
        // short.
        if (pass.isEmpty()) {
            err = "evsatec.auth.error.empty";
        } else if (pass.chars().anyMatch(Character::isWhitespace)) {
            err = "evsatec.auth.error.spaces";
        } else if (registerMode()) {
            if (pass.length() < s.minLength) {
                err = "evsatec.auth.error.short";
                arg = String.valueOf(s.minLength);
            } else if (this.confirm != null && !pass.equals(this.confirm.m_94155_())) {
                err = "evsatec.auth.error.mismatch";
            }
        }
        // A local error blocks sending and shakes the panel just like a server error.
        if (err != null) {
            this.localError = err;
            this.localArg = arg;
            this.shakeTicks = 8;
            return;
        }
        // Action 2 registers and 1 logs in; in login mode the password doubles as its own
        // confirmation.
        AuthClient.submit(registerMode() ? (byte) 2 : (byte) 1,
                pass, this.confirm != null ? this.confirm.m_94155_() : pass);
        updateSubmit();
    }

    private void quit() {
        if (this.f_96541_ == null) {
            return;
        }
        // State is reset before disconnecting, so onScreenOpening no longer enforces the prompt
        // while the server list opens.
        AuthClient.reset();
        if (this.f_96541_.f_91073_ != null) {
            this.f_96541_.f_91073_.m_7462_();
        }
        this.f_96541_.m_91399_();
        this.f_96541_.m_91152_(new JoinMultiplayerScreen(new TitleScreen()));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. In register mode, Enter in
        // the password field moves focus to confirm instead of submitting.
        if (keyCode == 257 || keyCode == 335) {
            if (this.confirm != null && m_7222_() == this.password) {
                m_7522_(this.confirm);
                this.password.m_93692_(false);
                this.confirm.m_93692_(true);
            } else {
                send();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.age++;
        if (this.shakeTicks > 0) {
            this.shakeTicks--;
        }
        if (this.password != null) {
            this.password.m_94120_();
        }
        if (this.confirm != null) {
            this.confirm.m_94120_();
        }
        updateSubmit();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dark gradient over everything behind the panel
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xEE07070F, 0xF4040409);

        AuthS2C s = AuthClient.state();
        boolean reg = registerMode();
        // Fade-in factor from 0 to 1 over 6 ticks; age 3 with partialTick 0 gives 0.5.
        float appear = Mth.m_14036_((this.age + partialTick) / 6f, 0f, 1f);
        // The offset m_14031_ of the phase is scaled by shakeTicks * 0.5 and rounded, so the swing
        // shrinks to zero as shakeTicks counts down from 8.
        int shake = this.shakeTicks > 0
                ? Math.round(Mth.m_14031_((this.shakeTicks - partialTick) * 2.4f) * this.shakeTicks * 0.5f) : 0;
        int x = this.panelX + shake;
        int y = this.panelY;
        int cx = x + PANEL_W / 2;

        g.m_280168_().m_85836_();
        PanelRenderer.draw(g, x, y, PANEL_W, this.panelH, LOOK, 44, appear);

        drawLock(g, cx - 6, y + 8, reg ? 0xFF8AE07A : 0xFFFFD36A);
        String name = this.f_96541_ != null && this.f_96541_.m_91094_() != null
                ? this.f_96541_.m_91094_().m_92546_() : "";
        MutableComponent title = Component.m_237110_(reg
                ? "evsatec.auth.title.register" : "evsatec.auth.title.login", name)
                .m_130948_(POPPINS);
        g.m_280653_(this.f_96547_, title, cx, y + 25, 0xFFFFFFFF);
        g.m_280653_(this.f_96547_, Component.m_237115_(reg
                ? "evsatec.auth.sub.register" : "evsatec.auth.sub.login"), cx, y + 37, 0xFFA8A8C0);
        PanelRenderer.separator(g, x + 14, x + PANEL_W - 14, y + 49, LOOK, appear);

        if (this.password != null) {
            g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.auth.field.password"),
                    this.password.m_252754_(), this.password.m_252907_() - 11, 0xFFCFCFE0, false);
            if (this.password.m_94155_().isEmpty() && !this.password.m_93696_()) {
                g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.auth.field.hint")
                                .m_130940_(ChatFormatting.ITALIC),
                        this.password.m_252754_() + 4, this.password.m_252907_() + 6, 0xFF6A6A80, false);
            }
        }
        // In register mode a strength bar sits below the confirmation field
        if (this.confirm != null) {
            g.m_280614_(this.f_96547_, Component.m_237115_("evsatec.auth.field.confirm"),
                    this.confirm.m_252754_(), this.confirm.m_252907_() - 11, 0xFFCFCFE0, false);
            if (this.password != null) {
                drawStrength(g, this.password.m_94155_(), this.confirm.m_252754_(),
                        this.confirm.m_252907_() + 23, FIELD_W, s);
            }
        }

        // Error or busy message just above the submit button
        int msgY = this.submit != null ? this.submit.m_252907_() - 12 : y + this.panelH - 40;
        Component msg = message(s);
        if (msg != null) {
            g.m_280653_(this.f_96547_, msg, cx, msgY, 0xFFFF6A6A);
        } else if (AuthClient.busy()) {
            g.m_280653_(this.f_96547_, Component.m_237115_("evsatec.auth.busy"), cx, msgY, 0xFFA8A8C0);
        }

        // Footer: countdown (alternates colours in the last 15s) and attempts
        int footY = y + this.panelH - 22;
        if (s != null) {
            int left = AuthClient.secondsLeft();
            // In the last 15 seconds the colour alternates each second between two reds, and above
            // that it stays grey.
            int timeColor = left <= 15 ? (left % 2 == 0 ? 0xFFFF5A5A : 0xFFFFA0A0) : 0xFF9A9AB0;
            g.m_280614_(this.f_96547_, Component.m_237110_("evsatec.auth.time", left),
                    x + 12, footY, timeColor, false);
            // Attempts show only in login mode, turning orange at 2 or fewer; the label is
            // right-aligned 12 px inside the panel edge.
            if (!reg) {
                Component att = Component.m_237110_("evsatec.auth.attempts", s.attempts);
                g.m_280614_(this.f_96547_, att, x + PANEL_W - 12 - this.f_96547_.m_92852_(att),
                        footY, s.attempts <= 2 ? 0xFFFF9A5A : 0xFF9A9AB0, false);
            }
        }
        g.m_280653_(this.f_96547_, Component.m_237115_(reg ? "evsatec.auth.hint.register" : "evsatec.auth.hint.login"),
                cx, footY + 11, 0xFF5E5E74);

        g.m_280168_().m_85849_();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Nullable
    private Component message(@Nullable AuthS2C s) {
        // A local error wins over the server's; the server error shows only until a field is
        // edited.
        if (!this.localError.isEmpty()) {
            return this.localArg.isEmpty()
                    ? Component.m_237115_(this.localError)
                    : Component.m_237110_(this.localError, this.localArg);
        }
        if (s != null && !s.error.isEmpty() && !this.serverErrorSeen) {
            return s.errorArg.isEmpty()
                    ? Component.m_237115_(s.error)
                    : Component.m_237110_(s.error, s.errorArg);
        }
        return null;
    }

    /** 4-segment strength bar: length / digit / mixed case / symbol. */
    private void drawStrength(GuiGraphics g, String pass, int x, int y, int w, @Nullable AuthS2C s) {
        if (pass.isEmpty()) {
            return;
        }
        int score = 0;
        // The length point needs at least max(8, minLength + 2) characters, so minLength 6 asks
        // for 8 and minLength 10 for 12.
        if (pass.length() >= Math.max(8, s == null ? 8 : s.minLength + 2)) {
            score++;
        }
        if (pass.chars().anyMatch(Character::isDigit)) {
            score++;
        }
        if (pass.chars().anyMatch(Character::isUpperCase) && pass.chars().anyMatch(Character::isLowerCase)) {
            score++;
        }
        if (pass.chars().anyMatch(ch -> !Character.isLetterOrDigit(ch))) {
            score++;
        }
        // Below the server minimum the score is forced to 0 whatever else matched.
        if (s != null && pass.length() < s.minLength) {
            score = 0;
        }
        int[] colors = {0xFFFF5A5A, 0xFFFF9A3D, 0xFFFFD54A, 0xFF7CFC72};
        // Four segments with 2 px gaps: (200 - 6) / 4 = 48 px each, spanning 198 px.
        int seg = (w - 6) / 4;
        for (int i = 0; i < 4; i++) {
            // Non-empty input always lights at least one segment, all in the colour for the score:
            // 0 or 1 gives one red segment, 2 gives two orange and 4 gives four green.
            int c = i < Math.max(1, score) ? colors[Math.max(0, score - 1)] : 0x30FFFFFF;
            g.m_280509_(x + i * (seg + 2), y, x + i * (seg + 2) + seg, y + 2, c);
        }
    }

    /** Tiny pixel padlock, shackle above body. */
    private static void drawLock(GuiGraphics g, int x, int y, int color) {
        int dark = 0xFF1A1426;
        g.m_280509_(x + 3, y, x + 9, y + 1, color);
        g.m_280509_(x + 2, y + 1, x + 3, y + 6, color);
        g.m_280509_(x + 9, y + 1, x + 10, y + 6, color);
        g.m_280509_(x, y + 6, x + 12, y + 14, color);
        g.m_280509_(x + 5, y + 8, x + 7, y + 12, dark);
    }

    @Override
    public void m_7379_() {
        // Escape opens the pause menu instead of closing the prompt
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new PauseScreen(true));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
