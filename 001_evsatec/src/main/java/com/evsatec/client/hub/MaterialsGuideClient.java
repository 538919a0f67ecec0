/*
 * Registers a client-side /materials command that does not open the guide itself but arms a
 * two-tick countdown. The client tick handler then counts it down and opens the guide screen with
 * the stored focus.
 */
package com.evsatec.client.hub;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * `/materials` — opens the guide focused on materials, two client ticks after the command runs.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class MaterialsGuideClient {

    /** Ticks until the deferred open; 0 = idle. */
    private static int openIn;
    private static String focus = "materials";

    private MaterialsGuideClient() {}

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("materials")
                .executes(ctx -> {
                    focus = "materials";
                    // The screen is opened from the tick handler rather than inside the command
                    // callback.
                    openIn = 2;
                    return 1;
                }));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so openIn drops once per client tick: 2 becomes 1, then 0,
        // which opens the guide.
        if (event.phase != TickEvent.Phase.END || openIn <= 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // If there is no player when the count hits zero, the open is dropped. openIn stays 0, so
        // nothing retries.
        if (--openIn == 0 && mc.f_91074_ != null) {
            mc.m_91152_(new GuideScreen(null, focus));
        }
    }
}
