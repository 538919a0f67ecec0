/*
 * Lets the player edit the client translator settings in a dialog, then writes them back to the
 * config. The constructor copies `GalaxyConfig.client().translator` into local fields, and every
 * control callback changes only those fields. `m_7856_` sizes two columns and the row height to
 * the window, places the controls, and records `top` and `privacyY`; `m_88315_` later draws the
 * title, intro and privacy text at those positions. Changing the service sets `relayout`, which
 * `m_86600_` acts on. `save` or `never` are the only paths that touch the config, persist it and
 * notify the player.
 */
package com.evsatec.client.translate;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.fml.ModList;

/**
 * The translator's settings screen: target language, scope, what to translate, the privacy footer, and the opt-in action.
 */
public class TranslatorScreen extends Screen {

    /**
     * Column width, recomputed on every layout and clamped to 120..180 so the two columns plus
     * `GAP` fit the window.
     */
    private int W = 180;
    private static final int GAP = 4;

    /**
     * Cycle order of the translation service button; `refreshServiceBox` shows an input only for
     * "deepl" and "libretranslate", so "google" needs none.
     */
    private static final List<String> PROVIDERS = List.of("google", "deepl", "libretranslate");
    /**
     * Also used by the constructor to reject an unknown stored voice provider.
     */
    private static final List<String> VOICE_PROVIDERS = List.of("groq", "openai", "local");

    /**
     * Picks the action row: enable/later/never on the first prompt, save/off/cancel otherwise.
     */
    private final boolean firstTime;

    /**
     * Edited values live here until `save`; nothing reaches the config while the screen is open.
     */
    private String target;
    private String onlyFrom;
    private boolean chat, system, titles, holograms, items, signs, modTexts, voice;
    private String provider, deeplKey, libreUrl;
    private String voiceProvider, voiceKey, voiceUrl;

    /**
     * Both stay null until layout runs, and `voiceBox` stays null when the voice chat mod is
     * absent, hence the null guards in the refresh methods.
     */
    private EditBox serviceBox, voiceBox;

    /**
     * Computed in `m_7856_` and read by `m_88315_`, so drawing relies on a layout having run
     * first.
     */
    private int top, privacyY;
    private int rowH = 24;
    /**
     * Set by the service button so the re-layout happens on the next `m_86600_` call instead of
     * inside the button callback.
     */
    private boolean relayout;
    private List<FormattedCharSequence> introLines = List.of();
    private List<FormattedCharSequence> privacyLines = List.of();

    public TranslatorScreen(boolean firstTime) {
        super(Component.m_237115_("evsatec.translate.title"));
        this.firstTime = firstTime;
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        this.target = cfg.targetLanguage == null ? "" : cfg.targetLanguage;
        // The source filter is kept as a comma-joined string so it can be one cycle value, e.g.
        // ["en","pt"] becomes "en,pt"; `save` splits it back.
        this.onlyFrom = cfg.onlyFrom == null ? "" : String.join(",", cfg.onlyFrom);
        this.chat = cfg.chat;
        this.system = cfg.system;
        this.titles = cfg.titles;
        this.holograms = cfg.holograms;
        this.items = cfg.items;
        this.signs = cfg.signs;
        this.modTexts = cfg.modTexts;
        this.voice = cfg.voice;
        // Taken from `TranslateService.provider()`, not from `cfg.provider`, so the button starts
        // on the service the translator itself reports.
        this.provider = TranslateService.provider();
        this.deeplKey = cfg.deeplKey == null ? "" : cfg.deeplKey;
        this.libreUrl = cfg.libreUrl == null ? "" : cfg.libreUrl;
        // Falls back to "groq" when the stored provider is null or not in `VOICE_PROVIDERS`, so
        // the cycle button always starts on a listed value.
        this.voiceProvider = cfg.voiceProvider != null && VOICE_PROVIDERS.contains(cfg.voiceProvider) ? cfg.voiceProvider : "groq";
        this.voiceKey = cfg.voiceKey == null ? "" : cfg.voiceKey;
        this.voiceUrl = cfg.voiceUrl == null ? "" : cfg.voiceUrl;
    }

