/*
 * Plays crate openings through CrateAnimApi for the server player and checks the client animation
 * screen, its keys and the messages sent when it ends. play() always offers the same two symbols
 * and chooses only the winners. The returned tick count is the animation's length, or 0 when
 * nothing plays. Closing or covering the screen must send exactly one CrateSkipC2S and call the
 * listeners registered through onClosed with the server player.
 */
package com.evsatec.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.evsatec.client.crates.CrateAnimScreen;
import com.evsatec.testkit.Game;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

class CrateAnimApiTest {
    private static int play(int... winners) {
        // The symbol lists run in parallel, two of each: items, names, colours, rarity labels and
        // per-symbol flags and weights. Each winner is an index into them.
        return CrateAnimApi.play(Game.serverPlayer(), Component.m_237113_("Saiyan crate"), 0xFFAA00, new ItemStack(Items.f_42009_),
                List.of(new ItemStack(Items.f_42616_), new ItemStack(Items.f_42009_)),
                List.of(Component.m_237113_("Emerald"), Component.m_237113_("Chest")), new int[] {0x00FF00, 0xAA7700},
                List.of(Component.m_237113_("Rare"), Component.m_237113_("Common")), List.of("", ""), new float[] {1F, 1F},
                new boolean[] {true, false}, new float[] {0.1F, 0.9F}, winners, 1.0, "", "");
    }

    @Test
    void anAddonPlaysTheOpeningAndClosingItTellsTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<ServerPlayer> closed = new CopyOnWriteArrayList<>();
        // Each close reported by the API is added to this list, so the case can count the calls
        // and check which player they carried.
        CrateAnimApi.onClosed(closed::add);
        List<CrateSkipC2S> skips = Game.capture(CrateSkipC2S.class);

        int ticks = play(0);
        game.ticks(5);

        assertTrue(ticks > 10, "the duration in ticks comes back");
        assertInstanceOf(CrateAnimScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("crate-opening");
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the reels are drawn");

        // Closing from the screen must clear it and, exactly once, send a skip and call the
        // onClosed listener with the same server player.
        Game.screen().m_7379_();
        assertNull(Game.screen());
        assertEquals(1, skips.size());
        assertEquals(1, closed.size());
        assertSame(Game.serverPlayer(), closed.get(0));
        assertEquals(errors, game.errors());
    }

    @Test
    void aWinnerOutsideTheSymbolsPlaysNothing() {
        Game.session();
        Game.closeScreen();

        // Winner index 5 lies outside the two symbols, so play returns 0 and no screen opens.
        assertEquals(0, play(5));
        assertNull(Game.screen());
    }

    @Test
    void spaceFastForwardsTheReelsThenTheRevealsAndCollectsWithoutClosing() {
        Game.session();
        Game.closeScreen();
        SoundManager sounds = Game.mc().m_91106_();
        play(0, 1);
        long pickups = pickups(sounds);

        // Three space presses, each released before the next, run the steps named in the test;
        // only the third press may sound the pickup.
        for (int i = 0; i < 3; i++) {
            Game.mc().pressKey(GLFW.GLFW_KEY_SPACE, 0, 0);
            Game.mc().releaseKey(GLFW.GLFW_KEY_SPACE, 0, 0);
        }

        assertEquals(pickups + 1, pickups(sounds), "the third press collects the prizes");
        // The screen stays open after the prizes are collected, and it is closed by hand here.
        assertInstanceOf(CrateAnimScreen.class, Game.screen(), "the closing fade still runs");
        Game.screen().m_7379_();
    }

    private static long pickups(SoundManager sounds) {
        // Pickup sounds are counted by the vanilla experience-orb pickup id, among played sounds
        // that carry an event.
        return sounds.played().stream().filter(s -> s instanceof AbstractSoundInstance a && a.event() != null
                && a.event().m_11660_().toString().equals("minecraft:entity.experience_orb.pickup")).count();
    }

    @Test
    void oneCalmPrizeAtNormalSpeedLastsHundredFortyOneTicks() {
        Game.session();
        Game.closeScreen();

        // At 50 ms per tick, 6550 ms of animation is 131 ticks, and the margin of 10 brings the
        // total to 141.
        assertEquals(141, play(1), "6550 ms of animation is 131 ticks, plus a 10-tick margin");
        Game.screen().m_7379_();
    }

    @Test
    void aScreenOpenedOverTheAnimationEndsItWithOneNoticeToTheServer() {
        Game.session();
        Game.closeScreen();
        List<CrateSkipC2S> skips = Game.capture(CrateSkipC2S.class);
        play(0);

        // Opening a chat screen over the animation and then closing that one must still produce
        // only a single skip message in total.
        Game.mc().m_91152_(new ChatScreen(""));
        Game.closeScreen();

        assertEquals(1, skips.size());
    }
}
