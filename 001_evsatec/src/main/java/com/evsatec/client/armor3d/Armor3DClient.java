/*
 * Rebuilds the server's model bundle from chunk messages, unpacks it and passes the files to
 * Armor3DModels, and clears those files again on logout. It also registers the client command
 * /armor3dc with help, reload, info and warnings, which read state from Armor3DModels and print it
 * to chat through say. The static fields transfer, expected, received and pending carry one
 * reassembly across onChunk calls, so chunks of a transfer must arrive in index order starting at
 * 0.
 */
package com.evsatec.client.armor3d;

import com.evsatec.EvsaTec;
import com.evsatec.armor3d.A3Bundle;
import com.evsatec.armor3d.A3Registry;
import com.evsatec.armor3d.Armor3DChunkS2C;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Recibe el paquete con los .bbmodel del servidor y comandos de diagnostico.
 *
 * <p>Comandos ({@code /armor3dc}):</p>
 * <ul>
 *   <li>{@code reload} — relee el texturepack y lo del servidor.</li>
 *   <li>{@code info} — que tenes puesto y que modelo le toca a cada pieza.</li>
 *   <li>{@code warnings} — errores del registry y de los .bbmodel.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class Armor3DClient {

    private Armor3DClient() {}

    /* ---------- Recepcion del paquete del servidor (reassembly) ---------- */

    private static int transfer = -1;
    /**
     * expected is the chunk count of the current transfer, received is how many chunks have been
     * appended so far, and pending is the buffer. A null pending means the transfer was dropped,
     * and only a new transfer id or a chunk with index 0 starts a new one.
     */
    private static int expected;
    private static int received;
    private static ByteArrayOutputStream pending;

    /** Techo duro del bundle reensamblado, para proteger al cliente. */
    private static final long MAX_BUNDLE_BYTES = 96L * 1024 * 1024;

    public static void onChunk(Armor3DChunkS2C msg) {
        // A chunk count outside 1..113 is rejected and discards any reassembly that is in
        // progress.
        if (msg.total < 1 || msg.total > 113L) { pending = null; return; }
        // A different transfer id, or index 0 within the same id, restarts reassembly, so a resent
        // bundle replaces a half-built one.
        if (msg.transfer != transfer || msg.index == 0) {
            transfer = msg.transfer;
            expected = Math.max(1, msg.total);
            received = 0;
            pending = new ByteArrayOutputStream();
        }
        // Chunks must arrive strictly in order. For example, with total 3, if chunk 2 comes right
        // after chunk 0 then index 2 is not equal to received 1, so the buffer is dropped and the
        // rest of that transfer is ignored.
        if (pending == null || msg.index != received) { pending = null; return; }
        // The long cast keeps the sum from overflowing int; the cap is 96 * 1024 * 1024 =
        // 100663296 bytes.
        if ((long) pending.size() + msg.data.length > MAX_BUNDLE_BYTES) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] el paquete del servidor pasa de {} MB; se ignora",
                    MAX_BUNDLE_BYTES / (1024 * 1024));
            pending = null;
            return;
        }
        pending.write(msg.data, 0, msg.data.length);
        received++;
        // With total 3, received goes 1, 2, 3, and the bundle is unpacked only after the third
        // chunk.
        if (received < expected) return;

        byte[] all = pending.toByteArray();
        // Clearing pending before unpacking means that later chunks of the same transfer, with a
        // nonzero index, fall into the null check and are ignored.
        pending = null;
        try {
            Map<String, byte[]> files = A3Bundle.unpack(all);
            Armor3DModels.setServerFiles(files);
            EvsaTec.LOGGER.info("[DB Galaxy/armor3d] {} archivos del servidor ({} KB)", files.size(),
                    all.length / 1024);
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy/armor3d] paquete del servidor ilegible: {}", e.toString());
        }
    }

    /* ---------- Al salir de un mundo: tirar los archivos del server ---------- */

    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting transfer to -1 makes the next chunk from any server start a new reassembly,
        // and the empty map removes the files of the server that was left.
        transfer = -1;
        pending = null;
        Armor3DModels.setServerFiles(Map.of());
    }

    /* ---------- Comandos ---------- */

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Running the root command without a subcommand shows the help text.
        dispatcher.register(Commands.m_82127_("armor3dc")
                .executes(Armor3DClient::help)
                .then(Commands.m_82127_("reload").executes(Armor3DClient::reload))
                .then(Commands.m_82127_("info").executes(Armor3DClient::info))
                .then(Commands.m_82127_("warnings").executes(Armor3DClient::warnings)));
    }

    private static int help(CommandContext<CommandSourceStack> c) {
        say(c, Component.m_237113_("Armor3D (cliente): ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(Armor3DModels.summary()).m_130940_(ChatFormatting.GRAY)));
        say(c, Component.m_237113_("/armor3dc reload").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(" relee el texturepack y lo del servidor").m_130940_(ChatFormatting.GRAY)));
        say(c, Component.m_237113_("/armor3dc info").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(" que tenes puesto y que modelo usa").m_130940_(ChatFormatting.GRAY)));
        say(c, Component.m_237113_("/armor3dc warnings").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(" errores del registry y de los .bbmodel").m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> c) {
        // rebuild runs before summary, so the message reports the reloaded state.
        Armor3DModels.rebuild();
        say(c, Component.m_237113_("Armor3D recargado: ").m_130940_(ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_(Armor3DModels.summary()).m_130940_(ChatFormatting.GRAY)));
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> c) {
        // ensure runs before the registry is read, so info has data even if nothing has been built
        // yet.
        Armor3DModels.ensure();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player, the command returns 0 and prints nothing.
        if (player == null) return 0;

        String[] names = {"Botas", "Pantalon", "Peto", "Casco"};
        say(c, Component.m_237113_("Armor3D: " + Armor3DModels.summary()).m_130940_(ChatFormatting.GOLD));
        // names is indexed by slot 0..3, and counting down prints Casco, Peto, Pantalon and then
        // Botas; each slot index is also passed on to lookup.
        for (int slot = 3; slot >= 0; slot--) {
            describe(c, names[slot], player.m_150109_().f_35975_.get(slot), slot);
        }
        // Slot -1 marks a hand stack: describe then chooses lookupHeld or lookupHand and skips the
        // slot-fit check.
        describe(c, "Mano", player.m_21205_(), -1);
        describe(c, "Mano secundaria", player.m_21206_(), -1);
        return 1;
    }

    private static void describe(CommandContext<CommandSourceStack> c, String label, ItemStack stack, int slot) {
        // Empty stacks print nothing.
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        Integer cmd = Armor3DModels.cmdOf(stack);
        // The key has the form "item id#CustomModelData", with "-" when there is none, and it is
        // also used to look up the registry entry.
        String key = id + "#" + (cmd == null ? "-" : cmd);

        A3Registry.Entry e = cmd == null ? null : Armor3DModels.registryView().get(key);
        String what;
        ChatFormatting color;
        if (cmd == null) {
            what = "sin CustomModelData";
            color = ChatFormatting.GRAY;
        } else if (e == null) {
            what = "no esta en ningun registry";
            color = ChatFormatting.RED;
        } else {
            String broken = null;
            // Every broken entry whose key starts with the model name plus "|" is checked; if
            // several match, the last one iterated decides the error text.
            for (Map.Entry<String, String> b : Armor3DModels.broken().entrySet()) {
                if (b.getKey().startsWith(e.model() + "|")) broken = b.getValue();
            }
            Armor3DModels.Hit hit = slot >= 0
                    ? Armor3DModels.lookup(stack, slot)
                    : e.isHeld() ? Armor3DModels.lookupHeld(stack) : Armor3DModels.lookupHand(stack);
            // For armor slots, a null hit means the registered piece does not belong to that slot;
            // for hands, fits is always true.
            boolean fits = slot < 0 || hit != null;
            String anim = "";
            // A playing clip shows its name, plus "x" and the speed when the speed is not 1.
            // Otherwise, if the baked model has a rig, it is listed as standing still with its
            // animations.
            if (hit != null && hit.clip() != null) {
                anim = ", anima \"" + hit.clip().name + "\""
                        + (e.animationSpeed() != 1f ? " x" + e.animationSpeed() : "");
            } else if (hit != null && hit.model().baked().rig != null) {
                anim = ", quieto (animaciones: " + hit.model().baked().rig.describe() + ")";
            }
            what = "modelo " + e.model() + " (" + e.piece() + ", " + (e.replace() ? "replace" : "add")
                    + ", uv " + e.uvMode() + anim + ") de " + e.source()
                    + (broken != null ? " — ERROR: " + broken
                    : !fits ? " — la pieza no es de este hueco" : "");
            // Green only when the model has no error and fits the slot.
            color = broken == null && fits ? ChatFormatting.GREEN : ChatFormatting.RED;
        }
        say(c, Component.m_237113_(label + ": ").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(key + " → " + what).m_130940_(color)));
    }

    private static int warnings(CommandContext<CommandSourceStack> c) {
        Armor3DModels.ensure();
        List<String> warnings = Armor3DModels.warnings();
        if (warnings.isEmpty()) {
            say(c, Component.m_237113_("Armor3D: sin avisos.").m_130940_(ChatFormatting.GREEN));
            return 1;
        }
        say(c, Component.m_237113_("Armor3D: " + warnings.size() + " avisos")
                .m_130940_(ChatFormatting.GOLD));
        // Only the first 15 warnings go to chat; with 20 warnings, the line below reports the
        // other 5.
        for (int i = 0; i < Math.min(15, warnings.size()); i++) {
            say(c, Component.m_237113_(" - " + warnings.get(i)).m_130940_(ChatFormatting.GRAY));
        }
        if (warnings.size() > 15) {
            say(c, Component.m_237113_(" ... y " + (warnings.size() - 15) + " mas en el log (latest.log)")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        return 1;
    }

    private static void say(CommandContext<CommandSourceStack> c, net.minecraft.network.chat.Component msg) {
        // Every command message goes back to the source that ran the command.
        c.getSource().m_288197_(() -> msg, false);
    }
}
