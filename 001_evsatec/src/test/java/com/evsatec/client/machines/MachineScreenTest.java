/*
 * Covers the machine screen on the client. The first test places a ROBOT_PAD in both the server
 * and client levels next to the player and swaps MachineHooks.use for a hook that answers with a
 * MachineViewS2C. It then uses the block on the server and checks the MachineScreen's position,
 * the Summon click, the OPEN polls during 40 ticks, and that the screen closes once the client
 * block is removed. The second test checks that a view arriving while an inventory screen is open
 * does not replace it.
 */
package com.evsatec.client.machines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.machines.MachineBlocks;
import com.evsatec.machines.MachineHooks;
import com.evsatec.machines.MachineNetwork;
import com.evsatec.machines.MachineType;
import com.evsatec.machines.net.MachineActionC2S;
import com.evsatec.machines.net.MachineViewS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class MachineScreenTest {
    @Test
    void usingAMachineOpensItsScreenWhichPollsTheServer() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The block goes into the server level and the client level alike, so the server-side use
        // and the client-side screen agree on the block.
        BlockPos pos = game.player().m_20183_().m_7918_(1, 0, 0);
        BlockState state = MachineBlocks.ROBOT_PAD.get().m_49966_();
        ServerLevel level = Game.serverPlayer().m_284548_();
        level.m_7731_(pos, state, 3);
        game.minecraft().f_91073_.m_7731_(pos, state, 3);
        List<MachineActionC2S> sent = Game.capture(MachineActionC2S.class);
        // MachineHooks.use is shared static state; this hook sends a view for the used position
        // and type, and the finally block always puts back a no-op so other tests never get this
        // view.
        MachineHooks.use = (player, l, p, type, be) -> {
            MachineViewS2C view = new MachineViewS2C();
            view.pos = p;
            // The machine type crosses as a byte holding its ordinal.
            view.type = (byte) type.ordinal();
            view.baseName = "Capsule Base";
            view.canUse = true;
            view.stats.add(new MachineViewS2C.Stat("evsatec.machines.stat.energy", "120", 0xFF7FE0FF));
            MachineNetwork.sendToPlayer(view, player);
        };
        try {
            // Uses the block on the server as the server player with the main hand, which reaches
            // the swapped hook and sends the view.
            level.m_8055_(pos).m_60664_(level, Game.serverPlayer(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            MachineHooks.use = (player, l, p, type, be) -> {};
        }

        MachineScreen screen = assertInstanceOf(MachineScreen.class, Game.screen());
        assertEquals(pos, screen.pos());
        BufferedImage shown = game.frame();
        Game.save("machine-robot-pad");
        Game.click(292, 205); // Summon
        assertTrue(sent.stream().anyMatch(m -> m.action == MachineActionC2S.SUMMON && m.pos.equals(pos)),
                "the summon button asks the server for the robot");
        // Forty ticks give the open screen time to send at least one OPEN request for this
        // position.
        game.ticks(40);
        assertTrue(sent.stream().anyMatch(m -> m.action == MachineActionC2S.OPEN && m.pos.equals(pos)),
                "the open screen polls the machine");
        assertEquals(errors, game.errors());

        // Removing the block on the client alone must close the screen; the server block is
        // removed afterwards to leave the level as it was.
        game.minecraft().f_91073_.m_7471_(pos, false);
        game.tick();
        assertNull(Game.screen(), "the screen closes when the machine is gone");
        level.m_7471_(pos, false);
    }

    @Test
    void aViewForAnotherScreenDoesNotReplaceIt() {
        Game.session();
        Game.closeScreen();
        game().minecraft().m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(game().player()));
        MachineViewS2C view = new MachineViewS2C();
        // A view left at its defaults is sent while the inventory screen is up; the open screen
        // must stay as it is.
        MachineNetwork.sendToPlayer(view, Game.serverPlayer());
        assertTrue(!(Game.screen() instanceof MachineScreen));
        Game.closeScreen();
    }

    private static Main.Session game() {
        return Game.session();
    }
}
