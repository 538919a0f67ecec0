/*
 * Registers a client-side /fightcheck command that writes a combat diagnosis into the local chat
 * only. When run, it asks ChargeClient.blocker for a reason the charged strike is blocked, adds
 * one line per entry from KickClient.report, and ends with an admin command to ask for. Every
 * message goes through the line helper with its own color.
 */
package com.evsatec.client;

import com.evsatec.client.kick.KickClient;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** /fightcheck: diagnóstico local del combate. Muestra en el chat si el golpe cargado está
 *  listo o qué lo impide, el informe de la patada y cómo pedir el diagnóstico a un admin. */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FightCheckClient {

    private FightCheckClient() {}

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fightcheck").executes(ctx -> {
            Minecraft mc = Minecraft.m_91087_();
            line(mc, "Combate de DB Galaxy en tu juego:", ChatFormatting.GOLD);

            // A null blocker means nothing stops the charged strike; any other string is shown
            // after "NO:". The same null test picks green or red.
            String charge = ChargeClient.blocker(mc);
            line(mc, "Golpe cargado: " + (charge == null
                            ? "listo (mantén el clic de ataque sin mirar un bloque)"
                            : "NO: " + charge),
                    charge == null ? ChatFormatting.GREEN : ChatFormatting.RED);

            // One aqua chat line per report entry; an empty report prints no kick lines.
            for (String s : KickClient.report())
                line(mc, "Patada: " + s, ChatFormatting.AQUA);

            // With no local player (f_91074_ null) the suggested command shows a placeholder
            // instead of the profile name.
            line(mc, "Si aqui todo esta bien y no sale igual, pidele a un admin: "
                    + "/dbg combate diag " + (mc.f_91074_ == null ? "<tu nombre>"
                    : mc.f_91074_.m_36316_().getName()) + " justo despues de intentarlo.",
                    ChatFormatting.GRAY);
            // Returns 1, the success count Brigadier expects from a command.
            return 1;
        }));
    }

    /**
     * Adds the text to the HUD chat as a colored literal message; nothing is sent to the server.
     */
    private static void line(Minecraft mc, String text, ChatFormatting color) {
        mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(text).m_130940_(color));
    }
}
