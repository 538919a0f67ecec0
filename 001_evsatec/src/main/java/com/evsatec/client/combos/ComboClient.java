/*
 * Opens the combo glossary or the custom combo editor from a key press or a client command. A
 * command only sets a two-tick countdown, plus an optional starting tab. onTick counts the
 * countdown down at the end of each client tick and opens the screen when it reaches zero.
 * onLoggingOut clears any pending request.
 */
package com.evsatec.client.combos;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * {@code Y} (default) or {@code /combos} opens the glossary screen,
 * {@code /controls} opens it straight onto the controls tab, and
 * {@code /combos editor} opens the custom combo editor.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ComboClient {
    /**
     * Defaults to Y and is active only in game; ComboClientModEvents registers it on the mod bus.
     */
    public static final KeyMapping KEY = new KeyMapping("key.evsatec.combos",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.evsatec");

    private ComboClient() {}

    // Tick countdowns: commands only schedule the screen, the tick handler opens it.
    private static int openIn;
    private static @Nullable ComboCatalog.Category openTab;
    private static int openEditorIn;

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // combos is registered twice, and Brigadier merges literals with the same name. Bare
        // /combos therefore opens the glossary, and /combos editor opens the editor.
        dispatcher.register(command("combos", null ));
        dispatcher.register(command("controls", ComboCatalog.Category.CONTROLS));
        dispatcher.register(Commands.m_82127_("combos")
                .then(Commands.m_82127_("editor").executes(ctx -> {
                    openEditorIn = 2;
                    return 1;
                })));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name, @Nullable ComboCatalog.Category tab) {
        return Commands.m_82127_(name).executes(ctx -> {
            openTab = tab;
            openIn = 2;
            return 1;
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // drain — an unconsumed click must not pile up and fire later into an open screen
        while (KEY.m_90859_())
            if (mc.f_91080_ == null && mc.f_91074_ != null)
                mc.m_91152_(new ComboMenuScreen(null));
        // Decrements only while positive: 2 becomes 1 on the first tick and 0 on the second, which
        // fires. If no player exists at that moment, the request is dropped, not retried.
        if (openEditorIn > 0 && --openEditorIn == 0 && mc.f_91074_ != null)
            CustomComboClient.requestOpen(null);
        if (openIn > 0 && --openIn == 0 && mc.f_91074_ != null) {
            // The tab is cleared once it is taken, so it cannot carry into another open.
            ComboCatalog.Category tab = openTab;
            openTab = null;
            mc.m_91152_(tab == null ? new ComboMenuScreen(null) : new ComboMenuScreen(null, tab));
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, a countdown set just before disconnecting could open a screen in the next
        // session.
        openIn = 0;
        openEditorIn = 0;
        openTab = null;
    }
}