    /**
     * Whether the voice chat mod is installed — gates the voice-translation rows.
     */
    public static boolean voiceChatInstalled() {
        // Any exception from the mod list lookup counts as not installed, which hides the voice
        // rows instead of failing the screen.
        try {
            return ModList.get().isLoaded("voicechat");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void m_7856_() {
        // Half of the width left after margins and the gap, clamped: width 300 gives (300-28)/2 =
        // 136, width 500 gives 180, width 200 gives 120.
        W = Math.max(120, Math.min(180, (this.f_96543_ - 24 - GAP) / 2));

        // Wraps the intro to the two-column span plus 40, but never wider than the window minus
        // 40.
        introLines = this.f_96547_.m_92923_(Component.m_237115_("evsatec.translate.intro"), Math.min(this.f_96543_ - 40, 2 * W + GAP + 40));
        refreshPrivacy();

        // Never overflow the window: on short windows tighten the rows, drop the intro, then the privacy
        // footer's tail — the opt-in actions must always stay on screen.
        int rows = voiceChatInstalled() ? 8 : 7;
        rowH = 24;
        int avail = this.f_96544_ - 8;
        // Tightens in a fixed order and rechecks the total after each step. Example with height
        // 250 (avail 242), 2 intro lines, 7 rows and 3 privacy lines: 268 at row height 24, 247 at
        // 21, 227 without the intro, so it stops there.
        if (content(rows) > avail) rowH = 21;
        if (content(rows) > avail) introLines = List.of();
        // Trims privacy lines from the end but always keeps at least one.
        while (content(rows) > avail && privacyLines.size() > 1) {
            privacyLines = privacyLines.subList(0, privacyLines.size() - 1);
        }
        int header = header();
        // Centers the content vertically but never starts above the header; continuing the
        // example, max(24, (250-227)/2 + 20) = 31.
        this.top = Math.max(header + 4, (this.f_96544_ - content(rows)) / 2 + header);

        // Two columns of width `W` on either side of the center, 4 pixels apart in total.
        int leftX = this.f_96543_ / 2 - W - 2, rightX = this.f_96543_ / 2 + 2;
        int y = top;

        List<String> langCodes = new ArrayList<>();
        // The empty code is the automatic target that `languageLabel` resolves from the PC or
        // Minecraft language.
        langCodes.add("");
        for (Langs.Lang lang : Langs.ALL) langCodes.add(lang.code());
        // A configured code not in `Langs.ALL` is appended so the button can still start on it.
        if (!langCodes.contains(target)) langCodes.add(target);
        this.m_142416_(CycleButton.m_168894_(code -> Component.m_237110_("evsatec.translate.language", languageLabel(code)))
                .m_232502_(langCodes).m_168948_(target).m_168929_()
                .m_168936_(leftX, y, W, 20, Component.m_237110_("evsatec.translate.language", ""), (b, val) -> target = val));
        // Preset filters; a custom stored filter is appended so it stays selectable.
        List<String> onlyOptions = new ArrayList<>(List.of("", "en,pt", "es,pt", "es,en"));
        if (!onlyOptions.contains(onlyFrom)) onlyOptions.add(onlyFrom);
        this.m_142416_(CycleButton.m_168894_(v -> Component.m_237110_("evsatec.translate.only_from", filterLabel(v)))
                .m_232502_(onlyOptions).m_168948_(onlyFrom)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.only_from.tip")))
                .m_168929_().m_168936_(rightX, y, W, 20, Component.m_237110_("evsatec.translate.only_from", ""), (b, val) -> onlyFrom = val));
        y += rowH;

        this.m_142416_(CycleButton.m_168916_(chat).m_168936_(leftX, y, W, 20,
                Component.m_237115_("evsatec.translate.chat"), (b, val) -> chat = val));
        this.m_142416_(CycleButton.m_168916_(system)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.system.tip")))
                .m_168936_(rightX, y, W, 20, Component.m_237115_("evsatec.translate.system"), (b, val) -> system = val));
        y += rowH;

        this.m_142416_(CycleButton.m_168916_(titles)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.titles.tip")))
                .m_168936_(leftX, y, W, 20, Component.m_237115_("evsatec.translate.titles"), (b, val) -> titles = val));
        this.m_142416_(CycleButton.m_168916_(holograms)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.holograms.tip")))
                .m_168936_(rightX, y, W, 20, Component.m_237115_("evsatec.translate.holograms"), (b, val) -> holograms = val));
        y += rowH;

        this.m_142416_(CycleButton.m_168916_(items)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.items.tip")))
                .m_168936_(leftX, y, W, 20, Component.m_237115_("evsatec.translate.items"), (b, val) -> items = val));
        this.m_142416_(CycleButton.m_168916_(signs)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.signs.tip")))
                .m_168936_(rightX, y, W, 20, Component.m_237115_("evsatec.translate.signs"), (b, val) -> signs = val));
        y += rowH;

        // The only toggle that spans both columns plus the gap.
        this.m_142416_(CycleButton.m_168916_(modTexts)
                .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.mod_texts.tip")))
                .m_168936_(leftX, y, 2 * W + GAP, 20,
                        Component.m_237115_("evsatec.translate.mod_texts"), (b, val) -> modTexts = val));
        y += rowH;

        this.m_142416_(CycleButton.m_168894_(p -> Component.m_237110_("evsatec.translate.service", TranslateService.providerName(p)))
                .m_232502_(PROVIDERS).m_168948_(provider).m_168929_()
                .m_168936_(leftX, y, W, 20, Component.m_237110_("evsatec.translate.service", ""), (b, val) -> {
                    provider = val;
                    refreshServiceBox();
                    // The privacy footer names the provider (see `refreshPrivacy`), so its line
                    // count and the whole layout can change with the service.
                    relayout = true;
                }));
        // Inset one pixel inside the right cell, 18 high to sit within the 20-high row.
        serviceBox = new EditBox(this.f_96547_, rightX + 1, y + 1, W - 2, 18, Component.m_237119_());
        serviceBox.m_94199_(256);
        // Writes only the field that matches the current provider; input typed while "google" is
        // selected is not stored.
        serviceBox.m_94151_(v -> {
            if ("deepl".equals(provider)) deeplKey = v.trim();
            else if ("libretranslate".equals(provider)) libreUrl = v.trim();
        });
        this.m_142416_(serviceBox);
        // Needed here because the call in the provider callback cannot run before the box exists,
        // and the box must start in the state matching `provider`.
        refreshServiceBox();
        y += rowH;

        if (voiceChatInstalled()) {
            this.m_142416_(CycleButton.m_168916_(voice)
                    .m_232498_(v -> Tooltip.m_257550_(Component.m_237115_("evsatec.translate.voice.tip")))
                    .m_168936_(leftX, y, W, 20, Component.m_237115_("evsatec.translate.voice"), (b, val) -> voice = val));
            this.m_142416_(CycleButton.m_168894_(p -> Component.m_237110_("evsatec.translate.voice_provider", VoiceTranslator.providerName(p)))
                    .m_232502_(VOICE_PROVIDERS).m_168948_(voiceProvider).m_168929_()
                    .m_168936_(rightX, y, W, 20, Component.m_237110_("evsatec.translate.voice_provider", ""),
                            (b, val) -> {
                                voiceProvider = val;
                                refreshVoiceBox();
                            }));
            y += rowH;
            // Second voice row, spanning both columns under the toggle and provider buttons.
            voiceBox = new EditBox(this.f_96547_, leftX + 1, y + 1, 2 * W + GAP - 2, 18, Component.m_237119_());
            voiceBox.m_94199_(256);
            // "groq" and "openai" share one `voiceKey`, so switching between them keeps the same
            // key text; only "local" uses `voiceUrl`.
            voiceBox.m_94151_(v -> {
                if ("local".equals(voiceProvider)) voiceUrl = v.trim();
                else voiceKey = v.trim();
            });
            this.m_142416_(voiceBox);
            refreshVoiceBox();
        } else {
            // Keeps the eighth row's space filled with a no-op button whose `f_93623_` is cleared,
            // showing the `voice_missing` text.
            Button missing = Button.m_253074_(Component.m_237115_("evsatec.translate.voice_missing"),
                            b -> {})
                    .m_252987_(leftX, y, 2 * W + GAP, 20).m_253136_();
            missing.f_93623_ = false;
            this.m_142416_(missing);
        }
        y += rowH;

        // Privacy footer + the action row keep the measured gaps; a last clamp parks the buttons no lower than the
        // bottom edge (minus margin) — on short windows they overlap the footer's tail instead of going off screen.
        privacyY = y + 6;
        // Buttons sit 4 pixels under the footer, but are clamped to the window height minus 24 so
        // they stay visible even if they overlap the footer.
        int by = Math.min(this.f_96544_ - 24, privacyY + privacyLines.size() * 10 + 4);

        if (firstTime) {
            int bw = 100;
            // Centers three 100-wide buttons with two 4-pixel gaps: total 308, so they start 154
            // left of center.
            int start = this.f_96543_ / 2 - (3 * bw + 8) / 2;
            this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.translate.enable").m_130940_(ChatFormatting.GREEN),
                    b -> save(true)).m_252987_(start, by, bw, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.translate.later"),
                    b -> this.m_7379_()).m_252987_(start + bw + 4, by, bw, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237115_("evsatec.translate.never"),
                    b -> never()).m_252987_(start + 2 * (bw + 4), by, bw, 20).m_253136_());
        } else {
            boolean on = GalaxyConfig.client().translator.enabled;
            int bw = 100;
            int start = this.f_96543_ / 2 - (3 * bw + 8) / 2;
            this.m_142416_(Button.m_253074_(Component.m_237115_(on ? "evsatec.translate.save" : "evsatec.translate.enable"),
                    b -> save(true)).m_252987_(start, by, bw, 20).m_253136_());
            Button off = Button.m_253074_(Component.m_237115_("evsatec.translate.off"),
                    b -> save(false)).m_252987_(start + bw + 4, by, bw, 20).m_253136_();
            // The off button's `f_93623_` follows whether translation is currently enabled in the
            // config.
            off.f_93623_ = on;
            this.m_142416_(off);
            this.m_142416_(Button.m_253074_(CommonComponents.f_130656_,
                    b -> this.m_7379_()).m_252987_(start + 2 * (bw + 4), by, bw, 20).m_253136_());
        }
    }

