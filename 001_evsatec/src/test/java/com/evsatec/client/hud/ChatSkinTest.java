/*
 * Checks that a chat line is drawn by the overlay with id evsatec:galaxy_chat instead of the
 * vanilla chat panel overlay. A static listener records the id of every GUI overlay whose
 * post-render event fires. The test then checks that recorded set after a single frame.
 */
package com.evsatec.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

class ChatSkinTest {
    /**
     * A concurrent key set, so adds from the listener and clears from the test need no extra
     * locking.
     */
    private static final Set<String> DRAWN = ConcurrentHashMap.newKeySet();

    static {
        // Registered at LOWEST priority with the true flag, so cancelled events are also received
        // and every drawn overlay is recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiOverlayEvent.Post.class,
                e -> DRAWN.add(e.getOverlay().id().toString()));
    }

    @Test
    void aChatLineIsDrawnByTheThemedChatInsteadOfTheVanillaPanel() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        BufferedImage before = game.frame();

        Game.mc().f_91065_.m_93076_().m_93785_(Component.m_237113_("Welcome to DB Galaxy, Dev!"));
        // Cleared after the chat line is added and before the frame, so the set holds only the
        // overlays drawn in that one frame.
        DRAWN.clear();
        BufferedImage shown = game.frame();
        Game.save("chat-skin");

        // More than 200 differing pixels show that the new chat line was drawn.
        assertTrue(Game.differingPixels(before, shown) > 200, "the line is drawn");
        assertTrue(DRAWN.contains("evsatec:galaxy_chat"));
        assertFalse(DRAWN.contains(VanillaGuiOverlay.CHAT_PANEL.id().toString()), "the vanilla chat panel is replaced");
        assertEquals(errors, game.errors());
    }
}
