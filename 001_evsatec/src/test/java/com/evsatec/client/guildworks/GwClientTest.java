/*
 * Exercises the guild works client. The book key must send BOOK_OPEN, and each view or minigame
 * message from the server must open its matching screen. A HUD toast must change the drawn frame,
 * a campfire click must reach the station hook, and holding a zone kit must ask for a territory
 * preview. The shows helper sends one message with no screen open, then checks three things: the
 * expected screen class is open, the frame differs from the bare HUD by more than 1000 pixels, and
 * no errors were logged. It leaves the screen open, so callers close it. The translator prompt is
 * passed once before all tests.
 */
package com.evsatec.client.guildworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.evsatec.guildworks.GuildWorks;
import com.evsatec.guildworks.GuildWorksHooks;
import com.evsatec.guildworks.GuildWorksNetwork;
import com.evsatec.guildworks.ZoneType;
import com.evsatec.guildworks.net.GwPreviewS2C;
import com.evsatec.guildworks.net.GwRosterViewS2C;
import com.evsatec.guildworks.net.GwZoneViewS2C;
import com.evsatec.guildworks.net.GwActionC2S;
import com.evsatec.guildworks.net.GwBookViewS2C;
import com.evsatec.guildworks.net.GwHudS2C;
import com.evsatec.guildworks.net.GwMinigameS2C;
import com.evsatec.guildworks.net.GwStationViewS2C;
import com.evsatec.guildworks.net.GwViews;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

class GwClientTest {
    @BeforeAll
    static void pastTheTranslatorPrompt() {
        Game.pastTheTranslatorPrompt();
    }

    /**
     * Each call starts by closing any screen, so two shows calls in one test each compare against
     * a bare HUD rather than against the previous screen.
     */
    private static BufferedImage shows(Object message, Class<?> screen, String name) {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();

        GuildWorksNetwork.sendToPlayer(message, Game.serverPlayer());
        game.tick();

        assertInstanceOf(screen, Game.screen());
        BufferedImage shown = game.frame();
        Game.save(name);
        assertTrue(Game.differingPixels(hud, shown) > 1000, name + " is drawn");
        assertEquals(errors, game.errors());
        return shown;
    }

    @Test
    void theGuildBookKeyAsksForTheBook() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<GwActionC2S> sent = Game.capture(GwActionC2S.class);
        // BOOK_KEY is given F7 so the press by name has a key to act on. It is set back to
        // f_84822_ after the tick.
        Game.mc().f_91066_.m_92159_(GwClientModEvents.BOOK_KEY, InputConstants.m_84827_(GLFW.GLFW_KEY_F7, 0));

        game.press("key.evsatec.guild_book");
        game.tick();
        Game.mc().f_91066_.m_92159_(GwClientModEvents.BOOK_KEY, InputConstants.f_84822_);