    /**
     * Distance from the screen top to the first row.
     */
    private int header() {
        return 9 + 5 + introLines.size() * 10 + 6;
    }

    /**
     * Total height of the dialog's content for the given row count.
     */
    private int content(int rows) {
        // Header, the rows, the 6 gap, 10 per privacy line, 4 gap and the 20-high action row; e.g.
        // 40 + 7*24 + 6 + 30 + 4 + 20 = 268.
        return header() + rows * rowH + 6 + privacyLines.size() * 10 + 4 + 20;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Clears the flag before `m_232761_` so the re-layout runs once per provider change.
        if (relayout) {
            relayout = false;
            this.m_232761_();
        }
    }

    private static Component languageLabel(String code) {
        // Empty or null means automatic: shows the Minecraft language when the title menu is set
        // not to follow the PC language, otherwise the PC language.
        if (code == null || code.isEmpty()) {
            // Automatic target: the Minecraft language when the title menu doesn't follow the PC language.
            var tm = GalaxyConfig.client().titleMenu;
            if (tm != null && !tm.followPcLanguage) {
                return Component.m_237113_("Minecraft (" + Langs.name(Langs.fromMinecraft(currentMinecraftLanguage())) + ")");
            }
            return Component.m_237110_("evsatec.translate.pc_language", Langs.name(Langs.pc()));
        }
        return Component.m_237113_(Langs.name(code));
    }

