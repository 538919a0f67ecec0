/*
 * Drives the running client through building and ship features by sending server-to-client
 * messages to the test's server player, then checking screens, client state, rendered frames and
 * the client-to-server messages captured in reply. Several tests note the session's error count
 * first and require it unchanged at the end. Frames are compared by counting pixels that differ
 * from a frame taken before the message. Overlay ids drawn in a frame are collected in one static
 * set shared by all tests. Tests that leave the client at a helm, in a cinema or in another level
 * undo that at the end, because every test runs on the same client.
 */
package com.evsatec.client.buildings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.evsatec.buildings.BuildingActionC2S;
import com.evsatec.buildings.BuildingBlocks;
import com.evsatec.buildings.BuildingCapsuleItem;
import com.evsatec.buildings.BuildingNetwork;
import com.evsatec.buildings.BuildingType;
import com.evsatec.buildings.BuildingViewS2C;
import com.evsatec.buildings.ShipContextS2C;
import com.evsatec.buildings.ShipControlC2S;
import com.evsatec.buildings.ShipControlS2C;
import com.evsatec.buildings.ShipFixtures;
import com.evsatec.buildings.ShipFlightS2C;
import com.evsatec.buildings.ShipFlightInputC2S;
import com.evsatec.buildings.ShipFlightStateS2C;
import com.evsatec.buildings.ShipGuideS2C;
import com.evsatec.buildings.ShipHitS2C;
import com.evsatec.buildings.ShipOverloadS2C;
import com.evsatec.buildings.ShipSequenceS2C;
import com.evsatec.buildings.ShipVisualS2C;
import com.evsatec.ship.ShipDims;
import com.evsatec.ship.ShipFlightModel;
import com.evsatec.space.SpaceDims;
import com.evsatec.testkit.Game;

import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

class BuildingClientTest {
    /** The HUD overlays drawn (not cancelled) since the set was last cleared. */
    private static final Set<String> DRAWN = ConcurrentHashMap.newKeySet();

