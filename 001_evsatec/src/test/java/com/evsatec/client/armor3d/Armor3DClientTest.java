/*
 * Drives a running client through the Armor3D path end to end: a file map is packed with A3Bundle,
 * cut into two Armor3DChunkS2C messages and sent to the player, the client joins and unpacks them
 * into Armor3DModels, and frames drawn with the camera behind the player show what the registry
 * entries do to the player's model. Render internals are read through Peek and through HostModel
 * watchers that see each bone as it is drawn, rather than from pixels. Server files sit in static
 * state on Armor3DModels, which the AfterEach hook empties after every test. Tests that equip an
 * item, change the race or flight, or put a host model into GeckoLibCache undo it in a finally
 * block, so a failed assertion cannot leave the player changed for the next test.
 */
package com.evsatec.client.armor3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.evsatec.armor3d.A3Bundle;
import com.evsatec.armor3d.Armor3DChunkS2C;
import com.evsatec.armor3d.Armor3DNetwork;
import com.evsatec.client.motion.MotionBend;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.HostModel;
import com.evsatec.testkit.Peek;

import net.minecraft.client.CameraType;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;

class Armor3DClientTest {
    /**
     * Its model capa_roja never arrives as a file in the test that sends it, which gives the
     * warnings command a missing model to report.
     */
    private static final String REGISTRY = "{\"entries\":[{\"item\":\"minecraft:diamond_chestplate\",\"cmd\":7,"
            + "\"model\":\"capa_roja\",\"piece\":\"chest\"}]}";

    /** A cape worn as the chestplate (one quad on the body), its set hiding the tail. */
    private static final String CAPE = "{\"entries\":[{\"item\":\"minecraft:diamond_chestplate\",\"cmd\":8,"
            + "\"model\":\"capa\",\"piece\":\"chestplate\"}],\"set_animations\":{\"capa\":{\"hide_tail\":true}}}";
    /**
     * One bone, capa, on the body anchor as the chestplate piece; it is sent as capa.json next to
     * the CAPE entry whose model field is capa.
     */
    private static final String CAPE_MODEL = "{\"bones\":[{\"name\":\"capa\",\"anchor\":\"body\",\"piece\":\"chestplate\","
            + "\"quads\":[[0,0,0, 8,0,0, 8,12,0, 0,12,0, 0,0, 1,0, 1,1, 0,1, 0,0,-1]]}]}";

