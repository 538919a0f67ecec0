/*
 * Starts the game and checks the sounds registered under the evsatec namespace: their exact count,
 * three sample paths among them, and the full id the door-open sound carries.
 */
package com.evsatec.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraftforge.registries.ForgeRegistries;

class GalaxySoundsTest {
    @Test
    void theThirtyEightSoundsAreRegistered() {
        // The shared game is started before the registry is read.
        Game.session();
        Set<String> ours = ForgeRegistries.SOUND_EVENTS.getKeys().stream().filter(id -> id.m_135827_().equals("evsatec"))
                .map(id -> id.m_135815_()).collect(Collectors.toSet());
        // The set goes into the failure message, so a wrong count shows which paths were found.
        assertEquals(38, ours.size(), ours.toString());
        assertTrue(ours.containsAll(Set.of("raid.broly.grito", "ship.door_locked", "worldevents.smoke")));
        assertEquals("evsatec:ship.door_open", GalaxySounds.SHIP_DOOR_OPEN.get().m_11660_().toString());
    }
}
