/*
 * Exercises the masters client on a live session: keys that send MasterActionC2S or MasterKeyC2S,
 * MasterHudS2C filling MastersClient.hud, MasterFxS2C effects with the rank-up banner, and
 * MasterStateS2C and AbilityAdminS2C opening MastersScreen and AbilityAdminScreen. Each test
 * starts capturing the outgoing packet type before acting, then checks its kind, slot, action or
 * text fields. The operator test ops the server player around a second try and always deops in
 * finally.
 */
package com.evsatec.client.masters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.masters.AbilityAdminC2S;
import com.evsatec.masters.AbilityAdminS2C;
import com.evsatec.masters.MasterActionC2S;
import com.evsatec.masters.MasterFxS2C;
import com.evsatec.masters.MasterHudS2C;
import com.evsatec.masters.MasterKeyC2S;
import com.evsatec.masters.MasterStateS2C;
import com.evsatec.masters.MastersNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

class MastersClientTest {
    /**
     * Four slots: 0 holds zanzoken and 2 holds mafuba, while 1 and 3 are empty strings. The
     * per-slot arrays line up by index, and selected picks which slot the HUD has chosen.
     */
    private static MasterHudS2C hud(int selected) {
        return new MasterHudS2C(true, new String[] {"zanzoken", "", "mafuba", ""}, new byte[] {1, 0, 2, 0},
                new int[4], new int[] {100, 0, 100, 0}, new int[] {10, 0, 30, 0}, selected, "", 0,
                "", "", 0, 0, 0, -1, 1);
    }