    /**
     * "EN + PT" for a source-language filter, or the "any" label when there is none.
     */
    private static Component filterLabel(String csv) {
        if (csv == null || csv.isBlank()) return Component.m_237115_("evsatec.translate.any");
        List<String> names = new ArrayList<>();
        // Blank entries are skipped and codes are trimmed and uppercased in `Locale.ROOT`, so "en,
        // pt" shows as "EN + PT".
        for (String code : csv.split(",")) {
            if (!code.isBlank()) names.add(code.trim().toUpperCase(Locale.ROOT));
        }
        return Component.m_237113_(String.join(" + ", names));
    }

    private static String currentMinecraftLanguage() {
        try {
            // Falls back to "en_us" if the client language lookup throws.
            return Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (Exception e) {
            return "en_us";
        }
    }

    /**
     * Shows the key/url box for services that need one and hides it otherwise.
     */
    private void refreshServiceBox() {
        // Called from the constructor-time provider callback path before the box exists.
        if (serviceBox == null) return;
        switch (provider) {
            case "deepl" -> {
                serviceBox.f_93624_ = true;
                serviceBox.m_94144_(deeplKey);
                serviceBox.m_257771_(Component.m_237113_("DeepL API key (deepl.com/pro-api)").m_130940_(ChatFormatting.DARK_GRAY));
                serviceBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("DeepL API key (deepl.com/pro-api)")));
            }
            case "libretranslate" -> {
                serviceBox.f_93624_ = true;
                serviceBox.m_94144_(libreUrl);
                serviceBox.m_257771_(Component.m_237113_("https://libretranslate.com").m_130940_(ChatFormatting.DARK_GRAY));
                serviceBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("LibreTranslate URL")));
            }
            // Reached for "google": the box is hidden and `m_93692_(false)` is called on it, so
            // hidden input does not keep receiving keys.
            default -> {
                serviceBox.f_93624_ = false;
                serviceBox.m_93692_(false);
            }
        }
    }

    /**
     * Loads the URL for "local" or the shared key for the cloud providers, and builds a hint
     * naming that provider and where its key comes from.
     */
    private void refreshVoiceBox() {
        if (voiceBox == null) return;
        Component placeholder;
        if ("local".equals(voiceProvider)) {
            voiceBox.m_94144_(voiceUrl);
            placeholder = Component.m_237110_("evsatec.translate.voice_local", VoiceTranslator.defaultUrl("local"));
        } else {
            voiceBox.m_94144_(voiceKey);
            placeholder = Component.m_237110_("evsatec.translate.voice_key",
                    VoiceTranslator.providerName(voiceProvider), VoiceTranslator.keySite(voiceProvider));
        }
        // The hint is shown dark gray inside the box, while the tooltip uses the unstyled text.
        voiceBox.m_257771_(placeholder.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        voiceBox.m_257544_(Tooltip.m_257550_(placeholder));
    }

    /**
     * The footer text depends on the chosen provider.
     */
    private void refreshPrivacy() {
        // Uses the same wrap width as the intro so both blocks line up in the centered column.
        privacyLines = this.f_96547_.m_92923_(Component.m_237110_("evsatec.translate.privacy",
                TranslateService.providerName(provider)), Math.min(this.f_96543_ - 40, 2 * W + GAP + 40));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        // Works back from `top` by the header sizes: the title sits 14 above the intro, which ends
        // 6 above the first row.
        int iy = top - 6 - introLines.size() * 10 - 14;
        g.m_280653_(this.f_96547_, this.f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), this.f_96543_ / 2, iy, 0xFFD54F);
        iy += 14;
        for (FormattedCharSequence line : introLines) {
            g.m_280364_(this.f_96547_, line, this.f_96543_ / 2, iy, 0xFFFFFF);
            iy += 10;
        }

        // Starts at `privacyY` from layout, so trimmed footer lines are never drawn.
        int py = privacyY;
        for (FormattedCharSequence line : privacyLines) {
            g.m_280364_(this.f_96547_, line, this.f_96543_ / 2, py, 0xA0A0A0);
            py += 10;
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void save(boolean enable) {
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        // Snapshots taken before the config fields are overwritten, so the change checks below
        // compare against the prior state.
        String oldTarget = Langs.target();
        String oldProvider = TranslateService.provider();
        List<String> oldOnly = cfg.onlyFrom == null ? List.of() : new ArrayList<>(cfg.onlyFrom);
        boolean wasOn = cfg.enabled;

        // Saving in either direction marks the prompt as answered.
        cfg.asked = true;
        cfg.enabled = enable;
        cfg.targetLanguage = target;
        cfg.onlyFrom = new ArrayList<>();
        // Rebuilds the list from the edited string; an empty string yields an empty list because
        // its one blank piece is skipped.
        for (String code : onlyFrom.split(",")) if (!code.isBlank()) cfg.onlyFrom.add(code.trim());
        cfg.chat = chat;
        cfg.system = system;
        cfg.titles = titles;
        cfg.holograms = holograms;
        cfg.items = items;
        cfg.signs = signs;
        cfg.modTexts = modTexts;
        // Voice can be stored as on only while the voice chat mod is loaded.
        cfg.voice = voice && voiceChatInstalled();
        cfg.provider = provider;
        cfg.deeplKey = deeplKey;
        cfg.libreUrl = libreUrl;
        cfg.voiceProvider = voiceProvider;
        cfg.voiceKey = voiceKey;
        cfg.voiceUrl = voiceUrl;
        // Persists first, then clears the error state of both translators so the new settings get
        // a fresh attempt.
        GalaxyConfig.saveClient();
        TranslateService.resetErrors();
        VoiceTranslator.resetErrors();

        // Restore originals on disable and re-resolve on any change that can alter the produced translation.
        if (!enable) {
            ChatTranslator.flushOriginals();
            WorldTextTranslator.restoreAll();
            SignTranslator.clear();
            VoiceTranslator.clear();
        } else if (!oldTarget.equals(Langs.target()) || !oldProvider.equals(TranslateService.provider())
                || !wasOn || !oldOnly.equals(cfg.onlyFrom)) {
            WorldTextTranslator.restoreAll();
            SignTranslator.clear();
            TextMemo.invalidate();
        }

        // Messages the player when enabling, or when switching from on to off; saving "off" while
        // already off sends nothing.
        if (f_96541_ != null && f_96541_.f_91074_ != null && (enable != wasOn || enable)) {
            f_96541_.f_91074_.m_5661_(enable
                    ? Component.m_237110_("evsatec.translate.on_msg", Langs.name(Langs.target())).m_130940_(ChatFormatting.GREEN)
                    : Component.m_237115_("evsatec.translate.off_msg").m_130940_(ChatFormatting.GRAY), false);
        }
        // Closes the screen after every save, whether enabling or disabling.
        this.m_7379_();
    }

    /**
     * Declined for good: record that the player was asked and keep translation off.
     */
    private void never() {
        // Unlike `save(false)`, this leaves every other setting untouched and does not restore any
        // translated text.
        ClientConfig.Translator cfg = GalaxyConfig.client().translator;
        cfg.asked = true;
        cfg.enabled = false;
        GalaxyConfig.saveClient();
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5661_(Component.m_237115_("evsatec.translate.off_msg")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        this.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
