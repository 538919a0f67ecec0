package com.evsatec.combos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

/** Armor-combo and heavy-attack requests, whose client jobs need 3D armor sets no test world has, cross the channel intact. */
class ComboNetworkTest {
    @Test
    void armorComboAndHeavyAttackRequestsReachTheServerModule() {
        Game.session();
        List<ArmorComboC2S> armor = Game.capture(ArmorComboC2S.class);
        List<HeavyAttackC2S> heavy = Game.capture(HeavyAttackC2S.class);

        ComboNetwork.sendToServer(new ArmorComboC2S("armor:saiyan_elite", true));
        ComboNetwork.sendToServer(new HeavyAttackC2S("weapon:z_sword", 2, 9321));

        assertEquals("armor:saiyan_elite", armor.get(0).id);
        assertEquals(true, armor.get(0).on);
        assertEquals("weapon:z_sword", heavy.get(0).source);
        assertEquals(2, heavy.get(0).index);
        assertEquals(9321, heavy.get(0).target);
    }
}
