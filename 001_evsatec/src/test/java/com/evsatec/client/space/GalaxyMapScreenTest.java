/*
 * Drives a running client session through the galaxy map and space effects: the map key opening
 * GalaxyMapScreen and asking for a sync, the server opening the map with SpaceSelfS2C, a
 * GalaxySyncS2C replacing ClientGalaxy's planets, and SpaceFx following SpaceFxS2C charge and
 * hyperdrive packets. Server packets go through SpaceNetwork to Game.serverPlayer(), and several
 * assertions read their effect with no tick in between, so the client handles them as they arrive.
 * ClientGalaxy and SpaceFx keep their state between tests, so tests that load planets or enter
 * space send an empty sync or rejoin the ground level afterwards. Tests that record game.errors()
 * compare it again at the end, so any error during handling or drawing fails them.
 */
package com.evsatec.client.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.space.GalaxyPlanet;
import com.evsatec.space.GalaxySyncS2C;
import com.evsatec.space.PlanetInfo;
import com.evsatec.space.PlanetStatus;
import com.evsatec.space.PlanetType;
import com.evsatec.space.SpaceActionC2S;
import com.evsatec.space.SpaceDims;
import com.evsatec.space.SpaceFxS2C;
import com.evsatec.space.SpaceSettings;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.space.SpaceSelfS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

class GalaxyMapScreenTest {
    @Test
    void theMapKeyOpensTheGalaxyMapAndAsksForASync() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Error count before the key press; the last assertion requires no new errors while the
        // map opens and draws.
        int errors = game.errors();
        // Frame with no screen open, the baseline the map frame must differ from by more than 5000
        // pixels.
        BufferedImage hud = game.frame();
        // Capture starts before the key press so the SYNC request sent on opening lands in this
        // list.
        List<SpaceActionC2S> sent = Game.capture(SpaceActionC2S.class);

        game.press("key.evsatec.galaxy_map");
        game.tick();

        assertInstanceOf(GalaxyMapScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("galaxy-map");
        assertTrue(Game.differingPixels(hud, shown) > 5000, "the map is drawn");
        assertTrue(sent.stream().anyMatch(m -> m.action == SpaceActionC2S.SYNC), "opening the map asks for a sync");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void inTheSpaceDimensionTheFrameDrawsTheMapTheServerOpens() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        BufferedImage hud = game.frame();
        // The current level is kept so the finally block can rejoin it and later tests are back on
        // the ground.
        ClientLevel ground = game.minecraft().f_91073_;
        // One alive planet is enough for the map to have something to draw; the test checks that
        // the frame changes, not where the planet lands.
        GalaxyPlanet namek = new GalaxyPlanet(new PlanetInfo("namek", "Namek", PlanetType.CRYSTAL, 2,
                new ResourceLocation("evsatec", "namek"), 0, 0, 300, PlanetStatus.ALIVE, 0, "", false, true),
                1000, 80, -400, 60, "", 0, 0, 0, false, 20, 0, 0x55FF99, 0);
        try {
            // the server sent the player to the space dimension: the client joins its level
            game.minecraft().joinLevel(new ClientLevel(game.minecraft().m_91403_(), SpaceDims.SPACE), game.player(),
                    game.minecraft().m_91403_());
            // Planets are synced first, then SpaceSelfS2C with its true flag, which
            // theServerCanOpenTheMap shows is enough on its own to open the map.
            SpaceNetwork.sendToPlayer(new GalaxySyncS2C(new SpaceSettings(), List.of(namek), System.currentTimeMillis()),
                    Game.serverPlayer());
            SpaceNetwork.sendToPlayer(new SpaceSelfS2C(0, 0, true), Game.serverPlayer());
            game.tick();

            assertInstanceOf(GalaxyMapScreen.class, Game.screen());
            BufferedImage shown = game.frame();
            Game.save("galaxy-map-in-space");
            assertTrue(Game.differingPixels(hud, shown) > 5000, "the map is drawn");
            assertEquals(errors, game.errors());
        } finally {
            // Rejoins the saved level and sends an empty planet list, so later tests start on the
            // ground with no synced planets.
            game.minecraft().joinLevel(ground, game.player(), game.minecraft().m_91403_());
            SpaceNetwork.sendToPlayer(new GalaxySyncS2C(new SpaceSettings(), List.of(), System.currentTimeMillis()),
                    Game.serverPlayer());
        }
    }

