/*
 * Checks the mentor client. A MentorStateS2C with a console view opens MentorScreen, and its
 * invite button sends INVITE with the candidate's Id. A MentorAssistS2C adds particles and plays a
 * sound, and a view carrying InviteFrom lets the accept button send ACCEPT. Buttons are clicked by
 * translation key through Game.click rather than by screen position.
 */
package com.evsatec.client.mentor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evsatec.mentor.MentorActionC2S;
import com.evsatec.mentor.MentorAssistS2C;
import com.evsatec.mentor.MentorNetwork;
import com.evsatec.mentor.MentorStateS2C;
import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

class MentorScreenTest {
    @Test
    void theServerOpensTheConsoleAndInvitingACandidateIsSent() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage hud = game.frame();
        int errors = game.errors();
        List<MentorActionC2S> sent = Game.capture(MentorActionC2S.class);
        // The console view is an NBT compound with CanMentor, MaxStudents set to 3, and a
        // Candidates list holding one entry with Name, Level and Id.
        CompoundTag view = new CompoundTag();
        view.m_128379_("CanMentor", true);
        view.m_128405_("MaxStudents", 3);
        CompoundTag candidate = new CompoundTag();
        candidate.m_128359_("Name", "Gohan");
        candidate.m_128405_("Level", 12);
        candidate.m_128359_("Id", "c-1");
        ListTag candidates = new ListTag();
        candidates.add(candidate);
        view.m_128365_("Candidates", candidates);

        MentorNetwork.sendToPlayer(new MentorStateS2C(true, view, Component.m_237119_(), true), Game.serverPlayer());
        // One tick passes after the state arrives before the screen is checked.
        game.tick();

        assertInstanceOf(MentorScreen.class, Game.screen());
        BufferedImage shown = game.frame();
        Game.save("mentor-console");
        // More than 1000 changed pixels against the earlier frame counts as the console being
        // drawn.
        assertTrue(Game.differingPixels(hud, shown) > 1000, "the console is drawn");

        Game.click("evsatec.mentor.btn_invite");
        // Only the newest captured message is checked, so anything sent before the click does not
        // affect it; its text must be the candidate's Id, c-1, not the name.
        assertEquals(MentorActionC2S.INVITE, sent.get(sent.size() - 1).action);
        assertEquals("c-1", sent.get(sent.size() - 1).text);
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aMentorAssistAppearsWithABurstAndASound() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // Particle and sound counts are taken first, so the assertions need only an increase after
        // one tick.
        int particles = Game.mc().f_91061_.particles().size();
        int sounds = Game.mc().m_91106_().played().size();
        LocalPlayer me = game.player();

        MentorNetwork.sendToPlayer(new MentorAssistS2C(777, me.m_19879_(), MentorAssistS2C.PLAYER, me.m_20185_() + 2, me.m_20186_(),
                me.m_20189_(), 180f, 60, -1, 0xFF66CCFF, "Piccolo", "", "", "", false, 0xFFFFFF), Game.serverPlayer());
        game.tick();

        assertTrue(Game.mc().f_91061_.particles().size() > particles, "the arrival burst");
        assertTrue(Game.mc().m_91106_().played().size() > sounds, "the arrival sound");
        game.frame();
        Game.save("mentor-assist");
        assertEquals(errors, game.errors());
    }

    @Test
    void anInvitedStudentAcceptsFromTheStudentPage() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<MentorActionC2S> sent = Game.capture(MentorActionC2S.class);
        CompoundTag view = new CompoundTag();
        view.m_128359_("InviteFrom", "Piccolo");
        // Only InviteFrom is set, along with a plain text message; that view must still offer the
        // accept button.
        MentorNetwork.sendToPlayer(new MentorStateS2C(true, view, Component.m_237113_("Piccolo invites you"), true), Game.serverPlayer());
        game.tick();

        Game.click("evsatec.mentor.btn_accept");

        // The first captured message must already be ACCEPT, so nothing else went out between the
        // state and the click.
        assertEquals(MentorActionC2S.ACCEPT, sent.get(0).action);
        Game.closeScreen();
    }
}
