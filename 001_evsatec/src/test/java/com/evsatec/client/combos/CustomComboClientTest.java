/*
 * Exercises the client side of custom combos. The editor test types the chat command and checks
 * that an open request goes out. It then answers with a state packet and a notice, and checks that
 * the editor opens on the answer and shows the notice as its toast. The effects tests send combo
 * effect packets for the local player. One checks that a forced play is stored under the player's
 * id with the name and length sent. The other loads a registry that declares a clone extra and
 * checks that a clone comes out and is drawn with the host's player renderer.
 */
package com.evsatec.client.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.armor3d.A3Bundle;
import com.evsatec.armor3d.Armor3DChunkS2C;
import com.evsatec.armor3d.Armor3DNetwork;
import com.evsatec.client.armor3d.A3Forced;
import com.evsatec.client.armor3d.Armor3DModels;
import com.evsatec.combos.ComboFormula;
import com.evsatec.combos.ComboFxS2C;
import com.evsatec.combos.ComboNetwork;
import com.evsatec.combos.CustomComboC2S;
import com.evsatec.combos.CustomComboNoticeS2C;
import com.evsatec.combos.CustomComboStateS2C;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

class CustomComboClientTest {
    @Test
    void theEditorCommandAsksTheServerAndOpensOnItsAnswer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<CustomComboC2S> sent = Game.capture(CustomComboC2S.class);
        int errors = game.errors();

        game.chat("/combos editor");
        // Two ticks let the command run and its request reach the capture before the first
        // captured action is read.
        game.ticks(2);
        assertEquals(CustomComboC2S.OPEN, sent.get(0).action);
        // The state reply lists one combo, Meteor Chain; the editor must open on this reply and
        // CustomComboClient.state must hold the combo.
        ComboNetwork.sendToPlayer(new CustomComboStateS2C(true, true, true, "", new ComboFormula.Params(), 5, 24,
                50_000, 30, 1000, 5, 500, true, false, List.of("punch"), List.of(), List.of(),
                List.of(new CustomComboStateS2C.Entry("c1", "Meteor Chain", "Dev", "LLRK", "punch", "none", "", "", 2, 1.4,
                        8, 1.0, 10, 2000, 0, CustomComboStateS2C.OK, ""))), Game.serverPlayer());
        assertInstanceOf(ComboEditorScreen.class, Game.screen());
        assertEquals("Meteor Chain", CustomComboClient.state.combos.get(0).name());
        ComboNetwork.sendToPlayer(new CustomComboNoticeS2C(true, Component.m_237113_("Saved")), Game.serverPlayer());
        assertEquals("Saved", ((Component) Peek.get(Game.screen(), "toast")).getString());
        game.frame();
        Game.save("combo-editor");

        Game.closeScreen();
        assertEquals(errors, game.errors());
    }

    @Test
    void comboEffectsPlayTheMoveOnThePerformer() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        ComboNetwork.sendToPlayer(new ComboFxS2C(me, "combo_rush", 6, "", 0, "", 0, 0xFFAA00), Game.serverPlayer());

        // A3Forced keeps its plays in a private map keyed by entity id; the entry for this player
        // must carry the move name and the 6 ticks that were sent.
        Object play = ((Map<?, ?>) Peek.get(A3Forced.class, "PLAYS")).get(me);
        assertEquals("combo_rush", Peek.get(play, "name"));
        assertEquals(6, Peek.get(play, "ticks"));
        game.ticks(8);
        assertEquals(errors, game.errors());
    }

    @Test
    void comboClonesAreDrawnWithTheHostsPlayerBody() throws Exception {
        Main.Session game = Game.session();
        int errors = game.errors();
        // The registry declares a clone extra named clon with one copy; it is packed as
        // registry.json and sent as one armor chunk packet.
        byte[] registry = "{\"combo_extras\":{\"clon\":{\"copies\":1}}}".getBytes(StandardCharsets.UTF_8);
        Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(34, 0, 1, A3Bundle.pack(Map.of("registry.json", registry))), Game.serverPlayer());
        try {
            game.frame(); // the server's registry is read at the start of a frame
            // Asks for the clon extra for 12 ticks. Three ticks later the clone list must not be
            // empty and the dmzFailed flag must still be false.
            ComboNetwork.sendToPlayer(new ComboFxS2C(game.player().m_19879_(), "", 1, "", 0, "clon", 12, 0xFFAA00), Game.serverPlayer());
            game.ticks(3);
            assertFalse(((List<?>) Peek.get(ComboPuppets.class, "LIVE")).isEmpty(), "the clone is out");
            assertFalse((Boolean) Peek.get(ComboPuppets.class, "dmzFailed"), "drawn with the host's player renderer");
            game.ticks(12);
        } finally {
            Armor3DModels.setServerFiles(Map.of());
            Armor3DModels.rebuild();
        }
        assertEquals(errors, game.errors());
    }
}
