/*
 * Checks the claim map client: opening it by key, drawing a map the server sends, and turning
 * single clicks and shift-drag selections into claim actions. It also covers the trust screen,
 * border requests, notices, refresh and border-only answers. Most tests send a map built by
 * map(flags) and read the client's replies from captured ClaimActionC2S, ClaimMapRequestC2S or
 * ClaimTrustC2S lists. Screen coordinates assume the map's middle at 134,129 shows chunk 0,0, and
 * that each chunk cell is 194 / 17 = 11 pixels wide, so chunk 1,0 sits at x 145.
 */
package com.evsatec.client.claims;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.claims.ClaimActionC2S;
import com.evsatec.claims.ClaimMapRequestC2S;
import com.evsatec.claims.ClaimMapS2C;
import com.evsatec.claims.ClaimNetwork;
import com.evsatec.claims.ClaimNoticeS2C;
import com.evsatec.claims.ClaimTrustC2S;
import com.evsatec.claims.ClaimTrustS2C;
import com.evsatec.testkit.Game;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.ChunkPos;

class ClaimClientTest {
    /** A 5x5 map around chunk 0,0 (the player's), every chunk free except 1,0 which is the player's own. */
    private static ClaimMapS2C map(int flags) {
        // Radius 2 gives (2*2+1)^2 = 25 cells, stored row by row. Index 2 * 5 + 3 = 13 is row 2,
        // the centre row, at column 3, one right of the centre column: chunk 1,0.
        byte[] states = new byte[25];
        int[] refs = new int[25];
        Arrays.fill(refs, -1);
        states[2 * 5 + 3] = 1;
        return new ClaimMapS2C("minecraft:overworld", 0, 0, 2, (byte) 0, states, refs, new UUID[0], new String[0],
                new String[0], 1, 10, 8, 12, 64, 0, 0, flags);
    }

    /**
     * Flags for a map the client opens and lets the player claim on. The border-only test sends
     * just FLAG_ENABLED, and no screen opens then.
     */
    private static final int OPEN = ClaimMapS2C.FLAG_ENABLED | ClaimMapS2C.FLAG_CLAIMABLE | ClaimMapS2C.FLAG_OPEN;

