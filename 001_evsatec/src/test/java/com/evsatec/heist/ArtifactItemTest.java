/*
 * Runs the artifact item's inventory tick twice for the test player. With the default
 * HeistHooks.validInInventory callback the stack keeps its count of 1; with a callback that
 * refuses it, the stack ends up empty.
 */
package com.evsatec.heist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

class ArtifactItemTest {
    @Test
    void theInventoryTickKeepsTheArtifactOnlyWhileTheHookAcceptsIt() {
        ServerPlayer player = Game.serverPlayer();
        ItemStack stack = HeistItems.displayStack("core");
        stack.m_41720_().m_6883_(stack, player.m_9236_(), player, 0, true);
        assertEquals(1, stack.m_41613_(), "accepted by default");

        HeistHooks.validInInventory = (holder, s) -> false;
        try {
            stack.m_41720_().m_6883_(stack, player.m_9236_(), player, 0, true);
        } finally {
            // Restored to accept-all, the default that the first tick relied on.
            HeistHooks.validInInventory = (holder, s) -> true;
        }
        assertTrue(stack.m_41619_(), "a refused artifact is wiped");
    }
}
