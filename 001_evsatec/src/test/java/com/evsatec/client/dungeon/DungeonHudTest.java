/*
 * Tests the dungeon HUD against server snapshots. A helper builds a snapshot of a run with horde
 * and boss stages in a given state. The tests check that a running snapshot is stored in
 * DungeonHud's private data field and drawn, and that the off snapshot clears that field. They
 * also check that a loading snapshot keeps its state and closes an open dungeon building screen.
 * Each test ends by sending off so the panel does not stay up for the tests after it.
 */
package com.evsatec.client.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.buildings.BuildingViewS2C;
import com.evsatec.client.buildings.BuildingScreen;
import com.evsatec.dungeon.DungeonHudS2C;
import com.evsatec.dungeon.DungeonNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

class DungeonHudTest {
    /**
     * Only the state byte varies; the rest describes the same run titled Red Ribbon with its
     * objective text.
     */
    private static DungeonHudS2C hud(byte state) {
        return new DungeonHudS2C(true, Component.m_237113_("Red Ribbon"), "ribbon", 0x3366CC, 3,
                List.of(DungeonHudS2C.HORDE, DungeonHudS2C.BOSS), 1, state, Component.m_237113_("Defeat the boss"),
                0.5F, 2, 3, 120);
    }

    @Test
    void aRunningSnapshotDrawsThePanelAndOffHidesIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();

        DungeonNetwork.sendToPlayer(hud(DungeonHudS2C.RUNNING), Game.serverPlayer());
        game.frame();
        Game.save("dungeon-hud");
        assertEquals("Red Ribbon", ((DungeonHudS2C) Peek.get(DungeonHud.class, "data")).title.getString());

        // The field is checked right after the send with no tick, so off must clear data at once.
        DungeonNetwork.sendToPlayer(DungeonHudS2C.off(), Game.serverPlayer());
        assertNull(Peek.get(DungeonHud.class, "data"), "off hides the panel");
        assertEquals(errors, game.errors());
    }

    @Test
    void aLoadingSnapshotDrawsTheCard() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        DungeonNetwork.sendToPlayer(hud(DungeonHudS2C.LOADING), Game.serverPlayer());
        game.frame();
        Game.save("dungeon-loading");
        assertEquals(DungeonHudS2C.LOADING, ((DungeonHudS2C) Peek.get(DungeonHud.class, "data")).state);
        DungeonNetwork.sendToPlayer(DungeonHudS2C.off(), Game.serverPlayer());
        assertEquals(errors, game.errors());
    }

    @Test
    void enteringLoadingClosesTheOpenDungeonBuildingScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Opens a building screen for the dungeon building so the loading snapshot has a screen to
        // close.
        game.minecraft().m_91152_(new BuildingScreen(new BuildingViewS2C(true, "dungeon", BlockPos.f_121853_, 0x3366CC,
                Component.m_237113_("Dungeon"), Component.m_237119_(), 1, 3, List.of(), List.of(), Component.m_237119_(),
                0, List.of(), 0, false)));
        DungeonNetwork.sendToPlayer(hud(DungeonHudS2C.LOADING), Game.serverPlayer());
        assertNull(Game.screen(), "the dungeon's building screen closes for the loading card");
        DungeonNetwork.sendToPlayer(DungeonHudS2C.off(), Game.serverPlayer());
    }
}
