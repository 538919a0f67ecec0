package com.evsatec.client.armor3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.evsatec.armor3d.A3Bundle;
import com.evsatec.armor3d.Armor3DChunkS2C;
import com.evsatec.armor3d.Armor3DNetwork;
import com.evsatec.testkit.Game;
import com.evsatec.testkit.Peek;

import net.minecraft.client.CameraType;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.main.Main;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class Armor3DClientTest {
    private static final String REGISTRY = "{\"entries\":[{\"item\":\"minecraft:diamond_chestplate\",\"cmd\":7,"
            + "\"model\":\"capa_roja\",\"piece\":\"chest\"}]}";

    /** A cape worn as the chestplate (one quad on the body), its set hiding the tail. */
    private static final String CAPE = "{\"entries\":[{\"item\":\"minecraft:diamond_chestplate\",\"cmd\":8,"
            + "\"model\":\"capa\",\"piece\":\"chestplate\"}],\"set_animations\":{\"capa\":{\"hide_tail\":true}}}";
    private static final String CAPE_MODEL = "{\"bones\":[{\"name\":\"capa\",\"anchor\":\"body\",\"piece\":\"chestplate\","
            + "\"quads\":[[0,0,0, 8,0,0, 8,12,0, 0,12,0, 0,0, 1,0, 1,1, 0,1, 0,0,-1]]}]}";

    /** The bundle the server sends: packed, cut in two, each piece one chunk in order. */
    private static void sendBundle(int transfer, Map<String, byte[]> files) throws Exception {
        byte[] all = A3Bundle.pack(files);
        int half = all.length / 2;
        List<byte[]> parts = List.of(Arrays.copyOfRange(all, 0, half), Arrays.copyOfRange(all, half, all.length));
        for (int i = 0; i < parts.size(); i++) {
            Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(transfer, i, parts.size(), parts.get(i)), Game.serverPlayer());
        }
    }

    private static String chat(Main.Session game) {
        StringBuilder out = new StringBuilder();
        for (GuiMessage m : game.minecraft().f_91065_.m_93076_().messages()) {
            out.append(m.f_240363_().getString()).append('\n');
        }
        return out.toString();
    }

    @AfterEach
    void dropTheServersFiles() {
        Armor3DModels.setServerFiles(Map.of());
        Armor3DModels.rebuild();
    }

    @Test
    void theServersRegistryArrivesInChunksAndReloadBuildsItsEntries() throws Exception {
        Main.Session game = Game.session();
        sendBundle(31, Map.of("registry.json", REGISTRY.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, Armor3DModels.serverFileCount());

        game.chat("/armor3dc reload");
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
        ModLoader.get().postModBusEvent(new ModelEvent.ModifyBakingResult(models));
        assertInstanceOf(A3HeldItems.HeldWrapper.class, models.get(sword));
    }

    @Test
    void aWornPieceRunsTheArmorRenderOfThePlayerSeenFromBehind() throws Exception {
        Main.Session game = Game.session();
        int errors = game.errors();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        sendBundle(33, Map.of("registry.json", CAPE.getBytes(StandardCharsets.UTF_8),
                "capa.json", CAPE_MODEL.getBytes(StandardCharsets.UTF_8), "capa.png", png.toByteArray()));
        LocalPlayer player = game.player();
        ItemStack cape = new ItemStack(Items.f_42473_);
        cape.m_41784_().m_128405_("CustomModelData", 8);
        player.m_8061_(EquipmentSlot.CHEST, cape);
        game.minecraft().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        try {
            game.frame();
            Object tracked = ((Map<?, ?>) Peek.get(Armor3DRender.class, "TRACK")).get(player.m_20148_());
            assertEquals(Peek.get(Armor3DRender.class, "frame"), Peek.get(tracked, "snapFrame"), "the set was tracked in this frame's render");
        } finally {
            game.minecraft().f_91066_.m_92157_(CameraType.FIRST_PERSON);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
        assertEquals(errors, game.errors());
    }

    @Test
    void aChunkOutOfOrderDropsTheBundle() throws Exception {
        Game.session();
        byte[] all = A3Bundle.pack(Map.of("registry.json", REGISTRY.getBytes(StandardCharsets.UTF_8)));
        int half = all.length / 2;
        Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(32, 1, 2, Arrays.copyOfRange(all, half, all.length)), Game.serverPlayer());
        Armor3DNetwork.sendToPlayer(new Armor3DChunkS2C(32, 0, 2, Arrays.copyOfRange(all, 0, half)), Game.serverPlayer());
        assertEquals(0, Armor3DModels.serverFileCount(), "the bundle is never complete, so nothing is unpacked");
    }
}