    @Test
    void theMastersKeyAsksTheServerToOpenTheSheet() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MasterActionC2S> sent = Game.capture(MasterActionC2S.class);
        game.press("key.evsatec.masters_menu");
        game.tick();
        assertEquals(1, sent.size());
        assertEquals(MasterActionC2S.OPEN, sent.get(0).action);
        // The key alone sends OPEN with n set to -1.
        assertEquals(-1, sent.get(0).n);
    }

    @Test
    void theCastKeyCastsTheSlotTheHudSelected() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MasterKeyC2S> sent = Game.capture(MasterKeyC2S.class);
        MastersNetwork.sendToPlayer(hud(2), Game.serverPlayer());
        // Reading ids back shows the HUD was stored before the key press.
        assertEquals("mafuba", MastersClient.hud.ids[2]);
        game.frame();
        Game.save("masters-ability-hud");

        game.press("key.evsatec.master_ability");
        game.tick();
        assertEquals(1, sent.size());
        assertEquals(MasterKeyC2S.CAST, sent.get(0).kind);
        // With selected at 2, the cast names slot 2, the mafuba entry.
        assertEquals(2, sent.get(0).slot);
    }

    @Test
    void theNextKeySelectsTheNextFilledSlot() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MasterKeyC2S> sent = Game.capture(MasterKeyC2S.class);
        MastersNetwork.sendToPlayer(hud(2), Game.serverPlayer());
        // Starting from slot 2, the one SELECT must skip the empty slot 3 and land on 0.
        game.press("key.evsatec.master_ability_next");
        game.tick();
        assertEquals(1, sent.size());
        assertEquals(MasterKeyC2S.SELECT, sent.get(0).kind);
        assertEquals(0, sent.get(0).slot, "slot 3 is empty, so it wraps to slot 0");
    }

    @Test
    void tappingTheComboSwitchKeySelectsTheNextEquippedCombo() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MasterActionC2S> sent = Game.capture(MasterActionC2S.class);
        // No abilities, but two equipped combos, wolf_fang then dragon_rush; one tap must pick
        // dragon_rush at index 1.
        MastersNetwork.sendToPlayer(new MasterHudS2C(true, new String[] {"", "", "", ""}, new byte[4], new int[4],
                new int[4], new int[4], 0, "", 0, "", "", 0, 0, 0, -1, 0, "", "", "",
                List.of(new MasterHudS2C.Loadout("wolf_fang", "Wolf Fang", "", 0xFFAA00),
                        new MasterHudS2C.Loadout("dragon_rush", "Dragon Rush", "", 0x55AAFF)), 0), Game.serverPlayer());

        game.press("key.evsatec.master_combo_switch");
        game.ticks(2);

        // Other MasterActionC2S packets may be captured during the two ticks, so the SELECT_COMBO
        // one is picked out by action.
        MasterActionC2S select = sent.stream().filter(m -> m.action == MasterActionC2S.SELECT_COMBO).findFirst().orElseThrow();
        assertEquals("dragon_rush", select.a);
        assertEquals(1, select.n);
    }

    @Test
    void aRankUpOnThePlayerShowsItsBanner() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int self = game.player().m_19879_();
        // The banner from before the packet is kept, so a banner left by an earlier test cannot
        // pass; a new object must appear.
        Object earlier = Peek.get(MasterFxClient.class, "banner");
        MastersNetwork.sendToPlayer(new MasterFxS2C(MasterFxS2C.RANK_UP, self, -1, 0, 70, 0, 60, 0xFFAA00, 3F, "Roshi",
                "evsatec.master.roshi"), Game.serverPlayer());
        game.ticks(5);
        assertNotNull(Peek.get(MasterFxClient.class, "banner"));
        assertNotSame(earlier, Peek.get(MasterFxClient.class, "banner"), "the rank-up banner is up");
        game.frame();
        Game.save("masters-rank-up");
    }

    @Test
    void everyAbilityEffectPlaysOnThePlayerWithoutError() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int self = game.player().m_19879_();
        int errors = game.errors();
        // Relies on the kind ids running contiguously from 0 to MOMENTUM; two ticks after each let
        // its effect start before the next arrives.
        for (byte kind = 0; kind <= MasterFxS2C.MOMENTUM; kind++) {
            MastersNetwork.sendToPlayer(new MasterFxS2C(kind, self, self, 0, 70, 0, 40, 0x66CCFF, 1F, "x"),
                    Game.serverPlayer());
            game.ticks(2);
        }
        // Sixty more ticks let every effect play on, so errors thrown while they run are counted.
        Game.save("masters-all-fx");
        game.ticks(60);
        assertEquals(errors, game.errors());
    }

    @Test
    void theServersTuningAnswerOpensTheOperatorScreen() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        MastersNetwork.sendToPlayer(new AbilityAdminS2C(true, new CompoundTag(), Component.m_237119_(), true),
                Game.serverPlayer());
        // The screen is checked without a tick, so it must open as soon as the answer is received.
        assertInstanceOf(AbilityAdminScreen.class, Game.screen());
        game.frame();
        Game.save("masters-ability-admin");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    /** Opens the sheet on its abilities tab and clicks where an operator's tune button is drawn. */
    private static List<AbilityAdminC2S> clickTune() {
        List<AbilityAdminC2S> sent = Game.capture(AbilityAdminC2S.class);
        CompoundTag view = new CompoundTag();
        view.m_128405_("Tab", MastersScreen.TAB_ABILITIES);
        MastersNetwork.sendToPlayer(new MasterStateS2C(true, view, Component.m_237119_(), true), Game.serverPlayer());
        // A frame is drawn before the click, and the screen is closed after it, so each call
        // starts with no screen and leaves none.
        Game.session().frame();
        Game.click(398, 56);
        Game.closeScreen();
        return sent;
    }

    @Test
    void theSheetsTuneButtonIsThereForAnOperatorOnly() {
        Game.session();
        Game.closeScreen();
        // The first try runs before any op, so no admin packet may go out.
        assertEquals(0, clickTune().size(), "a plain player has no tune button");

        ServerPlayer p = Game.serverPlayer();
        // op and deop take the player's profile; deop in finally keeps later tests running as a
        // plain player even when an assertion fails.
        p.f_8924_.m_6846_().op(p.m_36316_());
        try {
            List<AbilityAdminC2S> sent = clickTune();
            assertEquals(1, sent.size());
            // The tune button sends an admin packet whose Action tag is open.
            assertEquals("open", sent.get(0).tag.m_128461_("Action"));
        } finally {
            p.f_8924_.m_6846_().deop(p.m_36316_());
        }
    }

    @Test
    void theServersStateOpensTheSheetWhereAReadyTrialStarts() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        List<MasterActionC2S> sent = Game.capture(MasterActionC2S.class);
        // One master entry marks the player as a disciple whose trial is needed and ready, the
        // state in which the sheet offers a start button; Focus names the same id.
        CompoundTag master = new CompoundTag();
        master.m_128359_("Id", "roshi");
        master.m_128359_("Name", "Master Roshi");
        master.m_128379_("Disciple", true);
        master.m_128379_("TrialNeeded", true);
        master.m_128379_("TrialReady", true);
        ListTag masters = new ListTag();
        masters.add(master);
        CompoundTag view = new CompoundTag();
        view.m_128365_("Masters", masters);
        view.m_128359_("Focus", "roshi");
        MastersNetwork.sendToPlayer(new MasterStateS2C(true, view, Component.m_237119_(), true), Game.serverPlayer());
        assertInstanceOf(MastersScreen.class, Game.screen());
        game.frame();
        Game.save("masters-trial");
        Game.click(296, 200); // the trial's start button
        // The TRIAL action must carry the master's id, roshi, in a.
        MasterActionC2S trial = sent.stream().filter(m -> m.action == MasterActionC2S.TRIAL).findFirst().orElseThrow();
        assertEquals("roshi", trial.a);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void theComboKeyOnceBoundAsksForACombo() throws InterruptedException {
        Main.Session game = Game.session();
        Game.closeScreen();
        Thread.sleep(200); // past the shared cast window
        List<MasterKeyC2S> sent = Game.capture(MasterKeyC2S.class);
        MastersClient.COMBO.setKey(InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_F9)); // the player binds the unbound key
        KeyMapping.m_90854_();
        try {
            game.press("key.evsatec.master_combo");
            game.tick();
        } finally {
            // The key is restored and the mappings refreshed again, so later tests see COMBO
            // unbound.
            MastersClient.COMBO.setKey(InputConstants.f_84822_);
            KeyMapping.m_90854_();
        }
        assertEquals(1, sent.size());
        assertEquals(MasterKeyC2S.COMBO, sent.get(0).kind);
    }
}
