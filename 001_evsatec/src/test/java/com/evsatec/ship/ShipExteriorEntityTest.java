/*
 * Checks that a hull given a move update of two steps glides there: halfway in the first
 * coordinate after one tick, exactly on the target position and yaw after the second, and still
 * after a third.
 */
package com.evsatec.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.evsatec.npc.GalaxyEntities;
import com.evsatec.testkit.Game;

class ShipExteriorEntityTest {
    @Test
    void aMoveFromTheServerGlidesTheHullThereOverItsSteps() {
        var level = Game.mc().f_91073_;
        var hull = new ShipExteriorEntity(GalaxyEntities.SHIP_EXTERIOR.get(), level);
        hull.m_6034_(0, 100, 0);
        hull.m_6453_(20, 110, -8, 90f, 10f, 2, false); // the client's move update, two steps

        hull.m_8119_();
        // The start is 0 and the target is 20 over 2 steps, so one step lands on 0 + (20 − 0) / 2
        // = 10.
        assertEquals(10, hull.m_20185_(), 1e-6, "halfway after the first step");
        // Only bounds are checked here: the value must lie strictly between the start 100 and the
        // target 110.
        assertTrue(hull.m_20186_() > 100 && hull.m_20186_() < 110);
        hull.m_8119_();
        assertEquals(20, hull.m_20185_(), 1e-6);
        assertEquals(110, hull.m_20186_(), 1e-6);
        assertEquals(-8, hull.m_20189_(), 1e-6);
        assertEquals(90f, hull.m_146908_(), 1e-4);
        // With no steps left, a further tick must not move it.
        hull.m_8119_();
        assertEquals(20, hull.m_20185_(), 1e-6, "then it stays");
    }
}