    static {
        // Registered once when the class loads, so every test shares the same set. The true
        // argument lets the listener also receive cancelled events. A test must clear the set
        // right before the frame it inspects, as the chat test does.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiOverlayEvent.Post.class,
                e -> DRAWN.add(e.getOverlay().id().toString()));
    }

    /**
     * Sends through the mod's channel to the single test server player. Assertions placed directly
     * after a send expect the client to have handled the message already, with no tick in between.
     */
    private static void send(Object msg) {
        BuildingNetwork.sendToPlayer(msg, Game.serverPlayer());
    }

    /**
     * Builds a one-entry building list whose kitchen entry carries action BUY and type "kitchen".
     * The first test expects a click on that entry's button to send exactly those two values back,
     * with an empty argument.
     */
    private static BuildingViewS2C list() {
        var kitchen = new BuildingViewS2C.Entry(new ItemStack(Items.f_42473_), Component.m_237113_("Kitchen"),
                Component.m_237113_("Lv 1"), List.of(), Component.m_237113_("Buy"), BuildingActionC2S.BUY, "kitchen", true,
                0xFFFFB84D, Component.m_237119_(), (byte) 0, "", false, false);
        return new BuildingViewS2C(true, "", BlockPos.f_121853_, 0xFF55AAFF, Component.m_237113_("Buildings"),
                Component.m_237119_(), 1, 5, List.of(), List.of(kitchen), Component.m_237119_(), 0, List.of(), 3, true);
    }

    @Test
    void theListOpensAndAnEntryButtonBuysItsBuilding() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Baseline for the final check that opening, drawing and refreshing the list logged no new
        // errors.
        int errors = game.errors();
        send(list());
        assertInstanceOf(BuildingScreen.class, Game.screen());
        game.frame();
        Game.save("buildings-list");

        // Capture starts only after the screen is open, so the list holds just the messages caused
        // by the click and the ticks that follow.
        List<BuildingActionC2S> sent = Game.capture(BuildingActionC2S.class);
        Game.click(361, 55); // the kitchen's Buy
        assertEquals(1, sent.size());
        assertEquals(BuildingActionC2S.BUY, sent.get(0).action);
        assertEquals("kitchen", sent.get(0).type);
        assertEquals("", sent.get(0).arg);

        // Sixty ticks give the open screen time to ask for a fresh list on its own. The assertion
        // only needs one LIST action anywhere among the captured messages.
        game.ticks(60);
        assertTrue(sent.stream().anyMatch(m -> m.action == BuildingActionC2S.LIST), "the list refreshes itself");
        assertEquals(errors, game.errors());
        Game.closeScreen();
    }

    @Test
    void aShipHitShowsItsFeedback() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // Baseline frame. Once the hit message is handled, more than 100 pixels must change, with
        // no tick in between.
        BufferedImage before = game.frame();
        send(new ShipHitS2C(0, 70, 5, ShipHitS2C.HULL, 120f, false, false, true, 0.6f));
        BufferedImage hit = game.frame();
        Game.save("ship-hit");
        assertTrue(Game.differingPixels(before, hit) > 100);
    }

    @Test
    void theOverloadMinigameOpensAndIsDrawn() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The CLOSE message below repeats the second value, 7, from this OPEN message, before the
        // screen itself is closed.
        send(new ShipOverloadS2C(ShipOverloadS2C.OPEN, 7, 0, 3, 1234, 1f, 20_000, false));
        assertInstanceOf(ShipOverloadScreen.class, Game.screen());
        game.ticks(3);
        Game.save("ship-overload");
        assertEquals(errors, game.errors());
        send(new ShipOverloadS2C(ShipOverloadS2C.CLOSE, 7, 0, 0, 0, 0f, 0, false));
        Game.closeScreen();
    }

    /**
     * The first value is the mode. In these tests 3 makes the client pilot, 4 makes it active
     * without piloting, and 0 ends the control session. All other values stay fixed.
     */
    private static ShipControlS2C control(int mode) {
        return new ShipControlS2C(mode, 0, 120, 0, 90f, 0f, 0, 100, 0, false, 0, 0, 0, "", "");
    }

    @Test
    void pilotingPredictsTheFlightAndEscAsksToLeaveTheHelm() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ShipFlightInputC2S> inputs = Game.capture(ShipFlightInputC2S.class);
        List<ShipControlC2S> controls = Game.capture(ShipControlC2S.class);
        send(control(3)); // the server seats the player at the helm
        assertTrue(ShipControls.piloting());
        assertTrue(ShipFlightClient.active());

        // The key is held for ten ticks. The last input must have bit 0 set and a higher sequence
        // number than the first input.
        game.minecraft().pressKey(GLFW.GLFW_KEY_W, 0, 0); // W: thrust
        game.ticks(10);
        game.minecraft().releaseKey(GLFW.GLFW_KEY_W, 0, 0);
        assertTrue(inputs.size() >= 10, "one flight input per tick");
        assertEquals(1, inputs.get(inputs.size() - 1).buttons() & 1, "thrust is held");
        assertTrue(inputs.get(inputs.size() - 1).seq() > inputs.get(0).seq());
        assertTrue(ShipFlightClient.speed() > 0, "the local prediction already moves the ship");

        // Esc only asks the server to leave, expected as action 1 on the last control message. The
        // client stays at the helm until the mode 0 reply below ends the session and clears the
        // screen.
        Game.tap(GLFW.GLFW_KEY_ESCAPE); // Esc
        assertEquals(1, controls.get(controls.size() - 1).action());
        send(control(0)); // the server ends the session
        assertFalse(ShipControls.active());
        assertNull(Game.screen());
    }

    @Test
    void aTurretSendsItsAimEveryTick() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ShipControlC2S> controls = Game.capture(ShipControlC2S.class);
        send(control(4));
        assertTrue(ShipControls.active());
        assertFalse(ShipControls.piloting());
        // A turret sends a control message every tick even with no key pressed. Three ticks must
        // therefore yield at least three messages, the first with action 0.
        game.ticks(3);
        assertTrue(controls.size() >= 3);
        assertEquals(0, controls.get(0).action());
        send(control(0));
        assertFalse(ShipControls.active());
    }

    @Test
    void chatAndTheActionBarStayVisibleAtTheHelm() {
        Main.Session game = Game.session();
        Game.closeScreen();
        send(control(4));
        // Puts one chat line and one action bar text up before the frame, so both overlays have
        // something to draw.
        game.minecraft().f_91065_.m_93076_().m_93785_(Component.m_237113_("Boarders on deck 2!"));
        game.minecraft().f_91065_.m_93063_(Component.m_237113_("Shields at 40%"), false);
        // Cleared right before the single frame, so the set holds only the overlays drawn at the
        // turret and nothing from earlier tests.
        DRAWN.clear();
        game.frame();
        assertTrue(DRAWN.contains("evsatec:galaxy_chat"), "the chat is drawn");
        assertTrue(DRAWN.contains("minecraft:record_overlay"), "the action bar is drawn");
        assertFalse(DRAWN.contains("minecraft:hotbar"), "the rest of the HUD stays hidden");
        send(control(0));
    }

    @Test
    void aServerStateThatParksTheShipHoldsTheHelmsInput() {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<ShipFlightInputC2S> inputs = Game.capture(ShipFlightInputC2S.class);
        send(control(3));
        // Only the height is set; every other field keeps the State defaults. The message built
        // from it must put the client into parking.
        ShipFlightModel.State at = new ShipFlightModel.State();
        at.y = 120;
        send(new ShipFlightStateS2C(-1, at, 0.4, false, true));
        assertTrue(ShipFlightClient.parking());

        game.minecraft().pressKey(GLFW.GLFW_KEY_W, 0, 0);
        game.ticks(2);
        game.minecraft().releaseKey(GLFW.GLFW_KEY_W, 0, 0);
        // W is held, yet the last input carries exactly 128. Bit 0, the thrust bit checked in the
        // piloting test, stays clear while parking.
        assertEquals(128, inputs.get(inputs.size() - 1).buttons(), "no thrust while parking");
        // Sends the same state with the two flags swapped, before the mode 0 control ends the
        // session.
        send(new ShipFlightStateS2C(-1, at, 0.4, true, false));
        send(control(0));
    }

    @Test
    void aBoardingSequenceIsDrawnOverTheHud() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // Baseline frame. After one tick at least 500 pixels must differ, a larger change than the
        // hit test demands.
        BufferedImage before = game.frame();
        send(new ShipSequenceS2C(5, 40, 0, 70, 0)); // aboard
        game.tick();
        BufferedImage seq = game.frame();
        Game.save("ship-sequence");
        assertTrue(Game.differingPixels(before, seq) > 500);
        assertEquals(errors, game.errors());
        game.ticks(60);
    }

    @Test
    void aCapsulesTooltipNamesTheBaseItIsBoundTo() {
        Main.Session game = Game.session();
        // A capsule without a base tag shows the unbound translation key. Writing a name under
        // TAG_BASE_NAME must switch the tooltip to the base key, with that name as its first
        // argument.
        ItemStack capsule = new ItemStack(BuildingBlocks.capsule(BuildingType.KITCHEN).get());
        assertTrue(capsule.m_41651_(game.player(), TooltipFlag.f_256752_).stream()
                .anyMatch(l -> l.getString().contains("evsatec.building.capsule.unbound")));
        capsule.m_41784_().m_128359_(BuildingCapsuleItem.TAG_BASE_NAME, "Capsule Corp");
        assertTrue(capsule.m_41651_(game.player(), TooltipFlag.f_256752_).stream()
                .anyMatch(l -> l.m_214077_() instanceof TranslatableContents t
                        && t.m_237508_().equals("evsatec.building.capsule.base") && t.m_237523_()[0].equals("Capsule Corp")));
    }

    @Test
    void holdingTheInventoryKeyAtAHatchBoardsTheShip() throws Exception {
        Main.Session game = Game.session();
        Game.closeScreen();
        BufferedImage before = game.frame();
        // The context is placed at the player's own position, so the player stands at the hatch.
        var at = game.player().m_20182_();
        var hatch = new ShipContextS2C(true, ShipContextS2C.FRIGATE, (byte) 0, Component.m_237113_("Frigate"),
                Component.m_237113_("Hold E to board"), 0, at.f_82479_, at.f_82480_, at.f_82481_);
        send(hatch);
        BufferedImage card = game.frame();
        Game.save("ship-context");
        assertTrue(Game.differingPixels(before, card) > 200, "the context card is drawn");

        List<ShipControlC2S> sent = Game.capture(ShipControlC2S.class);
        // Pressed rather than tapped, so the key stays down through the sleep. The tick after the
        // resent context must turn the hold into a control message with action 4 instead of
        // opening the inventory screen.
        game.press("key.inventory");
        Thread.sleep(450); // held past 400 ms
        send(hatch); // the server keeps sending the context while the player stands there
        game.tick();
        assertEquals(4, sent.get(sent.size() - 1).action());
        assertNull(Game.screen(), "a hold boards instead of opening the inventory");
    }

    @Test
    void theShrineSummonsTheDragonOfACompleteSet() {
        Main.Session game = Game.session();
        Game.closeScreen();
        BlockPos core = new BlockPos(4, 64, 9);
        // A set whose seven counts are each 1 and whose flag is true. The click on summon must
        // send its id "earth" as the argument.
        var earth = new BuildingViewS2C.BallSet("earth", Component.m_237113_("Earth"), new int[] {1, 1, 1, 1, 1, 1, 1}, true,
                Component.m_237113_("Shenron"));
        // The "dragon_shrine" type and the core position given here must come back unchanged in
        // the SUMMON message.
        send(new BuildingViewS2C(true, "dragon_shrine", core, 0xFFFFB84D, Component.m_237113_("Shrine"), Component.m_237119_(),
                1, 1, List.of(), List.of(), Component.m_237119_(), 0, List.of(earth), 0, true));
        game.frame();
        Game.save("buildings-shrine");
        List<BuildingActionC2S> sent = Game.capture(BuildingActionC2S.class);
        Game.click(335, 57); // summon
        assertEquals(BuildingActionC2S.SUMMON, sent.get(0).action);
        assertEquals("dragon_shrine", sent.get(0).type);
        assertEquals("earth", sent.get(0).arg);
        assertEquals(core, sent.get(0).core);
        Game.closeScreen();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aShipDoorSlidesOpenForSomeoneNearAndStaysShutWhenLocked() {
        Main.Session game = Game.session();
        var level = Game.serverPlayer().m_9236_();
        // Offset by one block so the door sits next to the player.
        BlockPos pos = Game.serverPlayer().m_20183_().m_7918_(-1, 0, 1); // the player stands in front of it
        var door = (ShipFixtures.SlidingDoor) ShipFixtures.DOOR.get();
        try {
            // The locked pass runs first, then the unlocked pass. Each pass rewrites the block, so
            // the unlocked pass starts from a newly placed door.
            for (boolean locked : new boolean[] {true, false}) {
                level.m_7731_(pos, door.m_49966_().m_61124_(ShipFixtures.SlidingDoor.LOCKED, locked), 3);
                // The block entity of the placed door is fetched once per pass and fed to the
                // ticker below.
                var be = level.m_7702_(pos);
                for (int i = 0; i < 3; i++) { // the door looks every third tick
                    // Reread on every call because the previous ticker run may have changed the
                    // state. The ticker the door returns for this state is run directly on the
                    // server level; its raw cast is what the SuppressWarnings covers.
                    var state = level.m_8055_(pos);
                    ((net.minecraft.world.level.block.entity.BlockEntityTicker) door.m_142354_(level, state, be.m_58903_()))
                            .m_155252_(level, pos, state, be);
                    game.tick();
                }
                // A locked door must stay shut and an unlocked one must be open with the player
                // beside it.
                assertEquals(!locked, level.m_8055_(pos).m_61143_(ShipFixtures.SlidingDoor.OPEN));
            }
        } finally {
            // Runs even when an assertion fails, so the door position is always written back
            // before the next test.
            level.m_7471_(pos, false);
        }
    }

    @Test
    void rOnTheLiftPadOfAShipSendsThePlayerUpInsteadOfBlocking() {
        Main.Session game = Game.session();
        Game.closeScreen();
        // The current client level is saved here and put back in the finally. While the
        // replacement is installed, the client is in the SHIPS dimension.
        ClientLevel world = game.minecraft().f_91073_;
        game.minecraft().f_91073_ = new ClientLevel(game.minecraft().m_91403_(), ShipDims.SHIPS); // aboard a ship
        try {
            // The guide is sent at the player's own position, so R is pressed while standing on
            // the lift pad.
            send(new ShipGuideS2C(true, true, game.player().m_20183_(), Component.m_237113_("Deck 1"),
                    Component.m_237113_("Bridge"), Component.m_237113_("Hangar")));
            List<ShipControlC2S> sent = Game.capture(ShipControlC2S.class);

            // One press and one tick must yield action 6 as the first captured control message,
            // and must leave the host's block key unpressed.
            game.press("key.keyboard.r");
            game.tick();

            assertEquals(6, sent.get(0).action(), "lift up");
            assertFalse(KeyBinds.BLOCK_KEY.m_90859_(), "the host's block key on R is not pressed too");
        } finally {
            // An off guide is sent before the level is restored, so the lift pad state does not
            // carry into other tests.
            send(new ShipGuideS2C(false, false, BlockPos.f_121853_, Component.m_237119_(), Component.m_237119_(), Component.m_237119_()));
            game.minecraft().f_91073_ = world;
        }
    }

    @Test
    void theLaunchCinemaPlaysAndEscSkipsItUntilTheArrival() {
        Main.Session game = Game.session();
        Game.closeScreen();
        int errors = game.errors();
        // The ARRIVE message later uses this same pad position.
        BlockPos pad = Game.serverPlayer().m_20183_();
        send(new ShipFlightS2C(ShipFlightS2C.LAUNCH, pad, 0f, 0, 0, 0, 120, Component.m_237113_("Namek"),
                Component.m_237113_("Hyperspace"), 0xFF55AAFF));
        assertTrue(ShipCinema.active());
        assertTrue(Game.screen() != null, "the cinema takes the screen");
        game.ticks(3);
        Game.save("ship-cinema");

        Game.tap(GLFW.GLFW_KEY_ESCAPE); // Esc skips
        // Skipping clears the screen at once. The check after ARRIVE shows that the scene itself
        // ends only at the arrival.
        assertNull(Game.screen());
        send(new ShipFlightS2C(ShipFlightS2C.ARRIVE, pad, 0f, 100, 70, 100, 0, Component.m_237113_("Namek"),
                Component.m_237119_(), 0xFF55AAFF));
        assertFalse(ShipCinema.active(), "the skipped scene ends at the arrival");
        assertNull(Game.screen());
        assertEquals(errors, game.errors());
    }

    @Test
    void aLaunchWhileAtTheHelmPlaysItsCinema() {
        Main.Session game = Game.session();
        Game.closeScreen();
        send(control(4)); // at a turret
        BlockPos pad = Game.serverPlayer().m_20183_();
        // The launch arrives while the player is at a turret. The cinema's screen must end the
        // turret session immediately.
        send(new ShipFlightS2C(ShipFlightS2C.LAUNCH, pad, 0f, 0, 0, 0, 120, Component.m_237113_("Namek"),
                Component.m_237113_("Hyperspace"), 0xFF55AAFF));
        assertFalse(ShipControls.active(), "the cinema's screen ends the helm");
        game.ticks(2);
        assertTrue(ShipCinema.active(), "the scene keeps playing");
        assertTrue(game.minecraft().m_91288_() != game.player(), "the scene's camera has the view");

        Game.tap(GLFW.GLFW_KEY_ESCAPE); // Esc skips
        send(new ShipFlightS2C(ShipFlightS2C.ARRIVE, pad, 0f, 100, 70, 100, 0, Component.m_237113_("Namek"),
                Component.m_237119_(), 0xFF55AAFF));
        assertFalse(ShipCinema.active());
        assertNull(Game.screen());
    }

    @Test
    void aShipContactInSpaceMakesTheShipRendererReady() {
        Main.Session game = Game.session();
        Game.closeScreen();
        var mc = game.minecraft();
        ClientLevel ground = mc.f_91073_;
        try {
            // Joins a new level in the SPACE dimension so the contact is received in space. The
            // finally rejoins the saved ground level.
            mc.joinLevel(new ClientLevel(mc.m_91403_(), SpaceDims.SPACE), game.player(), mc.m_91403_());
            // A visual for the contact named "rival". One tick after it, the ship model must be
            // loaded.
            send(new ShipVisualS2C("rival", true, 0, 0, 0, 10, 64, 10, 0, 0, 0, 0.5F, false, 0, 0));
            game.tick();

            assertTrue(ShipModelRenderer.ready(), "the ship model loaded");
        } finally {
            // A second visual for the same "rival" id, with other values, is sent before returning
            // to the ground level.
            send(new ShipVisualS2C("rival", true, 0, 255, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0));
            mc.joinLevel(ground, game.player(), mc.m_91403_());
        }
    }
}
