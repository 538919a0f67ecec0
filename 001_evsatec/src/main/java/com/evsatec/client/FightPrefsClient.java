/*
 * Keeps the player's combat categories as a bit mask: 1 for players, 2 for NPCs and 4 for mobs.
 * Flags sent by the server in onServer take precedence; until then the flags come from the local
 * config, and a tournament fighter passes every check. The Forge event handlers share static
 * state. Login clears the server flags, sends the local flags and may start a one-time hint
 * countdown, and logout clears everything. The tick handler opens the fight screen on the key or
 * /fight and shows the hint when its countdown ends.
 */
package com.evsatec.client;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.net.FightPrefsC2S;
import com.evsatec.net.FightPrefsS2C;
import com.evsatec.net.GalaxyNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Preferencias de combate del jugador: contra qué categorías (jugadores, NPCs, mobs) pelea.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class FightPrefsClient {

    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.fight", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.evsatec");

    /** -1 = el servidor aún no contestó; se usan las flags locales. */
    private static int serverFlags = -1;
    /** ¿Las fijó el servidor? */
    private static boolean forced;
    /**
     * Client ticks left before the one-time /fight hint is shown; 0 means none is pending.
     */
    private static int hintIn;

    private FightPrefsClient() {
    }

    public static int flags() {
        return serverFlags >= 0 ? serverFlags : localFlags();
    }

    /**
     * Builds the mask from the config; for example, players and mobs on gives 1|4 = 5.
     */
    public static int localFlags() {
        ClientConfig.Fight f = com.evsatec.config.GalaxyConfig.client().fight;
        if (f == null) return 7;
        int flags = 0;
        if (f.vsPlayers) flags |= 1;
        if (f.vsNpcs) flags |= 2;
        if (f.vsMobs) flags |= 4;
        return flags;
    }

    /** ¿Todas las categorías apagadas? El equipo del torneo pelea siempre. */
    public static boolean allOff() {
        return flags() == 0 && !TournamentClient.isFighterSelf();
    }

    /** Si la categoría puede recibir fuego. El equipo del torneo pelea siempre. */
    public static boolean allowsCategory(int category) {
        // category is one bit from category(); with flags 5 and an NPC (2) the AND is 0, so it is
        // refused unless the player is a tournament fighter.
        return TournamentClient.isFighterSelf() || (flags() & category) != 0;
    }

    /** true si el servidor fijó las flags. */
    public static boolean forced() {
        return forced;
    }

    public static void onServer(FightPrefsS2C msg) {
        // Keeps only the three category bits, so 15 becomes 7 and serverFlags is never negative
        // again until login or logout resets it.
        serverFlags = msg.flags & 7;
        forced = msg.forced;
    }

    /** ¿Se puede atacar a este objetivo? null = no apunta a nada. */
    public static boolean allows(@Nullable Entity target) {
        if (TournamentClient.isFighterSelf()) return true;
        int flags = flags();
        // With no target, the answer is whether any category is enabled at all.
        if (target == null) return flags != 0;
        return (flags & category(target)) != 0;
    }

    public static int category(Entity entity) {
        if (entity instanceof Player) return 1;
        ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
        // An entity whose type has no registry key gets an empty namespace and falls through to
        // mob (4).
        String ns = key == null ? "" : key.m_135827_();
        if (ns.equals("dragonminez") || ns.equals("evsatec")) return 2;
        return 4;
    }

    /** Manda las flags locales al servidor. */
    public static void send(boolean announce) {
        Minecraft mc = Minecraft.m_91087_();
        // When m_91403_ is null there is no connection, so the call does nothing.
        if (mc.m_91403_() == null) return;
        try {
            GalaxyNetwork.CHANNEL.sendToServer(new FightPrefsC2S((byte) localFlags(), announce));
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo mandar /fight al servidor: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clears flags left over from a previous server, so flags() falls back to local values
        // until the server replies.
        serverFlags = -1;
        forced = false;
        // Las flags viajan al servidor en cada entrada
        send(false);
        ClientConfig.Fight f = com.evsatec.config.GalaxyConfig.client().fight;
        // The hint is only scheduled when a fight section exists and has not been hinted; 400
        // ticks is the delay.
        if (f != null && !f.hinted) hintIn = 400;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        serverFlags = -1;
        forced = false;
        hintIn = 0;
        openIn = 0;
    }

    private static void hint(Minecraft mc) {
        ClientConfig.Fight f = com.evsatec.config.GalaxyConfig.client().fight;
        // When the server forces the flags, it returns without setting hinted, so the hint can be
        // scheduled again on a later login.
        if (f == null || f.hinted || mc.f_91074_ == null || forced) return;
        // Marked and saved before the message is sent, so it is shown at most once per config.
        f.hinted = true;
        com.evsatec.config.GalaxyConfig.saveClient();
        Component button = Component.m_237113_("[/fight]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fight"))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("evsatec.fight.title"))));
        mc.f_91065_.m_93076_().m_93785_(Component.m_237115_("evsatec.fight.hint")
                .m_130940_(ChatFormatting.GRAY).m_130946_(" ").m_7220_(button));
    }

    /** Registra /fight, que abre la pantalla un par de ticks después. */
    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(command("fight"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        return Commands.<CommandSourceStack>m_82127_(name).executes(ctx -> {
            // Only schedules the opening; onTick opens the screen when this counter reaches zero.
            openIn = 2;
            return 1;
        });
    }

    private static int openIn;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drains every queued key press, but opens the screen only when no screen is showing and
        // f_91074_ is set.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) mc.m_91152_(new FightScreen());
        }
        // Decrements only while positive. If f_91074_ is null on the tick it reaches zero, that
        // opening is dropped.
        if (openIn > 0 && --openIn == 0 && mc.f_91074_ != null) {
            mc.m_91152_(new FightScreen());
        }
        // The countdown pauses while any screen is open or f_91074_ is null, because the decrement
        // is evaluated last.
        if (hintIn > 0 && mc.f_91074_ != null && mc.f_91080_ == null && --hintIn == 0) {
            hint(mc);
        }
    }
}
