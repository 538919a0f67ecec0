/*
 * Registers the client-only /translator command with on/off subcommands, a key binding, and
 * tick-driven opening of the translator screen. The static counters openIn and promptIn are set by
 * the command and the login event, then counted down on each end-phase client tick. A counter
 * opens the screen when it reaches zero. promptedThisRun keeps the first-use prompt to once per
 * game run.
 */
package com.evsatec.client.translate;

import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Traductor: comando {@code /translator}, tecla y la pantalla inicial que se muestra al primer uso. Estrictamente cliente. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TranslatorClient {

    public static final KeyMapping KEY = new KeyMapping("key.evsatec.translator",
            KeyConflictContext.IN_GAME, InputConstants.f_84822_, "key.categories.evsatec");

    /**
     * Ticks left before the first-use screen; it only counts down while no screen is open.
     */
    private static int promptIn;
    private static boolean promptedThisRun;
    /**
     * Ticks left until the bare command opens the screen; 2 opens it on the second end-phase tick.
     */
    private static int openIn;

    private TranslatorClient() {}

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(command("translator"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        return Commands.m_82127_(name)
                .executes(ctx -> { openIn = 2; return 1; })
                .then(Commands.m_82127_("on").executes(ctx -> { setEnabled(true); return 1; }))
                .then(Commands.m_82127_("off").executes(ctx -> { setEnabled(false); return 1; }));
    }

    /**
     * Saves the new state and marks asked, so the first-use prompt is not scheduled again, then
     * confirms to the player if one exists.
     */
    private static void setEnabled(boolean on) {
        Minecraft mc = Minecraft.m_91087_();
        ClientConfig.Translator t = GalaxyConfig.client().translator;
        boolean was = t.enabled;
        t.enabled = on;
        t.asked = true;
        GalaxyConfig.saveClient();
        TranslateService.resetErrors();
        // Translated texts are restored only on an on-to-off change; running off while already off
        // skips this.
        if (!on && was) {
            ChatTranslator.flushOriginals();
            WorldTextTranslator.restoreAll();
            SignTranslator.clear();
            VoiceTranslator.clear();
        }
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(on
                    ? Component.m_237110_("evsatec.translate.on_msg", Langs.name(Langs.target())).m_130940_(ChatFormatting.GREEN)
                    : Component.m_237115_("evsatec.translate.off_msg").m_130940_(ChatFormatting.GRAY), false);
        }
    }

    /** Primera entrada: programa la pantalla inicial del traductor para un poco después. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientConfig.Translator t = GalaxyConfig.client().translator;
        // Schedules the prompt 60 ticks after login, unless the choice was already made or the
        // prompt was already shown this run.
        if (!t.asked && !promptedThisRun) promptIn = 60;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cancels pending openings so they cannot fire in a later session.
        promptIn = 0;
        openIn = 0;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each counter moves once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // Drains every queued key press but opens the screen only when none is showing.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                mc.m_91152_(new TranslatorScreen(false));
            }
        }

        if (openIn > 0 && --openIn == 0 && mc.f_91074_ != null) {
            mc.m_91152_(new TranslatorScreen(false));
        }

        if (promptIn > 0 && mc.f_91074_ != null) {
            // promptIn is left as is here, so the countdown resumes after the screen closes.
            if (mc.f_91080_ != null) return; // esperar a que se cierre la pantalla
            if (--promptIn > 0) return;
            // The player may have used /translator on or off during the countdown.
            if (GalaxyConfig.client().translator.asked) return; // ya decidió para entonces
            promptedThisRun = true;
            mc.m_91152_(new TranslatorScreen(true));
        }
    }
}