        assertEquals(1, sent.size());
        assertEquals(GwActionC2S.BOOK_OPEN, sent.get(0).action);
    }

    @Test
    void aBookViewOpensTheGuildBook() {
        shows(new GwBookViewS2C(true, true, Component.m_237113_("Kais"), 0xFF33AA55, 3, 5000L, true, (byte) 0,
                List.of(new GwViews.Branch((byte) 0, 2, 50L, 100L, 10, List.of(Component.m_237113_("+5% yield")))),
                List.of(), List.of(), List.of(), 600, Component.m_237119_(), 0), BookScreen.class, "gw-book");
    }

    @Test
    void aStationViewOpensTheCookingStation() {
        // The station sits two blocks along x from the player's position. The null value and empty
        // lists fill slots that this check does not read.
        shows(new GwStationViewS2C(true, Game.session().player().m_20183_().m_7918_(2, 0, 0), 1, 4, 30L, 100L, List.of(), null, List.of(), List.of(),
                true, Component.m_237119_(), 0), StationScreen.class, "gw-station");
    }

    @Test
    void aMinigameMessageStartsCookingOrFishing() {
        // COOK is expected to open CookingScreen and kind byte 2 to open FishingScreen. The second
        // shows call closes the cooking screen before sending the fishing message.
        shows(new GwMinigameS2C(GwMinigameS2C.COOK, 11, new ItemStack(Items.f_42009_), Component.m_237113_("Senzu stew"),
                0.5F, 0, 0.3F, 400, 42L), CookingScreen.class, "gw-cooking");
        shows(new GwMinigameS2C((byte) 2, 12, new ItemStack(Items.f_42616_), Component.m_237113_("Namek trout"),
                0.5F, 0, 0.3F, 400, 42L), FishingScreen.class, "gw-fishing");
        Game.closeScreen();
    }

    @Test
    void aHudToastShowsOnTheHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();

        GuildWorksNetwork.sendToPlayer(GwHudS2C.toast(new ItemStack(Items.f_42616_), Component.m_237113_("Research done"),
                Component.m_237113_("Fishing II"), 0xFF33AA55, (byte) 0), Game.serverPlayer());
        // Five ticks pass before drawing. The toast threshold is 300 pixels, lower than the 1000
        // that shows uses for full screens.
        game.ticks(5);

        assertTrue(Game.differingPixels(before, game.frame()) > 300, "the toast is drawn");
        Game.save("gw-toast");
    }

    @Test
    void usingACampfireStationReachesTheServersStationHookWhoseViewOpensTheStation() {
        Game.session();
        Game.closeScreen();
        ServerPlayer player = Game.serverPlayer();
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_().m_7918_(1, 0, 1);
        BlockState campfire = GuildWorks.GUILD_CAMPFIRE.get().m_49966_();
        level.m_7731_(pos, campfire, 3);
        // The current stationClick hook is saved and replaced by one that answers with a station
        // view at the clicked position, so the result does not depend on the server's usual
        // handler. The finally block restores the hook and clears the campfire block even if the
        // click throws.
        GuildWorksHooks.BlockClick before = GuildWorksHooks.stationClick;
        GuildWorksHooks.stationClick = (p, l, at) -> GuildWorksNetwork.sendToPlayer(new GwStationViewS2C(true, at, 1, 1, 0L, 10L,
                List.of(), null, List.of(), List.of(), true, Component.m_237119_(), 0), p);
        try {
            // The campfire state is used with a hit on the block's centre from above. This is the
            // path the test expects to call stationClick.
            campfire.m_60664_(level, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            GuildWorksHooks.stationClick = before;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }

        StationScreen screen = assertInstanceOf(StationScreen.class, Game.screen());
        // The screen's pos must equal the placed block, which shows the hook received that
        // position.
        assertEquals(pos, screen.pos());
        Game.closeScreen();
    }

    @Test
    void holdingAZoneKitAsksForTheGuildTerritoryAndKeepsTheServersAnswer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<GwActionC2S> sent = Game.capture(GwActionC2S.class);

        // The kit is held for two ticks and then removed. Only one PREVIEW is expected, since the
        // next request would come 60 ticks later.
        game.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(GuildWorks.kit(ZoneType.FARM)));
        game.ticks(2);
        game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);

        assertEquals(1, sent.size(), "one request, the next one comes 60 ticks later");
        assertEquals(GwActionC2S.PREVIEW, sent.get(0).action);
        GuildWorksNetwork.sendToPlayer(new GwPreviewS2C(true, 0xFF33AA55, List.of(5L, 6L), List.of(), 2, Component.m_237119_()),
                Game.serverPlayer());
        // The two longs in the preview are expected to become exactly the TERRITORY set.
        assertEquals(java.util.Set.of(5L, 6L), GwClient.TERRITORY);
    }

    @Test
    void zoneAndRosterViewsOpenTheirScreens() {
        BlockPos near = Game.session().player().m_20183_().m_7918_(2, 0, 0);
        shows(new GwZoneViewS2C(true, "farm-1", (byte) ZoneType.FARM.ordinal(), near, 2, 5, Component.m_237113_("Working"), 0xFF7CFC72,
                0.8F, 600, 120, 40L, 200L, List.of(new GwViews.StackLine(new ItemStack(Items.f_42616_), 40L)), 900L, List.of(), List.of(),
                List.of(), 3, List.of(), true, Component.m_237113_("5000 zeni"), true, Component.m_237119_(), 0), ZoneScreen.class, "gw-zone");
        shows(new GwRosterViewS2C(true, near, Component.m_237113_("Kais"), 0xFF33AA55, 3, 5000L, 800L, 120L, 0L, 3600, 6, List.of(),
                List.of(), 100L, 600, List.of(), true, new java.util.UUID(0L, 0L), Component.m_237119_(), 0, new int[] {10, 10, 10, 10, 10, 10}, List.of(),
                List.of(), false, 0L, Component.m_237113_("gems"), List.of()), RosterScreen.class, "gw-roster");
        // shows leaves the roster screen open, so it is closed here.
        Game.closeScreen();
    }
}
