/*
 * Checks in one client session that the mod loads in its client mode without load errors and that
 * every overlay it registers is drawn at least once. A static listener records the id of each
 * overlay seen in a post-render event into DRAWN. The test clears that set, runs three ticks, then
 * compares it with the registered overlays whose namespace is "evsatec". The session's error count
 * is read before and after, so only new errors fail the test.
 */
package com.evsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.evsatec.testkit.Game;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;

class EvsaTecTest {
    /**
     * Filled by the listener below and read by the test; as a set it keeps each overlay id once,
     * however many frames draw it.
     */
    private static final Set<ResourceLocation> DRAWN = ConcurrentHashMap.newKeySet();

    static {
        // LOWEST priority and the receive-cancelled flag set to true let this listener still see
        // an overlay's post event after other listeners ran or cancelled it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiOverlayEvent.Post.class,
                e -> DRAWN.add(e.getOverlay().id()));
    }

    @Test
    void theStartRunsTheClientModeAndDrawsEveryOverlay() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Baseline taken after the screen closes, so errors from startup don't fail the last
        // assertion.
        int errors = game.errors();

        assertInstanceOf(EvsaTec.class, ModList.get().getModContainerById("evsatec").orElseThrow().getMod());
        assertFalse(EvsaTec.isFull(), "no server module: the client mode");
        assertEquals(0, ModLoader.get().getErrors(), "construction, subscribers and setup/registration events without error");

        // Cleared right before ticking so only overlays drawn during these three ticks count.
        DRAWN.clear();
        game.ticks(3);
        Game.save("start-hud");

        List<ResourceLocation> ours = GuiOverlayManager.getOverlays().stream().map(NamedGuiOverlay::id)
                .filter(id -> id.m_135827_().equals("evsatec")).toList();
        assertTrue(ours.size() > 60, "the mod's overlays are registered: " + ours.size());
        assertTrue(DRAWN.containsAll(ours), "every overlay drawn; missing: "
                + ours.stream().filter(id -> !DRAWN.contains(id)).toList());
        assertEquals(errors, game.errors(), "no error through ticks and frames");
    }
}