    /** A hat: one quad on the head. */
    private static final String HAT_MODEL = "{\"bones\":[{\"name\":\"casco\",\"anchor\":\"head\",\"piece\":\"helmet\","
            + "\"quads\":[[0,0,0, 8,0,0, 8,8,0, 0,8,0, 0,0, 1,0, 1,1, 0,1, 0,0,-1]]}]}";
    /** The hat's entry, hiding the head: a paper with its model data worn in the head slot, as servers do. */
    private static final String HAT = "{\"entries\":[{\"item\":\"minecraft:paper\",\"cmd\":9,\"model\":\"casco\","
            + "\"piece\":\"helmet\",\"hide_head\":true}]}";
    /** The hat as a set whose name has capitals, hiding the tail. */
    private static final String TAIL_HAT = "{\"entries\":[{\"item\":\"minecraft:paper\",\"cmd\":10,\"model\":\"Casco_Cola\","
            + "\"piece\":\"helmet\"}],\"set_animations\":{\"Casco_Cola\":{\"hide_tail\":true}}}";
    /** A sword whose name has capitals; its model is also its animation pack. */
    private static final String SWORD = "{\"entries\":[{\"item\":\"minecraft:iron_sword\",\"cmd\":11,\"model\":\"Espada_Grande\","
            + "\"piece\":\"held\"}],\"weapon_animations\":{\"Espada_Grande\":{\"pack\":\"Espada_Grande\",\"idle\":\"guardia\"}}}";
    /** A box in the right arm's group, and a clip, guardia, that turns that arm. */
    private static final String ARM_CLIP = "{\"outliner\":[{\"uuid\":\"g\",\"name\":\"right_arm\",\"children\":[\"c\"]}],"
            + "\"elements\":[{\"uuid\":\"c\",\"from\":[-8,12,-2],\"to\":[-4,24,2],\"faces\":{\"north\":{\"uv\":[0,0,1,1]}}}],"
            + "\"animations\":[{\"name\":\"guardia\",\"length\":1,\"animators\":{\"g\":{\"keyframes\":"
            + "[{\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":-30}]}]}}}]}";

    /** A suit (the box on the right arm) whose set flies with guardia. */
    private static final String SUIT = "{\"entries\":[{\"item\":\"minecraft:diamond_chestplate\",\"cmd\":12,\"model\":\"traje\","
            + "\"piece\":\"chestplate\"}],\"set_animations\":{\"traje\":{\"fly\":\"guardia\"}}}";

    /** The bundle the server sends: packed, cut in two, each piece one chunk in order. */
    private static void sendBundle(int transfer, Map<String, byte[]> files) throws Exception {
        // The whole map becomes one byte array; each piece then goes out as a chunk carrying the
        // transfer id, its index, the piece count (2) and its bytes.
        byte[] all = A3Bundle.pack(files);
        // Integer division puts the shorter piece first: a 101-byte bundle splits into bytes 0 to
        // 49 and 50 to 100.
        int half = all.length / 2;
        List<byte[]> parts = List.of(Arrays.copyOfRange(all, 0, half), Arrays.copyOfRange(all, half, all.length));
        for (int i = 0; i < parts.size(); i++) {
            // Pieces go out in index order, 0 then 1; the out-of-order test sends the same two
            // pieces reversed.
            Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(transfer, i, parts.size(), parts.get(i)), Game.serverPlayer());
        }
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A single 1x1 ARGB pixel, left at its default of zero, encoded as PNG: just enough to be
        // a readable texture file.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ItemStack withModel(Item item, int cmd) {
        ItemStack stack = new ItemStack(item);
        // Stores cmd as an int under CustomModelData; the values 8 to 12 passed in below match the
        // cmd fields of the CAPE, HAT, TAIL_HAT, SWORD and SUIT entries.
        stack.m_41784_().m_128405_("CustomModelData", cmd);
        return stack;
    }

    /** One frame with the camera behind the player, so the player is drawn. */
    private static void frameFromBehind(Main.Session game) {
        game.minecraft().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // The finally puts the camera back to first person even if the frame throws, so later
        // tests do not start in third person.
        try {
            game.frame();
        } finally {
            game.minecraft().f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    private static String chat(Main.Session game) {
        StringBuilder out = new StringBuilder();
        // Joins the text of every GuiMessage that messages() returns, one per line, so a test can
        // look for a phrase anywhere in chat.
        for (GuiMessage m : game.minecraft().f_91065_.m_93076_().messages()) {
            out.append(m.f_240363_().getString()).append('\n');
        }
        return out.toString();
    }

    @AfterEach
    void dropTheServersFiles() {
        Armor3DModels.setServerFiles(Map.of());
        // Rebuilding from the emptied file set keeps one test's bundle from shaping the next
        // test's models.
        Armor3DModels.rebuild();
    }

    @Test
    void theServersRegistryArrivesInChunksAndReloadBuildsItsEntries() throws Exception {
        Main.Session game = Game.session();
        sendBundle(31, Map.of("registry.json", REGISTRY.getBytes(StandardCharsets.UTF_8)));
        // A count of 1 shows both chunks were joined and the bundle unpacked before any reload
        // command runs.
        assertEquals(1, Armor3DModels.serverFileCount());

        game.chat("/armor3dc reload");
        // Registry keys join the item id and cmd with '#': the diamond chestplate entry with cmd 7
        // becomes minecraft:diamond_chestplate#7.
        assertTrue(Armor3DModels.registryView().containsKey("minecraft:diamond_chestplate#7"));
        assertTrue(chat(game).contains("Armor3D recargado"));

        game.chat("/armor3dc warnings");
        assertTrue(chat(game).contains("capa_roja"), "the missing model is reported");
    }

    @Test
    void theModelBakeWrapsTheInventoryModelOfAVanillaWeapon() {
        Game.session();
        ModelResourceLocation sword = new ModelResourceLocation(new ResourceLocation("minecraft", "iron_sword"), "inventory");
        Map<ResourceLocation, BakedModel> models = new HashMap<>();
        models.put(sword, Game.mc().m_91304_().m_119409_());
        // Posting ModifyBakingResult on the mod bus lets the mod's listener edit this map in
        // place; the sword's entry must come back as an A3HeldItems.HeldWrapper.
        ModLoader.get().postModBusEvent(new ModelEvent.ModifyBakingResult(models));
        assertInstanceOf(A3HeldItems.HeldWrapper.class, models.get(sword));
    }

    @Test
    void aWornPieceRunsTheArmorRenderOfThePlayerSeenFromBehind() throws Exception {
        Main.Session game = Game.session();
        // The error count is taken first so only errors raised during this frame fail the check at
        // the end.
        int errors = game.errors();
        sendBundle(33, Map.of("registry.json", utf8(CAPE), "capa.json", utf8(CAPE_MODEL), "capa.png", png()));
        LocalPlayer player = game.player();
        player.m_8061_(EquipmentSlot.CHEST, withModel(Items.f_42473_, 8));
        try {
            frameFromBehind(game);
            // TRACK maps a player's m_20148_() value to its tracked set; that entry's snapFrame
            // must equal Armor3DRender's frame field, so the tracking happened in the frame just
            // drawn and not in an earlier one.
            Object tracked = ((Map<?, ?>) Peek.get(Armor3DRender.class, "TRACK")).get(player.m_20148_());
            assertEquals(Peek.get(Armor3DRender.class, "frame"), Peek.get(tracked, "snapFrame"), "the set was tracked in this frame's render");
        } finally {
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
        assertEquals(errors, game.errors());
    }

    @Test
    void aChunkOutOfOrderDropsTheBundle() throws Exception {
        Game.session();
        byte[] all = A3Bundle.pack(Map.of("registry.json", REGISTRY.getBytes(StandardCharsets.UTF_8)));
        int half = all.length / 2;
        // Piece 1 is delivered before piece 0; the client does not reorder them, so even after
        // piece 0 arrives the transfer never completes.
        Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(32, 1, 2, Arrays.copyOfRange(all, half, all.length)), Game.serverPlayer());
        Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(32, 0, 2, Arrays.copyOfRange(all, 0, half)), Game.serverPlayer());
        assertEquals(0, Armor3DModels.serverFileCount(), "the bundle is never complete, so nothing is unpacked");
    }

    @Test
    void aHideHeadHelmetAloneEmptiesTheHeadDuringThePlayersRender() throws Exception {
        Main.Session game = Game.session();
        sendBundle(34, Map.of("registry.json", utf8(HAT), "casco.json", utf8(HAT_MODEL), "casco.png", png()));
        // The head bone of the human host model is kept so the watcher can pick it out by
        // identity.
        GeoBone head = HostModel.put("human").get("head");
        List<Integer> cubes = new ArrayList<>();
        // The watcher runs while each bone is drawn for this player, so it records the head's cube
        // count during the render, not after it.
        Runnable unwatch = HostModel.watch(game.player(), (bone, pose) -> {
            if (bone == head) cubes.add(bone.getCubes().size());
        });
        game.player().m_8061_(EquipmentSlot.HEAD, withModel(Items.f_42516_, 9));
        try {
            frameFromBehind(game);
        } finally {
            unwatch.run();
            game.player().m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            // Removing the human host model from GeckoLibCache keeps it from lingering into later
            // tests.
            GeckoLibCache.getBakedModels().remove(HostModel.of("human"));
        }
        // List.of(0) means the head was drawn exactly once in the frame, and with no cubes.
        assertEquals(List.of(0), cubes, "the head is drawn empty");
        assertEquals(1, head.getCubes().size(), "and gets its cube back");
    }

    @Test
    void aSetNamedWithCapitalsHidesASaiyansTail() throws Exception {
        Main.Session game = Game.session();
        // The file names keep the capitals of the entry's model and set_animations key,
        // Casco_Cola.
        sendBundle(35, Map.of("registry.json", utf8(TAIL_HAT), "Casco_Cola.json", utf8(HAT_MODEL), "Casco_Cola.png", png()));
        GeoBone tail = HostModel.put("saiyan").get("tail");
        List<Boolean> hidden = new ArrayList<>();
        Runnable unwatch = HostModel.watch(game.player(), (bone, pose) -> {
            if (bone == tail) hidden.add(bone.isHidden());
        });
        // The stats capability must be present here, since the result of orElse(null) is
        // dereferenced at once; the race found is kept and restored in finally.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, game.player()).orElse(null);
        String race = stats.getCharacter().getRace();
        stats.getCharacter().setRace("saiyan");
        game.player().m_8061_(EquipmentSlot.HEAD, withModel(Items.f_42516_, 10));
        try {
            frameFromBehind(game);
        } finally {
            unwatch.run();
            game.player().m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            stats.getCharacter().setRace(race);
            GeckoLibCache.getBakedModels().remove(HostModel.of("saiyan"));
        }
        assertEquals(List.of(true), hidden, "the tail is hidden while the player is drawn");
        assertFalse(tail.isHidden(), "and shown again after");
    }

    @Test
    void aWeaponNamedWithCapitalsPlaysItsIdleClip() throws Exception {
        Main.Session game = Game.session();
        // One .bbmodel file carries both the right-arm box and the guardia clip, and the SWORD
        // entry names Espada_Grande as its model and its animation pack, with guardia as idle.
        sendBundle(36, Map.of("registry.json", utf8(SWORD), "Espada_Grande.bbmodel", utf8(ARM_CLIP), "Espada_Grande.png", png()));
        LocalPlayer player = game.player();
        player.m_8061_(EquipmentSlot.MAINHAND, withModel(Items.f_42383_, 11));
        player.m_6853_(true);
        try {
            frameFromBehind(game);
        } finally {
            player.m_6853_(false);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        Object tracked = ((Map<?, ?>) Peek.get(Armor3DRender.class, "TRACK")).get(player.m_20148_());
        // A missing TRACK entry yields null, so the assertion fails showing the expected kind idle
        // rather than with a NullPointerException.
        assertEquals("idle", tracked == null ? null : Peek.get(tracked, "kind"));
    }

    @Test
    void aSetWhoseClipBendsAnElbowBendsThatArmOfThePlayerSeenFromBehind() throws Exception {
        Main.Session game = Game.session();
        sendBundle(37, Map.of("registry.json", utf8(SUIT), "traje.bbmodel", utf8(ARM_CLIP), "traje.png", png()));
        LocalPlayer player = game.player();
        GeoBone arm = HostModel.put("human").get("right_arm");
        Matrix4f[] armPose = new Matrix4f[1];
        // A copy of the arm's pose matrix is kept because the pose stack it comes from keeps
        // changing as the rest of the frame is drawn.
        Runnable unwatch = HostModel.watch(player, (bone, pose) -> {
            if (bone == arm) armPose[0] = new Matrix4f(pose.m_85850_().m_252922_());
        });
        // The frame's buffer for the player's model keeps what is drawn into it.
        List<Vector3f> drawn = new ArrayList<>();
        // This RenderType is the key whose buffer is swapped below, so only vertices written for
        // the player's own model are recorded.
        RenderType type = RenderType.m_110458_(DMZRendererCache.getTPRenderer(player).m_5478_(player));
        player.m_8061_(EquipmentSlot.CHEST, withModel(Items.f_42473_, 12));
        player.m_150110_().f_35935_ = true;
        game.minecraft().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        try {
            game.ticks(6); // the fly clip fades in over four ticks
            ((Map<RenderType, BufferBuilder>) Peek.get(game.minecraft().m_91269_().m_110104_(), "buffers")).put(type, new BufferBuilder(256) {
                @Override
                public VertexConsumer m_5483_(double x, double y, double z) {
                    drawn.add(new Vector3f((float) x, (float) y, (float) z));
                    return this;
                }
            });
            // The frame is drawn only after the buffer swap, so the recorded points all come from
            // this frame.
            game.frame();
        } finally {
            game.minecraft().f_91066_.m_92157_(CameraType.FIRST_PERSON);
            player.m_150110_().f_35935_ = false;
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            unwatch.run();
            GeckoLibCache.getBakedModels().remove(HostModel.of("human"));
        }
        assertTrue(MotionBend.hooked(), "GeckoLib's bone drawing asked MotionBend");
        // Box corners from ARM_CLIP in pixels, divided by 16 into block units: the box runs y 12
        // to 24, so y 24 is its top, the shoulder end, and y 12 its bottom, the hand end.
        Vector3f shoulder = armPose[0].transformPosition(new Vector3f(-8, 24, -2).div(16f));
        Vector3f hand = armPose[0].transformPosition(new Vector3f(-8, 12, -2).div(16f));
        assertTrue(drawn.stream().anyMatch(v -> v.distance(shoulder) < 1e-4f), "the upper arm is drawn where it is");
        // Both corners go through the same arm pose: the top one must be drawn there while the
        // bottom one must not, within 1e-4, because the clip's -30 turn bends the lower part.
        assertFalse(drawn.stream().anyMatch(v -> v.distance(hand) < 1e-4f), "the forearm is turned at the elbow");
    }
}
