/*
 * Drives the world map client from opening to fast travel. The map opens from the pause screen and
 * asks for INFO; the info reply lists tile keys with versions and zones, and the client then
 * requests the listed tiles as TILES. Tile payloads are deflated int streams, kept in
 * WorldMapClient.TILES with their version. A tile that fails to load is requested again when the
 * map next opens. Clicking the centre selects the zone around the player; only a zone flagged
 * known lets go_to send TELEPORT.
 */
package com.evsatec.client.worldmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.testkit.Game;
import com.evsatec.worldmap.MapActionC2S;
import com.evsatec.worldmap.MapFxS2C;
import com.evsatec.worldmap.MapInfoS2C;
import com.evsatec.worldmap.MapTileS2C;
import com.evsatec.worldmap.WorldMapNetwork;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;

class WorldMapScreenTest {
    @Test
    void theRadarCentreOpensTheMapWhichLoadsTilesAndTravelsToAKnownZone() throws IOException {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<MapActionC2S> sent = Game.capture(MapActionC2S.class);
        Game.mc().m_91152_(new PauseScreen(true));
        // Key 1 then Enter opens WorldMapScreen at once, and its first request is INFO.
        Game.mc().pressKey(GLFW.GLFW_KEY_1, 0, 0);
        Game.mc().pressKey(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertInstanceOf(WorldMapScreen.class, Game.screen());
        assertEquals(MapActionC2S.INFO, sent.get(sent.size() - 1).action);

        // The info lists one tile at key (0, 0) with version 3, and one zone "kame" whose last
        // flag is true; the unknown-zone case uses false there.
        WorldMapNetwork.sendToPlayer(new MapInfoS2C("minecraft:overworld", 4, 16, new long[] {MapActionC2S.key(0, 0)}, new int[] {3},
                List.of(new MapInfoS2C.Zone("kame", "Kame House", 0, 0, 400, 0xFF3399FF, (byte) 0, true)), true, 0, true), Game.serverPlayer());
        game.tick();
        // After one tick the client asks for exactly the tiles the info listed, here only key (0,
        // 0).
        MapActionC2S tiles = sent.get(sent.size() - 1);
        assertEquals(MapActionC2S.TILES, tiles.action);
        assertArrayEquals(new long[] {MapActionC2S.key(0, 0)}, tiles.keys);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 16 × 16 = 256 ints of 0xFF22AA44 make one tile, matching the 16 in the info. Closing the
        // stream in the try finishes the deflate output before toByteArray reads it.
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            for (int i = 0; i < 16 * 16; i++) {
                out.writeInt(0xFF22AA44);
            }
        }
        WorldMapNetwork.sendToPlayer(new MapTileS2C(0, 0, 3, bytes.toByteArray()), Game.serverPlayer());
        game.tick();
        // The version 3 sent with the tile is stored against its key, which shows the payload was
        // accepted.
        assertEquals(3, WorldMapClient.TILES.get(MapActionC2S.key(0, 0)).version);
        game.frame();
        Game.save("world-map");

        Game.click(213, 110); // the zone around the player, at the map's centre
        game.tick();
        Game.click("evsatec.worldmap.go_to");
        // Go to sends TELEPORT with the zone id "kame" as its argument and closes the map.
        assertEquals(MapActionC2S.TELEPORT, sent.get(sent.size() - 1).action);
        assertEquals("kame", sent.get(sent.size() - 1).arg);
        assertNull(Game.screen());
        assertTrue(errors == game.errors());
    }

    @Test
    void aTileThatArrivesBrokenIsAskedForAgain() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MapActionC2S> sent = Game.capture(MapActionC2S.class);
        long key = MapActionC2S.key(0, 0);
        // Another dimension than the other cases', so no texture or request of theirs stands.
        WorldMapNetwork.sendToPlayer(new MapInfoS2C("minecraft:the_nether", 4, 16, new long[] {key}, new int[] {5},
                List.of(), true, 0, true), Game.serverPlayer());
        // Three bytes cannot inflate to 256 ints, so the tile is not kept, and the next time the
        // map opens it asks for the same key again.
        WorldMapNetwork.sendToPlayer(new MapTileS2C(0, 0, 5, new byte[] {1, 2, 3}), Game.serverPlayer());
        game.tick();

        Game.mc().m_91152_(new WorldMapScreen());
        game.tick();
        MapActionC2S tiles = sent.get(sent.size() - 1);
        assertEquals(MapActionC2S.TILES, tiles.action);
        assertArrayEquals(new long[] {key}, tiles.keys);
        Game.closeScreen();
    }

    @Test
    void leavingByFastTravelFlashesTheScreenWhiteForTheTraveller() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int me = game.player().m_19879_();

        // CAST and then VANISH for the player's own entity id; the frame is taken with no tick in
        // between.
        WorldMapNetwork.sendToPlayer(new MapFxS2C(MapFxS2C.CAST, me, 0, 64, 0, 40), Game.serverPlayer());
        WorldMapNetwork.sendToPlayer(new MapFxS2C(MapFxS2C.VANISH, me, 0, 64, 0, 0), Game.serverPlayer());
        BufferedImage flash = game.frame();
        Game.save("worldmap-flash");

        // More than 100,000 differing pixels shows that the flash covers the whole screen, not
        // just a region of it.
        assertTrue(Game.differingPixels(hud, flash) > 100_000, "the whole screen flashes");
    }

    @Test
    void anUnknownZoneCannotBeTravelledTo() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MapActionC2S> sent = Game.capture(MapActionC2S.class);
        // The map is open before the info arrives; the zone's last flag is false, so the selected
        // zone shows the unknown button instead of go_to.
        Game.mc().m_91152_(new WorldMapScreen());
        WorldMapNetwork.sendToPlayer(new MapInfoS2C("minecraft:overworld", 4, 16, new long[0], new int[0],
                List.of(new MapInfoS2C.Zone("ruins", "Old Ruins", 0, 0, 400, 0xFF888888, (byte) 0, false)), true, 0, true), Game.serverPlayer());
        game.tick();
        game.frame();

        Game.click(213, 110);
        game.tick();
        Game.click("evsatec.worldmap.unknown");

        // No TELEPORT may have been sent at any point during the case.
        assertTrue(sent.stream().noneMatch(a -> a.action == MapActionC2S.TELEPORT));
        Game.closeScreen();
    }
}
