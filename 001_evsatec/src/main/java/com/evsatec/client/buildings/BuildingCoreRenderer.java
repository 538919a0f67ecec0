/*
 * Draws an item for each compound in the "balls" list of the core's display tag, hovering at a
 * block offset stored in that entry. ball maps each entry's set and star number to an item under
 * the dragonminez namespace, and entries that resolve to nothing are skipped. Bobbing and spin
 * come from the level's time plus the partial tick, so the motion stays smooth between ticks and
 * each ball is phase-shifted by its index.
 */
package com.evsatec.client.buildings;

import com.evsatec.buildings.BuildingCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Renders the dragon balls hovering above the core. */
public class BuildingCoreRenderer implements BlockEntityRenderer<BuildingCoreBlockEntity> {

    public BuildingCoreRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(BuildingCoreBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        CompoundTag display = be.display();
        // NBT tag type 9 is a list, so a display tag with no list under "balls" draws nothing.
        if (!display.m_128425_("balls", 9)) return;
        // List elements are read as compounds (tag type 10), each holding set, star and x, y, z.
        ListTag list = display.m_128437_("balls", 10);
        // The level supplies the animation time, so a core with no level is skipped.
        if (list.isEmpty() || be.m_58904_() == null) return;
        double time = be.m_58904_().m_46467_() + (double) pt;

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ItemStack stack = ball(entry.m_128461_("set"), entry.m_128451_("star"));
            if (stack.m_41619_()) continue;

            pose.m_85836_();
            // The index i offsets the phase so the balls don't bob in step: amplitude 0.08 blocks,
            // and a period of 24π, about 75 time units.
            float bob = (float) Math.sin(time / 12f + i) * 0.08f;
            // x, y and z are whole-block offsets from the core, and 0.5 centers the item on x and
            // z; e.g. an entry at (1, 0, -1) draws at (1.5, 0.55 + bob, -0.5).
            pose.m_85837_(entry.m_128451_("x") + 0.5, entry.m_128451_("y") + 0.55 + bob, entry.m_128451_("z") + 0.5);
            // Spin grows by 2 degrees per time unit, with each ball shifted by 51 degrees and
            // wrapped below 360; e.g. ball 2 at time 100 turns (200 + 102) % 360 = 302 degrees.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) ((time * 2f + i * 51f) % 360f)));
            pose.m_85841_(0.7f, 0.7f, 0.7f);
            // Rendered at full brightness.
            Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.GROUND,
                    15728880, OverlayTexture.f_118083_, pose, buffers,
                    be.m_58904_(), (int) be.m_58899_().m_121878_() + i);
            pose.m_85849_();
        }
    }

    /**
     * Stars outside 1..7 give the empty stack; otherwise the path is like dball3, or dball3_namek
     * for set "namek". An id that resolves to Items.f_41852_ is treated as missing and also gives
     * the empty stack.
     */
    private static ItemStack ball(String set, int star) {
        if (star < 1 || star > 7) return ItemStack.f_41583_;
        String path = "dball" + star + ("namek".equals(set) ? "_namek" : "");
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("dragonminez", path));
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    @Override
    public boolean m_5932_(BuildingCoreBlockEntity be) { return true; }

    @Override
    public int m_142163_() { return 64; }
}
