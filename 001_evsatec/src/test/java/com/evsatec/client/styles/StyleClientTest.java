/*
 * Exercises StyleClient, which plays server-chosen styles on a player: an AssetIndexS2C carrying
 * the style definitions arrives first, then StylePlayS2C starts or stops a style and UltHoldS2C
 * freezes or releases an ultimate. The tests check that a known style becomes the player's
 * ultimate in a cinematic with its sound and overlays drawn, that an unknown id plays nothing, and
 * that a hold keeps the scene time fixed past the style's length. Tests that load INDEX replace it
 * with an empty "{}" index in a finally block, so the definitions do not leak into other tests.
 */
package com.evsatec.client.styles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.assetsync.AssetIndexS2C;
import com.evsatec.assetsync.AssetNetwork;
import com.evsatec.realms.RealmNetwork;
import com.evsatec.realms.UltHoldS2C;
import com.evsatec.styles.StyleNetwork;
import com.evsatec.styles.StylePlayS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;

class StyleClientTest {
    /**
     * One style, golden, lasting 3 seconds: a flash, a title, bars and the gong sound start at 0
     * and an fx at 2; the tests rely on the 3-second length and the gong sound id.
     */
    private static final String INDEX = "{\"styles\":{\"defs\":{\"golden\":{\"id\":\"golden\",\"seconds\":3,\"timeline\":["
            + "{\"type\":\"flash\",\"at\":0,\"seconds\":1},"
            + "{\"type\":\"title\",\"at\":0,\"seconds\":2,\"text\":\"KAMEHAMEHA\"},"
            + "{\"type\":\"bars\",\"at\":0,\"seconds\":2},"
            + "{\"type\":\"sound\",\"at\":0,\"sound\":\"evsatec:worldevents.gong\"},"
            + "{\"type\":\"fx\",\"at\":2,\"kind\":\"fire\",\"power\":2}]}}}}";

    @Test
    void aStyleFromTheServerPlaysOnThePlayerUntilItIsStopped() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The play and hold packets and the StyleClient lookups all use this id.
        int id = Game.serverPlayer().m_19879_();
        AssetNetwork.sendToPlayer(new AssetIndexS2C(41, List.of(), INDEX), Game.serverPlayer());
        assertEquals("golden", StyleClient.def("golden").id);
        BufferedImage before = game.frame();
        int errors = game.errors();
        try {
            // ULTIMATE makes golden the ultimate that ultimateOf reports for this id.
            StyleNetwork.sendToPlayer(new StylePlayS2C(id, "golden", "base", 0xFFD040, 0xFFFFFF, 0xFFD040, 7,
                    StylePlayS2C.ULTIMATE), Game.serverPlayer());
            // Four ticks is 0.2 s, inside the first second, when the flash, title, bars and sound
            // have all started.
            game.ticks(4);
            assertEquals("golden", StyleClient.ultimateOf(id));
            assertTrue(StyleClient.inCinematic(id));
            assertTrue(Game.mc().m_91106_().played().stream().anyMatch(p -> p instanceof AbstractSoundInstance a
                    && a.event() != null && a.event().m_11660_().toString().equals("evsatec:worldevents.gong")), "its sound plays");
            BufferedImage shown = game.frame();
            Game.save("style-play");
            assertTrue(Game.differingPixels(before, shown) > 500, "the title, bars and flash are drawn");
            // 40 more ticks bring the scene to 44 ticks, 2.2 s, past the fx at 2 s and before the
            // 3-second end.
            game.ticks(40);

            // An empty style id stops the style at once; sceneTime then answers NaN for that
            // player.
            StyleNetwork.sendToPlayer(new StylePlayS2C(id, "", "", 0, 0, 0, 0, 0), Game.serverPlayer());
            assertNull(StyleClient.ultimateOf(id), "an empty style stops it");
            assertTrue(Float.isNaN(StyleClient.sceneTime(id, 0f)));
            assertEquals(errors, game.errors());
        } finally {
            AssetNetwork.sendToPlayer(new AssetIndexS2C(42, List.of(), "{}"), Game.serverPlayer());
        }
    }

    @Test
    void anUnknownStyleIsNotPlayed() {
        Game.session();
        int id = Game.serverPlayer().m_19879_();
        // No index is loaded in this test and nope is not in INDEX either, so no ultimate is set.
        StyleNetwork.sendToPlayer(new StylePlayS2C(id, "nope", "base", 0, 0, 0, 0, StylePlayS2C.ULTIMATE), Game.serverPlayer());
        assertNull(StyleClient.ultimateOf(id));
    }

    @Test
    void anUltimateHeldByTheServerFreezesUntilReleasedThenEnds() {
        Main.Session game = Game.session();
        int id = Game.serverPlayer().m_19879_();
        AssetNetwork.sendToPlayer(new AssetIndexS2C(43, List.of(), INDEX), Game.serverPlayer());
        int errors = game.errors();
        try {
            StyleNetwork.sendToPlayer(new StylePlayS2C(id, "golden", "base", 0xFFD040, 0xFFFFFF, 0xFFD040, 7,
                    StylePlayS2C.ULTIMATE), Game.serverPlayer());
            // The hold at 10 is sent right after the play packet, before any tick.
            RealmNetwork.sendToPlayer(new UltHoldS2C(id, 10), Game.serverPlayer());
            // 90 ticks is 4.5 s, past the 3-second length, so without the hold the style would
            // already have ended.
            game.ticks(90);
            assertEquals("golden", StyleClient.ultimateOf(id), "held past its 3 seconds");
            // The scene time stays at the held 10 instead of advancing with the ticks.
            assertEquals(10f, StyleClient.sceneTime(id, 0f), 1e-3);

            // -1 releases the hold; 80 ticks, 4 s, then let the style run out.
            RealmNetwork.sendToPlayer(new UltHoldS2C(id, -1), Game.serverPlayer());
            game.ticks(80);
            assertNull(StyleClient.ultimateOf(id), "released, it runs out");
            assertEquals(errors, game.errors());
        } finally {
            // Stops the style even if an assertion failed, then clears the definitions.
            StyleNetwork.sendToPlayer(new StylePlayS2C(id, "", "", 0, 0, 0, 0, 0), Game.serverPlayer());
            AssetNetwork.sendToPlayer(new AssetIndexS2C(44, List.of(), "{}"), Game.serverPlayer());
        }
    }
}