    @Test
    void theClaimMapKeyOpensTheMapWhichAsksForItsChunks() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ClaimMapRequestC2S> sent = Game.capture(ClaimMapRequestC2S.class);
        // Rebound before the press and reset in the finally, so a failure cannot leave F8 bound
        // for later tests.
        ClaimClient.KEY.setKey(InputConstants.m_84827_(GLFW.GLFW_KEY_F8, 0)); // the player binds it (unbound by default)
        try {
            game.press("key.evsatec.claim_map");
            game.tick();
        } finally {
            ClaimClient.KEY.setKey(InputConstants.f_84822_);
        }
        assertInstanceOf(ClaimMapScreen.class, Game.screen());
        // Opening the screen must send a MAP request as the first captured message.
        assertEquals(ClaimMapRequestC2S.MAP, sent.get(0).purpose);
        Game.closeScreen();
    }

    @Test
    void anOpenMapIsDrawnAndAClickClaimsTheChunkUnderIt() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        assertInstanceOf(ClaimMapScreen.class, Game.screen());
        game.frame();
        Game.save("claims-map");

        List<ClaimActionC2S> sent = Game.capture(ClaimActionC2S.class);
        Game.click(134, 129); // the middle of the map: chunk 0,0
        // One click on a free chunk sends a single CLAIM at once, whose chunk list holds only the
        // packed 0,0 position.
        assertEquals(1, sent.size());
        assertEquals(ClaimActionC2S.CLAIM, sent.get(0).action);
        assertArrayEquals(new long[] {ChunkPos.m_45589_(0, 0)}, sent.get(0).chunks);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void claimingYourOwnChunkIsRefusedLocally() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        game.frame();
        List<ClaimActionC2S> sent = Game.capture(ClaimActionC2S.class);
        // Integer division: 194 / 17 = 11 pixels per chunk, so x 145 is one cell right of the
        // centre.
        int cell = 194 / 17; // at the default zoom 17 chunks span the 194 px map
        Game.click(134 + cell, 129); // chunk 1,0: already yours
        // State 1 marks the player's own chunk in map(), so the screen must drop the click without
        // sending anything.
        assertTrue(sent.isEmpty());
        Game.closeScreen();
    }

    @Test
    void theTrustScreenListsAndAddsAPlayer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        List<ClaimTrustC2S> sent = Game.capture(ClaimTrustC2S.class);
        // Buttons are found by their translation key. Opening the trust screen must first ask the
        // server for the list.
        Game.click("evsatec.claims.map.button.trust");
        assertInstanceOf(ClaimTrustScreen.class, Game.screen());
        assertEquals(ClaimTrustC2S.LIST, sent.get(0).action);

        ClaimNetwork.sendToPlayer(new ClaimTrustS2C(new UUID[] {UUID.randomUUID()}, new String[] {"Krillin"}, 8), Game.serverPlayer());
        // The trust reply is applied to client state at once, so its first name can be read
        // without a tick.
        assertEquals("Krillin", ClaimClient.trustedNames()[0]);
        // Characters are typed one by one. The add button must then send them as the name, with
        // action ADD.
        for (char c : "Yamcha".toCharArray()) game.minecraft().typeChar(c, 0);
        Game.click("evsatec.claims.trust.add");
        ClaimTrustC2S add = sent.get(sent.size() - 1);
        assertEquals(ClaimTrustC2S.ADD, add.action);
        assertEquals("Yamcha", add.name);
        Game.closeScreen();
    }

    @Test
    void bordersOnAskForTheBorderRingEachRefresh() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        List<ClaimMapRequestC2S> sent = Game.capture(ClaimMapRequestC2S.class);
        // The button labelled borders_off turns borders on. After the screen closes, one tick must
        // produce a BORDERS request with radius 7.
        Game.click("evsatec.claims.map.button.borders_off");
        Game.closeScreen();
        game.tick();
        try {
            assertTrue(ClaimClient.borders());
            assertTrue(sent.stream().anyMatch(m -> m.purpose == ClaimMapRequestC2S.BORDERS && m.radius == 7));
        } finally {
            // Toggled back in the finally so borders stay off for the other tests.
            ClaimClient.toggleBorders();
        }
    }

    @Test
    void aNoticeWithNoClaimScreenGoesToTheActionBar() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(new ClaimNoticeS2C(true, "evsatec.claims.ok.claimed", new String[] {"1"}, new long[0]),
                Game.serverPlayer());
        // No claim screen is open here, so the notice's key must appear in the action bar message.
        assertTrue(game.minecraft().f_91065_.overlayMessage().getString().contains("evsatec.claims.ok.claimed"));
    }

    @Test
    void aShiftDragPaintsASelectionThatEnterClaimsAndEscCancels() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        game.frame();
        List<ClaimActionC2S> sent = Game.capture(ClaimActionC2S.class);
        var screen = Game.screen();
        int cell = 194 / 17;
        // Shift is held only around press, drag and release. It is released in the finally so it
        // cannot stay down.
        game.minecraft().pressKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0); // shift held
        try {
            // Press one cell above the centre, chunk 0,-1, drag down by one cell to the centre,
            // then release.
            screen.m_6375_(134, 129 - cell, 0); // chunk 0,-1
            screen.m_7979_(134, 129, 0, 0, cell); // down to chunk 0,0
            screen.m_6348_(134, 129, 0);
        } finally {
            game.minecraft().releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        }
        assertTrue(sent.isEmpty(), "two chunks wait for a confirm");
        Game.tap(GLFW.GLFW_KEY_ENTER); // Enter
        assertEquals(1, sent.size());
        assertEquals(ClaimActionC2S.CLAIM, sent.get(0).action);
        // Compared as sets, so the order of the two chunks in the message does not matter.
        assertEquals(java.util.Set.of(ChunkPos.m_45589_(0, -1), ChunkPos.m_45589_(0, 0)),
                java.util.Set.of(sent.get(0).chunks[0], sent.get(0).chunks[1]));

        game.minecraft().pressKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        try {
            // A second two-cell drag, from chunk -1,0 to -2,0. Esc must drop it, so the Enter that
            // follows sends nothing and the map stays open.
            screen.m_6375_(134 - cell, 129, 0);
            screen.m_7979_(134 - 2 * cell, 129, 0, -cell, 0);
            screen.m_6348_(134 - 2 * cell, 129, 0);
        } finally {
            game.minecraft().releaseKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0);
        }
        Game.tap(GLFW.GLFW_KEY_ESCAPE); // Esc drops the selection
        Game.tap(GLFW.GLFW_KEY_ENTER);
        assertEquals(1, sent.size());
        assertInstanceOf(ClaimMapScreen.class, Game.screen(), "Esc cancelled the selection, not the map");
        Game.closeScreen();
    }

    @Test
    void refreshAsksForTheMapAgain() {
        Main.Session game = Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(OPEN), Game.serverPlayer());
        List<ClaimMapRequestC2S> sent = Game.capture(ClaimMapRequestC2S.class);
        Game.click("evsatec.claims.map.button.refresh");
        assertEquals(1, sent.size());
        assertEquals(ClaimMapRequestC2S.MAP, sent.get(0).purpose);
        // The refresh request must carry centre x 0.
        assertEquals(0, sent.get(0).centerX);
        Game.closeScreen();
    }

    @Test
    void aBorderOnlyAnswerNeitherOpensNorReplacesTheMap() {
        Game.session();
        Game.closeScreen();
        ClaimNetwork.sendToPlayer(map(ClaimMapS2C.FLAG_ENABLED), Game.serverPlayer());
        // The map the client holds now, radius 2, is kept to compare with after the border-only
        // answer.
        ClaimMapS2C kept = ClaimClient.map();
        byte[] states = new byte[9];
        int[] refs = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        // A radius 1 answer with purpose BORDERS and nine cells. It must neither replace the held
        // map nor open a screen.
        ClaimNetwork.sendToPlayer(new ClaimMapS2C("minecraft:overworld", 0, 0, 1, ClaimMapRequestC2S.BORDERS, states, refs,
                new UUID[0], new String[0], new String[0], 0, 10, 8, 12, 64, 0, 0, ClaimMapS2C.FLAG_ENABLED), Game.serverPlayer());
        assertEquals(kept.radius, ClaimClient.map().radius);
        assertEquals(null, Game.screen());
    }
}
