/*
 * Checks the markup parsing behind board lines and HudText.pieces. It covers & colour codes, hex
 * colours, <b> bold tags with backslash escapes, the <right> split into two columns, and tags for
 * effects, verbatim text, small caps, badges and images. Those tags must become pieces with effect
 * data instead of showing as text.
 */
package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.evsatec.net.BoardS2C;
import com.evsatec.net.GalaxyNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

class HudTextTest {
    @Test
    void boardLinesCarryTheirMarkupStylesAndSplitAtRight() {
        Game.session();
        GalaxyNetwork.sendToPlayer(new BoardS2C(true, "", List.of("&6Galaxy"), 5,
                List.of("&#FF0000Red <b>Bold</b> \\<b>", "Rank<right>S")), Game.serverPlayer());
        // The model is read right after the packet is sent, so the board message must be applied
        // as it arrives.
        BoardClient.Model model = BoardClient.model();
        assertEquals("Galaxy", model.title().getString());
        assertEquals("S", model.lines().get(1)[1].getString());
        // Index 0 is the left part of the first line; that line has no <right>, so only its left
        // part holds text.
        Component line = model.lines().get(0)[0];
        List<String> runs = new ArrayList<>();
        // Records each styled run as its text, then its colour in hex or - when unset, then its
        // bold flag.
        line.m_7451_((style, text) -> {
            runs.add(text + "|" + (style.m_131135_() == null ? "-" : Integer.toHexString(style.m_131135_().m_131265_()))
                    + "|" + style.m_131154_());
            return Optional.empty();
        }, Style.f_131099_);
        assertEquals("Red Bold <b>", line.getString(), "an escaped tag stays literal");
        // The first run is "Red " in the hex colour without bold; the bold run keeps the same
        // colour, so <b> adds bold without resetting the colour.
        assertEquals("Red |ff0000|false", runs.get(0));
        assertTrue(runs.stream().anyMatch(r -> r.startsWith("Bold|ff0000|true")), runs.toString());
        // Hides the board again so the board sent above does not carry into other tests.
        GalaxyNetwork.sendToPlayer(BoardS2C.hidden(), Game.serverPlayer());
    }

    @Test
    void effectAndVerbatimTagsApplyInsteadOfShowingAsText() {
        Game.session();
        List<HudText.Piece> pieces = HudText.pieces("<fx:flow:#FF0000:#0000FF>Hi</fx> <v>x</v>");
        // Two pieces are expected: the flow effect over Hi, then the plain space joined with the
        // verbatim x to give " x".
        assertEquals(2, pieces.size(), pieces.toString());
        assertEquals("flow", pieces.get(0).fx().type);
        assertEquals("Hi", pieces.get(0).fxText());
        assertEquals(" x", pieces.get(1).text().getString());
    }

    @Test
    void smallCapsBadgeColoursAndImagesParseInsteadOfShowingAsText() {
        Game.session();
        List<HudText.Piece> pieces = HudText.pieces("<sc>Hi</sc><badge:VIP|t=#FF0000,#00FF00><img:rank.png|h=9>");
        assertEquals(3, pieces.size(), pieces.toString());
        // Small caps turns Hi into ʜɪ, the badge keeps its two colour stops, and the image piece
        // keeps its file name.
        assertEquals("ʜɪ", pieces.get(0).text().getString());
        assertEquals(2, pieces.get(1).fx().stops.length);
        assertEquals("rank.png", pieces.get(2).fx().image);
    }
}
