/*
 * Checks the client-side presence and fragment tallies by driving them through the game. One test
 * sends a presence batch from the server side and reads the counts per universe and per planet.
 * The other puts a fragment stack into the player's inventory, ticks, calls Fragments.refresh()
 * and reads the fragment count per universe.
 */
package com.evsatec.client.multiverse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.evsatec.multiverse.UniverseFragmentItem;
import com.evsatec.space.PresenceS2C;
import com.evsatec.space.SpaceNetwork;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.world.item.ItemStack;

class PresenceTest {
    @Test
    void aPresenceBatchCountsPlayersPerUniverseAndPlanet() {
        Game.session();
        PresenceS2C.Entry alice = new PresenceS2C.Entry(UUID.randomUUID(), "Alice", 3, "namek", false, 10, 20, "evsatec:namek");
        // Bob is also in universe 3, so he counts toward count(3), but his planet string is empty,
        // so onPlanet("namek") must return only Alice.
        PresenceS2C.Entry bob = new PresenceS2C.Entry(UUID.randomUUID(), "Bob", 3, "", true, 0, 0, "evsatec:space");
        SpaceNetwork.sendToPlayer(new PresenceS2C(List.of(alice, bob)), Game.serverPlayer());

        assertEquals(2, Presence.count(3));
        assertEquals(0, Presence.count(4));
        assertEquals(List.of("Alice"), Presence.onPlanet("namek").stream().map(PresenceS2C.Entry::name).toList());
    }

    @Test
    void carriedFragmentsAreCountedPerUniverse() {
        Main.Session game = Game.session();
        // The stack goes into the last index of the list, and the finally block writes
        // ItemStack.f_41583_ back into that index whatever the assertions do.
        int slot = game.player().m_150109_().f_35974_.size() - 1;
        game.player().m_150109_().f_35974_.set(slot, UniverseFragmentItem.stack(4, 3));
        try {
            // The tick comes before Fragments.refresh(). The expected 3 for universe 4 matches the
            // two arguments given to stack(4, 3).
            game.tick();
            Fragments.refresh();
            assertEquals(3, Fragments.count(4));
        } finally {
            game.player().m_150109_().f_35974_.set(slot, ItemStack.f_41583_);
        }
    }
}