    @Test
    void theServerCanOpenTheMap() {
        Game.session();
        Game.closeScreen();
        SpaceNetwork.sendToPlayer(new SpaceSelfS2C(0, 0, true), Game.serverPlayer());
        // No tick between packet and assertion: the screen is expected to be open as soon as the
        // packet is handled.
        assertInstanceOf(GalaxyMapScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void theMapKeyBehindAnotherScreenDoesNothing() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // An inventory screen is put in front; the key press must leave it there instead of
        // swapping in the map.
        game.minecraft().m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(game.player()));
        game.press("key.evsatec.galaxy_map");
        game.tick();
        assertInstanceOf(net.minecraft.client.gui.screens.inventory.InventoryScreen.class, Game.screen());
        Game.closeScreen();
    }

    @Test
    void aSyncReplacesThePlanetsAndDropsACourseToAPlanetNoLongerSent() {
        Game.session();
        GalaxyPlanet namek = new GalaxyPlanet(new PlanetInfo("namek", "Namek", PlanetType.CRYSTAL, 2,
                new ResourceLocation("evsatec", "namek"), 0, 0, 300, PlanetStatus.ALIVE, 0, "", false, true),
                1000, 80, -400, 60, "", 0, 0, 0, false, 20, 0, 0x55FF99, 0);
        SpaceNetwork.sendToPlayer(new GalaxySyncS2C(new SpaceSettings(), List.of(namek), System.currentTimeMillis()),
                Game.serverPlayer());
        assertEquals("Namek", ClientGalaxy.planet("namek").info.name);
        assertTrue(ClientGalaxy.hasData());

        // Course set by hand to namek, which the next, empty sync no longer contains.
        ClientGalaxy.setCourse("namek");
        SpaceNetwork.sendToPlayer(new GalaxySyncS2C(new SpaceSettings(), List.of(), System.currentTimeMillis()),
                Game.serverPlayer());
        // The empty sync removed namek, so the course pointing at it is dropped to null.
        assertEquals(null, ClientGalaxy.course());
    }

    @Test
    void aChargeMakesThePlayerChargingAndCancelEndsIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // self is used as the packet's entity; selfCharging reporting true afterwards shows it
        // matches this client's player.
        int self = game.player().m_19879_();
        SpaceNetwork.sendToPlayer(SpaceFxS2C.simple(SpaceFxS2C.CHARGE, self, "namek", 100), Game.serverPlayer());
        assertTrue(SpaceFx.selfCharging());
        // Three ticks run the charge before it is cancelled, so cancel ends a charge that has been
        // running, not one just started.
        game.ticks(3);
        SpaceNetwork.sendToPlayer(SpaceFxS2C.simple(SpaceFxS2C.CANCEL, self, "namek", 0), Game.serverPlayer());
        assertTrue(!SpaceFx.selfCharging());
        assertEquals(errors, game.errors());
    }

    @Test
    void theHyperdriveDrawsItsTunnelUntilArrival() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        int self = game.player().m_19879_();
        SpaceNetwork.sendToPlayer(SpaceFxS2C.simple(SpaceFxS2C.HYPER_START, self, "", 100), Game.serverPlayer());
        // Five ticks and a frame let the tunnel draw while the hyperdrive runs; the saved image
        // shows it.
        game.ticks(5);
        game.frame();
        Game.save("space-hyperdrive");
        // hyperStart is read through Peek; a positive value marks a running hyperdrive.
        assertTrue((long) Peek.get(SpaceFx.class, "hyperStart") > 0);

        SpaceNetwork.sendToPlayer(SpaceFxS2C.simple(SpaceFxS2C.ARRIVE, self, "", 0), Game.serverPlayer());
        // ARRIVE sets hyperStart back to -1, the value that marks no hyperdrive.
        assertEquals(-1L, (long) Peek.get(SpaceFx.class, "hyperStart"));
        assertEquals(errors, game.errors());
    }
}
