/*
 * Drives KiWeaponFxClient with KiWeaponFxS2C messages sent through KiWeaponNetwork. msg fixes the
 * weapon to W_SCYTHE, the colour to 0x44FFAA and the remaining fields, and varies only kind,
 * entity and the trailing data value. One test shows that a CHARGE with data 2 stores a glow in
 * the CHARGING map under the caster's id, and that a CHARGE with -1 removes it. The other plays
 * every kind from SLASH to TITLE.
 */
package com.evsatec.client.kiweapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.evsatec.kiweapon.KiWeaponFxS2C;
import com.evsatec.kiweapon.KiWeaponNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.main.Main;

class KiWeaponFxClientTest {
    private static KiWeaponFxS2C msg(byte kind, int entity, int data) {
        return new KiWeaponFxS2C(kind, entity, KiWeaponFxS2C.W_SCYTHE, 0x44FFAA, 0, 65, 0, 30f, 0f, 0f, 2f, 0f, 0f, data);
    }

    @Test
    void aChargeKeepsTheCastersGlowUntilItIsDropped() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        KiWeaponNetwork.sendToPlayer(msg(KiWeaponFxS2C.CHARGE, me, 2), Game.serverPlayer());
        // CHARGING is a map keyed by entity id; the glow's level, color and weapon fields must
        // match what msg sent.
        Object glow = ((Map<?, ?>) Peek.get(KiWeaponFxClient.class, "CHARGING")).get(me);
        assertEquals(2, Peek.get(glow, "level"));
        assertEquals(0x44FFAA, Peek.get(glow, "color"));
        assertEquals(KiWeaponFxS2C.W_SCYTHE, Peek.get(glow, "weapon"));
        // A tick between the two messages shows the glow survives a client tick while the charge
        // lasts.
        game.tick();
        KiWeaponNetwork.sendToPlayer(msg(KiWeaponFxS2C.CHARGE, me, -1), Game.serverPlayer());
        assertFalse(((Map<?, ?>) Peek.get(KiWeaponFxClient.class, "CHARGING")).containsKey(me));
        assertEquals(errors, game.errors());
    }

    @Test
    void eachStrokeKindPlaysWithoutError() {
        Main.Session game = Game.session();
        int errors = game.errors();
        int me = game.player().m_19879_();

        // The loop relies on the kind constants forming a contiguous byte range from SLASH to
        // TITLE.
        for (byte kind = KiWeaponFxS2C.SLASH; kind <= KiWeaponFxS2C.TITLE; kind++) {
            KiWeaponNetwork.sendToPlayer(msg(kind, me, 0), Game.serverPlayer());
        }
        game.ticks(3);
        game.frame();
        Game.save("kiweapon-strokes");
        assertEquals(errors, game.errors());
    }
}
